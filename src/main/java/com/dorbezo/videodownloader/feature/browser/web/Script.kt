/*
 * Injects site-specific JavaScript into a WebView through javascript: URLs to find video links for
 * the page that is currently loaded. Each script reads the page's DOM, its raw HTML, or a JSON
 * endpoint. It hands the results to JavaScript bridge objects named JavaMethod or JavaMethod1.
 * Most scripts define a global FunctionOne and call it at once, so each injection replaces the
 * previous definition. The Vimeo and TikTok scripts report later, from an asynchronous
 * XMLHttpRequest callback, after loadUrl has already returned.
 */
package com.dorbezo.videodownloader.feature.browser.web

import android.webkit.WebView

import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.navigate.UserAgentHolder

/**
 * Holds no fields. Each method takes the target WebView and returns at once, and any results
 * arrive through the page's bridge calls.
 */
object Script {

    /**
     * Scans the raw page HTML for playable_url keys, skipping playable_url_dash. Only when that
     * pass finds nothing does it fall back to keys of any one character followed by d_src, so the
     * two kinds never mix in one result.
     */
    fun initFacebookScript(webView: WebView) {
        webView.loadUrl("javascript:var FunctionOne = function () {var regex = /playable_url(?!_dash).*?(null|\"(http.*?\\.mp4.*?)\")/gm;\n" +
            "var m;\n" +
            "var links = [];\n" +
            "\n" +
            "while ((m = regex.exec(document.documentElement.innerHTML)) !== null) {\n" +
            "    if (m[2])\n" +
            "      links.push(JSON.parse('\"' + m[2].replace('\"', '\\\\\"') + '\"'));\n" +
            "}\n" +
            "\n" +
            "if (links.length === 0) {\n" +
            "  regex = /.d_src:.*?(null|\"(http.*?\\.mp4.*?)\")/gm;\n" +
            "  while ((m = regex.exec(document.documentElement.innerHTML)) !== null) {\n" +
            "    if (m[2])\n" +
            "        links.push(JSON.parse('\"' + m[2].replace('\"', '\\\\\"') + '\"'));\n" +
            "  }\n" +
            "}" +
            "JavaMethod1.foundFacebookLinks(links);};FunctionOne();")
    }

    fun initVimeoScript(webView: WebView) {
        // Two files of the same width leave only the later URL. Only onload calls back, so a
        // request that fails at the network level produces no getMap call.
        webView.loadUrl("javascript:var FunctionOne = function () {var url = document.getElementsByClassName('player js-player')[0].dataset.configUrl;" +
                "var videoUrls = {};" +
                "var forAndroid;" +
                "var getJSON = function(url, callback) {" +
                "var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', url, true);" +
                "xhr.responseType = 'json';" +
                "xhr.onload = function() {" +
                "var status = xhr.status;" +
                "if (status === 200) {" +
                "callback(null, xhr.response);" +
                "} else {" +
                "callback(status, xhr.response);" +
                "}" +
                "};" +
                "xhr.send();" +
                "};" +
                "getJSON(url, function(status, response) {" +
                "for(var i=0; i<response.request.files.progressive.length; i++){" +
                "if (response.request.files.progressive[i].mime=='video/mp4') {" +
                "videoUrls[response.request.files.progressive[i].width]=response.request.files.progressive[i].url;" +
                "}" +
                "}" +
                "forAndroid = JSON.stringify(videoUrls);" +
                "JavaMethod.getMap(forAndroid);" +
                "});" +
                "};" +
                "FunctionOne();")
    }

    /**
     * Uses only the first video element and keeps only its children that carry a res attribute,
     * keyed by that value. A child with res 720 and src a.mp4 yields {"720":"<resolved a.mp4
     * URL>"}, and a repeated res keeps the last src.
     */
    fun initBreakScript(webView: WebView) {
        webView.loadUrl("javascript:var FunctionOne = function () {var video = document.getElementsByTagName('video')[0];" +
                "var sources = video.children;" +
                "var videoSources = {};" +
                "for(var i=0;i<sources.length; i++){" +
                "var res = sources[i].getAttribute('res');" +
                "if (res){" +
                "var src = sources[i].src;" +
                "videoSources[res]=src;" +
                "}" +
                "}" +
                "var forAndroid = JSON.stringify(videoSources);" +
                "JavaMethod.getMap(forAndroid);" +
                "};" +
                "FunctionOne();")
    }

    /**
     * Keeps only SOURCE children with a non-empty src. The quality key is the second dot-separated
     * part of the last path segment, so .../clip.720.mp4 gives "720".
     */
    fun initVkontakteScript(webView: WebView) {
        // When the page has no video element, the guard still reports, sending the empty object
        // "{}" to getMap.
        webView.loadUrl("javascript:var FunctionOne = function () {" +
                "var video = document.getElementsByTagName('video')[0];" +
                "var videoSources = {};" +
                "if (video) {" +
                "var sources = video.children;" +
                "for(var i=0;i<sources.length; i++){ " +
                "var src = sources[i].src;" +
                "if (src && sources[i].tagName === 'SOURCE' ) {" +
                "var quality = sources[i].src.split('/')[sources[i].src.split('/').length-1].split('.')[1];" +
                "videoSources[quality]=src; " +
                "}" +
                "}" +
                "}" +
                "var forAndroid = JSON.stringify(videoSources);" +
                "JavaMethod.getMap(forAndroid);" +
                "};" +
                "FunctionOne();")
    }

    /**
     * A site-independent fallback that collects every http, https, ftp or file URL in the page
     * HTML whose path reaches one of the listed video extensions. All matches are sent as a JSON
     * array, in page order and with duplicates kept, to getMapRajwapAndDordoz.
     */
    fun initDefaultScript(webView: WebView) {
        webView.loadUrl("javascript:var FunctionOne = function () {var regex = /(\\b(https?|ftp|file):\\/\\/[-A-Za-z0-9+&@#\\/%=~_|!:,.;]*\\.(avi|mp4|m4v|mpeg|mpg|3gp|flv|mov|wmv|webm|mkv)[-A-Za-z0-9+&@#\\/%?=~_|,.;]*)/gm;" +
                "var str = document.querySelector('html').innerHTML;" +
                "var m;" +
                "var links = [];" +
                "while ((m = regex.exec(str)) !== null){" +
                "    links.push(m[0]);" +
                "}" +
                "var forAndroid = JSON.stringify(links);" +
                "JavaMethod.getMapRajwapAndDordoz(forAndroid);" +
                "};" +
                "FunctionOne();")
    }

    /**
     * Reads a player object stored as a JavaScript property on the first content-mash-video
     * element, not from an attribute. It keeps sources of type mp4 and keys each by the part of
     * the file name before the first dot, so .../720.mp4 gives "720".
     */
    fun initMashableScript(webView: WebView) {
        webView.loadUrl("javascript:var FunctionOne = function () {" +
                "var players = document.getElementsByClassName('content-mash-video');" +
                "var videoSources = {};" +
                "var links = players[0].player.settings.player.sources;" +
                "for(var i=0; i<links.length; i++){" +
                "if (links[i].type == 'mp4') {" +
                "var videoQuality = links[i].file.split('/')[links[i].file.split('/').length - 1].split('.')[0];" +
                "videoSources[videoQuality] = links[i].file;" +
                "}" +
                "}" +
                "console.log(videoSources);" +
                "var forAndroid = JSON.stringify(videoSources);" +
                "JavaMethod.getMap(forAndroid);" +
                "};" +
                "FunctionOne();")
    }

    /**
     * The injected script reports only when the page address matches ok.ru/video/ followed by
     * digits, with or without the m. prefix. Otherwise it only logs to the console. The match is
     * unanchored, so extra path or query text after the id still passes. Results go to
     * foundOkLinks as two parallel arrays rather than as one JSON string.
     */
    fun initOkScript(webView: WebView) {
        log("Cookie from: ${webView.url}", "COOKTAG")
        // Overwrites the shared UserAgentHolder.VALUE with a desktop Chrome on Windows string on
        // every call. This write happens in Kotlin immediately, before the injected script runs in
        // the page.
        UserAgentHolder.VALUE = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
        // The options are JSON inside a JSON string. data-options parses to an object whose
        // flashvars.metadata is parsed again to reach metadataEmbedded, and widths and BaseURL
        // values are pulled from that by lookbehind regexes. URLs are HTML-decoded, so &amp;
        // becomes &. Qualities and URLs are paired by index.
        webView.loadUrl("javascript:var FunctionOne = function () {" +
                "var videoSources;\n" +
                "var videoQuality;\n" +
                "var regexp_quality = /(?<= width=\").*?(?=\")/g;\n" +
                "var regexp_urls = /(?<=<BaseURL>).*?(?=<\\/BaseURL>)/g;\n" +
                "\n" +
                "function htmlDecode(input) {\n" +
                "                var doc = new DOMParser().parseFromString(input, \"text/html\");\n" +
                "                return doc.documentElement.textContent;\n" +
                "                }\n" +
                "\n" +
                "var isUrlCorrect = function(url) {\n" +
                "  var url_correct = url.match('https:\\/\\/(m\\.)?ok\\.ru\\/video\\/([0-9]+)');\n" +
                "  return url_correct !== null;\n" +
                "};\n" +
                "\n" +
                "if (isUrlCorrect(window.location.href)) {\n" +
                "  var section = document.getElementsByClassName('vp_video');\n" +
                "  if (section !== null) {\n" +
                "    var urls_unparsed = JSON.parse(JSON.parse(section[0].firstElementChild.dataset.options).flashvars.metadata).metadataEmbedded;\n" +
                "    var quialities = urls_unparsed.match(regexp_quality);\n" +
                "    var urls = urls_unparsed.match(regexp_urls);\n" +
                "\n" +
                "videoSources = [];" +
                "videoQuality = [];" +
                "    for(var i = 0; i < quialities.length; i++) {\n" +
                "      videoSources.push(htmlDecode(urls[i]));\n" +
                "      videoQuality.push(quialities[i]);\n" +
                "    }\n" +
                "  }\n" +
                "\n" +
                "  console.log(videoSources);\n" +
                "JavaMethod.foundOkLinks(videoSources, videoQuality);" +
                "} else {\n" +
                "  console.log(\"Desktop version required! https://ok.ru/video/([0-9]+)\");\n" +
                "}\n" +
                "};FunctionOne();")
    }

    fun initTikTokScript(webView: WebView) {
        // Takes the numeric id from an /@user/video/<id> URL, falling back to
        // /foryou.../video/<id>. When neither matches, nothing is requested or reported. On a 200
        // answer with a body, the callback passes video.ratio and downloadAddr to foundTikTokLink.
        webView.loadUrl("javascript:var getVideoId = function(url) {\n" +
                "  console.log('Raw url: ' + url);" +
                "  var reg_exp = new RegExp('https:\\/\\/www\\.tiktok\\.com\\/@(.*?)\\/video\\/([0-9]+)');\n" +
                "  var url_correct = url.match(reg_exp);\n" +
                "  if (url_correct == null) {\n" +
                "    console.log('url_correct incorrect - 1');\n" +
                "    reg_exp = new RegExp('https:\\/\\/www\\.tiktok\\.com\\/foryou(.*?)\\/video\\/([0-9]+)');\n" +
                "    url_correct = url.match(reg_exp);\n" +
                "    if (url_correct == null) {\n" +
                "      console.log('url_correct incorrect - 2');\n" +
                "      return null;\n" +
                "    }\n" +
                "  }\n" +
                "  return url.match(reg_exp)[2];\n" +
                "};\n" +
                "\n" +
                "var getJSON = function(video_id, callback) {\n" +
                "    var url = \"https://www.tiktok.com/node/share/video/@\" + video_id + \"/\" + video_id;\n" +
                "    var xhr = new XMLHttpRequest();\n" +
                "    xhr.open('GET', url, true);\n" +
                "    xhr.responseType = 'json';\n" +
                "    console.log('getJSON-url: ' + url);" +
                "xhr.onerror = function() {\n" +
                "  console.log(`Ошибка соединения`);\n" +
                "};" +
                "    xhr.onload = function() {\n" +
                "      var status = xhr.status;\n" +
                "      console.log('getJSON-status: ' + status);" +
                "      console.log('getJSON-xhr.response: ' + xhr.response);" +
                "      console.log('getJSON-down_url: ' + (xhr.response && xhr.response.itemInfo && xhr.response.itemInfo.itemStruct.video.downloadAddr));" +
                "      if (status === 200) {\n" +
                "        callback(null, xhr.response);\n" +
                "      } else {\n" +
                "        callback(status, xhr.response);\n" +
                "      }\n" +
                "    };\n" +
                "    xhr.send();\n" +
                "};\n" +
                "\n" +
                "var videoSources = {};\n" +
                "var video_id = getVideoId(document.URL);\n" +
                "      console.log('videoId: ' + video_id);\n" +
                "\n" +
                "if (video_id !== null) {\n" +
                "  getJSON(video_id, function(status, response) {\n" +
                "  console.log('Response: ' + response);" +
                "  console.log('status: ' + status);" +
                "    if (status !== null || !response) return;\n" +
                "    var quality = response.itemInfo.itemStruct.video.ratio;\n" +
                "    var link = response.itemInfo.itemStruct.video.downloadAddr;\n" +
                "\n" +
                "    console.log(response.itemInfo.itemStruct.video.downloadAddr);\n" +
                "    JavaMethod.foundTikTokLink(quality, link);\n" +
                "  });\n" +
                "}")
    }
}
