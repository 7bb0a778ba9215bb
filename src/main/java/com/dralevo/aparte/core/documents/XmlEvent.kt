package com.dralevo.aparte.core.documents

/** One XML token: a start tag with its attributes, an end tag, or a run
 *  of text. */
internal sealed interface XmlEvent {
    /**
     * Attributes are matched by local name, ignoring any prefix. If two share one, the first entry
     * wins.
     */
    data class Start(val name: String, val attributes: Map<String, String>, val empty: Boolean) : XmlEvent {
        fun attribute(local: String): String? =
            attributes.entries.firstOrNull { Xml.local(it.key) == local }?.value
    }

    data class End(val name: String) : XmlEvent
    data class Text(val text: String) : XmlEvent
}
