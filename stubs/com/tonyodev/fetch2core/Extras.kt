// Small working replacement for Fetch2 (fetch2core part): free key/value strings a request
// carries through to the Downloader.
package com.tonyodev.fetch2core

class Extras(val map: Map<String, String> = emptyMap()) {

    fun getString(key: String, defaultValue: String): String = map[key] ?: defaultValue

    override fun toString(): String = map.toString()

    companion object {
        @JvmStatic
        val emptyExtras = Extras()
    }
}
