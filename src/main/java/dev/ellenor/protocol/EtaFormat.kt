package dev.ellenor.protocol

/** Format d'affichage de l'arrivée. */
enum class EtaFormat(val code: Int) { FORMAT_1(0x10), FORMAT_2(0x20), FORMAT_3(0x30) }
