// Stand-in for androidx.javascriptengine's JavaScriptSandbox (not served): isolates run on GraalJS.
package androidx.javascriptengine

import android.content.Context
import org.graalvm.polyglot.Engine
import java.util.concurrent.CompletableFuture

/** The engine connection: one GraalJS engine shared by the isolates it creates. */
class JavaScriptSandbox private constructor() : AutoCloseable {

    // Without a Graal JIT the engine interprets; its warning about that is not an error here.
    private val engine = Engine.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build()
    private val isolates = mutableListOf<JavaScriptIsolate>()
    @Volatile private var closed = false

    fun isFeatureSupported(feature: String): Boolean = feature in SUPPORTED

    @Synchronized
    fun createIsolate(params: IsolateStartupParameters): JavaScriptIsolate {
        if (closed) throw SandboxDeadException("sandbox closed")
        return JavaScriptIsolate(engine).also { isolates += it }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        isolates.forEach { it.close() }
        engine.close(true)
    }

    companion object {
        const val JS_FEATURE_ISOLATE_TERMINATION = "JS_FEATURE_ISOLATE_TERMINATION"
        const val JS_FEATURE_PROMISE_RETURN = "JS_FEATURE_PROMISE_RETURN"
        const val JS_FEATURE_PROVIDE_CONSUME_ARRAY_BUFFER = "JS_FEATURE_PROVIDE_CONSUME_ARRAY_BUFFER"
        const val JS_FEATURE_WASM_COMPILATION = "JS_FEATURE_WASM_COMPILATION"
        const val JS_FEATURE_ISOLATE_MAX_HEAP_SIZE = "JS_FEATURE_ISOLATE_MAX_HEAP_SIZE"
        const val JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT = "JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT"
        const val JS_FEATURE_CONSOLE_MESSAGING = "JS_FEATURE_CONSOLE_MESSAGING"

        // GraalJS community has neither WebAssembly nor a heap limit.
        private val SUPPORTED = setOf(
            JS_FEATURE_ISOLATE_TERMINATION, JS_FEATURE_PROMISE_RETURN, JS_FEATURE_PROVIDE_CONSUME_ARRAY_BUFFER,
            JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT, JS_FEATURE_CONSOLE_MESSAGING,
        )

        fun isSupported(): Boolean = true

        fun createConnectedInstanceAsync(context: Context): CompletableFuture<JavaScriptSandbox> =
            CompletableFuture.supplyAsync { JavaScriptSandbox() }
    }
}

class IsolateStartupParameters {
    var maxHeapSizeBytes: Long = 0
}

class SandboxDeadException(message: String) : Exception(message)

class IsolateTerminatedException(message: String) : Exception(message)
