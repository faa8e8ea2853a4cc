/*
 * Opens AppSessionActivity for catalog apps and drives its WebView through Robolectric shadows to
 * check how a session loads, what it blocks and how it reports failures. Each test uses
 * openSession, which waits until either a WebView sits in the frame or the error panel shows. The
 * test then reaches the WebViewClient and WebChromeClient through the shadow and calls their
 * callbacks directly with hand-made requests, errors and handlers. The stubs.webkit shadows record
 * document-start scripts and hold a switch for the document-start feature. That switch is reached
 * through the class, so a test that turns it off must turn it back on in finally.
 */
package cloud.zalvimex.adapter

import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.R as AppCompatR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.webkit.ShadowWebViewCompat
import stubs.webkit.ShadowWebViewFeature

@RunWith(AppTestRunner::class)
class SessionTest {
    /**
     * Builds a minimal GET request with no headers, no redirect and no gesture; only the URL and
     * the main-frame flag change between calls.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun AppSessionActivity.panel() = findViewById<View>(R.id.error_panel)
    private fun AppSessionActivity.errorText() = findViewById<TextView>(R.id.error_text).text.toString()
    private fun AppSessionActivity.banner() = findViewById<TextView>(R.id.banner).text.toString()

    /**
     * Each retry is expected to hide the error panel at once, so every stage of the longer tests
     * starts from a cleared screen.
     */
    private fun retry(session: AppSessionActivity) {
        session.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(View.GONE, session.panel().visibility)
    }

    @Test
    fun runsTheAppsUrlInTheHardenedWebViewWithTheBridgeForItsOriginOnly() {
        val session = openSession("notes")
        val web = webViewOf(session)
        // The WebView loads the catalog URL for notes, the activity takes the app's name as its
        // title, and the user agent ends with the adapter's name and version.
        assertEquals("https://catalog.example/apps/notes/", shadowOf(web).lastLoadedUrl)
        assertEquals("Notes", session.title)
        assertTrue(web.settings.userAgentString.endsWith(" VyrmAdapter/1.0.1"))
        assertFalse(web.settings.allowFileAccess)
        // single() fails the test unless exactly one document-start script was registered for this
        // WebView; that script must be limited to the app's own origin and define the page-side
        // object.
        val bridge = ShadowWebViewCompat.scripts.single { it.webView == web }
        assertEquals(setOf("https://catalog.example"), bridge.origins)
        assertTrue(bridge.source.contains("window.VyrmAdapter"))
        // The native side is exposed under its own name, apart from the page-side object, and post
        // in TestSupport calls through it the same way.
        assertNotNull(shadowOf(web).getJavascriptInterface("VyrmNative"))
        // The theme gives the session an action bar.
        assertTrue(session.theme.obtainStyledAttributes(intArrayOf(AppCompatR.attr.windowActionBar)).getBoolean(0, false))
    }

    @Test
    fun blockedAddressesFailedPagesTlsErrorsAndDownloadsShowTheErrorPanel() {
        val session = openSession("notes")
        val web = webViewOf(session)
        val client = shadowOf(web).webViewClient

        // Returning true cancels the navigation; a main-frame load off the app's origin shows the
        // policy reason and hides the WebView until retry.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/", mainFrame = true)))
        assertEquals("Blocked. That address is not an allowed Vyrm app.", session.errorText())
        assertEquals(View.GONE, web.visibility)
        retry(session)
        assertEquals(View.VISIBLE, web.visibility)
        // A path under the same origin is allowed, so false lets the WebView load it normally.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://catalog.example/apps/notes/b", mainFrame = true)))

        // A main-frame load error is reported with its description, followed by its code in
        // parentheses exactly as passed in.
        client.onReceivedError(web, request("https://catalog.example/apps/notes/", true), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals("Could not open this app. net::ERR_NAME_NOT_RESOLVED (-2).", session.errorText())
        retry(session)

        var cancelled = false
        // Only cancel is overridden, and the test expects it to be called; the panel names the URL
        // and says the certificate is not trusted.
        client.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, SslCertificate("catalog.example", "stand-in", "", ""), "https://catalog.example/apps/notes/"))
        assertTrue(cancelled)
        assertEquals("Secure connection failed for https://catalog.example/apps/notes/. The certificate is not trusted.", session.errorText())
        retry(session)

        // A download attempt is refused and shown on the panel with its URL; the home button then
        // finishes the activity.
        shadowOf(web).downloadListener.onDownloadStart("https://catalog.example/file.zip", "", "", "", 1)
        assertEquals("Downloads are blocked. https://catalog.example/file.zip", session.errorText())
        assertEquals(View.VISIBLE, session.panel().visibility)
        session.findViewById<View>(R.id.home_button).performClick()
        assertTrue(session.isFinishing)
    }

    @Test
    fun retryAfterALostPageProcessOrAMissingBridgeRebuildsTheScreenInsteadOfReloading() {
        val session = openSession("notes")
        val web = webViewOf(session)
        // Returning true tells WebView that the app handled the lost renderer; the dead WebView is
        // destroyed and the panel says it crashed.
        assertTrue(shadowOf(web).webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertEquals("The page process stopped. It crashed.", session.errorText())
        assertTrue(shadowOf(web).wasDestroyCalled())
        // Retry here has to build a new WebView, since the old one has been destroyed.
        session.findViewById<View>(R.id.retry_button).performClick()

        // With the document-start feature reported missing, the bridge cannot be injected, so the
        // session shows the too-old message instead of loading.
        ShadowWebViewFeature.documentStartScript = false
        try {
            val old = openSession("notes")
            val bare = webViewOf(old)
            assertEquals("The WebView on this phone is too old. Update Android System WebView and try again.", old.errorText())
            old.findViewById<View>(R.id.retry_button).performClick()
            // Retrying on the bare WebView still loads nothing; a null lastLoadedUrl shows that no
            // load was started on it.
            assertNull(shadowOf(bare).lastLoadedUrl)
        } finally {
            // Restored in finally so that later tests see the feature present even when an
            // assertion above fails.
            ShadowWebViewFeature.documentStartScript = true
        }
    }

    @Test
    fun blockedSubresourcesPermissionRequestsAlertsAndTheOfflineCatalogShowTheBanner() {
        saveCatalog(catalogJson("notes"))
        // While offline, the session opens from the saved catalog and shows the download failure
        // in the banner, not in the error panel.
        val session = offline { openSession("notes") }
        assertTrue(session.banner().startsWith("Could not download apps.json (Network is unreachable)."))
        val web = webViewOf(session)

        // A plain-http subresource gets a 403 response in place of a fetch; the banner update is
        // posted to the main looper, which is why the looper is idled before the banner is read.
        val blocked = shadowOf(web).webViewClient.shouldInterceptRequest(web, request("http://tracker.example/p.gif", false))!!
        assertEquals(403, blocked.statusCode)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Blocked a request. Only https addresses are allowed.", session.banner())
        // Inline data: URLs pass through: null lets the WebView load them itself.
        assertEquals(null, shadowOf(web).webViewClient.shouldInterceptRequest(web, request("data:image/png;base64,AA", false)))

        var denied = false
        // A device permission request, audio capture here, is denied and reported in the banner.
        shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://catalog.example")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) = Unit
            override fun deny() { denied = true }
        })
        assertTrue(denied)
        assertTrue(session.banner().startsWith("The page asked for a device permission."))

        // A JavaScript alert becomes banner text and is cancelled; returning true means the
        // WebView shows no dialog of its own.
        val result = JsResult(JsResult.ResultReceiver { })
        assertTrue(shadowOf(web).webChromeClient.onJsAlert(web, "https://catalog.example/", "Saved!", result))
        assertTrue(shadowOf(result).wasCancelled())
        assertEquals("Saved!", session.banner())
        assertEquals(View.GONE, session.panel().visibility)
    }

    @Test
    fun backWalksThePageHistoryThenLeaves() {
        val session = openSession("notes")
        val web = webViewOf(session)
        // Two history entries let goBack run once; with nothing left to go back to, the second
        // press finishes the activity.
        shadowOf(web).pushEntryToHistory("https://catalog.example/apps/notes/")
        shadowOf(web).pushEntryToHistory("https://catalog.example/apps/notes/list")
        session.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(session.isFinishing)
        session.onBackPressedDispatcher.onBackPressed()
        assertTrue(session.isFinishing)
    }

    @Test
    fun anUnknownAppShowsWhyInsteadOfLoading() {
        // An id missing from the catalog ends on the error panel with the id quoted, rather than
        // loading a page.
        val session = openSession("nothing")
        waitUntil { session.findViewById<View>(R.id.error_panel).visibility == View.VISIBLE }
        assertEquals("App \"nothing\" is not in the catalog.", session.errorText())
    }
}
