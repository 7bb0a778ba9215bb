package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.storage.PageKind

/**
 * Demo pages for the desktop app, each with Portuguese and English copy
 * and, for some of them, sample chats about the page.
 */
object FakePages {
    /**
     * This sits above `all` because object properties are set in source order, and the Lisbon page
     * in `all` reads TRIP as its title. If this line moved below `all`, that read would run before
     * TRIP is assigned, so the page would get a null title despite the non-null type. As a public
     * val, it lets code outside the list refer to that same title value. Both bodies of that page
     * open with a heading that repeats these words, so a new title needs matching changes in both
     * headings.
     */
    val TRIP = Bi("Viagem a Lisboa", "Trip to Lisbon")

    val all: List<FakePage> = listOf(
        FakePage(
            title = Bi("Roadmap do 1º semestre", "First-half roadmap"),
            body =
                bi(
                        """
                        # Roadmap do 1º semestre

                        ## Janeiro e fevereiro
                        - [x] Checkout novo, com **28 s** por pedido
                        - [ ] Conciliação com a maquininha, por arquivo
                        - [ ] Guia de primeiros passos para lojas pequenas

                        ## Março a junho
                        - [ ] Integração direta com sistemas de caixa
                        - [ ] Parcelamento no cartão
                        - [ ] Prato do dia pelo celular
                        - [ ] Cardápio sazonal

                        | Item | Time | Risco |
                        |---|---|---|
                        | Conciliação | Pagamentos | Médio |
                        | Integração de caixa | Plataforma | Alto |
                        | Prato do dia | App | Baixo |
                        | Cardápio sazonal | App | Médio |
                        """,
                        """
                        # First-half roadmap

                        ## January and February
                        - [x] New checkout, at **28 s** per order
                        - [ ] Card machine reconciliation, by file
                        - [ ] Onboarding guide for small stores

                        ## March to June
                        - [ ] Direct POS integration
                        - [ ] Card installments
                        - [ ] Daily special from the phone
                        - [ ] Seasonal menu

                        | Item | Team | Risk |
                        |---|---|---|
                        | Reconciliation | Payments | Medium |
                        | POS integration | Platform | High |
                        | Daily special | App | Low |
                        | Seasonal menu | App | Medium |
                        """,
                ),
            folder = "product",
            cover = 5,
            chats =
                listOf(
                    FakeChat(
                        question = Bi("Quais itens têm mais risco?", "Which items carry the most risk?"),
                        answer =
                            bi(
                                """
                                O item de maior risco é a integração direta com sistemas de caixa, marcado como alto e a cargo do time de plataforma. A conciliação vem em seguida, com risco médio. O prato do dia pelo celular tem risco baixo.
                                """,
                                """
                                The riskiest item is the direct POS integration, marked high and owned by the platform team. Reconciliation comes next, at medium risk. The daily special from the phone is low risk.
                                """,
                            ),
                    ),
                    FakeChat(
                        question =
                            Bi(
                                "Adicione o cardápio sazonal em março a junho, com o time de app e risco médio.",
                                "Add the seasonal menu to March to June, with the app team and medium risk.",
                            ),
                        answer =
                            bi(
                                """
                                Pronto: o cardápio sazonal entrou em Março a junho e na tabela de riscos, com o time de app e risco médio.
                                """,
                                """
                                Done: the seasonal menu is now under March to June and in the risk table, with the app team at medium risk.
                                """,
                            ),
                        proposed = true,
                    ),
                ),
        ),
        FakePage(
            title = Bi("Histórias para entrevistas", "Interview stories"),
            body =
                bi(
                        """
                        # Histórias para entrevistas

                        ## Checkout novo
                        - **Situação:** lojas reclamando da demora no caixa
                        - **O que fiz:** ouvi 30 restaurantes e priorizei o checkout
                        - **Resultado:** de **45 para 28 s** por pedido e **6 pontos** de conversão

                        ## Parcelamento adiado
                        - **Situação:** o comercial tinha prometido o parcelamento
                        - **O que fiz:** levei a pesquisa e combinei uma data
                        - **Resultado:** checkout antes da alta temporada e parcelamento em março

                        ## Pontos de melhoria
                        - [ ] Abrir com o número, antes da história
                        - [ ] Respostas de até 2 minutos
                        """,
                        """
                        # Interview stories

                        ## New checkout
                        - **Situation:** stores complaining about slow checkout
                        - **What I did:** talked to 30 restaurants and prioritized the checkout
                        - **Result:** from **45 to 28 s** per order and **6 points** of conversion

                        ## Installments pushed back
                        - **Situation:** sales had promised installments
                        - **What I did:** brought the research and agreed on a date
                        - **Result:** checkout before the busy season and installments in March

                        ## To improve
                        - [ ] Lead with the number, before the story
                        - [ ] Answers under 2 minutes
                        """,
                ),
            folder = "career",
            cover = 9,
        ),
        FakePage(
            title = Bi("Ideias da pesquisa com restaurantes", "Ideas from restaurant research"),
            body =
                bi(
                        """
                        # Ideias da pesquisa com restaurantes

                        ## O que mais pesa
                        - Fechamento de caixa: **40 min** por dia na Cantina Prado
                        - Cadastro do prato do dia pelo celular

                        ## Ideias
                        - Conciliação que mostra só as diferenças
                        - Foto e preço do prato do dia em um passo
                        - Plano com conciliação por **R$ 20** a mais

                        ## Próximas entrevistas
                        - Bistrô Aurora
                        - Padaria do Largo
                        """,
                        """
                        # Ideas from restaurant research

                        ## What weighs most
                        - Close-out: **40 min** a day at Rossi's Kitchen
                        - Adding the daily special from the phone

                        ## Ideas
                        - Reconciliation that shows only the differences
                        - Daily special photo and price in one step
                        - A plan with reconciliation for **${'$'}20** more

                        ## Next interviews
                        - Aurora Bistro
                        - Corner Bakery
                        """,
                ),
            folder = "research",
            cover = 2,
        ),
        FakePage(
            title = Bi("Lista da semana", "This week's list"),
            body =
                bi(
                        """
                        # Lista da semana

                        - [x] Alinhar o preço de lançamento com a Renata
                        - [x] Pedir o acesso de homologação do Diego
                        - [ ] Fechar os slides da diretoria
                        - [ ] Escrever a proposta do guia de primeiros passos
                        - [ ] Responder o Lucas sobre a próxima etapa
                        """,
                        """
                        # This week's list

                        - [x] Align the launch price with Sarah
                        - [x] Ask for Kevin's staging access
                        - [ ] Finish the board slides
                        - [ ] Write the onboarding guide proposal
                        - [ ] Get back to Jordan about the next round
                        """,
                ),
            cover = 1,
        ),
        FakePage(
            title = Bi("Notas do evento de food service", "Food service conference notes"),
            body =
                bi(
                        """
                        # Notas do evento de food service

                        - Redes médias querem padronizar o pedido pelo celular até o fim do trimestre.
                        - A integração com o caixa é a primeira pergunta em quase toda conversa.
                        - **Rede Sabor** pediu uma proposta para **32 lojas**.
                        """,
                        """
                        # Food service conference notes

                        - Mid-size chains want standardized mobile ordering by the end of the quarter.
                        - POS integration is the first question in almost every conversation.
                        - **Savory Group** asked for a proposal for **32 stores**.
                        """,
                ),
            folder = "sales",
            cover = 15,
        ),
        FakePage(
            title = Bi("Painel das candidaturas", "Job application tracker"),
            body =
                bi(
                        """
                        # Painel das candidaturas

                        | Empresa | Vaga | Currículo enviado | Quando | Status | Próximo passo |
                        |---|---|---|---|---|---|
                        | Colheita | Head de Produto | CV Produto v3 | há 3 semanas | **1ª entrevista feita** | Retorno da Helena até sexta |
                        | Ipê Saúde | Gerente de Produto Sênior | CV Saúde v1 | há 2 semanas | **Teste prático** | Entregar o case até quarta |
                        | Rotaviva Logística | Product Lead | CV Produto v3 | há 10 dias | **Currículo enviado** | Follow-up na segunda, se não responderem |

                        ## Currículos
                        - **CV Produto v3:** checkout e conversão na frente. Foi para a Colheita e a Rotaviva
                        - **CV Saúde v1:** a pesquisa com 30 restaurantes contada como pesquisa com usuários. Foi para a Ipê Saúde

                        ## Esta semana
                        - [ ] Terminar o case da Ipê Saúde
                        - [ ] Revisar as histórias antes do retorno da Colheita
                        - [ ] Mandar o follow-up para a Rotaviva
                        """,
                        """
                        # Job application tracker

                        | Company | Role | Résumé sent | When | Status | Next step |
                        |---|---|---|---|---|---|
                        | Harvest | Head of Product | Product CV v3 | 3 weeks ago | **First interview done** | Hear back from Grace by Friday |
                        | Ironwood Health | Senior Product Manager | Health CV v1 | 2 weeks ago | **Take-home case** | Hand in the case by Wednesday |
                        | Rotaviva Logistics | Product Lead | Product CV v3 | 10 days ago | **Résumé sent** | Follow up on Monday if no reply |

                        ## Résumés
                        - **Product CV v3:** checkout and conversion up front. Sent to Harvest and Rotaviva
                        - **Health CV v1:** the 30-restaurant research told as user research. Sent to Ironwood Health

                        ## This week
                        - [ ] Finish the Ironwood Health case
                        - [ ] Go over my stories before Harvest gets back to me
                        - [ ] Send the follow-up to Rotaviva
                        """,
                ),
            folder = "applications",
            cover = 0,
            chats =
                listOf(
                    FakeChat(
                        question =
                            bi(
                                "Quais candidaturas precisam de mim esta semana?",
                                "Which applications need me this week?",
                            ),
                        answer =
                            bi(
                                """
                                As três. A Ipê Saúde é a mais urgente: o case vence na quarta. A Colheita deve responder até sexta, então vale revisar as histórias antes. A Rotaviva não responde há 10 dias: mande o follow-up na segunda.
                                """,
                                """
                                All three. Ironwood Health is the most urgent: the case is due Wednesday. Harvest should get back to you by Friday, so go over your stories first. Rotaviva hasn't replied in 10 days: send the follow-up on Monday.
                                """,
                            ),
                    ),
                ),
        ),
        FakePage(
            title = Bi("Colheita · Head de Produto", "Harvest · Head of Product"),
            body =
                bi(
                        """
                        # Colheita · Head de Produto

                        - **Status:** 1ª entrevista feita
                        - **Currículo:** CV Produto v3
                        - **Contato:** Helena Vasconcelos, diretora de produto

                        ## Linha do tempo
                        - Há 3 semanas: currículo enviado pelo site
                        - Há 2 semanas: conversa com o RH
                        - Ontem: entrevista com a Helena, gravada no Aparte

                        ## Perguntas para a próxima etapa
                        - Como o time de produto se divide entre lojas e consumidor?
                        - Qual é a meta do primeiro ano para a vaga?
                        """,
                        """
                        # Harvest · Head of Product

                        - **Status:** first interview done
                        - **Résumé:** Product CV v3
                        - **Contact:** Grace Turner, Director of Product

                        ## Timeline
                        - 3 weeks ago: résumé sent through the website
                        - 2 weeks ago: call with HR
                        - Yesterday: interview with Grace, recorded in Aparte

                        ## Questions for the next round
                        - How is the product team split between stores and consumers?
                        - What is the first-year goal for the role?
                        """,
                ),
            folder = "applications",
            cover = 21,
            chats =
                listOf(
                    FakeChat(
                        question = bi("O que perguntar na próxima etapa?", "What should I ask in the next round?"),
                        answer =
                            bi(
                                """
                                A meta do primeiro ano para a vaga e como o time de produto se divide entre lojas e consumidor.
                                """,
                                """
                                The first-year goal for the role, and how the product team is split between stores and consumers.
                                """,
                            ),
                    ),
                ),
        ),
        FakePage(
            title = Bi("Ipê Saúde · Gerente de Produto Sênior", "Ironwood Health · Senior Product Manager"),
            body =
                bi(
                        """
                        # Ipê Saúde · Gerente de Produto Sênior

                        - **Status:** teste prático
                        - **Currículo:** CV Saúde v1
                        - **Contato:** Rafael Moura, recrutador

                        ## Linha do tempo
                        - Há 2 semanas: currículo enviado por indicação
                        - Há 5 dias: conversa com o Rafael
                        - Quarta: entrega do case

                        ## O case
                        - Reduzir as faltas nas consultas marcadas pelo app
                        - [x] Ler os dados que mandaram
                        - [ ] Montar três hipóteses
                        - [ ] Fechar a apresentação em 5 slides
                        """,
                        """
                        # Ironwood Health · Senior Product Manager

                        - **Status:** take-home case
                        - **Résumé:** Health CV v1
                        - **Contact:** Ryan Brooks, recruiter

                        ## Timeline
                        - 2 weeks ago: résumé sent through a referral
                        - 5 days ago: call with Ryan
                        - Wednesday: case due

                        ## The case
                        - Cut no-shows for appointments booked in the app
                        - [x] Read the data they sent
                        - [ ] Put together three hypotheses
                        - [ ] Finish a 5-slide deck
                        """,
                ),
            folder = "applications",
            cover = 14,
            chats =
                listOf(
                    FakeChat(
                        question = bi("Me dê três hipóteses para o case.", "Give me three hypotheses for the case."),
                        answer =
                            bi(
                                """
                                Um: lembrete na véspera da consulta. Dois: remarcar em um toque. Três: lista de espera para os horários que vagarem.
                                """,
                                """
                                One: a reminder the day before the appointment. Two: rescheduling in one tap. Three: a waitlist for slots that open up.
                                """,
                            ),
                    ),
                ),
        ),
        FakePage(
            title = Bi("Rotaviva Logística · Product Lead", "Rotaviva Logistics · Product Lead"),
            body =
                bi(
                        """
                        # Rotaviva Logística · Product Lead

                        - **Status:** currículo enviado
                        - **Currículo:** CV Produto v3
                        - **Contato:** ainda sem nome, vaga do LinkedIn

                        ## Linha do tempo
                        - Há 10 dias: currículo enviado
                        - Segunda: follow-up, se não responderem

                        ## Por que me interessa
                        - Produto para motoristas e para lojas, como no Pomar
                        - Time pequeno, com espaço para montar a área
                        """,
                        """
                        # Rotaviva Logistics · Product Lead

                        - **Status:** résumé sent
                        - **Résumé:** Product CV v3
                        - **Contact:** no name yet, a LinkedIn posting

                        ## Timeline
                        - 10 days ago: résumé sent
                        - Monday: follow-up if no reply

                        ## Why I'm interested
                        - A product for drivers and for stores, like Pomar
                        - A small team, with room to build the area
                        """,
                ),
            folder = "applications",
            cover = 10,
            chats =
                listOf(
                    FakeChat(
                        question = bi("Escreva um follow-up curto para a Rotaviva.", "Write a short follow-up to Rotaviva."),
                        answer =
                            bi(
                                """
                                Olá! Enviei meu currículo para a vaga de Product Lead há 10 dias e sigo com muito interesse. Posso mandar mais detalhes sobre o meu trabalho com lojas?
                                """,
                                """
                                Hi! I applied for the Product Lead role 10 days ago and I'm still very interested. Can I send more details about my work with stores?
                                """,
                            ),
                    ),
                ),
        ),
        FakePage(
            title = Bi("Gastos · {month}", "Expenses · {month}"),
            body =
                bi(
                        """
                        ---
                        tipo: Gastos do mês
                        mês: {ym}
                        ---
                        # Gastos · {month}

                        ## Lançamentos
                        | Data | Descrição | Categoria | Forma | Valor |
                        |---|---|---|---|---:|
                        | 01/{mm} | Aluguel | Moradia | Pix | R$ 2.400,00 |
                        | 02/{mm} | Condomínio | Moradia | Boleto | R$ 680,00 |
                        | 03/{mm} | Supermercado | Mercado | Débito | R$ 512,40 |
                        | 05/{mm} | Luz | Contas | Débito automático | R$ 186,30 |
                        | 05/{mm} | Internet | Contas | Crédito | R$ 119,90 |
                        | 07/{mm} | Feira | Mercado | Pix | R$ 94,00 |
                        | 08/{mm} | Farmácia | Saúde | Crédito | R$ 72,50 |
                        | 10/{mm} | Geladeira (2/10) | Casa | Crédito 10x | R$ 389,00 |
                        | 15/{mm} | Água | Contas | Débito automático | R$ 98,40 |

                        **Total do mês:** R$ 4.552,50

                        ## Parcelas em aberto
                        - Geladeira: 10x de R$ 389,00 (total R$ 3.890,00), faltam 8

                        ## Contas que ainda vêm
                        - [x] Água, dia 15
                        - [ ] Gás, dia 18
                        - [ ] Diarista, dia 20
                        """,
                        """
                        ---
                        type: Monthly expenses
                        month: {ym}
                        ---
                        # Expenses · {month}

                        ## Entries
                        | Date | Description | Category | Payment | Amount |
                        |---|---|---|---|---:|
                        | {mm}/01 | Rent | Housing | Bank transfer | ${'$'}1,850.00 |
                        | {mm}/02 | HOA fee | Housing | Check | ${'$'}240.00 |
                        | {mm}/03 | Groceries | Groceries | Debit | ${'$'}186.40 |
                        | {mm}/05 | Electricity | Bills | Autopay | ${'$'}92.30 |
                        | {mm}/05 | Internet | Bills | Credit | ${'$'}65.00 |
                        | {mm}/07 | Farmers market | Groceries | Debit | ${'$'}38.00 |
                        | {mm}/08 | Pharmacy | Health | Credit | ${'$'}24.50 |
                        | {mm}/10 | Fridge (2/10) | Home | Credit, 10 payments | ${'$'}129.00 |
                        | {mm}/15 | Water | Bills | Autopay | ${'$'}41.20 |

                        **Month total:** ${'$'}2,666.40

                        ## Open installments
                        - Fridge: 10 payments of ${'$'}129.00 (${'$'}1,290.00 total), 8 left

                        ## Bills still to come
                        - [x] Water, on the 15th
                        - [ ] Gas, on the 18th
                        - [ ] Cleaner, on the 20th
                        """,
                ),
            folder = "home",
            kind = PageKind.EXPENSES,
            cover = 0,
            chats =
                listOf(
                    FakeChat(
                        question =
                            bi(
                                "Quanto já gastei com mercado e quanto falta pagar este mês?",
                                "How much have I spent on groceries, and what's left to pay this month?",
                            ),
                        answer =
                            bi(
                                """
                                Com mercado, R$ 606,40: o supermercado e a feira. Faltam a água, o gás e a diarista, nos dias 15, 18 e 20. A geladeira ainda tem 8 parcelas de R$ 389,00.
                                """,
                                """
                                Groceries come to ${'$'}224.40: the grocery store and the farmers market. Water, gas and the cleaner are still to come, on the 15th, 18th and 20th. The fridge still has 8 payments of ${'$'}129.00 left.
                                """,
                            ),
                    ),
                    FakeChat(
                        question = bi("Paguei a água hoje: R$ 98,40.", "I paid the water bill today: ${'$'}41.20."),
                        answer =
                            bi(
                                """
                                Pronto: a água entrou nos lançamentos e saiu das contas que vêm. O total foi para R$ 4.552,50.
                                """,
                                """
                                Done: water is in the entries and off the bills to come. The total is now ${'$'}2,666.40.
                                """,
                            ),
                        proposed = true,
                    ),
                ),
        ),
        FakePage(
            title = TRIP,
            body =
                bi(
                        """
                        # Viagem a Lisboa

                        - **Quando:** 12 a 16 de março
                        - **Hospedagem:** hotel na Baixa, 4 noites

                        ## Roteiro
                        | Dia | Programa |
                        |---|---|
                        | 12/03 | Chegada e Alfama |
                        | 13/03 | Belém e o Mosteiro dos Jerónimos |
                        | 14/03 | Baixa e Chiado |
                        | 15/03 | Sintra, de trem |
                        | 16/03 | Volta |

                        ## Orçamento
                        | Item | Valor |
                        |---|---:|
                        | Hotel, 4 noites | € 480 |
                        | Passeios e transporte | € 160 |
                        | Trem para Sintra | € 12 |

                        **Total:** € 652

                        ## Antes de ir
                        - [x] Comprar as passagens
                        - [ ] Reservar o trem para Sintra
                        - [ ] Fazer o seguro viagem
                        """,
                        """
                        # Trip to Lisbon

                        - **When:** March 12 to 16
                        - **Stay:** a hotel in Baixa, 4 nights

                        ## Itinerary
                        | Day | Plan |
                        |---|---|
                        | 03/12 | Arrival and Alfama |
                        | 03/13 | Belém and the Jerónimos Monastery |
                        | 03/14 | Baixa and Chiado |
                        | 03/15 | Sintra, by train |
                        | 03/16 | Flight home |

                        ## Budget
                        | Item | Amount |
                        |---|---:|
                        | Hotel, 4 nights | € 480 |
                        | Tours and transport | € 160 |
                        | Train to Sintra | € 12 |

                        **Total:** € 652

                        ## Before we go
                        - [x] Buy the plane tickets
                        - [ ] Book the train to Sintra
                        - [ ] Get travel insurance
                        """,
                ),
            folder = "home",
            cover = -1,
            chats =
                listOf(
                    FakeChat(
                        question = bi("O que ainda falta resolver antes da viagem?", "What is still left to sort out before the trip?"),
                        answer =
                            bi(
                                """
                                Faltam duas coisas: reservar o trem para Sintra e fazer o seguro viagem. As passagens já estão compradas.
                                """,
                                """
                                Two things are left: booking the train to Sintra and getting travel insurance. The plane tickets are already bought.
                                """,
                            ),
                    ),
                    FakeChat(
                        question =
                            bi(
                                "Troque Sintra para o dia 15 e some o trem ao orçamento.",
                                "Move Sintra to the 15th and add the train to the budget.",
                            ),
                        answer =
                            bi(
                                """
                                Pronto: Sintra foi para o dia 15, a Baixa e o Chiado ficaram no dia 14, e o trem entrou no orçamento. O total foi para € 652.
                                """,
                                """
                                Done: Sintra moved to the 15th, Baixa and Chiado are now on the 14th, and the train is in the budget. The total is now € 652.
                                """,
                            ),
                        proposed = true,
                    ),
                ),
        ),
    )
}
