// Stand-in for androidx.javascriptengine's JavaScriptIsolate (not served): one GraalJS context on its own thread.
package androidx.javascriptengine

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** An isolate: its own global scope, no host access; evaluations run one at a time on its thread. */
class JavaScriptIsolate internal constructor(engine: Engine) : AutoCloseable {

    // The script may read the byte buffers handed to it, and nothing else of the host.
    private val context = Context.newBuilder("js").engine(engine)
        .allowHostAccess(HostAccess.newBuilder().allowBufferAccess(true).build()).build()
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "js-isolate").apply { isDaemon = true } }
    private val named = ConcurrentHashMap<String, ByteArray>()
    private val pending = ConcurrentHashMap.newKeySet<CompletableFuture<String>>()
    @Volatile private var console: Pair<Executor, JavaScriptConsoleCallback>? = null
    @Volatile private var closed = false

    init {
        val take = ProxyExecutable { a -> named.remove(a[0].asString())?.let { ByteBuffer.wrap(it) } }
        val log = ProxyExecutable { a ->
            val message = JavaScriptConsoleCallback.ConsoleMessage(a[0].asString(), a[1].asString())
            console?.let { (executor, callback) -> executor.execute { callback.onConsoleMessage(message) } }
            null
        }
        thread.submit { context.eval("js", SETUP).execute(take, log) }.get()
    }

    fun setConsoleCallback(executor: Executor, callback: JavaScriptConsoleCallback) {
        console = executor to callback
    }

    /** The value as a string; a promise gives the value it settles to. */
    fun evaluateJavaScriptAsync(code: String): CompletableFuture<String> {
        val f = CompletableFuture<String>()
        pending += f
        f.whenComplete { _, _ -> pending -= f }
        if (closed) f.completeExceptionally(terminated())
        else runCatching {
            thread.execute {
                try {
                    val v = context.eval("js", code)
                    if (v.canInvokeMember("then")) {
                        // The promise jobs run before invokeMember returns, so a settled chain completes f here.
                        v.invokeMember("then", ProxyExecutable { a -> f.complete(text(a[0])) },
                            ProxyExecutable { a -> f.completeExceptionally(Exception(text(a[0]))) })
                    } else f.complete(text(v))
                } catch (e: Exception) {
                    f.completeExceptionally(if (closed) terminated() else e)
                }
            }
        }.onFailure { f.completeExceptionally(terminated()) }
        return f
    }

    /** Hands [inputBytes] to the script, which takes them once with android.consumeNamedDataAsArrayBuffer(name). */
    fun provideNamedData(name: String, inputBytes: ByteArray): Boolean {
        if (closed) throw terminated()
        return named.putIfAbsent(name, inputBytes) == null
    }

    /** Stops the running code at once; what is pending or asked later fails with IsolateTerminatedException. */
    override fun close() {
        if (closed) return
        closed = true
        context.close(true)
        thread.shutdownNow()
        pending.forEach { it.completeExceptionally(terminated()) }
    }

    private fun terminated() = IsolateTerminatedException("isolate closed")

    private fun text(v: Value): String = if (v.isString) v.asString() else v.toString()

    private companion object {
        const val SETUP = """(function (take, log) {
  globalThis.android = {
    consumeNamedDataAsArrayBuffer(name) {
      return new Promise((resolve, reject) => {
        const b = take(name);
        // slice copies the host's bytes into a buffer of the script's own.
        if (b === null) reject(new Error('no named data: ' + name)); else resolve(new ArrayBuffer(b).slice(0));
      });
    }
  };
  const to = level => (...a) => log(level, a.map(String).join(' '));
  globalThis.console = { log: to('L'), info: to('I'), warn: to('W'), error: to('E'), debug: to('D') };
})"""
    }
}

fun interface JavaScriptConsoleCallback {
    fun onConsoleMessage(message: ConsoleMessage)

    class ConsoleMessage(val level: String, val message: String) {
        override fun toString() = "$level $message"
    }
}
