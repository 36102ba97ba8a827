/*
 * Each site is paired with URL patterns that Define.toDefine tries in declaration order with
 * full-string matching, so an earlier constant wins when several match. A URL matched by nothing
 * maps to UNKNOWN.
 */
package com.dorbezo.videodownloader.feature.browser.choicelogic

import java.util.regex.Pattern

enum class RefactoringService(private val defines: ArrayList<Pattern>) {
    TWITTER(arrayListOf(
        Pattern.compile("https://mobile\\.twitter.com/.*/status/.*"),
        Pattern.compile("https://mobile\\.twitter.com/i/status/.*"),
        Pattern.compile("https://twitter\\.com/.*/status/.*"),
        Pattern.compile("https://twitter\\.com/i/status/.*")
    )),
    DAILYMOTION(arrayListOf(
        Pattern.compile("https://www\\.dailymotion\\.com/video/.*")
    )),
    OK(arrayListOf(
        Pattern.compile("https://m\\.ok\\.ru/dk\\?st\\.cmd=movieLayer&st\\.groupId=([0-9]+)&.*"),
        Pattern.compile("https://m\\.ok\\.ru/dk\\?st\\.cmd=movieLayer&st\\.dicId=([0-9]+)&.*"),
        Pattern.compile("https://m\\.ok\\.ru/dk\\?st\\.cmd=movieLayer&st\\.*"),
        Pattern.compile("https://m\\.ok\\.ru.*")
    )),
    FACEBOOK(
        arrayListOf(
            Pattern.compile("https://m\\.facebook\\.com/story\\.php\\?story_fbid=([0-9]+)&id=([0-9]+).*")
        )
    ),
    /**
     * Has no patterns, so the loop in Define never selects it; it is only returned as the
     * fallback.
     */
    UNKNOWN(arrayListOf());

    fun getDefinesRegular(): ArrayList<Pattern> {
        return defines
    }
}
