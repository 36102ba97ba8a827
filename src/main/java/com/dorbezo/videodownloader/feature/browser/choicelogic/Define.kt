/*
 * Maps a URL to the first RefactoringService, in declaration order, that has a pattern fully
 * matching it, and returns UNKNOWN when none does.
 */
package com.dorbezo.videodownloader.feature.browser.choicelogic

object Define {
    fun toDefine(url: String): RefactoringService {
        for (service in RefactoringService.values()) {
            for (pattern in service.getDefinesRegular()) {
                if (pattern.matcher(url).matches()) {
                    return service
                }
            }
        }
        return RefactoringService.UNKNOWN
    }
}
