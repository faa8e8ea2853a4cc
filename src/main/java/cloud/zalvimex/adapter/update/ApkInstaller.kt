package cloud.zalvimex.adapter.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import cloud.zalvimex.adapter.core.AdapterException
import java.io.File

/**
 * Stages the verified APK into a platform [PackageInstaller] session and commits it. Android
 * raises its own system install screen for the user to confirm — the adapter never installs
 * code silently. [InstallResultReceiver] reports the outcome.
 */
class ApkInstaller(private val context: Context) {

    /**
     * Install a VERIFIED adapter APK. Caller must have checked the APK before calling.
     */
    fun install(apk: File) {
        // A missing path or a directory is rejected before a session is created, so no session is
        // left open.
        if (!apk.isFile) throw AdapterException("update_missing", "No checked update is waiting. Check for updates first.")

        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(apk.length())

        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            try {
                // Declares the full length up front, matching setSize. fsync flushes the bytes to
                // the session before commit.
                session.openWrite("vyrm-adapter.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out) }
                    session.fsync(out)
                }
                // From Android 12 a PendingIntent must state its mutability. Mutable lets the
                // installer add the status extras the receiver reads.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT cannot overwrite another session's.
                val statusIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, InstallResultReceiver::class.java),
                    flags
                )
                // commit returns at once, and the outcome arrives later at InstallResultReceiver.
                session.commit(statusIntent.intentSender)
            } catch (e: AdapterException) {
                // Abandon discards the staged bytes. AdapterException passes through unchanged,
                // and anything else becomes install_failed.
                session.abandon()
                throw e
            } catch (e: Exception) {
                session.abandon()
                throw AdapterException("install_failed", e.message ?: "Install failed.")
            }
        } finally {
            // Close runs on every path, after either commit or abandon.
            session.close()
        }
    }
}
