/*
 * Defines the Room database over six tables and hands out one shared instance. getInstance builds
 * it lazily under a class lock, registering the 52→53 migration and a creation callback, and the
 * abstract getters give each table's DAO. destroyInstance only drops the cached reference, so the
 * next getInstance builds a new object.
 */
package com.dorbezo.videodownloader.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dorbezo.videodownloader.db.dao.GlobalNetworkTypeDao
import com.dorbezo.videodownloader.db.dao.HistoryItemDao
import com.dorbezo.videodownloader.db.dao.UrlResultDao
import com.dorbezo.videodownloader.db.dao.VideoDownloadedDao
import com.dorbezo.videodownloader.db.dao.VideoProgressDao
import com.dorbezo.videodownloader.db.dao.WebTabDao
import com.dorbezo.videodownloader.db.entity.GlobalNetworkType
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.db.entity.VideoDownloaded
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.db.entity.WebTab

/**
 * Raising version needs a matching Migration in getInstance. Only 52→53 is registered and no
 * destructive fallback is set, so Room refuses to open a file at any other older version.
 */
@Database(
    entities = [
        WebTab::class,
        VideoProgress::class,
        VideoDownloaded::class,
        GlobalNetworkType::class,
        HistoryItem::class,
        UrlResult::class
    ],
    version = 53,
    exportSchema = false
)
abstract class DownloadVideoDatabase : RoomDatabase() {

    abstract fun webTabDao(): WebTabDao

    abstract fun videoProgressDao(): VideoProgressDao

    abstract fun videoDownloadedDao(): VideoDownloadedDao

    abstract fun globalNetworkTypeDao(): GlobalNetworkTypeDao

    abstract fun historyItemDao(): HistoryItemDao

    abstract fun urlResultDao(): UrlResultDao

    companion object {
        private const val DB_NAME = "download_video_database"

        /**
         * Volatile, so a thread that skips the lock in getInstance still sees a fully built
         * instance.
         */
        @Volatile
        private var instance: DownloadVideoDatabase? = null

        /**
         * Upgrading from 52 to 53 drops table_url_info and creates it again, empty, with the
         * layout UrlResult has now. Without IF EXISTS, the DROP fails if that table is absent.
         */
        val MIGRATION_52_53: Migration = object : Migration(52, 53) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DROP TABLE table_url_info")
                database.execSQL("CREATE TABLE IF NOT EXISTS `table_url_info` (`url` TEXT NOT NULL, `size` REAL NOT NULL, `name` TEXT NOT NULL, `service` INTEGER, PRIMARY KEY(`url`))")
            }
        }

        fun getInstance(context: Context): DownloadVideoDatabase? {
            // Double-checked locking: the outer check avoids taking the lock after the first
            // build, and the inner check stops two threads that both saw null from building twice.
            if (instance == null) {
                synchronized(DownloadVideoDatabase::class) {
                    // Uses the application context, so the caller's Activity is not kept alive by
                    // the database.
                    if (instance == null) instance = Room.databaseBuilder(
                        context.applicationContext,
                        DownloadVideoDatabase::class.java,
                        DB_NAME
                    ).addMigrations(MIGRATION_52_53)
                        .addCallback(roomCallback)
                        .build()
                }
            }
            return instance
        }

        fun destroyInstance() {
            // The open database is not closed here.
            instance = null
        }

        private val roomCallback = object : RoomDatabase.Callback() {
            // Called only when the database file is first created, not on later opens or
            // migrations.
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
            }
        }
    }
}
