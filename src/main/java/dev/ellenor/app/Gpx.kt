package dev.ellenor.app

import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Lecteur GPX léger basé sur DOM.
 *
 * S'appuie sur le local-name des éléments (ignore le namespace par défaut),
 * mais garde un filet de secours au tagName brut.
 *
 * Durci contre les entités externes (XXE) : les DOCTYPE sont refusés quand
 * le parseur le permet, et les entités externes ne sont ni chargées ni
 * développées.
 */
object Gpx {
    data class Track(val name: String, val points: List<GeoPoint>)

    /**
     * Extrait les traces (trk/trkseg/trkpt) et les itinéraires (rte/rtept),
     * puis - à défaut des deux - les simples points de route (wpt). Une trace
     * avec <2 points est ignorée. Lève si le fichier n'est pas du XML lisible.
     */
    fun parse(input: InputStream, fallbackName: String = tr("Trace importée")): List<Track> {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // runCatching lets parsers that reject a feature still parse, keeping whichever other
            // protections they accept.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            isExpandEntityReferences = false
        }
        val doc = factory.newDocumentBuilder().parse(input)
        val root = doc.documentElement
        val metaName = child(root, "metadata")?.let { text(it, "name") }
        /**
         * Name order is the element's own <name>, then the metadata name, then fallbackName. With
         * metadata "Tour", the third trk gets "Tour (trace 3)" and the first gets plain "Tour".
         * Without metadata, the second gets "fallbackName (2)".
         */
        fun nameOf(el: Element, i: Int, kind: String): String =
            text(el, "name") ?: (metaName?.let { if (i == 0) it else "$it ($kind ${i + 1})" } ?: "$fallbackName${if (i > 0) " (${i + 1})" else ""}")

        val tracks = mutableListOf<Track>()

        // 1. Traces enregistrées.
        elements(root, "trk").forEachIndexed { i, trk ->
            val pts = elements(trk, "trkseg").flatMap { seg ->
                elements(seg, "trkpt").mapNotNull { point(it) }
            }
            // i counts every trk, including ones skipped for having fewer than 2 points, so
            // numbering can have gaps.
            if (pts.size >= 2) tracks += Track(nameOf(trk, i, "trace"), pts)
        }

        // 2. Itinéraires, ajoutés à la suite des traces.
        elements(root, "rte").forEachIndexed { i, rte ->
            val pts = elements(rte, "rtept").mapNotNull { point(it) }
            if (pts.size >= 2) tracks += Track(nameOf(rte, i, tr("itinéraire")), pts)
        }

        // 3. Dernier recours : un GPX purement constitué de points remarquables.
        if (tracks.isEmpty()) {
            // Waypoints are used only when no trk or rte produced at least 2 points.
            val wpts = elements(root, "wpt").mapNotNull { point(it) }
            if (wpts.size >= 2) tracks += Track(metaName ?: fallbackName, wpts)
        }

        return tracks
    }

    private fun point(e: Element): GeoPoint? {
        val lat = e.getAttribute("lat").toDoubleOrNull() ?: return null
        val lon = e.getAttribute("lon").toDoubleOrNull() ?: return null
        // An out-of-range coordinate drops only that point, and the track still needs 2 valid
        // points.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return GeoPoint(lat, lon)
    }

    /** Enfants directs <name>. */
    private fun elements(parent: Element, name: String): List<Element> {
        val nodes = parent.childNodes
        val out = mutableListOf<Element>()
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            if (node is Element) {
                // localName is null on nodes built without namespace support. tagName may then
                // include a prefix.
                val local = node.localName ?: node.tagName
                if (local == name) out += node
            }
        }
        return out
    }

    private fun child(parent: Element, name: String): Element? = elements(parent, name).firstOrNull()

    private fun text(parent: Element, name: String): String? = child(parent, name)
        ?.textContent?.trim()?.takeIf { it.isNotEmpty() }
}
