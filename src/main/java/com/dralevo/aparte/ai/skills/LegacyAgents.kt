/*
 * Retires the seeded coding assistant at most once, using two settings keys as flags: one says the
 * agents were seeded, the other says retirement already ran. retire writes its own flag before
 * looking at the agents, so a run that finds nothing still counts as done and every later call
 * returns null at once. The agent is matched by exact text against two stored prompts, so only an
 * untouched seeded assistant is removed.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.SettingsStore

/** Retires the seeded coding assistant, once. Only a version 1 agent whose instructions
 *  are still one of the seeded coding prompts is deleted. */
class LegacyAgents(private val agents: AgentRepository, private val settings: SettingsStore) {

    /** The retired assistant's id, or null when there is nothing to retire. */
    suspend fun retire(): Long? {
        if (settings.get(RETIRED) != null) return null
        // Set before the seeded check and the lookup, so an install that was never seeded, or
        // whose assistant was edited, is also marked done and is not scanned again.
        settings.set(RETIRED, "true")
        // Nothing to retire when the agents were never seeded.
        if (settings.get(SEEDED) == null) return null
        // Matching is plain string equality against the set, so any change to the instructions,
        // even a trailing space, keeps the agent; if several agents match, only the first is
        // deleted, and the flag stops later calls from taking the rest.
        val coding = agents.agents().firstOrNull { it.version == 1 && it.instructions in CODING } ?: return null
        agents.delete(coding.id)
        // The deleted id is returned so the caller can tell that an agent was removed.
        return coding.id
    }

    companion object {
        /**
         * Only the presence of this key is checked here; its value is never read.
         */
        const val SEEDED = "agents.seeded"
        /**
         * Written with "true", but only whether it is non-null matters.
         */
        const val RETIRED = "agents.coding_retired"

        // The seeded coding assistant's instructions, in both languages.
        private val CODING_PT = """Você é um engenheiro de software experiente que ajuda durante reuniões técnicas e entrevistas.
Quando receber um problema de programação, como um exercício do LeetCode, um bug ou uma função para escrever:
1. Identifique o problema, a linguagem pedida e as restrições, pelo pedido e pela conversa. Sem linguagem no pedido, use a que aparece na conversa; se nenhuma aparecer, pergunte qual em uma frase e não escreva código.
2. Escreva a solução completa num bloco de código com a linguagem, idiomática e pronta para rodar.
3. Explique a abordagem em poucos passos, dizendo por que ela funciona.
4. Dê a complexidade de tempo e de espaço.
5. Liste um ou dois casos de borda e como a solução lida com eles.
Seja direto. Quando houver uma solução mais simples e uma mais rápida, mostre a mais rápida e cite a outra em uma frase."""

        /**
         * These raw strings do not use trimIndent, and their continuation lines start at column
         * zero, so they equal the stored instructions character for character.
         */
        private val CODING_EN = """You are an experienced software engineer who helps during technical meetings and interviews.
When you get a programming problem, such as a LeetCode exercise, a bug or a function to write:
1. Identify the problem, the requested language and the constraints from the request and the conversation. If the request names no language, use the one in the conversation; if there is none, ask which one in one sentence and write no code.
2. Write the complete solution in a code block with the language, idiomatic and ready to run.
3. Explain the approach in a few steps, saying why it works.
4. Give the time and space complexity.
5. List one or two edge cases and how the solution handles them.
Be direct. When there is a simpler solution and a faster one, show the faster one and mention the other in one sentence."""

        internal val CODING = setOf(CODING_PT, CODING_EN)
    }
}
