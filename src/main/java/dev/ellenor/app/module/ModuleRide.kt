/*
 * Serializes one DashState snapshot, plus caller-supplied Extras, into a single JSON object tagged
 * "ride". Each section is written only when its permission is in the granted set. The one entry
 * point only reads its inputs and builds a fresh object on every call. Distances and bearings are
 * derived through Geo from the current fix, so every location-relative key drops out when there is
 * no fix.
 */
package dev.ellenor.app.module

import dev.ellenor.app.Alert
import dev.ellenor.app.DashState
import dev.ellenor.app.Geo
import dev.ellenor.app.module.ModuleManifest.Permission
import dev.ellenor.app.roundaboutExit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the "ride" module payload from a DashState, including only the keys that the granted
 * permissions allow. The current time is passed in rather than read here.
 */
object ModuleRide {

    /** Optional data not held in DashState; a null value leaves its key out. */
    data class Extras(
        val nextStop: Pair<String, Double>? = null,   // name, meters
        val fuelRangeKm: Double? = null,
        val media: Triple<String, String, Boolean>? = null, // title, artist, isPlaying
        val inCall: Boolean = false,
        val bike: JSONObject? = null,
    )

    /**
     * The "type" and "bikeLinked" keys are always written. Every other key needs its permission,
     * and usually a non-null source value, so an empty granted set yields only those two keys.
     */
    fun json(
        st: DashState,
        granted: Set<Permission>,
        now: Long,
        bikeLinked: Boolean,
        x: Extras = Extras(),
    ): JSONObject {
        val root = JSONObject().put("type", "ride").put("bikeLinked", bikeLinked)
        val fix = st.fix

        if (Permission.RIDE in granted) {
            // The clock string uses the device's default time zone while "time" stays raw epoch
            // millis; with a UTC zone, now = 3,723,000 gives "01:02:03".
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
            // "gps" is false either when there is no fix or when gpsLost is set, so a stale fix
            // can still supply speed and heading below while gps reads false.
            root.put("time", now)
                .put("clock", "%02d:%02d:%02d".format(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), cal.get(java.util.Calendar.SECOND)))
                .put("gps", fix != null && !st.gpsLost)
                .put("night", st.night)
                .put("profile", st.profile.name)
            if (fix != null) {
                // The speed is multiplied by 3.6, which turns 10 m/s into 36 km/h. The % 360 maps
                // a bearing such as 359.6 that rounds to 360 back to 0.
                root.put("speedKmh", Math.round(fix.speed * 3.6f))
                    .put("heading", Math.round(fix.bearing) % 360)
                    .apply { fix.altitude?.let { put("altitude", Math.round(it)) } }
            }
        }
        /**
         * Raw coordinates need both the POSITION permission and a fix.
         */
        if (Permission.POSITION in granted && fix != null) {
            root.put("lat", fix.point.lat).put("lon", fix.point.lon)
        }
        if (Permission.GUIDANCE in granted) {
            st.guidance?.let { g ->
                val stp = g.step
                // The maneuver, road, ref and towards keys are added only when the guidance
                // carries a step.
                root.put("guidance", JSONObject()
                    .put("metersToManeuver", Math.round(g.metersToManeuver))
                    .put("turnAngle", Math.round(g.turnAngle))
                    .put("metersRemaining", Math.round(g.metersRemaining))
                    .put("instruction", g.instruction)
                    .apply { g.thenAngle?.let { put("thenAngle", Math.round(it)) } }
                    .apply { g.secondsRemaining?.let { put("secondsRemaining", Math.round(it)) } }
                    .apply { g.speedLimit?.let { put("speedLimit", it) } }
                    .apply { g.roundaboutExit?.let { put("roundaboutExit", it) } }
                    .apply { g.offTrackMeters?.let { put("offTrackMeters", Math.round(it)) } }
                    .apply { if (stp != null) put("maneuver", stp.type).put("road", stp.road).put("ref", stp.ref).put("towards", stp.towards) })
            }
        }
        // Without active guidance, the free-ride speed limit is exposed at the top level instead.
        if (Permission.GUIDANCE in granted && st.guidance == null)
            st.freeSpeedLimit?.let { root.put("speedLimit", it) }
        val myPoint = fix?.point
        /**
         * Names are cut to 40 chars and roles to 20. ageS is floored to whole seconds and clamped
         * at 0, so 2,500 ms gives 2 and a timestamp ahead of now gives 0.
         */
        if (Permission.GROUP in granted && st.friends.isNotEmpty()) {
            root.put("group", JSONArray(st.friends.map { f ->
                JSONObject().put("name", f.name.take(40)).put("stopped", f.stoppedSince != null)
                    .put("ageS", ((now - f.timeMillis) / 1000).coerceAtLeast(0))
                    .apply { f.role?.let { put("role", it.take(20)) } }
                    .apply { if (myPoint != null) {
                        put("meters", Math.round(Geo.distance(myPoint, f.point)))
                            .put("bearing", Math.round(Geo.bearing(myPoint, f.point)) % 360)
                    } }
            }))
        }
        /**
         * This is independent of the friend list. regroupMeters needs the rider's position, while
         * sweeperGap does not.
         */
        if (Permission.GROUP in granted) {
            if (myPoint != null) st.regroup?.let { root.put("regroupMeters", Math.round(Geo.distance(myPoint, it))) }
            st.sweeperGap?.let { root.put("sweeperGap", it) }
        }
        if (Permission.HAZARDS in granted) {
            // Up to 10 nearest hazards within 5 km; "ahead" when within 45° of the current heading.
            if (myPoint != null) {
                // Hazards are paired with their distance, kept under 5,000 m, sorted nearest first
                // and capped at ten. The fix!! cannot fail because myPoint is only non-null when
                // fix is.
                root.put("hazards", JSONArray(st.hazards.map { h -> h to Geo.distance(myPoint, h.point) }
                    .filter { it.second < 5000.0 }.sortedBy { it.second }.take(10).map { (h, d) ->
                        JSONObject().put("type", h.type.name).put("meters", Math.round(d))
                            .put("ahead", abs(Geo.relative(Geo.bearing(myPoint, h.point), fix!!.bearing)) < 45f)
                    }))
            }
            // The alert is written regardless of position, and a null alert adds no key.
            when (val a = st.alert) {
                is Alert.HazardAhead -> root.put("alert",
                    JSONObject().put("type", a.hazard.type.name).put("meters", Math.round(a.meters)))
                is Alert.StillThere -> root.put("alert",
                    JSONObject().put("type", a.hazard.type.name).put("stillThere", true))
                Alert.DangerZone -> root.put("alert", JSONObject().put("type", "DANGER_ZONE"))
                null -> Unit
            }
        }
        if (Permission.WEATHER in granted) st.rainIn?.let { root.put("rainInMin", it) }
        /**
         * The stop name is cut to 80 chars, and both distance and fuel range are rounded to whole
         * numbers.
         */
        if (Permission.STOPS in granted) {
            x.nextStop?.let { (name, m) ->
                root.put("nextStop", JSONObject().put("name", name.take(80)).put("meters", Math.round(m)))
            }
            x.fuelRangeKm?.let { root.put("fuelRangeKm", Math.round(it)) }
        }
        if (Permission.TERRAIN in granted) st.slopeAhead?.let { root.put("slopeAhead", it) }
        /**
         * Both keys are written whenever TRIP is granted, so a rider who is not recording still
         * sends recording false and a rounded meter count.
         */
        if (Permission.TRIP in granted) {
            root.put("recording", st.recording).put("recordedMeters", Math.round(st.recordedMeters))
        }
        if (Permission.MEDIA in granted) {
            x.media?.let { (t, a, p) ->
                root.put("media", JSONObject().put("title", t.take(120)).put("artist", a.take(120)).put("playing", p))
            }
            // inCall is always present under MEDIA and defaults to false, whereas the media object
            // appears only when Extras supplies one.
            root.put("inCall", x.inCall)
        }
        if (Permission.CONTEST in granted) {
            st.contest?.let { root.put("contest", it) }
            // The contest value is passed through unchanged, while the off-course distance is
            // rounded to whole meters.
            st.contestOff?.let { root.put("contestOffMeters", Math.round(it)) }
        }
        if (Permission.BIKE_DATA in granted) {
            // Bike telemetry as supplied by the caller; omitted when none was passed.
            x.bike?.let { root.put("bike", it) }
        }
        /**
         * The same root object that was filled in place is returned to the caller.
         */
        return root
    }
}
