// Stand-ins for the phone's Android System WebView, which Robolectric does not have: registered as
// Robolectric shadows in src/test/resources/robolectric.properties. A current WebView supports
// document-start scripts and service workers; here the scripts are only recorded and the service
// worker settings only kept, since no page engine runs them.
package stubs.webkit

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.ServiceWorkerWebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        /** A test may set this to false to play a WebView too old for document-start scripts. */
        var documentStartScript = true

        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean =
            (feature == WebViewFeature.DOCUMENT_START_SCRIPT && documentStartScript) ||
                feature == WebViewFeature.SERVICE_WORKER_BASIC_USAGE
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    /** A script injected at document start, with the origins whose frames run it. */
    data class Script(val webView: WebView, val source: String, val origins: Set<String>)

    companion object {
        val scripts = mutableListOf<Script>()

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
            val added = Script(webView, script, allowedOriginRules)
            scripts.add(added)
            return ScriptHandler { scripts.remove(added) }
        }

        @JvmStatic
        @Resetter
        fun reset() = scripts.clear()
    }
}

@Implements(ServiceWorkerControllerCompat::class)
class ShadowServiceWorkerControllerCompat {
    companion object {
        private var instance: ServiceWorkerControllerCompat? = null

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerControllerCompat = instance ?: Controller().also { instance = it }

        @JvmStatic
        @Resetter
        fun reset() {
            instance = null
        }
    }

    private class Controller : ServiceWorkerControllerCompat() {
        private val settings = Settings()
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettingsCompat = settings
        override fun setServiceWorkerClient(client: ServiceWorkerClientCompat?) = Unit
    }

    private class Settings : ServiceWorkerWebSettingsCompat() {
        private var cacheMode = 0
        private var contentAccess = true
        private var fileAccess = true
        private var blockNetwork = false
        private var originAllowList = emptySet<String>()
        override fun setCacheMode(mode: Int) { cacheMode = mode }
        override fun getCacheMode() = cacheMode
        override fun setAllowContentAccess(allow: Boolean) { contentAccess = allow }
        override fun getAllowContentAccess() = contentAccess
        override fun setAllowFileAccess(allow: Boolean) { fileAccess = allow }
        override fun getAllowFileAccess() = fileAccess
        override fun setBlockNetworkLoads(flag: Boolean) { blockNetwork = flag }
        override fun getBlockNetworkLoads() = blockNetwork
        override fun getRequestedWithHeaderOriginAllowList() = originAllowList
        override fun setRequestedWithHeaderOriginAllowList(allowList: Set<String>) { originAllowList = allowList }
    }
}
