package dev.ellenor.app

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager

/** The system Vibrator: via VibratorManager on API 31+, the single service before.
 *  Null when the service is unavailable. */
fun vibrator(c: Context): Vibrator? = if (Build.VERSION.SDK_INT >= 31) {
    // Either lookup may return null, which passes through as a null result.
    c.getSystemService(VibratorManager::class.java)?.defaultVibrator
} else {
    @Suppress("DEPRECATION") c.getSystemService(Vibrator::class.java)
}
