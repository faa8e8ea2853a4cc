/*
 * These tests build CameraCaptureActivity on its own with a mode extra, without going through a
 * bridge call. Without the camera feature, and then without the camera permission, it finishes
 * cancelled with the reason in an error extra. With both, it shows the hint for its mode and shows
 * the shutter only in photo mode.
 */
package cloud.zalvimex.adapter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import cloud.zalvimex.adapter.camera.CameraCaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class CameraTest {
    private fun open(mode: String): CameraCaptureActivity =
        Robolectric.buildActivity(
            CameraCaptureActivity::class.java,
            Intent(app, CameraCaptureActivity::class.java).putExtra("mode", mode),
        ).create().get()

    /**
     * A refusal must finish the screen with RESULT_CANCELED and put its reason in the error extra.
     */
    private fun assertRefused(capture: CameraCaptureActivity, message: String) {
        assertTrue(capture.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).resultCode)
        assertEquals(message, shadowOf(capture).resultIntent.getStringExtra("error"))
    }

    @Test
    fun refusesWithoutACameraOrItsPermission() {
        // The feature is checked before the permission: with neither present, the message is about
        // the missing camera.
        assertRefused(open("photo"), "This phone has no camera.")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        assertRefused(open("photo"), "Camera permission is denied.")
    }

    @Test
    fun showsTheModesHintAndShutter() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val photo = open("photo")
        assertEquals(app.getString(R.string.take_photo_hint), photo.findViewById<TextView>(R.id.camera_hint).text)
        assertEquals(View.VISIBLE, photo.findViewById<View>(R.id.shutter_button).visibility)
        // Barcode mode swaps the hint and hides the shutter.
        val scan = open("barcode")
        assertEquals(app.getString(R.string.point_at_code), scan.findViewById<TextView>(R.id.camera_hint).text)
        assertEquals(View.GONE, scan.findViewById<View>(R.id.shutter_button).visibility)
    }
}
