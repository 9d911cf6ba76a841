package dev.ellenor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.net.Network
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.provider.MediaStore
import android.telecom.TelecomManager
import dev.ellenor.app.link.CaptureWriter
import dev.ellenor.app.link.ElleNor
import dev.ellenor.app.link.Journal
import dev.ellenor.app.link.LinkState
import dev.ellenor.app.link.VideoStreamer
import dev.ellenor.app.module.CockpitModules
import dev.ellenor.app.module.ModuleCockpit
import dev.ellenor.app.module.ModuleHost
import dev.ellenor.app.module.ModuleManifest
import dev.ellenor.app.module.ModuleRide
import dev.ellenor.app.module.ModuleScreen
import dev.ellenor.protocol.JoystickCommand
import java.io.File
import java.net.InetAddress
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le service qui porte la sortie, écran éteint comme allumé : GPS, contrôleur, écrans de la moto,
 * voix, nuage, alertes. Démarré par [start] puis lié ([LocalBinder]) par l'appli et la voiture.
 */
class RideService : Service(), ElleNor.Listener, ModuleCockpit.Host {

    inner class LocalBinder : Binder() {
        val service: RideService get() = this@RideService
    }

    private val binder = LocalBinder()
    private val main = Handler(Looper.getMainLooper())
    /** Network and disk work, off the main thread, one job at a time. */
    private val work = Executors.newSingleThreadExecutor { Thread(it, "ride-work") }
    /** Routing on its own thread, so a long BRouter call never delays the other jobs. */
    private val routing = Executors.newSingleThreadExecutor { Thread(it, "ride-route") }

    lateinit var settings: Settings; private set
    lateinit var controller: RideController; private set
    lateinit var announcer: Announcer; private set
    lateinit var carnet: Carnet; private set
    lateinit var cloud: Cloud; private set
    lateinit var group: GroupManager; private set
    lateinit var contest: ContestManager; private set
    lateinit var live: LiveShare; private set
    lateinit var contacts: Contacts; private set
    lateinit var tips: TipBook; private set
    lateinit var traces: TraceStore; private set
    lateinit var tripBook: TripBook; private set
    lateinit var enricher: TripEnricher; private set
    lateinit var favorites: Favorites; private set
    lateinit var recents: Recents; private set
    lateinit var offline: OfflineMaps; private set
    lateinit var fuel: FuelGauge; private set
    lateinit var garage: Garage; private set
    lateinit var crash: CrashGuard; private set
    lateinit var link: ElleNor; private set
    var relief: ContourTiles? = null; private set
    private val bmwTft = lazy { BmwTft(this) }
    /** Le TFT des BMW, piloté tant que l'écran choisi est BMW. */
    val bmw by bmwTft

    /** Appelés après chaque image calculée (la voiture redessine alors). */
    val frameListeners: MutableCollection<() -> Unit> = java.util.concurrent.CopyOnWriteArrayList()
    /** L'appli est à l'écran : alertes discrètes. */
    var uiVisible = false
    /** Coupure du GPS simulée (page développeur). */
    var gpsCut = false
    /** Page de découverte des boutons ouverte : les appuis ne commandent rien. */
    var discovery = false
    var rawJoystickListener: ((Int) -> Unit)? = null
    /** L'écran piloté par un module, quand c'est un module qui le pilote. */
    var moduleScreen: ModuleScreen? = null; private set
    /** Détail du dernier état du lien avec l'écran. */
    var linkDetail = ""; private set
    /** Dernière phrase annoncée, pour le diagnostic. */
    val lastSpoken: String get() = announcer.lastSpoken
    /** Position approximative (dernière connue du téléphone) quand aucun fix n'arrive. */
    @Volatile var approxPoint: GeoPoint? = null; private set
    /** Pente la plus forte sur le tracé devant, en texte ; null si rien de notable. */
    @Volatile var slopeAhead: String? = null; private set
    /** Dernière image envoyée à l'écran de la moto. */
    @Volatile var frame: Bitmap? = null; private set
    /** Image rendue pour l'aperçu du téléphone quand aucun écran ne reçoit d'images. */
    @Volatile var phoneFrame: Bitmap? = null; private set
    /** L'aperçu montre un exemple en roulant (pas de position). */
    var showingSample = false; private set
    /** Guidage interrompu à reprendre : (nom de la destination, étapes puis destination). */
    var resumable: Pair<String, List<Place>>? = null; private set
    /** Sortie terminée, en attente de la page de fin de trajet. */
    var rideEnd: RideEnd.Trip? = null; private set
    val myFriendCode: String get() = friendCodeOf(settings.deviceId)

    /** Mode démonstration : trajet simulé sur la boucle des Monts d'Or. */
    var simulate: Boolean
        get() = settings.simulate
        set(v) { settings.simulate = v; makeController() }

    private val gps = PhoneGps()
    private var gpsOn = false
    private var lastState = DashState()
    private val renderer by lazy { renderer(DashRenderer.WIDTH, DashRenderer.HEIGHT) }
    private val preview by lazy { renderer(DashRenderer.WIDTH, DashRenderer.HEIGHT) }
    private var dashMap: MapSource? = null
    private var streamer: VideoStreamer? = null
    private val cockpits = HashMap<String, ModuleCockpit>()
    /** The module cockpit drawn on the bike's screen, around the guidance. */
    private var onBike: ModuleCockpit? = null
    private var arrived = false
    private var rerouting = false
    private var lastHazardSync = 0L
    private var lastLimitAt = 0L
    private var freeSpeedLimit: Int? = null
    private var lastRainAt = 0L
    private var rainIn: Int? = null
    private var lastSlopeAt = 0L
    private var lastEndCheck = 0L
    private val efforts = ConcurrentHashMap<String, Effort.Stats>()
    private val rideprefs by lazy { getSharedPreferences("ellenor_ride", Context.MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        Journal.init(this)
        CaptureWriter.init(this)
        settings = Settings(this)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, tr("Sortie en cours"), NotificationManager.IMPORTANCE_LOW))
        // RideEve posts the ride-eve weather here.
        nm.createNotificationChannel(NotificationChannel("group", tr("Sorties de groupe"), NotificationManager.IMPORTANCE_DEFAULT))
        foreground()

        carnet = Carnet(File(filesDir, "carnet"))
        cloud = Cloud({ settings.serverUrl }, settings.deviceId)
        contacts = Contacts(this)
        tips = TipBook(File(filesDir, "tips"))
        traces = TraceStore(File(filesDir, "traces"))
        tripBook = TripBook(File(filesDir, "trips.json"))
        enricher = TripEnricher(File(filesDir, "enrich.json"))
        // Gzipped TSVs named .gzip, which the packager stores as they are (a .gz it would unpack).
        enricher.catalog = lazy { PassCatalog.read(assets.open("places/cols.tsv.gzip")) }
        Routing.offlinePlaces = lazy {
            OfflinePlaces.read(assets.open("places/communes.tsv.gzip"), assets.open("places/cols.tsv.gzip"), assets.open("places/sites.tsv.gzip"))
        }
        favorites = Favorites(this)
        recents = Recents(this)
        offline = OfflineMaps(this)
        relief = runCatching { ContourTiles(this) }.getOrNull()
        fuel = FuelGauge.load(this)
        garage = Garage.load(this, settings, fuel)
        live = LiveShare(this, cloud)
        group = GroupManager(this, cloud) { main.post(it) }
        makeController()
        announcer = Announcer(this, settings) { controller }
        contest = ContestManager(this, cloud, settings, announcer::say) { main.post(it) }
        contest.traces = traces
        group.onUpdate = {
            if (group.session == null) controller.clearGroup() else controller.setGroup(group.friends(), group.regroup)
        }
        group.onFriendHelp = { m ->
            val here = controller.state.fix?.point
            announcer.on(RideEvent.FriendHelp(m.name, m.help?.kind ?: "", m.help?.point?.let { p -> here?.let { Geo.distance(it, p) } }))
        }
        group.onHelpNews = { announcer.on(RideEvent.HelpNews(it)) }
        crash = CrashGuard(this, announcer::say, ::crashSpot) { live.url?.takeIf { live.active } }
        link = ElleNor(this, this)

        runCatching { Brouter.init(this) }.onFailure { Journal.log("BRouter : ${it.message}") }
        Routing.closures = { controller.state.hazards.filter { it.type == HazardType.CLOSED }.map { it.point } }
        Routing.offroadNow = { controller.state.profile == Profile.OFFROAD }
        resumable = loadResumable()
        work.execute { loadZones() }
        // Until the phone knows better: where the logbook last saw us.
        approxPoint = carnet.days.lastOrNull()?.points?.lastOrNull()?.geo
        startGps()
        if (settings.reLink && settings.autoConnect && !settings.unpaired) connect()
        main.post(loop)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The crash notification's « Je vais bien ».
        if (intent?.action == CRASH_OK) crash.cancel()
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        main.removeCallbacks(loop)
        (getSystemService(LocationManager::class.java))?.removeUpdates(gps)
        crash.release()
        disconnect()
        stopStreamer()
        if (bmwTft.isInitialized()) bmw.stop()
        cockpits.values.forEach { it.destroy() }
        saveFuel(); saveGarage()
        work.shutdown(); routing.shutdown()
        super.onDestroy()
    }

    // ───── GPS ─────

    /** Le GPS du téléphone : la dernière position, tant qu'elle est fraîche. */
    private inner class PhoneGps : FixSource, LocationListener {
        @Volatile var last: Fix? = null
        @Volatile var receivedAt = 0L

        override fun current(nowMillis: Long): Fix? =
            last?.takeIf { nowMillis - receivedAt < FRESH_MS }?.ahead(nowMillis)

        override fun onLocationChanged(l: Location) {
            receivedAt = System.currentTimeMillis()
            last = Fix(GeoPoint(l.latitude, l.longitude), l.bearing, l.speed,
                if (l.hasAltitude()) l.altitude else null, receivedAt, if (l.hasAccuracy()) l.accuracy else null)
        }
    }

    private fun startGps() {
        if (gpsOn || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val lm = getSystemService(LocationManager::class.java) ?: return
        gpsOn = runCatching {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gps, Looper.getMainLooper())
        }.isSuccess
        foreground()
        lm.allProviders.firstNotNullOfOrNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            ?.let { approxPoint = GeoPoint(it.latitude, it.longitude) }
    }

    /** Le contrôleur sur le GPS, ou sur le trajet simulé en mode démonstration. */
    private fun makeController() {
        val old = if (::controller.isInitialized) controller else null
        val sim = if (settings.simulate) SimulatedRide(DEMO_ROAD_LOOP, DEMO_SPEED_MS) else null
        val source = object : FixSource {
            override fun current(nowMillis: Long) = if (gpsCut) null else (sim ?: gps).current(nowMillis)
        }
        // A demo ride's own route is not carried into a real ride.
        val c = RideController(source, carnet.takeIf { sim == null }, sim ?: old?.route?.takeIf { it !is SimulatedRide })
        c.onEvent = { announcer.on(it) }
        c.onFeedback = ::feedback
        c.onKeyFrame = { streamer?.requestKeyFrame() }
        c.approx = { approxPoint }
        c.onHazardShared = { h ->
            if (cloud.enabled) cloud.report(h) { id, cell -> main.post { controller.setRemote(h.id, id, cell) } }
        }
        c.onHazardVote = { h, still -> if (cloud.enabled) cloud.vote(h, still) }
        c.zones = old?.zones ?: emptyList()
        if (sim != null) {
            // Two friends further along the loop and two reports ahead of them.
            c.addSimulatedFriend(tr("Ami %s", 1), SimulatedRide(DEMO_ROAD_LOOP, DEMO_SPEED_MS, 900.0))
            c.addSimulatedFriend(tr("Ami %s", 2), SimulatedRide(DEMO_ROAD_LOOP, DEMO_SPEED_MS * 0.9f, 2_500.0))
            c.addForeignHazard(HazardType.GRAVEL, sim.positionAt(1_600.0).first, Hazard.ANONYMOUS)
            c.addForeignHazard(HazardType.ROADWORKS, sim.positionAt(4_200.0).first, Hazard.ANONYMOUS)
        }
        controller = c
    }

    private fun crashSpot(): CrashSpot? {
        val f = controller.state.fix?.takeIf { !controller.state.gpsLost }
        if (f != null) return CrashSpot(f.point, f.timeMillis, f.accuracy, false, f.bearing, f.altitude)
        return (controller.state.fix?.point ?: approxPoint)?.let { CrashSpot(it, controller.state.fix?.timeMillis, null, true, null, null) }
    }

    // ───── La boucle ─────

    private val loop = object : Runnable {
        override fun run() {
            runCatching { step(System.currentTimeMillis()) }.onFailure { Journal.log("boucle : $it") }
            main.postDelayed(this, if (streamer != null || moduleScreen?.wantsFrames == true) FRAME_MS else TICK_MS)
        }
    }

    private fun step(now: Long) {
        startGps()
        val audio = getSystemService(AudioManager::class.java)
        controller.inCall = audio?.mode == AudioManager.MODE_IN_CALL || audio?.mode == AudioManager.MODE_IN_COMMUNICATION
        controller.dayKm = settings.dayKm
        controller.returnByTrack = settings.returnByTrack
        val st = controller.tick(now)
        val fix = st.fix?.takeIf { !st.gpsLost }
        if (fix != null) {
            when (fuel.add(fix)) {
                FuelGauge.Alert.LOW -> announcer.say(Level.N2, tr("Autonomie faible : %s kilomètres", fuel.rangeKm.toInt()))
                FuelGauge.Alert.RESERVE -> announcer.say(Level.N1, tr("Réserve : %s kilomètres", fuel.rangeKm.toInt()), true)
                null -> Unit
            }
            crash.onSpeed(now, fix.speed)
        }
        group.tick(fix, now)
        // Outside the day's window no waypoint is validated; the state still goes to the server.
        contest.tick(fix?.takeIf { contest.open(now) }, now)
        live.tick(fix, now)
        guide(st, fix, now)
        if (now - lastHazardSync > HAZARD_SYNC_MS && (fix ?: approxPoint) != null) syncHazardsNow()
        if (now - lastEndCheck > END_CHECK_MS) checkRideEnd(now)
        lastState = decorate(st)
        moduleScreen?.tick()
        cockpits.values.forEach { it.tick() }
        render(now)
        if (settings.bmwTft) bmw.update(lastState, (controller.route as? OsrmRoute)?.destinationName, now)
        frameListeners.forEach { it() }
    }

    /** Ce que seul le service sait : limitation hors tracé, pluie, compétition, pente, serre-file. */
    private fun decorate(st: DashState): DashState {
        val c = contest.takeIf { it.active }
        return st.copy(
            freeSpeedLimit = freeSpeedLimit,
            rainIn = rainIn,
            contest = c?.next(st.fix?.point)?.let { wp -> "WP ${wp.n}" + (c.nextDistance?.let { " · " + formatDistance(it) } ?: "") },
            contestOff = c?.offTrack,
            slopeAhead = slopeAhead,
            sweeperGap = sweeperGap(st)?.takeIf { it >= 1_000 }?.let { tr("Serre-file ") + formatDistance(it) },
        )
    }

    /** L'état courant complété, pour la voiture. */
    fun carState(): DashState = lastState

    /** Distance au serre-file du groupe ; null sans serre-file ou sans position. */
    fun sweeperGap(st: DashState): Double? {
        val me = st.fix?.point ?: return null
        return st.friends.firstOrNull { it.role == "sweeper" }?.let { Geo.distance(me, it.point) }
    }

    /** Reroute, arrivée, et les données lentes : limitation devant, pluie, pente. */
    private fun guide(st: DashState, fix: Fix?, now: Long) {
        val route = controller.route as? OsrmRoute
        val g = st.guidance
        if (route != null && st.target == Target.Route && g != null && fix != null) {
            if (!arrived && g.metersRemaining < ARRIVED_M) {
                arrived = true
                announcer.say(Level.N1, tr("Vous êtes arrivé"))
                clearRoute()
                return
            }
            if (route.needsReroute(now) && !rerouting) {
                announcer.say(Level.MANEUVER, tr("Recalcul de l'itinéraire"))
                replan(route.stops.filter { Stops.project(route.polyline, OsrmRoute.cumulative(route.polyline), it.point).first > route.lastAlong } +
                    Place(route.destinationName, route.destination)) { err -> if (err != null) Journal.log("reroute : $err") }
            }
            if (now - lastRainAt > RAIN_MS && cloud.enabled) {
                lastRainAt = now
                work.execute {
                    val r = runCatching { Weather.rainAhead(Weather.fetchAhead(settings.serverUrl, route, route.lastAlong, now), now) }.getOrNull()
                    main.post {
                        if (r != null && r != rainIn) announcer.on(RideEvent.RainAhead(r))
                        rainIn = r
                    }
                }
            }
            if (now - lastSlopeAt > SLOPE_MS) {
                lastSlopeAt = now
                val tiles = relief
                if (tiles != null) work.execute {
                    val s = runCatching { Effort.steepestAhead(route.polyline, fix.point, tiles::elevationAt) }.getOrNull()
                    slopeAhead = s?.takeIf { abs(it.first) >= STEEP }?.let { (slope, at) ->
                        tr("%s %% dans %s", (slope * 100).roundToInt(), formatDistance(at))
                    }
                }
            }
        } else if (route == null) rainIn = null
        // Off the guided route, the local engine reads the limit 80 m ahead.
        if (fix != null && g?.speedLimit == null && now - lastLimitAt > LIMIT_MS) {
            lastLimitAt = now
            routing.execute { freeSpeedLimit = runCatching { Brouter.limitAhead(fix.point, fix.bearing) }.getOrNull() }
        }
    }

    // ───── Images ─────

    private fun renderer(w: Int, h: Int) = DashRenderer(w, h,
        runCatching { resources.getFont(R.font.barlowcondensed_semibold) }.getOrNull(),
        runCatching { resources.getFont(R.font.barlow_medium) }.getOrNull())

    private fun render(now: Long) {
        val s = streamer
        val m = moduleScreen?.takeIf { it.wantsFrames }
        if (s != null || m != null) {
            renderer.safeZone = settings.safeZone
            renderer.round = settings.roundDash
            val map = dashMap
            renderer.cameraFor(lastState)?.let { map?.request(it) }
            val out = renderer.render(lastState, map?.latest, frame)
            frame = out
            val shown = bikeCockpit()?.compose(out) ?: out
            if (m != null) m.push(shown)
            else runCatching { s!!.push(shown) }.onFailure { Journal.log("vidéo : $it"); stopStreamer() }
            phoneFrame = null
            showingSample = false
        } else if (uiVisible) {
            // No screen takes frames: the phone preview, or a sample ride while nothing moves.
            showingSample = lastState.fix == null
            val st = if (showingSample) sample.tick(now) else lastState
            phoneFrame = preview.render(st, null, phoneFrame)
        }
    }

    private val sample by lazy {
        val ride = SimulatedRide(DEMO_ROAD_LOOP, DEMO_SPEED_MS, 1_500.0)
        RideController(ride, null, ride)
    }

    private fun stopStreamer() {
        streamer?.let { runCatching { it.stop() } }
        streamer = null
        dashMap?.close(); dashMap = null
        onBike?.let { it.detachBike(); releaseCockpit(it.pkg.manifest.id) }
        onBike = null
    }

    /** Le cockpit en module choisi pour l'écran de la moto (réglage bikeCockpit), son affichage attaché. */
    private fun bikeCockpit(): ModuleCockpit? {
        val id = settings.bikeCockpit
        val c = if (id.isEmpty()) null else cockpits[id] ?: CockpitModules.available(this, settings.moduleDev)
            .firstOrNull { it.pkg.manifest.id == id && it.pkg.manifest.cockpit?.bike != null }?.let { cockpit(it) }
        if (c !== onBike) {
            onBike?.let { it.detachBike(); releaseCockpit(it.pkg.manifest.id) }
            onBike = c
            runCatching { c?.attachBike(DashRenderer.WIDTH, DashRenderer.HEIGHT) }.onFailure { Journal.log("cockpit sur la moto : $it") }
        }
        return c
    }

    /** Le cockpit en module d'une entrée : un seul par module, gardé tant qu'un affichage le montre. */
    fun cockpit(e: CockpitModules.Entry): ModuleCockpit =
        cockpits.getOrPut(e.pkg.manifest.id) { ModuleCockpit(this, e.pkg, e.granted, this) }

    fun releaseCockpit(id: String) {
        cockpits[id]?.takeIf { it.idle }?.let { it.destroy(); cockpits.remove(id) }
    }

    override fun command(cmd: JoystickCommand) = onCommand(cmd)

    override fun log(line: String) = Journal.log("cockpit : $line")

    override fun report(type: String): Boolean {
        val at = controller.state.fix?.takeIf { !controller.state.gpsLost }?.point ?: return false
        controller.reportAt(HazardType.valueOf(type), at)
        return true
    }

    override fun ride(granted: Set<ModuleManifest.Permission>): JSONObject =
        ModuleRide.json(lastState, granted, System.currentTimeMillis(), link.state == LinkState.CONNECTED,
            ModuleRide.Extras(fuelRangeKm = fuel.rangeKm, inCall = controller.inCall, bike = moduleScreen?.bikeData))

    override fun say(text: String) = announcer.say(Level.N2, text)

    // ───── Lien avec l'écran ─────

    /** Se connecte à l'écran choisi : par son module s'il en a un, sinon par le lien natif, avec le Wi-Fi des réglages. */
    fun connect() {
        moduleScreen?.stop()
        moduleScreen = ModuleScreen.pilot(this)
        moduleScreen?.let { link.disconnect(); it.start(); return }
        if (settings.ssid.isBlank()) return
        link.connect(settings.ssid, settings.password, settings.wpa3)
    }

    fun disconnect() {
        moduleScreen?.stop()
        moduleScreen = null
        link.disconnect()
        stopStreamer()
    }

    /** Change d'écran : la marque, et le module pour un écran piloté par un module. */
    fun chooseScreen(brand: DashBrand, moduleId: String = "") {
        settings.brand = brand
        settings.screenModule = if (brand == DashBrand.MODULE) moduleId else ""
        disconnect()
        if (brand != DashBrand.BMW && bmwTft.isInitialized()) bmw.stop()
        if (settings.reLink && !settings.unpaired) connect()
    }

    override fun onState(state: LinkState, detail: String) {
        main.post {
            linkDetail = detail
            if (state == LinkState.CONNECTED) controller.onReconnected()
            if (state == LinkState.OFFLINE || state == LinkState.LOST) stopStreamer()
            getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification(state.label))
        }
    }

    override fun onJoystick(command: JoystickCommand) {
        main.post {
            if (discovery) return@post
            // During a crash countdown any handlebar button cancels it, and does nothing else.
            if (crash.counting) { crash.cancel(); return@post }
            onCommand(command)
            // The module cockpit on the phone's screen hears the handlebar too.
            cockpits.values.forEach { if (it.view != null) it.button(command.name) }
        }
    }

    override fun onRawJoystick(code: Int) {
        main.post { rawJoystickListener?.invoke(code) }
    }

    override fun onNetwork(network: Network, dashAddress: InetAddress) {
        main.post {
            stopStreamer()
            streamer = runCatching {
                // The native link takes the built-in driver's settings (kbit/s); the old driver keeps the defaults.
                val v = ModuleScreen.tripper(this).manifest.let { it.settingValues(ModuleHost.storedSettings(this, it.id)) }
                (if (settings.tripperBuiltIn) VideoStreamer(network, dashAddress, port = settings.dashVideoPort)
                else VideoStreamer(network, dashAddress, fps = v.getInt("fps"), bitrate = v.getInt("bitrate") * 1024,
                    port = settings.dashVideoPort)).also { it.start() }
            }.onFailure { Journal.log("vidéo impossible : $it") }.getOrNull()
            if (streamer != null) dashMap = runCatching { MapSource(this, DashRenderer.WIDTH, DashRenderer.HEIGHT) }.getOrNull()
        }
    }

    override fun onPaired() {
        main.post {
            val paired = garage.onPaired(BikeLink.of(settings), settings.bikeForReports.take(2).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { tr("Ma moto") })
            garage.linkedBike = when (paired) {
                is Garage.Paired.Created -> paired.bike.id
                is Garage.Paired.Other -> paired.bike.id
                Garage.Paired.Same -> garage.currentId
            }
            saveGarage()
        }
    }

    override fun onNetworkGone() {
        main.post { stopStreamer() }
    }

    /** La mire de l'écran, avec le code à quatre chiffres à recopier. */
    fun startTestPattern(): String {
        val code = "%04d".format(Random().nextInt(10_000))
        controller.setTestPattern(TestPattern(code))
        return code
    }

    fun stopTestPattern() = controller.setTestPattern(null)

    /**
     * Une commande du guidon, du cockpit ou de la page développeur ; elle annule un compte à rebours
     * de chute, sinon le service fait ce que le contrôleur laisse.
     */
    fun onCommand(cmd: JoystickCommand) {
        if (crash.counting) { crash.cancel(); return }
        if (controller.onJoystick(cmd)) return
        val audio = getSystemService(AudioManager::class.java) ?: return
        when (cmd) {
            JoystickCommand.VOLUME_UP -> audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
            JoystickCommand.VOLUME_DOWN -> audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
            JoystickCommand.MUTE -> audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0)
            JoystickCommand.ANSWER_CALL ->
                if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED)
                    @Suppress("DEPRECATION") getSystemService(TelecomManager::class.java)?.acceptRingingCall()
                else feedback(Feedback.REFUSE)
            JoystickCommand.ROADSIDE_ASSISTANCE -> toggleHelp()
            else -> Unit
        }
    }

    private fun feedback(f: Feedback) {
        runCatching {
            vibrator(this)?.vibrate(when (f) {
                Feedback.ACTION -> VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)
                Feedback.MODE -> VibrationEffect.createWaveform(longArrayOf(0, 40, 80, 40), -1)
                Feedback.REFUSE -> VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE)
            })
        }
    }

    /** Coup de main : lance l'appel au groupe, ou y met fin. */
    fun toggleHelp() {
        if (group.myHelp != null) { group.endHelp(); announcer.say(Level.N2, tr("Fin de l'appel")) }
        else if (group.callHelp("main")) announcer.say(Level.N2, tr("Appel au groupe envoyé"))
        else feedback(Feedback.REFUSE)
    }

    /** Ramène l'appli au premier plan (compte à rebours de chute). */
    fun bringToFront() {
        runCatching {
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }

    /** In the foreground for the dash link, and for the GPS once the rider allowed it. */
    private fun foreground() = startForeground(NOTIF_ID, notification(tr("Prêt")),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or (if (gpsOn) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0))

    private fun notification(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.logo_mono)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .build()

    // ───── Navigation ─────

    /** Calcule l'itinéraire vers [place] depuis ici et le confie au contrôleur. [confirmed] :
     *  destination choisie en connaissance de l'autonomie (pas d'avertissement carburant). */
    fun planRoute(place: Place, confirmed: Boolean = false, done: (String?) -> Unit) {
        recents.add(place)
        replan(listOf(place)) { err ->
            val r = controller.route as? OsrmRoute
            if (err == null && !confirmed && r != null && r.totalMeters / 1000.0 > fuel.rangeKm)
                announcer.say(Level.N2, tr("Autonomie de %s kilomètres : prévois un plein", fuel.rangeKm.toInt()))
            done(err)
        }
    }

    /** Guidage direct (voiture, aller-retour), annoncé à la voix. */
    fun guideTo(p: Place) = planRoute(p) { err ->
        if (err == null) {
            controller.startGuidanceTo(Target.Route)
            announcer.say(Level.N2, tr("Guidage vers %s", p.name.substringBefore(',')))
        } else announcer.say(Level.N2, tr("Itinéraire impossible"))
    }

    /** Itinéraire d'ici par [places] (étapes puis destination), calculé hors du fil principal. */
    private fun replan(places: List<Place>, done: (String?) -> Unit) {
        val from = controller.state.fix?.point ?: approxPoint ?: return done(tr("position inconnue"))
        val dest = places.last()
        rerouting = true
        Routing.profile = settings.routeProfile
        Routing.avoidTolls = settings.avoidTolls
        routing.execute {
            val r = runCatching { Routing.routeVia(listOf(from) + places.map { it.point }, dest.name) }
            main.post {
                rerouting = false
                val route = r.getOrNull()
                if (route == null) return@post done(r.exceptionOrNull()?.message ?: tr("aucun itinéraire"))
                route.stops = places.dropLast(1)
                setRoute(route, places)
                done(null)
            }
        }
    }

    private fun setRoute(route: RoutePlan?, places: List<Place>) {
        controller.route = route
        if (route != null) arrived = false
        lastRainAt = 0L; rainIn = null; slopeAhead = null
        resumable = null
        // The forecast along the new route; the map tab shows it once it is in.
        (route as? OsrmRoute)?.let { r ->
            work.execute { runCatching { Weather.fetch(settings.serverUrl, r) }.onFailure { Journal.log("météo : ${it.message}") } }
        }
        if (places.isEmpty()) rideprefs.edit().remove("resume").apply()
        else rideprefs.edit().putString("resume", JSONArray(places.map {
            JSONObject().put("name", it.name).put("lat", it.point.lat).put("lon", it.point.lon)
        }).toString()).apply()
    }

    private fun loadResumable(): Pair<String, List<Place>>? = runCatching {
        val a = JSONArray(rideprefs.getString("resume", null) ?: return null)
        val places = (0 until a.length()).map { a.getJSONObject(it).let { o -> Place(o.getString("name"), GeoPoint(o.getDouble("lat"), o.getDouble("lon"))) } }
        places.last().name to places
    }.getOrNull()

    fun clearRoute() = setRoute(null, emptyList())

    /** Reprend (ou oublie) le guidage interrompu. */
    fun resumeGuidance(accept: Boolean, done: (String?) -> Unit) {
        val r = resumable ?: return done(null)
        resumable = null
        if (!accept) { clearRoute(); return done(null) }
        replan(r.second) { err -> if (err == null) controller.startGuidanceTo(Target.Route); done(err) }
    }

    fun addStop(p: Place, done: (String?) -> Unit) {
        val r = controller.route as? OsrmRoute ?: return done(tr("aucun itinéraire"))
        setStops(Stops.insertAlong(r.polyline, r.stops, listOf(p)), done)
    }

    fun removeStop(p: Place, done: (String?) -> Unit) {
        val r = controller.route as? OsrmRoute ?: return done(tr("aucun itinéraire"))
        setStops(r.stops.filter { it != p }, done)
    }

    /** Recalcule l'itinéraire d'ici par ces étapes, vers la même destination. */
    fun setStops(stops: List<Place>, done: (String?) -> Unit) {
        val r = controller.route as? OsrmRoute ?: return done(tr("aucun itinéraire"))
        if (r.isTrack) {
            r.stops = stops
            return done(null)
        }
        replan(stops + Place(r.destinationName, r.destination), done)
    }

    /** Distance déjà parcourue le long de [route]. */
    fun alongNow(route: OsrmRoute): Double = route.lastAlong

    /** Lieux de ce type devant, le long de l'itinéraire ou autour de soi ; appel réseau. */
    fun poisAhead(kind: PoiKind, rangeM: Double): List<RoutePoi> {
        val r = controller.route as? OsrmRoute
        if (r != null) return Stops.searchAlong(kind, r.polyline, r.lastAlong, r.lastAlong + rangeM)
        val here = controller.state.fix?.point ?: approxPoint ?: return emptyList()
        return Stops.searchNear(kind, here).map { RoutePoi(it, 0.0, Geo.distance(here, it.point)) }
            .filter { it.offM <= rangeM }
    }

    private var commutePick: Int? = null
    private val commuteGo = Runnable {
        val i = commutePick ?: return@Runnable
        commutePick = null
        controller.clearFlash()
        settings.commute(i)?.let { guideTo(it) }
    }

    /** Aller-retour : vers l'autre adresse quand on est près de l'une, sinon un choix sur l'écran
     *  de la moto ; chaque appui passe d'une adresse à l'autre, le choix part après 4 s. */
    fun commute() {
        val places = listOf(settings.commute(0), settings.commute(1))
        if (places.any { it == null }) return feedback(Feedback.REFUSE)
        val (a, b) = places.requireNoNulls()
        val pick = commutePick
        if (pick == null) {
            val here = controller.state.fix?.point ?: approxPoint
            val near = here?.let { Commute.destination(it, a.point, b.point) }
            if (near != null) return guideTo(places[near]!!)
        }
        val next = if (pick == null) 0 else 1 - pick
        commutePick = next
        controller.flash(Flash(tr("Aller-retour"), false, listOf(a.name, b.name), next), ms = COMMUTE_MS)
        main.removeCallbacks(commuteGo)
        main.postDelayed(commuteGo, COMMUTE_MS)
    }

    /** Suit une trace enregistrée, comme un itinéraire. */
    fun followTrace(t: SavedTrace) {
        setRoute(OsrmRoute.fromTrack(t.points, t.name), emptyList())
        controller.startGuidanceTo(Target.Route)
    }

    // ───── Signalements et radars ─────

    fun syncHazardsNow() {
        lastHazardSync = System.currentTimeMillis()
        val at = controller.state.fix?.point ?: approxPoint ?: return
        if (cloud.enabled) cloud.fetchHazards(at) { list, _ -> main.post { controller.mergeRemote(list) } }
    }

    /** Radars : le cache, puis la liste officielle quand il a plus de sept jours. */
    private fun loadZones() {
        val zones = runCatching {
            if (DangerZones.stale(filesDir)) DangerZones.download(filesDir, emptyMap()) else DangerZones.load(filesDir, emptyMap())
        }.onFailure { Journal.log("radars : ${it.message}") }.getOrElse { DangerZones.load(filesDir, emptyMap()) }
        main.post { controller.zones = zones }
    }

    // ───── Carnet, trajets, fin de sortie ─────

    fun trips(): List<Trips.Trip> =
        Trips.group(carnet.days, tripBook.splits, tripBook.joins, Trips.detectHome(carnet.days))

    /** Exporte la journée en GPX dans Téléchargements ; rend le nom du fichier. */
    fun exportDayGpx(day: Carnet.Day): String? = runCatching {
        val name = day.file.nameWithoutExtension + ".gpx"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/gpx+xml")
        }
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        contentResolver.openOutputStream(uri)?.writer()?.use { carnet.exportGpx(day, it, controller.myHazards()) } ?: return null
        name
    }.getOrNull()

    fun effortOf(key: String): Effort.Stats? = efforts[key]

    /** Calcule en arrière-plan l'effort des tracés qui n'en ont pas encore, puis [done]. */
    fun computeEfforts(list: List<Pair<String, List<GeoPoint>>>, done: () -> Unit) {
        val missing = list.filter { !efforts.containsKey(it.first) }
        if (missing.isEmpty()) return
        val tiles = relief ?: return
        work.execute {
            for ((key, pts) in missing) runCatching { efforts[key] = Effort.of(pts, tiles::elevationAt) }
            main.post(done)
        }
    }

    /** Une sortie finie est due : immobile depuis 30 min, ou arrivée. */
    private fun checkRideEnd(now: Long) {
        lastEndCheck = now
        if (rideEnd != null || settings.simulate) return
        val after = maxOf(garage.bilanFrom, garage.trips.maxOfOrNull { it.to } ?: 0L)
        val t = RideEnd.pending(carnet, after) ?: return
        if (RideEnd.due(t, now, arrived)) rideEnd = t
    }

    /** Pluie pendant le trajet, d'après la météo passée ; null si inconnue. Appel réseau. */
    fun tripRain(t: RideEnd.Trip): Boolean? = runCatching {
        RideEnd.rained(Weather.fetchPast(settings.serverUrl, RideEnd.rainSamples(t)))
    }.getOrNull()

    /** Clôt le trajet : à la moto choisie (chaîne, pluie, graissage), ou effacé si ce n'était pas à moto. */
    fun closeTrip(t: RideEnd.Trip, bikeId: String?, rain: Boolean, lubed: Boolean) {
        rideEnd = null
        val bike = garage.byId(bikeId)
        if (bike == null) {
            // Not on a bike: the trip goes, and the fuel gauge gets back the distance it counted.
            carnet.deleteRange(t.from, t.to)
            fuel.kmSinceFill = (fuel.kmSinceFill - t.meters / 1000.0).coerceAtLeast(0.0)
            saveFuel()
            return
        }
        garage.trips += BikeTrip(t.from, t.to, bike.id)
        if (lubed) { bike.chainKm = 0.0; bike.chainRain = false }
        else { bike.chainKm += t.meters / 1000.0; bike.chainRain = bike.chainRain || rain }
        saveGarage()
    }

    // ───── Moto ─────

    fun fuelFilled(liters: Double = 0.0) {
        fuel.filled(liters = liters)
        controller.state.fix?.point?.let { carnet.addFuel(it, liters) }
        saveFuel()
    }

    fun saveFuel() = FuelGauge.save(this, fuel)

    fun saveGarage() = Garage.save(this, garage)

    /** Roule avec une autre moto : chacune garde sa jauge de carburant. */
    fun switchBike(id: String) {
        val next = garage.byId(id) ?: return
        garage.current.fuel = fuel.toJson()
        garage.currentId = id
        next.fuel?.let { fuel.restore(it) } ?: fuel.filled()
        saveFuel(); saveGarage()
    }

    // ───── Amis, bons plans ─────

    fun addFriend(c: Contact) {
        contacts.add(c)
        if (cloud.enabled) cloud.async(tr("demande d'ami")) { cloud.befriend(c.code, settings.riderName) }
    }

    /** Reprend les demandes d'amis reçues ; [done] reçoit les nouveaux amis, sur le fil principal. */
    fun syncFriends(done: (List<Contact>) -> Unit) {
        if (!cloud.enabled) return
        cloud.async(tr("lecture des amis")) {
            val fresh = cloud.incomingFriends().filter { c -> contacts.friends.none { it.code == c.code } }
            if (fresh.isNotEmpty()) main.post { fresh.forEach { contacts.add(it) }; done(fresh) }
        }
    }

    fun syncTips(done: (Int) -> Unit) =
        tips.sync(cloud, contacts.friends.map { it.code }, myFriendCode, done)

    companion object {
        const val CRASH_OK = "dev.ellenor.app.CRASH_OK"
        const val CHANNEL = "ride"
        const val NOTIF_ID = 1
        const val TICK_MS = 1_000L
        /** Four images a second while the dash takes video. */
        const val FRAME_MS = 250L
        /** A fix older than this is no fix: past it the controller counts the GPS as lost. */
        const val FRESH_MS = 2_000L
        const val DEMO_SPEED_MS = 13.9f
        const val ARRIVED_M = 30.0
        const val HAZARD_SYNC_MS = 5 * 60_000L
        const val RAIN_MS = 10 * 60_000L
        const val SLOPE_MS = 15_000L
        const val LIMIT_MS = 5_000L
        const val END_CHECK_MS = 60_000L
        const val COMMUTE_MS = 4_000L
        /** Slopes from 10 % up are worth a word. */
        const val STEEP = 0.10

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, RideService::class.java))
        }
    }
}
