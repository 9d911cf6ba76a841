package dev.ellenor.app.ui

import android.widget.Toast
import dev.ellenor.app.MainActivity

/** Message bref à l'écran. */
internal fun MainActivity.say(t: String) =
    Toast.makeText(this, t, Toast.LENGTH_LONG).show()
