package dev.ellenor.app

import android.graphics.Bitmap

/**
 * Image rendue pour le [camera] précis.
 */
class MapSnapshot(
    val bitmap: Bitmap,
    val camera: MapCamera,
    /** densité de rendu utilisée par le snapshotter */
    val ratio: Float = 1f,
    /** vrai si le bitmap est passé par le filtre de carte (jour/nuit) */
    val grey: Boolean = false,
)
