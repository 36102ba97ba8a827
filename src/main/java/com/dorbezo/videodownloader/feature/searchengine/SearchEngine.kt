/*
 * Lists the selectable search engines, each with a query URL prefix ending in its search parameter
 * and a display name.
 */
package com.dorbezo.videodownloader.feature.searchengine

enum class SearchEngine(val value: String, val nameSearch: String) {

    GOOGLE("https://www.google.com/search?q=", "Google"),
    BING("https://www.bing.com/search?q=", "Bing"),
    YAHOO("https://search.yahoo.com/search?p=", "Yahoo"),
    BAIDU("https://www.baidu.com/s?ie=utf-8&wd=", "Baidu"),
    YANDEX("https://yandex.ru/search/?text=", "Yandex")
}
