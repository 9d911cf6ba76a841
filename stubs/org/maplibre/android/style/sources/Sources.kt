// Stand-in for MapLibre's style sources (its native renderer can't load on the JVM): sources keep their id and drop the data and tile sets they are given.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    fun setGeoJson(features: FeatureCollection) {}
}

class RasterDemSource(id: String, tileSet: TileSet, tileSize: Int) : Source(id)

class RasterSource(id: String, tileSet: TileSet, tileSize: Int) : Source(id)

class TileSet(tilejson: String, vararg tiles: String) {
    var encoding: String? = null
    var maxZoom = 22f
}
