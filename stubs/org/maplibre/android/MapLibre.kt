// Stand-in for MapLibre's entry point (its native renderer can't load on the JVM): keeps the context it is given.
package org.maplibre.android

import android.content.Context
import android.os.Handler
import android.os.Looper

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @Synchronized
        fun getInstance(context: Context): MapLibre = instance?.takeIf { it.context === context.applicationContext }
            ?: MapLibre(context.applicationContext).also { instance = it }
    }
}

/** Runs [block] later on the main thread, where the renderer delivers its callbacks. */
internal fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
