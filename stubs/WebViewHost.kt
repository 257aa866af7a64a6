// Stand-in for the device's WebView provider, which Robolectric's WebView lacks: a service worker
// controller that accepts the bridge's client, and an installed WebView package for its version check.
package com.cybelor.app.stubs

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            // The platform returns these settings; this stub throws instead.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("no service worker settings here")

            // No page here runs a service worker, so the client is never asked.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}

/** Called before the activity starts, as a device has its WebView installed before any app runs. */
fun installWebViewPackage() {
    ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply {
            packageName = "com.android.webview"
            versionName = "131.0.6778.39"
        },
    )
}
