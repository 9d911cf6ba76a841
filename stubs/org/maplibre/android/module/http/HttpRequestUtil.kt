// Stand-in for MapLibre's HTTP hook (its native renderer can't load on the JVM): takes the client, which nothing fetches with.
package org.maplibre.android.module.http

import okhttp3.Call

object HttpRequestUtil {
    fun setOkHttpClient(client: Call.Factory?) {}
}
