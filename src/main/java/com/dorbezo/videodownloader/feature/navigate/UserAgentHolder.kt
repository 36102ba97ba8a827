/*
 * Keeps a process-wide, mutable User-Agent value and its header name in companion fields.
 */
package com.dorbezo.videodownloader.feature.navigate

// Хранение пользовательского User-Agent
class UserAgentHolder {
    companion object {
        var VALUE = ""
        const val KEY = "User-Agent"
    }
}
