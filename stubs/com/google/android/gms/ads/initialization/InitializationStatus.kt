// Stand-in for Google Mobile Ads: loads no ads. The (empty) result of MobileAds.initialize.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()
