/*
 * Each action starts its work on a named background thread and hands results back through
 * runOnUiThread, so the views, the icons map and updateWaiting are only touched on the UI thread.
 * Loading fetches the catalog through the application's repository and shows it. It then fetches
 * the icons one at a time and redraws the list after each. Self-update takes two taps: the first
 * checks and downloads, after which showUpdateReady sets updateWaiting, and the next installs
 * after a fresh signer check. Every update failure goes through updateFailed, and the list and
 * failure statuses append the last error the background refresh recorded.
 */
package cloud.zalvimex.adapter

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cloud.zalvimex.adapter.catalog.CatalogRepository
import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.CatalogApp
import cloud.zalvimex.adapter.core.DirectLaunch
import cloud.zalvimex.adapter.net.VyrmHttp
import cloud.zalvimex.adapter.system.BatteryExemption
import cloud.zalvimex.adapter.update.ApkInstaller
import cloud.zalvimex.adapter.update.ApkSignerGate
import kotlin.concurrent.thread

/**
 * The launcher: lists the catalog's apps, opens one in [AppSessionActivity], follows vyrm://app/<id>
 * links, and offers the battery exemption and the adapter's self-update.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var error: TextView
    private lateinit var progress: View
    private lateinit var updateButton: Button
    private lateinit var adapter: AppAdapter

    /** Icons by URL once fetched; null where the icon could not be loaded. */
    private val icons = HashMap<String, Bitmap?>()

    /** True while a downloaded and checked update waits, so the update button installs it. */
    private var updateWaiting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        status = findViewById(R.id.status)
        error = findViewById(R.id.error)
        progress = findViewById(R.id.progress)
        updateButton = findViewById(R.id.update_button)
        adapter = AppAdapter()
        findViewById<ListView>(R.id.app_list).apply {
            adapter = this@MainActivity.adapter
            // The clicked position indexes the adapter's own list, so the id opened is that of the
            // row the user tapped.
            setOnItemClickListener { _, _, position, _ -> openApp(this@MainActivity.adapter.getItem(position)!!.id) }
        }
        findViewById<View>(R.id.refresh_button).setOnClickListener { loadApps() }
        findViewById<View>(R.id.battery_button).setOnClickListener { askBattery() }
        // One button does both steps: while no update waits it checks and downloads, and once
        // showUpdateReady has set updateWaiting it installs.
        updateButton.setOnClickListener { if (updateWaiting) installUpdate() else checkUpdate() }

        // The list loads, a link in the starting intent opens its app on top, and a download left
        // from an earlier check is looked for; the two lookups that touch the network or files run
        // on their own threads.
        loadApps()
        launchFrom(intent)
        findWaitingUpdate()
    }

    /**
     * A later intent delivered to this running activity opens its app the same way the starting
     * one does.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        launchFrom(intent)
    }

    /** A vyrm://app/<id> link or an appId extra opens that app at once. */
    private fun launchFrom(intent: Intent) {
        val data = intent.data
        try {
            // A null id leaves the launcher showing its list, and an AdapterException from a bad
            // link goes to the error line instead of ending the activity.
            val appId = DirectLaunch.appIdFrom(data?.scheme, data?.host, data?.path, intent.getStringExtra("appId"))
            if (appId != null) openApp(appId)
        } catch (failure: AdapterException) {
            showError(failure.message ?: "Could not open that link.")
        }
    }

    private fun openApp(appId: String) {
        startActivity(Intent(this, AppSessionActivity::class.java).putExtra("appId", appId))
    }

    // --- Catalog ------------------------------------------------------------

    private fun loadApps() {
        status.setText(R.string.loading_apps)
        error.visibility = View.GONE
        progress.visibility = View.VISIBLE
        // The catalog and then the icons are fetched off the main thread; views change on the UI
        // thread only.
        thread(name = "vyrm-load-apps") {
            val loaded = try {
                (application as VyrmApplication).catalogRepository().load()
            } catch (failure: Exception) {
                // When the catalog cannot be loaded, the status falls back to pick_app plus any
                // recorded background error, and no icons are fetched.
                runOnUiThread {
                    progress.visibility = View.GONE
                    status.text = withLastError(getString(R.string.pick_app))
                    showError(failure.message ?: "Could not load the apps.")
                }
                return@thread
            }
            // The rows appear before any icon is fetched, so a slow icon server never delays the
            // list.
            runOnUiThread { showApps(loaded) }
            for (app in loaded.catalog.apps) {
                // A failed fetch and bytes that decodeByteArray cannot turn into a bitmap (it
                // returns null) both store null, which getView then reads as a failed icon.
                val icon = try {
                    val bytes = VyrmHttp.getBytes(app.icon, MAX_ICON_BYTES)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (failure: Exception) {
                    null
                }
                // The map is written here on the UI thread, where getView reads it, so the loader
                // thread and the list never touch it at the same time.
                runOnUiThread {
                    icons[app.icon] = icon
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun showApps(loaded: CatalogRepository.Loaded) {
        progress.visibility = View.GONE
        // Clearing first makes a refresh replace the rows instead of appending a second copy.
        adapter.clear()
        adapter.addAll(loaded.catalog.apps)
        // An empty catalog shows no_apps even when it came from the cache; a cached catalog with a
        // reason shows offline_apps with that reason; a cached one without a reason shows
        // pick_app.
        val text = when {
            loaded.catalog.apps.isEmpty() -> getString(R.string.no_apps)
            loaded.fromCache && loaded.cacheReason != null -> getString(R.string.offline_apps, loaded.cacheReason)
            else -> getString(R.string.pick_app)
        }
        status.text = withLastError(text)
    }

    /** Adds the last error the background refresh recorded, if any. */
    private fun withLastError(text: String): String =
        StatusStore.lastError(this)?.let { "$text\n$it" } ?: text

    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }

    private inner class AppAdapter :
        ArrayAdapter<CatalogApp>(this@MainActivity, R.layout.item_app, R.id.app_name) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // super.getView inflates or reuses the row and fills app_name with the item's
            // toString, so the name is set again below.
            val row = super.getView(position, convertView, parent)
            val app = getItem(position)!!
            row.findViewById<TextView>(R.id.app_name).text = app.name
            val iconView = row.findViewById<ImageView>(R.id.app_icon)
            // containsKey tells a failed icon (key present, value null) from one not fetched yet
            // (no key): the first hides the image and shows icon_error, the second keeps the
            // placeholder.
            val failed = icons.containsKey(app.icon) && icons[app.icon] == null
            val icon = icons[app.icon]
            // Until its icon arrives a row shows the placeholder.
            if (icon != null) iconView.setImageBitmap(icon) else iconView.setImageResource(R.drawable.ic_launcher_foreground)
            iconView.visibility = if (failed) View.GONE else View.VISIBLE
            row.findViewById<View>(R.id.icon_error).visibility = if (failed) View.VISIBLE else View.GONE
            return row
        }
    }

    // --- Battery ------------------------------------------------------------

    private fun askBattery() {
        try {
            if (BatteryExemption.isIgnoring(this)) {
                status.setText(R.string.battery_already)
                return
            }
            // markBatteryAsked only runs after startActivity returns, so a settings screen that
            // cannot be started is never recorded as asked.
            startActivity(BatteryExemption.requestIntent(this))
            StatusStore.markBatteryAsked(this)
        } catch (failure: Exception) {
            showError(getString(R.string.battery_failed))
        }
    }

    // --- Self-update --------------------------------------------------------

    /** Offers install_update when an update was already downloaded and still checks out. */
    private fun findWaitingUpdate() {
        thread(name = "vyrm-update-waiting") {
            // Any exception from verifiedApk ends this thread with no message, so at start a
            // missing or failed download leaves the button on check.
            val waiting = try {
                (application as VyrmApplication).selfUpdate().verifiedApk().second
            } catch (failure: Exception) {
                return@thread
            }
            runOnUiThread { showUpdateReady(waiting.versionName) }
        }
    }

    private fun checkUpdate() {
        // The button stays disabled until the thread reports back, so a second tap cannot start an
        // overlapping check.
        updateButton.isEnabled = false
        status.setText(R.string.checking_update)
        error.visibility = View.GONE
        thread(name = "vyrm-update-check") {
            try {
                val updates = (application as VyrmApplication).selfUpdate()
                val check = updates.check()
                // The update is downloaded before the install button is offered, so installing
                // only reads the local file; a download error reaches updateFailed instead.
                if (check.newer) updates.downloadVerified()
                runOnUiThread {
                    updateButton.isEnabled = true
                    if (check.newer) showUpdateReady(check.info.versionName) else status.setText(R.string.up_to_date)
                }
            } catch (failure: Exception) {
                runOnUiThread { updateFailed(failure) }
            }
        }
    }

    private fun installUpdate() {
        updateButton.isEnabled = false
        error.visibility = View.GONE
        thread(name = "vyrm-install") {
            val updates = (application as VyrmApplication).selfUpdate()
            try {
                val apk = updates.verifiedApk().first
                // The signer is checked again at install time, and a refused apk is deleted so the
                // next start does not offer it again; the rethrown error still reaches
                // updateFailed.
                try {
                    ApkSignerGate.assertKnownSigner(this, apk)
                } catch (failure: AdapterException) {
                    updates.deleteDownload()
                    throw failure
                }
                ApkInstaller(this).install(apk)
                // update_installing only says the install was handed to ApkInstaller; its outcome
                // is not awaited here.
                runOnUiThread {
                    updateButton.isEnabled = true
                    status.setText(R.string.update_installing)
                }
            } catch (failure: Exception) {
                runOnUiThread { updateFailed(failure) }
            }
        }
    }

    private fun showUpdateReady(versionName: String) {
        updateWaiting = true
        status.text = getString(R.string.update_ready, versionName)
        updateButton.setText(R.string.install_update)
    }

    /** Any failure drops the waiting state, so the next tap checks again. */
    private fun updateFailed(failure: Exception) {
        updateWaiting = false
        updateButton.isEnabled = true
        updateButton.setText(R.string.check_update)
        status.text = withLastError(getString(R.string.pick_app))
        showError(failure.message ?: "Update failed.")
    }

    companion object {
        /**
         * Byte limit passed to VyrmHttp.getBytes for each icon fetch.
         */
        private const val MAX_ICON_BYTES = 1_000_000
    }
}
