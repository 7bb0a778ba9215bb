/*
 * Produces the starting text for a new custom skill or meeting type: a header between two "---"
 * lines, then a body of instructions for the user to rewrite, in English or Portuguese.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage

/** The starting file for a new custom skill or meeting type, valid as it stands, for the user to edit. */
object Templates {
    /**
     * Any language other than EN gets the Portuguese text; both versions read a transcript, write
     * markdown and cite segments as [#12].
     */
    fun skill(language: AppLanguage): String = when (language) {
        AppLanguage.EN ->
            "---\nid: my-skill\nversion: 1\nname: My skill\ndescription: What this skill does\ninput: transcript\noutput: markdown\nrender: markdown\n---\n" +
                "Read the meeting and write what this skill is for, in short bullets, citing the segments in square brackets, like [#12].\n"
        else ->
            "---\nid: minha-skill\nversion: 1\nname: Minha skill\ndescription: O que esta skill faz\ninput: transcript\noutput: markdown\nrender: markdown\n---\n" +
                "Leia a reunião e escreva o que esta skill pede, em tópicos curtos, citando os trechos entre colchetes, como [#12].\n"
    }

    /**
     * The skills line starts the type with summary, next-steps and ask; as in skill, every
     * language but EN falls back to Portuguese.
     */
    fun type(language: AppLanguage): String = when (language) {
        AppLanguage.EN ->
            "---\nid: my-type\nversion: 1\nname: My meeting type\ndescription: When to use this type\nskills: summary, next-steps, ask\n---\n" +
                "Describe this kind of meeting: what matters in it and what to pay attention to.\n"
        else ->
            "---\nid: meu-tipo\nversion: 1\nname: Meu tipo de reunião\ndescription: Quando usar este tipo\nskills: summary, next-steps, ask\n---\n" +
                "Descreva este tipo de reunião: o que importa nela e no que prestar atenção.\n"
    }
}
