/*
 * Robolectric journeys that drive MainActivity through Host: they tap views by their visible text,
 * type into the field that a tap focused, and poll with `until`, because group, friend, trace, tip
 * and contest calls reach the server at Host.server asynchronously. Each test launches the
 * activity and sets the rider's name. It then checks the result three ways: on the app's service,
 * on a separate Cloud or GroupManager under another device id ("phone-b", "phone-c") that reads
 * what the server holds, and on the server's own records. A button label tapped twice is a button
 * followed by its confirmation dialog's button with the same text.
 */
package dev.ellenor.app

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import android.widget.Spinner
import dev.ellenor.app.Host.screen
import dev.ellenor.app.Host.until
import dev.ellenor.app.ui.GroupTab
import dev.ellenor.app.ui.TracesPage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Les travaux entre motards (sorties de groupe, amis, traces, bons plans, compétitions), depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    /**
     * The assertion message is the searched text, so a failure names the view that could not be
     * found on the top view.
     */
    private fun tap(a: MainActivity, text: String) = assertTrue(text, Host.tap(Host.top(a), text))
    /**
     * The field is found by its hint and focused by tapping it; the text then goes to whatever
     * holds focus, so a tap that focuses no EditText fails the cast.
     */
    private fun type(a: MainActivity, hint: String, text: String) {
        tap(a, hint)
        (Host.top(a).findFocus() as EditText).setText(text)
    }
    /**
     * Idles the looper for ms through Host.idle with `real` set; the tip tests use it where a sync
     * or a photo load has to happen before the next check.
     */
    private fun run(ms: Long) = Host.idle(ms, real = true)

    /** Le téléphone d'un second motard : la même appli, avec son propre état et son propre appareil. */
    private fun secondRider(a: MainActivity): GroupManager {
        // Keeps Marc's state apart from Léa's in the same process: preferences get a "b-" prefix
        // and files go to a "b" subdirectory. getApplicationContext returns this wrapper, so code
        // that asks for the application context still lands on the prefixed storage.
        val own = object : ContextWrapper(a.applicationContext) {
            override fun getApplicationContext() = this
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("b-$name", mode)
            override fun getFilesDir() = File(super.getFilesDir(), "b").apply { mkdirs() }
        }
        // The URL is a lambda, so it is read on each call rather than fixed here. Callbacks are
        // posted to the main looper, so they run only when the test idles it.
        return GroupManager(own, Cloud({ Host.server.url }, "phone-b")) { Handler(Looper.getMainLooper()).post(it) }
    }

    @Test fun j29GroupRideFromCreationToItsDeletion() {
        val ctl = Host.launch()
        val a = ctl.get()
        val s = a.service!!
        s.settings.riderName = "Léa"
        Host.gps(a, 45.7640, 4.8357)
        tap(a, "Groupe")
        tap(a, "Créer une sortie")
        type(a, "Nom (ex. Tour du Vercors)", "Monts d'Or")
        tap(a, "Créer et inviter")
        // Creation is a server round trip, so the session appears only after the looper has run.
        until { s.group.session != null }
        val code = s.group.session!!.code
        assertTrue(screen(a).containsAll(listOf("Monts d'Or", code, "Préparée : départ à préciser")))

        // The second rider joins by the code while the ride is planned, then the organiser starts it.
        val b = secondRider(a)
        // A hand-kept clock for Marc's fixes; each tick moves it 61 s on, more than the minute
        // between polls.
        var clock = System.currentTimeMillis()
        val marc = GeoPoint(45.80, 4.80)
        val lea = GeoPoint(45.7640, 4.8357)
        // One poll of Marc's phone, a minute after the last one.
        fun bTick(): Boolean {
            val ok = b.lastOk
            // The fix stands still at Marc's point (speed and bearing 0) and is stamped with the
            // advanced clock, which is also passed as the tick time.
            clock += 61_000; b.tick(Fix(marc, 0f, 0f, null, clock), clock)
            // The poll is done once lastOk changes, or once the session is dropped, as happens
            // when Marc is kicked. Returning true lets `until { bTick() && … }` run one more tick
            // on every retry.
            until { b.lastOk != ok || b.session == null }
            return true
        }
        // The code is sent in lower case, so the join must accept it regardless of case; the
        // callback asserts that no error came back.
        b.join(code.lowercase(), "Marc", ghost = false) { assertNull(it) }
        until { b.session != null }
        assertTrue(b.planned)
        tap(a, "Démarrer la sortie")
        until { !s.group.planned }
        // Marc's phone learns of the start, then shares its position.
        bTick(); bTick()
        until { s.group.members.singleOrNull()?.point == marc }
        until { bTick() && b.members.singleOrNull()?.point == lea }
        until { screen(a).contains("Marc") }

        // Regroup point, then Marc as sweeper; both reach the other phone.
        tap(a, "Regroupement ici")
        until { bTick() && b.regroup == lea }
        tap(a, "Marc"); tap(a, "Serre-file")
        until { s.group.members.single().role == "sweeper" }

        // Léa calls for help from the cockpit; Marc's phone hears it and she learns he has.
        var heard: Member? = null
        b.onFriendHelp = { heard = it }
        a.openCockpit(); Host.idle()
        tap(a, "Coup de main")
        tap(a, "Écran suivant")
        // The cockpit's next screen lists Marc with the sweeper role set just before, and offers
        // the way to the regroup point.
        assertTrue(screen(a).containsAll(listOf("● Marc  ·  sweeper", "Aller au regroupement")))
        until { bTick() && heard?.name == "Léa" }
        until { s.group.helpSeen == listOf("Marc") }
        a.onBackPressed(); Host.idle()

        // Edit, kick, end.
        tap(a, "Modifier la sortie")
        type(a, "Nom de la sortie", "Monts d'Or et Azergues")
        tap(a, "Enregistrer")
        // Editing renames the ride in Léa's history, which holds a single record.
        until { s.group.history.all.single().name == "Monts d'Or et Azergues" }
        tap(a, "Marc"); tap(a, "Retirer de la sortie")
        // Kicking ends Marc's session on his next poll. b.removed then holds the name his phone
        // knew, which is "Monts d'Or", not the edited one.
        until { bTick() && b.session == null }
        assertEquals("Monts d'Or", b.removed)
        tap(a, "Quitter"); tap(a, "Quitter")
        assertNull(s.group.session)

        // Now Marc organises, and Léa joins from his invitation shared to the app.
        b.create("Beaujolais", "Marc", 8, ghost = false, route = null, startNow = true, startAt = null) { assertNull(it) }
        until { b.session != null }
        // Sharing plain text that contains a ride code to the activity is enough to show that
        // ride's invitation.
        ctl.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Rejoins ma sortie avec le code ${b.session!!.code}"))
        until { screen(a).any { it.startsWith("« Beaujolais », organisée par Marc\n") } }
        tap(a, "Rejoindre")
        until { s.group.members.singleOrNull()?.name == "Marc" }
        tap(a, "Quitter"); tap(a, "Quitter")

        // The created rides: the ended one, its detail, and its deletion from the server.
        tap(a, "Sorties créées")
        assertTrue(screen(a).contains("terminée"))
        tap(a, "Monts d'Or et Azergues")
        assertTrue(screen(a).any { it.endsWith("Terminée") })
        tap(a, "Supprimer"); tap(a, "Supprimer")
        until { s.group.history.all.isEmpty() }
        var gone: String? = null
        // Peeking at the deleted ride's code shows that the deletion reached the server, which
        // answers "sortie inconnue".
        b.peek(code) { _, e -> gone = e }
        until { gone != null }
        assertEquals("sortie inconnue", gone)
    }

    @Test fun j30RideEveNotifiesTheWeatherAndOpensTheGroupTab() {
        val ctl = Host.launch()
        val a = ctl.get()
        val s = a.service!!
        s.settings.riderName = "Léa"
        // Near the pole the eve always brings frost, whatever the season.
        s.traces.create("Banquise", listOf(GeoPoint(89.0, 10.0), GeoPoint(89.05, 12.0)))
        tap(a, "Groupe")
        tap(a, "Créer une sortie")
        type(a, "Nom (ex. Tour du Vercors)", "Banquise")
        tap(a, "Date prévue")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.apply { updateDate(year, month, dayOfMonth + 1) }
        tap(a, "OK"); tap(a, "OK")
        tap(a, "Parcours"); tap(a, "Banquise · ")
        tap(a, "Créer et inviter")
        val alarms = shadowOf(a.getSystemService(AlarmManager::class.java))
        // Creating a dated ride schedules an alarm for its eve; the test waits for it instead of
        // assuming it is synchronous.
        until { alarms.scheduledAlarms.isNotEmpty() }
        // Leaves the group tab, so that landing on GroupTab later can only come from the
        // notification.
        a.showTab(0)

        // Fires the scheduled alarm's PendingIntent at once instead of waiting for its time.
        alarms.scheduledAlarms.single().operation!!.send()
        val notes = shadowOf(a.getSystemService(NotificationManager::class.java))
        until { notes.allNotifications.any { it.channelId == "group" } }
        val n = notes.allNotifications.single { it.channelId == "group" }
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Demain, « Banquise » : "))
        // The collapsed text is only the first alert (rain or storm may come first at some hours).
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.contains("verglas possible"))
        // Replays the notification's content intent into the running activity, as a tap on the
        // notification would.
        ctl.newIntent(shadowOf(n.contentIntent).savedIntent)
        Host.idle()
        assertTrue(a.current is GroupTab)
    }

    @Test fun j31FriendsByCodeBothWaysAndInGroups() {
        val a = Host.launch().get()
        val s = a.service!!
        s.settings.riderName = "Léa"
        val marc = Cloud({ Host.server.url }, "phone-b")
        // Marc adds Léa from his own phone, by her friend code; her list fills only once the
        // friends screen has fetched it.
        marc.befriend(s.myFriendCode, "Marc")
        tap(a, "Groupe")
        tap(a, "Mes amis")
        until { s.contacts.friends.isNotEmpty() }
        // A friend code is derived from a device id, so each side's expected code can be computed
        // here.
        val marcCode = friendCodeOf("phone-b")
        assertTrue(screen(a).containsAll(listOf(s.myFriendCode, "Marc\n$marcCode")))

        // Lower case again, so codes must match regardless of case.
        type(a, "Code ami (8 caractères)", friendCodeOf("phone-c").lowercase())
        type(a, "Son nom", "Zoé")
        tap(a, "Ajouter")
        assertEquals(listOf("Marc", "Zoé"), s.contacts.friends.map { it.name })
        var asked = emptyList<Contact>()
        // `asked` is refreshed on every retry; adding Zoé by code leaves a request that phone-c
        // reads as Léa's contact.
        until { asked = Cloud({ Host.server.url }, "phone-c").incomingFriends(); asked.isNotEmpty() }
        assertEquals(listOf(Contact(s.myFriendCode, "Léa")), asked)

        tap(a, "Nouveau groupe")
        type(a, "Nom du groupe", "Les copains")
        tap(a, "Marc"); tap(a, "Enregistrer")
        // A group stores its members' friend codes, not their names.
        assertEquals(listOf(FriendGroup("Les copains", listOf(marcCode))), s.contacts.groups)
        assertTrue(screen(a).contains("Les copains"))
    }

    @Test fun j32ATraceSharedWithAFriendAndOneReceivedInTheInbox() {
        val a = Host.launch().get()
        val s = a.service!!
        s.settings.riderName = "Léa"
        val marc = Cloud({ Host.server.url }, "phone-b")
        s.contacts.add(Contact(friendCodeOf("phone-b"), "Marc"))
        s.traces.create("Col de la Luère", listOf(GeoPoint(45.75, 4.65), GeoPoint(45.76, 4.62)))
        tap(a, "Trajets")
        tap(a, "Traces · 1")
        tap(a, "Col de la Luère"); tap(a, "Partager")
        type(a, "Message (facultatif)", "Belle montée")
        tap(a, "Tous mes amis (1)")
        until { screen(a).contains("✓ Envoyée à 1 destinataire(s) (tous mes amis).") }
        // inbox returns pairs, and the second element is the received trace.
        val got = marc.inbox().single().second
        assertEquals(listOf("Col de la Luère", "Léa", s.myFriendCode, "Belle montée"), listOf(got.name, got.from, got.fromCode, got.note))

        val back = listOf(GeoPoint(44.38, 4.42), GeoPoint(44.33, 4.51))
        // Marc shares back a two-point trace to Léa's code alone, its length computed by lengthOf.
        marc.share(listOf(s.myFriendCode), SavedTrace("g", "Gorges de l'Ardèche", back, SavedTrace.lengthOf(back), 0), "Marc")
        // The inbox is read at most once a minute, and this cache outlives the app between tests.
        ReflectionHelpers.setStaticField(TracesPage::class.java, "inboxAt", 0L)
        a.closePage(); tap(a, "Roulés")
        until { screen(a).contains("Garder") }
        tap(a, "Garder")
        val kept = s.traces.all().single { it.name == "Gorges de l'Ardèche" }
        assertEquals(listOf("Marc", back), listOf(kept.from, kept.points))
        // Keeping the trace also clears it from Léa's inbox on the server.
        until { s.cloud.inbox().isEmpty() }
    }

    /**
     * Native graphics, so the JPEG written below really encodes and the decoded photo has a real
     * width.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun j33TipsWithAPhotoFromTheBoardHiddenAndRemoved() {
        val a = Host.launch().get()
        val s = a.service!!
        s.settings.riderName = "Léa"
        val marc = Cloud({ Host.server.url }, "phone-b")
        s.contacts.add(Contact(friendCodeOf("phone-b"), "Marc"))
        fun tip(text: String) = JSONObject().put("lat", 45.8).put("lon", 4.8).put("text", text).put("fromName", "Marc")
        // One tip sent to Léa, one on Marc's board from before she was his friend.
        marc.publishTip(listOf(s.myFriendCode), tip("Fontaine d'eau fraîche"))
        // No recipients: this tip goes only to Marc's board; its kind is the first TipKind's id.
        marc.publishTip(emptyList(), tip("Vue sur les Alpes").put("kind", TipKind.entries.first().id))
        Host.gps(a, 45.7640, 4.8357)
        tap(a, "Groupe"); tap(a, "Bons plans")
        val both = listOf("Vue sur les Alpes", "Fontaine d'eau fraîche")
        // filter keeps screen order, so the board tip must be listed before the tip sent to Léa.
        until { screen(a).filter { it in both } == both }
        tap(a, "Masquer"); tap(a, "Masquer")
        tap(a, "Effacer"); tap(a, "Effacer")
        until { s.tips.all.isEmpty() }
        // A hidden board tip stays out of the next synchronisations.
        a.closePage(); tap(a, "Bons plans")
        // Leaves time for a synchronisation, which must not bring back the hidden board tip.
        run(1_500)
        assertTrue(s.tips.all.isEmpty())

        // Léa's own tip, with a photo, for her friends present and to come.
        val photo = File(a.cacheDir, "myrtilles.jpg")
        // A 64 by 48 image, so the width read back from the server after the upload must be 64.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        tap(a, "Ajouter un bon plan ici")
        type(a, "Ce qu'il faut voir, faire ou goûter ici", "Tarte aux myrtilles")
        tap(a, "Ajouter une photo")
        // Answers the picker opened by "Ajouter une photo" with the file's uri.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        run(1_000)
        // The label counts one friend, Marc, the only contact.
        tap(a, "Partager avec mes amis (1)")
        until { s.tips.all.isNotEmpty() }
        val mine = s.tips.all.single()
        assertTrue(mine.mine && s.tips.photo(mine)!!.exists())
        val sent = marc.tips().getJSONObject(0)
        assertEquals("Tarte aux myrtilles", sent.getString("text"))
        assertEquals(64, marc.tipPhoto(sent.getString("id")).let { BitmapFactory.decodeByteArray(it, 0, it.size).width })
        // phone-c is no friend of Léa's, yet reading the board under her code finds the tip, which
        // is how friends to come see it.
        val later = Cloud({ Host.server.url }, "phone-c")
        assertEquals(1, later.board(listOf(s.myFriendCode)).length())
        until { screen(a).contains("Effacer") }
        tap(a, "Effacer"); tap(a, "Effacer")
        // Erasing removes the tip locally and from the board.
        until { s.tips.all.isEmpty() && later.board(listOf(s.myFriendCode)).length() == 0 }
    }

    /**
     * With the app's package instrumented, the app's own time reads follow
     * SystemClock.setCurrentTimeMillis below.
     */
    @Test @Config(instrumentedPackages = ["dev.ellenor.app"])
    fun j34ContestJoinedByCodePlannedValidatedAlertedRankedAndLeft() {
        val a = Host.launch().get()
        val s = a.service!!
        s.settings.riderName = "Léa"
        val day = 86_400_000L
        val hour = 3_600_000L
        // The contest starts 5 hours from now and runs 30 hours, covering days 1 and 2.
        val start = System.currentTimeMillis() + 5 * hour
        fun wp(n: Int, name: String, lat: Double, lon: Double) = JSONObject().put("n", n).put("name", name).put("lat", lat).put("lon", lon)
        // 30 hours (so two days) starting in five hours, the first day's window opening at the start;
        // the second day's waypoint is published the evening before.
        val code = Host.server.addContest(JSONObject().put("name", "Raid des Monts").put("organizer", "Moto-club")
            .put("startsAt", start).put("endsAt", start + 30 * hour).put("radius", 100).put("points", 10)
            .put("trace", JSONArray("[[45.76,4.83],[45.80,4.75],[45.76,4.62]]"))
            .put("waypoints", JSONArray().put(wp(1, "Croix de Montrottier", 45.80, 4.75))
                .put(wp(2, "Col de la Luère", 45.76, 4.62).put("required", true)).put(wp(3, "Lac", 45.70, 4.60).put("day", 2)))
            .put("publish", JSONArray().put(0).put(start + day / 2))
            .put("hours", JSONObject().put("windows", JSONArray().put(JSONArray().put(start).put(start + hour * 10)))))
        tap(a, "Moto"); tap(a, "Rejoindre une compétition")
        // An unknown code gives the "Introuvable" message first.
        type(a, "Code à 6 caractères", "ABC")
        tap(a, "Chercher")
        until { screen(a).contains("Introuvable : compétition inconnue") }
        fun join() {
            type(a, "Code à 6 caractères", code.lowercase())
            tap(a, "Chercher")
            until { screen(a).any { it.startsWith("« Raid des Monts », organisée par Moto-club") } }
            type(a, "Ton téléphone", "06 12 34 56 78")
            type(a, "Contact d'urgence : nom et téléphone", "Paul 06 98 76 54 32")
            (Host.find(Host.top(a)) { it is Spinner } as Spinner).setSelection(1)
            tap(a, "J'accepte de transmettre")
            tap(a, "S'inscrire")
            until { s.contest.session?.name == "Raid des Monts" }
        }
        join()
        // The registration is dropped on the server (left with its token elsewhere): the next
        // point is refused, the contest is removed from this phone and joined again.
        val first = s.contest.session!!
        // Another client leaves with the registration's id and token, so the server forgets the
        // rider while the phone still holds the session.
        Cloud({ Host.server.url }, "autre").call("POST", "/contests/$code/p/${first.id}/leave", JSONObject().put("token", first.token))
        // Moves the clock 16 s on, after which the app's next report gets the server's refusal.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 16_000)
        until { s.contest.lastError == "inscription inconnue" }
        tap(a, "Retirer la compétition de ce téléphone"); tap(a, "Retirer")
        until { s.contest.session == null }
        join()
        assertTrue(screen(a).toString(), screen(a).any { it.startsWith("Organisée par Moto-club · jour 1 sur 2") })
        // A GPX import for a day, cancelled, then an ordinary one: the day gets no variant.
        tap(a, "Importer un GPX")
        // A cancelled picker imports nothing; pickGpx opens it again for the real file.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_CANCELED, null)
        val gpx = File(a.cacheDir, "col.gpx").apply { writeText("""<gpx><trk><name>Col</name><trkseg>
            <trkpt lat="45.1650" lon="6.4290"/><trkpt lat="45.0642" lon="6.4078"/></trkseg></trk></gpx>""") }
        a.pickGpx()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        Host.idle()
        // An ordinary GPX import adds no variant for day 1.
        assertTrue(s.settings.contestVariants(code, 1).isEmpty())

        // The plan of the day, then the waypoint validated by riding through it.
        tap(a, "1 · Croix de Montrottier")
        val rider = { Host.server.contestRiders(code).getJSONObject(0) }
        // Choosing the waypoint posts the day's plan, which the server stores as the list [1].
        until { rider().getJSONObject("plans").optJSONObject("1")?.getJSONArray("waypoints")?.toString() == "[1]" }
        // Before the day's window (open from 2 h before it) the waypoint is not validated.
        repeat(3) { Host.gps(a, 45.80, 4.75); run(1_000) }
        assertTrue(s.contest.validated.isEmpty())
        // Now + 4 h is one hour before the start, inside the 2-hour lead, so the next fix counts.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + hour * 4)
        Host.gps(a, 45.80, 4.75)
        until { rider().getJSONArray("valid").length() == 1 }
        assertEquals("ok", rider().getJSONArray("valid").getJSONObject(0).getString("state"))

        // An alert to the organisers; its receipt brings their message and the results.
        Host.server.contestMessage(code, "Pluie au col, prudence")
        tap(a, "Prévenir l'organisation"); tap(a, "Besoin d'aide (blessé, bloqué)"); tap(a, "Envoyer")
        // 10 points come from the contest's "points" for the one validated waypoint.
        until { screen(a).containsAll(listOf("Pluie au col, prudence", "1er sur 1", "10 points · 1 waypoint compté")) }
        assertEquals("help", rider().getJSONArray("alerts").getJSONObject(0).getString("kind"))

        tap(a, "Quitter la compétition"); tap(a, "Quitter")
        until { s.contest.session == null }
        // Leaving also removes the rider from the contest on the server.
        assertEquals(0, Host.server.contestRiders(code).length())
    }
}
