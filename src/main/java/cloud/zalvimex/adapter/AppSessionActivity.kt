/*
 * Opens the catalog app named by the "appId" extra: the catalog loads on a worker thread, then
 * startApp builds the WebView, hardens it, registers the JS interface, installs the bridge, checks
 * the start URL against OriginPolicy and loads it. The WebView clients pass every navigation and
 * subresource request through OriginPolicy, using allowedOrigins derived from catalogApp, and send
 * failures to showError, which sets pageFailed so later progress events leave the spinner alone
 * until retry. The BridgeHost methods pass storage and database calls to the application's
 * objects. UI-bound calls switch to the main thread through onMain, and update calls run on their
 * own threads. The notification and camera flows each keep a single pending callback, set before a
 * launch and cleared in the result handler.
 */
package cloud.zalvimex.adapter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cloud.zalvimex.adapter.bridge.BridgeDispatcher
import cloud.zalvimex.adapter.bridge.BridgeHost
import cloud.zalvimex.adapter.bridge.BridgeResponse
import cloud.zalvimex.adapter.bridge.VyrmJsInterface
import cloud.zalvimex.adapter.camera.CameraCaptureActivity
import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.CatalogApp
import cloud.zalvimex.adapter.core.OriginPolicy
import cloud.zalvimex.adapter.core.QueryResult
import cloud.zalvimex.adapter.core.SqlParam
import cloud.zalvimex.adapter.notify.Notifier
import cloud.zalvimex.adapter.system.BatteryExemption
import cloud.zalvimex.adapter.update.ApkInstaller
import cloud.zalvimex.adapter.update.ApkSignerGate
import cloud.zalvimex.adapter.update.SelfUpdate
import cloud.zalvimex.adapter.web.WebViewHardening
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.ByteArrayInputStream
import kotlin.concurrent.thread

/**
 * Hosts one catalog app in a hardened WebView and serves the native bridge calls
 * the page makes.
 *
 * - Navigation and subresource requests outside the app's origin are stopped by
 *   [OriginPolicy].
 * - Page permission requests, downloads, new windows and TLS errors are refused.
 */
class AppSessionActivity : AppCompatActivity(), BridgeHost {

    private lateinit var webFrame: FrameLayout
    private lateinit var errorPanel: View
    private lateinit var errorText: TextView
    private lateinit var banner: TextView
    private lateinit var progress: View
    /**
     * Null before startApp creates it, if WebView construction fails, and after the render process
     * is lost; retry uses null to choose recreate() over a reload.
     */
    private var webView: WebView? = null
    /**
     * Set at the start of startApp and reset to null when the bridge install or the start URL
     * check fails, so retry rebuilds the screen; while null, allowedOrigins is empty and the
     * bridge getters return null.
     */
    private var catalogApp: CatalogApp? = null
    /**
     * Assigned only in startApp, after the WebView exists; nothing else in this class reads it.
     */
    private lateinit var dispatcher: BridgeDispatcher

    /**
     * Holds at most one outstanding notification permission request; ensureNotifications answers
     * false to any second caller while this is set.
     */
    private var pendingNotification: ((Boolean) -> Unit)? = null
    /**
     * Non-null for the whole camera flow, from openCamera through the permission prompt to the
     * capture result; openCamera refuses new calls with camera_busy while it is set.
     */
    private var pendingCamera: ((BridgeResponse) -> Unit)? = null
    /**
     * Stored because launchCamera can run later from the permission callback, after openCamera has
     * returned.
     */
    private var cameraMode = CameraCaptureActivity.MODE_PHOTO

    /** Whether the current main frame failed, so progress updates no longer touch the spinner. */
    private var pageFailed = false

    /**
     * The grant only counts if notifications are also enabled for the app; for example, a granted
     * permission with app notifications switched off reports false.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val enabled = granted && NotificationManagerCompat.from(this).areNotificationsEnabled()
            pendingNotification?.invoke(enabled)
            pendingNotification = null
        }

    /**
     * On denial the pending camera callback gets camera_denied and is cleared; on a grant the
     * capture starts in the mode stored in cameraMode.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                pendingCamera?.invoke(
                    BridgeResponse.Err("camera_denied", "Camera permission is denied."),
                )
                pendingCamera = null
                return@registerForActivityResult
            }
            launchCamera()
        }

    /**
     * The callback is cleared before it runs, so a capture requested from inside it is not refused
     * as busy; a result that arrives with no pending callback is dropped.
     */
    private val cameraResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingCamera ?: return@registerForActivityResult
            pendingCamera = null
            callback(readCameraResult(result.resultCode, result.data))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app)

        webFrame = findViewById(R.id.web_frame)
        errorPanel = findViewById(R.id.error_panel)
        errorText = findViewById(R.id.error_text)
        banner = findViewById(R.id.banner)
        progress = findViewById(R.id.progress)
        findViewById<View>(R.id.retry_button).setOnClickListener { retry() }
        findViewById<View>(R.id.home_button).setOnClickListener { finish() }

        // Back steps through WebView history only while a page is showing; with the error panel
        // visible or no WebView, it closes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val view = webView
                if (errorPanel.visibility != View.VISIBLE && view != null && view.canGoBack()) {
                    view.goBack()
                } else {
                    finish()
                }
            }
        })

        // With a missing or blank id the loader never starts and catalogApp stays null, so Retry
        // recreates the activity with the same intent.
        val appId = intent.getStringExtra("appId")
        if (appId.isNullOrBlank()) {
            showError("This screen was opened without an app id.")
            return
        }
        progress.visibility = View.VISIBLE
        // Any exception from loading the catalog or from require is posted back to the UI thread
        // as an error message; a successful load is posted to startApp.
        thread(name = "vyrm-open-app") {
            try {
                val loaded = (application as VyrmApplication).catalogRepository().load()
                val app = loaded.catalog.require(appId)
                runOnUiThread { startApp(app, loaded.fromCache, loaded.cacheReason) }
            } catch (error: Exception) {
                runOnUiThread { showError(error.message ?: "Could not open the app.") }
            }
        }
    }

    private fun startApp(app: CatalogApp, fromCache: Boolean, cacheReason: String?) {
        catalogApp = app
        title = app.name
        // A cache banner appears only when the catalog came from cache and a reason was given.
        if (fromCache && cacheReason != null) {
            showBanner(cacheReason)
        }
        if (!WebViewHardening.serviceWorkersAvailable()) {
            showBanner("This phone's WebView cannot run service workers, so this app may not work offline.")
        }

        // The WebView constructor throws when the phone has no WebView provider; webView stays
        // null, so Retry recreates the screen.
        val view = try {
            WebView(this)
        } catch (error: Exception) {
            showError("This phone has no WebView. Install Android System WebView and try again.")
            return
        }
        webView = view
        webFrame.addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )

        // Hardening runs before the interface, the clients and any load, so the first page already
        // sees the hardened settings.
        WebViewHardening.apply(view, versionName)

        dispatcher = BridgeDispatcher(this)
        // "VyrmNative" must stay the same as the name removed in onDestroy.
        view.addJavascriptInterface(VyrmJsInterface(view, dispatcher), "VyrmNative")

        view.webViewClient = SessionClient()
        view.webChromeClient = SessionChrome()
        // A download attempt replaces the page with the error panel, and nothing is saved.
        view.setDownloadListener { url, _, _, _, _ ->
            showError("Downloads are blocked. $url")
        }

        try {
            WebViewHardening.installBridge(view, app.origin)
        } catch (error: Exception) {
            showError(error.message ?: "Could not install the Vyrm bridge.")
            catalogApp = null
            return
        }

        // Never ask the WebView to load a start URL the origin policy blocks.
        val decision = OriginPolicy.decide(app.url, setOf(app.origin))
        if (decision is OriginPolicy.Decision.Block) {
            showError("Blocked. ${decision.reason}")
            catalogApp = null
            return
        }
        view.loadUrl(app.url)
    }

    /**
     * A reload clears pageFailed first so the progress callbacks can show and hide the spinner
     * again for the new load.
     */
    private fun retry() {
        val app = catalogApp
        // Startup stopped before the app's page loaded, or the page process was lost with its
        // WebView, so the whole screen is rebuilt instead of reloading.
        if (app == null || webView == null) {
            recreate()
            return
        }
        pageFailed = false
        errorPanel.visibility = View.GONE
        webView?.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        webView?.loadUrl(app.url)
    }

    /**
     * Called from the UI thread by every path here; it hides the WebView without destroying it, so
     * retry can reload in place.
     */
    private fun showError(message: String) {
        pageFailed = true
        errorText.text = message
        errorPanel.visibility = View.VISIBLE
        progress.visibility = View.GONE
        webView?.visibility = View.GONE
    }

    private fun showBanner(message: String) {
        banner.text = message
        banner.visibility = View.VISIBLE
    }

    /**
     * Either a one-element set holding the app origin or empty when no app is loaded, in which
     * case OriginPolicy sees no allowed origin.
     */
    private fun allowedOrigins(): Set<String> =
        catalogApp?.origin?.let { setOf(it) } ?: emptySet()

    /**
     * The page receives this 403 text/plain body carrying the block reason in UTF-8 in place of
     * the real network response.
     */
    private fun blockedResponse(reason: String): WebResourceResponse {
        val bytes = reason.toByteArray(Charsets.UTF_8)
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Blocked",
            emptyMap(),
            ByteArrayInputStream(bytes),
        )
    }

    private inner class SessionClient : WebViewClient() {
        /**
         * Returning true cancels the navigation and false lets the WebView load it; a blocked main
         * frame replaces the page, while a blocked subframe only shows a banner.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val decision = OriginPolicy.decide(request.url.toString(), allowedOrigins())
            if (decision is OriginPolicy.Decision.Block) {
                if (request.isForMainFrame) {
                    showError("Blocked. ${decision.reason}")
                } else {
                    showBanner("Blocked a request. ${decision.reason}")
                }
                return true
            }
            return false
        }

        /**
         * Returning null lets the WebView fetch the resource normally; this callback runs off the
         * UI thread, so the UI changes are posted to the view.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val decision = OriginPolicy.decideSubresource(request.url.toString(), allowedOrigins())
            if (decision is OriginPolicy.Decision.Allow) return null
            val reason = (decision as OriginPolicy.Decision.Block).reason
            // Tell the user about the blocked request on the UI thread.
            view.post {
                if (request.isForMainFrame) {
                    showError("Blocked. $reason")
                } else {
                    showBanner("Blocked a request. $reason")
                }
            }
            return blockedResponse(reason)
        }

        /**
         * The pageFailed guard keeps page events from putting the spinner over the error panel;
         * only retry clears it.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (!pageFailed) progress.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (!pageFailed) progress.visibility = View.GONE
        }

        /**
         * Errors on subresources are ignored; only a failed main frame replaces the page.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            showError("Could not open this app. ${error.description} (${error.errorCode}).")
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (!request.isForMainFrame) return
            showError("Could not open this app. HTTP ${errorResponse.statusCode} for ${request.url}.")
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Never proceed past a TLS error.
            handler.cancel()
            // The message pairs the failing URL with the text from sslMessage for the primary
            // error.
            showError("Secure connection failed for ${error.url}. ${sslMessage(error.primaryError)}")
        }

        /**
         * Returning true reports the lost renderer as handled, so the app process keeps running;
         * with webView null, Retry recreates the screen.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            val how = if (detail.didCrash()) "It crashed." else "The system closed it."
            showError("The page process stopped. $how")
            // The WebView cannot be used without its renderer, so it is released here.
            webFrame.removeView(view)
            view.destroy()
            webView = null
            return true
        }
    }

    /**
     * Unknown or unlisted SslError codes get the generic rejection text.
     */
    private fun sslMessage(error: Int): String = when (error) {
        SslError.SSL_NOTYETVALID -> "The certificate is not valid yet."
        SslError.SSL_EXPIRED -> "The certificate is expired."
        SslError.SSL_UNTRUSTED -> "The certificate is not trusted."
        SslError.SSL_IDMISMATCH -> "The certificate does not match the address."
        SslError.SSL_DATE_INVALID -> "The certificate date is not valid."
        else -> "The certificate was rejected."
    }

    private inner class SessionChrome : WebChromeClient() {

        /**
         * The banner is posted with runOnUiThread rather than touching views directly from this
         * callback.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // Every page permission request is denied, and the user is told.
            request.deny()
            runOnUiThread {
                showBanner("The page asked for a device permission. Mic, contacts, SMS, and calls stay off.")
            }
        }

        /**
         * The alert text goes to the banner, and cancelling the result returns control to the
         * page; returning true stops the WebView from showing its own dialog.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            showBanner(message)
            result.cancel()
            return true
        }

        /**
         * A second path to hiding the spinner at 100 percent, under the same pageFailed guard as
         * onPageFinished.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (newProgress == 100 && !pageFailed) progress.visibility = View.GONE
        }

        /**
         * Returning false means no window is created and resultMsg is never sent.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // No new windows are opened.
            return false
        }
    }

    /**
     * The interface is removed and the view detached before destroy; if the WebView was never
     * built or was already released, only super runs.
     */
    override fun onDestroy() {
        webView?.let {
            it.removeJavascriptInterface("VyrmNative")
            webFrame.removeView(it)
            it.destroy()
        }
        super.onDestroy()
    }

    /**
     * Null until startApp runs and again after startup fails.
     */
    override val appId: String?
        get() = catalogApp?.id

    /**
     * Storage calls pass the appId they are given to the application's kv store, which keeps keys
     * apart per app.
     */
    override fun storeGet(appId: String, key: String): String? =
        (application as VyrmApplication).kv.get(appId, key)

    override fun storeSet(appId: String, key: String, value: String) =
        (application as VyrmApplication).kv.set(appId, key, value)

    override fun storeRemove(appId: String, key: String) =
        (application as VyrmApplication).kv.remove(appId, key)

    override fun storeKeys(appId: String): List<String> =
        (application as VyrmApplication).kv.keys(appId)

    override fun storeClear(appId: String) =
        (application as VyrmApplication).kv.clear(appId)

    /**
     * Queries and statements also take the appId and go to the application database; execute
     * returns an Int count from it.
     */
    override fun dbQuery(appId: String, sql: String, params: List<SqlParam>): QueryResult =
        (application as VyrmApplication).database.query(appId, sql, params)

    override fun dbExecute(appId: String, sql: String, params: List<SqlParam>): Int =
        (application as VyrmApplication).database.execute(appId, sql, params)

    /**
     * Falls back to "unknown" when the package info has no version name.
     */
    override val versionName: String
        get() = packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"

    /**
     * On API 28 and up the long version code is cut to Int with toInt; older releases read the
     * deprecated int field.
     */
    override val versionCode: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionCode
        }

    override val appName: String?
        get() = catalogApp?.name

    override val appUrl: String?
        get() = catalogApp?.url

    /**
     * Answers {"state":"granted"} or {"state":"denied"}; denial is an Ok result, not an error.
     */
    override fun requestNotificationPermission(callback: (BridgeResponse) -> Unit) =
        onMain {
            ensureNotifications { granted ->
                callback(
                    BridgeResponse.Ok(
                        JsonObject().apply { addProperty("state", if (granted) "granted" else "denied") },
                    ),
                )
            }
        }

    /**
     * A denied permission gives notification_denied, an exception from Notifier gives
     * notification_failed, and success gives Ok(true).
     */
    override fun showNotification(title: String, body: String, tag: String?, callback: (BridgeResponse) -> Unit) =
        onMain {
            ensureNotifications { granted ->
                if (!granted) {
                    callback(BridgeResponse.Err("notification_denied", "Notification permission is denied."))
                    return@ensureNotifications
                }
                try {
                    Notifier.showWeb(this, title, body, tag)
                    callback(BridgeResponse.Ok(JsonPrimitive(true)))
                } catch (error: Exception) {
                    callback(
                        BridgeResponse.Err(
                            "notification_failed",
                            error.message ?: "Could not show the notification.",
                        ),
                    )
                }
            }
        }

    /**
     * Photo and barcode capture share openCamera and differ only in the mode extra passed to the
     * camera screen.
     */
    override fun takePhoto(callback: (BridgeResponse) -> Unit) =
        onMain { openCamera(CameraCaptureActivity.MODE_PHOTO, callback) }

    override fun scanBarcode(callback: (BridgeResponse) -> Unit) =
        onMain { openCamera(CameraCaptureActivity.MODE_BARCODE, callback) }

    /**
     * The callback runs on the update thread, not the main thread; the response pairs the remote
     * version with localVersionCode.
     */
    override fun checkUpdate(callback: (BridgeResponse) -> Unit) {
        thread(name = "vyrm-update-check") {
            callback(
                runUpdate { updates ->
                    val check = updates.check()
                    BridgeResponse.Ok(
                        JsonObject().apply {
                            addProperty("updateAvailable", check.newer)
                            addProperty("versionCode", check.info.versionCode)
                            addProperty("versionName", check.info.versionName)
                            addProperty("localVersionCode", check.localVersionCode)
                        },
                    )
                },
            )
        }
    }

    /**
     * Steps run in order: check, refuse when not newer, download and verify, check the signer,
     * then install. A signer failure deletes the download before the error is rethrown, so that
     * file is not kept.
     */
    override fun installUpdate(callback: (BridgeResponse) -> Unit) {
        thread(name = "vyrm-install") {
            callback(
                runUpdate { updates ->
                    val check = updates.check()
                    if (!check.newer) {
                        throw AdapterException(
                            "update_not_needed",
                            "This phone already has the newest adapter (${check.localVersionName}).",
                        )
                    }
                    val apk = updates.downloadVerified()
                    try {
                        ApkSignerGate.assertKnownSigner(this, apk)
                    } catch (error: AdapterException) {
                        updates.deleteDownload()
                        throw error
                    }
                    ApkInstaller(this).install(apk)
                    BridgeResponse.Ok(
                        JsonObject().apply {
                            addProperty("versionName", check.info.versionName)
                            addProperty("versionCode", check.info.versionCode)
                        },
                    )
                },
            )
        }
    }

    /**
     * The settings prompt opens only when the app is not already exempt; for example, an app
     * already exempt returns ignoring=true and prompted=false.
     */
    override fun requestBatteryExemption(callback: (BridgeResponse) -> Unit) = onMain {
        try {
            val alreadyIgnoring = BatteryExemption.isIgnoring(this)
            if (!alreadyIgnoring) {
                startActivity(BatteryExemption.requestIntent(this))
            }
            callback(
                BridgeResponse.Ok(
                    JsonObject().apply {
                        addProperty("ignoring", alreadyIgnoring)
                        addProperty("prompted", !alreadyIgnoring)
                    },
                ),
            )
        } catch (error: Exception) {
            callback(
                BridgeResponse.Err(
                    "battery_failed",
                    error.message ?: "Could not ask for background work.",
                ),
            )
        }
    }

    override fun closeApp() = onMain { finish() }

    /** Runs an update operation, turning failures into bridge errors. */
    private fun runUpdate(block: (SelfUpdate) -> BridgeResponse): BridgeResponse =
        try {
            block((application as VyrmApplication).selfUpdate())
        } catch (error: AdapterException) {
            BridgeResponse.Err(error.code, error.message ?: "Update failed.")
        } catch (error: Exception) {
            BridgeResponse.Err("update_failed", error.message ?: "Update failed.")
        }

    // --- Camera -------------------------------------------------------------

    private fun openCamera(mode: String, callback: (BridgeResponse) -> Unit) {
        // The busy and missing-camera checks come before pendingCamera is set, so a refused call
        // leaves any running flow alone.
        if (pendingCamera != null) {
            callback(BridgeResponse.Err("camera_busy", "Camera is already open."))
            return
        }
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            callback(BridgeResponse.Err("camera_missing", "This phone has no camera."))
            return
        }
        pendingCamera = callback
        cameraMode = mode
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        val intent = Intent(this, CameraCaptureActivity::class.java)
            .putExtra(CameraCaptureActivity.EXTRA_MODE, cameraMode)
        cameraResult.launch(intent)
    }

    /**
     * Checks in order: a non-OK or empty result gives camera_cancelled, an error extra gives
     * camera_failed, text gives a barcode {text, format}, base64 with mime gives a photo, and
     * anything else is an empty-result failure.
     */
    private fun readCameraResult(resultCode: Int, data: Intent?): BridgeResponse {
        if (resultCode != RESULT_OK || data == null) {
            val message = data?.getStringExtra(CameraCaptureActivity.EXTRA_ERROR)
                ?: "Camera was closed before it finished."
            return BridgeResponse.Err("camera_cancelled", message)
        }
        val error = data.getStringExtra(CameraCaptureActivity.EXTRA_ERROR)
        if (!error.isNullOrBlank()) {
            return BridgeResponse.Err("camera_failed", error)
        }
        data.getStringExtra(CameraCaptureActivity.EXTRA_TEXT)?.let { text ->
            return BridgeResponse.Ok(
                JsonObject().apply {
                    addProperty("text", text)
                    addProperty(
                        "format",
                        data.getStringExtra(CameraCaptureActivity.EXTRA_FORMAT) ?: "unknown",
                    )
                },
            )
        }
        val base64 = data.getStringExtra(CameraCaptureActivity.EXTRA_BASE64)
        val mime = data.getStringExtra(CameraCaptureActivity.EXTRA_MIME)
        if (!base64.isNullOrBlank() && !mime.isNullOrBlank()) {
            return BridgeResponse.Ok(
                JsonObject().apply {
                    addProperty("mime", mime)
                    addProperty("base64", base64)
                },
            )
        }
        return BridgeResponse.Err("camera_failed", "Camera returned an empty result.")
    }

    // --- Notifications ------------------------------------------------------

    private fun ensureNotifications(callback: (Boolean) -> Unit) {
        val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        // Below API 33 there is no runtime notification permission, so the answer is just whether
        // notifications are enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            callback(enabled)
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED && enabled
        ) {
            callback(true)
            return
        }
        // Only one permission prompt runs at a time; a caller arriving while one is pending is
        // told false at once.
        if (pendingNotification != null) {
            callback(false)
            return
        }
        pendingNotification = callback
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun onMain(block: () -> Unit) {
        // Runs at once on the main thread; from any other thread the block is posted and this
        // returns before it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else runOnUiThread { block() }
    }
}
