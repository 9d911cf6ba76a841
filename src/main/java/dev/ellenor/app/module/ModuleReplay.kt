package dev.ellenor.app.module

import android.content.Context

import dev.ellenor.app.tr

import java.net.Inet4Address
import java.net.InetAddress
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * *Replay routing* : rejoue une capture dans un hôte vrai, sans la moto.
 *
 * On instancie le même `ModuleHost` que le live avec des callbacks qui **ne quittent
 * jamais la montre** : les réponses du module sont comptées, aucune
 * ne va à un écran. Les paquets capturés vers le module lui sont `inject()`és, à intervalle
 * réel (plafonné). La moto est remplacée par une adresse virtuelle en /24.
 */
object ModuleReplay {

    data class Report(
        val received: Int,
        val sentByChannel: Map<String, Int>,
        val recordedSentByChannel: Map<String, Int>,
        val refused: Int,
        val failure: String?,
        val log: List<String>,
    ) {
        fun summary() = buildString {
            append(tr("%s paquets de l'écran rejoués. ", received))
            append(tr("Envoyés par le module : "))
            // An empty map prints "aucun" instead of nothing.
            append(sentByChannel.entries.joinToString { "${it.key} ${it.value}" }.ifEmpty { "aucun" })
            append(tr(" (capture : "))
            append(recordedSentByChannel.entries.joinToString { "${it.key} ${it.value}" }.ifEmpty { "aucun" })
            append(").")
            if (refused > 0) append(tr(" %s actions refusées.", refused))
            append(if (failure != null) tr(" Module arrêté : %s", failure) else tr(" Module resté en marche."))
        }
    }

    fun run(
        ctx: Context,
        pkg: ModulePackage,
        granted: Set<ModuleManifest.Permission>,
        capture: Sequence<String>,
        // Plafond de l'attente entre deux paquets rejoués.
        maxGapMs: Long = 300L,
    ): Report {
        val (capFacts, packets) = ModuleCapture.parse(capture)

        val log = Collections.synchronizedList(ArrayList<String>())
        val sent = Collections.synchronizedMap(LinkedHashMap<String, Int>())
        val refused = AtomicInteger()
        var failure: String? = null
        val stopped = CountDownLatch(1)

        val host = ModuleHost(
            ctx, pkg, granted,
            ModuleBroker.Bike(
                ModuleBroker.Subnet(InetAddress.getByName("192.168.1.20") as Inet4Address, 24),
                "00:00:00:00:00:00",
                capFacts["ssid"] ?: "REJEU",
                InetAddress.getByName("192.168.1.1") as Inet4Address,
            ),
            null,
            object : ModuleHost.Listener {
                override fun onLog(line: String) {
                    log.add(line)
                    // Only log lines starting with "REFUSÉ" count as refusals.
                    if (line.startsWith("REFUSÉ")) refused.incrementAndGet()
                }
                override fun onStopped(reason: String, failed: Boolean) {
                    if (failed) failure = reason
                    stopped.countDown()
                }
            },
            { channel, _, _, _ -> sent.merge(channel, 1, Int::plus) },
        )
        host.start()
        // Annonce un roulage fictif au module.
        host.ride(JSONObject().put("type", "ride").put("clock", "12:00:00"))

        var received = 0
        // Starting from the first packet's time makes the first wait zero.
        var lastMs = packets.firstOrNull()?.t ?: 0L
        for (p in packets) {
            // Only incoming packets with data are replayed; outgoing ones serve only as the
            // recorded count.
            if (p.incoming && p.data != null) {
                // Gaps are clamped to 0..maxGapMs, so out-of-order timestamps give no wait and
                // long pauses are cut: packets at t=1000 and t=5000 wait 300 ms.
                val gap = (p.t - lastMs).coerceIn(0, maxGapMs)
                Thread.sleep(gap) // l'horloge réelle du rejeu ; bornée
                lastMs = p.t
                // Laisse au module au plus 2 s pour ouvrir le canal.
                val deadline = System.currentTimeMillis() + 2000
                // If the channel is still closed after 2 s, the packet is injected anyway; the
                // wait ends early only when the module stops.
                while (!host.isOpen(p.channel) && System.currentTimeMillis() < deadline && stopped.count > 0) {
                    Thread.sleep(20)
                }
                // Stopping ends the replay, and received counts only the packets actually
                // injected.
                if (stopped.count == 0L) break // le module s'est arrêté : inutile d'insister
                host.inject(p.channel, p.data!!)
                received++
            }
        }
        // Laisse au module le temps de réagir au dernier paquet.
        Thread.sleep(500)
        host.stop()
        // The wait is bounded; if onStopped never arrives, failure stays null and the summary
        // reports the module as still running.
        stopped.await(2, TimeUnit.SECONDS)

        return Report(
            received = received,
            sentByChannel = synchronized(sent) { LinkedHashMap(sent) },
            recordedSentByChannel = packets.filter { !it.incoming }.groupingBy { it.channel }.eachCount(),
            refused = refused.get(),
            failure = failure,
            log = synchronized(log) { log.toList() },
        )
    }
}
