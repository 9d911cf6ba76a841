/*
 * Runs a module's cockpit: a script-driven logic that emits display orders, and up to two WebView
 * displays, one on the phone and one rendered off-screen for the bike dashboard. Orders from the
 * logic are posted to the main thread, kept per target in a bounded history, and forwarded to each
 * attached display. A display still loading queues them and replays the history once its page is
 * ready. Each WebView loads only a synthetic origin answered by serve. compose overlays the
 * guidance image onto the map rectangle that the bike page reports.
 */
package dev.ellenor.app.module

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.text.Html
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import dev.ellenor.app.tr
import dev.ellenor.app.vibrator
import dev.ellenor.protocol.JoystickCommand

import java.security.MessageDigest

import org.json.JSONObject

/**
 * Cockpit d’un module : l’affichage dessiné ici et sur le tableau de bord, la
 * logique qui le pilote, et l’hôte qui l’alimente en données.
 */
class ModuleCockpit(
    private val ctx: Context,
    val pkg: ModulePackage,
    private val granted: Set<ModuleManifest.Permission>,
    private val host: Host,
) {
    /**
     * Present only between attachBike and detachBike; whether it is null decides idle and the
     * "bike" field sent to the logic.
     */
    private var bike: BikeDisplay? = null
    /**
     * While set, attachPhone hands back its WebView instead of creating a second display.
     */
    private var phone: Display? = null

    /**
     * Mirrors phone?.web and is cleared together with phone in detachPhone.
     */
    var view: WebView? = null
        private set

    /**
     * Logic callbacks post through this handler, so apply, vibration and most host calls run on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Construction throws IllegalArgumentException when the manifest declares no cockpit, so every
     * instance has one.
     */
    private val cockpit: ModuleManifest.Cockpit =
        pkg.manifest.cockpit ?: throw IllegalArgumentException(tr("%s n'a pas de cockpit", pkg.manifest.id))

    /**
     * Set by destroy; after that apply ignores late orders, onPageFinished does nothing and detach
     * calls stop notifying the logic.
     */
    private var destroyed = false

    /** Les derniers ordres d’affichage, par cible, pour reconstruire l’affichage.
     *  Un ordre html vide l’écran, et purge donc l’historique. */
    private val history: Map<String, MutableList<JSONObject>> =
        mapOf(PHONE to mutableListOf(), BIKE to mutableListOf())

    /**
     * True only when the manifest gives a bike page; attachBike throws otherwise.
     */
    val canShowOnBike: Boolean
        get() = cockpit.bike != null

    val idle: Boolean
        get() = phone == null && bike == null

    /** Rattache l’écran du téléphone, ou rend celui qui l’est déjà. */
    fun attachPhone(c: Context): WebView {
        phone?.let { return it.web }
        val display = Display(PHONE, cockpit.main, WebView(c))
        phone = display
        view = display.web
        // Tells the logic that the phone display is now open.
        displaysChanged()
        return display.web
    }

    fun detachPhone() {
        phone?.destroy()
        phone = null
        view = null
        // Skipped during destroy, where the logic has already been stopped.
        if (!destroyed) displaysChanged()
    }

    /** Rattache l’affichage de la moto ; même taille, rien ne change. */
    fun attachBike(width: Int, height: Int) {
        val page = cockpit.bike ?: throw IllegalStateException(
            tr("%s n'a pas d'affichage pour la moto (\u00ab cockpit.bike \u00bb)", pkg.manifest.id),
        )
        // Same size keeps the existing display; a new size destroys the old one first, releasing
        // its virtual display before another is created.
        bike?.let {
            if (it.width == width && it.height == height) return
            it.destroy()
        }
        bike = BikeDisplay(page, width, height)
        displaysChanged()
    }

    fun detachBike() {
        bike?.destroy()
        bike = null
        if (!destroyed) displaysChanged()
    }

    /**
     * Null when no bike display is attached, or before its first frame has arrived.
     */
    fun compose(guidage: Bitmap): Bitmap? = bike?.compose(guidage)

    /** Dit à la logique quels affichages sont ouverts, et la taille de celui de la moto. */
    private fun displaysChanged() {
        // Example event: {"type":"display","phone":true,"bike":{"width":800,"height":480}}; bike
        // is JSON null when detached. Nothing is sent when the module has no script.
        logic?.event(
            JSONObject().put("type", "display").put("phone", phone != null)
                .put("bike", bike?.let { JSONObject().put("width", it.width).put("height", it.height) } ?: JSONObject.NULL),
        )
    }

    // --- la moto ---

    private inner class BikeDisplay(page: String, val width: Int, val height: Int) {
        /**
         * Holds at most two frames; acquireLatestImage in compose skips older ones.
         */
        private val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        /**
         * The virtual display renders into the reader's surface, so whatever the presentation
         * shows arrives as reader frames.
         */
        private val virtualDisplay = ctx.getSystemService(DisplayManager::class.java).createVirtualDisplay(
            "ellenor-cockpit-moto", width, height, 160, reader.surface, 0,
        )
        private val presentation = Presentation(ctx, virtualDisplay.display).apply {
            // TYPE_PRIVATE_PRESENTATION
            window?.setType(2030)
        }
        /**
         * Built from the presentation's context so that the WebView is drawn on the virtual
         * display.
         */
        val display = Display(BIKE, page, WebView(presentation.context))

        /**
         * Reused by every compose call, so callers always receive this same bitmap.
         */
        private val out: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private val canvas = Canvas(out)

        /** La dernière image rendue par l’affichage. */
        private var last: Bitmap? = null
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val black = Paint().apply { color = Color.BLACK }

        init {
            presentation.setContentView(display.web)
            presentation.show()
        }

        /**
         * Compose l’image pour la moto : la page rendue, et le guidage posé
         * dans le rectangle de la carte.
         */
        fun compose(guidage: Bitmap): Bitmap? {
            // L’image la plus fraîche, quand il en a une : sinon celle d’avant,
            // le temps qu’elle arrive.
            val latest = reader.acquireLatestImage()
            // use closes the image after the copy, giving its slot back to the reader.
            if (latest != null) latest.use { image ->
                val plane = image.planes[0]
                // Les rangées ont du bourrage : la largeur copiée est celle de la rangée.
                val stride = plane.rowStride / plane.pixelStride
                // Example: width 800 with a rowStride of 3264 bytes at 4 bytes per pixel gives
                // stride 816; the bitmap is 816 wide and its 16 extra columns fall outside out
                // when drawn at 0,0. The cached bitmap is reused only while stride stays the same.
                val last = this.last?.takeIf { it.width == stride } ?: Bitmap.createBitmap(
                    stride,
                    height,
                    Bitmap.Config.ARGB_8888,
                ).also { this.last = it }
                last.copyPixelsFromBuffer(plane.buffer)
            }
            // Before any frame there is nothing to compose, so null is returned.
            val last = last ?: return null
            canvas.drawBitmap(last, 0f, 0f, null)
            // Without a rectangle reported by the page, the page alone is returned.
            val slot = display.mapRect ?: return out
            // Tenir dans le rectangle sans le déformer : le rectangle n’a pas la
            // forme du guidage.
            val scale = minOf(
                slot.width().toFloat() / guidage.width,
                slot.height().toFloat() / guidage.height,
            )
            // Example: a 400x300 slot and a 200x200 guidage give scale min(2, 1.5) = 1.5, so a
            // 300x300 image centred with 50-pixel black bands left and right.
            val width = guidage.width * scale
            val height = guidage.height * scale
            // The black fill hides the page in the bands the aspect fit leaves empty.
            canvas.drawRect(RectF(slot), black)
            canvas.drawBitmap(
                guidage, null,
                RectF(
                    slot.exactCenterX() - width / 2,
                    slot.exactCenterY() - height / 2,
                    slot.exactCenterX() + width / 2,
                    slot.exactCenterY() + height / 2,
                ),
                paint,
            )
            return out
        }

        /**
         * The WebView goes first, then the presentation (a failing dismiss is ignored so the rest
         * still runs), then the virtual display, then the reader whose surface it used.
         */
        fun destroy() {
            display.destroy()
            runCatching { presentation.dismiss() }
            virtualDisplay.release()
            reader.close()
        }
    }

    /**
     * Un affichage qui a sa WebView : l’écran du téléphone, ou la surface posée
     * sur le tableau de bord.
     */
    inner class Display(private val kind: String, private val page: String, val web: WebView) {
        /**
         * Becomes true after the page finished and the runtime was injected; until then send
         * queues instead of evaluating.
         */
        private var ready = false
        private val pending = mutableListOf<JSONObject>()

        /** Le rectangle de la carte dans la page, rapporté par la page ; null
         *  s’il n’y en a pas. */
        @Volatile
        var mapRect: android.graphics.Rect? = null

        init {
            web.setBackgroundColor(Color.BLACK)
            // The page gets script but no storage, file or content access, no network loads, no
            // geolocation and no extra windows; the user agent carries API_VERSION.
            web.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                blockNetworkLoads = true
                setGeolocationEnabled(false)
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                userAgentString = "ElleNorCockpit/$API_VERSION"
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)

            web.webViewClient = object : WebViewClient() {
                // Returning true cancels every navigation, so the page stays on the origin loaded
                // in init.
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    host.log("navigation bloquée : ${r.url.toString().take(200)}")
                    return true
                }

                // Every resource request, the initial load of the origin included, is answered by
                // serve.
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) = serve(r)

                /**
                 * La page chargée, injecte le runtime, puis envoie la page du
                 * module, l’historique et les ordres en attente.
                 */
                override fun onPageFinished(v: WebView, url: String) {
                    // Acts only on the origin root, once per display, so a second finish event
                    // does not inject the runtime or replay orders again.
                    if (destroyed || url != "$origin/" || ready) return
                    v.evaluateJavascript(runtime(v.context), null)
                    ready = true
                    // The module page goes straight to send, not through apply, so it never enters
                    // the history; the history replay follows it.
                    send(JSONObject().put("op", "html").put("html", pkg.text(page)))
                    // Tout ce qui avait été adressé à cet affichage, dans l’ordre.
                    for (op in history.getValue(kind)) send(op)
                    // pending holds only orders sent before ready that were not in the history, so
                    // nothing is sent twice.
                    for (p in pending) send(p)
                    pending.clear()
                }
            }

            web.webChromeClient = object : WebChromeClient() {
                // Page permission requests are denied, geolocation is refused without being
                // retained, and the file chooser is cancelled with null.
                override fun onPermissionRequest(request: PermissionRequest) { request.deny() }
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback,
                ) { callback.invoke(origin, false, false) }
                override fun onShowFileChooser(
                    v: WebView?, cb: ValueCallback<Array<Uri>>?, p: WebChromeClient.FileChooserParams?,
                ): Boolean { cb?.onReceiveValue(null); return true }

                // Returning true marks the console message handled after logging its first 300
                // characters.
                override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                    host.log("affichage : ${m.message().take(300)}")
                    return true
                }
            }

            // Exposed to the page's script as ElleNorUi; removed again in destroy.
            web.addJavascriptInterface(Bridge(), "ElleNorUi")

            // The root request goes through serve, which returns SHELL; onPageFinished takes over
            // from there.
            web.loadUrl("$origin/")
        }

        /** Appui, sur l’écran du téléphone seulement : la moto ne parle pas. */
        inner class Bridge {
            /**
             * Time of the last accepted tap; rejected taps do not move it.
             */
            private var last = 0L

            @JavascriptInterface
            fun tap(id: String) {
                // Taps from the bike display are ignored.
                if (kind != PHONE) return
                val now = SystemClock.elapsedRealtime()
                // Au-delà de vingt appuis par seconde, la logique ne reçoit rien de plus.
                if (now - last < 50) return
                last = now
                // The id reaching the logic is cut to 64 characters.
                logic?.event(JSONObject().put("type", "tap").put("id", id.take(64)))
            }

            /** Les coordonnées installent, ou lèvent, le rectangle de la carte. */
            @JavascriptInterface
            fun map(x: Int, y: Int, w: Int, h: Int) {
                // Example: map(10, 20, 300, 200) gives Rect(10, 20, 310, 220); a zero or negative
                // width or height clears it, and compose then returns the page alone. Volatile
                // because this call writes it and compose reads it.
                mapRect = if (w <= 0 || h <= 0) null else android.graphics.Rect(x, y, x + w, y + h)
            }
        }

        fun send(op: JSONObject) {
            if (!ready) {
                // apply adds an order to the history before sending it, so an order already there
                // is skipped: onPageFinished replays it from the history. The queue stops growing
                // at MAX_HISTORY, and later orders are dropped.
                if (pending.size < MAX_HISTORY && history.getValue(kind).none { it === op }) pending += op
                return
            }
            // The order is inserted as a JSON literal into a call to the runtime's __dlui.apply.
            web.evaluateJavascript("__dlui.apply($op)", null)
        }

        /**
         * The interface is removed before destroy, so the page cannot call the bridge while the
         * WebView is torn down.
         */
        fun destroy() {
            web.stopLoading()
            web.removeJavascriptInterface("ElleNorUi")
            web.destroy()
        }
    }

    /**
     * The host is "m" plus the first 16 bytes of the SHA-256 of the module id as 32 hex digits,
     * under the reserved .invalid domain. The same id always gives the same origin, and each
     * module gets its own.
     */
    val origin = "https://m${
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(pkg.manifest.id.toByteArray()).take(16)
            .joinToString("") { "%02x".format(it) }
    }.cockpit.invalid"

    /**
     * Created and started during construction only when the cockpit declares a script; otherwise
     * null, and every logic?. call does nothing.
     */
    private val logic = cockpit.script?.let { script ->
        ModuleHost(
            ctx, pkg, granted,
            ModuleBroker.Bike(null),
            null,
            object : ModuleHost.Listener {
                // Unlike the other callbacks, logging reaches the host directly, without posting
                // to the main thread.
                override fun onLog(line: String) {
                    host.log(line)
                }

                override fun onVibrate(ms: Long) {
                    main.post { vibrate(ms) }
                }

                override fun onSay(text: String) {
                    main.post { host.say(text) }
                }

                override fun onReport(type: String) {
                    main.post {
                        // A false result from the host is only logged.
                        if (!host.report(type)) {
                            host.log("signalement impossible (pas de GPS)")
                        }
                    }
                }

                override fun onJoystick(command: JoystickCommand) {
                    main.post { host.command(command) }
                }

                override fun onUi(op: JSONObject) {
                    main.post { apply(op) }
                }

                // Every stop is logged; a failure also replaces both displays with the reason,
                // HTML-escaped, and clears their histories.
                override fun onStopped(reason: String, failed: Boolean) {
                    host.log("logique arr\u00eat\u00e9e : $reason")
                    if (failed) {
                        main.post {
                            apply(
                                JSONObject().put("op", "html").put(
                                    "html",
                                    "<p style=\"padding:24px;font:18px sans-serif;color:#fff\">" +
                                        tr("Cockpit arr\u00eat\u00e9 : %s", Html.escapeHtml(reason)) + "</p>",
                                ),
                            )
                        }
                    }
                }
            },
            script = script,
        )
    }.also { it?.start() }

    /** Donne à la logique l’état de la course, selon les permissions accordées. */
    fun tick() {
        // The host builds the ride state from the granted permissions, so the logic sees only what
        // it was granted.
        logic?.ride(host.ride(granted))
    }

    private fun apply(op: JSONObject) {
        if (destroyed) return
        // A missing or empty "display" targets both displays; "phone" or "bike" targets only that
        // one.
        val target = op.optString("display", "")
        for (kind in listOf(PHONE, BIKE)) {
            if (target.isNotEmpty() && target != kind) continue
            val trail = history.getValue(kind)
            // Un écran neuf vide l’historique : ce qui précède n’a plus sa place.
            if (op.optString("op") == "html") trail.clear()
            else if (trail.size >= MAX_HISTORY) {
                // Plein : on retire le plus ancien ordre, en gardant le html de tête.
                val carried = trail.firstOrNull()?.optString("op")
                // Example: with 500 orders headed by an html order, index 1 is removed so the
                // screen's base survives; otherwise index 0, the oldest, goes. Appending then
                // brings the count back to 500.
                trail.removeAt(if (carried == "html") 1 else 0)
            }
            trail += op
            // Orders are recorded even with no display attached, so a later attach replays them.
            val display = if (kind == PHONE) phone else bike?.display
            display?.send(op)
        }
    }

    /** Sert la page : le shell, puis les seuls fichiers du paquet dont le type est servi. */
    private fun serve(r: WebResourceRequest): WebResourceResponse {
        val url = r.url.toString()
        // Other origins and non-GET requests leave path null and end in the 403 branch.
        val path = if (url.startsWith("$origin/") && r.method == "GET")
            url.removePrefix("$origin/").substringBefore('?').substringBefore('#')
        else null
        return when {
            path == "" -> WebResourceResponse("text/html", "utf-8", 200, "OK", HEADERS, SHELL.byteInputStream())
            path == "favicon.ico" -> WebResourceResponse("image/png", null, 404, tr("Absent"), HEADERS, ByteArray(0).inputStream())
            else -> {
                // A file is served only when its type is in SERVED and it exists in the package;
                // html, script, json and unknown extensions are refused even when present.
                val file = path?.takeIf { mime(it) in SERVED }?.let { pkg.files[it] }
                if (file == null) {
                    host.log("bloqué : ${r.method} ${url.take(200)}")
                    return WebResourceResponse("text/plain", "utf-8", 403, tr("Interdit"), HEADERS, ByteArray(0).inputStream())
                }
                // path is non-null here because file can only be non-null when path was.
                val mime = mime(path!!)
                // A charset is given only for text types.
                WebResourceResponse(mime, if (mime.startsWith("text/")) "utf-8" else null,
                    200, "OK", HEADERS, file.inputStream())
            }
        }
    }

    /**
     * Forwards a button command to the logic as a "button" event; nothing happens without a
     * script.
     */
    fun button(command: String) { logic?.event(JSONObject().put("type", "button").put("command", command)) }

    /** Détruit tout ce qui a été créé. */
    fun destroy() {
        // Set first so that the detach calls below skip displaysChanged and orders still posted to
        // the main thread are ignored.
        destroyed = true
        logic?.stop()
        detachPhone()
        detachBike()
    }

    /**
     * Failures are swallowed, and a null vibrator means nothing vibrates.
     */
    private fun vibrate(ms: Long) = runCatching {
        vibrator(ctx)?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    interface Host {
        /**
         * Defaults to doing nothing, so hosts need not handle joystick commands.
         */
        fun command(cmd: JoystickCommand) {}

        fun log(line: String)

        fun report(type: String): Boolean

        fun ride(granted: Set<ModuleManifest.Permission>): JSONObject

        fun say(text: String)
    }

    companion object {
        const val API_VERSION = 2

        @Volatile
        private var runtimeJs: String? = null
        /**
         * Read from the assets once and kept in the companion for every cockpit.
         */
        private fun runtime(ctx: Context): String = runtimeJs ?: ctx.assets.open("modules/cockpit-runtime.js")
            .use { it.readBytes().toString(Charsets.UTF_8) }
            .also { runtimeJs = it }

        /**
         * Uses the extension after the last dot, lowercased; a name without a dot gives "" and
         * falls to application/octet-stream, which SERVED excludes.
         */
        private fun mime(p: String): String = when (p.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "js", "mjs" -> "text/javascript"
            "css" -> "text/css"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "woff2" -> "font/woff2"
            "woff" -> "font/woff"
            "ttf" -> "font/ttf"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }

        const val BIKE = "bike"
        const val PHONE = "phone"

        /**
         * Bounds both the per-target history and each display's pending queue.
         */
        private const val MAX_HISTORY = 500

        /**
         * Sent with every response from serve, the shell and refusals included.
         */
        private val HEADERS = mapOf(
            "Content-Security-Policy" to "default-src 'none'; " +
                // Jamais de script du module : l'interface et sa logique parlent par le pont.
                "script-src 'none'; " +
                "style-src 'self' 'unsafe-inline'; img-src 'self' data:; " +
                "font-src 'self' data:; media-src 'self'; " +
                "connect-src 'none'; frame-src 'none'; child-src 'none'; " +
                "worker-src 'none'; object-src 'none'; form-action 'none'; " +
                "base-uri 'none'; manifest-src 'none'",
            "X-DNS-Prefetch-Control" to "off",
            "Cache-Control" to "no-store",
        )

        /** Les types que le serveur laisse sortir : des ressources d’interface,
         *  jamais de script. */
        private val SERVED = setOf(
            "text/css", "image/svg+xml", "image/png", "image/jpeg",
            "image/webp", "image/gif", "font/woff2", "font/woff", "font/ttf",
        )

        /**
         * The shell is a single empty dl-app container; the module's markup arrives later through
         * the html order.
         */
        private const val SHELL = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
            "<style>html,body{margin:0;height:100%;background:#000;color:#fff;-webkit-user-select:none;user-select:none}#dl-app{height:100%}</style>" +
            "</head><body><div id=\"dl-app\"></div></body></html>"
    }
}
