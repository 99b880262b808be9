/*
 * Tests the shared Cronet engine and the User-Agent built from it. newProcess clears both objects'
 * initialized flags by reflection, so the next get or warmup builds again as in a fresh process;
 * each test calls it first and tearDown calls it after. The tests check the engine's protocol and
 * cache settings, that QUIC hints stored through the app channel reach a later engine, that a
 * failed build stays null and makes the User-Agent say unknown, and that preconnect sends HEAD and
 * throws on neither a stopped server nor a bad URL.
 */
package com.gardadex.baca_komik_indo

import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.chromium.net.CronetEngine
import org.chromium.net.impl.NativeCronetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CronetTest {
    /**
     * The Robolectric application gives the cache folder and preferences the provider uses.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A new process: the shared engine and the User-Agent are built again. */
    private fun newProcess() {
        for ((owner, field) in listOf(CronetProvider to "initialized", AppRequestHeaders to "initialized")) {
            // The flags are set as static fields, hence the null receiver.
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.setBoolean(null, false)
        }
    }

    /**
     * Clearing after each test keeps one test's engine or failure from reaching the next.
     */
    @After
    fun tearDown() = newProcess()

    @Test
    fun oneSharedEngineWithQuicHttp2BrotliAndDiskCache() {
        newProcess()
        val engine = CronetProvider.get(app) as NativeCronetProvider.Engine
        // A second get returns the same instance, not a new engine.
        assertSame(engine, CronetProvider.get(app))
        assertTrue(engine.quicEnabled && engine.http2Enabled && engine.brotliEnabled)
        assertEquals(CronetEngine.Builder.HTTP_CACHE_DISK, engine.httpCacheMode)
        // 50 MiB, that is 52,428,800 bytes.
        assertEquals(50L * 1024 * 1024, engine.httpCacheMaxSize)
        assertTrue(File(engine.storagePath!!).isDirectory)
    }

    @Test
    fun quicHintsStoredThroughTheAppChannelReachTheNextStartsEngine() {
        // This activity stores the hints; the engine built after newProcess must read them back.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        first.flutterEngine.dartExecutor.call("com.gardadex.baca_komik_indo/app_config", "setQuicHintDomains",
            mapOf("domains" to listOf("https://img.example.com/p/1.webp", "cdn.example.org")))

        newProcess()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = CronetProvider.get(app) as NativeCronetProvider.Engine
        // Only the host survives from a URL, and each hint carries port 443 and alternate port
        // 443.
        assertEquals(listOf("img.example.com:443:443", "cdn.example.org:443:443"), engine.quicHints)
    }

    @Test
    fun aFailedCreationIsCachedAsNullAndTheUserAgentSaysUnknown() {
        newProcess()
        // A plain file where the cache folder should be makes the engine's build fail.
        val blocker = File(app.cacheDir, "cronet_cache").apply { parentFile!!.mkdirs(); writeText("not a folder") }
        assertNull(CronetProvider.get(app))
        blocker.delete()
        // Still null with the blocker gone: the failure is kept until newProcess.
        assertNull(CronetProvider.get(app))

        AppRequestHeaders.warmup(app)
        // With no engine the User-Agent's Cronet part reads "unknown".
        assertEquals("Komikita/6.1.3 (Android; 15) Cronet/unknown", AppRequestHeaders.userAgent)
    }

    @Test
    fun userAgentCarriesTheEnginesVersion() {
        newProcess()
        AppRequestHeaders.warmup(app)
        assertEquals("Komikita/6.1.3 (Android; 15) Cronet/143.0.7445.0", AppRequestHeaders.userAgent)
        // versionString carries more after an "@", but the User-Agent keeps only the part before
        // it.
        assertTrue(CronetProvider.get(app)!!.versionString.startsWith("Cronet/143.0.7445.0@"))
    }

    @Test
    fun preconnectSendsHeadAndSwallowsErrors() {
        newProcess()
        val methods = mutableListOf<String>()
        // Port 0 lets the system pick a free port on loopback.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { methods.add(it.requestMethod); it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            CronetProvider.preconnect(app, "http://127.0.0.1:${server.address.port}/")
        } finally {
            server.stop(0)
        }
        // One request, and a HEAD, not a GET.
        assertEquals(listOf("HEAD"), methods)

        // The server is stopped by now and the second URL cannot be parsed; neither call may
        // throw.
        CronetProvider.preconnect(app, "http://127.0.0.1:${server.address.port}/")
        CronetProvider.preconnect(app, "not a url")
    }
}
