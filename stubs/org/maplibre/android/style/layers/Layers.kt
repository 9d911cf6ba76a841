// Stand-in for MapLibre's style layers (its native renderer can't load on the JVM): id and source kept, properties and filter taken and dropped.
package org.maplibre.android.style.layers

import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression

open class Layer(val id: String, val sourceId: String) {
    /**
     * The properties are dropped, so none can be read back, unlike MapLibre, whose layers keep
     * them and return them from their getters.
     */
    fun setProperties(vararg values: PropertyValue) {}

    fun withProperties(vararg values: PropertyValue) = this

    /**
     * The filter is dropped, unlike MapLibre, where it limits which features the layer draws.
     */
    fun withFilter(filter: Expression) = this
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class HillshadeLayer(id: String, sourceId: String) : Layer(id, sourceId)

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    var sourceLayer = ""
}

/** A layer of a style JSON, of the class its "type" names. */
internal fun layerOf(json: JSONObject): Layer {
    val id = json.optString("id")
    val source = json.optString("source")
    // Types not listed here, such as background, fill-extrusion or heatmap, come back as a plain
    // Layer, unlike MapLibre, which has a class for each.
    return when (json.optString("type")) {
        "line" -> LineLayer(id, source)
        "fill" -> FillLayer(id, source)
        "circle" -> CircleLayer(id, source)
        "hillshade" -> HillshadeLayer(id, source)
        "raster" -> RasterLayer(id, source)
        "symbol" -> SymbolLayer(id, source).apply { sourceLayer = json.optString("source-layer") }
        else -> Layer(id, source)
    }
}

class PropertyValue(val name: String, val value: Any)

object Property {
    const val NONE = "none"
}

object PropertyFactory {
    fun lineColor(value: Any) = PropertyValue("line-color", value)
    fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    fun lineWidth(value: Any) = PropertyValue("line-width", value)
    fun lineJoin(value: String) = PropertyValue("line-join", value)
    fun lineCap(value: String) = PropertyValue("line-cap", value)
    fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)
    fun fillColor(value: String) = PropertyValue("fill-color", value)
    fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    fun circleColor(value: Any) = PropertyValue("circle-color", value)
    fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    fun iconImage(value: Expression) = PropertyValue("icon-image", value)
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    fun iconOptional(value: Boolean) = PropertyValue("icon-optional", value)
    fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    fun iconRotate(value: Expression) = PropertyValue("icon-rotate", value)
    fun iconRotationAlignment(value: String) = PropertyValue("icon-rotation-alignment", value)
    fun textField(value: Expression) = PropertyValue("text-field", value)
    fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    fun textSize(value: Float) = PropertyValue("text-size", value)
    fun textOffset(value: Array<Float>) = PropertyValue("text-offset", value)
    fun textAnchor(value: String) = PropertyValue("text-anchor", value)
    fun textColor(value: String) = PropertyValue("text-color", value)
    fun textHaloColor(value: String) = PropertyValue("text-halo-color", value)
    fun textHaloWidth(value: Float) = PropertyValue("text-halo-width", value)
    fun textAllowOverlap(value: Boolean) = PropertyValue("text-allow-overlap", value)
    fun textOptional(value: Boolean) = PropertyValue("text-optional", value)
    fun symbolPlacement(value: String) = PropertyValue("symbol-placement", value)
    fun hillshadeExaggeration(value: Float) = PropertyValue("hillshade-exaggeration", value)
    fun hillshadeShadowColor(value: String) = PropertyValue("hillshade-shadow-color", value)
    fun hillshadeHighlightColor(value: String) = PropertyValue("hillshade-highlight-color", value)
    fun rasterOpacity(value: Float) = PropertyValue("raster-opacity", value)
    fun visibility(value: String) = PropertyValue("visibility", value)
}
