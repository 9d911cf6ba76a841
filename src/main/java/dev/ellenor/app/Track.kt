/*
 * Value holder for a track's text details, optional artwork and playback flag.
 */
package dev.ellenor.app

import android.graphics.Bitmap

data class Track(val title: String, val artist: String, val app: String, val art: Bitmap?, val playing: Boolean)
