package net.ralmeren.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import java.time.Duration
import net.ralmeren.app.ui.LoginActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not a test of its own: surefire runs it only when named): the app
 * opened from its launcher under Robolectric against the stand-in server, signing in with -Duser
 * and -Dpass, printing what each screen shows.
 */
class StartApp : AppTest() {
    @Test fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        println("Stand-in server: ${server.url}")
        var screen: Activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        screen = follow(screen)
        show(screen)
        screen.findViewById<View>(R.id.agreeBtn).performClick()
        screen = follow(screen)
        show(screen)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.findViewById<CheckBox>(R.id.agreeBox).isChecked = true
        screen.findViewById<View>(R.id.continueBtn).performClick()
        screen = follow(screen)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        screen.findViewById<TextView>(R.id.usernameInput).text = System.getProperty("user", "host1")
        screen.findViewById<TextView>(R.id.passwordInput).text = System.getProperty("pass", "hostpass")
        show(screen)
        screen.findViewById<View>(R.id.loginButton).performClick()
        waitUntil { nextStarted(screen) != null || screen.findViewById<TextView>(R.id.errorText).text.isNotEmpty() }
        if (nextStarted(screen) == null) return show(screen)
        screen = follow(screen)
        waitUntil { true }
        show(screen)
    }

    @Suppress("UNCHECKED_CAST")
    private fun follow(from: Activity): Activity {
        val next = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
    }

    private fun show(screen: Activity) {
        println("\n== ${screen.javaClass.simpleName}")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println("  " + v.text.toString().replace("\n", "\n  "))
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(screen.window.decorView)
    }
}
