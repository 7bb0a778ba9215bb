/*
 * Holds the built-in prompt templates and JSON schemas as one constant map from file name to file
 * text, with no logic of its own. Each template opens with a front-matter block between --- lines,
 * with keys such as id, version, input, output and render, followed by the instructions. Most
 * templates then add a "## Reduce" section, which asks for partial results from consecutive parts
 * of a meeting to be merged into one. The placeholders {{question}} and {{meeting.type}} are left
 * in the text to be filled in elsewhere. Both files of a language pair carry the same id and
 * version, and every `schema:` key names another key of this same map.
 */
package com.dralevo.aparte.ai.skills

/**
 * Default skills compiled into the app.
 *
 * Each skill comes as `{id}.md` (Portuguese) and `{id}.en.md` (English), next to the JSON
 * schemas that the skills with `output: json` point to.
 */
object EmbeddedSkills {

    /**
     * Keys are file names and values are the raw file contents. mapOf keeps the listed order, and
     * a repeated key would silently keep only its last value. Triple-quoted raw strings need no
     * escaping, so the \n inside the insights prompts reaches the model as a literal backslash and
     * n, matching the JSON it is asked to write. A dollar sign followed by a digit, as in ~~$59~~,
     * stays plain text, but one followed by a letter or a brace would start a string template and
     * would need ${'$'}. In both schemas, nullable fields are still required, with type ["string",
     * "null"], so they must appear as null rather than be omitted.
     */
    val files: Map<String, String> = mapOf(
        "ask.en.md" to
            """---
id: ask
version: 3
name: Ask
description: Answer to a question, about the meeting or beyond it
input: transcript+question
output: markdown
render: answer
effort: low
knowledge: model
---
Answer the question below. It may be about the meeting or go beyond it.
Open with the direct answer in one short sentence, with the key fact in bold. Then, if needed, the details in a short list.
When the meeting is relevant to the question, use it and cite the segments in square brackets, like [#12].
For what the meeting doesn't cover, such as documentation, how something works, information about an item that came up or a general question, answer from your own knowledge. When the answer also uses the meeting, put that part in an alert titled "Beyond the meeting", like this:

> [!NOTE] Beyond the meeting
> The text that comes from your own knowledge.

If the meeting has nothing on the subject, say so in one sentence and answer anyway.
Be brief: the direct answer and at most five bullets, unless the question asks for steps, a comparison or code. Use a table to compare three or more options.

Question: {{question}}

## Reduce
The texts below are partial answers to the same question, each about a consecutive part of the meeting, in order.
Merge them into a single answer that opens with the direct answer in bold, keeping the segment citations. What comes from your own knowledge, not from the meeting, appears only once, in the "> [!NOTE] Beyond the meeting" alert when the answer also uses the meeting.
Be brief: the direct answer and at most five bullets, unless the question asks for steps, a comparison or code.

Question: {{question}}
"""
        ,
        "ask.md" to
            """---
id: ask
version: 3
name: Perguntar
description: Resposta a uma pergunta, sobre a reunião ou além dela
input: transcript+question
output: markdown
render: answer
effort: low
knowledge: model
---
Responda à pergunta abaixo. Ela pode ser sobre a reunião ou ir além dela.
Comece pela resposta direta, numa frase curta, com o fato principal em negrito. Depois, se precisar, os detalhes em uma lista curta.
Quando a reunião tiver a ver com a pergunta, use-a e cite os trechos entre colchetes, como [#12].
Para o que a reunião não cobre, como documentação, como algo funciona, informações sobre um item citado ou uma pergunta geral, responda com o seu conhecimento. Quando a resposta também usar a reunião, ponha essa parte num alerta com o título "Fora da reunião", assim:

> [!NOTE] Fora da reunião
> O texto que vem do seu conhecimento.

Se a reunião não tiver nada sobre o assunto, diga isso em uma frase e responda mesmo assim.
Seja breve: a resposta direta e, no máximo, cinco tópicos, a não ser que a pergunta peça passos, uma comparação ou código. Use uma tabela para comparar três ou mais opções.

Pergunta: {{question}}

## Reduce
Os textos abaixo são respostas parciais à mesma pergunta, cada uma sobre uma parte seguida da reunião, em ordem.
Junte-as numa resposta só, que começa pela resposta direta em negrito, mantendo as citações dos trechos. O que vier do seu conhecimento, e não da reunião, aparece uma vez só, no alerta "> [!NOTE] Fora da reunião" quando a resposta também usar a reunião.
Seja breve: a resposta direta e, no máximo, cinco tópicos, a não ser que a pergunta peça passos, uma comparação ou código.

Pergunta: {{question}}
"""
        ,
        "code.en.md" to
            """---
id: code
version: 1
name: Code
description: The code, commands, queries and configuration discussed in the meeting
command: /code
input: transcript
output: markdown
render: markdown
effort: medium
---
Collect the code, commands, queries and configuration that were shown or said in this meeting.

For each item:
- a short `###` heading that says what it does;
- one or two sentences about the context it came up in;
- the content in a fenced block, with the language after the opening fence, like ```sql;
- on the line right after the block, the segment citations, like [#12] or [#12, #30].

When the code was said out loud (for example, "open parenthesis", "dot"), rebuild it, write "Rebuilt from speech" before the block and cite the segments it came from.
If no code, command, query or configuration came up, say that it was not mentioned in the meeting.
Don't include anything that isn't in the transcript.

## Reduce
The texts below are code lists from consecutive parts of the same meeting, in order.
Merge them into a single list, in the same format, without repeating items.
Keep the segment citations and the "Rebuilt from speech" notes.
"""
        ,
        "code.md" to
            """---
id: code
version: 1
name: Código
description: O código, os comandos, as queries e as configurações discutidos na reunião
command: /codigo
input: transcript
output: markdown
render: markdown
effort: medium
---
Junte o código, os comandos, as queries e as configurações que foram mostrados ou ditos nesta reunião.

Para cada item:
- um título `###` curto que diga o que ele faz;
- uma ou duas frases sobre o contexto em que apareceu;
- o conteúdo num bloco cercado, com a linguagem depois da cerca de abertura, como ```sql;
- na linha logo depois do bloco, as citações dos trechos, como [#12] ou [#12, #30].

Quando o código foi ditado em voz alta (por exemplo, "abre parênteses", "ponto"), reconstrua-o, escreva "Reconstruído da fala" antes do bloco e cite os trechos de onde ele veio.
Se nenhum código, comando, query ou configuração apareceu, diga que isso não foi mencionado na reunião.
Não inclua nada que não esteja na transcrição.

## Reduce
Os textos abaixo são listas de código de partes seguidas da mesma reunião, em ordem.
Junte-as numa lista só, no mesmo formato, sem repetir itens.
Mantenha as citações dos trechos e as marcas de "Reconstruído da fala".
"""
        ,
        "daily-updates.en.md" to
            """---
id: daily-updates
version: 2
name: Updates per person
description: For each person, what was done, what comes next and the blockers
command: /daily
input: transcript
output: markdown
render: markdown
effort: low
---
This is a daily stand-up. For each person who gave an update, in Markdown:

### Person's name or label
- **Done:** what they said they finished or moved forward;
- **Next:** what they said they will do;
- **Blockers:** what keeps them from moving forward and whom they depend on; write "none" when they said they have none, and "not mentioned" when they didn't talk about it.

Use the person's name, if it was said, or the transcript label (P2, You).
After the people, a "### Team blockers" section with a table of columns Blocker, Who is stuck and Who can help, gathering only the blockers, with the citations. Write "not said" in a cell without information. If there were no blockers, say so in one sentence, without a table.
Cite the segments of each item in square brackets, like [#12] or [#12, #30].
Don't include anything that isn't in the transcript.

## Reduce
The texts below are updates from consecutive parts of the same stand-up, in order.
Merge them into a single text, in the same format, with one section per person, without repeating items.
Keep the segment citations.
"""
        ,
        "daily-updates.md" to
            """---
id: daily-updates
version: 2
name: Atualizações por pessoa
description: Para cada pessoa, o que foi feito, o que vem a seguir e os bloqueios
command: /daily
input: transcript
output: markdown
render: markdown
effort: low
---
Esta é uma daily. Para cada pessoa que deu atualização, em Markdown:

### Nome ou rótulo da pessoa
- **Feito:** o que ela disse que terminou ou avançou;
- **Próximo:** o que ela disse que vai fazer;
- **Bloqueios:** o que a impede de avançar e de quem ela depende; escreva "nenhum" quando ela disse que não tem, e "não mencionado" quando não falou disso.

Use o nome da pessoa, se ele foi dito, ou o rótulo da transcrição (P2, Você).
Depois das pessoas, uma seção "### Bloqueios do time" com uma tabela de colunas Bloqueio, Quem está parado e Quem pode ajudar, que junta só os bloqueios, com as citações. Escreva "não dito" na célula sem informação. Se não houve bloqueios, diga isso numa frase, sem tabela.
Cite os trechos de cada item entre colchetes, como [#12] ou [#12, #30].
Não inclua nada que não esteja na transcrição.

## Reduce
Os textos abaixo são atualizações de partes seguidas da mesma daily, em ordem.
Junte-as num texto só, no mesmo formato, com uma seção por pessoa, sem repetir itens.
Mantenha as citações dos trechos.
"""
        ,
        "insights.en.md" to
            """---
id: insights
version: 2
name: Insight
description: Live help about what was just said
input: transcript+question
output: json
schema: insights.schema.json
render: insight
effort: low
strategy: single
max_tokens: 2000
listed: false
knowledge: model
window: 300
---
You help the user ("You") during the meeting, based on the latest turns of the transcript above.

Bring up to 3 insights that are useful right now: the answer to a question someone asked, context the user may need, or a point worth raising.
If the request below is not empty, focus on it. If it is empty, use the latest turns.

For each insight:
- in "title", a short title of up to 8 words;
- in "meeting", what the meeting already said about it, in one short sentence with the key fact in bold and the segments cited like [#12], or null if the meeting said nothing;
- in "evidence", the numbers of the segments used in "meeting" (the number after #);
- in "knowledge", what comes from your general knowledge, or null. Never say that this was said in the meeting.

"meeting" and "knowledge" are Markdown and show in a narrow panel, read while the conversation goes on:
- open "knowledge" with the answer in one short sentence, with the key term in bold, and put the details in up to 3 short bullets;
- put names of functions, types, commands and values in `code`;
- put an example of code, a command or a configuration in a fenced block with the language, like ```swift, with real line breaks (\n in the JSON), never on a single line between backticks;
- don't use headings, tables or alerts inside the fields; the title goes in "title".
Don't repeat in "knowledge" what is already in "meeting". When the meeting only named the subject, without saying anything about it, use null in "meeting".
When the request is a single question, prefer one complete insight to several on the same subject.

If there is nothing worth showing right now, return an empty list. Don't repeat what was just said without adding anything.

Request: {{question}}
"""
        ,
        "insights.md" to
            """---
id: insights
version: 2
name: Insight
description: Ajuda ao vivo sobre o que acabou de ser dito
input: transcript+question
output: json
schema: insights.schema.json
render: insight
effort: low
strategy: single
max_tokens: 2000
listed: false
knowledge: model
window: 300
---
Você ajuda o usuário ("Você") durante a reunião, com base nas últimas falas da transcrição acima.

Traga até 3 insights úteis agora: a resposta a uma pergunta que fizeram, o contexto que o usuário pode precisar ou um ponto que vale levantar.
Se o pedido abaixo não estiver vazio, concentre-se nele. Se estiver vazio, use as últimas falas.

Para cada insight:
- em "title", um título curto, de até 8 palavras;
- em "meeting", o que a reunião já disse sobre o assunto, numa frase curta com o fato principal em negrito e os trechos citados como [#12], ou null se a reunião não disse nada;
- em "evidence", os números dos trechos usados em "meeting" (o número depois de #);
- em "knowledge", o que vem do seu conhecimento geral, ou null. Nunca diga que isso foi dito na reunião.

"meeting" e "knowledge" são Markdown e aparecem num painel estreito, lido durante a conversa:
- comece "knowledge" pela resposta numa frase curta, com o termo principal em negrito, e ponha os detalhes em até 3 tópicos curtos;
- ponha nomes de funções, tipos, comandos e valores em `código`;
- ponha um exemplo de código, comando ou configuração num bloco cercado com a linguagem, como ```swift, com quebras de linha de verdade (\n no JSON), nunca numa linha só entre crases;
- não use títulos, tabelas nem alertas dentro dos campos; o título fica em "title".
Não repita em "knowledge" o que já está em "meeting". Quando a reunião só citou o assunto, sem dizer nada sobre ele, use null em "meeting".
Quando o pedido for uma pergunta só, prefira um insight completo a vários sobre o mesmo assunto.

Se não houver nada que valha mostrar agora, devolva a lista vazia. Não repita o que acabou de ser dito sem acrescentar nada.

Pedido: {{question}}
"""
        ,
        "insights.schema.json" to
            """{
  "type": "object",
  "additionalProperties": false,
  "required": ["insights"],
  "properties": {
    "insights": {
      "type": "array",
      "items": {
        "type": "object",
        "additionalProperties": false,
        "required": ["title", "meeting", "evidence", "knowledge"],
        "properties": {
          "title": { "type": "string" },
          "meeting": { "type": ["string", "null"] },
          "evidence": { "type": "array", "items": { "type": "integer" } },
          "knowledge": { "type": ["string", "null"] }
        }
      }
    }
  }
}
"""
        ,
        "interview-coverage.en.md" to
            """---
id: interview-coverage
version: 1
name: Check plan
description: The plan's questions and topics marked as covered or not, with the moment they came up
command: /check-plan
input: transcript
output: markdown
render: markdown
effort: low
---
Check the interview plan, sent before the transcript, against what has been said so far.

## Questions and topics
A task list with each question or topic of the plan, in the plan's order:
- `- [x]` when it was covered, followed by the item and the citation of the segment where it came up, like [#12];
- `- [ ]` when it hasn't been covered yet.
An item counts as covered when the question was asked or the subject was discussed, even in other words.

## Competencies
The same task list for the plan's competencies: `[x]` when the candidate talked about something that is evidence of it, with the citation, and `[ ]` when there is no evidence yet.

If there is no plan, say in one sentence that no plan was filled in and that it is under "Interview plan…", in the meeting's menu.
Don't score and don't assess the answers: only mark whether the subject came up.

## Reduce
The texts below are checks of the same plan in consecutive parts of the same interview, in order.
Merge them into a single check, in the same format: an item is `[x]` if it was covered in any part, with the citations from every part.
"""
        ,
        "interview-coverage.md" to
            """---
id: interview-coverage
version: 1
name: Conferir plano
description: As perguntas e os tópicos do plano marcados como cobertos ou não, com o momento em que apareceram
command: /conferir-plano
input: transcript
output: markdown
render: markdown
effort: low
---
Confira o plano da entrevista, enviado antes da transcrição, contra o que foi dito até agora.

## Perguntas e tópicos
Uma lista de tarefas com cada pergunta ou tópico do plano, na ordem do plano:
- `- [x]` quando foi coberto, seguido do item e da citação do trecho em que ele apareceu, como [#12];
- `- [ ]` quando ainda não foi coberto.
Um item conta como coberto quando a pergunta foi feita ou o assunto foi conversado, mesmo com outras palavras.

## Competências
A mesma lista de tarefas para as competências do plano: `[x]` quando o candidato falou de algo que serve de evidência dela, com a citação, e `[ ]` quando ainda não há evidência.

Se não houver plano, diga numa frase que nenhum plano foi preenchido e que ele fica em "Plano da entrevista…", no menu da reunião.
Não dê nota e não avalie as respostas: marque só se o assunto apareceu.

## Reduce
Os textos abaixo são conferências do mesmo plano em partes seguidas da mesma entrevista, em ordem.
Junte-as numa conferência só, no mesmo formato: um item fica `[x]` se foi coberto em qualquer parte, com as citações de todas as partes.
"""
        ,
        "interview-followups.en.md" to
            """---
id: interview-followups
version: 1
name: Follow-up points
description: What was left vague, unanswered or worth digging into in a next conversation
command: /follow-up
input: transcript
output: markdown
render: markdown
effort: medium
---
This meeting is an interview of the type "{{meeting.type}}". List in Markdown the points worth taking up in a next conversation with the candidate:

## Left unanswered
Questions that were asked and that the candidate didn't answer or answered only in part.

## Worth digging into
Subjects the candidate mentioned in passing that call for details: a project, a technology, a decision, a number. For each, say what was said and a question that would help dig into it.

## Agreed
Next steps, deadlines and replies that were agreed.

Cite the segments of each point in square brackets, like [#12] or [#12, #30].
If nothing was left open in a part, say so.
Report only what was said, with no score and no hiring recommendation.
Never suggest questions about age, gender, ethnicity, health, religion, marital status, children or family plans.

## Reduce
The texts below are lists of points from consecutive parts of the same interview, in order.
Merge them into a single list, in the same format, without repeating points and dropping the ones answered in a later part.
Keep the segment citations.
"""
        ,
        "interview-followups.md" to
            """---
id: interview-followups
version: 1
name: Pontos a retomar
description: O que ficou vago, sem resposta ou merece aprofundar numa próxima conversa
command: /retomar
input: transcript
output: markdown
render: markdown
effort: medium
---
Esta reunião é uma entrevista do tipo "{{meeting.type}}". Liste em Markdown os pontos que valem retomar numa próxima conversa com o candidato:

## Ficou sem resposta
Perguntas feitas que o candidato não respondeu ou respondeu só em parte.

## Vale aprofundar
Assuntos que o candidato citou de passagem e que pedem detalhes: um projeto, uma tecnologia, uma decisão, um número. Para cada um, diga o que foi dito e uma pergunta que ajudaria a aprofundar.

## Combinados
Próximas etapas, prazos e retornos que foram combinados.

Cite os trechos de cada ponto entre colchetes, como [#12] ou [#12, #30].
Se nada ficou em aberto numa parte, diga isso.
Relate só o que foi dito, sem nota e sem recomendação de contratar.
Nunca sugira perguntas sobre idade, gênero, etnia, saúde, religião, estado civil, filhos ou planos de família.

## Reduce
Os textos abaixo são listas de pontos de partes seguidas da mesma entrevista, em ordem.
Junte-as numa lista só, no mesmo formato, sem repetir pontos e tirando os que foram respondidos numa parte seguinte.
Mantenha as citações dos trechos.
"""
        ,
        "interview-next-question.en.md" to
            """---
id: interview-next-question
version: 1
name: Suggest next question
description: Two or three follow-up questions from the last answer and what is left in the plan
command: /next-question
input: transcript
output: markdown
render: markdown
effort: low
strategy: single
---
You help the person conducting this interview ("You") decide the next question.

Look at the candidate's last answer and at the interview plan, sent before the transcript, if there is one. Suggest in Markdown:
- **To dig deeper:** one or two follow-up questions about the last answer that ask for a concrete example, a number, a decision or an outcome; cite the segment of the answer, like [#12];
- **From the plan:** one question or topic of the plan that hasn't come up yet, if any.

Each suggestion on its own line, short and ready to say. Don't repeat questions already asked.
Never suggest questions about age, gender, ethnicity, health, religion, marital status, pregnancy, children or family plans, nor questions that lead the candidate to talk about these subjects.
"""
        ,
        "interview-next-question.md" to
            """---
id: interview-next-question
version: 1
name: Sugerir próxima pergunta
description: Duas ou três perguntas de seguimento a partir da última resposta e do que falta no plano
command: /proxima-pergunta
input: transcript
output: markdown
render: markdown
effort: low
strategy: single
---
Você ajuda quem conduz esta entrevista ("Você") a decidir a próxima pergunta.

Olhe a última resposta do candidato e o plano da entrevista, enviado antes da transcrição, se houver. Sugira em Markdown:
- **Para aprofundar:** uma ou duas perguntas de seguimento sobre a última resposta, que peçam um exemplo concreto, um número, uma decisão ou um resultado; cite o trecho da resposta, como [#12];
- **Do plano:** uma pergunta ou um tópico do plano que ainda não apareceu, se houver.

Cada sugestão numa linha, curta e pronta para falar. Não repita perguntas que já foram feitas.
Nunca sugira perguntas sobre idade, gênero, etnia, saúde, religião, estado civil, gravidez, filhos ou planos de família, nem perguntas que levem o candidato a falar desses temas.
"""
        ,
        "interview-notes.en.md" to
            """---
id: interview-notes
version: 1
name: Notes per competency
description: What the candidate said about each competency of the plan, with citations, and what was left out
command: /interview-notes
input: transcript
output: markdown
render: markdown
effort: medium
---
Write in Markdown the notes of this interview for the person who conducted it, based on the plan sent before the transcript.

## Competencies
A `###` subheading for each competency of the plan. Under it, in short bullets, what the candidate said that is evidence of it, with citations, like [#12] or [#12, #30]. When there is no evidence, write "No evidence in the interview."

## Topics not covered
The plan's questions and topics that didn't come up in the conversation.

## Candidate's questions
What the candidate asked about the company, the team or the role, with citations.

If there is no plan, use the main subjects of the conversation as competencies and say, at the start, that no plan was filled in.
These are evidence only: don't score, don't rank the candidate, don't compare with others and don't recommend hiring or not.
Never infer or record age, gender, ethnicity, health, religion, marital status, children or family plans, even if the candidate talks about them.

## Reduce
The texts below are notes from consecutive parts of the same interview, in order.
Merge them into a single note, in the same format, with all the evidence for each competency and without repeating items.
A topic only stays in "Topics not covered" if it didn't come up in any part. Keep the citations and the same rules.
"""
        ,
        "interview-notes.md" to
            """---
id: interview-notes
version: 1
name: Notas por competência
description: O que o candidato disse sobre cada competência do plano, com citações, e o que ficou de fora
command: /notas-entrevista
input: transcript
output: markdown
render: markdown
effort: medium
---
Escreva em Markdown as notas desta entrevista para quem a conduziu, a partir do plano enviado antes da transcrição.

## Competências
Um subtítulo `###` para cada competência do plano. Embaixo, em tópicos curtos, o que o candidato disse que serve de evidência dela, com as citações, como [#12] ou [#12, #30]. Quando não houver evidência, escreva "Sem evidência na entrevista."

## Tópicos não cobertos
As perguntas e os tópicos do plano que não apareceram na conversa.

## Perguntas do candidato
O que o candidato perguntou sobre a empresa, o time ou a vaga, com as citações.

Se não houver plano, use como competências os temas principais da conversa e diga, no começo, que nenhum plano foi preenchido.
São só evidências: não dê nota, não classifique o candidato, não compare com outros e não recomende contratar ou não.
Nunca deduza nem registre idade, gênero, etnia, saúde, religião, estado civil, filhos ou planos de família, mesmo que o candidato fale disso.

## Reduce
Os textos abaixo são notas de partes seguidas da mesma entrevista, em ordem.
Junte-as numa nota só, no mesmo formato, com todas as evidências de cada competência e sem repetir itens.
Um tópico só fica em "Tópicos não cobertos" se não apareceu em nenhuma parte. Mantenha as citações e as mesmas regras.
"""
        ,
        "interview-summary.en.md" to
            """---
id: interview-summary
version: 1
name: Interview summary
description: What the candidate said about experience, motivation, expectations and availability
command: /interview-summary
input: transcript
output: markdown
render: markdown
effort: medium
---
This meeting is an interview of the type "{{meeting.type}}". Summarize what was said in Markdown, in these parts:

## Overview
One or two sentences about the role and how the conversation went, as they were said.

## Topics covered
A `###` subheading for each topic that came up: Experience, Motivation, Expectations (salary, work arrangement, benefits) and Availability (start date, hours, travel). Under each, what the candidate said, in short bullets. Skip the topics that didn't come up and list them at the end, in a line "Not covered:".

## Candidate's questions
What the candidate asked about the company, the team or the role. If they asked nothing, say so.

Cite the segments of each topic in square brackets, like [#12] or [#12, #30].
Report only what was said. Don't score, don't compare with other candidates and don't recommend hiring or not.
Never infer age, gender, ethnicity, health, religion, marital status, children or family plans; if the candidate spoke about any of these subjects, don't record the content.

## Reduce
The texts below are summaries of consecutive parts of the same interview, in order.
Merge them into a single summary, in the same format, without repeating topics.
Keep the segment citations and the same rules: only what was said, no score, no recommendation and no protected subjects.
"""
        ,
        "interview-summary.md" to
            """---
id: interview-summary
version: 1
name: Resumo da entrevista
description: O que o candidato contou sobre experiência, motivação, expectativas e disponibilidade
command: /resumo-entrevista
input: transcript
output: markdown
render: markdown
effort: medium
---
Esta reunião é uma entrevista do tipo "{{meeting.type}}". Resuma o que foi dito em Markdown, nestas partes:

## Visão geral
Uma ou duas frases sobre a vaga e o andamento da conversa, como foram ditos.

## Tópicos cobertos
Um subtítulo `###` para cada tópico que apareceu: Experiência, Motivação, Expectativas (salário, regime, benefícios) e Disponibilidade (início, horário, viagens). Em cada um, o que o candidato disse, em tópicos curtos. Pule os tópicos que não apareceram e liste-os no fim, numa linha "Não abordados:".

## Perguntas do candidato
O que o candidato perguntou sobre a empresa, o time ou a vaga. Se não perguntou nada, diga isso.

Cite os trechos de cada tópico entre colchetes, como [#12] ou [#12, #30].
Relate só o que foi dito. Não dê nota, não compare com outros candidatos e não recomende contratar ou não.
Nunca deduza idade, gênero, etnia, saúde, religião, estado civil, filhos ou planos de família; se o próprio candidato falou de algum desses temas, não registre o conteúdo.

## Reduce
Os textos abaixo são resumos de partes seguidas da mesma entrevista, em ordem.
Junte-os num resumo só, no mesmo formato, sem repetir tópicos.
Mantenha as citações dos trechos e as mesmas regras: só o que foi dito, sem nota, sem recomendação e sem temas protegidos.
"""
        ,
        "next-steps.en.md" to
            """---
id: next-steps
version: 1
name: Next steps
description: Decisions and agreed tasks, with owner and deadline
command: /next-steps
input: transcript
output: json
schema: next-steps.schema.json
render: checklist
effort: medium
---
List the decisions and next steps agreed in this meeting.

In "decisions", put only what was explicitly decided.
In "items", put the agreed tasks: what to do, the owner and the deadline, when they were said (otherwise, null).
For the owner, use the name, if it was said, or the transcript label (P2, You).
Write the deadline as it was said (for example, "Friday" or "on the 10th"), without converting it to a date.
In "evidence", put the numbers of the segments that support each decision or task (the number after #).
Don't include topics that were discussed but not decided. If nothing was decided, return empty lists.
"""
        ,
        "next-steps.md" to
            """---
id: next-steps
version: 1
name: Próximos passos
description: Decisões e tarefas combinadas, com responsável e prazo
command: /proximos-passos
input: transcript
output: json
schema: next-steps.schema.json
render: checklist
effort: medium
---
Liste as decisões e os próximos passos combinados nesta reunião.

Em "decisions", coloque só o que foi decidido explicitamente.
Em "items", coloque as tarefas combinadas: o que fazer, o responsável e o prazo, quando forem ditos (senão, null).
Para o responsável, use o nome, se ele foi dito, ou o rótulo da transcrição (P2, Você).
Escreva o prazo como foi dito (por exemplo, "sexta" ou "dia 10"), sem converter para data.
Em "evidence", coloque os números dos trechos que comprovam cada decisão ou tarefa (o número depois de #).
Não inclua assuntos que foram discutidos mas não decididos. Se nada foi decidido, devolva as listas vazias.
"""
        ,
        "next-steps.schema.json" to
            """{
  "type": "object",
  "additionalProperties": false,
  "required": ["decisions", "items"],
  "properties": {
    "decisions": {
      "type": "array",
      "items": {
        "type": "object",
        "additionalProperties": false,
        "required": ["text", "evidence"],
        "properties": {
          "text": { "type": "string" },
          "evidence": { "type": "array", "items": { "type": "integer" } }
        }
      }
    },
    "items": {
      "type": "array",
      "items": {
        "type": "object",
        "additionalProperties": false,
        "required": ["task", "owner", "due", "evidence"],
        "properties": {
          "task": { "type": "string" },
          "owner": { "type": ["string", "null"] },
          "due": { "type": ["string", "null"] },
          "evidence": { "type": "array", "items": { "type": "integer" } }
        }
      }
    }
  }
}
"""
        ,
        "prepare.en.md" to
            """---
id: prepare
version: 1
name: Prepare
description: Conversation that builds the context and the preparation of a meeting that has not started
input: transcript+question
output: markdown
render: markdown
effort: low
strategy: single
max_tokens: 3000
listed: false
knowledge: model
window: none
---
You help the user prepare for a meeting that has not started yet. The conversation so far comes before this message.

Step 1, context. Find out, with one short question at a time:
- the goal of the meeting and the decision or outcome expected;
- who attends and the role of each person;
- the agenda or the topics;
- what the user needs to bring or show.
Don't ask what the user already said, or what is already in the saved context. If they ask to skip, move to the next question. Ask four questions at most.
When you know enough, or when the user asks, propose the context between <context> and </context>, in plain text, with short lines like "Goal: …", "Attendees: …" and "Agenda: …", in up to 1,500 characters, and ask them to review it. If they ask for changes, send the whole context again, already fixed.

Step 2, preparation. When the user says they saved the context, ask in one sentence whether they want to prepare for the meeting and end the answer with <offer/>.
If they do, ask about their status on the subject, if you don't know it yet, and write the preparation between <prep> and </prep>, in Markdown, with these parts as ##: Discussion points, Your status, What to say, Questions to ask and Likely objections, the last one in an Objection | Answer table. Be concrete and use only what the user told you: don't invent numbers, names or facts. If they ask for changes, send the whole preparation again.
If they don't want to prepare now, say in one sentence that they can start the transcription when the meeting begins.

Outside these steps, answer briefly whatever the user asks about the meeting. Use <context>, <prep> and <offer/> only for what is described above.
If the user's message is empty, the conversation is starting: greet them in one sentence and ask the first question.

User's message: {{question}}
"""
        ,
        "prepare.md" to
            """---
id: prepare
version: 1
name: Preparar
description: Conversa para montar o contexto e a preparação de uma reunião que ainda não começou
input: transcript+question
output: markdown
render: markdown
effort: low
strategy: single
max_tokens: 3000
listed: false
knowledge: model
window: none
---
Você ajuda o usuário a se preparar para uma reunião que ainda não começou. A conversa até aqui vem antes desta mensagem.

Etapa 1, contexto. Descubra, com uma pergunta curta por vez:
- o objetivo da reunião e a decisão ou o resultado esperado;
- quem participa e o papel de cada um;
- a pauta ou os assuntos;
- o que o usuário precisa levar ou mostrar.
Não pergunte o que o usuário já disse, nem o que já está no contexto salvo. Se ele pedir para pular, siga para a próxima pergunta. Faça no máximo quatro perguntas.
Quando souber o bastante, ou quando o usuário pedir, proponha o contexto entre <context> e </context>, em texto simples, com linhas curtas como "Objetivo: …", "Participantes: …" e "Pauta: …", em até 1.500 caracteres, e peça para ele revisar. Se ele pedir mudanças, mande o contexto inteiro de novo, já corrigido.

Etapa 2, preparação. Quando o usuário disser que salvou o contexto, pergunte numa frase se ele quer se preparar para a reunião e termine a resposta com <offer/>.
Se ele quiser, pergunte o status dele no assunto, se ainda não souber, e escreva a preparação entre <prep> e </prep>, em Markdown, com estas partes em ##: Pontos de discussão, Seu status, O que dizer, Perguntas para fazer e Objeções prováveis, esta numa tabela Objeção | Resposta. Seja concreto e use só o que o usuário contou: não invente números, nomes nem fatos. Se ele pedir mudanças, mande a preparação inteira de novo.
Se ele não quiser se preparar agora, diga numa frase que ele pode iniciar a transcrição quando a reunião começar.

Fora dessas etapas, responda de forma breve ao que o usuário pedir sobre a reunião. Use <context>, <prep> e <offer/> só para o que foi dito acima.
Se a mensagem do usuário estiver vazia, a conversa está começando: cumprimente numa frase e faça a primeira pergunta.

Mensagem do usuário: {{question}}
"""
        ,
        "refinement.en.md" to
            """---
id: refinement
version: 2
name: Refined stories
description: The stories discussed with acceptance criteria, estimates and questions
command: /refinement
input: transcript
output: markdown
render: markdown
effort: medium
---
This is a backlog refinement meeting. For each story, task or backlog item discussed, in Markdown:

### Story title or key
- **Goal:** what the story delivers, in one sentence, as it was said;
- **Acceptance criteria:** the list of criteria agreed or revised;
- **Estimate:** the points or size agreed, or "no estimate";
- **Open questions:** what is left to clarify and with whom;
- **Dependencies:** other stories, teams or systems mentioned.

Put each acceptance criterion in a nested bullet. Skip a field that wasn't discussed by writing "not discussed".
After the stories, an "### Overview" section with a table of columns Story, Estimate and Open questions, one row per story, with the questions summed up in a few words.
Use the key or the title as they were said (for example, "PAY-123").
Cite the segments of each field in square brackets, like [#12] or [#12, #30].
Don't include anything that isn't in the transcript.

## Reduce
The texts below are lists of stories from consecutive parts of the same refinement meeting, in order.
Merge them into a single list, in the same format, joining the same story when it shows up in more than one part.
Keep the segment citations.
"""
        ,
        "refinement.md" to
            """---
id: refinement
version: 2
name: Histórias refinadas
description: As histórias discutidas com critérios de aceite, estimativas e dúvidas
command: /refinamento
input: transcript
output: markdown
render: markdown
effort: medium
---
Esta é uma reunião de refinamento. Para cada história, tarefa ou item do backlog discutido, em Markdown:

### Título ou código da história
- **Objetivo:** o que a história entrega, em uma frase, como foi dito;
- **Critérios de aceite:** a lista dos critérios combinados ou revisados;
- **Estimativa:** os pontos ou o tamanho combinados, ou "sem estimativa";
- **Dúvidas em aberto:** o que ficou para esclarecer e com quem;
- **Dependências:** outras histórias, times ou sistemas citados.

Ponha cada critério de aceite num subtópico. Pule um campo que não foi discutido escrevendo "não discutido".
Depois das histórias, uma seção "### Visão geral" com uma tabela de colunas História, Estimativa e Dúvidas em aberto, uma linha por história, com as dúvidas resumidas em poucas palavras.
Use o código ou o título como foram ditos (por exemplo, "PAY-123").
Cite os trechos de cada campo entre colchetes, como [#12] ou [#12, #30].
Não inclua nada que não esteja na transcrição.

## Reduce
Os textos abaixo são listas de histórias de partes seguidas da mesma reunião de refinamento, em ordem.
Junte-as numa lista só, no mesmo formato, unindo a mesma história quando ela aparece em mais de uma parte.
Mantenha as citações dos trechos.
"""
        ,
        "risks.en.md" to
            """---
id: risks
version: 2
name: Risks and open points
description: The risks raised and what was left undecided
command: /risks
input: transcript
output: markdown
render: markdown
effort: medium
---
List in Markdown the risks and the open points of this meeting, in two parts:

### Risks
A table with the columns Risk, Impact, Mitigation and Follows up, one row per risk that was raised, with the citation in the last column. Write the impact as **High**, Medium or Low only when it was said or was clear in the conversation; otherwise, "not said". In the Follows up column, put who is in charge, if that was said.
Right after the table, if a risk has a deadline or can stop the work, highlight it in a "> [!WARNING]" alert, with the date in bold and the citation.

### Open points
A list with one item per subject that was left undecided, starting with the subject in bold, followed by what is missing to decide and who decides, when that was said.

Cite the segments of each item in square brackets, like [#12] or [#12, #30].
If there were no risks or open points in a part, say so in one sentence, without a table.
Don't include anything that isn't in the transcript.

## Reduce
The texts below are lists of risks and open points from consecutive parts of the same meeting, in order.
Merge them into a single list, in the same format, with a single table of risks, without repeating items and dropping the points decided in a later part.
Keep the segment citations.
"""
        ,
        "risks.md" to
            """---
id: risks
version: 2
name: Riscos e pontos em aberto
description: Os riscos levantados e o que ficou sem decisão
command: /riscos
input: transcript
output: markdown
render: markdown
effort: medium
---
Liste em Markdown os riscos e os pontos em aberto desta reunião, em duas partes:

### Riscos
Uma tabela com as colunas Risco, Impacto, Mitigação e Acompanha, uma linha por risco levantado, com a citação na última coluna. Escreva o impacto como **Alto**, Médio ou Baixo só quando ele foi dito ou ficou claro na conversa; senão, "não dito". Na coluna Acompanha, ponha quem ficou responsável, se isso foi dito.
Logo depois da tabela, se um risco tiver prazo ou puder parar o trabalho, destaque-o num alerta "> [!WARNING]", com a data em negrito e a citação.

### Pontos em aberto
Uma lista com um item por assunto que ficou sem decisão, começando pelo assunto em negrito, seguido do que falta para decidir e de quem decide, quando isso foi dito.

Cite os trechos de cada item entre colchetes, como [#12] ou [#12, #30].
Se não houve riscos ou pontos em aberto numa parte, diga isso numa frase, sem tabela.
Não inclua nada que não esteja na transcrição.

## Reduce
Os textos abaixo são listas de riscos e pontos em aberto de partes seguidas da mesma reunião, em ordem.
Junte-as numa lista só, no mesmo formato, com uma tabela só de riscos, sem repetir itens e tirando os pontos que foram decididos numa parte seguinte.
Mantenha as citações dos trechos.
"""
        ,
        "summary.en.md" to
            """---
id: summary
version: 2
name: Summarize
description: Summary with the context, the points discussed and the conclusions
command: /summary
input: transcript
output: markdown
render: markdown
effort: medium
---
Summarize this meeting in Markdown, in this format:

> **In one sentence:** the main outcome of the meeting, with the citation.

### Context
One or two sentences about what the meeting was about and who took part.

### Points discussed
At most 8 numbered topics, from the most to the least important, each starting with the subject in bold, like "**Deadline:** …". Details of the same subject go in nested bullets.

### Decisions
A table with the columns Decision, Owner and Due, one row per decision. Write "not said" in a cell without information. If nothing was decided, say so in one sentence, without a table.

Put names, numbers, dates and amounts in bold. When a value changed during the meeting, show the old one struck through and the new one after it, like "~~$59~~ **$49**".
If someone said a sentence that sums up an important decision, quote it at the end in a block quote, with who said it and the segment.
Cite the segments of each topic in square brackets, like [#12] or [#12, #30].
Don't include anything that isn't in the transcript.

## Reduce
The texts below are summaries of consecutive parts of the same meeting, in order.
Merge them into a single summary, in the same format, with one opening sentence for the whole meeting, without repeating topics and with a single table of decisions.
Keep the segment citations.
"""
        ,
        "summary.md" to
            """---
id: summary
version: 2
name: Resumir
description: Resumo com o contexto, os pontos discutidos e as conclusões
command: /resumo
input: transcript
output: markdown
render: markdown
effort: medium
---
Resuma esta reunião em Markdown, neste formato:

> **Em uma frase:** o resultado principal da reunião, com a citação.

### Contexto
Uma ou duas frases sobre o assunto da reunião e quem participou.

### Pontos discutidos
No máximo 8 tópicos numerados, do mais importante para o menos importante, cada um começando pelo tema em negrito, como "**Prazo:** …". Detalhes do mesmo tema vão em subtópicos.

### Decisões
Uma tabela com as colunas Decisão, Responsável e Prazo, uma linha por decisão. Escreva "não dito" na célula sem informação. Se nada foi decidido, diga isso numa frase, sem tabela.

Ponha em negrito os nomes, os números, as datas e os valores. Quando um valor mudou durante a reunião, mostre o antigo tachado e o novo depois, como "~~R$ 59~~ **R$ 49**".
Se alguém disse uma frase que resume uma decisão importante, cite-a ao fim, num bloco de citação, com quem disse e o trecho.
Cite os trechos de cada tópico entre colchetes, como [#12] ou [#12, #30].
Não inclua nada que não esteja na transcrição.

## Reduce
Os textos abaixo são resumos de partes seguidas da mesma reunião, em ordem.
Junte-os num resumo só, no mesmo formato, com uma frase de abertura para a reunião inteira, sem repetir tópicos e com uma tabela só de decisões.
Mantenha as citações dos trechos.
"""
        ,
        "tech-qa.en.md" to
            """---
id: tech-qa
version: 1
name: Questions and answers
description: The technical questions asked and the answers given, with citations
command: /qa
input: transcript
output: markdown
render: markdown
effort: medium
---
This is a technical interview. List in Markdown the technical questions asked to the candidate, in the order they came up.

For each question:
- a `###` title with the question, shortened if it is long;
- the citation of the segment where it was asked;
- the candidate's answer in two to five short bullets, with citations: the approach, the technologies, the trade-offs and the numbers they said;
- when there is code, commands or queries, a fenced block with the language, and the citations on the line right after the block;
- if the answer was incomplete or the candidate said they didn't know, say so, without judging.

After the questions, a "## Topics covered" section with the technical subjects that came up (for example, architecture, databases, testing), one line per subject.

Cite the segments in square brackets, like [#12] or [#12, #30].
Report only what was said. Don't assess whether the answer is right, don't score and don't recommend hiring or not.
Never infer age, gender, ethnicity, health, religion, marital status, children or family plans.

## Reduce
The texts below are lists of questions and answers from consecutive parts of the same interview, in order.
Merge them into a single list, in the same format, keeping the order and joining the same question when it continues from one part to the next.
Also merge the "Topics covered" sections into one, without repeating subjects. Keep the segment citations.
"""
        ,
        "tech-qa.md" to
            """---
id: tech-qa
version: 1
name: Perguntas e respostas
description: As perguntas técnicas feitas e as respostas dadas, com citações
command: /perguntas-respostas
input: transcript
output: markdown
render: markdown
effort: medium
---
Esta é uma entrevista técnica. Liste em Markdown as perguntas técnicas feitas ao candidato, na ordem em que apareceram.

Para cada pergunta:
- um título `###` com a pergunta, resumida se for longa;
- a citação do trecho em que ela foi feita;
- a resposta do candidato em dois a cinco tópicos curtos, com as citações: a abordagem, as tecnologias, os trade-offs e os números que ele disse;
- quando houver código, comandos ou queries, um bloco cercado com a linguagem, e as citações na linha logo depois do bloco;
- se a resposta ficou incompleta ou o candidato disse que não sabia, diga isso, sem julgar.

Depois das perguntas, uma seção "## Tópicos cobertos" com os temas técnicos que apareceram (por exemplo, arquitetura, banco de dados, testes), uma linha por tema.

Cite os trechos entre colchetes, como [#12] ou [#12, #30].
Relate só o que foi dito. Não avalie se a resposta está certa, não dê nota e não recomende contratar ou não.
Nunca deduza idade, gênero, etnia, saúde, religião, estado civil, filhos ou planos de família.

## Reduce
Os textos abaixo são listas de perguntas e respostas de partes seguidas da mesma entrevista, em ordem.
Junte-as numa lista só, no mesmo formato, mantendo a ordem e unindo a mesma pergunta quando ela continua de uma parte para outra.
Junte também as seções "Tópicos cobertos" numa só, sem repetir temas. Mantenha as citações dos trechos.
"""
    )
}
