/*
 * Holds sample notes written in Markdown as plain strings, one for each template in each of two
 * languages, and looks them up by file name through the read-only files map. Each value starts
 * with a front-matter block of key: value lines fenced by "---" lines, then a level-one heading
 * and sections built from tables, task checkboxes, numbered lists and callout quotes of the form
 * "> [!KIND] Title". The Portuguese texts are raw strings and the English ones are escaped
 * single-line strings, but both end up with the same shape. The map is built once, when the object
 * is first used.
 */
package com.dralevo.aparte.ai.skills

/**
 * Every template id appears twice, as "<id>.md" and "<id>.en.md", and the two copies have the same
 * sections in the same order. The raw-string entries go through trimIndent(), which removes the
 * blank first and last lines left by the triple quotes, so each text starts exactly at "---". The
 * appended "\n" then puts back a single trailing newline, which matches the escaped entries. In
 * the escaped entries "\$" is just a literal dollar sign. mapOf keeps insertion order, a repeated
 * key would keep only its last value, and get returns null for any name not listed.
 */
object EmbeddedTemplateDemos {
    // Keyed by the template file name (pt: "<id>.md", en: "<id>.en.md").
    val files: Map<String, String> = mapOf(
    "interview.md" to """
---
tipo: Entrevista
vaga: Desenvolvedor Android sênior
candidato: Lucas Prado
etapa: Técnica
entrevistadores: Rubens, Camila
data: 2026-11-03
---
# Lucas Prado · Android sênior

## Resumo
7 anos de Android, os últimos 3 numa fintech com app de 2 milhões de usuários. Migrou o app de XML para Compose.

## Competências
| Competência | Nota (1–5) | Evidência |
|---|---|---|
| Kotlin e Compose | 5 | Explicou recomposição e `remember` com exemplos reais |
| Arquitetura | 4 | Modularizou por feature; não usou KMP ainda |
| Testes | 3 | Bons testes de unidade, pouco de UI |
| Comunicação | 4 | Claro, fez boas perguntas sobre o produto |
| Liderança técnica | 3 | Mentorou 2 juniores, nunca liderou squad |

## Pontos fortes
- Profundidade em Compose e performance de lista
- Já lidou com sincronização offline

## Riscos
- Pretensão 15% acima da faixa
- Disponível só daqui a 45 dias

> [!IMPORTANT] Recomendação
> Seguir para a etapa cultural. Contratar se a faixa for negociável.

## Transcrição
> **Camila** · 12:30 — Como você decide quando quebrar um módulo?
> **Lucas** · 12:41 — Quando duas features mudam juntas com frequência, elas ficam no mesmo módulo.
> **Rubens** · 13:05 — E os testes de UI, quem escrevia?
""".trimIndent() + "\n",
    "decision.md" to
        """
---
tipo: Decisão
assunto: Troca de carro
prazo: 2026-12-15
status: Em análise
---
# Qual carro comprar

## Contexto
O carro atual tem 9 anos e 140 mil km. A família cresceu e as viagens para o interior aumentaram.

## Opções
| Critério | Peso | Opção A | Opção B |
|---|---|---|---|
| Modelo | | SUV híbrido | SUV a gasolina |
| Preço | 4 | 4 · R$ 189 mil | 3 · R$ 205 mil |
| Consumo | 3 | 5 · 17 km/l | 3 · 11 km/l |
| Espaço | 3 | 3 | 4 |
| Revenda | 2 | 5 | 3 |
| **Nota ponderada** | | **4,1** | **3,3** |

## Riscos
- Fila de entrega do híbrido de até 60 dias
- Seguro da opção B 18% mais caro

## Decisão e porquê
Opção A, pelo consumo e pela revenda.

> [!NOTE] Revisar
> Rever esta decisão em junho de 2027, com o gasto real de combustível.
""".trimIndent() + "\n",
    "one-on-one.md" to
        """
---
tipo: 1:1
pessoa: Marina Alves
cargo: Designer de produto
data: 2026-11-04
frequência: quinzenal
---
# 1:1 com Marina · 4 nov

## Como está
Energia boa, mas cansada com o ritmo das entregas do onboarding. Dormindo pouco na última semana.

## Pontos da pessoa
- Quer participar mais cedo das decisões de escopo
- Sente que o design review virou só aprovação de tela
- Pediu um curso de pesquisa com usuários (~R$ 1.200)

## Meus pontos
- Elogio pelo protótipo do fluxo de convite, que destravou o time
- Alinhar o prazo do redesign das configurações

## Feedback
> [!TIP] Para a Marina
> Trazer as alternativas descartadas no review ajuda o time a entender o porquê da escolha.

## Combinados
| O quê | Quem | Prazo |
|---|---|---|
| Incluir Marina na reunião de escopo | Eu | 11 nov |
| Mandar o link e o valor do curso | Marina | 8 nov |
| Rascunho do review com alternativas | Marina | 18 nov |

## Para a próxima
- [ ] Ver se o ritmo melhorou
- [ ] Resposta do RH sobre o curso

## Transcrição
> **Você** · 00:01 — Como foi a semana?
> **Marina** · 00:04 — Corrida. O onboarding saiu, mas fiquei até tarde três dias.
> **Você** · 00:12 — Vamos olhar o escopo da próxima entrega juntos na terça.
""".trimIndent() + "\n",
    "study.md" to
        """
---
tipo: Resumo de estudo
título: Hábitos Atômicos
autor: James Clear
formato: Livro
progresso: 60%
---
# Hábitos Atômicos

## Ideia central
Pequenas melhorias de 1% se acumulam. O sistema importa mais que a meta.

## Conceitos-chave
- **As 4 leis:** tornar óbvio, atraente, fácil e satisfatório
- **Identidade:** mudar quem você é, não só o que você faz
- **Regra dos 2 minutos:** começar com uma versão mínima do hábito

## Citações
- Metas sem um sistema por trás não se sustentam (cap. 1)

## O que vou aplicar
- [x] Deixar o tênis de corrida ao lado da porta
- [ ] Ler 2 páginas antes de abrir o celular
- [ ] Depois do café, 5 minutos de inglês

## Para revisar
1. Quais são as 4 leis da mudança de comportamento?
2. Por que metas sem sistema falham?
3. Como a regra dos 2 minutos reduz o atrito?
""".trimIndent() + "\n",
    "recipe.md" to
        """
---
tipo: Receita
porções: 8
tempo: 1h10
dificuldade: Fácil
origem: Caderno da vó Lurdes
---
# Bolo de fubá com goiabada

## Ingredientes
| Item | Quantidade |
|---|---|
| Fubá | 2 xícaras |
| Açúcar | 1½ xícara |
| Leite | 1 xícara |
| Ovos | 3 |
| Óleo | ½ xícara |
| Fermento | 1 colher de sopa |
| Goiabada em cubos | 200 g |

## Preparo
1. Bata ovos, açúcar, leite e óleo no liquidificador
2. Junte o fubá e bata mais 1 minuto
3. Misture o fermento com uma colher
4. Despeje na forma untada e espalhe a goiabada por cima
5. Asse a 180 °C por 40 min

## Variações
- Trocar a goiabada por erva-doce
- Meia xícara de coco ralado na massa

## Cada vez que fiz
| Data | Nota |
|---|---|
| 12 out | Goiabada afundou. Passar no fubá antes |
| 2 nov | Perfeito, forno a 170 °C |
""".trimIndent() + "\n",
    "trip.md" to
        """
---
tipo: Viagem
destino: Lisboa, Portugal
datas: 12 a 14 dez 2026
pessoas: 2
orçamento: € 1.400
---
# Lisboa · dezembro

## Reservas
| O quê | Código | Quando |
|---|---|---|
| Voo GRU → LIS | QX7T2M | 11 dez, 23h40 |
| Hotel Alfama Patio | 88412093 | 12 a 15 dez |
| Jantar na Rua das Flores | sem reserva | chegar 18h30 |

## Roteiro
### Sexta, 12
- Chegada 13h55, metrô até a Baixa
- Castelo de São Jorge no fim da tarde
### Sábado, 13
- Belém: Mosteiro dos Jerónimos e pastéis
- LX Factory à tarde
### Domingo, 14
- Sintra de trem (40 min, saída do Rossio)
- Volta para jantar no Bairro Alto

## Gastos
| Item | Valor |
|---|---|
| Hotel (3 noites) | € 540 |
| Transporte | € 62 |
| Comida | € 310 |
| **Total** | **€ 912** |

## Câmbio
| Data | Valor | Cotação | Total |
|---|---:|---:|---:|
| 20/11 | € 500 | R$ 6,12 | R$ 3.060,00 |
| 05/12 | € 400 | R$ 6,05 | R$ 2.420,00 |

## Lugares para voltar
- Comporta, no verão
- Évora, de carro

## Anexos
- voucher-hotel.pdf
- passagem-latam.pdf
""".trimIndent() + "\n",
    "calendar.md" to """
---
tipo: Agenda
---
# Agenda

> [!NOTE] Como usar
> Peça ao assistente: “adicione academia amanhã às 7h”.

## Semana de 2 a 8 nov
### Seg, 2 nov
- [x] 07:00 · Academia
- [x] 10:00 · Daily do squad
### Ter, 3 nov
- [ ] 14:00 · Consulta com a Dra. Helena Costa
- [ ] Pagar o condomínio
### Qui, 5 nov
- [ ] 09:30 · 1:1 com a Marina
- [ ] 19:00 · Aniversário da Júlia
### Sáb, 7 nov
- [ ] 10:00 · Feira orgânica
""".trimIndent() + "\n",
    "client-meeting.md" to """
---
tipo: Reunião com cliente
cliente: Padaria Sol Nascente
contato: Fernanda Ribeiro
estágio: Proposta
valor: R$ 8.500
data: 2026-11-05
---
# Padaria Sol Nascente · proposta

## Necessidade
Site com cardápio e encomenda de bolos pelo WhatsApp. Hoje recebem pedidos só por telefone.

## Objeções
- Acha caro manter hospedagem mensal
- Medo de não saber atualizar o cardápio

## Proposta discutida
| Pacote | Inclui | Valor |
|---|---|---|
| Essencial | Site, cardápio, botão de WhatsApp | R$ 5.900 |
| Completo | Essencial + encomendas + treinamento | R$ 8.500 |

## Próximo passo
- [ ] Mandar a proposta em PDF até sexta, 7 nov
- [ ] Gravar um vídeo curto mostrando como editar o cardápio

> [!IMPORTANT] Prazo
> A Fernanda decide até 14 nov, antes da campanha de Natal.

## Follow-up
Oi, Fernanda! Obrigado pela conversa de hoje. Segue o resumo dos dois pacotes. Até sexta mando a proposta completa.

## Transcrição
> **Fernanda** · 03:10 — Hoje a gente perde pedido porque o telefone fica ocupado.
> **Você** · 03:22 — Com o botão do WhatsApp, o pedido chega com o bolo e a data.
> **Fernanda** · 05:48 — E se eu quiser mudar o preço do bolo de Natal?
""".trimIndent() + "\n",
    "doctor-visit.md" to """
---
tipo: Consulta médica
especialidade: Clínico geral
médico: Dra. Helena Costa
local: Clínica Santa Luzia
data: 2026-10-28
retorno: 2027-01-27
---
# Consulta · Clínico geral

## Por que fui
Check-up anual e cansaço no fim da tarde há 2 meses.

## Perguntas a fazer
- [x] O cansaço pode ser da vitamina D?
- [x] Preciso repetir o exame de colesterol?
- [ ] Posso voltar a correr 10 km?

## O que foi dito
- Cansaço provavelmente ligado à vitamina D baixa
- LDL melhorou, manter dieta e exercício
- Correr liberado, aumentando aos poucos

## Medicação
| Remédio | Dose | Horário | Até quando |
|---|---|---|---|
| Vitamina D3 | 7.000 UI | Domingo, no almoço | 8 semanas |
| Ômega 3 | 1 g | Depois do jantar | Contínuo |

## Exames pedidos
- Vitamina D (repetir em 8 semanas)
- Perfil lipídico

> [!WARNING] Lembrete
> Jejum de 12 h para o perfil lipídico.
""".trimIndent() + "\n",
    "trip.en.md" to "---\ntype: Trip\ndestination: Lisbon, Portugal\ndates: Dec 12 to 14, 2026\ntravelers: 2\nbudget: € 1,400\n---\n# Lisbon · December\n\n## Bookings\n| What | Code | When |\n|---|---|---|\n| Flight GRU → LIS | QX7T2M | Dec 11, 11:40 PM |\n| Alfama Patio Hotel | 88412093 | Dec 12 to 15 |\n| Dinner on Rua das Flores | no booking | arrive 6:30 PM |\n\n## Itinerary\n### Friday, 12\n- Land at 1:55 PM, subway to Baixa\n- São Jorge Castle in the late afternoon\n### Saturday, 13\n- Belém: Jerónimos Monastery and custard tarts\n- LX Factory in the afternoon\n### Sunday, 14\n- Sintra by train (40 min from Rossio)\n- Back for dinner in Bairro Alto\n\n## Expenses\n| Item | Amount |\n|---|---|\n| Hotel (3 nights) | € 540 |\n| Transport | € 62 |\n| Food | € 310 |\n| **Total** | **€ 912** |\n\n## Currency\n| Date | Amount | Rate | Total |\n|---|---:|---:|---:|\n| 11/20 | € 500 | $1.08 | $540.00 |\n| 12/05 | € 400 | $1.07 | $428.00 |\n\n## Places to come back to\n- Comporta, in the summer\n- Évora, by car\n\n## Attachments\n- hotel-voucher.pdf\n- latam-ticket.pdf\n",
    "recipe.en.md" to "---\ntype: Recipe\nservings: 8\ntime: 1h10\ndifficulty: Easy\nsource: Grandma Lurdes's notebook\n---\n# Cornmeal cake with guava paste\n\n## Ingredients\n| Item | Amount |\n|---|---|\n| Cornmeal | 2 cups |\n| Sugar | 1½ cups |\n| Milk | 1 cup |\n| Eggs | 3 |\n| Oil | ½ cup |\n| Baking powder | 1 tablespoon |\n| Guava paste, diced | 7 oz |\n\n## Steps\n1. Blend the eggs, sugar, milk and oil\n2. Add the cornmeal and blend 1 more minute\n3. Stir in the baking powder with a spoon\n4. Pour into a greased pan and spread the guava on top\n5. Bake at 350 °F for 40 min\n\n## Variations\n- Swap the guava for fennel seeds\n- Half a cup of shredded coconut in the batter\n\n## Each time I made it\n| Date | Note |\n|---|---|\n| Oct 12 | Guava sank. Coat it in cornmeal first |\n| Nov 2 | Perfect, oven at 340 °F |\n",
    "one-on-one.en.md" to "---\ntype: 1:1\nperson: Marina Alves\nrole: Product designer\ndate: 2026-11-04\ncadence: every two weeks\n---\n# 1:1 with Marina · Nov 4\n\n## How they are\nGood energy, but tired from the pace of the onboarding releases. Sleeping little this past week.\n\n## Their topics\n- Wants to join scope decisions earlier\n- Feels the design review became just screen approval\n- Asked for a user research course (~$250)\n\n## My topics\n- Praise for the invite flow prototype, which unblocked the team\n- Agree on the deadline for the settings redesign\n\n## Feedback\n> [!TIP] For Marina\n> Bringing the discarded alternatives to the review helps the team understand why a choice was made.\n\n## Agreements\n| What | Who | Due |\n|---|---|---|\n| Add Marina to the scope meeting | Me | Nov 11 |\n| Send the course link and price | Marina | Nov 8 |\n| Review draft with alternatives | Marina | Nov 18 |\n\n## For next time\n- [ ] Check whether the pace got better\n- [ ] HR's answer about the course\n\n## Transcript\n> **You** · 00:01 — How was your week?\n> **Marina** · 00:04 — Busy. Onboarding shipped, but I stayed late three days.\n> **You** · 00:12 — Let's look at the next release's scope together on Tuesday.\n",
    "study.en.md" to "---\ntype: Study notes\ntitle: Atomic Habits\nauthor: James Clear\nformat: Book\nprogress: 60%\n---\n# Atomic Habits\n\n## Main idea\nSmall 1% improvements add up. The system matters more than the goal.\n\n## Key concepts\n- **The 4 laws:** make it obvious, attractive, easy and satisfying\n- **Identity:** change who you are, not only what you do\n- **Two-minute rule:** start with a tiny version of the habit\n\n## Quotes\n- Goals without a system behind them don't last (ch. 1)\n\n## What I will apply\n- [x] Leave the running shoes by the door\n- [ ] Read 2 pages before opening my phone\n- [ ] After coffee, 5 minutes of Spanish\n\n## To review\n1. What are the 4 laws of behavior change?\n2. Why do goals without a system fail?\n3. How does the two-minute rule reduce friction?\n",
    "retrospective.md" to "---\ntipo: Retrospectiva\nperíodo: Outubro de 2026\n---\n# Retrospectiva · outubro\n\n## O que foi bem\n- Lancei a versão 1.0 do app\n- Corri 3 vezes por semana\n\n## O que não foi\n- Trabalhei em 4 fins de semana\n- Deixei o inglês de lado\n\n## O que aprendi\nPlanejar a semana na sexta reduz a ansiedade da segunda-feira.\n\n## Metas\n| Meta | Resultado | Nota |\n|---|---|---|\n| Lançar a 1.0 | Lançada em 22 out | 5 |\n| Correr 12 vezes | 11 vezes | 4 |\n| 8 aulas de inglês | 2 aulas | 1 |\n| Guardar R\$ 2.000 | R\$ 1.300 | 3 |\n\n## O que muda\n- [ ] Nada de trabalho no domingo\n- [ ] Inglês às 7h, antes de abrir o e-mail\n\n## Transcrição\n> **Você** · 00:02 — O que mais pesou em outubro?\n> **Ana** · 00:09 — Os fins de semana. A gente lançou, mas cansou.\n> **Você** · 00:20 — Então a regra de novembro é nada de trabalho no domingo.\n",
    "retrospective.en.md" to "---\ntype: Retrospective\nperiod: October 2026\n---\n# Retrospective · October\n\n## What went well\n- Shipped version 1.0 of the app\n- Ran 3 times a week\n\n## What didn't\n- Worked on 4 weekends\n- Dropped the Spanish lessons\n\n## What I learned\nPlanning the week on Friday makes Monday less stressful.\n\n## Goals\n| Goal | Result | Score |\n|---|---|---|\n| Ship 1.0 | Shipped on Oct 22 | 5 |\n| Run 12 times | 11 times | 4 |\n| 8 Spanish lessons | 2 lessons | 1 |\n| Save $400 | $260 | 3 |\n\n## What changes\n- [ ] No work on Sundays\n- [ ] Spanish at 7 AM, before email\n\n## Transcript\n> **You** · 00:02 — What weighed the most in October?\n> **Ana** · 00:09 — The weekends. We shipped, but we got tired.\n> **You** · 00:20 — So November's rule is no work on Sundays.\n",
    "decision.en.md" to "---\ntype: Decision\nsubject: Replacing the car\ndeadline: 2026-12-15\nstatus: Under review\n---\n# Which car to buy\n\n## Context\nThe current car is 9 years old with 87,000 miles. The family grew and road trips became more frequent.\n\n## Options\n| Criterion | Weight | Option A | Option B |\n|---|---|---|---|\n| Model | | Hybrid SUV | Gas SUV |\n| Price | 4 | 4 · $36k | 3 · $39k |\n| Fuel economy | 3 | 5 · 40 mpg | 3 · 26 mpg |\n| Space | 3 | 3 | 4 |\n| Resale | 2 | 5 | 3 |\n| **Weighted score** | | **4.1** | **3.3** |\n\n## Risks\n- Up to 60 days of wait for the hybrid\n- Option B insurance is 18% higher\n\n## Decision and why\nOption A, for fuel economy and resale.\n\n> [!NOTE] Revisit\n> Revisit this decision in June 2027, with the real fuel spending.\n",
    "project.md" to "---\ntipo: Projeto\nnome: Reforma da cozinha\norçamento: R$ 38.000\ninício: 2026-11-17\nprazo: 2027-01-20\n---\n# Reforma da cozinha\n\n## Etapas\n- [x] Projeto com a arquiteta\n- [x] Aprovação do condomínio\n- [ ] Demolição e elétrica (17 a 24 nov)\n- [ ] Hidráulica e revestimento\n- [ ] Marcenaria e instalação\n- [ ] Limpeza final\n\n## Orçamentos\n| Fornecedor | Serviço | Valor | Prazo |\n|---|---|---|---|\n| Madeira Viva | Marcenaria | R$ 14.800 | 45 dias |\n| Atelier Ripa | Marcenaria | R$ 18.000 | 30 dias |\n| JR Instalações | Elétrica | R$ 4.200 | 7 dias |\n\n## Pendências\n- Escolher a cor da bancada (quartzo branco ou cinza)\n- Confirmar se a coifa precisa de duto externo\n\n## Fotos e anexos\n- cozinha-antes.jpg\n- orcamento-marcenaria.pdf\n\n> [!WARNING] Atenção\n> A obra só pode fazer barulho das 9h às 17h, de segunda a sexta.\n",
    "expenses.md" to "---\ntipo: Gastos do mês\nmês: 2026-10\n---\n# Gastos · Outubro 2026\n\n## Lançamentos\n| Data | Descrição | Categoria | Forma | Valor |\n|---|---|---|---|---:|\n| 02/10 | Supermercado | Casa | Débito | R\$ 412,80 |\n| 05/10 | Combustível | Transporte | Crédito | R\$ 230,00 |\n| 10/10 | Farmácia | Saúde | Pix | R\$ 86,40 |\n| 14/10 | Notebook (1/4) | Outros | Crédito 4x | R\$ 1.500,00 |\n| 21/10 | Cinema | Lazer | Crédito | R\$ 64,00 |\n| — | Presente da Júlia | Outros | Pix | R\$ 120,00 |\n\n**Total do mês:** R\$ 2.413,20\n\n## Parcelas em aberto\n- Notebook: 4x de R\$ 1.500,00 (total R\$ 6.000,00), faltam 3\n",
    "project.en.md" to "---\ntype: Project\nname: Kitchen remodel\nbudget: $7,500\nstart: 2026-11-17\ndeadline: 2027-01-20\n---\n# Kitchen remodel\n\n## Steps\n- [x] Design with the architect\n- [x] Building approval\n- [ ] Demolition and wiring (Nov 17 to 24)\n- [ ] Plumbing and tiles\n- [ ] Cabinets and installation\n- [ ] Final cleaning\n\n## Quotes\n| Supplier | Service | Price | Lead time |\n|---|---|---|---|\n| Madeira Viva | Cabinets | $2,900 | 45 days |\n| Atelier Ripa | Cabinets | $3,500 | 30 days |\n| JR Electric | Wiring | $820 | 7 days |\n\n## Open items\n- Pick the countertop color (white or gray quartz)\n- Check whether the hood needs an outside duct\n\n## Photos and attachments\n- kitchen-before.jpg\n- cabinet-quote.pdf\n\n> [!WARNING] Heads-up\n> Noisy work only from 9 AM to 5 PM, Monday to Friday.\n",
    "doctor-visit.en.md" to "---\ntype: Doctor visit\nspecialty: General practitioner\ndoctor: Dr. Helen Costa\nplace: Santa Luzia Clinic\ndate: 2026-10-28\nfollow-up: 2027-01-27\n---\n# Doctor visit · General practitioner\n\n## Why I went\nYearly check-up and tiredness in the late afternoon for 2 months.\n\n## Questions to ask\n- [x] Could the tiredness come from vitamin D?\n- [x] Do I need to repeat the cholesterol test?\n- [ ] Can I go back to running 10 km?\n\n## What the doctor said\n- Tiredness is probably linked to low vitamin D\n- LDL improved, keep the diet and exercise\n- Running is fine, increasing slowly\n\n## Medication\n| Medicine | Dose | When | Until |\n|---|---|---|---|\n| Vitamin D3 | 7,000 IU | Sunday, at lunch | 8 weeks |\n| Omega 3 | 1 g | After dinner | Ongoing |\n\n## Tests ordered\n- Vitamin D (repeat in 8 weeks)\n- Lipid panel\n\n> [!WARNING] Reminder\n> Fast for 12 hours before the lipid panel.\n",
    "interview.en.md" to "---\ntype: Interview\nrole: Senior Android developer\ncandidate: Lucas Prado\nstage: Technical\ninterviewers: Rubens, Camila\ndate: 2026-11-03\n---\n# Lucas Prado · Senior Android\n\n## Summary\n7 years of Android, the last 3 at a fintech with a 2 million user app. Moved the app from XML to Compose.\n\n## Skills\n| Skill | Score (1–5) | Evidence |\n|---|---|---|\n| Kotlin and Compose | 5 | Explained recomposition and `remember` with real examples |\n| Architecture | 4 | Split modules by feature; hasn't used KMP yet |\n| Testing | 3 | Good unit tests, little UI testing |\n| Communication | 4 | Clear, asked good questions about the product |\n| Technical leadership | 3 | Mentored 2 juniors, never led a squad |\n\n## Strengths\n- Deep Compose knowledge and list performance\n- Has dealt with offline sync\n\n## Risks\n- Salary ask 15% above the range\n- Available only in 45 days\n\n> [!IMPORTANT] Recommendation\n> Move on to the culture interview. Hire if the range is negotiable.\n\n## Transcript\n> **Camila** · 12:30 — How do you decide when to split a module?\n> **Lucas** · 12:41 — When two features often change together, they stay in the same module.\n> **Rubens** · 13:05 — And the UI tests, who wrote them?\n",
    "client-meeting.en.md" to "---\ntype: Client meeting\nclient: Sunrise Bakery\ncontact: Fernanda Ribeiro\nstage: Proposal\nvalue: $1,700\ndate: 2026-11-05\n---\n# Sunrise Bakery · proposal\n\n## Need\nA website with the menu and cake orders through WhatsApp. Today they only take orders by phone.\n\n## Objections\n- Thinks monthly hosting is expensive\n- Afraid of not knowing how to update the menu\n\n## Proposal discussed\n| Package | Includes | Price |\n|---|---|---|\n| Essential | Website, menu, WhatsApp button | $1,200 |\n| Complete | Essential + orders + training | $1,700 |\n\n## Next step\n- [ ] Send the PDF proposal by Friday, Nov 7\n- [ ] Record a short video showing how to edit the menu\n\n> [!IMPORTANT] Deadline\n> Fernanda decides by Nov 14, before the Christmas campaign.\n\n## Follow-up\nHi Fernanda! Thanks for today's call. Here is the summary of both packages. I'll send the full proposal by Friday.\n\n## Transcript\n> **Fernanda** · 03:10 — We lose orders today because the phone line is busy.\n> **You** · 03:22 — With the WhatsApp button, the order arrives with the cake and the date.\n> **Fernanda** · 05:48 — What if I want to change the price of the Christmas cake?\n",
    "expenses.en.md" to "---\ntype: Monthly expenses\nmonth: 2026-10\n---\n# Expenses · October 2026\n\n## Entries\n| Date | Description | Category | Payment | Amount |\n|---|---|---|---|---:|\n| 10/02 | Groceries | Home | Debit | 82.50 |\n| 10/05 | Gas | Transport | Credit | 46.00 |\n| 10/10 | Pharmacy | Health | Debit | 17.30 |\n| 10/14 | Laptop (1/4) | Other | Credit 4x | 300.00 |\n| 10/21 | Movies | Leisure | Credit | 12.80 |\n| — | Julia's gift | Other | Debit | 24.00 |\n\n**Month total:** 482.60\n\n## Open installments\n- Laptop: 4 × 300.00 (total 1,200.00), 3 left\n",
    "calendar.en.md" to "---\ntype: Calendar\n---\n# Calendar\n\n> [!NOTE] How to use\n> Ask the assistant: “add gym tomorrow at 7 am”.\n\n## Week of Nov 2 to 8\n### Mon, Nov 2\n- [x] 07:00 · Gym\n- [x] 10:00 · Squad daily\n### Tue, Nov 3\n- [ ] 14:00 · Visit with Dr. Helen Costa\n- [ ] Pay the building fee\n### Thu, Nov 5\n- [ ] 09:30 · 1:1 with Marina\n- [ ] 19:00 · Julia's birthday\n### Sat, Nov 7\n- [ ] 10:00 · Farmers market\n",
)
}
