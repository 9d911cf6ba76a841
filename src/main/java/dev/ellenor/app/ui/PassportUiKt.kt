/*
 * Shows a text message to the user as a long Android toast.
 */
package dev.ellenor.app.ui

import android.widget.Toast
import dev.ellenor.app.MainActivity

/**
 * PassportPage calls this only inside runOnUiThread blocks.
 */
internal fun MainActivity.toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()
