package dev.ellenor.app

/** La mire affichée sur l'écran moto, avec le code à recopier. */
data class TestPattern(val code: String)
