// Stand-in for Google Mobile Ads: loads no ads. Requested banner size in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {

    override fun toString(): String = "${width}x$height"

    companion object {
        /** Width meaning "as wide as the container". */
        const val FULL_WIDTH = -1
    }
}
