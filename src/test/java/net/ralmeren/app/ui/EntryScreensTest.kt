package net.ralmeren.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import java.time.Duration
import net.ralmeren.app.AppTest
import net.ralmeren.app.R
import net.ralmeren.app.RoomController
import net.ralmeren.app.nextStarted
import net.ralmeren.app.readyPhone
import net.ralmeren.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class EntryScreensTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun firstStartShowsTermsAgreeLeadsOnQuitCloses() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(TermsActivity::class.java.name, nextStarted(login))
        assertTrue(login.isFinishing)

        val terms = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        terms.findViewById<View>(R.id.agreeBtn).performClick()
        assertTrue(TermsActivity.isAccepted(app))
        assertEquals(WelcomeActivity::class.java.name, nextStarted(terms))

        app.getSharedPreferences("ra_onboard", 0).edit().putBoolean("done", true).commit()
        val again = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        again.findViewById<View>(R.id.agreeBtn).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(again))

        val quit = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        quit.findViewById<View>(R.id.quitBtn).performClick()
        assertTrue(quit.isFinishing)
    }

    @Test fun onboardingAsksPermissionsNeedsAgreementThenOpensLogin() {
        app.getSharedPreferences("ra_terms", 0).edit().putBoolean("accepted", true).commit()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals("• Microphone\n• Nearby Devices\n• Notifications",
            welcome.findViewById<TextView>(R.id.permList).text.toString())
        val asked = shadowOf(welcome).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        // Denied for good: the settings hint shows.
        welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.settingsHint).visibility)
        assertEquals(welcome.getString(R.string.welcome_open_settings), welcome.findViewById<TextView>(R.id.allowBtn).text)

        // The terms words open the server's page.
        val text = welcome.findViewById<TextView>(R.id.agreeText).text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).first().onClick(welcome.findViewById(R.id.agreeText))
        val page = shadowOf(welcome).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("${server.url}/terms.html", page.dataString)

        welcome.findViewById<View>(R.id.continueBtn).performClick()
        assertEquals(welcome.getString(R.string.welcome_need_agree), ShadowToast.getTextOfLatestToast())
        assertFalse(welcome.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        welcome.findViewById<CheckBox>(R.id.agreeBox).isChecked = true
        welcome.findViewById<View>(R.id.continueBtn).performClick()
        assertFalse(WelcomeActivity.needsOnboard(app))
        assertEquals(LoginActivity::class.java.name, nextStarted(welcome))
    }

    @Test fun signInChecksFormAndOpensTheLobbyThenResumes() {
        app.getSharedPreferences("ra_terms", 0).edit().putBoolean("accepted", true).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The splash trace played again during its fade stays on screen.
        val trace = login.findViewById<SplashTraceView>(R.id.splashTrace)
        trace.hide(); trace.play()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.VISIBLE, trace.visibility)
        val error = login.findViewById<TextView>(R.id.errorText)
        val button = login.findViewById<View>(R.id.loginButton)
        button.performClick()
        assertEquals("Enter username.", error.text.toString())

        login.findViewById<TextView>(R.id.usernameInput).text = "host1"
        button.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(login).lastRequestedPermission.requestedPermissions[0])
        assertEquals(login.getString(R.string.mic_required), error.text.toString())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        login.findViewById<TextView>(R.id.passwordInput).text = "wrong"
        button.performClick()
        waitUntil { error.text.toString() == "Wrong username or password." }

        login.findViewById<TextView>(R.id.passwordInput).text = "hostpass"
        button.performClick()
        waitUntil { nextStarted(login) == HostLobbyActivity::class.java.name }

        // The next start signs in again from the saved login.
        RoomController.park()
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil { nextStarted(next) == HostLobbyActivity::class.java.name }
    }

    @Test fun autofilledFormSignsInByItself() {
        readyPhone()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.usernameInput).text = "user1"
        login.findViewById<TextView>(R.id.passwordInput).text = "pass1"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { nextStarted(login) == UserLobbyActivity::class.java.name }
    }
}
