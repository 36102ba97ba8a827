/*
 * Exposes receiveData to page JavaScript and passes each array it gets, unchanged, to the
 * ICallback given at construction.
 */
package com.dorbezo.videodownloader.repository.service.dailtymotion

import android.webkit.JavascriptInterface

class NinexbuddyScriptInterface(private val listener: ICallback) {

    @JavascriptInterface
    fun receiveData(array: Array<String?>) {
        listener.returnData(array)
    }

    interface ICallback {
        fun returnData(array: Array<String?>)
    }

}
