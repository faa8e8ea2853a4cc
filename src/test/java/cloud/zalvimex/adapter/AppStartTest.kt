package cloud.zalvimex.adapter

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cloud.zalvimex.adapter.camera.CameraCaptureActivity
import cloud.zalvimex.adapter.system.RefreshScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppStartTest {
    private val app: VyrmApplication = RuntimeEnvironment.getApplication() as VyrmApplication

    @Test
    fun appStartsFromItsManifestAndEnqueuesBothRefreshWorksOnce() {
        val work = WorkManager.getInstance(app)
        RefreshScheduler.ensure(app)
        for (name in listOf("vyrm-refresh", "vyrm-refresh-once")) {
            val infos = work.getWorkInfosForUniqueWork(name).get()
            assertEquals(name, 1, infos.size)
            assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)
        }
        assertTrue(app.paths.kvRoot.path.endsWith("vyrm-apps/kv"))
    }
}
