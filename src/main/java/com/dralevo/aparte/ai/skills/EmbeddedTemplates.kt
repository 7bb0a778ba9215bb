/*
 * Holds a fixed set of Markdown note templates as in-memory strings keyed by file name, so the
 * text lives in compiled code and needs no file access to read. Each template comes as a pair: a
 * base name ending in ".md" holds Portuguese text, and the same base ending in ".en.md" holds
 * English text. Every value is a YAML front-matter block between "---" lines, followed by a
 * Markdown body of headings, empty tables and callouts. Callers reach everything through the
 * single files property, and nothing here changes after the object is initialized.
 */
package com.dralevo.aparte.ai.skills

/**
 * As a Kotlin object there is one instance, initialized on first access, and the map below is
 * built then and shared by every caller. Each value is a plain string literal with \n line breaks,
 * so an edit has to keep the opening "---" as the very first characters and keep the closing "---"
 * on a line of its own. Under the usual front-matter convention, a block that does not start at
 * the first line is read as ordinary text.
 */
object EmbeddedTemplates {

    /**
     * Twenty-four entries: twelve base names, each in both languages, listed alphabetically, and
     * mapOf keeps that iteration order. The front-matter key names are translated along with the
     * values, for example type/group/summary versus tipo/grupo/resumo, so a lookup by one key name
     * matches only one language's files. Keys such as client: or deadline: have no value yet.
     * Tables hold only a header row and a separator row, and a "---:" separator right-aligns
     * amount columns. Locale shows in the text too: the English expenses total reads 0.00 and the
     * Portuguese one reads R$ 0,00.
     */
    val files: Map<String, String> = mapOf(
        "calendar.en.md" to
            "---\ntype: Calendar\ngroup: Personal organization\nsummary: Weekly calendar with appointments, doctor visits, meetings and reminders, organized by week, day and time.\n---\n# Calendar\n\n> [!NOTE] How to use\n> Ask the assistant: “add gym tomorrow at 7 am”.\n\n## Week of [START] to [END]\n",
        "calendar.md" to
            "---\ntipo: Agenda\ngrupo: Organização pessoal\nresumo: Agenda da semana com compromissos, consultas, reuniões e lembretes, organizados por semana, dia e horário.\n---\n# Agenda\n\n> [!NOTE] Como usar\n> Peça ao assistente: “adicione academia amanhã às 7h”.\n\n## Semana de [INÍCIO] a [FIM]\n",
        "client-meeting.en.md" to
            "---\ntype: Client meeting\ngroup: Meetings\nsummary: Sales or client meeting, in person or online: the need, objections, proposal with prices, next step, follow-up and the transcript.\nclient:\ncontact:\nstage:\nvalue:\ndate:\n---\n# Client meeting\n\n## Need\n\n## Objections\n\n## Proposal discussed\n| Package | Includes | Price |\n|---|---|---|\n\n## Next step\n\n> [!IMPORTANT] Deadline\n\n## Follow-up\n\n## Transcript\n",
        "client-meeting.md" to
            "---\ntipo: Reunião com cliente\ngrupo: Reuniões\nresumo: Reunião de venda ou com cliente, presencial ou on-line: necessidade, objeções, proposta com valores, próximo passo, follow-up e a transcrição.\ncliente:\ncontato:\nestágio:\nvalor:\ndata:\n---\n# Reunião com cliente\n\n## Necessidade\n\n## Objeções\n\n## Proposta discutida\n| Pacote | Inclui | Valor |\n|---|---|---|\n\n## Próximo passo\n\n> [!IMPORTANT] Prazo\n\n## Follow-up\n\n## Transcrição\n",
        "decision.en.md" to
            "---\ntype: Decision\ngroup: Work and projects\nsummary: A choice between options, personal or at work, like a purchase or a job: context, weighted criteria, risks and the pick with the reason.\nsubject:\ndeadline:\nstatus:\n---\n# Decision\n\n## Context\n\n## Options\n| Criterion | Weight | Option A | Option B |\n|---|---|---|---|\n\n## Risks\n\n## Decision and why\n\n> [!NOTE] Revisit\n",
        "decision.md" to
            "---\ntipo: Decisão\ngrupo: Trabalho e projetos\nresumo: Decisão entre opções, pessoal ou de trabalho, como uma compra ou um emprego: contexto, critérios com peso, riscos e a escolha com o porquê.\nassunto:\nprazo:\nstatus:\n---\n# Decisão\n\n## Contexto\n\n## Opções\n| Critério | Peso | Opção A | Opção B |\n|---|---|---|---|\n\n## Riscos\n\n## Decisão e porquê\n\n> [!NOTE] Revisar\n",
        "doctor-visit.en.md" to
            "---\ntype: Doctor visit\ngroup: Health and learning\nsummary: Doctor or health visit: symptoms, questions for the doctor, advice, medicines with dose and time, and tests ordered.\nspecialty:\ndoctor:\nplace:\ndate:\nfollow-up:\n---\n# Doctor visit\n\n## Why I went\n\n## Questions to ask\n\n## What the doctor said\n\n## Medication\n| Medicine | Dose | When | Until |\n|---|---|---|---|\n\n## Tests ordered\n\n> [!WARNING] Reminder\n",
        "doctor-visit.md" to
            "---\ntipo: Consulta médica\ngrupo: Saúde e estudo\nresumo: Consulta médica ou de saúde: sintomas, perguntas ao médico, orientações, remédios com dose e horário e exames pedidos.\nespecialidade:\nmédico:\nlocal:\ndata:\nretorno:\n---\n# Consulta\n\n## Por que fui\n\n## Perguntas a fazer\n\n## O que foi dito\n\n## Medicação\n| Remédio | Dose | Horário | Até quando |\n|---|---|---|---|\n\n## Exames pedidos\n\n> [!WARNING] Lembrete\n",
        "expenses.en.md" to
            "---\ntype: Monthly expenses\ngroup: Personal organization\nsummary: A month's spending log: each purchase with date, category and payment method, the month total and open installments.\nmonth:\n---\n# Monthly expenses\n\n## Entries\n| Date | Description | Category | Payment | Amount |\n|---|---|---|---|---:|\n\n**Month total:** 0.00\n\n## Open installments\n",
        "expenses.md" to
            "---\ntipo: Gastos do mês\ngrupo: Organização pessoal\nresumo: Controle dos gastos de um mês: cada compra com data, categoria e forma de pagamento, o total do mês e as parcelas em aberto.\nmês:\n---\n# Gastos do mês\n\n## Lançamentos\n| Data | Descrição | Categoria | Forma | Valor |\n|---|---|---|---|---:|\n\n**Total do mês:** R$ 0,00\n\n## Parcelas em aberto\n",
        "interview.en.md" to
            "---\ntype: Interview\ngroup: Meetings\nsummary: Job candidate interview, in person or online: skills scored with evidence, strengths, risks, the recommendation and the transcript.\nrole:\ncandidate:\nstage:\ninterviewers:\ndate:\n---\n# Interview\n\n## Summary\n\n## Skills\n| Skill | Score (1–5) | Evidence |\n|---|---|---|\n\n## Strengths\n\n## Risks\n\n> [!IMPORTANT] Recommendation\n\n## Transcript\n",
        "interview.md" to
            "---\ntipo: Entrevista\ngrupo: Reuniões\nresumo: Entrevista de candidato a uma vaga, presencial ou on-line: competências com nota e evidência, pontos fortes, riscos, a recomendação e a transcrição.\nvaga:\ncandidato:\netapa:\nentrevistadores:\ndata:\n---\n# Entrevista\n\n## Resumo\n\n## Competências\n| Competência | Nota (1–5) | Evidência |\n|---|---|---|\n\n## Pontos fortes\n\n## Riscos\n\n> [!IMPORTANT] Recomendação\n\n## Transcrição\n",
        "one-on-one.en.md" to
            "---\ntype: 1:1\ngroup: Meetings\nsummary: Recurring one-on-one, in person or online, with a teammate or a manager: how they are, each side's topics, feedback, agreements with due dates and the transcript.\nperson:\nrole:\ndate:\ncadence:\n---\n# 1:1 with\n\n## How they are\n\n## Their topics\n\n## My topics\n\n## Feedback\n\n## Agreements\n| What | Who | Due |\n|---|---|---|\n\n## For next time\n\n## Transcript\n",
        "one-on-one.md" to
            "---\ntipo: 1:1\ngrupo: Reuniões\nresumo: Reunião individual recorrente, presencial ou on-line, com alguém do time ou com o gestor: como a pessoa está, os pontos de cada lado, feedback, combinados com prazo e a transcrição.\npessoa:\ncargo:\ndata:\nfrequência:\n---\n# 1:1 com\n\n## Como está\n\n## Pontos da pessoa\n\n## Meus pontos\n\n## Feedback\n\n## Combinados\n| O quê | Quem | Prazo |\n|---|---|---|\n\n## Para a próxima\n\n## Transcrição\n",
        "project.en.md" to
            "---\ntype: Project\ngroup: Work and projects\nsummary: Project, remodel, move or event: steps, supplier quotes, open items, photos and attachments.\nname:\nbudget:\nstart:\ndeadline:\n---\n# Project\n\n## Steps\n\n## Quotes\n| Supplier | Service | Price | Lead time |\n|---|---|---|---|\n\n## Open items\n\n## Photos and attachments\n\n> [!WARNING] Heads-up\n",
        "project.md" to
            "---\ntipo: Projeto\ngrupo: Trabalho e projetos\nresumo: Projeto, obra, reforma, mudança ou evento: etapas, orçamentos de fornecedores, pendências, fotos e anexos.\nnome:\norçamento:\ninício:\nprazo:\n---\n# Projeto\n\n## Etapas\n\n## Orçamentos\n| Fornecedor | Serviço | Valor | Prazo |\n|---|---|---|---|\n\n## Pendências\n\n## Fotos e anexos\n\n> [!WARNING] Atenção\n",
        "recipe.en.md" to
            "---\ntype: Recipe\ngroup: Travel and leisure\nsummary: Cooking recipe: ingredients with amounts, steps, variations and notes from each time it was made.\nservings:\ntime:\ndifficulty:\nsource:\n---\n# Recipe\n\n## Ingredients\n| Item | Amount |\n|---|---|\n\n## Steps\n\n## Variations\n\n## Each time I made it\n| Date | Note |\n|---|---|\n",
        "recipe.md" to
            "---\ntipo: Receita\ngrupo: Viagem e lazer\nresumo: Receita de cozinha: ingredientes com quantidades, preparo em passos, variações e notas de cada vez que foi feita.\nporções:\ntempo:\ndificuldade:\norigem:\n---\n# Receita\n\n## Ingredientes\n| Item | Quantidade |\n|---|---|\n\n## Preparo\n\n## Variações\n\n## Cada vez que fiz\n| Data | Nota |\n|---|---|\n",
        "retrospective.en.md" to
            "---\ntype: Retrospective\ngroup: Meetings\nsummary: Sprint, month or year retrospective, alone or in a meeting: what went well and badly, lessons, goals with results, what changes and the transcript.\nperiod:\n---\n# Retrospective\n\n## What went well\n\n## What didn't\n\n## What I learned\n\n## Goals\n| Goal | Result | Score |\n|---|---|---|\n\n## What changes\n\n## Transcript\n",
        "retrospective.md" to
            "---\ntipo: Retrospectiva\ngrupo: Reuniões\nresumo: Retrospectiva de sprint, mês ou ano, sozinho ou em reunião: o que foi bem e mal, aprendizados, metas com resultado, o que muda e a transcrição.\nperíodo:\n---\n# Retrospectiva\n\n## O que foi bem\n\n## O que não foi\n\n## O que aprendi\n\n## Metas\n| Meta | Resultado | Nota |\n|---|---|---|\n\n## O que muda\n\n## Transcrição\n",
        "study.en.md" to
            "---\ntype: Study notes\ngroup: Health and learning\nsummary: Notes on a book, course, class, article or talk: main idea, concepts, quotes, what to apply and review questions.\ntitle:\nauthor:\nformat:\nprogress:\n---\n# Study notes\n\n## Main idea\n\n## Key concepts\n\n## Quotes\n\n## What I will apply\n\n## To review\n",
        "study.md" to
            "---\ntipo: Resumo de estudo\ngrupo: Saúde e estudo\nresumo: Resumo de livro, curso, aula, artigo ou palestra: ideia central, conceitos, citações, o que aplicar e perguntas de revisão.\ntítulo:\nautor:\nformato:\nprogresso:\n---\n# Resumo\n\n## Ideia central\n\n## Conceitos-chave\n\n## Citações\n\n## O que vou aplicar\n\n## Para revisar\n",
        "trip.en.md" to
            "---\ntype: Trip\ngroup: Travel and leisure\nsummary: Trip, vacation or itinerary: flight and hotel bookings with codes, a day-by-day plan, expenses, currency, places to come back to and attachments.\ndestination:\ndates:\ntravelers:\nbudget:\n---\n# Trip\n\n## Bookings\n| What | Code | When |\n|---|---|---|\n\n## Itinerary\n\n## Expenses\n| Item | Amount |\n|---|---|\n\n## Currency\n| Date | Amount | Rate | Total |\n|---|---:|---:|---:|\n\n## Places to come back to\n\n## Attachments\n",
        "trip.md" to
            "---\ntipo: Viagem\ngrupo: Viagem e lazer\nresumo: Viagem, férias ou roteiro: reservas de voo e hotel com códigos, roteiro por dia, gastos, câmbio, lugares para voltar e anexos.\ndestino:\ndatas:\npessoas:\norçamento:\n---\n# Viagem\n\n## Reservas\n| O quê | Código | Quando |\n|---|---|---|\n\n## Roteiro\n\n## Gastos\n| Item | Valor |\n|---|---|\n\n## Câmbio\n| Data | Valor | Cotação | Total |\n|---|---:|---:|---:|\n\n## Lugares para voltar\n\n## Anexos\n"
    )
}
