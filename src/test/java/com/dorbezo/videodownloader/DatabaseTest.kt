/*
 * Tests the Room DAOs for web tabs, history and URL results, and the 52-to-53 migration on a file
 * that is downgraded by hand. Writes run at once on the test thread because main-thread queries
 * are allowed. LiveData reads go through awaitValue, which idles the looper until a value passes
 * its check, so an older value that arrives first is skipped.
 */
package com.dorbezo.videodownloader

import androidx.room.Room
import com.dorbezo.videodownloader.BrowserHarness.app
import com.dorbezo.videodownloader.BrowserHarness.awaitValue
import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.db.entity.WebTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    /**
     * Holds each database built here so tearDown can close it; the first v52 database is closed
     * inside its own test.
     */
    private val opened = ArrayList<DownloadVideoDatabase>()

    private fun memoryDb() = Room.inMemoryDatabaseBuilder(app, DownloadVideoDatabase::class.java)
        .allowMainThreadQueries().build().also { opened.add(it) }

    @get:Rule
    val fresh = BrowserHarness.Fresh()

    @After
    fun tearDown() = opened.forEach { it.close() }

    @Test
    fun webTabsInsertUpdateDeleteAndCount() {
        val dao = memoryDb().webTabDao()
        val a = WebTab("A", "https://a.example", "a")
        dao.insert(a)
        dao.insert(WebTab("B", "https://b.example", "b", popup = true))
        // A2 has the same uId "a" as A, yet the table still holds two rows, and updateWebTab(a)
        // below rewrites that row with A's fields.
        dao.insert(WebTab("A2", "https://a2.example", "a"))
        a.name = "Page A"
        a.stringBitmap = "/cache/a.png"
        dao.updateWebTab(a)
        assertEquals(listOf(a, WebTab("B", "https://b.example", "b", popup = true)),
            awaitValue(dao.getAllWebTab()) { it.size == 2 })
        assertEquals(2, awaitValue(dao.getCountWebTab()) { true })

        // Only the uId is set, so the delete is expected to match on the uId alone.
        dao.deleteWebTab(WebTab("", "", "b"))
        assertEquals(1, awaitValue(dao.getCountWebTab()) { it == 1 })
        dao.deleteAllWebTab()
        assertEquals(0, awaitValue(dao.getCountWebTab()) { it == 0 })
    }

    @Test
    fun historyKeepsVisitOrderAndDeletesOneVisitById() {
        val dao = memoryDb().historyItemDao()
        // Three equal visits give three rows with ids 1, 2 and 3: history is not merged by URL.
        repeat(3) { dao.insert(HistoryItem("https://same.example", "Same", "")) }
        val items = awaitValue(dao.getAllHistory()) { it.size == 3 }
        assertEquals(listOf(1, 2, 3), items.map { it.id })

        // Deleting the row with id 2 leaves ids 1 and 3.
        dao.deleteHistoryItem(items[1])
        assertEquals(listOf(1, 3), awaitValue(dao.getAllHistory()) { it.size == 2 }.map { it.id })
        dao.deleteAllHistory()
        awaitValue(dao.getAllHistory()) { it.isEmpty() }
    }

    @Test
    fun migration52To53KeepsTabsHistoryAndMakesUrlTable() {
        // A version 52 file: the tables of today, but table_url_info in an older layout.
        Room.databaseBuilder(app, DownloadVideoDatabase::class.java, "v52").allowMainThreadQueries().build().apply {
            webTabDao().insert(WebTab("Tab", "https://t.example", "t1"))
            historyItemDao().insert(HistoryItem("https://h.example", "H", ""))
            // Replaces table_url_info with an older layout and sets the file's user version to 52,
            // so the next open has to migrate.
            openHelper.writableDatabase.apply {
                execSQL("DROP TABLE table_url_info")
                execSQL("CREATE TABLE table_url_info (url TEXT PRIMARY KEY, name TEXT)")
                execSQL("INSERT INTO table_url_info VALUES ('https://old.example/a.mp4', 'a')")
                version = 52
            }
            // Closed so that the builder below opens the same file afresh.
            close()
        }

        val db = Room.databaseBuilder(app, DownloadVideoDatabase::class.java, "v52")
            .addMigrations(DownloadVideoDatabase.MIGRATION_52_53).allowMainThreadQueries().build()
            .also { opened.add(it) }

        assertEquals(listOf("t1"), awaitValue(db.webTabDao().getAllWebTab()) { true }.map { it.uId })
        assertEquals(1, awaitValue(db.historyItemDao().getAllHistory()) { true }.size)
        val urls = db.urlResultDao()
        // The old URL row is not carried over, so the migrated table starts empty.
        assertEquals(0, awaitValue(urls.getAllUrlResult()) { true }.size)
        urls.insert(UrlResult("https://v.example/1.mp4", 2.5, "1.mp4"))
        // 1.mp4 is already stored with size 2.5, so its 9.0 entry is not kept; 2.mp4 is new and
        // goes in with 1.0.
        urls.insert(listOf(UrlResult("https://v.example/1.mp4", 9.0), UrlResult("https://v.example/2.mp4", 1.0)))
        assertEquals(listOf(2.5, 1.0), awaitValue(urls.getAllUrlResult()) { it.size == 2 }.map { it.size })
        urls.deleteAllUrlResult()
        awaitValue(urls.getAllUrlResult()) { it.isEmpty() }
    }
}
