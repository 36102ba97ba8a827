package com.dorbezo.videodownloader.feature.downloadscreen

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tonyodev.fetch2.Fetch
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Test side of the download jobs: a local server, the chosen folder, the app started from its launcher
 * (with the storage permission already granted unless [granted] is false). */
class DownloadTestKit(freeMb: Int = 2048, loadPath: LoadPath = LoadPath.ADD_TO_GALLERY, granted: Boolean = true) {

    val app = RuntimeEnvironment.getApplication() as App
    val folder: File = Files.createTempDirectory("chosen").toFile()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = CopyOnWriteArrayList<HttpExchange>()
    private var controller: ActivityController<NavigateActivity>
    var activity: NavigateActivity
        private set

    init {
        server.executor = Executors.newCachedThreadPool()
        server.start()
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The device's free space at the chosen folder, in 4 KiB blocks.
        val blocks = freeMb * 256
        ShadowStatFs.registerStats(folder, blocks, blocks, blocks)
        // The database and Fetch's downloads outlive Robolectric's per-test application; activities
        // of earlier tests still observe them and would take (and delete) this test's download rows.
        forgetProcess()
        controller = Robolectric.buildActivity(NavigateActivity::class.java).setup()
        activity = controller.get()
        idle()
        app.appContainer.mediaLibraryManager.setUserPath(folder.path)
        app.appContainer.mediaLibraryManager.setLoadPath(loadPath)
    }

    /** What nothing in memory survives: the app is started anew from its launcher. */
    fun restart() {
        controller.pause().stop().destroy()
        forgetProcess()
        controller = Robolectric.buildActivity(NavigateActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    private fun forgetProcess() {
        DownloadVideoDatabase.destroyInstance()
        (Fetch::class.java.getDeclaredField("cores").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            requests.add(exchange)
            handler(exchange)
        }
    }

    fun serve(path: String, body: ByteArray) = serve(path) { respond(it, 200, body) }

    fun respond(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** The first request gets the headers and 2000 bytes, the rest only once [held] is released
     * (a paused transfer ends only then); later requests get the whole body at once. */
    val held = CountDownLatch(1)

    fun serveHeld(path: String, body: ByteArray) = serve(path) { exchange ->
        if (requests.size > 1) return@serve respond(exchange, 200, body)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { out ->
            out.write(body, 0, 1000)
            out.flush()
            // A second piece after more than Fetch's 500 ms report interval gives a speed and ETA.
            Thread.sleep(600)
            out.write(body, 1000, 1000)
            out.flush()
            held.await(20, TimeUnit.SECONDS)
            out.write(body, 2000, body.size - 2000)
        }
    }

    /** What a page's detection leaves in the basket: a video of [sizeMb] MB named [name]. */
    fun foundVideo(path: String, name: String, sizeMb: Double = 1.0) {
        UrlInfoRepositorySingleton.insert(UrlInfo(url(path), sizeMb, name))
        idle()
    }

    fun openFoundDialog(): DialogFragment {
        activity.findViewById<View>(R.id.floatingActionButton).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("FoundUrlDialog") as DialogFragment
    }

    fun rows(parent: View, recyclerId: Int): List<View> {
        val recycler = parent.findViewById<RecyclerView>(recyclerId)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** Taps the found video [name] in the found-videos dialog. */
    fun tapFoundVideo(name: String) {
        val dialog = openFoundDialog()
        rows(dialog.requireView(), R.id.recyclerUrls).single { text(it, R.id.path) == name }.performClick()
        idle()
    }

    fun openDownloads(): View {
        activity.findViewById<View>(R.id.folder).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.baseContainer)!!.requireView()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Fake time moves too, so list animations and delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        idle()
        assertTrue("timed out waiting for $what", condition())
    }

    fun close() {
        controller.pause().stop().destroy()
        held.countDown()
        server.stop(0)
        ShadowStatFs.reset()
        folder.deleteRecursively()
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    fun visible(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    /** The single row of the Downloads screen once its status reads [status]. */
    fun rowWithStatus(screen: View, status: String): View {
        waitUntil("row $status") { rows(screen, R.id.recyclerDownloads).singleOrNull()?.let { text(it, R.id.downloadStatus) } == status }
        return rows(screen, R.id.recyclerDownloads).single()
    }
}
