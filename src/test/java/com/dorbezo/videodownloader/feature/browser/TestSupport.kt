package com.dorbezo.videodownloader.feature.browser

import android.os.Looper
import androidx.lifecycle.LiveData
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf

/** Runs the main looper and waits for background threads until check holds or about 10 s pass. */
fun waitFor(check: () -> Boolean): Boolean {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (check()) return true
        Thread.sleep(20)
    }
    return false
}

/** Local server on 127.0.0.1: /size/N answers N bytes with Content-Length N. Stop it with stop(0). */
fun mediaServer(): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/size/") { ex ->
        val n = ex.requestURI.path.split("/")[2].toLong()
        ex.sendResponseHeaders(200, n)
        try { ex.responseBody.use { it.write(ByteArray(n.toInt())) } } catch (e: Exception) {}
    }
    server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    server.start()
    return server
}

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

/** A port nothing listens on: connections are refused. */
const val REFUSED_URL = "http://127.0.0.1:1/clip.mp4"

/**
 * Empties the basket. The basket outlives a test (one object per sandbox) while Robolectric clears
 * the main looper after each test, so an update posted at the end of an earlier test may be lost;
 * LiveData then posts no later update. That pending update is delivered here first.
 */
fun emptyBasket() {
    val basket = UrlInfoRepositorySingleton.getAllUrlInfo()
    fun field(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }
    if (field("mPendingData").get(basket) !== field("NOT_SET").get(null)) {
        (field("mPostValueRunnable").get(basket) as Runnable).run()
    }
    UrlInfoRepositorySingleton.deleteAllUrlInfo()
    shadowOf(Looper.getMainLooper()).idle()
}
