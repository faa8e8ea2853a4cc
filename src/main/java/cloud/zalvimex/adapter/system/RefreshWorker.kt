package cloud.zalvimex.adapter.system

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cloud.zalvimex.adapter.StatusStore
import cloud.zalvimex.adapter.VyrmApplication
import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.notify.Notifier
import cloud.zalvimex.adapter.update.ApkSignerGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background catalog and update refresh.
 *
 * Per run it:
 *   1. loads the runtime catalog, and
 *   2. checks whether a newer adapter version is published; if so it downloads the APK,
 *      checks its signer and notifies the user. It never installs anything itself.
 *
 * Failures are recorded and notified. Network errors retry; other adapter errors fail.
 */
class RefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as VyrmApplication
        try {
            // 1. Runtime catalog refresh.
            app.catalogRepository().load()

            // 2. App update metadata, and the APK only when a newer build is published.
            val updates = app.selfUpdate()
            val check = updates.check()
            // When no newer build is published, nothing is downloaded and the run goes straight to
            // clearing the error.
            if (check.newer) {
                val apk = updates.downloadVerified()
                try {
                    // Discard the download if its signer is not a known Vyrm key.
                    ApkSignerGate.assertKnownSigner(applicationContext, apk)
                } catch (e: AdapterException) {
                    updates.deleteDownload()
                    throw e
                }
                Notifier.showSystem(
                    applicationContext,
                    "Adapter update ready",
                    "Version ${check.info.versionName} is downloaded and checked. Open Vyrm to install it."
                )
            }

            // A successful refresh clears any recorded error.
            StatusStore.clearError(applicationContext)
            Result.success()
        } catch (e: AdapterException) {
            // A null message falls back to a generic text, so the stored error and the notice are
            // never empty.
            val msg = e.message ?: "Refresh failed."
            StatusStore.recordError(applicationContext, msg)
            Notifier.showSystem(applicationContext, "Vyrm refresh failed", msg)
            // Transient (network) errors retry; everything else is reported, not looped on.
            if (e.code == "catalog_unavailable" || e.code == "catalog_network" || e.code.startsWith("http_")) {
                Result.retry()
            } else {
                Result.failure()
            }
        } catch (e: Exception) {
            val msg = e.message ?: "Refresh failed."
            StatusStore.recordError(applicationContext, msg)
            Notifier.showSystem(applicationContext, "Vyrm refresh failed", msg)
            Result.retry()
        }
    }
}
