/*
 * Publishes an update manifest on the test server, opens the login screen and checks the update
 * dialog it brings up. A newer version downloads the APK and opens the installer. A forced one
 * hides Later and offers Retry after a failed download. The current version shows no dialog, while
 * the Play in-app check still starts and logs its failure once.
 */
package net.ralmeren.app.ui

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.io.File
import net.ralmeren.app.AppTest
import net.ralmeren.app.R
import net.ralmeren.app.readyPhone
import net.ralmeren.app.update.PlayInAppUpdater
import net.ralmeren.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateTest : AppTest() {
    private fun offer(code: Int, apk: String, force: Boolean = false): LoginActivity {
        // With code 120 the manifest offers versionName 1.120 and an APK URL on the test server.
        server.manifest.writeText("""{"versionName":"1.$code","versionCode":$code,"apkUrl":"${server.url}$apk","force":$force,"message":"Faster audio"}""")
        readyPhone()
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }
    private fun dialog(): Dialog {
        // The manifest is fetched in the background, so the dialog appears only later.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog()
    }
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun newerVersionDownloadsAndOpensTheInstaller() {
        val login = offer(120, "/app/ralmeren.apk")
        val d = dialog()
        // The installed version shows as v1.19, and code 119 counts as the same version in the
        // last test.
        assertEquals("v1.19  →  v1.120", d.text(R.id.updateVersion))
        assertEquals("Faster audio", d.text(R.id.updateMessage))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.updateLaterBtn).visibility)
        d.findViewById<View>(R.id.updateNowBtn).performClick()
        // peek waits without consuming the intent; nextStartedActivity then takes it.
        waitUntil { shadowOf(login).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(login).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is saved as update.apk in the cache, byte for byte as served, and handed to the
        // installer through the FileProvider's cache path.
        assertEquals("content://net.ralmeren.app.fileprovider/cache/update.apk", install.dataString)
        assertEquals(File("stubs/server/public/app/ralmeren.apk").readText(),
            File(RuntimeEnvironment.getApplication().cacheDir, "update.apk").readText())
        assertTrue(d.findViewById<android.widget.ProgressBar>(R.id.updateProgress).progress == 100)
    }

    @Test fun forcedUpdateHidesLaterAndAFailedDownloadOffersRetry() {
        offer(121, "/app/missing.apk", force = true)
        val d = dialog()
        assertEquals(View.GONE, d.findViewById<View>(R.id.updateLaterBtn).visibility)
        d.findViewById<View>(R.id.updateNowBtn).performClick()
        // The missing APK gives a 404, which the status shows, and the button turns into Retry.
        waitUntil { d.text(R.id.updateNowBtn) == "Retry" }
        assertTrue(d.text(R.id.updateStatus).contains("404"))
    }

    @Test fun sameVersionShowsNothingAndThePlayCheckIsStarted() {
        // reportOnce's window is process-wide: earlier tests' login screens must not hide this one's.
        (net.ralmeren.app.ErrorReporter::class.java.getDeclaredField("lastByTag").apply { isAccessible = true }
            .get(net.ralmeren.app.ErrorReporter) as MutableMap<*, *>).clear()
        offer(119, "/app/ralmeren.apk")
        // The manifest check and the Play check both answer in this time.
        Thread.sleep(1000)
        // Idling the main looper runs the results posted there before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        // A non-null manager field on PlayInAppUpdater shows that the Play check was started.
        val manager = PlayInAppUpdater::class.java.getDeclaredField("manager").apply { isAccessible = true }
        assertNotNull(manager.get(PlayInAppUpdater))
        // No Play Store here: the check fails with -9 and is recorded once.
        val entries = File(RuntimeEnvironment.getApplication().filesDir, "error_log.txt").readLines()
            .filter { it.contains("[play_update_check_failed]") }
        assertEquals(1, entries.size)
        assertTrue(entries[0], entries[0].contains("Error(-9)"))
    }
}
