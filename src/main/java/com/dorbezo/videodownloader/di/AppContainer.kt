/*
 * Builds one MediaLibraryManager and one WebTabRepository from the Application when constructed,
 * so everything holding this container shares those instances.
 */
package com.dorbezo.videodownloader.di

import android.app.Application

import com.dorbezo.videodownloader.repository.MediaLibraryManager
import com.dorbezo.videodownloader.repository.WebTabRepository

class AppContainer(application: Application) {

    val mediaLibraryManager = MediaLibraryManager(application)
    val webTabRepository = WebTabRepository(application)
}
