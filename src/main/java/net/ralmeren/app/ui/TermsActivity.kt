/*
 * Shows the terms and records their acceptance as a boolean in private SharedPreferences.
 * isAccepted reads the same flag and returns false when nothing has been saved. Agreeing saves the
 * flag, then opens the welcome screen or login depending on WelcomeActivity.needsOnboard. Quitting
 * closes the task's activities instead.
 */
package net.ralmeren.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import net.ralmeren.app.R
import net.ralmeren.app.databinding.ActivityTermsBinding

/**
 * Terms acceptance screen.
 */
class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = ContextCompat.getColor(this, R.color.navy)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.navy)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        val b = ActivityTermsBinding.inflate(layoutInflater)
        setContentView(b.root)
        // finishAffinity finishes this activity and the ones below it in the task that share its
        // affinity.
        b.quitBtn.setOnClickListener { finishAffinity() }
        b.agreeBtn.setOnClickListener {
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // isAccepted sees true straight away.
            prefs(this).edit().putBoolean(KEY, true).apply()
            val next = if (WelcomeActivity.needsOnboard(this)) WelcomeActivity::class.java
            else LoginActivity::class.java
            startActivity(Intent(this, next))
            // Finishing removes the terms screen, so Back does not return to it.
            finish()
        }
    }

    companion object {
        private const val PREFS = "ra_terms"
        private const val KEY = "accepted"
        fun isAccepted(context: Context): Boolean = prefs(context).getBoolean(KEY, false)
        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
