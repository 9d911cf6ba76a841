package dev.ellenor.app.ui

import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import dev.ellenor.app.Carnet
import dev.ellenor.app.DayPhotos
import dev.ellenor.app.I18n
import dev.ellenor.app.Likes
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.TripBook
import dev.ellenor.app.TripEnricher
import dev.ellenor.app.TripExport
import dev.ellenor.app.TripVideos
import dev.ellenor.app.Trips
import dev.ellenor.app.YouTube
import dev.ellenor.app.link.Journal
import dev.ellenor.app.tr
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

// ---------------------------------------------------------------------------
// Le voyage : l'histoire, et tout ce qui la sert.
//
// Une seule page pour un seul voyage. On y lit le résumé, on y place les
// vidéos sur la trace, on y crée la page web, on envoie l'affiche, on
// corrige la composition.
//
// Le calcul lourd (lieux, cols, météo) se fait en arrière-plan : la page
// n'attend pas. Elle s'affiche tout de suite, et une carte de chargement
// montre où en est le calcul.
// ---------------------------------------------------------------------------

// `incomingYt` : une vidéo YouTube reçue de l'extérieur ; la page ouvre tout
// de suite son placement.
class TripPage(a: MainActivity, private val tripKey: String, private var incomingYt: String? = null) : Page(a) {
    private var status: TextView? = null
    private var pm: PhoneMap? = null
    // Partagés entre les pages : un calcul ou un envoi lancé continue quand on
    // quitte la page, et on le retrouve en revenant.
    companion object {
        /**
         * These maps outlive the page instance and are touched from worker threads. All three are
         * read and written only inside `synchronized(running)`, including `pubStep`, which has no
         * lock of its own.
         */
        private val running = mutableSetOf<String>()
        private val progressOf = mutableMapOf<String, TripEnricher.Progress>()
        private val pubStep = mutableMapOf<String, String>()  // avancée de la publication
    }
    private var loader: LinearLayout? = null
    private var loaderBar: ProgressBar? = null
    private var loaderStep: TextView? = null
    private var pubBtn: Button? = null
    private var paintPub: (() -> Unit)? = null
    private var paintLikes: (() -> Unit)? = null
    private var paintVideos: (() -> Unit)? = null
    private var repaintAll: (() -> Unit)? = null
    private var lastRepaint = 0L
    private var likesFetched = false
    /**
     * Read under the shared lock because the set is mutated from the enrichment thread.
     */
    private val enriching get() = synchronized(running) { runKey in running }
    // La clé du voyage trouvé, même si la page a été ouverte par un jour.
    private var runKey = tripKey
    private var photosAsked = false          // demande déjà lancée cette session
    private var loadingPhotos = false        // lecture de la galerie en cours
    private var photos = emptyMap<Carnet.Day, List<TripExport.PhotoOut>>()
    private var videos = emptyMap<Carnet.Day, List<TripVideos.Video>>()
    /**
     * Starts true so opening the page does not read the clipboard. The first read happens only
     * after focus is lost and then regained.
     */
    private var clipChecked = true // le presse-papiers n'est lu qu'au retour d'un autre écran
    /**
     * Only ids whose lookup returned a code are stored. Missing ids have no known problem, and
     * `ytProblem` returns null for them.
     */
    private val ytState = ConcurrentHashMap<String, Int>() // code HTTP des liens déjà collés
    private val ytChecking = Collections.synchronizedSet(mutableSetOf<String>())

    override fun onResume() { pm?.resume() }
    override fun onPause() { pm?.pause() }
    override fun onClose() { pm?.destroy(); pm = null }

    // La carte d'ensemble : tout le voyage, en un coup d'œil.
    // Sans gestes, elle ne gêne pas le défilement de la page.
    private fun tripMap(col: LinearLayout, trip: Trips.Trip) {
        // Any previous map from an earlier build is destroyed before a new one is made.
        pm?.destroy(); pm = null
        val first = trip.days.firstOrNull()?.points?.firstOrNull()?.geo ?: return
        val m = PhoneMap(a, CameraPosition.Builder().target(LatLng(first.lat, first.lon)).zoom(6.0).build())
        m.declareLine("trip-trace", "#FFB020", 4f)
        pm = m
        m.view.background = rounded(Ui.CARD, a.dp(18))
        m.view.clipToOutline = true
        col.addView(m.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(220))
            .apply { bottomMargin = a.dp(10) })
        Thread {
            // Tous les jours d'un coup, en une seule trace, allégée.
            val pts = trip.days.flatMap { TripExport.lighten(it.points.map { p -> p.geo }, 500) }
            a.runOnUiThread {
                // The map may have been replaced or destroyed by a rebuild while the trace was
                // being lightened. A result for a stale map is dropped, as is a trace with fewer
                // than two points, which cannot form a line.
                if (pm !== m || pts.size < 2) return@runOnUiThread
                m.line("trip-trace", pts)
                val fit = {
                    m.map?.uiSettings?.setAllGesturesEnabled(false)
                    m.fit(pts, a.dp(24))
                }
                // The style may not be loaded yet. In that case the fit waits for the ready
                // callback instead of running against a null map.
                if (m.map != null) fit() else m.onReady = fit
            }
        }.start()
    }

    /**
     * `tripKey` may also be the file name of one of the trip's days. The trip containing that day
     * is then used.
     */
    private fun trip(s: RideService) = s.trips().firstOrNull { it.key == tripKey }
        ?: s.trips().firstOrNull { t -> t.days.any { it.file.name == tripKey } }

    override fun build(col: LinearLayout) {
        val s = this.s ?: return
        val trip = trip(s) ?: run {
            header(col, tr("Voyage"))
            col.add(a.text(tr("Ce voyage n'existe plus."), 15f, Ui.MUTED))
            return
        }
        val meta = s.tripBook.meta(trip)
        runKey = trip.key
        header(col, tripTitle(trip, s))
        // One day shows the full date. Several days show, for example, "12 Jun → 15 Jun · 4
        // jours", with the first letter capitalised.
        val q = (if (trip.days.size == 1) longDay.format(Date(trip.start))
            else tr("%s → %s · %s jours", shortDay(trip.start), shortDay(trip.end), trip.days.size))
            .replaceFirstChar { it.uppercase() }
        col.add(a.text(q, 15f, Ui.MUTED), 12)

        // La carte de tout le voyage.
        tripMap(col, trip)

        // L'image de couverture, cachée tant qu'aucune n'est chargée.
        val cover = ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rounded(Ui.CARD, a.dp(18))
            clipToOutline = true
            visibility = View.GONE
        }
        (col.addView(cover, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(210))
            .apply { bottomMargin = a.dp(10) }))

        // Le résumé : km, dénivelé, pays, cols, et les photos quand il y en a.
        val dayStats = trip.days.map { s.carnet.stats(it) }
        val meters = dayStats.sumOf { it.meters.toDouble() }
        val climb = dayStats.sumOf { it.climb.toDouble() }
        val statsCard = LinearLayout(a)
        col.add(a.card(statsCard), 10)
        paintStats(statsCard, trip, s, meters, climb)

        // Le voyage : publié ou pas, l'action principale est juste en dessous.
        val published = meta.pubUrl != null
        val pubLabel = if (published) tr("Mettre à jour la page du voyage")
            else tr("Créer la page du voyage")
        val pub = a.button(pubLabel, true) { publish(s, trip) }
        (col.add(pub, 8))
        pubBtn = pub
        // L'avancée de la publication vit par voyage, comme le calcul des
        // lieux : on peut la voir même revenu sur la page.
        paintPub = {
            val step = synchronized(running) { pubStep[trip.key] }
            pubBtn?.isEnabled = step == null
            pubBtn?.text = step ?: pubLabel
        }
        paintPub?.invoke()
        // Les accès au voyage publié, sur une seule ligne.
        val access = mutableListOf<View>()
        if (published) {
            access += a.button(tr("Ouvrir")) {
                runCatching {
                    a.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(meta.pubUrl + (meta.pubToken?.let { "#k=" + Uri.encode(it) } ?: ""))))
                }
            }
            access += a.button(tr("Partager le lien")) { shareText(meta.pubUrl!!) }
        }
        access += a.button(tr("Partager l'affiche")) { poster(s, trip) }
        col.add(a.row(*access.toTypedArray()), 6)

        status = a.text("", 13f, Ui.MUTED)
        col.add(status!!, 14)

        // La carte de chargement : le calcul ne fige pas la page.
        val loadingCard = loaderCard()
        (col.add(loadingCard, 14))

        // Sans la permission, un bouton la demande ; la page se reconstruit
        // quand elle est accordée.
        if (!DayPhotos.granted(a)) {
            col.add(a.button(tr("Ajouter mes photos du voyage")) {
                photosAsked = true
                a.requestPermissions((DayPhotos.permissions + TripVideos.permissions).distinct().toTypedArray(), 2)
            }, 14)
        }

        // Les jours : touche pour ouvrir un jour ; appui long pour commencer
        // un nouveau voyage à partir de lui.
        col.add(a.section(tr("Jours")), 0)
        if (DayPhotos.granted(a)) col.add(a.text(tr("Touche un jour pour voir ses photos, en ajouter ou en retirer."), 13f, Ui.MUTED), 6)
        val daysBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        (col.add(daysBox, 0))
        paintDays(daysBox, trip, s)
        // Redessine résumé et jours pendant le calcul, sans reconstruire la page.
        repaintAll = {
            paintStats(statsCard, trip, s, meters, climb)
            paintDays(daysBox, trip, s)
        }
        if (trip.days.size > 1) col.add(a.text(tr("Appui long sur un jour pour commencer un nouveau voyage à partir de lui."),
            13f, Ui.MUTED), 12)

        // Les vidéos : elles restent sur YouTube, l'accès tient au lien.
        val videoBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        (col.add(videoBox, 0))
        paintVideos = { paintVideoBox(s, trip, videoBox) }
        paintVideoBox(s, trip, videoBox)
        // Vidéo entrante : on va à son placement.
        incomingYt?.also { incomingYt = null; videoBox.post { addExternal(s, trip, it) } }

        // Réglages : ce qui part sur la page, et la correction du carnet.
        col.add(a.section(tr("Page web")), 0)
        val settings = mutableListOf<View>(
            a.toggleRow(tr("Afficher ma position sur la page"),
                tr("Ta dernière position, envoyée à chaque mise à jour"),
                meta.showHere) { meta.showHere = it; s.tripBook.save() },
            a.toggleRow(tr("Joindre les photos"),
                tr("Réduites à 1600 px, sans leurs métadonnées"),
                meta.withPhotos) { meta.withPhotos = it; s.tripBook.save() },
            a.listRow(tr("Renommer le voyage"), meta.title ?: tr("Titre automatique")) {
                ask(tr("Nom du voyage"), tripTitle(trip, s)) { meta.title = it; s.tripBook.save(); a.rebuild() }
            })
        // Un voyage coupé en deux tronçons se recolle d'une touche.
        val first = trip.days.first().file.name
        // The option also appears when the first day is already a split or join point, not only
        // when another trip precedes this one.
        if (first in s.tripBook.splits || first in s.tripBook.joins || isAfterAnother(s, trip)) {
            settings += a.listRow(tr("Rattacher au voyage précédent")) {
                // This mirrors the long-press split. It removes a forced split and forces a join,
                // then closes the page because this trip's key no longer matches.
                s.tripBook.splits.remove(first)
                s.tripBook.joins.add(first)
                s.tripBook.save(); a.closePage()
            }
        }
        col.add(a.listGroup(*settings.toTypedArray()), 0)

        // Les j'aime : on le voit quand on publie, pas avant.
        val likesBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // The box is attached only for a published trip. `paintLikesBox` also returns early
        // without a page id.
        if (published) (col.add(likesBox, 0))
        paintLikes = { paintLikesBox(s, trip, meta, likesBox) }

        if (published) {
            val del = a.button(tr("Supprimer la page du voyage")) { unpublish(s, meta) }
            del.setTextColor(Ui.RED_SOFT)
            col.add(del, 8)
        }
        // Supprimer le trajet lui-même : une page publiée doit d'abord être retirée.
        val drop = a.button(tr("Supprimer ce trajet")) { deleteTrip(s, trip, published) }
        drop.setTextColor(Ui.RED_SOFT)
        col.add(drop, 8)

        // Bas de page : les attributions des données de lieux et de météo.
        col.add(a.text(tr("Lieux et cols © contributeurs OpenStreetMap (ODbL) · météo passée Open-Meteo (CC BY 4.0)."), 12f, Ui.MUTED), 8)

        // Lecture de la galerie puis calcul des lieux, hors du fil de l'interface.
        loadingPhotos = true
        paintLoader()
        Thread {
            // Gallery reading and enrichment run one after the other on the same worker thread.
            // The UI update is posted first, so photos appear before the slower calculation
            // starts.
            val ph = TripPhotos.load(a, trip, s.tripBook)
            // A failure reading one day's videos gives that day an empty list instead of aborting
            // the whole load.
            val vids = trip.days.associateWith { try { TripVideos.load(a, it) } catch (_: Throwable) { emptyList() } }
            val cov = TripPhotos.cover(trip, ph, meta.cover)
            val coverBmp = cov?.let { TripPhotos.bitmap(a, it.photo.uri, 1200) }
            a.runOnUiThread {
                loadingPhotos = false
                paintLoader()
                photos = ph
                videos = vids
                paintStats(statsCard, trip, s, meters, climb) // les photos entrent dans le résumé
                paintVideos?.invoke()
                paintLikes?.invoke()
                if (coverBmp != null) { cover.setImageBitmap(coverBmp); cover.visibility = View.VISIBLE }
            }
            // `enrich` blocks this worker thread until done. The callback runs on the UI thread
            // through `refresh` inside `enrich`.
            enrich(s, trip, ph, vids) { paintStats(statsCard, trip, s, meters, climb); paintDays(daysBox, trip, s) }
        }.start()
    }

    // Le résumé du voyage : les chiffres de la route, puis pays, cols, photos.
    // Dessiné à part pour être actualisé quand un calcul en arrière-plan ajoute un chiffre.
    private fun paintStats(box: LinearLayout, trip: Trips.Trip, s: RideService, meters: Double, climb: Double) {
        box.removeAllViews()
        // L'enrichissement est relu à chaque passe.
        val countries = trip.days.flatMap { d -> TripExport.countries(d, photos[d].orEmpty().map { it.photo }, s.enricher) }.distinct()
        val passes = trip.days.sumOf { d -> s.enricher.passesOf(d)?.size ?: 0 }
        val nPhotos = photos.values.sumOf { it.size }
        val items = mutableListOf(
            kmShort(meters) to "km",
            "%,d".format(I18n.locale, climb.toInt()) to "m D+",
            (if (countries.isEmpty()) "–" else countries.size.toString()) + (if (enriching) "…" else "") to "pays",
            passes.toString() to if (passes > 1) "cols" else "col")
        if (nPhotos > 0) items += nPhotos.toString() to "photos"
        items.forEach { (v, l) -> box.addView(a.stat(v, l, 20f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    // Les jours du voyage : touche pour les ouvrir, appui long pour commencer
    // un nouveau voyage. Dessinée à part pour être refaite pendant le calcul.
    private fun paintDays(box: LinearLayout, trip: Trips.Trip, s: RideService) {
        box.removeAllViews()
        val rows = trip.days.mapIndexed { i, d -> dayRow(s, trip, d, i) }
        box.addView(a.listGroup(*rows.toTypedArray()))
    }

    private val loaderStepDefault get() = if (loadingPhotos) tr("Lecture des photos de la galerie…") else tr("Préparation…")

    override fun refresh() {
        super.refresh()
        // Either permission is enough to rebuild, because the gallery and video sections each
        // check their own permission.
        if (photosAsked && (DayPhotos.granted(a) || TripVideos.granted(a))) {
            photosAsked = false
            a.rebuild()
        }
        // Le presse-papiers n'est relu qu'au retour du focus.
        if (!a.hasWindowFocus()) {
            clipChecked = false
        } else if (!clipChecked) {
            clipChecked = true
            this.s?.let { clipboardLink(it) }
        }
        val now = System.currentTimeMillis()
        // Same four-second throttle as inside `enrich`, so polling refreshes do not rebuild the
        // summary and day rows on every tick.
        if (enriching && now - lastRepaint > 4_000L) {
            lastRepaint = now
            repaintAll?.invoke()
        }
        paintLoader()
        paintPub?.invoke()
    }

    // Vrai si un autre voyage précède celui-ci dans la liste.
    private fun isAfterAnother(s: RideService, trip: Trips.Trip): Boolean =
        s.trips().indexOfFirst { it.key == trip.key } > 0

    private fun dayRow(s: RideService, trip: Trips.Trip, d: Carnet.Day, i: Int): View {
        val e = s.enricher
        val stats = s.carnet.stats(d)
        val from = e.place(d.points.first().geo)
        val to = e.place(d.points.last().geo)
        val title = "J${i + 1} · " + TripExport.dayTitle(d, i + 1, from, to)
        val flags = TripExport.countries(d, photos[d].orEmpty().map { it.photo }, e).joinToString("") { Trips.flag(it) }
        val passes = e.passesOf(d).orEmpty().take(2).joinToString(", ") { p ->
            p.name + (p.ele?.let { " ${"%,d".format(I18n.locale, it)} m" } ?: "") }
        val sub = listOf(shortDay(d.start), "${kmShort(stats.meters)} km", flags, passes)
            .filter { it.isNotEmpty() }.joinToString(" · ")
        val row = a.listRow(title, sub) {
            a.openPage(CarnetDayPage(a, d, i + 1))
        }
        // Appui long : le voyage se coupe avant ce jour.
        if (i > 0) row.setOnLongClickListener {
            Dlg(a).setMessage(tr("Commencer un nouveau voyage le %s ?", shortDay(d.start)))
                .setPositiveButton(tr("Nouveau voyage")) { _, _ ->
                    s.tripBook.joins.remove(d.file.name)
                    s.tripBook.splits.add(d.file.name)
                    s.tripBook.save(); a.rebuild()
                }.setNegativeButton(tr("Annuler"), null).show()
            true
        }
        return row
    }

    // Les calculs qui vont chercher plus loin (lieux précis, cols, météo),
    // sans bloquer la page, un seul à la fois par voyage. Quand on revient
    // ici en cours de calcul, la carte de chargement retrouve où il en est.
    private fun enrich(s: RideService, trip: Trips.Trip, ph: Map<Carnet.Day, List<TripExport.PhotoOut>>,
                       vids: Map<Carnet.Day, List<TripVideos.Video>>, refresh: () -> Unit) {
        // Les photos et vidéos entrent dans le calcul du jour.
        val photosForPlacement = trip.days.associateWith { d ->
            ph[d].orEmpty().map { it.photo } +
                (vids[d].orEmpty() + extrasOf(s, d).map { x -> TripVideos.fromExtra(x, d) }).map {
                    DayPhotos.Photo(it.uri, it.takenAt, it.point, it.fromMeta, null) } }
        // Nothing is left to compute, so the running flag is never set and the loader stays
        // hidden.
        if (s.enricher.missing(trip, photosForPlacement) == 0) return
        // Only one enrichment runs per trip: `add` returns false when the key is already present,
        // so a second caller returns without touching the progress map.
        synchronized(running) { if (!running.add(trip.key)) return }
        var lastPaint = 0L
        try {
            s.enricher.enrich(trip, photosForPlacement) { p ->
                synchronized(running) { progressOf[trip.key] = p }
                // La barre avance à chaque place ; la page, elle, se redessine
                // au plus toutes les quatre secondes.
                val now = System.currentTimeMillis()
                // `lastPaint` is local to this run. The progress bar updates on every callback,
                // but summary and days repaint at most once per four seconds.
                val repaint = now - lastPaint > 4_000L
                if (repaint) lastPaint = now
                a.runOnUiThread { paintLoader(); if (repaint) refresh() }
            }
        } finally {
            // In `finally` so that a failing enrichment still clears the running flag and its
            // progress. Otherwise the loader card would stay visible and a later visit could never
            // start the calculation again.
            synchronized(running) { running.remove(trip.key); progressOf.remove(trip.key) }
        }
        // Reached only when `enrich` returns normally. A thrown error skips the success message
        // and leaves the thread.
        a.runOnUiThread { paintLoader(); status?.text = tr("Lieux, cols et météo à jour."); refresh() }
    }

    // L'avancée de la publication : stockée par voyage, lue par le bouton de la page.
    private fun pubProgress(key: String, step: String?) {
        // Stored under the shared lock, then the button is repainted on the UI thread.
        synchronized(running) { if (step == null) pubStep.remove(key) else pubStep[key] = step }
        a.runOnUiThread { paintPub?.invoke() }
    }

    // Publier, c'est une action : si la page existe déjà, pas de question.
    private fun publish(s: RideService, trip: Trips.Trip) {
        if (!s.cloud.enabled) { toast(a, tr("Serveur non configuré (Réglages › Appli › Serveur et développeur)")); return }
        // Un seul envoi à la fois par voyage.
        if (synchronized(running) { trip.key in pubStep }) return
        val meta = s.tripBook.meta(trip)
        // Used only for the confirmation text. It is 0 when photos are not attached.
        val nPhotos = if (meta.withPhotos) photos.values.sumOf { it.size } else 0
        val incl = listOfNotNull(tr("la trace"), tr("les notes"),
            nPhotos.takeIf { it > 0 }?.let { "$it photo" + (if (it > 1) "s" else "") }).joinToString(", ")
        fun go() {
            // Captured before the thread starts so the result goes to the status view that existed
            // when publishing began, even if a rebuild replaces `status`.
            val statusView = status
            statusView?.text = ""
            pubProgress(trip.key, tr("Préparation de la page…"))
            Thread {
                val r = runCatching {
                    // Sans « Joindre les photos », aucune photo ne part.
                    val ph = if (meta.withPhotos) photos else emptyMap()
                    val coverId = TripPhotos.cover(trip, ph, meta.cover)?.id
                    // Les vidéos qui ont un lien YouTube vont sur la page.
                    val vids = trip.days.associateWith { d ->
                        (videos[d].orEmpty().mapNotNull { x ->
                            s.tripBook.videos[x.uri]?.let { TripExport.VideoOut(x, TripVideos.id(x), it) } } +
                            extrasOf(s, d).map { x ->
                                val video = TripVideos.fromExtra(x, d)
                                TripExport.VideoOut(video, TripVideos.id(video), x.yt, x.title) }) }
                    val json = TripExport.build(tripTitle(trip, s), trip, ph, s.carnet, s.enricher, coverId, vids)
                    if (meta.showHere) {
                        // Une position de plus de trente minutes ne compte plus :
                        // on prend alors le dernier point du voyage.
                        val fix = s.controller.state.fix
                            ?.takeIf { System.currentTimeMillis() - it.timeMillis < 30 * 60_000 }
                        val last = trip.days.last().points.lastOrNull()
                        val p = fix?.point ?: last?.geo
                        // Position and time come from the same source, either the recent fix or
                        // the last point, never one from each.
                        val at = fix?.timeMillis ?: last?.t
                        if (p != null && at != null)
                            json.put("here", TripExport.here(p, at,
                                s.enricher.place(p)?.name))
                    }
                    pubProgress(trip.key, tr("Envoi de la page…"))
                    val (url, id, token) = s.cloud.publishTrip(json, meta.pubId, meta.pubToken)
                    // A different page id means a new page on the server, so the record of
                    // already-uploaded photos no longer applies.
                    if (id != meta.pubId) meta.uploaded.clear() // voyage recréé : tout à renvoyer
                    meta.pubId = id; meta.pubToken = token; meta.pubUrl = url
                    meta.pubAt = System.currentTimeMillis()
                    s.tripBook.save()
                    Likes.schedule(a)
                    // Rattache la page au compte, s'il y en a un.
                    if (s.settings.accountToken.isNotEmpty())
                        // A failed account claim is swallowed. The page is already published and
                        // the publish does not fail because of it.
                        runCatching { s.cloud.claimTrip(s.settings.accountToken, id, token) }
                    // Les photos, une par une : une nouvelle publication ne
                    // renverra que les manquantes.
                    val all = (ph.values.flatten().map { it.id to
                            { TripPhotos.jpeg(a, it.photo.uri) } } +
                        // Les vidéos envoient leur vignette.
                        vids.values.flatten().map { it.id to
                            { TripVideos.thumbJpeg(a, it.video.uri) } })
                    // Ce que la page a vraiment, plutôt que ce que la fiche
                    // croit : photo perdue côté serveur, on la renvoie.
                    val onCloud = runCatching { s.cloud.tripPhotos(id, token) }
                        .getOrDefault(meta.uploaded)
                    val todo = all.filterNot { it.first in onCloud }
                    var failed = 0
                    todo.forEachIndexed { i, (photoId, jpeg) ->
                        pubProgress(trip.key, tr("Envoi des photos · %s sur %s…", i + 1, todo.size))
                        val sent = runCatching {
                            val bytes = jpeg() ?: error(tr("photo illisible"))
                            s.cloud.uploadTripPhoto(id, token, photoId, bytes)
                        }
                        sent.exceptionOrNull()?.let { Journal.log("carnet : photo non envoyée (${it.message})") }
                        // Saved after every successful photo, so an interrupted run resumes with
                        // only the photos not yet sent. Failures are counted and reported rather
                        // than aborting the whole upload.
                        if (sent.isSuccess) { meta.uploaded.add(photoId); s.tripBook.save() } else failed++
                    }
                    // The step is cleared before the rebuild so the new button is enabled and
                    // shows its normal label.
                    pubProgress(trip.key, null)
                    a.runOnUiThread {
                        statusView?.text = if (failed == 0) tr("Page à jour.")
                            else tr("Page à jour ; %s photo%s à renvoyer (relancer « Mettre à jour »).", failed, if (failed > 1) "s" else "")
                        shareText(url)
                        a.rebuild()
                    }
                }
                // Any exception before the photo loop, such as the page upload, ends up here. The
                // step is cleared so the button becomes usable again.
                r.onFailure { e ->
                    pubProgress(trip.key, null)
                    a.runOnUiThread { statusView?.text = tr("Publication impossible : %s", e.message) }
                }
            }.start()
        }
        // An existing page is updated without confirmation. Only the first creation asks, listing
        // what becomes visible through the link.
        if (meta.pubUrl != null) go() else
            Dlg(a).setTitle(tr("Page du voyage"))
                .setMessage(tr("Toute personne qui a le lien verra %s. ", incl) +
                    tr("La page se met à jour à la même adresse, et tu pourras la retirer."))
                .setPositiveButton(tr("Créer la page")) { _, _ -> go() }
                .setNegativeButton(tr("Annuler"), null).show()
    }

    // Une page publiée doit être retirée avant de supprimer le trajet.
    private fun deleteTrip(s: RideService, trip: Trips.Trip, published: Boolean) {
        if (published) {
            Dlg(a).setTitle(tr("Supprime d'abord sa page"))
                .setMessage(tr("Ce trajet a une page web en ligne : supprime-la d'abord (bouton « Supprimer la page du voyage »)."))
                .setPositiveButton("OK", null).show()
            return
        }
        val n = trip.days.size
        Dlg(a).setTitle(tr("Supprimer ce trajet ?"))
            .setMessage(tr("%s quitte%s le carnet : points, pauses et notes. Les photos du téléphone ne sont pas touchées. Impossible d'annuler.",
                if (n > 1) tr("Ses %s jours", n) else tr("Sa journée"), if (n > 1) "nt" else ""))
            .setPositiveButton(tr("Supprimer")) { _, _ ->
                s.carnet.deleteRange(trip.start, trip.end)
                toast(a, tr("Trajet supprimé"))
                a.closePage()
            }.setNegativeButton(tr("Annuler"), null).show()
    }

    private fun unpublish(s: RideService, meta: TripBook.Meta) {
        // Both id and token are needed to remove the page. Without either, nothing happens.
        val id = meta.pubId ?: return
        val token = meta.pubToken ?: return
        Dlg(a).setTitle(tr("Supprimer la page du voyage ?"))
            .setMessage(tr("La page et ses photos sont effacées du serveur, et le lien ne fonctionnera plus. ") +
                tr("Le voyage reste dans ton carnet : tu pourras recréer une page, à une nouvelle adresse. ") +
                tr("Les vidéos restent sur ton compte YouTube."))
            .setPositiveButton(tr("Supprimer")) { _, _ ->
                s.cloud.async(tr("retrait de la page")) {
                    s.cloud.unpublishCarnet(id, token)
                    // The local link is cleared only after the server call has returned.
                    meta.pubId = null; meta.pubToken = null; meta.pubUrl = null
                    meta.uploaded.clear()
                    s.tripBook.save()
                    a.runOnUiThread { toast(a, tr("Page supprimée")); a.rebuild() }
                }
            }.setNegativeButton(tr("Garder"), null).show()
    }

    private fun shareText(url: String) {
        a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url), tr("Partager le voyage")))
    }

    private fun poster(s: RideService, trip: Trips.Trip) {
        status?.text = tr("Création de l'affiche…")
        Thread {
            val cover = TripPhotos.cover(trip, photos, s.tripBook.meta(trip).cover)
                ?.let { TripPhotos.bitmap(a, it.photo.uri, 1400) }
            val bmp = TripPoster.render(a, s, trip, cover, photos)
            val uri = runCatching { TripPoster.save(a, bmp, tripTitle(trip, s)) }.getOrNull()
            a.runOnUiThread {
                if (uri == null) { status?.text = tr("Affiche impossible à enregistrer."); return@runOnUiThread }
                status?.text = tr("Affiche enregistrée dans Images › {app}.")
                a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), tr("Partager l'affiche")))
            }
        }.start()
    }

    private fun ask(title: String, value: String, onOk: (String) -> Unit) {
        val input = EditText(a).apply { setText(value) }
        Dlg(a).setTitle(title).setView(a.padded(input))
            .setPositiveButton("OK") { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(onOk) }
            .setNegativeButton(tr("Annuler"), null).show()
    }

    // ---- Vidéos : sur la page du voyage. Elles restent sur YouTube :
    // l'appli les repère dans la galerie et place chacune sur la trace.

    // Problème détecté sur un lien déjà collé, pour que la carte de la vidéo
    // le dise sans qu'il faille ouvrir la page dans un navigateur.
    private fun ytProblem(id: String): String? = when (ytState[id]) {
        404 -> tr("⚠ Introuvable sur YouTube : l'envoi n'est pas allé au bout, ou la vidéo a été supprimée. Renvoie-la.")
        401, 403 -> tr("⚠ Vidéo privée sur YouTube : passe-la en « Non répertoriée » pour qu'elle se lise sur la page.")
        else -> null
    }

    // L'état de chaque lien posé, lu en arrière-plan une fois par lien.
    private fun checkYouTube(ids: Collection<String>) {
        // `ytChecking.add` acts as an atomic claim, so two paints never query the same id twice.
        // Ids stay in the set, so an id whose status lookup returned null is not retried on this
        // page.
        val todo = ids.filter { !ytState.containsKey(it) && ytChecking.add(it) }
        if (todo.isEmpty()) return
        Thread {
            var changed = false
            todo.forEach { id ->
                TripVideos.youtubeStatus(id)?.let { code ->
                    ytState[id] = code
                    // Only non-200 codes change what a card shows, so a fully healthy batch causes
                    // no repaint.
                    if (code != 200) changed = true
                }
            }
            if (changed) a.runOnUiThread { paintVideos?.invoke() }
        }.start()
    }

    private fun paintVideoBox(s: RideService, trip: Trips.Trip, box: LinearLayout) {
        box.removeAllViews()
        box.add(a.section(tr("Vidéos")), 0)
        // Les vidéos ajoutées par lien passent les premières : elles ne
        // dépendent pas de la galerie.
        trip.days.forEachIndexed { i, d ->
            extrasOf(s, d).forEach { x ->
                box.add(extraCard(s, trip, d, i, x, box), 10) } }
        // On relit chaque état en arrière-plan : la carte annonce les vidéos
        // introuvables sans avoir à ouvrir la page.
        checkYouTube(trip.days.flatMap { d -> extrasOf(s, d).map { it.yt } })
        box.add(a.button(tr("Ajouter une vidéo déjà sur YouTube")) { addExternal(s, trip, YouTube.idFrom(clipText())) }, 12)
        if (!TripVideos.granted(a)) {
            box.add(a.text(tr("Tes vidéos du voyage peuvent apparaître sur la page, au bon endroit de la trace."),
                14f, Ui.MUTED), 8)
            box.add(a.button(tr("Afficher mes vidéos du voyage")) {
                photosAsked = true
                a.requestPermissions(TripVideos.permissions.toTypedArray(), 2)
            }, 14)
            return
        }
        // Puis les vidéos du téléphone, jour par jour.
        val all = trip.days.flatMapIndexed { i, d -> videos[d].orEmpty().map { Triple(i, d, it) } }
        if (all.isEmpty()) {
            // An empty list while the gallery is still being read shows a reading message, not "no
            // videos".
            box.add(a.text(if (loadingPhotos) tr("Lecture de la galerie…") else tr("Aucune vidéo dans la galerie du téléphone pour ces dates."),
                14f, Ui.MUTED), 14)
            return
        }
        // Le bloc d'explication n'apparaît qu'avec les vidéos qu'il décrit.
        val linked = all.count { (_, _, v) -> v.uri in s.tripBook.videos }
        box.add(a.text(
            tr("Les vidéos restent sur ton compte YouTube, en « non répertoriée » : seules les personnes qui ont le lien de la page les voient. ") +
                tr("{app} place le lecteur au bon endroit. Il faut un compte YouTube et l'appli YouTube.") +
                (if (linked > 0) tr(" %s sur %s prête%s pour la page.", linked, all.size, if (linked > 1) "s" else "") else ""),
            14f, Ui.MUTED), 10)
        // La vidéo qui attend encore son lien YouTube.
        val pendingUri = s.tripBook.pendingVideo()
        // Les liens déjà posés sont vérifiés en arrière-plan.
        checkYouTube(all.mapNotNull { (_, _, v) -> s.tripBook.videos[v.uri] })
        all.forEach { (i, d, v) ->
            box.add(videoCard(s, d, i, v, s.tripBook.videos[v.uri],
                pendingUri == v.uri, box, trip), 10) }
        // Marge en bas, comme sur les autres listes de la page.
        box.add(View(a), 6)
    }

    private val clockFmt = SimpleDateFormat("HH:mm", I18n.locale)

    // La carte d'une vidéo de la galerie : vignette, infos et actions.
    private fun videoCard(s: RideService, d: Carnet.Day, i: Int, v: TripVideos.Video,
                          yt: String?, justPending: Boolean, box: LinearLayout, trip: Trips.Trip): View {
        // Vignette tirée de la galerie.
        val thumb = ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // Vignette et icône de lecture : un toucher dessus ouvre la vidéo
        // dans le lecteur vidéo du téléphone.
        val cover = FrameLayout(a).apply {
            background = rounded(Ui.CARD_HI, a.dp(10)); clipToOutline = true
            layoutParams = LinearLayout.LayoutParams(a.dp(112), a.dp(84))
                .apply { rightMargin = a.dp(12) }
            addView(thumb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val playIcon = TextView(a).apply { text = "▶"; textSize = 18f; setTextColor(Ui.ACCENT)
                gravity = Gravity.CENTER
                background = rounded(0xb30d0f11.toInt(), a.dp(20), a.dp(2),
                    Ui.ACCENT) } // anneau de la couleur d'accent
            addView(playIcon, FrameLayout.LayoutParams(a.dp(40), a.dp(40), Gravity.CENTER))
            contentDescription = tr("Regarder la vidéo")
            setOnClickListener { play(v) }
        }
        Thread {
            val bmp = runCatching { a.contentResolver
                .loadThumbnail(Uri.parse(v.uri), Size(a.dp(96), a.dp(96)), null) }.getOrNull()
            a.runOnUiThread { if (bmp != null) thumb.setImageBitmap(bmp) }
        }.start()
        // Whole seconds, shown as m:ss. Example: 125,000 ms → 125 → "2:05".
        val s2 = v.durationMs / 1000
        val place = v.point?.let { s.enricher.place(it)?.name }
        val info = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // `clockFmt` is a `SimpleDateFormat`, which is not thread-safe. It is used here only on
        // the UI thread.
        info.addView(a.text("J${i + 1} · ${clockFmt.format(Date(v.takenAt))} · ${s2 / 60}:${"%02d".format(s2 % 60)}", 16f, bold = true))
        info.addView(a.text(listOfNotNull(place,
            if (v.fromMeta) tr("position de la vidéo") else tr("placée d'après l'heure")).joinToString(" · "), 13f, Ui.MUTED))
        val problem = yt?.let { ytProblem(it) }
        // Precedence: a detected problem, then an existing link, then the pending prompt, then the
        // default text.
        val note = problem
            ?: yt?.let { tr("✓ Sur la page · youtu.be/%s", it) }
            ?: if (justPending) tr("En attente du lien : dans YouTube, touche Partager › {app}, ou copie le lien et reviens ici.")
               else tr("Pas encore sur YouTube")
        info.addView(a.text(note, 13f,
            if (problem != null) Ui.RED_SOFT else if (yt != null) Ui.GREEN
                else if (justPending) Ui.ACCENT else Ui.MUTED))
        val card = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        card.addView(cover)
        card.addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        card.setOnClickListener { play(v) }
        info.addView(a.text(tr("Toucher pour regarder"), 12f, Ui.MUTED))
        val actions = if (problem != null) {
            // Vidéo introuvable ou privée : on repart de zéro.
            a.row(
                a.button(tr("Renvoyer sur YouTube"), true) {
                    // The stale link is dropped before sending again, so the card shows the normal
                    // state when it repaints.
                    s.tripBook.videos.remove(v.uri); s.tripBook.save(); sendToYouTube(s, v, box, trip) },
                a.button(tr("Coller le lien")) {
                    s.tripBook.videos.remove(v.uri); pasteLink(s, v, box, trip) })
        }
        else if (yt != null) {
            a.row(
                a.button(tr("Voir sur YouTube")) {
                    runCatching { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(YouTube.url(yt)))) } },
                a.button(tr("Retirer")) { s.tripBook.videos.remove(v.uri); s.tripBook.save(); paintVideoBox(s, trip, box) })
        } else a.row(
            a.button(if (justPending) tr("Renvoyer") else tr("Envoyer sur YouTube"), !justPending) {
                sendToYouTube(s, v, box, trip) },
            a.button(tr("Coller le lien"), justPending) { pasteLink(s, v, box, trip) })
        (actions.layoutParams as? LinearLayout.LayoutParams)?.topMargin = a.dp(10)
        actions.setPadding(0, a.dp(10), 0, 0)
        return a.card(card, actions)
    }

    // ---- Vidéos déjà sur YouTube : elles restent chez elles, la carte ne
    // fait que les raconter au bon moment de la trace.

    private fun extrasOf(s: RideService, d: Carnet.Day): List<TripBook.Extra> =
        s.tripBook.extras.filter { it.day == d.file.name }

    private fun paintLikesBox(s: RideService, trip: Trips.Trip, meta: TripBook.Meta, box: LinearLayout) {
        val pubId = meta.pubId ?: return
        // Les cœurs sont relus du serveur une fois par passage sur la page.
        if (!likesFetched) {
            // Set before the thread starts. The repaint from that thread then draws from local
            // counts without triggering another fetch.
            likesFetched = true
            Thread {
                runCatching { Likes.refresh(a, s.cloud, pubId) }
                Likes.seen(a, pubId)
                a.runOnUiThread { paintLikes?.invoke() }
            }.start()
        }
        box.removeAllViews()
        val counts = Likes.counts(a, pubId)
        val total = counts.values.sum()
        box.add(a.section("Cœurs"), 0)
        if (total == 0) {
            box.add(a.text(tr("Pas encore de cœur. Les visiteurs en mettent sous les photos de la page."),
                14f, Ui.MUTED), 10)
            return
        }
        // Identifiant publié → adresse locale, pour retrouver la vignette.
        val photoUris = photos.values.flatten().associate { it.id to it.photo.uri }
        val videoUris = videos.values.flatten().associate { TripVideos.id(it) to it.uri }
        val extraUris = trip.days.flatMap { d -> extrasOf(s, d).map { TripVideos.fromExtra(it, d) } }
            .associate { TripVideos.id(it) to it.uri }
        val uris = photoUris + videoUris + extraUris
        // `counts.size` is the number of liked items, which can include videos, although the label
        // says photos.
        box.add(a.text(tr("♥ %s cœur%s sur %s photo%s", total, if (total > 1) "s" else "", counts.size,
            if (counts.size <= 1) "" else "s"), 16f, Ui.TEXT), 6)
        val strip = LinearLayout(a)
        val scroll = HorizontalScrollView(a)
        scroll.isHorizontalScrollBarEnabled = false
        scroll.addView(strip)
        box.add(scroll, 10)
        // Les plus aimées d'abord.
        for ((key, n) in counts.entries.sortedByDescending { it.value }.take(12)) {
            // Hearts on media no longer found on the phone, or never linked here, get no tile.
            val uri = uris[key] ?: continue
            val img = ImageView(a).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = rounded(Ui.CARD_HI, a.dp(10))
                clipToOutline = true
            }
            val badge = TextView(a).apply {
                text = "♥ $n"
                textSize = 12f
                setTextColor(0xffffffff.toInt())
                setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(2))
                background = rounded(0x99000000.toInt(), a.dp(10))
            }
            val tile = FrameLayout(a)
            tile.addView(img, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            tile.addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
                .apply { setMargins(0, 0, a.dp(5), a.dp(5)) })
            strip.addView(tile, LinearLayout.LayoutParams(a.dp(96), a.dp(96)).apply { rightMargin = a.dp(8) })
            Thread {
                // `yt:` URIs are link-only videos, whose thumbnail comes from `TripVideos` rather
                // than the content resolver.
                val bmp = if (uri.startsWith("yt:")) TripVideos.thumbJpeg(a, uri)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    else runCatching { a.contentResolver.loadThumbnail(Uri.parse(uri), Size(a.dp(96), a.dp(96)), null) }.getOrNull()
                if (bmp != null) a.runOnUiThread { img.setImageBitmap(bmp) }
            }.start()
        }
    }

    private fun extraCard(s: RideService, trip: Trips.Trip, d: Carnet.Day, i: Int,
                          x: TripBook.Extra, box: LinearLayout): View {
        val thumb = ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rounded(Ui.CARD_HI, a.dp(10)); clipToOutline = true
            layoutParams = LinearLayout.LayoutParams(a.dp(112), a.dp(84))
                .apply { rightMargin = a.dp(12) }
        }
        // Si la miniature ne charge pas, la vignette reste grise.
        Thread {
            val bmp = TripVideos.youtubeThumb(x.yt)
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            a.runOnUiThread { if (bmp != null) thumb.setImageBitmap(bmp) }
        }.start()
        val info = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        info.addView(a.text("J${i + 1} · ${clockFmt.format(Date(x.t))}", 16f, bold = true))
        info.addView(a.text(x.title ?: tr("Vidéo YouTube"), 13f, Ui.TEXT))
        val problem = ytProblem(x.yt)
        info.addView(a.text(problem ?: tr("✓ Sur la page · ajoutée par son lien"), 13f,
            if (problem != null) Ui.RED_SOFT else Ui.GREEN))
        val card = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        card.addView(thumb); card.addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val actions = a.row(
            a.button(tr("Changer le moment")) {
                askMoment(s, trip, d, x.t) { x.t = it; s.tripBook.save(); paintVideoBox(s, trip, box) } },
            a.button(tr("Retirer")) {
                s.tripBook.extras.remove(x); s.tripBook.save(); paintVideoBox(s, trip, box) })
        actions.setPadding(0, a.dp(10), 0, 0)
        return a.card(card, actions)
    }

    // Lien YouTube → choix du jour → heure : on dit sur quelle portion de la
    // trace placer la vidéo. Le lien connu, s'il y en a un, est prérempli.
    private fun addExternal(s: RideService, trip: Trips.Trip, prefill: String?) {
        val input = EditText(a).apply {
            hint = "https://youtu.be/…"
            prefill?.let { setText(YouTube.url(it)) }
            setSingleLine(true)
        }
        Dlg(a).setTitle(tr("Lien de la vidéo YouTube"))
            .setMessage(tr("Dans YouTube : Partager › Copier le lien, puis colle-le ici."))
            .setView(a.padded(input))
            .setPositiveButton(tr("Suivant")) { _, _ ->
                val id = YouTube.idFrom(input.text.toString())
                if (id == null) toast(a, tr("Ce n'est pas un lien de vidéo YouTube"))
                else if (s.tripBook.extras.any { it.yt == id } || id in s.tripBook.videos.values)
                    toast(a, tr("Cette vidéo est déjà dans le carnet"))
                else chooseDay(s, trip, id)
            }.setNegativeButton(tr("Annuler"), null).show()
    }

    private fun chooseDay(s: RideService, trip: Trips.Trip, id: String) {
        val names = trip.days.mapIndexed { i, d ->
            "J${i + 1} · ${shortDay(d.start)} · " + TripExport.dayTitle(d, i + 1,
                s.enricher.place(d.points.first().geo),
                s.enricher.place(d.points.last().geo))
        }
        Dlg(a).setTitle(tr("Quel jour a-t-elle été filmée ?"))
            .setItems(names.toTypedArray()) { _, which ->
                val d = trip.days[which]
                // Par défaut, le milieu de la journée roulée.
                askMoment(s, trip, d, (d.points.first().t + d.points.last().t) / 2) { t ->
                    val extra = TripBook.Extra(id, d.file.name, t)
                    s.tripBook.extras.add(extra)
                    s.tripBook.save(); paintVideos?.invoke()
                    toast(a, tr("Vidéo ajoutée. Elle sera sur la page à la prochaine mise à jour."))
                    // Le titre de la vidéo, lu en arrière-plan.
                    Thread {
                        // The extra is already saved without a title. If the lookup returns
                        // nothing, the card keeps its generic label.
                        TripVideos.youtubeTitle(id)?.let { title ->
                            extra.title = title
                            s.tripBook.save()
                            a.runOnUiThread { paintVideos?.invoke() }
                        }
                    }.start()
                }
            }.setNegativeButton(tr("Annuler"), null).show()
    }

    // Réglage de l'heure de la vidéo : le sélecteur système.
    private fun askMoment(s: RideService, trip: Trips.Trip, d: Carnet.Day,
                          t: Long, onOk: (Long) -> Unit) {
        val cal = Calendar.getInstance().apply { timeInMillis = t }
        val picker = TimePickerDialog(a, { _, h, m ->
            val at = Calendar.getInstance().apply {
                // The date comes from the day's start and the time from the picker. Seconds are
                // zeroed, and milliseconds keep whatever `d.start` had.
                timeInMillis = d.start
                set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0)
                // Si la journée roulée dure encore vingt-quatre heures après
                // l'heure choisie, celle-ci tombe le lendemain.
                if (timeInMillis + 86_400_000L <= d.points.last().t) add(Calendar.DATE, 1)
            }
            onOk(at.timeInMillis)
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true)
        picker.setTitle(tr("À quel moment ? (départ %s, arrivée %s)",
            clockFmt.format(Date(d.points.first().t)), clockFmt.format(Date(d.points.last().t))))
        picker.show()
    }

    private fun play(v: TripVideos.Video) {
        try {
            a.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(v.uri), "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            toast(a, tr("Aucun lecteur vidéo sur ce téléphone"))
        }
    }

    private fun sendToYouTube(s: RideService, v: TripVideos.Video, box: LinearLayout, trip: Trips.Trip) {
        // Envoi lourd : un mot de prudence sur les données mobiles.
        val cm = a.getSystemService(ConnectivityManager::class.java)
        // Integer megabytes: 250_000_000 bytes shows 250, and anything under 1,000,000 bytes shows
        // 0.
        val mb = v.bytes / 1_000_000
        Dlg(a).setTitle(tr("Envoyer sur YouTube"))
            .setMessage(tr("1. Dans YouTube, choisis Visibilité « Non répertoriée ». Sinon la vidéo sera publique et trouvable par tous.\n\n") +
                tr("2. Une fois la vidéo envoyée, touche Partager › {app}. Ou copie le lien et reviens : {app} le récupère tout seul.") +
                (if (cm?.isActiveNetworkMetered == true)
                    tr("\n\nVous êtes sur les données mobiles : la vidéo pèse %s Mo. Mieux vaut attendre le Wi-Fi.", mb) else ""))
            .setPositiveButton(tr("Ouvrir YouTube")) { _, _ ->
                s.tripBook.pending = v.uri; s.tripBook.pendingAt = System.currentTimeMillis()
                s.tripBook.save()
                val send = Intent(Intent.ACTION_SEND).setType("video/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse(v.uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // L'appli YouTube si elle est là, sinon tous les partages.
                try {
                    // `setPackage` makes `startActivity` throw `ActivityNotFoundException` when
                    // the YouTube app is absent, which triggers the general chooser fallback.
                    a.startActivity(Intent(send).setPackage("com.google.android.youtube"))
                } catch (e: ActivityNotFoundException) {
                    toast(a, tr("Appli YouTube introuvable : choisis où envoyer la vidéo"))
                    a.startActivity(Intent.createChooser(send, tr("Envoyer la vidéo")))
                }
                paintVideoBox(s, trip, box)
            }.setNegativeButton(tr("Annuler"), null).show()
    }

    // Le texte du presse-papiers, ou null.
    private fun clipText(): String? = runCatching {
        a.getSystemService(ClipboardManager::class.java)
            ?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(a)?.toString()
    }.getOrNull()

    private fun pasteLink(s: RideService, v: TripVideos.Video, box: LinearLayout, trip: Trips.Trip) {
        val id = YouTube.idFrom(clipText())
        if (id == null) {
            toast(a, tr("Aucun lien YouTube copié. Dans YouTube : Partager › Copier le lien."))
            return
        }
        // Un lien ne va pas à deux vidéos.
        if (s.tripBook.videos.any { it.value == id && it.key != v.uri }) {
            toast(a, tr("Ce lien est déjà celui d'une autre vidéo."))
            return
        }
        s.tripBook.videos[v.uri] = id
        // Pasting by hand also clears the pending marker when it pointed at this video.
        if (s.tripBook.pending == v.uri) s.tripBook.pending = null
        s.tripBook.save()
        toast(a, tr("Lien YouTube ajouté"))
        paintVideoBox(s, trip, box)
    }

    // Au retour dans l'appli, une vidéo en attente prend le lien du presse-papiers.
    private fun clipboardLink(s: RideService) {
        // Does nothing unless a video is waiting for its link. `attach` returning null means no
        // video took the id, so no toast is shown.
        if (s.tripBook.pendingVideo() == null) return
        val id = YouTube.idFrom(clipText()) ?: return
        if (s.tripBook.attach(id) != null) {
            toast(a, tr("Lien YouTube ajouté à la vidéo"))
            paintVideos?.invoke()
        }
    }

    // La carte de chargement : l'étape et l'avancée du calcul en arrière-plan.
    private fun loaderCard(): View {
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            progressTintList = ColorStateList.valueOf(Ui.ACCENT)
            indeterminateTintList = ColorStateList.valueOf(Ui.ACCENT)
            progressBackgroundTintList = ColorStateList.valueOf(Ui.CARD_HI)
        }
        val step = a.text("", 14f, Ui.MUTED)
        val box = a.card(
            a.text(tr("Le voyage se complète"), 16f, bold = true),
            step, bar,
            a.text(tr("Tu peux parcourir le voyage pendant ce temps."),
                13f, Ui.MUTED))
        bar.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(8))
            .apply { topMargin = a.dp(10); bottomMargin = a.dp(8) }
        step.setPadding(0, a.dp(4), 0, 0)
        loader = box; loaderStep = step; loaderBar = bar
        // Cachée au départ : paintLoader la montre tant qu'il reste à charger.
        box.visibility = View.GONE
        return box
    }

    // La carte reste affichée tant que le voyage n'a pas tout dit : photos
    // lues et calculs finis.
    private fun paintLoader() {
        val box = loader ?: return
        val p = synchronized(running) { progressOf[runKey] }
        // The card stays visible while either the gallery read or the enrichment is still going.
        val busy = loadingPhotos || enriching  // ce qui se passe encore : photos ou calculs
        box.visibility = if (busy) View.VISIBLE else View.GONE
        if (!busy) return  // prête : plus de barre
        val bar = loaderBar ?: return
        // A total of zero means the step count is unknown. The bar stays indeterminate instead of
        // having a max of 0.
        if (p != null && p.total != 0) {
            bar.isIndeterminate = false; bar.max = p.total; bar.progress = p.done
            loaderStep?.text = p.step
        } else {
            bar.isIndeterminate = true
            loaderStep?.text = loaderStepDefault
        }
    }
}
