package dev.ellenor.app

import android.content.Context
import android.speech.tts.TextToSpeech
import kotlin.math.roundToInt

/**
 * La voix : met chaque [RideEvent] en phrase et la dit, si le niveau de voix réglé pour le profil
 * en cours le permet. Rien n'est dit pendant un appel.
 */
class Announcer(
    ctx: Context,
    private val settings: Settings,
    private val controller: () -> RideController,
) : TextToSpeech.OnInitListener {
    /** La dernière phrase dite. */
    var lastSpoken = ""
        private set

    private val tts = TextToSpeech(ctx, this)
    private var ready = false
    // Said while the engine was still starting: spoken once it is ready.
    private val waiting = ArrayList<Pair<String, Boolean>>()

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        tts.language = I18n.locale
        ready = true
        waiting.forEach { (text, urgent) -> speak(text, urgent) }
        waiting.clear()
    }

    /** Dit [text] si [level] passe le niveau de voix du profil ; [urgent] coupe ce qui se dit. */
    fun say(level: Level, text: String, urgent: Boolean = false) {
        val allowed = when (settings.voice(controller().state.profile)) {
            VoiceLevel.ALL -> Level.N3
            VoiceLevel.CRITICAL -> Level.MANEUVER
            VoiceLevel.NONE -> Level.N1
        }
        // During a call the rider is on the phone; the controller replays the alert still standing
        // once the call ends.
        if (level > allowed || controller().inCall) return
        speak(text, urgent)
    }

    /** L'évènement en phrase, à son niveau : N1 la sécurité, MANEUVER le guidage, N2 le reste. */
    fun on(e: RideEvent) {
        when (e) {
            is RideEvent.Maneuver -> say(Level.MANEUVER, tr("Dans %s, %s", spoken(e.meters), e.words))
            is RideEvent.RainAhead -> say(Level.N2, tr("Pluie dans %s minutes", e.minutes))
            is RideEvent.FriendStopped -> say(Level.N2, tr("%s est arrêté depuis %s minutes", e.name, e.minutes))
            is RideEvent.FriendGuide -> say(Level.N2, tr("Guidage vers %s, à %s", e.name, spoken(e.meters)))
            is RideEvent.FriendFar -> say(Level.N2, tr("%s est à %s", e.name, spoken(e.meters)))
            is RideEvent.FriendHelp -> say(Level.N1, listOfNotNull(
                if (e.kind == "chute") tr("%s a chuté", e.name) else tr("%s demande de l'aide", e.name),
                e.meters?.let { spoken(it) }).joinToString(", "), urgent = true)
            is RideEvent.HazardAhead -> say(Level.N1, tr("%s, %s", e.type.label, spoken(e.meters)))
            RideEvent.DangerZone -> say(Level.N1, tr("Zone de danger"))
            is RideEvent.Reporting -> say(Level.N2, e.type.label, urgent = true)
            is RideEvent.StillThere -> say(Level.N2, tr("%s toujours là ?", e.type.label), urgent = true)
            RideEvent.GpsLost -> say(Level.N2, tr("GPS perdu"))
            // Asked for by the rider: said whatever the level, the current turn first.
            RideEvent.Repeat -> (controller().state.guidance
                ?.let { tr("Dans %s, %s", spoken(it.metersToManeuver), it.maneuverWords()) } ?: lastSpoken)
                .takeIf { it.isNotEmpty() }?.let { speak(it, true) }
            is RideEvent.ProfileChanged -> say(Level.N2, e.profile.label, urgent = true)
            RideEvent.RegroupSet -> say(Level.N2, tr("Point de regroupement défini"))
            RideEvent.StartReached -> say(Level.N2, tr("Point de départ atteint"))
            // No name: the call was not confirmed by the server in time.
            is RideEvent.HelpNews -> say(Level.N1, if (e.names.isEmpty()) tr("Appel au groupe non transmis")
                else tr("Appel vu par %s", e.names.joinToString(", ")), urgent = true)
        }
    }

    private fun spoken(m: Double) = ContestManager.spoken(m.roundToInt())

    private fun speak(text: String, urgent: Boolean) {
        lastSpoken = text
        if (!ready) { waiting += text to urgent; return }
        tts.speak(text, if (urgent) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, text)
    }
}
