/*
 * Builds one persona's sample data and gathers it into the public `script`, the only member
 * visible outside the object. Each text is a Bi pair with the Portuguese text first and the
 * English text second. Events link to the single account through the ACCOUNT id and to its two
 * calendars through the WORK and TEAM ids. The shared `you` attendee uses the account's own MAIL,
 * so the account owner appears as an attendee of their own meetings. Folders, meetings and pages
 * come from FakeFolders, FakeMeetings and FakePages rather than being built here.
 */
package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountType
import com.dralevo.aparte.core.calendar.MeetingApp
import com.dralevo.aparte.core.calendar.Response

/**
 * Sample content for one persona: memory, a cited answer, an account with its
 * calendars, a week of events and who speaks how much.
 */
object FakeContent {

    // ---------------------------------------------------------------- Memory

    private val memory = bi(
        """
            # Memória

            ## Sobre mim
            - Cargo e área: líder de produto do Pomar, app de pedidos para restaurantes
            - Lidera pessoas: sim, o time de app (engenharia, design e dados)
            - Buscando emprego: não

            ## Pessoas e grupos
            - Marina Duarte: líder de engenharia do app
            - Caio Mendes: designer do produto
            - Beatriz Lopes: analista de dados
            - Thiago Ramos: comercial, cuida da Rede Sabor
            - Renata Alves: CEO

            ## Projetos e assuntos
            - Lançamento da versão 2.0 em 25 de novembro
            - Conciliação com a maquininha, pedida pelos restaurantes

            ## Rotina
            - Daily do time de app às 9h30
            - Revisão de métricas no começo de cada mês

            ## Preferências
            - Resumos curtos, com os números em destaque
            """,
        """
            # Memory

            ## About me
            - Role and area: product lead at Pomar, an ordering app for restaurants
            - Leads people: yes, the app team (engineering, design and data)
            - Looking for a job: no

            ## People and groups
            - Maya Chen: engineering lead for the app
            - Daniel Ortiz: product designer
            - Priya Raman: data analyst
            - Tom Becker: sales, owns Savory Group
            - Sarah Mitchell: CEO

            ## Projects and topics
            - Version 2.0 launch on November 25
            - Card machine reconciliation, requested by restaurants

            ## Routine
            - App team daily at 9:30 AM
            - Metrics review at the start of each month

            ## Preferences
            - Short summaries, with the numbers highlighted
            """,
    )

    // ----------------------------------------------------------- Everything

    private val everything = FakeAsk(
        question = Bi(
            "O que ficou decidido sobre o lançamento esta semana?",
            "What did we decide about the launch this week?",
        ),
        answer = bi(
            """
                    Nesta semana ficou decidido:

                    - **Data:** o lançamento da 2.0 passou para **25 de novembro**, por causa do estorno do Pix e dos testes de carga.
                    - **Preço:** **R$ 49** por loja nos três primeiros meses, voltando para R$ 59 depois.
                    - **Congelamento:** nenhuma função nova entra depois do dia **20**, o que a Marina lembrou de novo na daily.

                    Antes do lançamento, o Diego termina o cache do painel, que fica lento em lojas grandes como as da Rede Sabor.
                    """,
            """
                    This week the team decided:

                    - **Date:** the 2.0 launch moved to **November 25**, because of refunds and load testing.
                    - **Price:** **$49** per store for the first three months, then back to $59.
                    - **Freeze:** no new features after the **20th**, which Maya brought up again in the daily.

                    Before the launch, Kevin finishes caching the dashboard, which is slow for large stores like Savory Group's.
                    """,
        ),
        citations = listOf(
            FakeCitation(meeting = 0, line = 4),
            FakeCitation(meeting = 0, line = 10),
            FakeCitation(meeting = 1, line = 7),
            FakeCitation(meeting = 0, line = 14),
        ),
    )

    /**
     * Calendar id used both by the primary FakeCalendar entry and by each event's calendarId, so a
     * single constant keeps the two in step.
     */
    private const val WORK = "work"
    /**
     * Account id, reused as the accountId of every event below, so all events belong to the one
     * account in `accounts`.
     */
    private const val ACCOUNT = "fake-google-work"
    /**
     * Id of the second calendar; the dailies, the freeze and the lunch are filed under it, and the
     * other events go under WORK.
     */
    private const val TEAM = "team"
    /**
     * The account's address, also given to `you`; guest addresses are built separately by guest()
     * on the same domain.
     */
    private const val MAIL = "produto@pomar.example"

    /**
     * A single Google work account holding two calendars; only "Trabalho"/"Work" is flagged
     * primary, and each calendar gets a hex colour string.
     */
    private val accounts = listOf(
        FakeAccount(
            id = ACCOUNT,
            provider = AccountProvider.GOOGLE,
            email = MAIL,
            displayName = Bi("Produto Pomar", "Pomar Product"),
            type = AccountType.WORK,
            calendars = listOf(
                FakeCalendar(WORK, Bi("Trabalho", "Work"), color = "#4285F4", primary = true),
                FakeCalendar(TEAM, Bi("Time de app", "App team"), color = "#0B8043"),
            ),
        ),
    )

    /**
     * One shared instance, always placed last in an attendee list, marked organizer and ACCEPTED;
     * the freeze has no attendees, and the interview lists only this one.
     */
    private val you = FakeAttendee(FakePeople.YOU, MAIL, Response.ACCEPTED, organizer = true)

    /**
     * Events are appended in source order, so the dailies for days 1 to 3 come before the other
     * day-1 events; the first argument of FakeTime.At is the day, as the daily loop passes `day`
     * there.
     */
    private val events = buildList {
        // Day 0, a 30-minute Meet call with Caio as the only guest.
        add(
            FakeEvent(
                id = "design-review",
                accountId = ACCOUNT,
                calendarId = WORK,
                title = Bi("Revisão de design — checkout", "Design review — checkout"),
                at = FakeTime.At(0, 16, 0),
                minutes = 30,
                app = MeetingApp.MEET,
                attendees = listOf(guest(FakePeople.CAIO, "caio"), you),
            ),
        )

        // The same daily on days 1 to 3.
        for (day in 1..3) add(
            FakeEvent(
                id = "daily-$day",
                accountId = ACCOUNT,
                calendarId = TEAM,
                title = Bi("Daily do time de app", "App team daily"),
                at = FakeTime.At(day, 9, 30),
                minutes = 15,
                app = MeetingApp.MEET,
                recurrence = "daily",
                attendees = listOf(
                    guest(FakePeople.MARINA, "marina"),
                    guest(FakePeople.DIEGO, "diego"),
                    guest(FakePeople.CAIO, "caio"),
                    you,
                ),
            )
        )

        // The one event with a description, held on Teams with Renata and Marina; day 1 at 10 puts
        // it just after that day's 9:30 daily.
        add(
            FakeEvent(
                id = "board",
                accountId = ACCOUNT,
                calendarId = WORK,
                title = Bi(
                    "Apresentação do roadmap para a diretoria",
                    "Roadmap presentation to the board",
                ),
                at = FakeTime.At(1, 10, 0),
                minutes = 60,
                app = MeetingApp.TEAMS,
                attendees = listOf(
                    guest(FakePeople.RENATA, "renata"),
                    guest(FakePeople.MARINA, "marina"),
                    you,
                ),
                description = Bi(
                    "Roadmap do primeiro semestre e contratações.",
                    "First-half roadmap and hiring.",
                ),
            ),
        )

        // Only you attend.
        add(
            FakeEvent(
                id = "interview-ana",
                accountId = ACCOUNT,
                calendarId = WORK,
                title = Bi("Entrevista técnica — Ana Souza", "Technical interview — Chris Taylor"),
                at = FakeTime.At(1, 15, 0),
                minutes = 45,
                app = MeetingApp.ZOOM,
                attendees = listOf(you),
            ),
        )

        // Day 2 Meet call with Beatriz as the only guest, running 40 minutes from 14:00 until
        // 14:40.
        add(
            FakeEvent(
                id = "research-aurora",
                accountId = ACCOUNT,
                calendarId = WORK,
                title = Bi(
                    "Pesquisa com cliente — Bistrô Aurora",
                    "Customer interview — Aurora Bistro",
                ),
                at = FakeTime.At(2, 14, 0),
                minutes = 40,
                app = MeetingApp.MEET,
                attendees = listOf(guest(FakePeople.BEATRIZ, "beatriz"), you),
            ),
        )

        // The only event whose own response is TENTATIVE, while the guest Thiago keeps guest()'s
        // default ACCEPTED and `you` stays ACCEPTED.
        add(
            FakeEvent(
                id = "training",
                accountId = ACCOUNT,
                calendarId = WORK,
                title = Bi(
                    "Treinamento da Rede Sabor — região Sul",
                    "Savory Group training — South region",
                ),
                at = FakeTime.At(3, 11, 0),
                minutes = 90,
                app = MeetingApp.TEAMS,
                response = Response.TENTATIVE,
                attendees = listOf(guest(FakePeople.THIAGO, "thiago"), you),
            ),
        )

        // All-day event with no app and no attendees; minutes = 24 * 60 = 1440 spans the whole day
        // from the 0:00 start of day 5.
        add(
            FakeEvent(
                id = "freeze",
                accountId = ACCOUNT,
                calendarId = TEAM,
                title = Bi("Congelamento de funções", "Feature freeze"),
                at = FakeTime.At(5, 0, 0),
                minutes = 24 * 60,
                allDay = true,
            ),
        )

        // In-person event: no meeting app is given, only a bilingual location, and it runs 90
        // minutes from 12:30 on day 7.
        add(
            FakeEvent(
                id = "lunch",
                accountId = ACCOUNT,
                calendarId = TEAM,
                title = Bi("Almoço do time", "Team lunch"),
                at = FakeTime.At(7, 12, 30),
                minutes = 90,
                attendees = listOf(
                    guest(FakePeople.MARINA, "marina"),
                    guest(FakePeople.CAIO, "caio"),
                    you,
                ),
                location = Bi("Restaurante Quintal", "The Courtyard"),
            ),
        )
    }

    /**
     * Speaking amounts for three people, which the object's KDoc describes as who speaks how much;
     * Marina has the largest share at 42, then Thiago at 25 and Caio at 18, and no entry is given
     * for `you` or the other attendees.
     */
    private val voices = listOf(
        FakeVoice(FakePeople.MARINA, 42),
        FakeVoice(FakePeople.CAIO, 18),
        FakeVoice(FakePeople.THIAGO, 25),
    )

    /**
     * Property initializers run in declaration order, so this must stay below memory, everything,
     * accounts, events and voices, which it reads.
     */
    val script = FakeScript(
        folders = FakeFolders.all,
        meetings = FakeMeetings.all,
        pages = FakePages.all,
        memory = memory,
        everything = everything,
        accounts = accounts,
        events = events,
        voices = voices,
    )

    private fun guest(
        name: Bi,
        mail: String,
        response: Response = Response.ACCEPTED,
    ): FakeAttendee = FakeAttendee(name, "$mail@pomar.example", response)
}
