/*
 * Lets the history list report row taps and delete taps to its host.
 */
package com.dorbezo.videodownloader.feature.history.adapter.browserhistory

import com.dorbezo.videodownloader.db.entity.HistoryItem

interface BrowseHistoryCallback {
    fun deleteItem(historyItem: HistoryItem)
    fun clickItem(historyItem: HistoryItem)
}
