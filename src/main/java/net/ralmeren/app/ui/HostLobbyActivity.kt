package net.ralmeren.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import net.ralmeren.app.RoomState

/**
 * The host's lobby: the user lobby's screen, recordings, password change and logout, with Start
 * Meeting opening the host room whether or not a meeting is live.
 */
class HostLobbyActivity : UserLobbyActivity() {
    override val hostLobby = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user lobby has already sent a non-host or signed-out phone to login.
        if (isFinishing) return
        binding.startMeetingLabel.text = "Start Meeting"
        binding.joinLight.visibility = View.GONE
        binding.startMeetingBtn.setOnClickListener {
            startActivity(Intent(this, HostRoomActivity::class.java))
        }
    }

    override fun render(state: RoomState) {
        super.render(state)
        if (state.sessionEnded) return
        binding.startMeetingBtn.isEnabled = true
        binding.startMeetingBtn.isClickable = true
    }
}
