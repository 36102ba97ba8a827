/*
 * Hands the fragment the repository's history LiveData and forwards single and bulk deletions to
 * it. The repository is created with the application context, and deletions reach the screen only
 * through new values of `allHistory`.
 */
package com.dorbezo.videodownloader.feature.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.repository.HistoryRepository

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val historyRepository: HistoryRepository = HistoryRepository(application)
    val allHistory: LiveData<List<HistoryItem>> = historyRepository.allHistory

    fun deleteAllHistory () {
        historyRepository.deleteAllHistory()
    }

    fun deleteHistoryItem(historyItem: HistoryItem) {
        historyRepository.deleteHistoryItem(historyItem)
    }
}
