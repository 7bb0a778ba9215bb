/*
 * CalendarModel is a stateless set of pure calendar functions for an agenda. It derives the read
 * window from the current time, and from it the dates of a day, week, list or month view, each
 * flagged by whether the window covers it. Events are narrowed to visible items per account
 * source, cross-account overlaps are flagged, and the items are then laid out: timed ones into
 * columns, multi-day banners into rows. Busy time is summed per account, and account colours are
 * assigned. The only mutable state lives in local lists inside place and banners.
 */
package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountCalendar
import com.dralevo.aparte.core.calendar.AgendaEvent
import com.dralevo.aparte.core.calendar.EventSource
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Kalendri arvutused: perioodid, nähtavad sündmused, konfliktid eri kontode vahel,
 * hõivatus, päeva- ja ribapaigutus ning kontode värvid.
 */
object CalendarModel {

    /** Lühim kuvatav sündmuse kõrgus päevavaates. */
    const val MIN_ITEM_MS = 15 * 60_000L

    /** Kui palju enne algust saab koosolekuga liituda. */
    const val JOIN_BEFORE_MS = 15 * 60_000L

    /**
     * The window adds whole 24-hour multiples of this to now, so a daylight-saving shift inside
     * the span does not move the step by a day boundary.
     */
    const val HOUR_MS = 60 * 60_000L

    /** Kontode palett; konto saab värvi oma järjekorranumbri järgi. */
    val ACCOUNT_COLORS = listOf(
        "#0A84FF", "#AF52DE", "#34C759", "#FF9500",
        "#FF2D55", "#5AC8FA", "#A2845E",
    )

    // ---- Ajaaken ----

    fun date(ms: Long, zone: TimeZone): LocalDate =
        Instant.fromEpochMilliseconds(ms).toLocalDateTime(zone).date

    /**
     * Uses the earliest instant of the date in the zone, so a day spans start(day) to start(day +
     * 1), which can be 23 or 25 hours long.
     */
    fun start(date: LocalDate, zone: TimeZone): Long =
        date.atStartOfDayIn(zone).toEpochMilliseconds()

    /** Loetav aken: nädal tagasi kuni 30 päeva edasi. */
    fun window(now: Long, zone: TimeZone): ReadWindow {
        // The offsets are turned into local dates, and then back into day starts, so the window
        // always begins and ends on whole days.
        val first = date(now - 7 * 24 * HOUR_MS, zone)
        val last = date(now + 30 * 24 * HOUR_MS, zone)
        // The end bound is the start of the day after last, which keeps the whole of the last day
        // inside the window.
        return ReadWindow(
            first,
            last,
            start(first, zone),
            start(last.plus(1, DateTimeUnit.DAY), zone),
        )
    }

    // ---- Periood ----

    fun weekStart(date: LocalDate, firstDay: DayOfWeek): LocalDate {
        // Number of days back to the configured first weekday. Wednesday (3) with Monday (1) first
        // gives (3-1+7)%7 = 2; Monday with Sunday (7) first gives (1-7+7)%7 = 1.
        val back = (date.dayOfWeek.isoDayNumber - firstDay.isoDayNumber + 7) % 7
        return date.minus(back, DateTimeUnit.DAY)
    }

    fun period(
        view: CalendarView,
        anchor: LocalDate,
        zone: TimeZone,
        firstDay: DayOfWeek,
        window: ReadWindow,
    ): CalendarPeriod {
        val dates = when (view) {
            CalendarView.DAY -> listOf(anchor)
            CalendarView.WEEK, CalendarView.LIST -> {
                val first = weekStart(anchor, firstDay)
                (0..6).map { first.plus(it, DateTimeUnit.DAY) }
            }
            CalendarView.MONTH -> {
                val first = LocalDate(anchor.year, anchor.month, 1)
                // The last day of the month is found as the first of the next month minus one day.
                val last = first.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)
                val from = weekStart(first, firstDay)
                // This counts every week the month touches. A 31-day month starting on Wednesday,
                // with Monday first, gives from two days before the 1st and daysUntil = 32, so
                // (32+7)/7 = 5 weeks, or 35 days.
                val weeks = (from.daysUntil(last) + 7) / 7
                (0 until weeks * 7).map { from.plus(it, DateTimeUnit.DAY) }
            }
        }
        // Each day's read flag comes from window.contains; canStep relies on that flag.
        return CalendarPeriod(
            view,
            anchor,
            dates.map { day ->
                CalendarDay(
                    day,
                    start(day, zone),
                    start(day.plus(1, DateTimeUnit.DAY), zone),
                    window.contains(day),
                )
            },
        )
    }

    /**
     * For MONTH, only the resulting year and month matter to period. kotlinx-datetime clamps month
     * arithmetic, so Jan 31 plus one month lands on the last day of February.
     */
    fun step(view: CalendarView, anchor: LocalDate, delta: Int): LocalDate = when (view) {
        CalendarView.DAY -> anchor.plus(delta, DateTimeUnit.DAY)
        CalendarView.WEEK, CalendarView.LIST -> anchor.plus(7 * delta, DateTimeUnit.DAY)
        CalendarView.MONTH -> anchor.plus(delta, DateTimeUnit.MONTH)
    }

    /** Kas naaberperioodis on vähemalt üks loetava akna päev. */
    fun canStep(
        view: CalendarView,
        anchor: LocalDate,
        delta: Int,
        zone: TimeZone,
        firstDay: DayOfWeek,
        window: ReadWindow,
    ): Boolean = period(view, step(view, anchor, delta), zone, firstDay, window)
        .days.any { it.read }

    // ---- Sündmused ----

    fun items(
        events: List<AgendaEvent>,
        hidden: Set<String>,
        only: String?,
        accounts: Set<String>,
    ): List<CalendarItem> {
        // Sources are kept only when their account is in accounts, and an event whose sources all
        // drop out is removed.
        val visible = events.mapNotNull { event ->
            val sources = CalendarVisibility.visible(event, hidden, only)
                .filter { it.accountUid in accounts }
            if (sources.isEmpty()) null else CalendarItem(event, sources)
        }
        // Items are matched by key, so every item whose key appears in any conflict pair is
        // flagged.
        val crossed = conflicts(visible).flatMap { listOf(it.first.key, it.second.key) }.toSet()
        return visible.map { if (it.key in crossed) it.copy(conflict = true) else it }
    }

    /**
     * Ajaliselt kattuvad paarid, millel pole ühtegi ühist kontot.
     * Täispäeva, tagasilükatud ja nullpikkusega sündmused ei lähe arvesse.
     */
    fun conflicts(items: List<CalendarItem>): List<CalendarConflict> {
        // Sorting by start makes every later item start no earlier than the current one, which the
        // break below depends on.
        val busy = items
            .filter { !it.allDay && !it.declined && it.end > it.start }
            .sortedWith(compareBy({ it.start }, { it.end }))
        val pairs = mutableListOf<CalendarConflict>()
        for (i in busy.indices) for (j in i + 1 until busy.size) {
            val a = busy[i]
            val b = busy[j]
            // Since b.start only grows with j, no later item can overlap a either. With a at 9–10,
            // items starting at 9:30 and 10:00 are checked, and the loop stops at the 10:00 one.
            if (b.start >= a.end) break
            // Sama konto kaks kalendrit on endiselt sama kott.
            if (a.accounts.any { it in b.accounts }) continue
            pairs.add(CalendarConflict(a, b))
        }
        return pairs
    }

    /** Paarid, mis puudutavad vahemikku [from, to). */
    fun inPeriod(conflicts: List<CalendarConflict>, from: Long, to: Long): List<CalendarConflict> =
        conflicts.filter { it.start < to && it.end > from }

    // ---- Hõivatus ----

    /** Konto kohta hõivatud aeg millisekundites vahemikus [from, to), kattuvused ühendatud. */
    fun busy(items: List<CalendarItem>, from: Long, to: Long): Map<String, Long> =
        items.filter { !it.allDay && !it.declined }
            .flatMap { ci -> ci.accounts.map { accountUid -> accountUid to ci } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, cis) ->
                union(cis.map { maxOf(it.start, from) to minOf(it.end, to) }
                    .filter { it.first < it.second })
            }

    /** Vahemike ühendi kogupikkus; kokku puutuvad vahemikud liidetakse. */
    fun union(ranges: List<Pair<Long, Long>>): Long {
        // Long.MIN_VALUE in end marks that no merged range is open yet.
        var total = 0L
        var start = 0L
        var end = Long.MIN_VALUE
        for ((from, to) in ranges.sortedBy { it.first }) {
            // A range that starts at or before the open end extends it, so touching ranges join.
            // (0,10),(5,20),(20,25) merge into one range of 25.
            if (end != Long.MIN_VALUE && from <= end) {
                end = maxOf(end, to)
                continue
            }
            // A gap closes the open range and adds its length. (0,10),(30,40) gives 10, then 10
            // more after the loop.
            if (end != Long.MIN_VALUE) total += end - start
            start = from
            end = to
        }
        if (end != Long.MIN_VALUE) total += end - start
        return total
    }

    // ---- Päev ----

    /** Sellel päeval näidatavad sündmused, ribad eespool. */
    fun onDay(items: List<CalendarItem>, day: CalendarDay): List<CalendarItem> =
        items.filter { it.overlaps(day.startMs, day.endMs) }
            .sortedWith(compareBy({ !it.banner }, { it.start }, { it.event.event.title }))

    /**
     * Grid-paigutus: ajajoon jagatakse rühmadeks (kattuvad sündmused),
     * igas rühmas antakse igaühele tulp, mida ükski teine samal ajal ei võta.
     */
    fun place(items: List<CalendarItem>, dayStart: Long, dayEnd: Long): List<PlacedItem> {
        // Offsets are relative to dayStart and clipped to the day. The end is padded to at least
        // MIN_ITEM_MS, so a 5-minute event takes 15 minutes and may reach past the day end.
        val timed = items
            .filter { !it.banner && it.overlaps(dayStart, dayEnd) }
            .map { ci ->
                val s = maxOf(ci.start, dayStart) - dayStart
                val e = minOf(ci.end, dayEnd) - dayStart
                Triple(ci, s, maxOf(e, s + MIN_ITEM_MS))
            }
            .sortedWith(compareBy({ it.second }, { -it.third }, { it.first.key }))

        val out = mutableListOf<PlacedItem>()
        var cluster = mutableListOf<PlacedItem>()
        // lanes[i] is the end offset of the last item placed in column i.
        var lanes = mutableListOf<Long>() // tulpade lõpuajad
        var clusterEnd = Long.MIN_VALUE

        // Every item in a finished group gets the same column count, so items that overlap share
        // one width.
        fun flush() {
            val columns = lanes.size
            out.addAll(cluster.map { it.copy(lanes = columns) })
            cluster = mutableListOf()
            lanes = mutableListOf()
        }

        for ((ci, s, e) in timed) {
            // A group closes only when the next item starts at or after the end of everything
            // already in it.
            if (cluster.isNotEmpty() && s >= clusterEnd) flush()
            // The first column free by s is reused. A at 9–10, B at 9:30–10:30 and C at 10–11 take
            // columns 0, 1 and 0. C starts before 10:30, so all three form one group with two
            // columns.
            var lane = lanes.indexOfFirst { it <= s }
            if (lane < 0) {
                lanes.add(e)
                lane = lanes.lastIndex
            } else {
                lanes[lane] = e
            }
            cluster.add(PlacedItem(ci, s, e, lane, lanes = 1))
            clusterEnd = if (cluster.size == 1) e else maxOf(clusterEnd, e)
        }
        flush()
        return out
    }

    // ---- Nädal/kuu: ribad ----

    /**
     * Ribade paigutus: igaüks võtab esimese rea, mille viimane riba lõpeb
     * enne selle riba algust, nii et samas reas ribad ei kattu.
     */
    fun banners(items: List<CalendarItem>, days: List<CalendarDay>): List<BannerItem> {
        // Each row stores the index of the last day its latest banner covers. The list is filled
        // as the map below runs, in sorted order.
        val rows = mutableListOf<Int>() // rea viimane kasutatud päev (indeks)
        return items.filter { it.banner }
            .mapNotNull { ci ->
                val first = days.indexOfFirst { ci.overlaps(it.startMs, it.endMs) }
                val last = days.indexOfLast { ci.overlaps(it.startMs, it.endMs) }
                // Banners that touch none of the given days are dropped. first and last are
                // indexes into days, clipped to the shown period.
                if (first < 0) null else Triple(ci, first, last)
            }
            .sortedWith(compareBy({ it.second }, { -(it.third - it.second) }, { it.first.event.event.title }))
            .map { (ci, first, last) ->
                val row = rows.indexOfFirst { it < first }
                val at = if (row < 0) { rows.add(last); rows.lastIndex }
                else { rows[row] = last; row }
                BannerItem(ci, first, last, at)
            }
    }

    // ---- Koosolek ----

    /** "Liitu" nuppu saab anda alates 15 minutit enne algust ja kuni koosolek läbi. */
    fun joinable(item: CalendarItem, now: Long): Boolean =
        item.event.event.meetingUrl != null &&
        !item.allDay &&
        now >= item.start - JOIN_BEFORE_MS &&
        now < item.end

    // ---- Kontod ----

    /** Lugevad kontod koos värvi ja valitud kalendritega. */
    fun accounts(
        accounts: List<Account>,
        calendars: List<AccountCalendar>,
    ): List<CalendarAccount> {
        // The colour index i is the position in the full accounts list, counting non-reading
        // accounts. The eighth account (i = 7) gets the same colour as the first.
        val byAccount = calendars.groupBy { it.accountUid }
        return accounts.mapIndexedNotNull { i, account ->
            val own = byAccount[account.uid].orEmpty()
            val read = own.filter { it.selected }
            // Accounts whose state does not read are dropped, but they still use up their colour
            // slot.
            if (!account.state.reads) null
            else CalendarAccount(account, ACCOUNT_COLORS[i % ACCOUNT_COLORS.size], read)
        }
    }

    fun color(
        source: EventSource,
        accounts: List<CalendarAccount>,
        colors: ColorSource,
    ): String? {
        // This is null when the source's account is not among the reading accounts. In ACCOUNT
        // mode that null is returned; otherwise the source's own colour wins and the account
        // colour is the fallback.
        val accountColor = accounts.firstOrNull { it.uid == source.accountUid }?.color
        return if (colors == ColorSource.ACCOUNT) accountColor
        else source.color ?: accountColor
    }
}
