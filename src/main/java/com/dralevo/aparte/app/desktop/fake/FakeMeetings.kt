/*
 * Builds the fixed list of seed meetings for the fake dataset, with every visible text given as a
 * Portuguese and English pair. The private helpers below wrap a pt/en pair into a Bi and turn
 * trailing vararg evidence numbers into lists, so each seed entry stays a single call. The object
 * exposes that list together with named positions into it, and those names stay correct only while
 * the list keeps its order. Inside a meeting, transcript positions tie the parts together: note
 * anchors, decision and task evidence, and the [#n] markers in summary, answer and insight text
 * all count transcript lines from 1. Inserting, removing or reordering a transcript line therefore
 * means renumbering every one of those references by hand.
 */
package com.dralevo.aparte.app.desktop.fake

/** Shorthands for seed data with its pt and en text inline. */
private fun line(speaker: Int, pt: String, en: String) = FakeLine(speaker, Bi(pt, en))

/**
 * The first argument is a 1-based transcript position, the same numbering the [#n] markers use.
 * For example, note(10, ...) in the launch plan points at its tenth line, where the 49-per-store
 * price is set, and note(12, ...) points at the line that raises the slow dashboard. If the
 * transcript it points into is edited, the number has to move with it.
 */
private fun note(line: Int, pt: String, en: String) = FakeNote(line, Bi(pt, en))

/**
 * The trailing Ints are 1-based transcript positions that back the decision; evidence.toList()
 * turns the vararg IntArray into a List<Int>. For example, decision(pt, en, 4, 18) in the launch
 * plan yields evidence [4, 18], which are the lines where the 25th is proposed and then confirmed.
 * Calling it with no numbers yields an empty evidence list.
 */
private fun decision(pt: String, en: String, vararg evidence: Int) =
    FakeDecision(Bi(pt, en), evidence.toList())

/**
 * Owner and due come before the vararg, so they must always be passed in position, even when null.
 * The research meeting passes null for due where no deadline was said, and the proposal meeting
 * does the same for the customer's task. Owners here are FakePeople values passed where a Bi? is
 * expected. The trailing Ints become the evidence list, as in decision; for example, 16, 17 in the
 * launch plan cites the two lines where the customer notice is assigned and accepted.
 */
private fun task(pt: String, en: String, owner: Bi?, due: Bi?, vararg evidence: Int) =
    FakeTask(Bi(pt, en), owner, due, evidence.toList())

/**
 * Fixture meetings, each text in Portuguese and English.
 */
object FakeMeetings {

    // Indices into [all].
    const val LAUNCH = 0
    const val DAILY = 1
    const val INTERVIEW = 2
    // Entry 3 is the only meeting that sets labeledUserLines. Its steps pair an empty decisions
    // list with two tasks whose due is null, so it covers tasks without deadlines. Speaker 1 is
    // the interviewee and speaker 2 the second attendee, in line with the attendee order listed
    // for this entry.
    const val RESEARCH = 3
    const val REFINEMENT = 4
    // Entry 5 is the only meeting with no projectGroup. The decisions it reaches exist only as a
    // table inside the summary markdown, because steps is left null here. Code that reads
    // decisions from steps therefore sees none for this entry.
    const val ONE_ON_ONE = 5
    // Entry 6 has exactly one decision and two tasks. One task is owned by FakePeople.YOU and the
    // other by an attendee with a recurring due text, so both owner kinds appear side by side.
    // Speaker 1 gives the numbers and speaker 2 approves the test, matching the attendee order.
    const val METRICS = 6
    const val PROPOSAL = 7
    // Entry 8 has four attendees, so its speakers run from 0 to 4, the widest range in the list.
    // It has a summary but no steps, notes or answers; its decisions appear only in the summary
    // table.
    const val RETRO = 8
    // Entry 9 is the only meeting with isUpcoming set and the only one with prepTurns. It has no
    // attendees and no transcript. Its first turn has a null user, so the assistant speaks first.
    // The second turn's <context> block repeats displayedSummary word for word, and the third
    // turn's <prep> block repeats the prep field word for word. Changing one of these texts
    // without the others makes them disagree. Its At call takes a positive first argument, unlike
    // every other At here.
    const val ROADMAP = 9
    // Entry 10 is the last one, so it must stay at the end for this index to hold. It has a
    // displayedSummary and one answer but no summary and no steps. The answer embeds a fenced
    // swift code block inside the raw string, so the answer text carries code as well as prose.
    const val STUDY = 10

    // List order is the contract behind the index constants above: entry 0 is the launch plan, and
    // each constant must equal its entry's position. Across the entries, speaker 0 is the user,
    // whose lines the summaries attribute to "Você"/"You", and speaker n is the nth name in
    // attendees; in the launch plan, speaker 1's lines are the first attendee's. In the English
    // raw strings, ${'$'} is a template whose value is the character $, so ${'$'}49 renders as
    // $49. The Portuguese R$ writes the sign directly, because a $ followed by a space starts no
    // template.
    val all: List<FakeMeeting> = listOf(
        // Product launch planning: summary, steps, answers and notes.
        FakeMeeting(
            title = Bi("Planejamento do lançamento 2.0", "Pomar 2.0 launch plan"),
            startedAt = FakeTime.EndedAgo(35),
            durationMinutes = 32,
            category = "alignment",
            projectGroup = "product",
            displayedSummary = Bi(
                "Fechar a data, o preço e os riscos do lançamento da versão 2.0.",
                "Lock the date, the price and the risks of the version 2.0 launch.",
            ),
            attendees = listOf(FakePeople.MARINA, FakePeople.CAIO, FakePeople.THIAGO),
            transcript = listOf(
                line(0, "Bom, a ideia hoje é fechar o plano do lançamento da versão 2.0. Marina, como está o pagamento por Pix no app?",
                    "Okay, today the goal is to lock the launch plan for version 2.0. Maya, where are we with in-app payments?"),
                line(1, "O Pix está pronto em homologação. Falta a parte de estorno, que deve levar mais uma semana.",
                    "Card payments are done in staging. Refunds are what's left, about one more week."),
                line(0, "Então a data de 18 de novembro ainda fica de pé?",
                    "So does the November 18 date still hold?"),
                line(1, "Fica apertado. Com o estorno e os testes de carga, eu diria 25 de novembro com segurança.",
                    "It's tight. With refunds and load testing, I'd say November 25 to be safe."),
                line(3, "Para o comercial, 25 funciona, desde que a gente avise a Rede Sabor até sexta. Eles querem treinar as lojas antes.",
                    "For sales, the 25th works as long as we tell Savory Group by Friday. They want to train their stores first."),
                line(2, "No design, o fluxo novo de checkout está fechado. Testamos com seis restaurantes e o tempo para fechar um pedido caiu de 42 para 28 segundos.",
                    "On design, the new checkout flow is final. We tested it with six restaurants and the time to place an order dropped from 42 to 28 seconds."),
                line(0, "Isso é ótimo. Dá para usar esse número na página de lançamento?",
                    "That's great. Can we use that number on the launch page?"),
                line(2, "Dá, mas eu prefiro esperar o teste com mais lojas. Seis ainda é pouco.",
                    "Yes, but I'd rather wait for the test with more stores. Six is still a small sample."),
                line(3, "E o preço? A gente tinha falado em 59 reais por loja.",
                    "And pricing? We'd talked about 59 dollars per store."),
                line(0, "Revi com a Renata ontem. Vamos lançar a 49 por loja nos três primeiros meses e depois voltar para 59.",
                    "I went over it with Sarah yesterday. We'll launch at 49 per store for the first three months, then go back to 59."),
                line(3, "Perfeito, isso ajuda muito a fechar com a Rede Sabor.",
                    "Perfect, that really helps us close Savory Group."),
                line(1, "Uma preocupação: o painel do restaurante ainda está lento quando a loja tem mais de dois mil pedidos no mês.",
                    "One concern: the restaurant dashboard is still slow when a store has more than two thousand orders a month."),
                line(0, "Isso pode ser um problema logo na Rede Sabor. Quanto tempo para resolver?",
                    "That could hit Savory Group right away. How long to fix it?"),
                line(1, "Com cache nas consultas, uns cinco dias. Eu coloco o Diego nisso a partir de segunda.",
                    "With query caching, about five days. I'll put Kevin on it starting Monday."),
                line(2, "Eu preparo as telas novas do painel para o material de treinamento até quarta.",
                    "I'll get the new dashboard screens ready for the training material by Wednesday."),
                line(0, "Fechado. Thiago, você avisa a Rede Sabor da data nova até sexta?",
                    "Done. Tom, can you tell Savory Group about the new date by Friday?"),
                line(3, "Aviso amanhã mesmo e já marco o treinamento para a semana do dia 25.",
                    "I'll tell them tomorrow and book the training for the week of the 25th."),
                line(0, "Ótimo. Então ficamos assim: lançamento no dia 25, preço de 49 nos três primeiros meses e o painel otimizado antes.",
                    "Great. So here's where we are: launch on the 25th, 49 for the first three months, and the faster dashboard before that."),
                line(1, "E um congelamento de funções no dia 20, para dar tempo de testar.",
                    "And a feature freeze on the 20th, so we have time to test."),
                line(0, "Combinado. Obrigado, pessoal.",
                    "Agreed. Thanks, everyone."),
            ),
            displayedNotes = listOf(
                note(10, "Preço de lançamento: 49 por 3 meses, depois 59.",
                    "Launch price: 49 for 3 months, then 59."),
                note(12, "Ver com o Diego o cache do painel antes da Rede Sabor.",
                    "Check dashboard caching with Kevin before Savory Group."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** o lançamento da 2.0 passou para **25 de novembro**, com preço de lançamento de **R$ 49** por loja nos três primeiros meses [#4, #10, #18].

                    ### Contexto
                    Planejamento do lançamento da versão 2.0 do Pomar com **Marina Duarte** (engenharia), **Caio Mendes** (design) e **Thiago Ramos** (comercial).

                    ### Pontos discutidos
                    1. **Data:** o Pix está pronto em homologação, mas o estorno leva mais uma semana; a data foi de ~~18 de novembro~~ para **25 de novembro** [#2, #4].
                    2. **Preço:** lançamento a ~~R$ 59~~ **R$ 49** por loja nos três primeiros meses, voltando para **R$ 59** depois [#9, #10].
                    3. **Checkout:** o fluxo novo reduziu o tempo de pedido de **42 s** para **28 s** em testes com **6 restaurantes** [#6].
                       - O número só vai para a página de lançamento depois de um teste com mais lojas [#8].
                    4. **Desempenho:** o painel do restaurante fica lento acima de **2.000 pedidos por mês**; a correção com cache leva cerca de **5 dias** [#12, #14].
                    5. **Cliente:** a Rede Sabor precisa saber da data até sexta para treinar as lojas [#5, #17].

                    ### Decisões
                    | Decisão | Responsável | Prazo |
                    |---|---|---|
                    | Lançar a 2.0 em 25 de novembro | Você | 25/11 |
                    | Preço de R$ 49 nos três primeiros meses | Você | não dito |
                    | Congelar as funções novas antes do lançamento | Marina Duarte | 20/11 |

                    > "Lançamento no dia 25, preço de 49 nos três primeiros meses e o painel otimizado antes." — Você [#18]
                    """,
                """
                    > **In one sentence:** the 2.0 launch moved to **November 25**, with a launch price of **${'$'}49** per store for the first three months [#4, #10, #18].

                    ### Context
                    Launch planning for version 2.0 of Pomar with **Maya Chen** (engineering), **Daniel Ortiz** (design) and **Tom Becker** (sales).

                    ### Points discussed
                    1. **Date:** card payments are done in staging, but refunds need one more week; the date went from ~~November 18~~ to **November 25** [#2, #4].
                    2. **Pricing:** launch at ~~${'$'}59~~ **${'$'}49** per store for the first three months, then back to **${'$'}59** [#9, #10].
                    3. **Checkout:** the new flow cut the time to place an order from **42 s** to **28 s** in tests with **6 restaurants** [#6].
                       - The number only goes on the launch page after a test with more stores [#8].
                    4. **Performance:** the restaurant dashboard slows down above **2,000 orders a month**; caching should fix it in about **5 days** [#12, #14].
                    5. **Customer:** Savory Group needs the date by Friday to train its stores [#5, #17].

                    ### Decisions
                    | Decision | Owner | Due |
                    |---|---|---|
                    | Launch 2.0 on November 25 | You | Nov 25 |
                    | ${'$'}49 for the first three months | You | not said |
                    | Feature freeze before the launch | Maya Chen | Nov 20 |

                    > "Launch on the 25th, 49 for the first three months, and the faster dashboard before that." — You [#18]
                    """,
            ),
            steps = FakeSteps(
                decisions = listOf(
                    decision("Lançar a versão 2.0 em 25 de novembro", "Launch version 2.0 on November 25", 4, 18),
                    decision("Preço de lançamento de 49 por loja nos três primeiros meses", "Launch price of 49 per store for the first three months", 10),
                    decision("Congelar as funções novas no dia 20", "Feature freeze on the 20th", 19),
                ),
                tasks = listOf(
                    task("Terminar o estorno do Pix", "Finish refunds for card payments", FakePeople.MARINA, Bi("em uma semana", "in a week"), 2),
                    task("Acelerar o painel do restaurante com cache", "Speed up the restaurant dashboard with caching", FakePeople.DIEGO, Bi("a partir de segunda", "starting Monday"), 14),
                    task("Preparar as telas do painel para o treinamento", "Prepare the dashboard screens for the training material", FakePeople.CAIO, Bi("quarta", "Wednesday"), 15),
                    task("Avisar a Rede Sabor da nova data e marcar o treinamento", "Tell Savory Group about the new date and book the training", FakePeople.THIAGO, Bi("sexta", "Friday"), 16, 17),
                ),
            ),
            answers = listOf(
                FakeQuestion(
                    question = Bi("O que pode atrasar o lançamento?", "What could delay the launch?"),
                    answer = bi(
                        """
                            Dois pontos podem atrasar o lançamento do dia **25**:

                            1. **Estorno do Pix:** ainda falta cerca de uma semana de trabalho, e os testes de carga dependem dele [#2, #4].
                            2. **Painel lento:** acima de **2.000 pedidos por mês** o painel fica lento, o que afeta a Rede Sabor logo no começo. A correção com cache leva uns **5 dias** [#12, #14].

                            O congelamento de funções no dia **20** deixa margem para os testes [#19].
                            """,
                        """
                            Two things could delay the launch on the **25th**:

                            1. **Refunds:** about a week of work is left, and load testing depends on it [#2, #4].
                            2. **Slow dashboard:** above **2,000 orders a month** the dashboard slows down, which hits Savory Group right away. Caching should fix it in about **5 days** [#12, #14].

                            The feature freeze on the **20th** leaves room for testing [#19].
                            """,
                    ),
                ),
            ),
        ),
        // Short internal sync: three attendees plus you.
        FakeMeeting(
            title = Bi("Daily do time de app", "App team daily"),
            startedAt = FakeTime.At(-1, 9, 30),
            durationMinutes = 15,
            category = "daily",
            projectGroup = "sprints",
            attendees = listOf(FakePeople.MARINA, FakePeople.DIEGO, FakePeople.CAIO),
            transcript = listOf(
                line(1, "Ontem terminei a revisão do estorno. Hoje sigo nos testes de carga. Sem bloqueios.",
                    "Yesterday I finished the refund review. Today I'm on load testing. No blockers."),
                line(2, "Comecei o cache das consultas do painel. Hoje ligo o cache nos relatórios de vendas.",
                    "I started caching the dashboard queries. Today I'm turning it on for the sales reports."),
                line(2, "Estou bloqueado no acesso ao banco de homologação, preciso de permissão de leitura.",
                    "I'm blocked on access to the staging database, I need read permission."),
                line(0, "Eu peço isso para a infraestrutura logo depois da daily.",
                    "I'll ask infrastructure for it right after the daily."),
                line(3, "Fechei as telas do painel para o treinamento. Hoje reviso os textos com o comercial.",
                    "I finished the dashboard screens for the training. Today I'm reviewing the copy with sales."),
                line(0, "Do meu lado, ontem alinhei o preço com a Renata. Hoje fecho o roteiro da apresentação para a diretoria.",
                    "On my side, I aligned pricing with Sarah yesterday. Today I'm finishing the outline for the board presentation."),
                line(1, "Lembrando que o congelamento é no dia 20.",
                    "Reminder that the freeze is on the 20th."),
                line(2, "Se eu tiver o acesso hoje, termino o cache até quinta.",
                    "If I get access today, I'll finish caching by Thursday."),
                line(3, "Vou precisar de quinze minutos com a Marina para validar as mensagens de erro do pagamento.",
                    "I'll need fifteen minutes with Maya to check the payment error messages."),
                line(1, "Pode ser às três.",
                    "Three o'clock works."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** o time segue no plano do lançamento, com um bloqueio de acesso do **Diego** que depende de você [#3, #4].

                    ### Contexto
                    Daily do time de app com **Marina Duarte**, **Diego Nunes** e **Caio Mendes**.

                    ### Pontos discutidos
                    1. **Marina:** terminou a revisão do estorno e hoje faz os testes de carga [#1].
                    2. **Diego:** começou o cache do painel e termina **até quinta** se tiver o acesso hoje [#2, #8].
                       - Bloqueio: precisa de leitura no banco de homologação [#3].
                    3. **Caio:** fechou as telas do painel para o treinamento e revisa os textos com o comercial [#5].
                    4. **Você:** alinhou o preço com a Renata e fecha o roteiro da apresentação para a diretoria [#6].
                    5. **Prazo:** o congelamento de funções continua no dia **20** [#7].

                    ### Decisões
                    | Decisão | Responsável | Prazo |
                    |---|---|---|
                    | Pedir à infraestrutura o acesso do Diego | Você | hoje |
                    | Validar as mensagens de erro do pagamento | Caio Mendes e Marina Duarte | 15h |
                    """,
                """
                    > **In one sentence:** the team is on track for the launch, with an access blocker for **Kevin** that you'll clear [#3, #4].

                    ### Context
                    App team daily with **Maya Chen**, **Kevin Park** and **Daniel Ortiz**.

                    ### Points discussed
                    1. **Maya:** finished the refund review and is on load testing today [#1].
                    2. **Kevin:** started caching the dashboard and will finish **by Thursday** if he gets access today [#2, #8].
                       - Blocker: needs read access to the staging database [#3].
                    3. **Daniel:** finished the dashboard screens for the training and is reviewing the copy with sales [#5].
                    4. **You:** aligned pricing with Sarah and are finishing the board presentation outline [#6].
                    5. **Deadline:** the feature freeze is still on the **20th** [#7].

                    ### Decisions
                    | Decision | Owner | Due |
                    |---|---|---|
                    | Ask infrastructure for Kevin's access | You | today |
                    | Check the payment error messages | Daniel Ortiz and Maya Chen | 3 PM |
                    """,
            ),
        ),
        // Job interview: prep, notes and insights, no category.
        FakeMeeting(
            title = Bi("Entrevista — Head de Produto na Colheita", "Interview — Head of Product at Harvest"),
            startedAt = FakeTime.At(-1, 15, 0),
            durationMinutes = 40,
            projectGroup = "career",
            displayedSummary = Bi(
                "Primeira etapa da vaga de Head de Produto na Colheita, com a diretora de produto.",
                "First round for the Head of Product role at Harvest, with the product director.",
            ),
            attendees = listOf(FakePeople.HELENA),
            transcript = listOf(
                line(1, "Obrigada por vir. Para começar, me conta como você decide o que entra no roadmap.",
                    "Thanks for coming. To start, tell me how you decide what goes into the roadmap."),
                line(0, "Eu parto do problema do cliente. No Pomar, ouvimos 30 restaurantes antes de priorizar o checkout novo.",
                    "I start from the customer's problem. At Pomar, we talked to 30 restaurants before prioritizing the new checkout."),
                line(1, "E como você mediu o resultado do checkout?",
                    "And how did you measure the checkout's results?"),
                line(0, "Primeiro a gente acompanhou as reclamações das lojas, e depois o tempo por pedido, que caiu de 45 para 28 segundos.",
                    "First we tracked the stores' complaints, and then the time per order, which went from 45 to 28 seconds."),
                line(1, "Qual foi a decisão mais difícil nesse projeto?",
                    "What was the hardest decision in that project?"),
                line(0, "Adiar o parcelamento no cartão para entregar o checkout antes da alta temporada.",
                    "Pushing back card installments to ship the checkout before the busy season."),
                line(1, "E como o time comercial recebeu isso?",
                    "And how did the sales team take it?"),
                line(0, "No começo, mal. Eles já tinham prometido o parcelamento para dois clientes, então fizemos várias reuniões, mostrei a pesquisa e no fim combinamos uma data.",
                    "Badly at first. They had already promised installments to two clients, so we had several meetings, I showed the research and in the end we agreed on a date."),
                line(1, "Que tipo de time você gostaria de liderar aqui?",
                    "What kind of team would you like to lead here?"),
                line(0, "Um time pequeno, com design e dados perto do produto, e metas trimestrais claras.",
                    "A small team, with design and data close to product, and clear quarterly goals."),
                line(0, "Posso perguntar como vocês medem o sucesso de um Head de Produto no primeiro ano?",
                    "May I ask how you measure a Head of Product's success in the first year?"),
                line(1, "Pela receita recorrente e pela previsibilidade das entregas. Vamos aprofundar isso na próxima etapa.",
                    "By recurring revenue and delivery predictability. We'll go deeper into that in the next round."),
            ),
            displayedNotes = listOf(
                note(4, "Melhorar: abrir com o número, antes da história.",
                    "To improve: lead with the number, before the story."),
                note(8, "Melhorar: começar pelo acordo e encurtar a resposta.",
                    "To improve: start with the agreement and keep it short."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** a primeira etapa para Head de Produto na **Colheita** passou pelo roadmap, pelo resultado do checkout e pela relação com o comercial [#1, #4, #8].

                    ### Pontos discutidos
                    1. **Roadmap:** você parte do problema do cliente, com a pesquisa de **30 restaurantes** [#2].
                    2. **Resultado do checkout:** o tempo por pedido caiu de **45 para 28 s** [#4].
                    3. **Decisão difícil:** adiar o parcelamento para entregar antes da alta temporada [#6].
                    4. **Comercial:** a pesquisa ajudou a combinar uma data para o parcelamento [#8].
                    5. **Time:** pequeno, com design e dados perto do produto [#10].

                    ### Próxima etapa
                    O sucesso no primeiro ano se mede pela receita recorrente e pela previsibilidade das entregas [#12].
                    """,
                """
                    > **In one sentence:** the first round for Head of Product at **Harvest** covered the roadmap, the checkout's results and the relationship with sales [#1, #4, #8].

                    ### Points discussed
                    1. **Roadmap:** you start from the customer's problem, with the research with **30 restaurants** [#2].
                    2. **Checkout results:** time per order went from **45 to 28 s** [#4].
                    3. **Hardest decision:** pushing back installments to ship before the busy season [#6].
                    4. **Sales:** the research helped agree on a date for installments [#8].
                    5. **Team:** small, with design and data close to product [#10].

                    ### Next round
                    Success in the first year is measured by recurring revenue and delivery predictability [#12].
                    """,
            ),
            answers = listOf(
                FakeQuestion(
                    question = Bi("O que eu posso melhorar para a próxima etapa?", "What can I improve for the next round?"),
                    answer = bi(
                        """
                            Três pontos:

                            1. **Abra com o número.** Na pergunta do checkout, o resultado de **45 para 28 s** veio só no fim da resposta [#4].
                            2. **Comece pelo acordo.** Na pergunta do comercial, a data combinada apareceu depois de toda a história [#8].
                            3. **Leve números de receita recorrente.** É assim que eles medem o primeiro ano [#12].
                            """,
                        """
                            Three points:

                            1. **Lead with the number.** On the checkout question, the **45 to 28 s** result only came at the end of the answer [#4].
                            2. **Start with the agreement.** On the sales question, the agreed date came after the whole story [#8].
                            3. **Bring recurring revenue numbers.** That's how they measure the first year [#12].
                            """,
                    ),
                ),
            ),
            prep = bi(
                """
                    ## Objetivo
                    Passar para a segunda etapa da vaga de Head de Produto na Colheita.

                    ## O que destacar
                    - Checkout novo: o tempo por pedido caiu de **45 para 28 s**, e a conversão subiu **6 pontos**.
                    - A pesquisa com **30 restaurantes** antes de priorizar.
                    - O parcelamento adiado para **março**, com a data combinada com o comercial.

                    ## Perguntas prováveis
                    - Como você decide o que entra no roadmap?
                    - Qual foi a decisão mais difícil do último ano?

                    ## Perguntas para fazer
                    - Como vocês medem o sucesso de um Head de Produto no primeiro ano?
                    """,
                """
                    ## Goal
                    Move on to the second round for the Head of Product role at Harvest.

                    ## What to highlight
                    - New checkout: time per order went from **45 to 28 s**, and conversion rose **6 points**.
                    - The research with **30 restaurants** before prioritizing.
                    - Card installments moved to **March**, with the date agreed with sales.

                    ## Likely questions
                    - How do you decide what goes into the roadmap?
                    - What was the hardest decision of the past year?

                    ## Questions to ask
                    - How do you measure a Head of Product's success in the first year?
                    """,
            ),
            insights = listOf(
                FakeInsight(
                    kindIndex = 3,
                    items = listOf(
                        FakeInsightItem(
                            kind = Bi("Comece pelo número", "Lead with the number"),
                            prepText = Bi("Da sua preparação: o tempo por pedido caiu de 45 para 28 s, e a conversão subiu 6 pontos.", "From your prep: time per order went from 45 to 28 s, and conversion rose 6 points."),
                        ),
                        FakeInsightItem(
                            kind = Bi("Ligue à pesquisa", "Tie it to the research"),
                            text = Bi("Você já citou os 30 restaurantes ouvidos [#2]. Feche com o que mudou para eles.", "You already mentioned the 30 restaurants [#2]. Close with what changed for them."),
                            evidence = listOf(2),
                        ),
                    ),
                ),
                FakeInsight(
                    kindIndex = 7,
                    items = listOf(
                        FakeInsightItem(
                            kind = Bi("Mostre o acordo", "Show the agreement"),
                            prepText = Bi("Da sua preparação: o parcelamento ficou para março, com a data combinada com o comercial.", "From your prep: installments moved to March, with the date agreed with sales."),
                        ),
                    ),
                ),
            ),
        ),
        // Customer research: notes, tasks without deadlines and an answer.
        FakeMeeting(
            title = Bi("Pesquisa com cliente — Cantina Prado", "Customer interview — Rossi's Kitchen"),
            startedAt = FakeTime.At(-2, 10, 0),
            durationMinutes = 40,
            category = "general",
            projectGroup = "research",
            attendees = listOf(FakePeople.JULIANA, FakePeople.BEATRIZ),
            transcript = listOf(
                line(0, "Juliana, obrigado pelo tempo. Queremos entender como é o seu dia com o Pomar.",
                    "Elena, thanks for your time. We want to understand what your day looks like with Pomar."),
                line(1, "O app ajuda muito no almoço. O problema é no fim do dia, quando eu fecho o caixa.",
                    "The app really helps at lunch. The problem is at the end of the day, when I close out the register."),
                line(2, "O que acontece no fechamento?",
                    "What happens at close-out?"),
                line(1, "Eu exporto os pedidos para uma planilha e confiro um por um com a maquininha. Leva uns quarenta minutos.",
                    "I export the orders to a spreadsheet and check them one by one against the card machine. It takes about forty minutes."),
                line(0, "Todo dia?",
                    "Every day?"),
                line(1, "Todo dia. E no sábado, que tem mais pedido, passa de uma hora.",
                    "Every day. And on Saturdays, when there are more orders, it takes over an hour."),
                line(2, "Se o Pomar já mostrasse o que bate e o que não bate com a maquininha, isso resolveria?",
                    "If Pomar already showed what matches the card machine and what doesn't, would that solve it?"),
                line(1, "Resolveria. Eu só quero ver as diferenças, o resto eu confio.",
                    "It would. I only want to see the differences, I trust the rest."),
                line(0, "E sobre o cardápio? Vocês mudam com que frequência?",
                    "And the menu? How often do you change it?"),
                line(1, "Toda semana tem prato do dia. Hoje eu cadastro pelo computador, porque no celular é difícil.",
                    "Every week there's a daily special. Today I add it on the computer, because it's hard on the phone."),
                line(2, "O que é difícil no celular?",
                    "What's hard on the phone?"),
                line(1, "Subir a foto e mudar o preço. Às vezes eu salvo e o preço volta para o antigo.",
                    "Uploading the photo and changing the price. Sometimes I save and the price goes back to the old one."),
                line(0, "Isso parece um bug. Você me manda um print quando acontecer de novo?",
                    "That sounds like a bug. Could you send me a screenshot next time it happens?"),
                line(1, "Mando, sim. Meu e-mail é juliana@cantinaprado.example.",
                    "Sure. My email is elena@rossiskitchen.example."),
                line(2, "Última pergunta: quanto vale para você economizar esses quarenta minutos?",
                    "Last question: how much is saving those forty minutes worth to you?"),
                line(1, "Eu pagaria mais uns vinte reais por mês, fácil.",
                    "I'd easily pay another twenty dollars a month."),
            ),
            displayedNotes = listOf(
                note(8, "Conciliação: mostrar só as diferenças.",
                    "Reconciliation: show only the differences."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** o maior problema da **Cantina Prado** é o fechamento de caixa, que leva **40 minutos** por dia, e a dona pagaria **R$ 20 por mês** a mais para resolver [#4, #16].

                    ### Contexto
                    Pesquisa com **Juliana Prado**, dona da Cantina Prado, conduzida por você e por **Beatriz Lopes** (dados).

                    ### Pontos discutidos
                    1. **Fechamento de caixa:** confere os pedidos com a maquininha numa planilha, em **40 min** por dia e **mais de 1 h** aos sábados [#4, #6].
                       - Ela só quer ver as diferenças [#8].
                    2. **Cardápio:** cadastra o prato do dia pelo computador, porque no celular é difícil [#10].
                    3. **Bug de preço:** ao salvar no celular, o preço às vezes volta para o antigo [#12].
                    4. **Disposição a pagar:** **R$ 20 por mês** a mais pela conciliação [#16].

                    ### Decisões
                    | Decisão | Responsável | Prazo |
                    |---|---|---|
                    | Investigar o bug do preço no celular | Você | não dito |

                    > "Eu só quero ver as diferenças, o resto eu confio." — Juliana Prado [#8]
                    """,
                """
                    > **In one sentence:** **Rossi's Kitchen**'s biggest problem is the end-of-day close-out, which takes **40 minutes** a day, and the owner would pay **${'$'}20 a month** more to fix it [#4, #16].

                    ### Context
                    Customer interview with **Elena Rossi**, owner of Rossi's Kitchen, led by you and **Priya Raman** (data).

                    ### Points discussed
                    1. **Close-out:** she checks orders against the card machine in a spreadsheet, **40 min** a day and **over 1 h** on Saturdays [#4, #6].
                       - She only wants to see the differences [#8].
                    2. **Menu:** she adds the daily special on the computer, because it's hard on the phone [#10].
                    3. **Price bug:** when saving on the phone, the price sometimes goes back to the old one [#12].
                    4. **Willingness to pay:** **${'$'}20 a month** more for reconciliation [#16].

                    ### Decisions
                    | Decision | Owner | Due |
                    |---|---|---|
                    | Look into the price bug on the phone | You | not said |

                    > "I only want to see the differences, I trust the rest." — Elena Rossi [#8]
                    """,
            ),
            steps = FakeSteps(
                decisions = emptyList(),
                tasks = listOf(
                    task("Investigar o bug do preço que volta ao salvar no celular", "Look into the price that reverts when saving on the phone", FakePeople.YOU, null, 12, 13),
                    task("Mandar um print quando o bug acontecer de novo", "Send a screenshot when the bug happens again", FakePeople.JULIANA, null, 13, 14),
                ),
            ),
            answers = listOf(
                FakeQuestion(
                    question = Bi("Que ideias de produto saem dessa conversa?", "What product ideas come out of this conversation?"),
                    answer = bi(
                        """
                            Três ideias, da mais para a menos pedida:

                            1. **Conciliação com a maquininha**, mostrando só as diferenças [#7, #8].
                            2. **Prato do dia pelo celular**, com foto e preço que não voltam ao valor antigo [#10, #12].
                            3. **Plano com conciliação:** ela pagaria **R$ 20 por mês** a mais [#16].
                            """,
                        """
                            Three ideas, from the most to the least requested:

                            1. **Reconciliation with the card machine**, showing only the differences [#7, #8].
                            2. **Daily special from the phone**, with a photo and a price that doesn't revert [#10, #12].
                            3. **A plan with reconciliation:** she would pay **${'$'}20 a month** more [#16].
                            """,
                    ),
                ),
            ),
            labeledUserLines = true,
        ),
        // Refinement: no notes and no answers.
        FakeMeeting(
            title = Bi("Refinamento do backlog — pagamentos", "Backlog refinement — payments"),
            startedAt = FakeTime.At(-3, 14, 0),
            durationMinutes = 50,
            category = "refinement",
            projectGroup = "sprints",
            attendees = listOf(FakePeople.MARINA, FakePeople.DIEGO, FakePeople.CAIO),
            transcript = listOf(
                line(0, "Vamos refinar as três histórias de pagamento que sobraram. Primeira: conciliação com a maquininha.",
                    "Let's refine the three payment stories left. First: reconciliation with the card machine."),
                line(1, "Precisamos da API da adquirente. Sem ela, é só importação de arquivo.",
                    "We need the acquirer's API. Without it, it's just a file import."),
                line(2, "A importação de arquivo dá para fazer em uma sprint. A API eu estimaria em oito pontos.",
                    "The file import fits in one sprint. I'd estimate the API at eight points."),
                line(3, "Para a tela, eu mostraria só as diferenças, como os clientes pediram na pesquisa.",
                    "For the screen, I'd show only the differences, as customers asked in the research."),
                line(0, "Concordo. Começamos pelo arquivo e deixamos a API para depois do lançamento.",
                    "Agreed. We start with the file and leave the API for after the launch."),
                line(0, "Segunda história: parcelamento no cartão.",
                    "Second story: installments on cards."),
                line(1, "Essa tem risco. A regra de juros muda por bandeira e ninguém do time conhece bem.",
                    "That one is risky. The interest rule changes by card brand and nobody on the team knows it well."),
                line(2, "Eu faria um spike de dois dias antes de estimar.",
                    "I'd do a two-day spike before estimating."),
                line(0, "Fechado, spike de dois dias com o Diego.",
                    "Done, a two-day spike with Kevin."),
                line(0, "Terceira: recibo por e-mail.",
                    "Third: emailed receipts."),
                line(3, "Essa é simples, já temos o modelo do recibo. Três pontos.",
                    "That one's simple, we already have the receipt template. Three points."),
                line(1, "Concordo, três pontos.",
                    "Agreed, three points."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** a conciliação começa pela importação de arquivo, o parcelamento ganha um spike de **2 dias** e o recibo por e-mail ficou em **3 pontos** [#5, #9, #12].

                    ### Contexto
                    Refinamento das histórias de pagamento com **Marina Duarte**, **Diego Nunes** e **Caio Mendes**.

                    ### Pontos discutidos
                    1. **Conciliação:** sem a API da adquirente, a primeira versão é por arquivo, em uma sprint; a API fica em **8 pontos** [#2, #3].
                       - A tela mostra só as diferenças, como pediram os clientes [#4].
                    2. **Parcelamento:** a regra de juros muda por bandeira e é um risco para o time [#7].
                    3. **Recibo por e-mail:** o modelo já existe [#11].

                    ### Decisões
                    | Decisão | Responsável | Prazo |
                    |---|---|---|
                    | Conciliação por arquivo primeiro, API depois do lançamento | Você | não dito |
                    | Spike de parcelamento antes de estimar | Diego Nunes | 2 dias |
                    | Recibo por e-mail em 3 pontos | Caio Mendes | não dito |
                    """,
                """
                    > **In one sentence:** reconciliation starts with a file import, installments get a **2-day** spike and emailed receipts are **3 points** [#5, #9, #12].

                    ### Context
                    Refinement of the payment stories with **Maya Chen**, **Kevin Park** and **Daniel Ortiz**.

                    ### Points discussed
                    1. **Reconciliation:** without the acquirer's API, the first version is a file import in one sprint; the API is **8 points** [#2, #3].
                       - The screen shows only the differences, as customers asked [#4].
                    2. **Installments:** the interest rule changes by card brand and is a risk for the team [#7].
                    3. **Emailed receipts:** the template already exists [#11].

                    ### Decisions
                    | Decision | Owner | Due |
                    |---|---|---|
                    | File reconciliation first, API after the launch | You | not said |
                    | Installments spike before estimating | Kevin Park | 2 days |
                    | Emailed receipts at 3 points | Daniel Ortiz | not said |
                    """,
            ),
            steps = FakeSteps(
                decisions = listOf(
                    decision("Começar a conciliação pela importação de arquivo", "Start reconciliation with a file import", 5),
                    decision("Recibo por e-mail estimado em três pontos", "Emailed receipts estimated at three points", 11, 12),
                ),
                tasks = listOf(
                    task("Fazer o spike de parcelamento", "Run the installments spike", FakePeople.DIEGO, Bi("dois dias", "two days"), 8, 9),
                ),
            ),
        ),
        // 1:1 with the engineering lead: no project group.
        FakeMeeting(
            title = Bi("1:1 com a Marina", "1:1 with Maya"),
            startedAt = FakeTime.At(-4, 16, 30),
            durationMinutes = 30,
            category = "general",
            attendees = listOf(FakePeople.MARINA),
            transcript = listOf(
                line(0, "Como você está com o ritmo do lançamento?",
                    "How are you doing with the launch pace?"),
                line(1, "Cansada, mas bem. O que mais pesa são as reuniões no meio da tarde, que quebram o foco.",
                    "Tired, but fine. What weighs most is the mid-afternoon meetings, they break my focus."),
                line(0, "Dá para juntar as reuniões de manhã?",
                    "Could we move the meetings to the morning?"),
                line(1, "Ajudaria muito. Eu deixaria as tardes de terça e quinta sem reunião.",
                    "That would help a lot. I'd keep Tuesday and Thursday afternoons meeting-free."),
                line(0, "Vamos testar isso nas próximas duas semanas. E a sua meta de liderar o time de plataforma?",
                    "Let's try that for the next two weeks. And your goal of leading the platform team?"),
                line(1, "Ainda quero. Acho que preciso de mais exposição com a diretoria.",
                    "I still want it. I think I need more exposure to the leadership team."),
                line(0, "Que tal você apresentar a parte técnica do roadmap na reunião com a diretoria?",
                    "How about you present the technical part of the roadmap at the board meeting?"),
                line(1, "Topo. Eu preparo os slides de arquitetura.",
                    "I'm in. I'll prepare the architecture slides."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** a **Marina** vai testar tardes sem reunião e apresentar a parte técnica do roadmap para a diretoria [#4, #8].

                    ### Contexto
                    Conversa individual com **Marina Duarte**.

                    ### Pontos discutidos
                    1. **Ritmo:** as reuniões no meio da tarde quebram o foco [#2].
                       - Teste de **duas semanas** com terça e quinta à tarde sem reunião [#4, #5].
                    2. **Carreira:** quer liderar o time de plataforma e precisa de mais exposição com a diretoria [#6].

                    ### Decisões
                    | Decisão | Responsável | Prazo |
                    |---|---|---|
                    | Tardes de terça e quinta sem reunião | Você | 2 semanas |
                    | Apresentar a parte técnica do roadmap | Marina Duarte | não dito |
                    """,
                """
                    > **In one sentence:** **Maya** will try meeting-free afternoons and present the technical part of the roadmap to the board [#4, #8].

                    ### Context
                    One-on-one with **Maya Chen**.

                    ### Points discussed
                    1. **Pace:** mid-afternoon meetings break her focus [#2].
                       - A **two-week** trial with Tuesday and Thursday afternoons meeting-free [#4, #5].
                    2. **Career:** she wants to lead the platform team and needs more exposure to leadership [#6].

                    ### Decisions
                    | Decision | Owner | Due |
                    |---|---|---|
                    | Meeting-free Tuesday and Thursday afternoons | You | 2 weeks |
                    | Present the technical part of the roadmap | Maya Chen | not said |
                    """,
            ),
        ),
        // Metrics review: one decision and two tasks.
        FakeMeeting(
            title = Bi("Revisão de métricas de outubro", "October metrics review"),
            startedAt = FakeTime.At(-6, 11, 0),
            durationMinutes = 35,
            category = "alignment",
            projectGroup = "product",
            attendees = listOf(FakePeople.BEATRIZ, FakePeople.RENATA),
            transcript = listOf(
                line(1, "Outubro fechou com 1.240 restaurantes ativos, 9% a mais que setembro.",
                    "October closed with 1,240 active restaurants, 9% more than September."),
                line(2, "E o cancelamento?",
                    "And churn?"),
                line(1, "Caiu de 4,1% para 3,2%. A maior parte dos cancelamentos ainda é de lojas com menos de dez pedidos por dia.",
                    "It dropped from 4.1% to 3.2%. Most cancellations are still stores with fewer than ten orders a day."),
                line(0, "Essas lojas usam o painel?",
                    "Do those stores use the dashboard?"),
                line(1, "Quase não. Só 18% delas abriram o painel no mês.",
                    "Barely. Only 18% of them opened the dashboard during the month."),
                line(2, "Então o problema é ativação, não preço.",
                    "So the problem is activation, not price."),
                line(0, "Concordo. Podemos testar um guia de primeiros passos para essas lojas em novembro.",
                    "Agreed. We can test an onboarding guide for those stores in November."),
                line(2, "Façam isso. Quero ver o resultado na revisão de dezembro.",
                    "Do it. I want to see the result in the December review."),
                line(1, "Eu monto o grupo de controle e acompanho a ativação por semana.",
                    "I'll set up the control group and track activation weekly."),
                line(0, "Ótimo, eu escrevo a proposta do guia até a próxima semana.",
                    "Great, I'll write the guide proposal by next week."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** o cancelamento caiu para **3,2%**, e o próximo passo é testar um guia de primeiros passos para as lojas pequenas [#3, #7].

                    ### Contexto
                    Revisão das métricas de outubro com **Beatriz Lopes** (dados) e **Renata Alves** (CEO).

                    ### Pontos discutidos
                    1. **Crescimento:** **1.240** restaurantes ativos, **9%** a mais que setembro [#1].
                    2. **Cancelamento:** caiu de ~~4,1%~~ para **3,2%**, concentrado em lojas com menos de **10 pedidos por dia** [#3].
                    3. **Ativação:** só **18%** dessas lojas abriram o painel no mês [#5].
                       - A conclusão é que o problema é ativação, não preço [#6].

                    ### Decisões
                    | Decisão | Responsável | Prazo |
                    |---|---|---|
                    | Testar um guia de primeiros passos | Você | novembro |
                    | Grupo de controle e ativação por semana | Beatriz Lopes | não dito |
                    """,
                """
                    > **In one sentence:** churn fell to **3.2%**, and the next step is to test an onboarding guide for small stores [#3, #7].

                    ### Context
                    October metrics review with **Priya Raman** (data) and **Sarah Mitchell** (CEO).

                    ### Points discussed
                    1. **Growth:** **1,240** active restaurants, **9%** more than September [#1].
                    2. **Churn:** down from ~~4.1%~~ to **3.2%**, mostly stores with fewer than **10 orders a day** [#3].
                    3. **Activation:** only **18%** of those stores opened the dashboard during the month [#5].
                       - The takeaway is that the problem is activation, not price [#6].

                    ### Decisions
                    | Decision | Owner | Due |
                    |---|---|---|
                    | Test an onboarding guide | You | November |
                    | Control group and weekly activation | Priya Raman | not said |
                    """,
            ),
            steps = FakeSteps(
                decisions = listOf(
                    decision("Testar um guia de primeiros passos para as lojas pequenas em novembro", "Test an onboarding guide for small stores in November", 7, 8),
                ),
                tasks = listOf(
                    task("Montar o grupo de controle e acompanhar a ativação", "Set up the control group and track activation", FakePeople.BEATRIZ, Bi("toda semana", "weekly"), 9),
                    task("Escrever a proposta do guia", "Write the guide proposal", FakePeople.YOU, Bi("próxima semana", "next week"), 10),
                ),
            ),
        ),
        // Sales proposal with an external customer.
        FakeMeeting(
            title = Bi("Proposta comercial — Rede Sabor", "Sales proposal — Savory Group"),
            startedAt = FakeTime.At(-8, 15, 30),
            durationMinutes = 40,
            category = "alignment",
            projectGroup = "sales",
            attendees = listOf(FakePeople.THIAGO, FakePeople.FERNANDO),
            transcript = listOf(
                line(2, "Temos 32 lojas e queremos padronizar o pedido pelo celular em todas até março.",
                    "We have 32 stores and want to standardize mobile ordering in all of them by March."),
                line(1, "O Pomar atende bem redes. Cada loja tem o seu cardápio, e o painel mostra a rede inteira.",
                    "Pomar works well for chains. Each store has its own menu, and the dashboard shows the whole chain."),
                line(2, "E a integração com o nosso sistema de caixa?",
                    "And the integration with our POS system?"),
                line(0, "Hoje integramos por arquivo. A integração direta está no roadmap para o primeiro trimestre.",
                    "Today we integrate through files. A direct integration is on the roadmap for the first quarter."),
                line(2, "Por arquivo serve para começar, desde que seja diário.",
                    "Files work to start with, as long as it's daily."),
                line(1, "Sobre o preço, para 32 lojas a gente consegue 15% de desconto no plano anual.",
                    "On pricing, for 32 stores we can do 15% off the annual plan."),
                line(2, "Preciso levar isso para o financeiro. E o treinamento das equipes?",
                    "I need to take that to finance. And training for the staff?"),
                line(0, "Fazemos um treinamento remoto por região, e o material fica gravado.",
                    "We run one remote training per region, and the material stays recorded."),
                line(2, "Perfeito. Se o financeiro aprovar, começamos com oito lojas de São Paulo.",
                    "Perfect. If finance approves, we start with eight stores in Austin."),
                line(1, "Eu mando a proposta formal até quinta.",
                    "I'll send the formal proposal by Thursday."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** a Rede Sabor quer o Pomar nas **32 lojas** até março e começa com **8 lojas** se o financeiro aprovar o desconto de **15%** [#1, #6, #9].

                    ### Contexto
                    Proposta comercial para **Fernando Costa**, da Rede Sabor, com **Thiago Ramos** (comercial).

                    ### Pontos discutidos
                    1. **Escopo:** **32 lojas**, com pedido pelo celular padronizado até março [#1].
                    2. **Integração:** por arquivo diário no começo; a integração direta está prevista para o primeiro trimestre [#4, #5].
                    3. **Preço:** **15%** de desconto no plano anual, a aprovar pelo financeiro [#6, #7].
                    4. **Treinamento:** remoto por região, com o material gravado [#8].

                    ### Decisões
                    | Decisão | Responsável | Prazo |
                    |---|---|---|
                    | Piloto com 8 lojas de São Paulo, se aprovado | Fernando Costa | não dito |
                    | Enviar a proposta formal | Thiago Ramos | quinta |
                    """,
                """
                    > **In one sentence:** Savory Group wants Pomar in all **32 stores** by March and starts with **8 stores** if finance approves the **15%** discount [#1, #6, #9].

                    ### Context
                    Sales proposal for **Mark Allen** of Savory Group, with **Tom Becker** (sales).

                    ### Points discussed
                    1. **Scope:** **32 stores**, with standardized mobile ordering by March [#1].
                    2. **Integration:** a daily file at first; the direct integration is planned for the first quarter [#4, #5].
                    3. **Pricing:** **15%** off the annual plan, pending finance approval [#6, #7].
                    4. **Training:** remote, per region, with recorded material [#8].

                    ### Decisions
                    | Decision | Owner | Due |
                    |---|---|---|
                    | Pilot with 8 stores in Austin, if approved | Mark Allen | not said |
                    | Send the formal proposal | Tom Becker | Thursday |
                    """,
            ),
            steps = FakeSteps(
                decisions = listOf(
                    decision("Começar com oito lojas se o financeiro aprovar", "Start with eight stores if finance approves", 9),
                ),
                tasks = listOf(
                    task("Enviar a proposta formal", "Send the formal proposal", FakePeople.THIAGO, Bi("quinta", "Thursday"), 10),
                    task("Levar o desconto ao financeiro", "Take the discount to finance", FakePeople.FERNANDO, null, 7),
                ),
            ),
        ),
        // Sprint retrospective: summary only, no steps.
        FakeMeeting(
            title = Bi("Retrospectiva da sprint 41", "Sprint 41 retrospective"),
            startedAt = FakeTime.At(-12, 17, 0),
            durationMinutes = 45,
            category = "general",
            projectGroup = "sprints",
            attendees = listOf(FakePeople.MARINA, FakePeople.DIEGO, FakePeople.CAIO, FakePeople.BEATRIZ),
            transcript = listOf(
                line(0, "Vamos começar pelo que funcionou bem nesta sprint.",
                    "Let's start with what went well this sprint."),
                line(1, "As revisões de código ficaram mais rápidas com o rodízio de revisores.",
                    "Code reviews got faster with the reviewer rotation."),
                line(3, "O protótipo testado com restaurantes antes da implementação poupou muito retrabalho.",
                    "Testing the prototype with restaurants before building it saved a lot of rework."),
                line(0, "E o que não funcionou?",
                    "And what didn't work?"),
                line(2, "O ambiente de homologação caiu três vezes e travou os testes.",
                    "The staging environment went down three times and blocked testing."),
                line(4, "Os eventos de analytics chegaram sem a versão do app, e eu perdi dois dias de dados.",
                    "The analytics events arrived without the app version, and I lost two days of data."),
                line(1, "Podemos colocar um alerta no ambiente de homologação.",
                    "We can add an alert to the staging environment."),
                line(0, "Boa. E um teste que falha se o evento sair sem a versão.",
                    "Good. And a test that fails if an event goes out without the version."),
                line(4, "Eu escrevo esse teste.",
                    "I'll write that test."),
                line(2, "E eu configuro o alerta.",
                    "And I'll set up the alert."),
            ),
            summary = bi(
                """
                    > **Em uma frase:** o rodízio de revisores e o protótipo com restaurantes funcionaram, e a homologação instável ganha um alerta [#2, #3, #7].

                    ### Contexto
                    Retrospectiva da sprint 41 com **Marina Duarte**, **Diego Nunes**, **Caio Mendes** e **Beatriz Lopes**.

                    ### Pontos discutidos
                    1. **O que funcionou:** revisões de código mais rápidas com o rodízio e menos retrabalho com o protótipo testado antes [#2, #3].
                    2. **Homologação:** caiu **três vezes** e travou os testes [#5].
                    3. **Analytics:** eventos sem a versão do app custaram **dois dias** de dados [#6].

                    ### Decisões
                    | Decisão | Responsável | Prazo |
                    |---|---|---|
                    | Teste que falha se o evento sair sem a versão | Beatriz Lopes | não dito |
                    | Alerta no ambiente de homologação | Diego Nunes | não dito |
                    """,
                """
                    > **In one sentence:** the reviewer rotation and the restaurant prototype worked, and the unstable staging environment gets an alert [#2, #3, #7].

                    ### Context
                    Sprint 41 retrospective with **Maya Chen**, **Kevin Park**, **Daniel Ortiz** and **Priya Raman**.

                    ### Points discussed
                    1. **What worked:** faster code reviews with the rotation and less rework thanks to the early prototype [#2, #3].
                    2. **Staging:** went down **three times** and blocked testing [#5].
                    3. **Analytics:** events without the app version cost **two days** of data [#6].

                    ### Decisions
                    | Decision | Owner | Due |
                    |---|---|---|
                    | A test that fails if an event goes out without the version | Priya Raman | not said |
                    | An alert on the staging environment | Kevin Park | not said |
                    """,
            ),
        ),
        // Upcoming roadmap presentation: prep and prep chat, no transcript yet.
        FakeMeeting(
            title = Bi("Apresentação do roadmap para a diretoria", "Roadmap presentation to the board"),
            startedAt = FakeTime.At(1, 10, 0),
            durationMinutes = 60,
            category = "alignment",
            projectGroup = "product",
            displayedSummary = Bi(
                "Apresentar o roadmap do primeiro semestre e pedir aprovação para contratar duas pessoas.",
                "Present the first-half roadmap and ask for approval to hire two people.",
            ),
            isUpcoming = true,
            prep = bi(
                """
                    ## Objetivo
                    Aprovar o roadmap do primeiro semestre e duas contratações para o time de app.

                    ## Pontos para levar
                    - Lançamento da 2.0 em **25 de novembro**, com preço de **R$ 49** nos três primeiros meses.
                    - O cancelamento caiu de **4,1%** para **3,2%** em outubro.
                    - Rede Sabor: **32 lojas**, com piloto em **8**.
                    - A Marina apresenta a parte técnica.

                    ## Perguntas que podem surgir
                    - Por que adiar o lançamento em uma semana?
                    - Qual o retorno esperado da conciliação com a maquininha?
                    """,
                """
                    ## Goal
                    Approve the first-half roadmap and two hires for the app team.

                    ## Points to bring
                    - The 2.0 launch on **November 25**, at **${'$'}49** for the first three months.
                    - Churn fell from **4.1%** to **3.2%** in October.
                    - Savory Group: **32 stores**, with a pilot in **8**.
                    - Maya presents the technical part.

                    ## Questions that may come up
                    - Why push the launch back a week?
                    - What return do we expect from card machine reconciliation?
                    """,
            ),
            prepTurns = listOf(
                FakePrepTurn(
                    user = null,
                    assistant = Bi(
                        "Sobre o que é essa reunião e com o que você precisa sair dela?",
                        "What is this meeting about, and what do you need to leave it with?",
                    ),
                ),
                FakePrepTurn(
                    user = Bi(
                        "Vou apresentar o roadmap do semestre para a diretoria. Preciso que aprovem duas contratações para o time de app.",
                        "I'm presenting the first-half roadmap to the board. I need them to approve two hires for the app team.",
                    ),
                    assistant = bi(
                        """
                            Entendi. Para a diretoria, números pesam mais que a lista de funções. Quais resultados recentes ajudam a justificar as contratações?

                            <context>
                            Apresentar o roadmap do primeiro semestre e pedir aprovação para contratar duas pessoas.
                            </context>
                            """,
                        """
                            Got it. For the board, numbers weigh more than the feature list. Which recent results help justify the hires?

                            <context>
                            Present the first-half roadmap and ask for approval to hire two people.
                            </context>
                            """,
                    ),
                ),
                FakePrepTurn(
                    user = Bi(
                        "O cancelamento caiu de 4,1% para 3,2% em outubro, e a Rede Sabor quer o piloto em 8 lojas.",
                        "Churn fell from 4.1% to 3.2% in October, and Savory Group wants the pilot in 8 stores.",
                    ),
                    assistant = bi(
                        """
                            Ótimo, são os dois argumentos mais fortes. Montei a preparação com o que você trouxe e com o que ficou decidido no planejamento do lançamento:

                            <prep>
                            ## Objetivo
                            Aprovar o roadmap do primeiro semestre e duas contratações para o time de app.

                            ## Pontos para levar
                            - Lançamento da 2.0 em **25 de novembro**, com preço de **R$ 49** nos três primeiros meses.
                            - O cancelamento caiu de **4,1%** para **3,2%** em outubro.
                            - Rede Sabor: **32 lojas**, com piloto em **8**.
                            - A Marina apresenta a parte técnica.

                            ## Perguntas que podem surgir
                            - Por que adiar o lançamento em uma semana?
                            - Qual o retorno esperado da conciliação com a maquininha?
                            </prep>
                            """,
                        """
                            Great, those are the two strongest arguments. I put together the preparation with what you shared and what was decided in the launch planning:

                            <prep>
                            ## Goal
                            Approve the first-half roadmap and two hires for the app team.

                            ## Points to bring
                            - The 2.0 launch on **November 25**, at **${'$'}49** for the first three months.
                            - Churn fell from **4.1%** to **3.2%** in October.
                            - Savory Group: **32 stores**, with a pilot in **8**.
                            - Maya presents the technical part.

                            ## Questions that may come up
                            - Why push the launch back a week?
                            - What return do we expect from card machine reconciliation?
                            </prep>
                            """,
                    ),
                ),
            ),
        ),
        // Study session: no summary, only an answer with a code block.
        FakeMeeting(
            title = Bi("Estudo de algoritmos com o Diego", "Algorithms study session with Kevin"),
            startedAt = FakeTime.At(-2, 19, 0),
            durationMinutes = 25,
            category = "general",
            projectGroup = "career",
            displayedSummary = Bi(
                "Sessão de estudo de algoritmos em Swift, um problema por vez.",
                "A study session on algorithms in Swift, one problem at a time.",
            ),
            attendees = listOf(FakePeople.DIEGO),
            transcript = listOf(
                line(1, "Vamos aquecer com um clássico, o Two Sum: dado um array de inteiros e um alvo, devolver os índices dos dois números que somam o alvo.",
                    "Let's warm up with a classic, Two Sum: given an array of integers and a target, return the indices of the two numbers that add up to the target."),
                line(0, "A força bruta eu sei: dois laços e tempo quadrático. Quero ver a versão em tempo linear.",
                    "I know the brute force: two loops and quadratic time. I want to see the linear-time version."),
                line(1, "Dá para fazer numa passada só, com um dicionário guardando o que já passou.",
                    "You can do it in a single pass, with a dictionary keeping what you have already seen."),
                line(0, "Vou pedir a solução em Swift ao Aparte, para a gente comparar com a nossa.",
                    "I'll ask Aparte for the solution in Swift, so we can compare it with ours."),
                line(1, "Boa. Depois a gente tenta a variação com o array ordenado, com dois ponteiros.",
                    "Nice. Then we try the variation with the sorted array, using two pointers."),
            ),
            answers = listOf(
                FakeQuestion(
                    question = Bi("Me dá a solução do Two Sum do LeetCode em Swift.", "Give me the LeetCode Two Sum solution in Swift."),
                    answer = bi(
                        """
                            Uma passada só, com um dicionário do valor para o índice, como o Diego sugeriu [#3]:

                            ```swift
                            func twoSum(_ nums: [Int], _ target: Int) -> [Int] {
                                var seen: [Int: Int] = [:]
                                for (i, n) in nums.enumerated() {
                                    if let j = seen[target - n] {
                                        return [j, i]
                                    }
                                    seen[n] = i
                                }
                                return []
                            }
                            ```

                            Tempo **O(n)** e memória **O(n)**. A força bruta que você citou é **O(n²)** [#2].
                            """,
                        """
                            A single pass, with a dictionary from value to index, as Kevin suggested [#3]:

                            ```swift
                            func twoSum(_ nums: [Int], _ target: Int) -> [Int] {
                                var seen: [Int: Int] = [:]
                                for (i, n) in nums.enumerated() {
                                    if let j = seen[target - n] {
                                        return [j, i]
                                    }
                                    seen[n] = i
                                }
                                return []
                            }
                            ```

                            **O(n)** time and **O(n)** memory. The brute force you mentioned is **O(n²)** [#2].
                            """,
                    ),
                ),
            ),
        ),
    )
}
