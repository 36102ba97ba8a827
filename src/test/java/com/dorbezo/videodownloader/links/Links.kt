package com.dorbezo.videodownloader.links

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Test helpers for the links tests. */
object Links {

    /** Messages of the exceptions handed to the Crashlytics stand-in (it logs them under its tag). */
    fun crashReports(): List<String> =
        ShadowLog.getLogsForTag("FirebaseCrashlytics").mapNotNull { it.throwable?.message }

    /** A Play Store whose install-referrer service answers with [referrer]. */
    fun installPlayStore(referrer: String) {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = service.packageName
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = service.packageName }
        })
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service)
        shadowOf(app.packageManager).addResolveInfoForIntent(bind, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = service.packageName; name = service.className }
        })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
            object : IGetInstallReferrerService.Stub() {
                override fun c(request: Bundle): Bundle = Bundle().apply {
                    putString("install_referrer", referrer)
                    putLong("referrer_click_timestamp_seconds", 1L)
                    putLong("install_begin_timestamp_seconds", 2L)
                }
            })
    }
}
