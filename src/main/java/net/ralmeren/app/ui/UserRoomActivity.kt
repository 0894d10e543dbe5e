package net.ralmeren.app.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import net.ralmeren.app.Participant
import net.ralmeren.app.R
import net.ralmeren.app.RoomController
import net.ralmeren.app.RoomState

/**
 * The meeting screen of a user: the host room's layout with the host-only controls hidden,
 * push-to-talk on the mic button while it is held, and pause/resume listening.
 */
class UserRoomActivity : HostRoomActivity() {
    override val hostRoom = false

    @SuppressLint("ClickableViewAccessibility")
    override fun setUpControls() {
        listOf(binding.muteAllBtn, binding.listenAllBtn, binding.logoutAllBtn, binding.addUserBtn,
            binding.endMeetingBtn, binding.headerRecBtn).forEach { it.visibility = View.GONE }
        binding.micBtn.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> RoomController.userPtt(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> RoomController.userPtt(false)
            }
            true
        }
        binding.headerActionBtn.setOnClickListener { RoomController.togglePause() }
    }

    override fun render(state: RoomState) {
        super.render(state)
        if (state.sessionEnded) return
        binding.headerActionBtn.setImageResource(if (state.audioPaused) R.drawable.ic_play else R.drawable.ic_pause)
        binding.headerActionBtn.contentDescription = if (state.audioPaused) "Resume" else "Pause"
    }

    /** Tiles are read only for users. */
    override fun onTile(p: Participant) {}
}
