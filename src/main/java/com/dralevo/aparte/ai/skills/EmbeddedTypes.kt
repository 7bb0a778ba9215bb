/*
 * Holds the built-in meeting type definitions as Markdown strings keyed by file name, with a
 * Portuguese ".md" and an English ".en.md" entry for each type. Each value opens with front matter
 * giving an id, a version, a display name, a description and a comma-separated skills list, and
 * two of them also set interview: true. After the closing "---" comes free prose that describes
 * the meeting and what to pay attention to, and for some types this part is empty. The whole set
 * is exposed through the one read-only files map.
 */
package com.dralevo.aparte.ai.skills

/**
 * A Kotlin object, so there is a single instance, initialized on first use, and its map is built
 * once and shared by all readers.
 */
object EmbeddedTypes {

    /**
     * Fourteen entries: seven ids, namely alignment, custom, daily, general, hr-interview,
     * refinement and tech-interview, each in both languages. Unlike the templates, the
     * front-matter key names stay English in both files, and the id is identical across a pair, so
     * only the file name tells the languages apart. Every entry has version: 1. Skills are
     * separated by a comma and a space; custom lists only *, which its description pairs with
     * every skill. Only hr-interview and tech-interview set interview: true. The custom and
     * general values end right after the closing ---, so they carry no body text.
     */
    val files: Map<String, String> = mapOf(
        "alignment.en.md" to
            "---\nid: alignment\nversion: 1\nname: Alignment\ndescription: Decisions, owners and deadlines, risks and open points\nskills: summary, next-steps, risks, ask\n---\nThis is an alignment meeting: the goal is to leave with decisions, owners and deadlines.\nPay attention to what was decided, to what was left without an owner and to the points of disagreement.\n",
        "alignment.md" to
            "---\nid: alignment\nversion: 1\nname: Alinhamento\ndescription: Decisões, responsáveis e prazos, riscos e pontos em aberto\nskills: summary, next-steps, risks, ask\n---\nEsta é uma reunião de alinhamento: o objetivo é sair com decisões, responsáveis e prazos.\nDê atenção ao que foi decidido, ao que ficou sem dono e aos pontos de discordância.\n",
        "custom.en.md" to
            "---\nid: custom\nversion: 1\nname: Custom\ndescription: Every skill, or the ones you pick in Settings\nskills: *\n---\n",
        "custom.md" to
            "---\nid: custom\nversion: 1\nname: Customizada\ndescription: Todas as skills, ou as que você escolher em Ajustes\nskills: *\n---\n",
        "daily.en.md" to
            "---\nid: daily\nversion: 1\nname: Daily stand-up\ndescription: Per person, what was done, what comes next and the blockers\nskills: daily-updates, summary, next-steps, ask\n---\nThis is a daily stand-up: each team member briefly says what they did, what they will do and what blocks them.\nPay attention to the blockers and to who can help solve them.\n",
        "daily.md" to
            "---\nid: daily\nversion: 1\nname: Daily\ndescription: Por pessoa, o que foi feito, o que vem a seguir e os bloqueios\nskills: daily-updates, summary, next-steps, ask\n---\nEsta é uma daily: cada pessoa do time conta rapidamente o que fez, o que vai fazer e o que a bloqueia.\nDê atenção aos bloqueios e a quem pode ajudar a resolvê-los.\n",
        "general.en.md" to
            "---\nid: general\nversion: 1\nname: General\ndescription: Any meeting, with the usual skills\nskills: summary, next-steps, code, ask\n---\n",
        "general.md" to
            "---\nid: general\nversion: 1\nname: Geral\ndescription: Qualquer reunião, com as skills de sempre\nskills: summary, next-steps, code, ask\n---\n",
        "hr-interview.en.md" to
            "---\nid: hr-interview\nversion: 1\nname: HR interview\ndescription: An HR interview you conduct, with a plan and notes per competency\nskills: interview-coverage, interview-next-question, interview-summary, interview-notes, interview-followups, summary, next-steps, ask\ninterview: true\n---\nThis is an HR interview conducted by \"You\" with a candidate for a role.\nThe focus is the candidate's background, motivation, expectations and availability.\nReport only what was said, without scoring and without recommending hiring or not. Never infer or record age, gender, ethnicity, health, religion, marital status, children or family plans.\n",
        "hr-interview.md" to
            "---\nid: hr-interview\nversion: 1\nname: Entrevista com RH\ndescription: Entrevista de RH conduzida por você, com plano e notas por competência\nskills: interview-coverage, interview-next-question, interview-summary, interview-notes, interview-followups, summary, next-steps, ask\ninterview: true\n---\nEsta é uma entrevista de RH conduzida por \"Você\" com um candidato a uma vaga.\nO foco é a trajetória, a motivação, as expectativas e a disponibilidade do candidato.\nRelate só o que foi dito, sem dar nota e sem recomendar contratar ou não. Nunca deduza nem registre idade, gênero, etnia, saúde, religião, estado civil, filhos ou planos de família.\n",
        "refinement.en.md" to
            "---\nid: refinement\nversion: 1\nname: Refinement\ndescription: Stories with acceptance criteria, estimates and questions\nskills: refinement, summary, next-steps, ask\n---\nThis is a backlog refinement meeting: the team discusses stories, acceptance criteria and estimates.\nPay attention to each story's key or title, to the criteria agreed and to the questions left open.\n",
        "refinement.md" to
            "---\nid: refinement\nversion: 1\nname: Refinamento\ndescription: Histórias com critérios de aceite, estimativas e dúvidas\nskills: refinement, summary, next-steps, ask\n---\nEsta é uma reunião de refinamento do backlog: o time discute histórias, critérios de aceite e estimativas.\nDê atenção ao código ou ao título de cada história, aos critérios combinados e às dúvidas que ficaram em aberto.\n",
        "tech-interview.en.md" to
            "---\nid: tech-interview\nversion: 1\nname: Technical interview\ndescription: A technical interview you conduct, with the questions and the answers\nskills: interview-coverage, interview-next-question, tech-qa, interview-notes, interview-followups, code, summary, next-steps, ask\ninterview: true\n---\nThis is a technical interview conducted by \"You\" with a candidate for a role.\nThe focus is the technical questions asked, the answers given, the reasoning and the code shown or said out loud.\nReport only what was said, without assessing whether the answers are right, without scoring and without recommending hiring or not. Never infer or record age, gender, ethnicity, health, religion, marital status, children or family plans.\n",
        "tech-interview.md" to
            "---\nid: tech-interview\nversion: 1\nname: Entrevista técnica\ndescription: Entrevista técnica conduzida por você, com as perguntas e as respostas\nskills: interview-coverage, interview-next-question, tech-qa, interview-notes, interview-followups, code, summary, next-steps, ask\ninterview: true\n---\nEsta é uma entrevista técnica conduzida por \"Você\" com um candidato a uma vaga.\nO foco são as perguntas técnicas feitas, as respostas dadas, o raciocínio e o código mostrado ou ditado.\nRelate só o que foi dito, sem avaliar se as respostas estão certas, sem dar nota e sem recomendar contratar ou não. Nunca deduza nem registre idade, gênero, etnia, saúde, religião, estado civil, filhos ou planos de família.\n"
    )
}
