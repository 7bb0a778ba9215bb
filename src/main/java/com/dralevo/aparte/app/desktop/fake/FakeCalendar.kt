/*
 * Describes one calendar by id, bilingual name and color; primary defaults to false.
 */
package com.dralevo.aparte.app.desktop.fake

data class FakeCalendar(
    val id: String,
    val name: Bi,
    /** Per-calendar color. */
    val color: String,
    val primary: Boolean = false,
)
