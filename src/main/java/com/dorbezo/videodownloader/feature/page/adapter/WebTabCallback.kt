/*
 * Lets the adapter's owner handle a tapped tab card and a delete request for a tab.
 */
package com.dorbezo.videodownloader.feature.page.adapter

import com.dorbezo.videodownloader.db.entity.ContainerForDelete
import com.dorbezo.videodownloader.db.entity.WebTab

interface WebTabCallback {

    fun clickItem(webTab: WebTab)
    fun deleteItem(containerForDelete: ContainerForDelete)
}
