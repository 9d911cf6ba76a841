package dev.ellenor.app

import kotlin.math.acos
import kotlin.math.sqrt

/** Impact detection: a peak of at least [IMPACT_G] shortly after moving fast, then a still
 *  period and a resting-gravity tilt of at least [TILT_DEG] across the impact. Feed it
 *  timestamped accelerometer samples and speeds; it sets [lastCrash] when both agree. */
class CrashDetector {
    /** (impact time, peak G) of the last confirmed crash; null until one confirms. */
    var lastCrash: Pair<Long, Float>? = null; private set

    private class Sample(val t: Long, val x: Float, val y: Float, val z: Float)

    private val window = ArrayDeque<Sample>()  // last 12 s of samples for tilt means
    private var impactAt: Long? = null
    private var beforeAvg: FloatArray? = null
    private var peakG = 0f
    /**
     * Half of MIN_VALUE keeps t minus it from overflowing while still reading as long ago.
     */
    private var lastFastAt = Long.MIN_VALUE / 2    // last speed at >= FAST_MS
    private var lastMovingAt = Long.MIN_VALUE / 2  // last speed at >= 1 m/s

    fun onSpeed(t: Long, speed: Float) {
        if (speed >= FAST_MS) lastFastAt = t
        if (speed >= 1f) lastMovingAt = t
    }

    /** Returns true exactly when a crash confirms on this sample. */
    fun onAccel(t: Long, x: Float, y: Float, z: Float): Boolean {
        window.addLast(Sample(t, x, y, z))
        // 12 s covers the before-mean taken 5 s to 1 s back at impact time.
        while (window.isNotEmpty() && t - window.first().t > 12_000) window.removeFirst()
        val g = sqrt(x * x + y * y + z * z) / G
        val impact = impactAt
        if (impact == null) {
            if (g >= IMPACT_G && t - lastFastAt <= 10_000) {
                // Stops 1 s short of the impact so the shock does not skew the resting vector;
                // null here resets at the confirmation check.
                impactAt = t; peakG = g; beforeAvg = mean(t - 5_000, t - 1_000)
            }
            return false
        }
        if (t - impact > SETTLE_MS) { reset(); return false }       // confirmation window expired
        if (t - impact <= 1_000 && g > peakG) peakG = g             // peak only within the first second after impact
        // Confirmation is possible only from 10 s after impact, with 10 s below 1 m/s, and before
        // SETTLE_MS runs out.
        if (t - lastMovingAt < STILL_MS || t - impact < STILL_MS) return false  // still moving / settling
        val before = beforeAvg ?: run { reset(); return false }
        val after = mean(t - 3_000, t) ?: return false
        return if (angle(before, after) >= TILT_DEG) {
            lastCrash = impact to peakG; reset(); true
        } else false
    }

    fun reset() { impactAt = null; beforeAvg = null }

    private fun mean(from: Long, to: Long): FloatArray? {
        var n = 0; var sx = 0f; var sy = 0f; var sz = 0f
        for (s in window) if (s.t in from..to) { n++; sx += s.x; sy += s.y; sz += s.z }
        // Fewer than 5 samples gives no usable mean.
        if (n < 5) return null
        return floatArrayOf(sx / n, sy / n, sz / n)
    }

    private fun angle(a: FloatArray, b: FloatArray): Double {
        val na = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
        val nb = sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2])
        // Means under 1 m/s² carry no gravity direction, so they count as no tilt.
        if (na < 1f || nb < 1f) return 0.0
        val dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
        // Clamping stops rounding past ±1 from turning acos into NaN.
        return Math.toDegrees(acos((dot / (na * nb)).toDouble().coerceIn(-1.0, 1.0)))
    }

    companion object {
        const val G = 9.81f
        const val IMPACT_G = 3.5f
        const val TILT_DEG = 45.0
        const val FAST_MS = 4.2f
        const val STILL_MS = 10_000L
        const val SETTLE_MS = 30_000L

        /** Shock band of a peak: 1 below 6 G, 2 below 10 G, 3 otherwise. */
        fun shockLevel(g: Float): Int = if (g < 6f) 1 else if (g < 10f) 2 else 3
    }
}
