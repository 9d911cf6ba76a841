// Stand-in for BRouter's btools.router (not served): its local engine finds no segment data, so routing goes online.
package btools.router

import java.io.File

class RoutingContext {
    var localFunction: String? = null
    var memoryclass = 64
}

class OsmNodeNamed

class RoutingParamCollector {
    /** The stand-in engine routes nothing, so it reads no waypoints. */
    fun getWayPointList(lonLats: String): List<OsmNodeNamed> = emptyList()

    /** The stand-in engine routes nothing, so it takes no settings. */
    fun setParams(rc: RoutingContext, waypoints: List<OsmNodeNamed>, params: Map<String, String>) {}
}

/** A found route; this engine never finds one. */
class OsmTrack

class RoutingEngine(
    outfileBase: String?,
    logfileBase: String?,
    private val segmentDir: File,
    waypoints: List<OsmNodeNamed>,
    rc: RoutingContext,
    engineMode: Int,
) {
    var quite = false
    var errorMessage: String? = null
        private set
    var foundTrack: OsmTrack? = null
        private set

    fun doRun(maxRunningTime: Long) {
        errorMessage = "no segment data readable in $segmentDir"
    }
}

class FormatJson(rc: RoutingContext) {
    fun format(track: OsmTrack): String = """{"type":"FeatureCollection","features":[]}"""
}
