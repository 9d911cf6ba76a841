package dev.ellenor.app.module

import android.content.Context
import androidx.javascriptengine.IsolateStartupParameters
import androidx.javascriptengine.IsolateTerminatedException
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import androidx.javascriptengine.SandboxDeadException
import dev.ellenor.app.tr
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Le bac à sable : un isolat JavaScript par module.
 *
 * Les événements ne franchissent jamais la frontière en JSON seul : les blocs binaires (blob/file)
 * voyagent à côté, en données nommées, et le module les reçoit en Uint8Array.
 */
class ModuleSandbox private constructor(
    private val ctx: Context,
    private var sandbox: JavaScriptSandbox,
    private val maxHeap: Long,
    private val console: (String) -> Unit,
) : AutoCloseable {

    private var isolate: JavaScriptIsolate? = null
    private var seq = 0L
    private val logExec: ExecutorService = Executors.newSingleThreadExecutor()
    private val random = SecureRandom()

    /**
     * This is read on each access from the current sandbox, which load may replace.
     */
    val features: List<String>
        get() = FEATURES.filter { sandbox.isFeatureSupported(it) }

    /**
     * Charge (ou recharge) le code d'un module. Si le moteur ou l'isolat est mort, on repart sur
     * une connexion neuve, une fois.
     * `timeoutMs` = durée max pour chaque évaluation de code.
     */
    fun load(moduleCode: String, timeoutMs: Long = 2000) {
        try {
            start(moduleCode, timeoutMs)
        } catch (e: Exception) {
            // Only one reconnect happens here. If start fails again, the exception propagates to
            // the caller.
            if (dead(e)) {
                runCatching { sandbox.close() }
                sandbox = connect(ctx)
                start(moduleCode, timeoutMs)
            } else throw e
        }
    }

    /**
     * This walks the cause chain, so a dead engine wrapped in another exception still counts.
     */
    private fun dead(e: Throwable): Boolean = e is SandboxDeadException ||
        e is IsolateTerminatedException || (e.cause != null && dead(e.cause!!))

    private fun start(moduleCode: String, timeoutMs: Long) {
        kill() // recharger = repartir propre : un isolat neuf, aucun état qui survit
        val params = IsolateStartupParameters()
        // Without this feature the heap limit is skipped.
        if (sandbox.isFeatureSupported(JavaScriptSandbox.JS_FEATURE_ISOLATE_MAX_HEAP_SIZE)) {
            params.maxHeapSizeBytes = maxHeap
        }
        val iso = sandbox.createIsolate(params)
        if (sandbox.isFeatureSupported(JavaScriptSandbox.JS_FEATURE_CONSOLE_MESSAGING)) {
            // The single-thread executor delivers console messages one at a time, in arrival
            // order, off the caller's thread.
            iso.setConsoleCallback(logExec) { m -> console(m.toString()) }
        }
        isolate = iso
        // The order matters: crypto comes first because the prelude consumes and deletes
        // __dlCrypto, and the prelude comes before the module so the module already sees ElleNor
        // and no longer sees android.
        try {
            // crypto.js s'installera tout seul (__dlCrypto, consommé en une fois par le prélude).
            val cryptoCode = ctx.assets.open("modules/ellenor-crypto.js")
                .use { it.readBytes().toString(Charsets.UTF_8) }
            // The appended "\n;'ok'" makes the result always the string 'ok', and the newline
            // keeps a trailing line comment in the loaded code from swallowing it.
            iso.evaluateJavaScriptAsync("$cryptoCode\n;'ok'").get(timeoutMs, TimeUnit.MILLISECONDS)
            iso.evaluateJavaScriptAsync(PRELUDE).get(timeoutMs, TimeUnit.MILLISECONDS)
            iso.evaluateJavaScriptAsync("$moduleCode\n;'ok'").get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Boucle infinie possible : on coupe net l'isolat et on le signale.
            kill()
            throw Timeout(timeoutMs)
        }
    }

    /** Envoie un lot d'événements et retourne la réponse JSON. Lève Timeout si le module boucle. */
    fun dispatch(eventsJson: String, blobs: List<ByteArray> = emptyList(), timeoutMs: Long = 200): String {
        val iso = isolate ?: error(tr("module non chargé"))
        // Les blocs vont comme données nommées : le JSON d'événements ne les transporte jamais.
        val names = blobs.map { data -> "b${seq++}".also { iso.provideNamedData(it, data) } }
        // Un stock d'aléa neuf pour CE lot : ce que le module tire des fonctions ElleNor y taille.
        val rnd = "r${seq++}"
        // A fresh 512 bytes arrive for each batch. The prelude's random() refuses draws past the
        // pool, so after a 300-byte draw, a second 300-byte draw throws.
        iso.provideNamedData(rnd, ByteArray(RANDOM_PER_BATCH).also { random.nextBytes(it) })
        // Every value goes through JSONObject.quote, so the events JSON and the data names reach
        // the isolate as JavaScript string literals that the prelude parses, never as code that
        // runs.
        val code = "__dl.dispatch(${JSONObject.quote(eventsJson)}, ${names.joinToString(",", "[", "]") {
            JSONObject.quote(it)
        }}, ${JSONObject.quote(rnd)})"
        return try {
            // __dl.dispatch is async. Its promise resolves to the JSON.stringify string, hence the
            // cast.
            iso.evaluateJavaScriptAsync(code).get(timeoutMs, TimeUnit.MILLISECONDS) as String
        } catch (e: TimeoutException) {
            // After a timeout the isolate is gone, and dispatch fails as not loaded until load is
            // called again.
            kill()
            throw Timeout(timeoutMs)
        }
    }

    private fun kill() {
        // Close failures are ignored, and isolate is null afterwards either way.
        runCatching { isolate?.close() }
        isolate = null
    }

    override fun close() {
        kill()
        sandbox.close()
        logExec.shutdown()
    }

    class Timeout(ms: Long) : Exception(tr("plus de %s ms pour un lot d'événements", ms))

    companion object {
        /** Les fonctionnalités qu'on demande, et le minimum réellement nécessaire. */
        private val FEATURES = listOf(
            JavaScriptSandbox.JS_FEATURE_ISOLATE_TERMINATION,
            JavaScriptSandbox.JS_FEATURE_PROMISE_RETURN,
            JavaScriptSandbox.JS_FEATURE_PROVIDE_CONSUME_ARRAY_BUFFER,
            JavaScriptSandbox.JS_FEATURE_WASM_COMPILATION,
            JavaScriptSandbox.JS_FEATURE_ISOLATE_MAX_HEAP_SIZE,
            JavaScriptSandbox.JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT,
            JavaScriptSandbox.JS_FEATURE_CONSOLE_MESSAGING,
        )
        private val REQUIRED = listOf(
            JavaScriptSandbox.JS_FEATURE_ISOLATE_TERMINATION,
            JavaScriptSandbox.JS_FEATURE_PROMISE_RETURN,
            JavaScriptSandbox.JS_FEATURE_PROVIDE_CONSUME_ARRAY_BUFFER,
        )

        /** Octets d'aléa par lot : de quoi couvrir plusieurs tirages du module, dans les données nommées. */
        const val RANDOM_PER_BATCH = 512

        fun supported(): Boolean = JavaScriptSandbox.isSupported()

        /**
         * 64L shl 20 = 67,108,864 bytes (64 MiB).
         */
        fun open(ctx: Context, maxHeap: Long = 64L shl 20, console: (String) -> Unit = {}): ModuleSandbox =
            ModuleSandbox(ctx.applicationContext, connect(ctx.applicationContext), maxHeap, console)

        private fun connect(ctx: Context): JavaScriptSandbox {
            // This waits at most 10 seconds for the engine connection, and a timeout there
            // propagates.
            val s = JavaScriptSandbox.createConnectedInstanceAsync(ctx).get(10, TimeUnit.SECONDS)
            val missing = REQUIRED.filter { !s.isFeatureSupported(it) }
            if (missing.isNotEmpty()) {
                // The instance is closed before throwing so a rejected engine is not left
                // connected.
                s.close()
                error(tr("moteur JavaScript trop ancien (manque : %s)", missing.joinToString()))
            }
            return s
        }

        /**
         * Le prélude : le module ne voit ni blocs, ni canaux de message.
         * La seule porte est `__dl.dispatch`.
         */
        private val PRELUDE = """
            (function () {
              const A = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';
              function b64(u) {
                let s = '', i = 0;
                for (; i + 2 < u.length; i += 3) { const n = (u[i] << 16) | (u[i + 1] << 8) | u[i + 2]; s += A[n >> 18] + A[(n >> 12) & 63] + A[(n >> 6) & 63] + A[n & 63]; }
                if (i < u.length) { const n = (u[i] << 16) | ((u[i + 1] || 0) << 8); s += A[n >> 18] + A[(n >> 12) & 63] + (i + 1 < u.length ? A[(n >> 6) & 63] : '=') + '='; }
                return s;
              }
              const consume = android.consumeNamedDataAsArrayBuffer.bind(android);
              // Le module ne garde aucun accès direct au moteur (blocs, canaux de messages) : seul __dl lit les blocs.
              delete globalThis.android;
              let pool = new Uint8Array(0), pos = 0;
              // Fonctions de ElleNor offertes au module : de l'aléa sûr (SecureRandom du téléphone) et la
              // cryptographie (ellenor-crypto.js, chargé juste avant), calculée dans le bac à sable.
              function random(n) {
                if (!(n >= 0) || pos + n > pool.length) throw new Error('ElleNor.random : ' + pool.length + ' octets d\'aléa par lot au plus');
                const r = pool.slice(pos, pos + n); pos += n; return r;
              }
              const crypto = globalThis.__dlCrypto(random);
              delete globalThis.__dlCrypto;
              Object.defineProperty(globalThis, 'ElleNor', { value: Object.freeze({ random, crypto }) });
              Object.defineProperty(globalThis, '__dl', { value: Object.freeze({
                dispatch: async function (json, names, rnd) {
                  pool = new Uint8Array(await consume(rnd)); pos = 0;
                  const bins = [];
                  for (const n of names) bins.push(new Uint8Array(await consume(n)));
                  const ev = JSON.parse(json);
                  for (const e of ev) if (typeof e.bin === 'number') { e.data = bins[e.bin]; delete e.bin; }
                  const m = globalThis.ellenorModule;
                  const out = m && typeof m.onEvent === 'function' ? await m.onEvent(ev) : [];
                  return JSON.stringify(out || [], (k, v) => v instanceof Uint8Array ? { b64: b64(v) } : v instanceof ArrayBuffer ? { b64: b64(new Uint8Array(v)) } : v);
                }
              }) });
            })();
            'ok'
        """.trimIndent()
    }
}
