package com.dorbezo.videodownloader.feature.downloadscreen

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors

/** Test side of the download jobs: a local server, the chosen folder, the app started from its launcher. */
class DownloadTestKit(freeMb: Int = 2048, loadPath: LoadPath = LoadPath.ADD_TO_GALLERY) {

    val app = RuntimeEnvironment.getApplication() as App
    val folder: File = Files.createTempDirectory("chosen").toFile()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = ArrayList<HttpExchange>()
    val activity: NavigateActivity

    init {
        server.executor = Executors.newCachedThreadPool()
        server.start()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The device's free space at the chosen folder, in 4 KiB blocks.
        val blocks = freeMb * 256
        ShadowStatFs.registerStats(folder, blocks, blocks, blocks)
        activity = Robolectric.buildActivity(NavigateActivity::class.java).setup().get()
        idle()
        app.appContainer.mediaLibraryManager.setUserPath(folder.path)
        app.appContainer.mediaLibraryManager.setLoadPath(loadPath)
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, code: Int = 200, body: ByteArray = ByteArray(0), headers: Map<String, String> = emptyMap()) {
        server.createContext(path) { exchange ->
            synchronized(requests) { requests.add(exchange) }
            headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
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

    fun openDownloads(): View {
        activity.findViewById<View>(R.id.folder).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.baseContainer)!!.requireView()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
        assertTrue("timed out waiting for $what", condition())
    }

    fun close() {
        server.stop(0)
        ShadowStatFs.reset()
        folder.deleteRecursively()
    }

    fun text(view: View, id: Int) = view.findViewById<android.widget.TextView>(id).text.toString()

    fun visible(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
}
