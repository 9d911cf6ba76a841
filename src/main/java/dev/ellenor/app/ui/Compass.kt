package dev.ellenor.app.ui

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.view.Surface
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Boussole : cap du téléphone en degrés, d'après le capteur
 * TYPE_ROTATION_VECTOR.
 */
object Compass : SensorEventListener {
    /**
     * Null until the first sensor event arrives.
     */
    @Volatile
    var degrees: Float? = null
        private set

    private val rot = FloatArray(9)
    private var rotation = 0

    fun start(a: Activity) {
        // Reads the display rotation before registering, so the first event is already
        // compensated.
        rotated(a)
        val manager = a.getSystemService(SensorManager::class.java) ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    /** Rotation de l'écran, prise en compte dans le cap quand le téléphone est à plat. */
    fun rotated(a: Activity) {
        rotation = if (Build.VERSION.SDK_INT >= 30)
            a.display?.rotation ?: Surface.ROTATION_0
        else
            @Suppress("DEPRECATION") a.windowManager.defaultDisplay?.rotation ?: Surface.ROTATION_0
    }

    fun stop(a: Activity) {
        a.getSystemService(SensorManager::class.java)?.unregisterListener(this)
    }

    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        // If |rot[8]| is below 0.8, the screen is tilted more than about 37° from horizontal (acos
        // 0.8), so the phone counts as upright.
        val azimuth = if (abs(rot[8]) < 0.8f) {
            // Téléphone redressé : cap de l'axe -Z (dos du téléphone).
            Math.toDegrees(
                atan2(-rot[2].toDouble(), -rot[5].toDouble()).toFloat().toDouble()
            )
        } else {
            // Posé à plat : cap de l'axe Y (haut de l'écran).
            val c = Math.toDegrees(atan2(rot[1].toDouble(), rot[4].toDouble())
                .toFloat().toDouble())
            // Compensation de la rotation de l'écran.
            c + when (rotation) {
                Surface.ROTATION_90 -> 90.0
                Surface.ROTATION_180 -> 180.0
                Surface.ROTATION_270 -> 270.0
                else -> 0.0
            }
        }
        // Brings the angle into 0..360. For example, -90 becomes 270 and 450 becomes 90.
        val heading = ((azimuth + 360.0) % 360.0).toFloat()
        // Lissage : la flèche suit le cap mesuré par petits pas, par le plus court chemin.
        val c = degrees
        // Moves 15% of the signed shortest difference. For example, from 350 toward 10 the
        // difference is +20, so the new value is 353, not a jump backwards through 180.
        degrees = if (c == null) heading
            else (c + ((heading - c + 540f) % 360f - 180f) * 0.15f + 360f) % 360f
    }
}
