package dev.ellenor.app.module
