// Stand-in weather model for the app server: hourly conditions computed from position and time.
package standin

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

/**
 * A small deterministic weather field: the same place and hour always give the same values,
 * neighbouring places and hours give close ones, so rain comes in moving patches.
 */
object Sky {
    class Hour(val temp: Double, val rain: Double, val prob: Int, val gust: Double, val code: Int)

    /** Conditions during the hour holding [t] (epoch ms). */
    fun hour(lat: Double, lon: Double, t: Long): Hour {
        val h = floor(t / 3_600_000.0)
        val dayOfYear = (t / 86_400_000.0) % 365.25
        val localHour = ((h % 24) + lon / 15 + 24) % 24
        // Colder towards the poles and in winter, warmest mid-afternoon.
        val temp = 33 - 0.5 * abs(lat) - 8 * cos(2 * PI * (dayOfYear - 15) / 365.25) +
            5 * sin(2 * PI * (localHour - 9) / 24)
        // Two crossing waves drifting with time make the wet patches.
        val wet = sin(lat * 1.7 + h / 7.0) * cos(lon * 1.3 - h / 11.0) + 0.5 * sin((lat + lon) * 0.9 + h / 5.0)
        val rain = max(0.0, wet - 0.6) * 4
        val prob = ((wet + 0.4) * 60).roundToInt().coerceIn(0, 100)
        val gust = 20 + 25 * (1 + sin(lon * 2.1 + h / 9.0) * cos(lat * 1.1 - h / 13.0)) + rain * 3
        val code = when {
            rain >= 2.5 && temp >= 18 -> 95
            rain > 0 && temp <= 0 -> 71
            rain > 0 -> if (rain < 1) 61 else if (rain < 2.5) 63 else 65
            prob >= 40 -> 3
            prob >= 20 -> 2
            else -> 0
        }
        return Hour(r1(temp), r1(rain), prob, r1(gust), code)
    }

    /** The /weather point: conditions at the sample's passing time. */
    fun forecast(lat: Double, lon: Double, t: Long): JSONObject = hour(lat, lon, t).let {
        JSONObject().put("temp", it.temp).put("rain", it.rain).put("prob", it.prob).put("gust", it.gust)
            .put("code", it.code)
    }

    /** The /weather/ground point: what fell over the 36 hours before [t] and what lies on the ground. */
    fun ground(lat: Double, lon: Double, t: Long): JSONObject {
        var rain36 = 0.0; var snow36 = 0.0; var week = 0.0; var lastRainH: Int? = null
        for (k in 0 until 72) {
            val w = hour(lat, lon, t - k * 3_600_000L)
            week += w.rain
            if (k >= 36) continue
            if (w.temp <= 0) snow36 += w.rain else rain36 += w.rain
            if (w.rain > 0 && lastRainH == null) lastRainH = k
        }
        val now = hour(lat, lon, t)
        // About 1 cm of snow per mm of water; half of it melts above freezing.
        val snowCm = (snow36 * if (now.temp <= 1) 1.0 else 0.5).roundToInt()
        val o = JSONObject().put("rain36", r1(rain36)).put("snow36", r1(snow36)).put("temp", now.temp)
            .put("snowCm", snowCm).put("soil", ((0.15 + week / 30).coerceIn(0.0, 1.0) * 100).roundToInt() / 100.0)
        lastRainH?.let { o.put("lastRainH", it) }
        return o
    }

    private fun r1(v: Double) = (v * 10).roundToInt() / 10.0
}
