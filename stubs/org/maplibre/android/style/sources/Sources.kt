// Stand-in for MapLibre's style sources (its native renderer can't load on the JVM): what they are given is held in memory.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    /** The last data set, which nothing draws. */
    var data: FeatureCollection? = null
        private set

    fun setGeoJson(features: FeatureCollection) {
        data = features
    }
}

class RasterDemSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class TileSet(val tilejson: String, vararg val tiles: String) {
    var encoding: String? = null
    var maxZoom = 22f
}
