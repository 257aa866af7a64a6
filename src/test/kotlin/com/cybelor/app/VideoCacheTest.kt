/*
 * Tests the VideoCache plugin against a local HTTP server. prefetch and prefetchMany download in
 * the background, after which lookup gives a bridge URL for the file under cacheDir/media-cache.
 * The tests expect a 24-hex-digit name with an extension from the content type, nothing cached for
 * error or too-short bodies, and least-recently-used pruning when a new file arrives.
 */
package com.cybelor.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoCacheTest : BridgeTest() {
    /**
     * Counts every response sent, errors included, so a test can wait until each request has been
     * answered.
     */
    private val served = AtomicInteger()

    /** The media server: /missing answers 404, /tiny a body under the image minimum, the rest 2 KiB. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The root context answers every path, as a PNG when the path ends in .png and as a JPEG
        // otherwise; the cached file's extension must follow it.
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val size = if (path == "/tiny") 100 else 2048
            exchange.responseHeaders.add("Content-Type", if (path.endsWith(".png")) "image/png" else "image/jpeg")
            exchange.sendResponseHeaders(if (path == "/missing") 404 else 200, size.toLong())
            // The bytes repeat 0 to 255; only the body length matters.
            exchange.responseBody.use { it.write(ByteArray(size) { i -> i.toByte() }) }
            served.incrementAndGet()
        }
        start()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @After
    fun stopServer() = server.stop(0)

    /**
     * An empty or missing src becomes null, so await keeps polling until the download lands.
     */
    private fun lookup(url: String): String? =
        call("VideoCache", "lookup", JSONObject().put("url", url)).getJSONObject("data").optString("src").ifEmpty { null }

    /** Waits for the background download, then gives the cached file. */
    private fun cached(url: String): File {
        val src = await { lookup(url) }
        assertTrue(src, src.startsWith(activity.bridge.localUrl + "/_capacitor_file_/"))
        // The part of the URL after _capacitor_file_ is the file's absolute path.
        return File(src.substringAfter("_capacitor_file_"))
    }

    @Test
    fun prefetchedImageIsLookedUpUnderTheBridgeUrl() {
        call("VideoCache", "prefetch", JSONObject().put("url", url("/photo")))
        val file = cached(url("/photo"))
        assertEquals(File(activity.cacheDir, "media-cache"), file.parentFile)
        assertTrue(file.name, file.name.matches(Regex("[0-9a-f]{24}\\.jpg")))
        assertEquals(2048L, file.length())
        // A blank url must give empty data, with no src key at all.
        assertEquals(0, call("VideoCache", "lookup", JSONObject().put("url", " ")).getJSONObject("data").length())
    }

    @Test
    fun prefetchManyCachesEachButNotShortBodiesOrErrors() {
        call("VideoCache", "prefetchMany", JSONArray(listOf(url("/a.png"), url("/b"))).let { JSONObject().put("urls", it) })
        assertTrue(cached(url("/a.png")).name.endsWith(".png"))
        assertTrue(cached(url("/b")).name.endsWith(".jpg"))

        call("VideoCache", "prefetchMany", JSONObject().put("urls", JSONArray(listOf(url("/tiny"), url("/missing")))))
        // Waits until both requests of the second batch are answered, 4 in all; the sleep gives
        // the plugin time to finish with them before the lookups.
        await { (served.get() == 4).takeIf { it } }
        Thread.sleep(300)
        assertEquals(null, lookup(url("/tiny")))
        assertEquals(null, lookup(url("/missing")))
        // Only the two good files may remain; the short and 404 bodies must leave nothing.
        assertEquals(2, File(activity.cacheDir, "media-cache").list()!!.size)
    }

    @Test
    fun pruneDropsTheLeastRecentlyUsedFile() {
        call("VideoCache", "prefetch", JSONObject().put("url", url("/kept")))
        val kept = cached(url("/kept"))
        val now = kept.lastModified()
        // kept is made 200 s old and the others are dated 100 ms apart from 100 s back, so
        // others[0] is the oldest of them.
        kept.setLastModified(now - 200_000)
        val others = (1..119).map { i ->
            File(kept.parentFile, "other$i.jpg").apply { writeBytes(ByteArray(300)); setLastModified(now - 100_000 + i * 100L) }
        }
        // lookup is expected to mark kept as just used, so it is no longer the oldest when pruning
        // comes.
        lookup(url("/kept"))
        call("VideoCache", "prefetch", JSONObject().put("url", url("/new")))
        cached(url("/new"))

        // kept, 119 others and the new file make 121; one must go, and it must be others[0], not
        // kept.
        await { (kept.parentFile!!.list()!!.size == 120).takeIf { it } }
        assertFalse(others[0].exists())
        assertTrue(others[1].exists() && kept.exists())
    }
}
