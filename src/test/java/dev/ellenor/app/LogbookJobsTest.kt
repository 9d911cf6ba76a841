/*
 * Drives the logbook features end to end under Robolectric, through MainActivity and the
 * RideService it is bound to: recorded days and trips, photos and a published trip page, the
 * passport account, the end-of-ride page and garage, route stops and fuel planning, offline maps,
 * the cockpit music page and traces. Each test starts from Host.launch, feeds the carnet directly
 * through the ride helper or the GPS shadow, then taps visible texts and waits with Host.until on
 * the screen or on service state. The private helpers pick the logbook tab, step through cockpit
 * pages and answer input dialogs; taps match a text exactly first and by containment otherwise.
 */
package dev.ellenor.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import dev.ellenor.app.Host.screen
import dev.ellenor.app.Host.until
import dev.ellenor.app.ui.CarnetDayPage
import dev.ellenor.app.ui.CarnetTab
import dev.ellenor.app.ui.MapTab
import dev.ellenor.app.ui.PhotoChoicePage
import dev.ellenor.app.ui.RideEndPage
import dev.ellenor.app.ui.TripPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTransportControls
import org.maplibre.android.maps.MapView
import org.maplibre.android.offline.OfflineManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Le carnet, les voyages, les traces, le passeport, la fin de sortie et le garage, depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LogbookJobsTest {
    /** Ce que le contrôleur confie au carnet : [n] fixes d'une seconde à [speed] m/s vers le nord. */
    private fun ride(c: Carnet, from: GeoPoint, t0: Long, n: Int, speed: Float): GeoPoint {
        // The position moves north by speed / 111 320 degrees of latitude per fix, so 15 m/s adds
        // about 0.000135° each second and 600 fixes cover about 9 km.
        var p = from
        for (i in 0 until n) {
            // Fix times run t0, t0 + 1000, … t0 + (n − 1) × 1000 ms, so a ride of n fixes lasts n
            // − 1 seconds from its first fix to its last.
            c.add(Fix(p, 0f, speed, 300.0, t0 + i * 1000L))
            p = GeoPoint(p.lat + speed / 111_320.0, p.lon)
        }
        // The returned point is one step past the last fix added, so a following call continues
        // from there; at speed 0 it is the start point itself.
        return p
    }

    /** L'onglet des trajets, sur ses journées roulées (le choix des traces y reste d'une fois à l'autre). */
    private fun carnet(a: MainActivity) {
        // Host.tap matches exact text first and containment next, so these land on the tab label
        // and on the ridden-days filter.
        Host.tap(Host.top(a), "Trajets")
        Host.tap(Host.top(a), "Roulés")
    }

    /** Ouvre le cockpit et passe d'écran en écran jusqu'à celui qui montre [text]. */
    private fun cockpitPage(a: MainActivity, text: String) {
        a.openCockpit(); Host.idle()
        // A page turn happens only while no TextView shows exactly text; at most eight turns are
        // made, and if the text never shows nothing fails here, so the caller's next tap finds
        // nothing.
        repeat(8) { if (Host.find(Host.top(a)) { it is TextView && it.text.toString() == text } == null) Host.tap(Host.top(a), "Écran suivant") }
    }

    /** Répond [text] à la boîte de saisie ouverte. */
    private fun answer(a: MainActivity, text: String, ok: String = "OK") {
        // The first shown EditText in the top window gets the text; with none shown, the cast of
        // null fails and stops the test.
        Host.find(Host.top(a)) { it is EditText }.let { (it as EditText).setText(text) }
        // ok names the dialog's confirming button, OK unless the dialog labels it otherwise.
        Host.tap(Host.top(a), ok)
    }

    /**
     * One recorded day goes through the carnet tab, its trip and day pages, a note on its pause, a
     * GPX export to Downloads and a reread of its file.
     */
    @Test fun j35ARecordedDayIsShownInTheCarnetAndExportedAsGpx() {
        val a = Host.launch().get()
        val s = a.service!!
        // Starting 30 minutes ago keeps the whole 18-minute ride (600 + 360 + 120 fixes) in the
        // past.
        val t0 = System.currentTimeMillis() - 30 * 60_000
        // Ten minutes north out of Lyon, six minutes still (a pause), then on again.
        var p = ride(s.carnet, GeoPoint(45.7640, 4.8357), t0, 600, 15f)
        p = ride(s.carnet, p, t0 + 600_000, 360, 0f)
        ride(s.carnet, p, t0 + 960_000, 120, 15f)
        Host.gps(a, p.lat, p.lon); Host.idle(1_000)
        s.fuelFilled(14.5)
        carnet(a)
        // Riding 9 km + 1.8 km = 10.8 km shows as 10 km, and the moving time of 10 + 2 minutes
        // shows as 12 min, the six still minutes left out.
        assertTrue(screen(a).toString(), screen(a).containsAll(listOf("10", "km", "1", "jour", "12 min")))
        Host.tap(Host.top(a), "Voyage de")
        assertTrue(a.current is TripPage)
        // Tapped by containment, J1 · opens the first day's page.
        Host.tap(Host.top(a), "J1 · ")
        assertTrue(a.current is CarnetDayPage)
        Host.tap(Host.top(a), "Ajouter une note")
        answer(a, "Café au col")
        Host.tap(Host.top(a), "J1 · ")
        assertTrue(screen(a).toString(), screen(a).contains("« Café au col »"))
        Host.tap(Host.top(a), "Exporter en GPX")
        // The export keeps the day file's base name with a .gpx extension.
        val name = s.carnet.days.single().file.nameWithoutExtension + ".gpx"
        assertEquals("Exporté : Téléchargements/$name", ShadowToast.getTextOfLatestToast())
        // The first Downloads row is taken as the export, and column 0 of that row gives its id
        // for the content URI.
        val gpx = a.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            it.moveToFirst(); a.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)))!!.reader().readText()
        }
        // Each point of the day appears as one trkpt element in the file.
        assertEquals(s.carnet.days.single().points.size, Regex("<trkpt lat=").findAll(gpx).count())
        // The pause is written as a waypoint carrying its note, and the file ends with the closed
        // track segment and gpx element.
        assertTrue(gpx, gpx.contains("<name>Pause</name><desc>Café au col</desc><type>pause</type></wpt>") && gpx.endsWith("</trkseg></trk>\n</gpx>\n"))
        // The day read back from its file: the same points, pause, note and fill.
        val again = Carnet(File(a.filesDir, "carnet")).days.single()
        val day = s.carnet.days.single()
        assertEquals(day.points, again.points)
        assertEquals(listOf(day.pauses.single().start to "Café au col"), again.pauses.map { it.start to it.note })
        assertEquals(14.5, again.fuels.single().liters!!, 0.0)
        // A last line cut short, as by a stop while writing, costs that line alone.
        day.writeFile.appendText("point;$t0")
        assertEquals(day.points, Carnet(File(a.filesDir, "carnet")).days.single().points)
    }

    /**
     * Two rides of 300 fixes at 15 m/s, two days and one day ago, the second starting where the
     * first stopped, form one trip of two days.
     */
    @Test fun j36DaysMakeATripThatIsRenamedSplitJoinedAndDeleted() {
        val a = Host.launch().get()
        val s = a.service!!
        val day = 86_400_000L
        ride(s.carnet, ride(s.carnet, GeoPoint(45.1885, 5.7245), System.currentTimeMillis() - 2 * day, 300, 15f),
            System.currentTimeMillis() - day, 300, 15f)
        carnet(a)
        // Tapping jours by containment opens the trip whose summary counts its days.
        Host.tap(Host.top(a), "jours")
        assertTrue(screen(a).toString(), screen(a).any { it.endsWith("· 2 jours") })
        Host.tap(Host.top(a), "Renommer le voyage")
        answer(a, "Alpes")
        assertEquals("Alpes", s.tripBook.meta(s.trips().single()).title)
        // A long press on the second day starts a new trip from it; the later trip joins back.
        Host.find(Host.top(a)) { it is TextView && it.text.startsWith("J2 · ") }!!.let { v ->
            generateSequence(v) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
        }
        Host.tap(Host.top(a), "Nouveau voyage")
        // Starting a new trip at the second day leaves two trips.
        assertEquals(2, s.trips().size)
        a.closePage(); Host.idle()
        // Back on the list, jour by containment matches the one-day trip, which is then joined
        // back to the previous one.
        Host.tap(Host.top(a), "jour")
        Host.tap(Host.top(a), "Rattacher au voyage précédent")
        // One trip of two days remains after the join.
        assertEquals(listOf(2), s.trips().map { it.days.size })
        Host.tap(Host.top(a), "Alpes")
        Host.tap(Host.top(a), "Supprimer ce trajet")
        // The second Supprimer confirms the deletion asked for by the first.
        Host.tap(Host.top(a), "Supprimer")
        assertEquals("Trajet supprimé", ShadowToast.getTextOfLatestToast())
        // Deleting the trip removes its days both from memory and from the carnet folder.
        assertTrue(s.carnet.days.isEmpty() && File(a.filesDir, "carnet").list()!!.isEmpty())
    }

    /**
     * Robolectric's native graphics mode lets the bitmap below be drawn and compressed as real
     * JPEG data.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun j36ATripIsPublishedWithItsPhotoThePosterAVideoAndGetsAHeart() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION)
        val a = Host.launch().get()
        val s = a.service!!
        val t0 = System.currentTimeMillis() - 86_400_000L
        ride(s.carnet, GeoPoint(45.1885, 5.7245), t0, 300, 15f)
        // A photo taken two minutes into the ride, in the camera's folder.
        val photo = a.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_1.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // Taken at t0 + 120 000 ms, two minutes after the first fix, the photo falls within
            // the day's 299 seconds of riding.
            put(MediaStore.Images.Media.DATE_TAKEN, t0 + 120_000); put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/")
        })!!
        // A 64×48 JPEG at quality 90 gives the gallery entry real image data.
        a.contentResolver.openOutputStream(photo)!!.use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        carnet(a)
        Host.tap(Host.top(a), "jour")
        Host.tap(Host.top(a), "J1 · ")
        // Photos reach the day page later than the page itself, so the test waits for a view
        // described as Photo de… before opening it.
        until { Host.find(Host.top(a)) { it.contentDescription?.startsWith("Photo de") == true } != null }
        Host.find(Host.top(a)) { it.contentDescription?.startsWith("Photo de") == true }!!.performClick(); Host.idle()
        Host.tap(Host.top(a), "Ajouter une légende")
        answer(a, "Au col")
        // Captions are kept under the photo's content URI string.
        assertEquals("Au col", s.tripBook.captions[photo.toString()])
        a.closePage(); Host.idle()
        // Closed before the gallery is read: the late result must not reach the closed page.
        a.openPage(PhotoChoicePage(a, s.carnet.days.single(), 1)); a.closePage(); Host.idle(2_000, real = true)
        Host.tap(Host.top(a), "Ajouter ou retirer des photos")
        // The choice page counts one kept photo out of the one image found.
        until { screen(a).contains("1 photo retenue sur 1 images") }
        a.closePage(); Host.idle(); a.closePage(); Host.idle()
        // A video already on YouTube, its link copied, placed on the first day.
        a.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "https://youtu.be/Ab12Cd34Ef5"))
        Host.tap(Host.top(a), "Ajouter une vidéo déjà sur YouTube")
        Host.tap(Host.top(a), "Suivant")
        Host.tap(Host.top(a), "J1 · ")
        Host.tap(Host.top(a), "OK")
        until { s.tripBook.extras.singleOrNull()?.title == "Vidéo Ab12Cd34Ef5" }
        Host.tap(Host.top(a), "Créer la page du voyage")
        Host.tap(Host.top(a), "Créer la page")
        val meta = s.tripBook.meta(s.trips().single())
        until { screen(a).contains("Mettre à jour la page du voyage") }
        // Creating the page stores its public id and token in the trip's meta, both needed to list
        // its items from the cloud.
        val id = meta.pubId!!
        val photoId = Trips.photoId(photo.toString(), t0 + 120_000)
        // The published page holds exactly two items: the photo, identified from its URI and time
        // taken, and the video built from the extra on the single day.
        assertEquals(setOf(photoId, TripVideos.id(TripVideos.fromExtra(s.tripBook.extras.single(), s.carnet.days.single()))),
            s.cloud.tripPhotos(id, meta.pubToken!!).toSet())
        Host.tap(Host.top(a), "Partager l'affiche")
        // The shared poster is saved as an image under Pictures/ADN Nav, and exactly one such
        // image must exist.
        until { a.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?",
            arrayOf("Pictures/ADN Nav%"), null)!!.use { it.count } == 1 }
        // A visitor of the page likes the photo.
        (URL("${Host.server.url}/c/$id/likes/$photoId").openConnection() as HttpURLConnection).run { requestMethod = "POST"; responseCode }
        a.closePage(); Host.idle()
        Host.tap(Host.top(a), "jour")
        // Back on the trip list, the like count shows in the trip's summary.
        until { screen(a).contains("♥ 1 cœur sur 1 photo") }
    }

    /**
     * A trip published without an account is claimed at sign-in by a mailed code; logout then ends
     * the token and the account is deleted.
     */
    @Test fun j38PassportSignInByMailedCodeClaimsTheTripsThenLogoutAndDelete() {
        Settings(RuntimeEnvironment.getApplication()).devUnlocked = true
        val a = Host.launch().get()
        val s = a.service!!
        // A trip published earlier, before any account.
        ride(s.carnet, GeoPoint(45.1885, 5.7245), System.currentTimeMillis() - 86_400_000L, 120, 15f)
        val meta = s.tripBook.meta(s.trips().single())
        // publishTrip's result is destructured as URL, id and token and stored in the meta, so the
        // trip counts as published before any sign-in.
        s.cloud.publishTrip(JSONObject().put("title", "Grenoble").put("days", JSONArray()), null, null)
            .let { (url, id, token) -> meta.pubUrl = url; meta.pubId = id; meta.pubToken = token }
        carnet(a)
        Host.tap(Host.top(a), "Mon passeport")
        // signIn fills the e-mail, asks for a code and, with wrong, first tries a different
        // six-digit code and expects the rejection message.
        fun signIn(wrong: Boolean) {
            Host.tap(Host.top(a), "Adresse e-mail")
            (Host.top(a).findFocus() as EditText).setText("moi@exemple.fr")
            Host.tap(Host.top(a), "Recevoir un code")
            until { screen(a).contains("Code envoyé à moi@exemple.fr") }
            val code = Host.server.log.last().substringAfterLast(' ')
            Host.tap(Host.top(a), "Code à 6 chiffres")
            if (wrong) {
                (Host.top(a).findFocus() as EditText).setText(if (code == "123456") "654321" else "123456")
                Host.tap(Host.top(a), "Se connecter")
                until { screen(a).contains("Impossible : code incorrect ou expiré") }
            }
            (Host.top(a).findFocus() as EditText).setText(code)
            Host.tap(Host.top(a), "Se connecter")
            until { screen(a).contains("Connecté avec moi@exemple.fr") }
        }
        signIn(wrong = true)
        // After sign-in the trip published earlier is counted in the passport.
        until { screen(a).contains("1 voyage dans ton passeport.") }
        val token = s.settings.accountToken
        Host.tap(Host.top(a), "Se déconnecter")
        // The old token is sent to the cloud until it is refused with HTTP 401, showing the logout
        // ended it on the server.
        until { runCatching { s.cloud.account(token) }.exceptionOrNull().let { it is Cloud.HttpException && it.status == 401 } }
        signIn(wrong = false)
        Host.tap(Host.top(a), "Supprimer mon compte")
        Host.tap(Host.top(a), "Supprimer")
        until { ShadowToast.getTextOfLatestToast() == "Compte supprimé" }
        // After deletion the sign-in form is back and the stored account token is empty.
        assertTrue(screen(a).contains("Recevoir un code") && s.settings.accountToken.isEmpty())
    }

    /**
     * Garage state and a ridden carnet are written before launch, so the app opens on the
     * end-of-ride page.
     */
    @Test fun j39AfterARideTheEndPageBooksItOnTheChosenBikeWithItsChainLubed() {
        val app = RuntimeEnvironment.getApplication()
        val t0 = System.currentTimeMillis() - 90 * 60_000
        // An earlier run: two bikes, the trail's chain 795 km from its last lube, then a 9 km ride ended 80 min ago:
        // the lube is due, rain or not.
        Garage.save(app, Garage(mutableListOf(Bike("b1", "Roadster", false), Bike("b2", "Trail", true, drive = Drive.CHAIN, chainKm = 795.0)),
            "b1", bilanFrom = t0 - 1))
        // 600 fixes at 15 m/s make about 9 km, shown as 9,0, ending at t0 + 599 s, about 80
        // minutes before now.
        ride(Carnet(File(app.filesDir, "carnet")), GeoPoint(45.1885, 5.7245), t0, 600, 15f)
        val a = Host.launch().get()
        Host.idle(1_000)
        assertTrue(a.current is RideEndPage)
        assertTrue(screen(a).toString(), screen(a).containsAll(listOf("Trajet terminé", "9,0", "km", "Roadster", "Trail", "Pas à moto")))
        Host.tap(Host.top(a), "Trail")
        Host.tap(Host.top(a), "C'est fait")
        Host.tap(Host.top(a), "Voir dans Trajets")
        val s = a.service!!
        // The trip runs from the first fix at t0 to the last at t0 + 599 000 ms and is booked on
        // b2, the bike chosen, not the current b1.
        assertEquals(listOf(BikeTrip(t0, t0 + 599_000, "b2")), s.garage.trips)
        // The Trail's 795 km chain counter ends at 0.0 after C'est fait, the 9 km ride included.
        assertEquals(listOf(0.0, 0.0), s.garage.bikes.map { it.chainKm })
        // Leaving through Voir dans Trajets opens the carnet tab and clears the pending ride end.
        assertTrue(a.current is CarnetTab && s.rideEnd == null)
    }

    @Test fun j40TheGarageAddsABikeRidesWithItAndLubesItsChain() {
        val a = Host.launch().get()
        val s = a.service!!
        Host.tap(Host.top(a), "Moto")
        Host.tap(Host.top(a), "Mes motos")
        Host.tap(Host.top(a), "Ajouter une moto sans écran")
        answer(a, "Trail")
        // single fails unless exactly one bike is named Trail.
        val trail = s.garage.bikes.single { it.name == "Trail" }
        Host.tap(Host.top(a), "Trail")
        Host.tap(Host.top(a), "Rouler avec cette moto")
        assertEquals(trail.id, s.garage.currentId)
        // The first bike keeps its own fuel gauge while the trail rides.
        assertTrue(s.garage.bikes.first().fuel != null)
        // The chain counter is set straight on the bike object, so the lube below has a non-zero
        // value to clear.
        trail.chainKm = 812.0
        Host.tap(Host.top(a), "Trail")
        Host.tap(Host.top(a), "Chaîne graissée aujourd'hui")
        assertTrue(screen(a).toString(), screen(a).contains("sans écran · 0 km depuis le graissage"))
        Host.tap(Host.top(a), "Trail")
        Host.tap(Host.top(a), "Elle n'a pas de chaîne")
        // Drive.NONE is checked on a Garage loaded again from storage, so the change must have
        // been saved.
        assertTrue(screen(a).contains("sans écran · sans chaîne") && Garage.load(a, s.settings, s.fuel).current.drive == Drive.NONE)
    }

    @Test fun j16ACafeAlongTheRouteBecomesAStopThenGoesAndTheFuelStopsArePlanned() {
        val a = Host.launch().get()
        val s = a.service!!
        Host.gps(a, 45.7640, 4.8357); Host.idle(1_000)
        var planned = false
        // planned becomes true only when the route callback gets a null error.
        s.planRoute(Place("Grenoble", GeoPoint(45.1885, 5.7245))) { planned = it == null }
        until { planned }
        Host.idle(1_000)
        Host.tap(Host.top(a), "Étape")
        Host.tap(Host.top(a), PoiKind.CAFE.label)
        // Up to 30 s are allowed for a café result showing its detour.
        until(30) { screen(a).any { it.contains("détour ~") } }
        assertTrue(screen(a).toString(), screen(a).any { it.endsWith("lun-sam 07:00-19:00; fériés fermé") })
        Host.tap(Host.top(a), "détour ~")
        val route = { s.controller.route as OsrmRoute }
        // Tapping the detour line adds the café as the route's only stop, named Café, Lyon.
        until { route().stops.map { it.name } == listOf("Café, Lyon") }
        // The stop is removed from the cockpit page that offers Retirer l'étape.
        cockpitPage(a, "Retirer l'étape")
        Host.tap(Host.top(a), "Retirer l'étape")
        until { route().stops.isEmpty() }
        a.onBackPressed(); Host.idle()
        // 337 km since the last fill: 110 km left, the station of Grenoble is the one in reach.
        s.fuel.kmSinceFill = s.fuel.fullRangeKm - 110
        Host.tap(Host.top(a), "Pleins")
        Host.tap(Host.top(a), "Mon autonomie actuelle")
        // The fuel plan for the current range counts one fill along the route.
        until(30) { screen(a).contains("1 plein sur le trajet") }
        // The first stop's line starts with its distance, km 9…, and ends with its opening hours.
        assertTrue(screen(a).toString(), screen(a).any { it.startsWith("1. Essence — km 9") && it.endsWith(" · 24h/24") })
        Host.tap(Host.top(a), "Ajouter comme étapes")
        // Adding the plan turns the fuel station into the route's only stop.
        until { route().stops.map { it.name } == listOf("Essence, Grenoble") }
    }

    @Test fun j20OfflineZoneDownloadsResumesAndGoesAndARoutingRegionIsInstalled() {
        val a = Host.launch().get()
        Host.gps(a, 45.1885, 5.7245); Host.idle(1_000)
        // A map engine that holds fewer tiles stops the first download at its limit.
        val engine = OfflineManager.getInstance(a)
        // A limit of 10 tiles is below what the zone needs, so the first download stops with the
        // limit in its message.
        engine.setOfflineMapboxTileCountLimit(10)
        Host.tap(Host.top(a), "Cartes hors ligne")
        Host.tap(Host.top(a), "Télécharger la zone affichée")
        answer(a, "Chartreuse", ok = "Télécharger")
        until { screen(a).contains("Interrompu : Trop de tuiles (limite 10)") }
        // Restoring OfflineMaps.TILE_LIMIT before Reprendre lets the same zone finish.
        engine.setOfflineMapboxTileCountLimit(OfflineMaps.TILE_LIMIT)
        Host.tap(Host.top(a), "Reprendre")
        until { screen(a).any { it.startsWith("Prête · ") } }
        Host.tap(Host.top(a), "Supprimer")
        // Each pair of Supprimer taps is a delete and its confirmation.
        Host.tap(Host.top(a), "Supprimer")
        until { screen(a).contains("Aucune zone. Télécharge celle de ta prochaine sortie avant de partir, en Wi-Fi.") }
        // The routing region of Grenoble, from the BRouter server.
        assertTrue(screen(a).contains("◫  Région 45–50° N · 5–10° E"))
        Host.tap(Host.top(a), "Télécharger")
        // The region's file is named after its south-west corner, E5_N45.rd5.
        val tile = File(Brouter.segmentsDir, "E5_N45.rd5")
        // The file must be non-empty and the region shown ready, its size rounding to 0 Mo.
        until { tile.length() > 0 && screen(a).any { it.startsWith("Prête · 0 Mo") } }
        Host.tap(Host.top(a), "Supprimer")
        Host.tap(Host.top(a), "Supprimer")
        assertTrue(!tile.exists() && screen(a).any { it.startsWith("Non téléchargée") })
    }

    @Test fun j28TheCockpitMusicPageShowsWhatPlaysOnceGrantedAndItsKeysDriveThePlayer() {
        val a = Host.launch().get()
        cockpitPage(a, "Précédent")
        // Without notification access the page offers a button that opens the system's
        // notification listener settings.
        Host.tap(Host.top(a), "Afficher le morceau en cours\n(autoriser l'accès aux notifications)")
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(a).nextStartedActivity.action)
        // Granted in the system's settings; another app plays.
        android.provider.Settings.Secure.putString(a.contentResolver, "enabled_notification_listeners",
            ComponentName(a, MediaAccessService::class.java).flattenToString())
        val player = MediaSession(a, "lecteur").apply { isActive = true }
        // The system's session service hands on what the player publishes.
        shadowOf(player.controller).apply {
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Morceau 1")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artiste").build())
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        }
        // Registering the controller with the shadow session manager makes it visible to the app
        // as an active session.
        shadowOf(a.getSystemService(MediaSessionManager::class.java)).addController(player.controller)
        Host.idle(1_000)
        // While playing, the play key shows Pause.
        assertTrue(screen(a).toString(), screen(a).containsAll(listOf("Morceau 1", "Artiste", "Pause")))
        // The shadow transport controls record the last action sent, which each tap is checked
        // against.
        val keys = Shadow.extract<ShadowTransportControls>(player.controller.transportControls)
        Host.tap(Host.top(a), "Pause")
        assertEquals(PlaybackState.ACTION_PAUSE, keys.lastPerformedAction)
        Host.tap(Host.top(a), "Suivant")
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, keys.lastPerformedAction)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun j37TracesDrawnBuiltImportedMergedWithGroundEffortAndPaceThenFollowed() {
        val a = Host.launch().get()
        val s = a.service!!
        Host.gps(a, 45.1885, 5.7245); Host.idle(1_000)
        carnet(a)
        // Traces · 0 is the traces entry while no trace is saved yet.
        Host.tap(Host.top(a), "Traces · 0")
        // Drawn on the map: two taps, joined by the road; the ground and weather along it.
        Host.tap(Host.top(a), "Dessiner")
        val map = Host.find(Host.top(a)) { it is MapView }!!
        // Each pair is a fraction of the map's width and height; two taps place the trace's two
        // points.
        for ((x, y) in listOf(0.5f to 0.6f, 0.7f to 0.3f)) {
            val t = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                // A down and an up at the same time and place form one tap; the test then waits
                // for the segment's computation to end.
                map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, map.width * x, map.height * y, 0))
            until { screen(a).none { it == "Calcul du tronçon…" } }
        }
        // The ground along it is worked out once its effort is known (the weather may leave nothing to say).
        var asked = false
        until(30) {
            val status = screen(a).first { it.contains(" · 2 points · ") }
            if ("État du terrain : calcul…" in status) asked = true
            // The wait ends once nothing is still computing and the status does not say Météo
            // indisponible.
            asked && "calcul…" !in status && "Météo indisponible" !in status
        }
        Host.tap(Host.top(a), "Enregistrer")
        answer(a, "Bastille", ok = "Enregistrer")
        // Built by stops: from here to Valloire.
        Host.tap(Host.top(a), "Par étapes")
        Host.tap(Host.top(a), "Ajouter une étape (ville, col, adresse…)")
        (Host.top(a).findFocus() as EditText).setText("Valloire")
        Host.tap(Host.top(a), "Chercher")
        // Host.tap returns false until the search result Valloire, … is shown, so the wait ends
        // once it has been tapped.
        until { Host.tap(Host.top(a), "Valloire, ") }
        Host.tap(Host.top(a), "Calculer l'itinéraire")
        until { screen(a).any { it.startsWith("Itinéraire : ") } }
        Host.tap(Host.top(a), "Enregistrer la trace")
        // A GPX file from elsewhere.
        val gpx = File(a.cacheDir, "col.gpx").apply { writeText("""<gpx><trk><name>Col du Galibier</name><trkseg>
            <trkpt lat="45.1650" lon="6.4290"/><trkpt lat="45.1100" lon="6.4200"/><trkpt lat="45.0642" lon="6.4078"/></trkseg></trk></gpx>""") }
        Host.tap(Host.top(a), "Importer un GPX")
        // The picker intent started by Importer un GPX is answered with the file's Uri, as the
        // system's document picker would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        Host.idle()
        assertEquals("1 trace importée", ShadowToast.getTextOfLatestToast())
        // Valloire, then on to the Galibier: one trace.
        Host.tap(Host.top(a), "Autres…")
        Host.tap(Host.top(a), "Fusionner des traces")
        Host.tap(Host.top(a), "Valloire"); Host.tap(Host.top(a), "Col du Galibier")
        Host.tap(Host.top(a), "Fusionner")
        // Merging keeps both source traces and adds a fourth named from both.
        assertEquals(setOf("Bastille", "Valloire", "Col du Galibier", "Valloire + Col du Galibier"), s.traces.all().map { it.name }.toSet())
        // Effort along each trace, its riding time at the chosen pace.
        until(30) { screen(a).count { it.contains("D+ ") } == 4 }
        // merged reads the first effort line carrying a time estimate, compared before and after
        // the pace change.
        val merged = { screen(a).first { it.contains("D+ ") && it.contains("· ≈ ") } }
        val before = merged()
        // A 140 % pace must change that estimate.
        Host.tap(Host.top(a), "140 %")
        until { merged() != before }
        Host.tap(Host.top(a), "Col du Galibier")
        Host.tap(Host.top(a), "Suivre")
        assertEquals("Guidage sur « Col du Galibier »", ShadowToast.getTextOfLatestToast())
        // Following a trace makes the controller's route a track and brings up the map tab.
        assertTrue((s.controller.route as OsrmRoute).isTrack && a.current is MapTab)
    }
}
