// Stand-in for MapLibre's HTTP hook (its native renderer can't load on the JVM): keeps the client it is given.
package org.maplibre.android.module.http

import okhttp3.Call

object HttpRequestUtil {
    /** The client the renderer would fetch styles and tiles with. */
    @Volatile var client: Call.Factory? = null
        private set

    fun setOkHttpClient(client: Call.Factory?) {
        this.client = client
    }
}
