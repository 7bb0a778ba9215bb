/*
 * Bundles meeting rows with an optional title and an optional group.
 */
package com.dralevo.aparte.app.desktop.prototype

internal data class ProtoSection(val title: String?, val group: ProtoGroup?, val rows: List<ProtoMeeting>)
