/*
 * These tests go through the bridge that pages call in AppSessionActivity, one method name and
 * JSON payload at a time: capabilities, the per-app key-value store, the per-app SQLite database,
 * notifications, camera capture, self-update and the battery exemption. ok and err assert the
 * reply's ok flag and return its value or error code. post and answer split the calls whose reply
 * waits on a permission dialog or another activity, which the tests settle by denying the request
 * or by handing back an activity result.
 */
package cloud.zalvimex.adapter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import cloud.zalvimex.adapter.camera.CameraCaptureActivity
import cloud.zalvimex.adapter.notify.Notifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AppTestRunner::class)
class BridgeTest {
    private fun ok(session: AppSessionActivity, method: String, payload: String = "{}") =
        call(session, method, payload).also { assertTrue(it.value.toString(), it.ok) }.value

    private fun err(session: AppSessionActivity, method: String, payload: String = "{}") =
        call(session, method, payload).also { assertFalse(it.ok) }.value.asJsonObject["code"].asString

    @Test
    fun capabilitiesCurrentAppAndClose() {
        val session = openSession("notes")
        val caps = ok(session, "capabilities").asJsonObject
        assertEquals("notes", caps["appId"].asString)
        assertEquals("1.0.1", caps["versionName"].asString)
        assertEquals(1, caps["versionCode"].asInt)
        assertEquals("""["mic","contacts","sms","calls"]""", caps["denied"].toString())
        assertEquals(
            """{"id":"notes","name":"Notes","url":"https://catalog.example/apps/notes/"}""",
            ok(session, "app.current").toString(),
        )
        // An unknown method gets an error reply instead of ending the session.
        assertEquals("unknown_method", err(session, "app.reboot"))
        assertTrue(ok(session, "app.close").asBoolean)
        assertTrue(session.isFinishing)
    }

    @Test
    fun storeKeepsEachAppsValuesApart() {
        val notes = openSession("notes")
        // Values keep their JSON shape, and keys come back in sorted order: a before b even though
        // b was set first.
        ok(notes, "store.set", """{"key":"b","value":{"n":1}}""")
        ok(notes, "store.set", """{"key":"a","value":"x"}""")
        assertEquals("""{"n":1}""", ok(notes, "store.get", """{"key":"b"}""").toString())
        assertEquals("""["a","b"]""", ok(notes, "store.keys").toString())
        ok(notes, "store.remove", """{"key":"a"}""")
        assertEquals("""["b"]""", ok(notes, "store.keys").toString())
        // Removing a key that is absent is an error, not a no-op.
        assertEquals("store_missing", err(notes, "store.remove", """{"key":"a"}"""))
        // A non-string key is bad_request, a set with no value is bad_store, and a payload that is
        // not a JSON object is bad_json.
        assertEquals("bad_request", err(notes, "store.get", """{"key":5}"""))
        assertEquals("bad_store", err(notes, "store.set", """{"key":"a"}"""))
        assertEquals("bad_json", err(notes, "store.get", "[1]"))

        val tasks = openSession("tasks")
        // tasks reads null for the key notes set, so each app id has its own store.
        assertTrue(ok(tasks, "store.get", """{"key":"b"}""").isJsonNull)
        ok(notes, "store.clear")
        assertEquals("[]", ok(notes, "store.keys").toString())
    }

    @Test
    fun databaseBindsTypedParamsKeepsTransactionsAcrossCallsAndIsPerApp() {
        val notes = openSession("notes")
        // CREATE TABLE is not one of the row-changing verbs, so rowsAffected is 0.
        assertEquals(0, ok(notes, "db.execute", """{"sql":"CREATE TABLE t (name TEXT, n INTEGER, r REAL, b INTEGER, z TEXT)"}""").asJsonObject["rowsAffected"].asInt)
        // The string "null" stays text, and JSON null binds as SQL NULL; read back, 7 and 2.5 keep
        // their values and true comes out of the INTEGER column as 1.
        val insert = """{"sql":"INSERT INTO t VALUES (?, ?, ?, ?, ?)","params":["null",7,2.5,true,null]}"""
        assertEquals(1, ok(notes, "db.execute", insert).asJsonObject["rowsAffected"].asInt)
        assertEquals(0, ok(notes, "db.execute", """{"sql":"CREATE INDEX i ON t (n)"}""").asJsonObject["rowsAffected"].asInt)
        val rows = ok(notes, "db.query", """{"sql":"SELECT name, n, r, b, z FROM t WHERE n = ?","params":[7]}""").asJsonObject
        assertEquals("""["name","n","r","b","z"]""", rows["columns"].toString())
        assertEquals("""[["null",7,2.5,1,null]]""", rows["rows"].toString())

        // BEGIN, the insert and ROLLBACK are separate bridge calls on one kept-open connection, so
        // the rolled-back row never appears and the DELETE in the second transaction counts only
        // the first row.
        ok(notes, "db.execute", """{"sql":"BEGIN"}""")
        ok(notes, "db.execute", insert)
        ok(notes, "db.execute", """{"sql":"ROLLBACK"}""")
        ok(notes, "db.execute", """{"sql":"BEGIN"}""")
        assertEquals(1, ok(notes, "db.execute", """{"sql":"DELETE FROM t"}""").asJsonObject["rowsAffected"].asInt)
        ok(notes, "db.execute", """{"sql":"COMMIT"}""")
        assertEquals("[]", ok(notes, "db.query", """{"sql":"SELECT * FROM t"}""").asJsonObject["rows"].toString())

        assertEquals("bad_sql", err(notes, "db.execute", """{"sql":"PRAGMA journal_mode"}"""))
        assertEquals("bad_sql", err(notes, "db.query", """{"sql":"SELECT 1; SELECT 2"}"""))
        assertEquals("bad_sql", err(notes, "db.query", """{"sql":"SELECT x'00'"}"""))
        // tasks has its own database with no table t, so the SQLite error comes back as
        // bridge_failed.
        assertEquals("bridge_failed", err(openSession("tasks"), "db.query", """{"sql":"SELECT * FROM t"}"""))
    }

    private fun deny(session: AppSessionActivity, permission: String) {
        // Checks that exactly this permission was the last one requested, then answers that
        // request as denied.
        val asked = shadowOf(session).lastRequestedPermission
        assertEquals(permission, asked.requestedPermissions.single())
        session.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    private fun value(reply: Reply) = reply.also { assertTrue(it.value.toString(), it.ok) }.value.asJsonObject

    private fun code(reply: Reply) = reply.also { assertFalse(it.ok) }.value.asJsonObject["code"].asString

    @Test
    fun notificationsAskForPermissionThenPostOnTheWebChannel() {
        val session = openSession("notes")
        // The reply waits on the permission dialog and arrives with state denied once the request
        // is refused.
        val asking = post(session, "notifications.permission")
        deny(session, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("denied", value(answer(session, asking))["state"].asString)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, the same method answers straight away.
        assertEquals("granted", ok(session, "notifications.permission").asJsonObject["state"].asString)
        // The title is trimmed, so " Saved " is posted as Saved on the web channel.
        assertTrue(ok(session, "notifications.show", """{"title":" Saved ","body":"Your note is safe.","tag":"n1"}""").asBoolean)
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals(Notifier.CHANNEL_WEB, posted.channelId)
        assertEquals("Saved", posted.extras.getString(android.app.Notification.EXTRA_TITLE))
        // A blank title and a non-string tag are both bad_notification.
        assertEquals("bad_notification", err(session, "notifications.show", """{"title":"  ","body":"x"}"""))
        assertEquals("bad_notification", err(session, "notifications.show", """{"title":"t","body":"x","tag":7}"""))
    }

    @Test
    fun cameraPhotoAndBarcodeComeBackFromTheCaptureScreen() {
        val session = openSession("notes")
        // Without the camera feature, camera.photo fails at once with camera_missing.
        assertEquals("camera_missing", err(session, "camera.photo"))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val refused = post(session, "camera.photo")
        deny(session, Manifest.permission.CAMERA)
        assertEquals("camera_denied", code(answer(session, refused)))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission granted, the call starts CameraCaptureActivity for a result in photo
        // mode, and a second camera call while that screen is open gets camera_busy.
        val photo = post(session, "camera.photo")
        val photoIntent = shadowOf(session).nextStartedActivityForResult.intent
        assertEquals(CameraCaptureActivity::class.java.name, photoIntent.component!!.className)
        assertEquals("photo", photoIntent.getStringExtra("mode"))
        assertEquals("camera_busy", err(session, "camera.barcode"))
        // The result's mime and base64 extras become the reply's value unchanged.
        shadowOf(session).receiveResult(photoIntent, Activity.RESULT_OK, Intent().putExtra("mime", "image/jpeg").putExtra("base64", "/9j/AA=="))
        assertEquals("""{"mime":"image/jpeg","base64":"/9j/AA=="}""", value(answer(session, photo)).toString())

        val scan = post(session, "camera.barcode")
        val scanIntent = shadowOf(session).nextStartedActivityForResult.intent
        assertEquals("barcode", scanIntent.getStringExtra("mode"))
        shadowOf(session).receiveResult(scanIntent, Activity.RESULT_OK, Intent().putExtra("text", "VYRM-42").putExtra("format", "qr"))
        assertEquals("""{"text":"VYRM-42","format":"qr"}""", value(answer(session, scan)).toString())

        // Closed on the capture screen itself: its own result reaches the page.
        val closed = post(session, "camera.barcode")
        val closedIntent = shadowOf(session).nextStartedActivityForResult.intent
        // The capture screen is built from the very intent the session started, and the result its
        // close button sets is passed back to the session as it is.
        val capture = Robolectric.buildActivity(CameraCaptureActivity::class.java, closedIntent).create().get()
        capture.findViewById<View>(R.id.close_camera_button).performClick()
        shadowOf(session).receiveResult(closedIntent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        val cancelled = answer(session, closed)
        // The cancelled reply carries both the camera_cancelled code and the screen's own message.
        assertEquals("camera_cancelled", code(cancelled))
        assertEquals("Camera was closed before it finished.", cancelled.value.asJsonObject["message"].asString)
    }

    @Test
    fun updateCheckAndInstallFromThePageKeepTheSignerCheck() {
        val session = openSession("notes")
        // update.check reports the served version 2 against the local 1.
        assertEquals(
            """{"updateAvailable":true,"versionCode":2,"versionName":"1.0.2","localVersionCode":1}""",
            ok(session, "update.check").toString(),
        )
        // update.install still runs the signer check, and the refused apk is deleted.
        assertEquals("bad_signature", err(session, "update.install"))
        assertFalse(File(app.paths.updateDir, "vyrm-adapter.apk").exists())
        offline { assertEquals("update_failed", err(session, "update.check")) }
    }

    @Test
    fun batteryExemptionIsAskedForOnlyWhenNotYetGiven() {
        val session = openSession("notes")
        // Not yet exempt, so the settings screen for this package is started and prompted is true.
        assertEquals("""{"ignoring":false,"prompted":true}""", ok(session, "battery.requestExemption").toString())
        val settings = shadowOf(session).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.action)
        assertEquals("package:cloud.zalvimex.adapter", settings.dataString)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the power manager reports the exemption, no screen is started and prompted is
        // false.
        assertEquals("""{"ignoring":true,"prompted":false}""", ok(session, "battery.requestExemption").toString())
        assertNull(shadowOf(session).nextStartedActivity)
    }
}
