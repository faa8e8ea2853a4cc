/*
 * Posts notifications on one of two channels, creating both channels before each post so callers
 * need no setup order. Both kinds share one builder for icon, text and tap-to-dismiss. idFor picks
 * the id, so a new notification with the same tag and id replaces the one already shown.
 */
package cloud.zalvimex.adapter.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import cloud.zalvimex.adapter.R

/**
 * Posts notifications requested by apps and status messages from the adapter.
 */
object Notifier {
    const val CHANNEL_WEB = "vyrm.web"
    const val CHANNEL_SYSTEM = "vyrm.system"

    /**
     * Creating a channel whose id already exists makes no duplicate, so calling this on every post
     * is harmless.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_WEB, "App notifications", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Notifications requested by a Vyrm app."
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SYSTEM, "Adapter status", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Update and refresh messages from the Vyrm adapter."
            }
        )
    }

    fun showWeb(context: Context, title: String, body: String, tag: String?) {
        ensureChannels(context)
        val notification = base(context, CHANNEL_WEB, title, body).build()
        // The id comes from tag, or from title when tag is null; two posts tagged "chat" share tag
        // and id, so the second replaces the first.
        NotificationManagerCompat.from(context).notify(tag, idFor(tag, title), notification)
    }

    fun showSystem(context: Context, title: String, body: String) {
        ensureChannels(context)
        val notification = base(context, CHANNEL_SYSTEM, title, body).build()
        // Because the tag is never null, idFor ignores title here, so each system message replaces
        // the previous one.
        NotificationManagerCompat.from(context).notify("vyrm-system", idFor("vyrm-system", title), notification)
    }

    private fun base(context: Context, channel: String, title: String, body: String) =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_vyrm)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

    private fun idFor(tag: String?, title: String): Int = (tag ?: title).hashCode()
}
