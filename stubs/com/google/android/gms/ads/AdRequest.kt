// Stand-in for Google Mobile Ads: loads no ads. An ad request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        /** The only answer the stand-in gives: no ad available. */
        const val ERROR_CODE_NO_FILL = 3
    }
}
