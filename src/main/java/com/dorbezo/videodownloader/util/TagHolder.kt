/*
 * Groups constant string identifiers used across the app. Being const vals, they are inlined into
 * the code that uses them, so a changed value takes effect only where that code is recompiled.
 */
package com.dorbezo.videodownloader.util

internal object TagHolder {

    const val GENERATE_FILE = "GenerateFileInfo"

    const val WEB_VIEW_SIZE_INFO = "WebViewSizeInfo"
    const val URL_INFO = "UrlInfo"
    const val DOWNLOAD_INFO = "DownloadInfo"
    const val ADS_INFO = "AdsInfo"
    const val ANIMATE_INFO = "AnimationInfo"
    const val VIDEO_LOSE_INFO = "VideoLoseInfo"
    const val BASKET_INFO = "BasketInfo"
    const val TAG_FIX_SD = "Fix_SD"

    const val ADS_NATIVE_INFO = "AdsNativeInfo"

    const val REFER_INFO = "ReferInfo"

    const val NIGHT_MODE = "NightModeInfo"

    const val NEW_PATH = "NEW_PATH_TAG"

    const val NEW_WINDOW = "NewWindow"

    const val DEFAULT_PATH = "DefaultPathInfo"

    const val LOAD_ERROR = "LoadError"


}
