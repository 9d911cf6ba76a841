package dev.ellenor.app

/**
 * Every field is a val with a default, so DashState() is the starting state: ROAD profile, no fix,
 * zoom 15, target Route, nothing recorded. Null means absent, and changes go through copy().
 */
data class DashState(
    val profile: Profile = Profile.ROAD,
    val fix: Fix? = null,
    val gpsLost: Boolean = false,
    val approxPosition: Boolean = false,
    val mapBearing: Float = 0f,
    val zoom: Double = 15.0,
    val arrowMode: Boolean = false,
    val night: Boolean = false,
    val target: Target? = Target.Route,
    val route: List<GeoPoint> = emptyList(),
    val guidance: Guidance? = null,
    val freeSpeedLimit: Int? = null,
    val rainIn: Int? = null,
    val friendByRoad: Boolean = false,
    val friends: List<Friend> = emptyList(),
    val regroup: GeoPoint? = null,
    val hazards: List<Hazard> = emptyList(),
    val alert: Alert? = null,
    val reporting: HazardType? = null,
    val recording: Boolean = false,
    val recordedMeters: Double = 0.0,
    val dayKm: Boolean = false,
    val startPoint: GeoPoint? = null,
    val flash: Flash? = null,
    val testPattern: TestPattern? = null,
    val contest: String? = null,
    val contestOff: Double? = null,
    val slopeAhead: String? = null,
    val sweeperGap: String? = null,
    val heartbeat: Boolean = false,

    // Tick clock; 0 = no tick yet.
    val nowMillis: Long = 0L,
)
