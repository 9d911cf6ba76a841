/*
 * Application subclass whose onCreate runs the platform setup first, then initialises I18n.
 */
package dev.ellenor.app

import android.app.Application

class DashApp : Application() {
    override fun onCreate() {
        super.onCreate()
        I18n.init(this)
    }
}
