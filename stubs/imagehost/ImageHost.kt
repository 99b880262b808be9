// Stand-in for the comic sites' image hosts: a small HTTP server on 127.0.0.1 for the example and
// the tests. A path /WxH/NAME.png gets a plain placeholder PNG of W by H pixels, one solid colour
// that NAME picks, so that pages tell apart; any other path gets 404.
package imagehost

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class ImageHost : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val workers = Executors.newFixedThreadPool(4)

    /** Every path asked for, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            val png = Regex("/(\\d{1,4})x(\\d{1,4})/([^/]+)\\.png").matchEntire(path)?.let {
                placeholder(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3])
            }
            if (png == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.write(png)
            }
            exchange.close()
        }
        server.executor = workers
        server.start()
    }

    fun url(w: Int, h: Int, name: String) = "http://127.0.0.1:${server.address.port}/${w}x$h/$name.png"

    /** A URL that this host answers with 404. */
    fun missingUrl(name: String) = "http://127.0.0.1:${server.address.port}/missing/$name.png"

    private fun placeholder(w: Int, h: Int, name: String): ByteArray? {
        if (w == 0 || h == 0) return null
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        // Mid-range hues keep the pages apart from each other and from the dark reader background.
        g.color = java.awt.Color.getHSBColor((name.hashCode() and 0xff) / 255f, 0.5f, 0.8f)
        g.fillRect(0, 0, w, h)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    override fun close() {
        server.stop(0)
        workers.shutdownNow()
    }
}
