/*
 * Hardens a WebView by blocking file and content access, popups, mixed content, autofill and
 * third-party cookies, while leaving JavaScript and DOM storage on. It can also inject a bundled
 * script at document start for one origin, and it can turn on service workers when the WebView
 * supports them. installBridge throws an AdapterException instead of injecting when the
 * document-start feature is missing.
 */
package cloud.zalvimex.adapter.web

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import cloud.zalvimex.adapter.core.AdapterException
import java.io.IOException

object WebViewHardening {
  @SuppressLint("SetJavaScriptEnabled")
  fun apply(webView: WebView, versionName: String) {
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      allowFileAccessFromFileURLs = false
      allowUniversalAccessFromFileURLs = false
      setSaveFormData(false)
      javaScriptCanOpenWindowsAutomatically = false
      setSupportMultipleWindows(false)
      mediaPlaybackRequiresUserGesture = true
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      // The cache mode is picked once, at apply time: online gives LOAD_DEFAULT, while offline or
      // unknown connectivity serves cached pages first and falls back to the network.
      cacheMode = if (webView.context.isOnline()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
      safeBrowsingEnabled = true
      loadsImagesAutomatically = true
      useWideViewPort = true
      loadWithOverviewMode = true
      setSupportZoom(true)
      builtInZoomControls = true
      displayZoomControls = false
      setGeolocationEnabled(false)
      // Appends to the current agent string, so with versionName "1.2" the default agent is
      // followed by " VyrmAdapter/1.2".
      userAgentString = "$userAgentString VyrmAdapter/$versionName"
    }
    webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    webView.setVerticalScrollBarEnabled(true)
    // Removes interface names that some older WebView builds exposed to page script.
    webView.removeJavascriptInterface("searchBoxJavaBridge_")
    webView.removeJavascriptInterface("accessibility")
    webView.removeJavascriptInterface("accessibilityTraversal")
    // CookieManager is process-wide, so first-party cookies are accepted everywhere, while
    // third-party cookies are refused only for this WebView.
    CookieManager.getInstance().apply {
      setAcceptCookie(true)
      setAcceptThirdPartyCookies(webView, false)
    }
  }

  @Throws(AdapterException::class, IOException::class)
  fun installBridge(webView: WebView, origin: String) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      throw AdapterException("webview_too_old", "The WebView on this phone is too old. Update Android System WebView and try again.")
    }
    // Reads bridge.js from assets on every call; a missing asset surfaces as an IOException.
    val source = webView.context.assets.open("bridge.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
    // The script runs before page scripts, only in frames whose origin matches the given one.
    WebViewCompat.addDocumentStartJavaScript(webView, source, setOf(origin))
  }

  fun enableServiceWorkers(): Boolean {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) return false
    val controller = ServiceWorkerControllerCompat.getInstance()
    // The service-worker controller is a singleton, so this cache mode covers every service worker
    // in the app.
    controller.serviceWorkerWebSettings.apply {
      cacheMode = WebSettings.LOAD_DEFAULT
    }
    return true
  }

  fun serviceWorkersAvailable(): Boolean =
    WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)

  /**
   * Reports false when the service, active network or capabilities are unavailable; the INTERNET
   * capability does not prove the network is validated.
   */
  private fun Context.isOnline(): Boolean {
    val manager = getSystemService(ConnectivityManager::class.java) ?: return false
    val active = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(active) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }
}
