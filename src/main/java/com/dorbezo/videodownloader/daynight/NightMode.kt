/*
 * Theme choices that App stores by name and maps to AppCompat night modes.
 */
package com.dorbezo.videodownloader.daynight

enum class NightMode {
    AUTO, DAY, NIGHT
}
