package dev.ellenor.app

/** An emergency contact: a name and a phone number. */
data class EmergencyContact(val name: String, val number: String)
