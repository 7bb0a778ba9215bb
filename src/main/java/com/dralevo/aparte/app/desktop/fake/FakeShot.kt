package com.dralevo.aparte.app.desktop.fake

/**
 * One screenshot, known by its [id].
 *
 * @property windows the windows the shot shows, the main window first.
 * @property part marks the part shots.
 * @property site marks the site shots.
 * @property review marks the plan review shots.
 */
enum class FakeShot(
    val id: String,
    val windows: List<ShotWindow> = listOf(ShotWindow.MAIN),
    val part: Boolean = false,
    val site: Boolean = false,
    val review: Boolean = false,
) {
    NOTE("01-nota"),
    LIVE("03-ao-vivo", listOf(ShotWindow.MAIN, ShotWindow.TRANSCRIPT)),
    SUMMARY("04-resumo"),

    CHAT("05-chat"),
    AUDIT("07-auditoria", listOf(ShotWindow.MAIN, ShotWindow.AUDIT)),

    TRACKER("carreira-painel", part = true),
    HARVEST("carreira-colheita", part = true),
    IRONWOOD("carreira-ipe", part = true),
    ROTAVIVA("carreira-rotaviva", part = true),
    INTERVIEW("carreira-entrevista", part = true),

    EXPENSES("site-gastos", site = true),
    TRIP("site-viagem", site = true),
    PREP("site-preparacao", site = true),
    CODE("site-codigo", site = true),

    // The three plan tabs.
    REVIEW_YEARLY("review-yearly", listOf(ShotWindow.MAIN, ShotWindow.PLANS), review = true),
    REVIEW_MONTHLY("review-monthly", listOf(ShotWindow.MAIN, ShotWindow.PLANS), review = true),
    REVIEW_LIFETIME("review-lifetime", listOf(ShotWindow.MAIN, ShotWindow.PLANS), review = true),
    ;

    companion object {
        /** The default shots: neither site nor review ones, with [LIVE] last. */
        val order: List<FakeShot> get() = entries.filter { it != LIVE && !it.site && !it.review } + LIVE

        /**
         * Every entry with LIVE moved to the end; pick filters this list, so its result follows
         * this order rather than the order the names were given.
         */
        private val every: List<FakeShot> get() = entries.filter { it != LIVE } + LIVE

        /**
         * Resolves [only]: blank takes the whole [order]; a comma list takes those
         * shots, with [LIVE] last. Unknown names throw.
         *
         * @see order
         */
        fun pick(only: String?): List<FakeShot> {
            // Null, blank or comma-only input leaves no names and falls back to order.
            val names = only?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            if (names.isEmpty()) return order
            // Ids must match exactly, including case.
            val unknown = names.filter { name -> entries.none { it.id == name } }
            require(unknown.isEmpty()) { "unknown shots: ${unknown.joinToString()}; the shots are ${entries.joinToString { it.id }}" }
            // A repeated name still yields one shot, e.g. "03-ao-vivo,01-nota,01-nota" gives
            // [NOTE, LIVE].
            return every.filter { it.id in names }
        }
    }
}
