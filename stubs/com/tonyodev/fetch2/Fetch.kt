// Small working replacement for Fetch2: a download manager that queues requests, runs at most
// the configured number at once on background threads, has the configured Downloader open each
// transfer, writes the response body to the request's file (continuing a partly written file
// with a Range request when the server answers 206, starting over otherwise), and reports every
// change to its listeners and notification manager on the main thread. The downloads of a
// namespace are shared by its instances and kept in a small file in the app's files directory,
// read when the namespace is first opened.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.InterruptMonitor
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * One handle on the downloads of a namespace. Every call returns at once; results and events
 * arrive on the main thread. [close] only detaches this handle's listeners: downloads go on and
 * the handle stays usable (notification buttons may still reach it).
 */
class Fetch private constructor(
    private val core: FetchCore,
    val fetchConfiguration: FetchConfiguration
) {

    @Volatile
    var isClosed: Boolean = false
        private set

    internal val listeners = LinkedHashSet<FetchListener>()

    fun addListener(listener: FetchListener): Fetch = apply {
        synchronized(core.lock) { if (!isClosed) listeners.add(listener) }
    }

    fun removeListener(listener: FetchListener): Fetch = apply {
        synchronized(core.lock) { listeners.remove(listener) }
    }

    /**
     * Adds the requests (onAdded, then onQueued for each) and starts them as slots free up.
     * [func] gets every request with Error.NONE, or with the error that kept it out:
     * REQUEST_ALREADY_EXIST, FILE_NOT_CREATED / WRITE_PERMISSION_DENIED (with a
     * FileNotFoundException) when its folder can't be made or written.
     */
    @JvmOverloads
    fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>? = null): Fetch = apply {
        core.enqueue(requests, func)
    }

    /** A queued or running download stops and becomes PAUSED (onPaused). */
    fun pause(id: Int): Fetch = apply { core.pause(listOf(id)) }

    /** A paused download is queued again (onResumed) and continues where its file ends. */
    fun resume(id: Int): Fetch = apply { core.resume(listOf(id)) }

    /** A failed or cancelled download is queued again (onQueued). */
    fun retry(id: Int): Fetch = apply { core.retry(id) }

    /** Stops a download that is not finished; it stays listed as CANCELLED (onCancelled). */
    fun cancel(id: Int): Fetch = apply { core.cancel(id) }

    /** Stops and forgets the download and deletes its file (onDeleted). */
    fun delete(id: Int): Fetch = apply { core.delete(listOf(id)) }

    fun pauseGroup(id: Int): Fetch = apply { core.pause(core.idsInGroup(id)) }

    fun resumeGroup(id: Int): Fetch = apply { core.resume(core.idsInGroup(id)) }

    fun deleteAll(): Fetch = apply { core.delete(core.allIds()) }

    /** [func] gets the download with this id, or null. */
    fun getDownload(id: Int, func: Func<Download?>): Fetch = apply {
        core.answer(func) { core.snapshot(id) }
    }

    /** [func] gets the group's downloads in enqueue order. */
    fun getDownloadsInGroup(groupId: Int, func: Func<List<Download>>): Fetch = apply {
        core.answer(func) { core.snapshots(groupId) }
    }

    /**
     * In Fetch2 a closed instance throws a FetchException on later calls; this stub only detaches
     * the handle's listeners and the handle keeps working.
     */
    fun close() {
        core.close(this)
    }

    companion object Impl {

        private val cores = HashMap<String, FetchCore>()

        /**
         * A new handle on [fetchConfiguration]'s namespace. Handles of one namespace share the
         * downloads; the newest configuration (downloader, concurrency limit, notification
         * manager) is the one in force.
         */
        @JvmStatic
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch {
            val core = synchronized(cores) {
                cores.getOrPut(fetchConfiguration.namespace) {
                    FetchCore(fetchConfiguration.namespace, fetchConfiguration.appContext, fetchConfiguration)
                }
            }
            val fetch = Fetch(core, fetchConfiguration)
            core.attach(fetch)
            return fetch
        }
    }

    // ------------------------------------------------------------------------------------------

    /** The downloads of one namespace and the threads moving them. All state is guarded by lock. */
    internal class FetchCore(
        val namespace: String,
        appContext: Context,
        @Volatile var config: FetchConfiguration
    ) {
        val lock = Any()
        private val records = LinkedHashMap<Int, Record>()
        private val queue = ArrayDeque<Int>()
        /**
         * Fetch2 keeps a namespace's downloads in a SQLite database. This stub writes them as JSON
         * to this file and restores only url, file, group, status, error, byte counts and creation
         * time, so headers, tag, identifier and extras of a kept request are gone after a restart.
         */
        private val store = File(appContext.filesDir, "fetch-$namespace.json")
        private val handles = ArrayList<Fetch>()
        private val mainHandler = Handler(Looper.getMainLooper())
        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "Fetch-$namespace").apply { isDaemon = true }
        }

        fun attach(fetch: Fetch) {
            val manager = fetch.fetchConfiguration.notificationManager
            val unused = synchronized(lock) {
                val previous = config.notificationManager
                handles.add(fetch)
                config = fetch.fetchConfiguration
                previous.takeIf { isUnused(it) }
            }
            mainHandler.post {
                unused?.unregisterBroadcastReceiver()
                manager?.registerBroadcastReceiver()
            }
            // A limit raised by the new configuration may start waiting downloads.
            executor.execute { schedule() }
        }

        fun close(fetch: Fetch) {
            val unused = synchronized(lock) {
                if (fetch.isClosed) return
                fetch.isClosed = true
                fetch.listeners.clear()
                handles.remove(fetch)
                if (config === fetch.fetchConfiguration && handles.isNotEmpty()) {
                    config = handles.last().fetchConfiguration
                }
                fetch.fetchConfiguration.notificationManager.takeIf { isUnused(it) }
            }
            unused?.let { manager -> mainHandler.post { manager.unregisterBroadcastReceiver() } }
        }

        /** A notification manager that neither the configuration in force nor an open handle uses. */
        private fun isUnused(manager: FetchNotificationManager?): Boolean =
            manager != null && manager !== config.notificationManager &&
                handles.none { it.fetchConfiguration.notificationManager === manager }

        // ---- queries -----------------------------------------------------------------------

        fun idsInGroup(group: Int): List<Int> =
            synchronized(lock) { records.values.filter { it.request.groupId == group }.map { it.id } }

        fun allIds(): List<Int> = synchronized(lock) { records.keys.toList() }

        fun snapshot(id: Int): Download? = synchronized(lock) { records[id]?.toDownload() }

        fun snapshots(group: Int): List<Download> = synchronized(lock) {
            records.values.filter { it.request.groupId == group }.map { it.toDownload() }
        }

        fun <R> answer(func: Func<R>, result: () -> R) {
            val value = result()
            mainHandler.post { func.call(value) }
        }

        // ---- commands ----------------------------------------------------------------------

        fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>?) {
            val results = ArrayList<Pair<Request, Error>>()
            synchronized(lock) {
                for (request in requests) {
                    val existing = records[request.id]
                    if (existing != null) {
                        results.add(request to Error.REQUEST_ALREADY_EXIST)
                        continue
                    }
                    val folderError = checkFolder(request)
                    if (folderError != null) {
                        results.add(request to folderError)
                        continue
                    }
                    val record = Record(request, System.currentTimeMillis())
                    records[record.id] = record
                    emit(record) { l, d -> l.onAdded(d) }
                    record.status = Status.QUEUED
                    queue.addLast(record.id)
                    emit(record) { l, d -> l.onQueued(d, false) }
                    results.add(request to Error.NONE)
                }
                if (func != null) mainHandler.post { func.call(results) }
            }
            schedule()
        }

        fun pause(ids: List<Int>) {
            synchronized(lock) {
                for (id in ids) {
                    val record = records[id] ?: continue
                    if (record.status != Status.QUEUED && record.status != Status.DOWNLOADING) continue
                    queue.remove(id)
                    record.status = Status.PAUSED
                    stopTransfer(record)
                    emit(record) { l, d -> l.onPaused(d) }
                }
            }
            schedule()
        }

        fun resume(ids: List<Int>) {
            synchronized(lock) {
                for (id in ids) {
                    val record = records[id] ?: continue
                    if (record.status != Status.PAUSED) continue
                    record.status = Status.QUEUED
                    record.error = Error.NONE
                    queue.addLast(id)
                    emit(record) { l, d -> l.onResumed(d) }
                }
            }
            schedule()
        }

        fun retry(id: Int) {
            synchronized(lock) {
                val record = records[id] ?: return
                if (record.status != Status.FAILED && record.status != Status.CANCELLED) return
                record.status = Status.QUEUED
                record.error = Error.NONE
                queue.addLast(id)
                emit(record) { l, d -> l.onQueued(d, false) }
            }
            schedule()
        }

        fun cancel(id: Int) {
            synchronized(lock) {
                val record = records[id] ?: return
                when (record.status) {
                    Status.QUEUED, Status.DOWNLOADING, Status.PAUSED, Status.ADDED -> Unit
                    else -> return
                }
                queue.remove(id)
                record.status = Status.CANCELLED
                stopTransfer(record)
                emit(record) { l, d -> l.onCancelled(d) }
            }
            schedule()
        }

        fun delete(ids: List<Int>) {
            synchronized(lock) {
                for (id in ids) {
                    val record = records.remove(id) ?: continue
                    queue.remove(id)
                    record.status = Status.DELETED
                    record.fileDeleted = true
                    stopTransfer(record)
                    record.target.delete()
                    emit(record) { l, d -> l.onDeleted(d) }
                }
            }
            schedule()
        }

        // ---- running -----------------------------------------------------------------------

        /** Starts queued downloads while fewer than the limit are DOWNLOADING. */
        private fun schedule() {
            synchronized(lock) {
                var running = records.values.count { it.status == Status.DOWNLOADING }
                while (running < config.concurrentLimit && queue.isNotEmpty()) {
                    val record = records[queue.removeFirst()] ?: continue
                    if (record.status != Status.QUEUED) continue
                    record.status = Status.DOWNLOADING
                    record.generation++
                    record.etaInMilliSeconds = -1L
                    record.bytesPerSecond = 0L
                    val generation = record.generation
                    val downloader = config.httpDownloader
                    running++
                    executor.execute { runTransfer(record, generation, downloader, PROGRESS_INTERVAL) }
                }
            }
        }

        private fun isCurrent(record: Record, generation: Int): Boolean = synchronized(lock) {
            record.generation == generation && record.status == Status.DOWNLOADING
        }

        private class Failure(val error: Error, cause: Throwable?, val response: Downloader.Response? = null) :
            Exception(error.name, cause)

        private fun runTransfer(record: Record, generation: Int, downloader: Downloader, interval: Long) {
            // A former run of the same download (just paused) may still be closing its file.
            record.fileLock.lock()
            var response: Downloader.Response? = null
            try {
                if (!isCurrent(record, generation)) return
                response = transfer(record, generation, downloader, interval) { response = it }
                if (!isCurrent(record, generation)) return
                synchronized(lock) {
                    if (isCurrent(record, generation)) {
                        if (record.total <= 0) record.total = record.downloaded
                        record.status = Status.COMPLETED
                        record.etaInMilliSeconds = -1L
                        record.bytesPerSecond = 0L
                        emit(record) { l, d -> l.onCompleted(d) }
                    }
                }
            } catch (t: Throwable) {
                if (isCurrent(record, generation)) {
                    val failure = t as? Failure
                    val error = failure?.error ?: errorOf(t)
                    val cause = if (failure != null) failure.cause else t
                    val withCause = error.withCause(cause, failure?.response ?: response)
                    synchronized(lock) {
                        if (isCurrent(record, generation)) {
                            record.status = Status.FAILED
                            record.error = withCause
                            record.etaInMilliSeconds = -1L
                            record.bytesPerSecond = 0L
                            emit(record) { l, d -> l.onError(d, withCause, cause) }
                        }
                    }
                }
            } finally {
                response?.let { closeQuietly { downloader.disconnect(it) } }
                synchronized(lock) {
                    if (record.activeResponse === response) {
                        record.activeResponse = null
                        record.activeDownloader = null
                    }
                    // Deleted while the transfer was still writing.
                    if (record.fileDeleted) record.target.delete()
                }
                record.fileLock.unlock()
                schedule()
            }
        }

        /** Moves the bytes; returns the response it used. Throws Failure on any error. */
        private fun transfer(
            record: Record,
            generation: Int,
            downloader: Downloader,
            interval: Long,
            onResponse: (Downloader.Response) -> Unit
        ): Downloader.Response? {
            val target = record.target
            val request = record.request
            // Continue a partly written file only when this download wrote it.
            var offset = if (record.downloaded > 0 && target.isFile) target.length() else 0L
            val headers = LinkedHashMap(request.headers)
            if (offset > 0) headers["Range"] = "bytes=$offset-"
            // Every transfer is one sequential GET on one connection. Fetch2 can also split a file
            // into parallel parts, which this stub never does.
            val serverRequest = Downloader.ServerRequest(
                record.id, request.url, headers, request.file, request.fileUri, request.tag,
                request.identifier, "GET", request.extras, false, "", 1
            )
            val monitor = object : InterruptMonitor {
                override val isInterrupted: Boolean
                    get() = !isCurrent(record, generation)
            }
            val response = try {
                downloader.execute(serverRequest, monitor)
            } catch (t: Throwable) {
                throw Failure(errorOf(t), t)
            } ?: throw Failure(Error.EMPTY_RESPONSE_FROM_SERVER, null)
            onResponse(response)
            synchronized(lock) {
                record.activeResponse = response
                record.activeDownloader = downloader
            }
            if (!isCurrent(record, generation)) return response
            if (!response.isSuccessful || response.code !in 200..299) {
                val error = if (response.code == 404) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL
                throw Failure(error, IOException("HTTP ${response.code} for ${request.url}"), response)
            }
            val input: InputStream = response.byteStream
                ?: throw Failure(Error.EMPTY_RESPONSE_FROM_SERVER, null, response)
            val append = offset > 0 && response.code == 206
            if (!append) offset = 0L
            val total = if (response.contentLength >= 0) offset + response.contentLength else -1L

            val folder = target.absoluteFile.parentFile
            if (folder != null && !folder.isDirectory && !folder.mkdirs()) {
                throw Failure(Error.FILE_NOT_CREATED, FileNotFoundException("Cannot create folder $folder"), response)
            }
            if (total > 0 && folder != null) {
                val free = folder.usableSpace
                if (free in 1 until total - offset) {
                    throw Failure(Error.NO_STORAGE_SPACE, IOException("Needs ${total - offset} bytes, $free free"), response)
                }
            }
            val output = try {
                FileOutputStream(target, append)
            } catch (e: FileNotFoundException) {
                throw Failure(Error.WRITE_PERMISSION_DENIED, e, response)
            } catch (e: SecurityException) {
                throw Failure(Error.WRITE_PERMISSION_DENIED, e, response)
            }
            try {
                synchronized(lock) {
                    if (!isCurrent(record, generation)) return response
                    record.downloaded = offset
                    record.total = total
                    emit(record) { l, d -> l.onProgress(d, -1L, 0L) }
                }
                val buffer = ByteArray(BUFFER_SIZE)
                var lastReportTime = System.nanoTime()
                var lastReportBytes = offset
                var written = offset
                while (true) {
                    val count = try {
                        input.read(buffer)
                    } catch (e: IOException) {
                        if (!isCurrent(record, generation)) return response
                        throw Failure(errorOf(e, Error.CONNECTION_INTERRUPTED), e, response)
                    }
                    if (count < 0) break
                    if (count == 0) continue
                    try {
                        output.write(buffer, 0, count)
                    } catch (e: IOException) {
                        val error = if (e.message?.contains("ENOSPC") == true ||
                            e.message?.contains("No space", ignoreCase = true) == true
                        ) Error.NO_STORAGE_SPACE else Error.FILE_IO_ERROR
                        throw Failure(error, e, response)
                    }
                    written += count
                    val now = System.nanoTime()
                    val elapsedMillis = (now - lastReportTime) / 1_000_000
                    synchronized(lock) {
                        if (!isCurrent(record, generation)) return response
                        record.downloaded = written
                        if (elapsedMillis >= interval && elapsedMillis > 0) {
                            val speed = (written - lastReportBytes) * 1000 / elapsedMillis
                            record.bytesPerSecond =
                                if (record.bytesPerSecond > 0) (record.bytesPerSecond + speed) / 2 else speed
                            record.etaInMilliSeconds =
                                if (total > 0 && record.bytesPerSecond > 0)
                                    (total - written) * 1000 / record.bytesPerSecond
                                else -1L
                            lastReportTime = now
                            lastReportBytes = written
                            val eta = record.etaInMilliSeconds
                            val bps = record.bytesPerSecond
                            emit(record) { l, d -> l.onProgress(d, eta, bps) }
                        }
                    }
                }
                output.flush()
            } finally {
                closeQuietly { output.close() }
            }
            if (total > 0 && record.downloaded < total) {
                throw Failure(
                    Error.CONNECTION_INTERRUPTED,
                    IOException("Body ended after ${record.downloaded} of $total bytes"),
                    response
                )
            }
            return response
        }

        /** Breaks the transfer of a download that no longer is DOWNLOADING (off the main thread). */
        private fun stopTransfer(record: Record) {
            record.etaInMilliSeconds = -1L
            record.bytesPerSecond = 0L
            interrupt(record)
        }

        private fun interrupt(record: Record) {
            val response = record.activeResponse ?: return
            val downloader = record.activeDownloader ?: return
            executor.execute { closeQuietly { downloader.disconnect(response) } }
        }

        /** Posts [event] with a snapshot of [record] to every listener, then to the notification
         * manager, and keeps every change but progress. Called with lock held. */
        private fun emit(record: Record, event: (FetchListener, Download) -> Unit) {
            if (record.status != Status.DOWNLOADING) save()
            val download = record.toDownload()
            val targets = handles.flatMap { it.listeners }
            val manager = config.notificationManager
            mainHandler.post {
                for (listener in targets) event(listener, download)
                manager?.postDownloadUpdate(download)
            }
        }

        private fun checkFolder(request: Request): Error? {
            val local = Request.localPath(request.file)
            if (local.contains("://")) {
                return Error.INVALID_REQUEST.withCause(FileNotFoundException("Not a local file: ${request.file}"))
            }
            val folder = File(local).absoluteFile.parentFile ?: return null
            if (!folder.isDirectory && !folder.mkdirs()) {
                return Error.FILE_NOT_CREATED.withCause(FileNotFoundException("Cannot create folder $folder"))
            }
            if (!folder.canWrite()) {
                return Error.WRITE_PERMISSION_DENIED.withCause(FileNotFoundException("Cannot write to $folder"))
            }
            return null
        }

        private fun errorOf(t: Throwable, fallback: Error = Error.UNKNOWN): Error = when (t) {
            is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
            is UnknownHostException -> Error.UNKNOWN_HOST
            is ConnectException -> Error.CONNECTION_REFUSED
            is MalformedURLException, is ClassCastException, is IllegalArgumentException -> Error.INVALID_REQUEST
            is IOException -> if (fallback == Error.UNKNOWN) Error.CONNECTION_INTERRUPTED else fallback
            else -> fallback
        }

        private fun closeQuietly(block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
            }
        }

        // Reads the downloads kept by an earlier process; a transfer cut short by its end is queued again.
        init {
            try {
                val array = if (store.isFile) JSONArray(store.readText()) else JSONArray()
                for (i in 0 until array.length()) {
                    val kept = array.getJSONObject(i)
                    val request = Request(kept.getString("url"), kept.getString("file"))
                    request.groupId = kept.getInt("group")
                    val record = Record(request, kept.getLong("created"))
                    record.status = Status.valueOf(kept.getString("status"))
                    record.error = Error.valueOf(kept.getInt("error"))
                    record.downloaded = kept.getLong("downloaded")
                    record.total = kept.getLong("total")
                    if (record.status == Status.DOWNLOADING || record.status == Status.QUEUED) {
                        record.status = Status.QUEUED
                        queue.addLast(record.id)
                    }
                    records[record.id] = record
                }
            } catch (e: Exception) {
                // An unreadable file starts the namespace empty.
            }
        }

        /** Writes every download to [store]. Called with lock held. */
        private fun save() {
            val array = JSONArray()
            for (record in records.values) {
                array.put(
                    JSONObject().put("url", record.request.url)
                        .put("file", record.request.file).put("group", record.request.groupId)
                        .put("status", record.status.name).put("error", record.error.value)
                        .put("downloaded", record.downloaded).put("total", record.total)
                        .put("created", record.created)
                )
            }
            closeQuietly { store.writeText(array.toString()) }
        }

        private inner class Record(val request: Request, val created: Long) {
            val id: Int = request.id
            val target: File = File(Request.localPath(request.file))
            val fileLock = ReentrantLock()
            var status: Status = Status.ADDED
            var error: Error = Error.NONE
            var downloaded: Long = 0L
            var total: Long = -1L
            var etaInMilliSeconds: Long = -1L
            var bytesPerSecond: Long = 0L
            var generation: Int = 0
            var fileDeleted: Boolean = false
            var activeResponse: Downloader.Response? = null
            var activeDownloader: Downloader? = null

            fun toDownload(): Download = Download(
                id = id,
                namespace = namespace,
                url = request.url,
                file = request.file,
                group = request.groupId,
                headers = HashMap(request.headers),
                downloaded = downloaded,
                total = total,
                status = status,
                error = error,
                created = created,
                tag = request.tag,
                identifier = request.identifier,
                extras = request.extras,
                etaInMilliSeconds = etaInMilliSeconds,
                downloadedBytesPerSecond = if (status == Status.DOWNLOADING) bytesPerSecond else 0L,
                request = request
            )
        }

        /**
         * The progress interval is fixed here. Fetch2 takes it from the configuration's progress
         * reporting interval.
         */
        companion object {
            private const val BUFFER_SIZE = 8192
            /** Least time between two onProgress reports of one download. */
            private const val PROGRESS_INTERVAL = 500L
        }
    }
}
