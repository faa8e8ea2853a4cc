/*
 * These tests drive the background side with no screen. RefreshWorker is run directly,
 * ApkInstaller commits a session to Robolectric's package installer, and InstallResultReceiver is
 * fed status broadcasts. Results are read from the worker's Result, StatusStore's last error, the
 * files under app.paths and the posted notifications, and each failure notice checked must be on
 * the system channel.
 */
package cloud.zalvimex.adapter

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.notify.Notifier
import cloud.zalvimex.adapter.system.RefreshWorker
import cloud.zalvimex.adapter.update.ApkInstaller
import cloud.zalvimex.adapter.update.InstallResultReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AppTestRunner::class)
class BackgroundTest {
    /**
     * The test builder creates the worker, and runBlocking waits for doWork, so its result and
     * side effects are in place when refresh returns.
     */
    private fun refresh(): Result = runBlocking { TestListenableWorkerBuilder.from(app, RefreshWorker::class.java).build().doWork() }

    private fun notices(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Returns the newest notice as title to text, after asserting it went to CHANNEL_SYSTEM.
     */
    private fun lastNotice(): Pair<String?, String?> = notices().last().let {
        assertEquals(Notifier.CHANNEL_SYSTEM, it.channelId)
        it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT)
    }

    /**
     * A version.json at versionCode 1, the local code that update.check reports in the bridge
     * tests, so a refresh that sees it finds nothing newer.
     */
    private val current = """{"versionCode":1,"versionName":"1.0.1","sha256":"${"0".repeat(64)}","size":1}"""

    @Test
    fun refreshReloadsTheCatalogAndClearsTheLastError() {
        StatusStore.recordError(app, "Old trouble.")
        assertEquals(Result.success(), serving("download/version.json", current) { refresh() })
        assertNull(StatusStore.lastError(app))
        assertTrue(app.paths.catalogFile.readText().contains("\"tasks\""))
        assertTrue(notices().isEmpty())
    }

    @Test
    fun refreshRetriesWithoutANetworkAndFailsOnABadCatalog() {
        // With no network, refresh asks for a retry instead of failing, and the notice text and
        // the stored last error are the same string.
        assertEquals(Result.retry(), offline { refresh() })
        val (title, text) = lastNotice()
        assertEquals("Vyrm refresh failed", title)
        assertEquals(text, StatusStore.lastError(app))
        assertTrue(text!!.endsWith("No saved app list is on this phone."))

        // A catalog that parses but has the wrong shape gives failure, not retry, and the stored
        // error is exactly the validation message.
        assertEquals(Result.failure(), serving("apps.json", "{\"apps\": 3}") { refresh() })
        assertEquals("apps.json apps must be a list.", StatusStore.lastError(app))
    }

    @Test
    fun refreshDownloadsTheNewerUpdateAndTheSignerCheckRefusesIt() {
        // With nothing replaced, refresh ends in failure once the signer check refuses the newer
        // update, and both the apk and its version.json are gone from updateDir afterwards.
        assertEquals(Result.failure(), refresh())
        assertTrue(StatusStore.lastError(app)!!.endsWith("It was not installed."))
        assertFalse(File(app.paths.updateDir, "vyrm-adapter.apk").exists())
        assertFalse(File(app.paths.updateDir, "version.json").exists())
    }

    @Test
    fun installerCommitsASessionWhoseResultReachesTheReceiver() {
        val apk = File(app.cacheDir, "update.apk").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        ApkInstaller(app).install(apk)
        val installer = shadowOf(app.packageManager.packageInstaller)
        val session = app.packageManager.packageInstaller.allSessions.single()
        // Robolectric's installer sends the commit's status intent without a status extra.
        installer.setSessionSucceeds(session.sessionId)
        // Idling the main looper delivers the status intent to the receiver, which reports the
        // missing status as a plain install failure.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Update failed" to "Install failed.", lastNotice())

        // A missing apk is refused with update_missing, and the session count stays at one, so no
        // new session was opened for it.
        val missing = runCatching { ApkInstaller(app).install(File(app.cacheDir, "none.apk")) }.exceptionOrNull()
        assertEquals("update_missing", (missing as AdapterException).code)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun installResultAsksTheUserOrReportsAFailure() {
        // Each broadcast is addressed to the receiver's component and handled once the main looper
        // is idled.
        fun send(status: Int, extras: Intent.() -> Unit = {}) {
            app.sendBroadcast(Intent(app, InstallResultReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Update installed" to "Vyrm adapter finished installing.", lastNotice())
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action with a confirmation intent starts that intent, and it needs
        // FLAG_ACTIVITY_NEW_TASK because a receiver has no activity task to start it in.
        send(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // The same status without a confirmation intent becomes a failure notice, and other
        // failure statuses pass EXTRA_STATUS_MESSAGE on as the notice text.
        send(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("Update failed" to "The installer did not return a confirmation screen.", lastNotice())
        send(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Signatures differ.") }
        assertEquals("Update failed" to "Signatures differ.", lastNotice())
    }
}
