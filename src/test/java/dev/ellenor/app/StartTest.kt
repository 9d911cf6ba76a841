package dev.ellenor.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun appComesFromTheManifestWithItsResources() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DashApp)
        assertEquals("ADN Nav", app.getString(R.string.app_name))
        assertEquals(0xFFFFB020.toInt(), app.getColor(R.color.accent))
    }
}
