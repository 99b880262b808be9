// Stand-in for Cronet's native engine (cronet-embedded), which cannot load on the JVM: the
// app-packaged provider that cronet-api finds by this class name. Its builder is cronet-common's,
// which keeps every setting; the engine that it builds reports a version string in Cronet's form
// and opens connections through the JDK. What the API forces on it and the app never calls is
// unsupported.
package org.chromium.net.impl

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.util.concurrent.Executor
import org.chromium.net.BidirectionalStream
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider
import org.chromium.net.ExperimentalBidirectionalStream
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.UrlRequest

class NativeCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder(): CronetEngine.Builder = ExperimentalCronetEngine.Builder(EngineBuilder(mContext))
    override fun getName(): String = PROVIDER_NAME_APP_PACKAGED
    override fun getVersion(): String = ImplVersion.getCronetVersion()
    override fun isEnabled(): Boolean = true

    class EngineBuilder(context: Context) : CronetEngineBuilderImpl(context) {
        override fun build(): ExperimentalCronetEngine = Engine(this)
    }

    /** The engine, with the settings that its builder kept. */
    class Engine(builder: EngineBuilder) : ExperimentalCronetEngine() {
        val quicEnabled = builder.quicEnabled()
        val http2Enabled = builder.http2Enabled()
        val brotliEnabled = builder.brotliEnabled()
        val storagePath: String? = builder.storagePath()
        val httpCacheMode = builder.publicBuilderHttpCacheMode()
        val httpCacheMaxSize = builder.httpCacheMaxSize()
        /** "host:port:alternatePort" for each QUIC hint. */
        val quicHints = builder.quicHints().map { "${it.mHost}:${it.mPort}:${it.mAlternatePort}" }

        override fun getVersionString(): String = "Cronet/" + ImplVersion.getCronetVersionWithLastChange()
        override fun openConnection(url: URL): URLConnection =
            if (url.protocol == "http" || url.protocol == "https") RequestOnConnect(url) else unsupported()
        override fun shutdown() {}
        override fun startNetLogToFile(fileName: String, logAll: Boolean) = unsupported()
        override fun stopNetLog() = unsupported()
        override fun getGlobalMetricsDeltas(): ByteArray = unsupported()
        override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory = unsupported()
        override fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor):
            ExperimentalUrlRequest.Builder = unsupported()
        override fun newBidirectionalStreamBuilder(url: String, callback: BidirectionalStream.Callback,
            executor: Executor): ExperimentalBidirectionalStream.Builder = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the stand-in")
    }

    /** Like Cronet's, this connection sends its request on connect(), where the JDK's only opens a socket. */
    private class RequestOnConnect(url: URL) : HttpURLConnection(url) {
        private var jdk: HttpURLConnection? = null

        override fun connect() {
            if (connected) return
            val c = url.openConnection() as HttpURLConnection
            jdk = c
            c.connectTimeout = connectTimeout
            c.readTimeout = readTimeout
            c.requestMethod = method
            responseCode = c.responseCode
            connected = true
        }

        override fun disconnect() { jdk?.disconnect() }
        override fun usingProxy(): Boolean = jdk?.usingProxy() ?: false
    }
}
