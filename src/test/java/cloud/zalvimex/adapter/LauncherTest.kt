/*
 * Drives MainActivity under Robolectric and checks what the launcher shows: the catalog list with
 * icons, the offline and error states, launch links, and the battery and update buttons. Each test
 * builds a fresh activity with launch. It then polls with waitUntil, because loading runs on
 * background threads and its results are only seen after the main looper is idled. The serving and
 * offline helpers change the served file or the TLS socket factory only while their block runs.
 * Any check that needs that changed state must therefore happen inside the block.
 */
package cloud.zalvimex.adapter

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LauncherTest {
    /**
     * Sets the component on the given intent itself, so a link-only or extras-only intent still
     * reaches MainActivity; setup() drives the activity to resumed and visible before get()
     * returns it.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.list() = findViewById<ListView>(R.id.app_list)
    /**
     * The progress view turning GONE is the sign, used throughout, that a catalog load has ended,
     * whether it worked or failed.
     */
    private fun MainActivity.loaded() = findViewById<View>(R.id.progress).visibility == View.GONE

    /**
     * Passing no convertView makes the adapter inflate a new row on each call, so a row read after
     * a wait shows the adapter's current state.
     */
    private fun rowOf(launcher: MainActivity, position: Int): View =
        launcher.list().adapter.getView(position, null, launcher.list())

    @Test
    fun listsTheCatalogsAppsWithTheirIconsAndLoadsAgainOnRefresh() {
        // The tasks icon points at a different host from the one serving the catalog, so its row
        // is expected to end up on the icon error view while notes shows its icon.
        val catalog = catalogJson("notes", "tasks") { if (it == "notes") "https://catalog.example/icons/notes.png" else "https://nowhere.example/icons/tasks.png" }
        // The launcher is built and checked inside serving so that it reads this two-app catalog;
        // when the block returns, the original apps.json is back, which the refresh below relies
        // on.
        val launcher = serving("apps.json", catalog) {
            launch().also { launcher ->
                waitUntil { launcher.loaded() && launcher.list().count == 2 }
                val notes = rowOf(launcher, 0)
                // Icon loads finish asynchronously, so this waits for the failing icon to settle
                // before anything about either row is asserted.
                waitUntil { rowOf(launcher, 1).findViewById<View>(R.id.icon_error).visibility == View.VISIBLE }
                assertEquals("App notes", notes.findViewById<TextView>(R.id.app_name).text)
                assertEquals(View.VISIBLE, rowOf(launcher, 0).findViewById<View>(R.id.app_icon).visibility)
                assertEquals(View.GONE, rowOf(launcher, 0).findViewById<View>(R.id.icon_error).visibility)
                assertEquals(app.getString(R.string.pick_app), launcher.text(R.id.status))
            }
        }
        // The refresh runs after serving has restored the original apps.json, so the reload has to
        // pick up that file's names.
        launcher.findViewById<View>(R.id.refresh_button).performClick()
        waitUntil { launcher.loaded() }
        // The names come out as Notes and Tasks here, not App notes and App tasks, which shows the
        // list was rebuilt from the restored file rather than kept from the first load.
        assertEquals(listOf("Notes", "Tasks"), (0 until launcher.list().count).map { rowOf(launcher, it).findViewById<TextView>(R.id.app_name).text })
    }

    @Test
    fun showsTheSavedListOfflineAndTheLastBackgroundError() {
        // A saved catalog plus a recorded background error set up the offline case: the launcher
        // should fall back to the saved list and append the stored error after the download
        // failure.
        saveCatalog(catalogJson("notes"))
        StatusStore.recordError(app, "Refresh broke.")
        val launcher = offline { launch().also { waitUntil { it.loaded() } } }
        val status = launcher.text(R.id.status)
        // The status starts with the download failure, which carries the IOException message
        // thrown by offline's socket factory; the recorded error follows on its own line.
        assertTrue(status, status.startsWith("Offline. Could not download apps.json (Network is unreachable)."))
        assertTrue(status.endsWith("\nRefresh broke."))
        assertEquals(1, launcher.list().count)
    }

    @Test
    fun showsTheErrorWhenNothingCanBeShownAndNoAppsForAnEmptyCatalog() {
        // With no saved catalog and no network there is nothing to list, so the error view is
        // expected to be visible and to end by saying that no saved list exists.
        val failed = offline { launch().also { waitUntil { it.loaded() } } }
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.error).visibility)
        assertTrue(failed.text(R.id.error).endsWith("No saved app list is on this phone."))
        // An empty apps array is a valid catalog, so it is expected to show the no-apps status
        // rather than an error.
        val empty = serving("apps.json", """{"apps":[]}""") { launch().also { waitUntil { it.loaded() } } }
        assertEquals(app.getString(R.string.no_apps), empty.text(R.id.status))
    }

    @Test
    fun tappingAnAppOpensItsSession() {
        val launcher = launch()
        waitUntil { launcher.loaded() }
        // Position 1 is the second row; with the default served catalog that row is expected to be
        // tasks, which becomes the appId extra of the started session.
        launcher.list().performItemClick(null, 1, 1)
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(AppSessionActivity::class.java.name, started.component!!.className)
        assertEquals("tasks", started.getStringExtra("appId"))
    }

    @Test
    fun aVyrmLinkOrAppIdExtraOpensThatAppAtOnceAndABadOneShowsWhy() {
        val linked = launch(Intent(Intent.ACTION_VIEW, Uri.parse("vyrm://app/notes")))
        assertEquals("notes", shadowOf(linked).nextStartedActivity.getStringExtra("appId"))
        val extra = launch(Intent().putExtra("appId", " tasks "))
        assertEquals("tasks", shadowOf(extra).nextStartedActivity.getStringExtra("appId"))
        // An empty path shows its error without any wait; the id with capitals and an underscore
        // is checked only after loading finishes, and it starts no session.
        val empty = launch(Intent(Intent.ACTION_VIEW, Uri.parse("vyrm://app/")))
        assertEquals("The launch link is missing an app id.", empty.text(R.id.error))
        val bad = launch(Intent(Intent.ACTION_VIEW, Uri.parse("vyrm://app/Not_Ok")))
        waitUntil { bad.loaded() }
        assertEquals("App id must be lowercase letters, numbers, and hyphens.", bad.text(R.id.error))
        assertEquals(View.VISIBLE, bad.findViewById<View>(R.id.error).visibility)
        assertEquals(null, shadowOf(bad).nextStartedActivity)
    }

    @Test
    fun batteryButtonAsksForTheExemptionOnlyWhenNeeded() {
        val launcher = launch()
        // While the exemption is not granted, the click opens the system request screen for this
        // package and records that the user was asked.
        launcher.findViewById<View>(R.id.battery_button).performClick()
        val asked = shadowOf(launcher).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:cloud.zalvimex.adapter", asked.dataString)
        assertTrue(StatusStore.batteryAsked(app))

        // Once the shadow PowerManager reports the package as exempt, a second click only updates
        // the status and starts nothing.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        launcher.findViewById<View>(R.id.battery_button).performClick()
        assertEquals(app.getString(R.string.battery_already), launcher.text(R.id.status))
        assertEquals(null, shadowOf(launcher).nextStartedActivity)
    }

    @Test
    fun batteryButtonShowsAFailureWhenNoSettingsScreenAnswers() {
        // checkActivities(true) makes Robolectric refuse to start an activity that nothing
        // resolves, so the settings intent fails and the asked flag has to stay false.
        shadowOf(app).checkActivities(true)
        val launcher = launch()
        launcher.findViewById<View>(R.id.battery_button).performClick()
        assertEquals(app.getString(R.string.battery_failed), launcher.text(R.id.error))
        assertFalse(StatusStore.batteryAsked(app))
    }

    @Test
    fun updateButtonDownloadsTheNewerBuildThenRefusesItsUnknownSigner() {
        val launcher = launch()
        val button = launcher.findViewById<TextView>(R.id.update_button)
        button.performClick()
        assertEquals(app.getString(R.string.checking_update), launcher.text(R.id.status))
        // The button stays disabled while the check and download run; it is enabled again once
        // that background work has ended.
        waitUntil { button.isEnabled }
        assertEquals("Version 1.0.2 is downloaded and checked.", launcher.text(R.id.status))
        assertEquals(app.getString(R.string.install_update), button.text.toString())
        // A new launcher finds the waiting update and offers it again.
        val again = launch()
        val offered = again.findViewById<TextView>(R.id.update_button)
        waitUntil { offered.text.toString() == app.getString(R.string.install_update) }

        // The downloaded build is refused because its signer is unknown; the refused file is then
        // removed from the update folder and the button goes back to checking.
        offered.performClick()
        waitUntil { offered.isEnabled }
        assertTrue(again.text(R.id.error), again.text(R.id.error).endsWith("It was not installed."))
        assertFalse(java.io.File(app.paths.updateDir, "vyrm-adapter.apk").exists())
        assertEquals(app.getString(R.string.check_update), offered.text.toString())
    }

    @Test
    fun updateButtonSaysUpToDateWhenNothingNewerIsPublished() {
        val launcher = launch()
        // versionCode 1 is not newer than the running build, so the check is expected to end with
        // the up-to-date status; the other fields only need to be well-formed enough to parse.
        val current = """{"versionCode":1,"versionName":"1.0.1","sha256":"${"0".repeat(64)}","size":1}"""
        serving("download/version.json", current) {
            launcher.findViewById<View>(R.id.update_button).performClick()
            waitUntil { launcher.findViewById<View>(R.id.update_button).isEnabled }
        }
        assertEquals(app.getString(R.string.up_to_date), launcher.text(R.id.status))
    }
}
