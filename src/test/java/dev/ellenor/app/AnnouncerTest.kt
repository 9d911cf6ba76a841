/*
 * Checks under Robolectric that Announcer speaks a ride event only when the road profile's voice
 * level allows it, and stays silent while the controller reports a call. Each step reads the last
 * text handed to the shadowed speech engine, so an unchanged text means the event was not spoken.
 */
package dev.ellenor.app

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AnnouncerTest {
    @Test fun theProfilesVoiceLevelFiltersWhatIsSaid() {
        val ctx = RuntimeEnvironment.getApplication()
        val settings = Settings(ctx)
        val controller = RideController(object : FixSource { override fun current(nowMillis: Long): Fix? = null })
        val voice = Announcer(ctx, settings) { controller }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine's init listener is fired by hand with SUCCESS before any event is
        // sent, so the announcer treats speech as ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        fun said() = tts.lastSpokenText

        settings.setVoice(Profile.ROAD, VoiceLevel.CRITICAL)
        voice.on(RideEvent.Maneuver("À droite", 200.0))
        assertEquals("Dans 200 mètres, À droite", said())
        voice.on(RideEvent.RainAhead(10))
        assertEquals("Dans 200 mètres, À droite", said())

        settings.setVoice(Profile.ROAD, VoiceLevel.NONE)
        voice.on(RideEvent.Maneuver("À gauche", 300.0))
        voice.on(RideEvent.HazardAhead(HazardType.GRAVEL, 300.0))
        assertEquals("Adhérence, 300 mètres", said())

        controller.inCall = true
        voice.on(RideEvent.DangerZone)
        assertEquals("Adhérence, 300 mètres", said())
    }
}
