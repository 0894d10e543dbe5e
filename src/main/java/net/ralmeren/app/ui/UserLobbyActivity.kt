/*
 * Shows the lobby to a logged-in user whose host flag matches hostLobby, and keeps it in step with
 * RoomController by subscribing render for the activity's lifetime. Joining works only while the
 * state says the meeting is live. Recordings, password change and logout all go through
 * RoomController. Every way back to login, whether a failed check, an ended session or a logout,
 * goes through goLogin, which acts only once.
 */
package net.ralmeren.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import net.ralmeren.app.R
import net.ralmeren.app.RoomController
import net.ralmeren.app.RoomState
import net.ralmeren.app.databinding.ActivityHostLobbyBinding

/**
 * Lobby for non-host users: meeting status, recordings, password change and logout.
 */
open class UserLobbyActivity : AppCompatActivity() {
    /**
     * Uses the host lobby layout, which HostLobbyActivity shares.
     */
    protected lateinit var binding: ActivityHostLobbyBinding
    /** HostLobbyActivity shares this screen and turns this on. */
    protected open val hostLobby = false
    /**
     * Handle returned by RoomController.subscribe. It stays null if onCreate returned early, so
     * onDestroy then has nothing to undo.
     */
    private var unsub: (() -> Unit)? = null
    /**
     * Set by goLogin so that repeated calls, such as several render updates after the session
     * ends, start login only once.
     */
    private var left = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHostLobbyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A logged-out user, or a user whose host flag does not match this screen, is sent to
        // login before any listener or subscription is set up.
        if (!RoomController.loggedIn || RoomController.state.isHost != hostLobby) return goLogin()

        binding.startMeetingLabel.text = "Join Meeting"
        binding.joinLight.visibility = View.VISIBLE

        binding.startMeetingBtn.setOnClickListener {
            val state = RoomController.state
            if (!state.meetingLive) {
                Toast.makeText(this, "Waiting for host to start the meeting.", Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(this, UserRoomActivity::class.java))
            }
        }
        binding.resetPasswordBtn.setOnClickListener { changePassword() }
        binding.recordingsBtn.setOnClickListener {
            if (!RoomController.state.allowRecording) {
                Toast.makeText(this, "Recording is turned off.", Toast.LENGTH_SHORT).show()
            } else {
                RoomController.flushCapture()
                startActivity(Intent(this, RecordingsActivity::class.java))
            }
        }
        binding.logoutBtn.setOnClickListener { confirmLogout() }

        RoomController.setMeetingUi(false)
        unsub = RoomController.subscribe(::render)
    }

    override fun onResume() {
        super.onResume()
        // Called again on each return to the lobby, such as coming back from the room screen.
        RoomController.setMeetingUi(false)
    }

    protected open fun render(state: RoomState) {
        if (state.sessionEnded) return goLogin()
        binding.welcomeName.text = state.username.ifBlank { "User" }
        binding.recordingsBtn.visibility =
            if (state.allowRecording) View.VISIBLE else View.GONE

        binding.expiryText.text = expiryLine(state)

        val live = state.meetingLive
        // The button is disabled and unclickable while the meeting is not live; alpha stays at 1,
        // so it does not look faded.
        binding.startMeetingBtn.isEnabled = live
        binding.startMeetingBtn.isClickable = live
        binding.startMeetingBtn.alpha = 1f
        binding.joinLight.setImageResource(
            if (live) R.drawable.green_light else R.drawable.red_light
        )
    }

    private fun expiryLine(state: RoomState): String {
        val days = state.daysLeft
        val expiry = prettyExpiry(state.expiry)
        // Example: daysLeft 12 with a non-blank formatted expiry gives "Expires in 12 days  ·  "
        // followed by that expiry. With neither value, the room name is shown.
        return when {
            days != null && expiry.isNotBlank() -> "Expires in $days days  ·  $expiry"
            days != null -> "Expires in $days days"
            expiry.isNotBlank() -> "Expiry $expiry"
            else -> state.room
        }
    }

    private fun changePassword() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        val current = EditText(this).apply { hint = "Current password" }
        val fresh = EditText(this).apply { hint = "New password" }
        layout.addView(current); layout.addView(fresh)
        AlertDialog.Builder(this)
            .setTitle("Reset password")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                RoomController.changePassword(
                    current.text.toString(), fresh.text.toString()
                ) { err -> Toast.makeText(this, err ?: "Password updated", Toast.LENGTH_SHORT).show() }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("Log out")
            .setMessage("Do you want to log out?")
            .setPositiveButton("Log out") { _, _ ->
                RoomController.leave()
                goLogin()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun goLogin() {
        if (left) return
        left = true
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Removes the render subscription, so state updates stop reaching this destroyed activity.
        unsub?.invoke()
        super.onDestroy()
    }
}
