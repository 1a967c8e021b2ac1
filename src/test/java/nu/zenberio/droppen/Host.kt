package nu.zenberio.droppen

import android.content.Context
import android.content.pm.PackageInfo
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowWebView

/** What the device gives the app before it starts: a WebView package and WorkManager. */
object Host {
    fun prepare(): Context {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.0.0"
        })
        val context = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        return context
    }
}
