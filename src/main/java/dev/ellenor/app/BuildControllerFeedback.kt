package dev.ellenor.app
