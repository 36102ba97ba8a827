/*
 * Lists the supported video sites, each with a desktop and a mobile base URL. A service is stored
 * elsewhere as its ordinal; UrlChecker compares UrlInfo.service against these ordinals, and
 * ordinalOf turns a stored ordinal back into a constant. Reordering or inserting constants changes
 * those numbers.
 */
package com.dorbezo.videodownloader.feature.browser.choicelogic

enum class Service(val host: String, val mobileHost: String) {
    /**
     * Order of constants matters: services are identified by their ordinals
     */
    DAILYMOTION("https://www.dailymotion.com", "https://www.dailymotion.com"),
    VIMEO("https://vimeo.com", "https://vimeo.com"),
    YANDEX("https://yandex.ru", "https://yandex.ru"),
    /**
     * Both host and mobileHost of FACEBOOK are read in WebExtensions, to recognise Facebook URLs
     * and to exclude them from the default-script check.
     */
    FACEBOOK("https://www.facebook.com", "https://m.facebook.com"),
    VK("https://vk.com", "https://vk.com"),
    OK("https://ok.ru", "https://ok.ru"),
    SOUNDCLOUD("https://soundcloud.com", "https://soundcloud.com"),
    MASHABLE("https://mashable.com", "https://mashable.com"),
    TWITTER("https://twitter.com", "https://twitter.com"),
    INSTAGRAM("https://www.instagram.com", "https://www.instagram.com"),
    FLICKR("https://www.flickr.com", "https://www.flickr.com"),
    _9GAG("https://9gag.com", "https://9gag.com"),
    IMGUR("https://imgur.com", "https://imgur.com"),
    PUHUTV("https://puhutv.com", "https://m.puhutv.com"),
    RAJWAP("https://rajwap.xyz", "https://rajwap.xyz"),
    DORDOZ("https://dordoz.com", "https://dordoz.com"),
    /**
     * Unlike most entries, these values include the watch path and the v= query key, so they are
     * prefixes of a video URL rather than bare hosts.
     */
    YOUTUBE("https://www.youtube.com/watch?v=", "https://m.youtube.com/watch?v="),
    TIK_TOK("https://www.tiktok.com", "https://vm.tiktok.com");

    companion object {
        /**
         * There is one branch per constant, 18 in all, each compared with that constant's ordinal,
         * so branch order does not matter. For example, ordinalOf(3) returns FACEBOOK.
         */
        fun ordinalOf(ordinal: Int?): Service? {
            when (ordinal) {
                DAILYMOTION.ordinal -> {
                    return DAILYMOTION
                }
                VIMEO.ordinal -> {
                    return VIMEO
                }
                YANDEX.ordinal -> {
                    return YANDEX
                }
                FACEBOOK.ordinal -> {
                    return FACEBOOK
                }
                VK.ordinal -> {
                    return VK
                }
                OK.ordinal -> {
                    return OK
                }
                SOUNDCLOUD.ordinal -> {
                    return SOUNDCLOUD
                }
                MASHABLE.ordinal -> {
                    return MASHABLE
                }
                TWITTER.ordinal -> {
                    return TWITTER
                }
                INSTAGRAM.ordinal -> {
                    return INSTAGRAM
                }
                FLICKR.ordinal -> {
                    return FLICKR
                }
                _9GAG.ordinal -> {
                    return _9GAG
                }
                IMGUR.ordinal -> {
                    return IMGUR
                }
                PUHUTV.ordinal -> {
                    return PUHUTV
                }
                RAJWAP.ordinal -> {
                    return RAJWAP
                }
                YOUTUBE.ordinal -> {
                    return YOUTUBE
                }
                TIK_TOK.ordinal -> {
                    return TIK_TOK
                }
                DORDOZ.ordinal -> {
                    return DORDOZ
                }
            }
            // Reached for null or for any value outside 0..17, e.g. ordinalOf(18) or
            // ordinalOf(-1).
            return null
        }
    }
}
