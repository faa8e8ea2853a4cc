/*
 * These checks cover the app as its manifest starts it: the periodic and the one-time refresh
 * works are queued under unique names, both need a connected network, and both notification
 * channels exist. Calling RefreshScheduler.ensure again before reading shows that a repeated start
 * adds no second work.
 */
package cloud.zalvimex.adapter

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cloud.zalvimex.adapter.notify.Notifier
import cloud.zalvimex.adapter.system.RefreshScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsFromItsManifestAndEnqueuesBothRefreshWorksOnce() {
        val work = WorkManager.getInstance(app)
        // A second start keeps the works already queued.
        RefreshScheduler.ensure(app)
        // single() fails if the unique name holds more than one work, which is how the repeat
        // start is checked.
        val periodic = work.getWorkInfosForUniqueWork("vyrm-refresh").get().single()
        assertEquals(TimeUnit.HOURS.toMillis(6), periodic.periodicityInfo!!.repeatIntervalMillis)
        val once = work.getWorkInfosForUniqueWork("vyrm-refresh-once").get().single()
        for (info in listOf(periodic, once)) {
            assertEquals(WorkInfo.State.ENQUEUED, info.state)
            assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        }
        val notifications = app.getSystemService(android.app.NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(Notifier.CHANNEL_WEB))
        assertNotNull(notifications.getNotificationChannel(Notifier.CHANNEL_SYSTEM))
    }
}
