@file:JvmName("BrandKt")

package dev.ellenor.app

/** Nom affiché de l'application. */
const val APP_NAME = "ADN Nav"

/** La devise de la marque. */
const val APP_MOTTO = "ASPHALT · DIRT · NAVIGATION"

/** L'identité HTTP (User-Agent) de l'application. */
const val USER_AGENT = "ADNNav/0.1 (+https://brand.example)"
