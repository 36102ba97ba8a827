/*
 * String helpers that classify URLs by plain substring tests. They decide which Service a URL
 * belongs to, which URLs are excluded from the default-script path, and whether a string names a
 * video file, and they rewrite mobile VK links.
 */
package com.dorbezo.videodownloader.feature.browser.choicelogic

fun String.isCorrectURLFor9xbuddy(): Boolean {
    return (this.contains("yandex.ru/portal/video") ||
            this.contains("flickr.com/photos") ||
            this.contains("imgur.com/gallery") ||
            this.contains("puhutv.com/") && !this.endsWith("puhutv.com/"))
}

fun String.whatIsTheService(): Service? {
    return when {
        contains("vimeo.com/") && !endsWith("vimeo.com/") -> Service.VIMEO
        contains("vk.com/video") -> Service.VK
        contains("mashable.com/video/") -> Service.MASHABLE
        contains("ok.ru") -> Service.OK
        contains("rajwap.xyz") -> Service.RAJWAP
        contains("dordoz.com") -> Service.DORDOZ
        contains("youtube.com/watch?v=") -> Service.YOUTUBE

        contains("www.tiktok.com") || contains("vm.tiktok.com") || contains("m.tiktok.com") -> Service.TIK_TOK
        contains(Service.FACEBOOK.host) || contains(Service.FACEBOOK.mobileHost) -> Service.FACEBOOK

        else -> {
            null
        }
    }
}

fun String.isCorrectURLForOnLoadResourceAndInitDefaultScript(): Boolean {
    return !this.contains("vk.com") &&
            !this.contains("vimeo.com") &&
            !this.contains("ok.ru") &&
            !this.contains("mashable.com") &&
            !this.contains("youtube.com") &&
            !this.contains("m.youtube.com") &&
            !this.contains(Service.FACEBOOK.host) &&
            !this.contains(Service.FACEBOOK.mobileHost) &&
            !this.contains("m.youtube.com")
}

/**
 * Tests anywhere in the string, so a query such as "?f=a.mp4" also counts as video.
 */
fun String.isVideoFormat(): Boolean {
    return this.contains(".mp4") ||
            this.contains(".m4v") ||
            this.contains(".mov") ||
            this.contains(".mpg") ||
            this.contains(".mpeg") ||
            this.contains(".flv")
}

fun String.correctVKLink(): String {
    return this.replace("m.vk.com", "vk.com")
}
