package com.dralevo.aparte.core.documents

import java.io.StringReader
import javax.xml.namespace.QName
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamException

/** XML read as a stream of [XmlEvent]s, names kept as written (`w:t`), through the JDK's StAX reader. */
internal object Xml {
    private val factory = XMLInputFactory.newInstance().apply {
        setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false)
        setProperty(XMLInputFactory.SUPPORT_DTD, false)
        setProperty(XMLInputFactory.IS_COALESCING, true)
    }

    /**
     * Hands each start tag, end tag and text run of [xml] to [onEvent] in document order. A start
     * tag is empty when its end tag follows at once. Malformed XML ends the scan where it breaks.
     */
    fun scan(xml: String, onEvent: (XmlEvent) -> Unit) {
        val reader = factory.createXMLEventReader(StringReader(xml))
        try {
            while (reader.hasNext()) {
                val event = reader.nextEvent()
                when {
                    event.isStartElement -> {
                        val start = event.asStartElement()
                        val attributes = LinkedHashMap<String, String>()
                        start.attributes.forEach { attributes.putIfAbsent(name(it.name), it.value) }
                        onEvent(XmlEvent.Start(name(start.name), attributes, reader.peek()?.isEndElement == true))
                    }
                    event.isEndElement -> onEvent(XmlEvent.End(name(event.asEndElement().name)))
                    event.isCharacters -> onEvent(XmlEvent.Text(event.asCharacters().data))
                }
            }
        } catch (e: XMLStreamException) {
            // What was read before the break has been handed on.
        } finally {
            reader.close()
        }
    }

    /** The name without its prefix: `w:t` gives `t`. */
    fun local(name: String): String = name.substringAfterLast(':')

    private fun name(q: QName): String = if (q.prefix.isNullOrEmpty()) q.localPart else "${q.prefix}:${q.localPart}"
}
