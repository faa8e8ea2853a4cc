/*
 * Turns the PackageInstaller status broadcast for a committed session into either a notification
 * or the launch of the system confirmation activity. Success and every other status end in a
 * notification. Only STATUS_PENDING_USER_ACTION starts an activity, and only when the broadcast
 * carries one.
 */
package cloud.zalvimex.adapter.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import cloud.zalvimex.adapter.notify.Notifier

/**
 * Receives the [ApkInstaller] commit result. On `STATUS_PENDING_USER_ACTION` it surfaces
 * Android's own install confirmation; on success/failure it reports a short notification. It
 * never bypasses the user's confirmation.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            Notifier.showSystem(context, "Update failed", "The installer returned an empty result.")
            return
        }
        // A missing status extra defaults to STATUS_FAILURE. It then falls into the else branch
        // and is reported with the installer's message or the fallback text.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Install failed."
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                Notifier.showSystem(context, "Update installed", "Vyrm adapter finished installing.")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val activity = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (activity == null) {
                    Notifier.showSystem(context, "Update failed", "The installer did not return a confirmation screen.")
                    return
                }
                // NEW_TASK is needed because a receiver's context is not an activity, and
                // startActivity from a non-activity context throws without it.
                activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(activity)
            }
            else -> Notifier.showSystem(context, "Update failed", message)
        }
    }
}
