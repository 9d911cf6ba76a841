package dev.ellenor.app

import android.content.ContentUris
import android.provider.MediaStore
import android.widget.EditText
import dev.ellenor.app.ui.CarnetDayPage
import dev.ellenor.app.ui.TripPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Le carnet, les voyages, les traces, le passeport, la fin de sortie et le garage, depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LogbookJobsTest {
    private fun screen(a: MainActivity) = Host.texts(Host.top(a))

    /** Ce que le contrôleur confie au carnet : [n] fixes d'une seconde à [speed] m/s vers le nord. */
    private fun ride(c: Carnet, from: GeoPoint, t0: Long, n: Int, speed: Float): GeoPoint {
        var p = from
        for (i in 0 until n) {
            c.add(Fix(p, 0f, speed, 300.0, t0 + i * 1000L))
            p = GeoPoint(p.lat + speed / 111_320.0, p.lon)
        }
        return p
    }

    /** Répond [text] à la boîte de saisie ouverte. */
    private fun answer(a: MainActivity, text: String, ok: String = "OK") {
        Host.find(Host.top(a)) { it is EditText }.let { (it as EditText).setText(text) }
        Host.tap(Host.top(a), ok)
    }

    @Test fun j35ARecordedDayIsShownInTheCarnetAndExportedAsGpx() {
        val a = Host.launch().get()
        val s = a.service!!
        val t0 = System.currentTimeMillis() - 30 * 60_000
        // Ten minutes north out of Lyon, six minutes still (a pause), then on again.
        var p = ride(s.carnet, GeoPoint(45.7640, 4.8357), t0, 600, 15f)
        p = ride(s.carnet, p, t0 + 600_000, 360, 0f)
        ride(s.carnet, p, t0 + 960_000, 120, 15f)
        Host.gps(a, p.lat, p.lon); Host.idle(1_000)
        s.fuelFilled(14.5)
        Host.tap(Host.top(a), "Trajets")
        assertTrue(screen(a).toString(), screen(a).containsAll(listOf("10", "km", "1", "jour", "12 min")))
        Host.tap(Host.top(a), "Voyage de")
        assertTrue(a.current is TripPage)
        Host.tap(Host.top(a), "J1 · ")
        assertTrue(a.current is CarnetDayPage)
        Host.tap(Host.top(a), "Ajouter une note")
        answer(a, "Café au col")
        Host.tap(Host.top(a), "J1 · ")
        assertTrue(screen(a).toString(), screen(a).contains("« Café au col »"))
        Host.tap(Host.top(a), "Exporter en GPX")
        val name = s.carnet.days.single().file.nameWithoutExtension + ".gpx"
        assertEquals("Exporté : Téléchargements/$name", ShadowToast.getTextOfLatestToast())
        val gpx = a.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            it.moveToFirst(); a.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)))!!.reader().readText()
        }
        assertEquals(s.carnet.days.single().points.size, Regex("<trkpt lat=").findAll(gpx).count())
        assertTrue(gpx, gpx.contains("<name>Pause</name><desc>Café au col</desc><type>pause</type></wpt>") && gpx.endsWith("</trkseg></trk>\n</gpx>\n"))
        // The day read back from its file: the same points, pause, note and fill.
        val again = Carnet(File(a.filesDir, "carnet")).days.single()
        val day = s.carnet.days.single()
        assertEquals(day.points, again.points)
        assertEquals(listOf(day.pauses.single().start to "Café au col"), again.pauses.map { it.start to it.note })
        assertEquals(14.5, again.fuels.single().liters!!, 0.0)
    }
}
