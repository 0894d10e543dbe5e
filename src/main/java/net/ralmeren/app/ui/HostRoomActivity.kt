package net.ralmeren.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import net.ralmeren.app.Participant
import net.ralmeren.app.R
import net.ralmeren.app.RoomController
import net.ralmeren.app.RoomState
import net.ralmeren.app.databinding.ActivityHostRoomBinding

/**
 * The meeting screen of the host: participant tiles, mic, speaker and the host's room controls.
 * UserRoomActivity shares this screen with the host-only controls hidden.
 */
open class HostRoomActivity : AppCompatActivity() {
    protected lateinit var binding: ActivityHostRoomBinding
    protected open val hostRoom = true
    private val tiles = TileAdapter { onTile(it) }
    private var unsub: (() -> Unit)? = null
    private var left = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHostRoomBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (!RoomController.loggedIn || RoomController.state.isHost != hostRoom) return goLogin()

        binding.userGrid.layoutManager = GridLayoutManager(this, 3)
        binding.userGrid.adapter = tiles
        binding.backBtn.setOnClickListener { finish() }
        binding.speakerBtn.setOnClickListener { RoomController.toggleSpeaker() }
        binding.headerRecBtn.setOnClickListener {
            RoomController.flushCapture()
            startActivity(Intent(this, RecordingsActivity::class.java))
        }
        setUpControls()

        RoomController.setMeetingUi(true)
        val state = RoomController.state
        if (hostRoom && !state.meetingLive) RoomController.startMeeting()
        else if (state.meetingLive && !state.audioConnected && !state.joining) RoomController.connectLive()
        unsub = RoomController.subscribe(::render)
    }

    /** The host's controls; the user room replaces them. */
    protected open fun setUpControls() {
        binding.micBtn.setOnClickListener { RoomController.toggleMic() }
        binding.muteAllBtn.setOnClickListener { RoomController.toggleMuteAll() }
        binding.listenAllBtn.setOnClickListener { RoomController.listenAll() }
        binding.logoutAllBtn.setOnClickListener { RoomController.logoutAll() }
        binding.endMeetingBtn.setOnClickListener { RoomController.endMeeting(); finish() }
        binding.addUserBtn.setOnClickListener { addUser() }
        binding.headerActionBtn.setOnClickListener { showUsers() }
    }

    override fun onResume() {
        super.onResume()
        if (!left) RoomController.refreshAudio()
    }

    protected open fun render(state: RoomState) {
        if (state.sessionEnded) return goLogin()
        tiles.partyOnly = state.partyOnly
        tiles.submit(state.participants)
        binding.participantsLabel.text = "Participants (${state.participants.size})"
        binding.emptyText.visibility = if (state.participants.isEmpty()) View.VISIBLE else View.GONE
        binding.expiryText.text = prettyExpiry(state.expiry).ifBlank { state.room }
        binding.daysLeftText.text = state.daysLeft?.let { "$it days left" } ?: ""
        binding.joinOverlay.visibility = if (state.joining || state.reconnecting) View.VISIBLE else View.GONE
        binding.overlayTitle.text = if (state.reconnecting) "Reconnecting…" else "Joining audio…"
        binding.overlaySub.text = state.room
        binding.toastText.text = state.toast.orEmpty()
        binding.toastText.visibility = if (state.toast != null) View.VISIBLE else View.GONE
        binding.micInner.setBackgroundColor(getColor(if (state.micLive) R.color.mic_on else R.color.mic_off))
        binding.speakerBtn.setImageResource(if (state.speakerOn) R.drawable.ic_speaker_on else R.drawable.ic_speaker_off)
        val allMuted = state.participants.isNotEmpty() && state.participants.all { it.muted }
        binding.muteAllBtn.text = if (allMuted) "Unmute all" else "Mute all"
    }

    /** A tile's actions: mute or unmute that user, or turn their speaker on. */
    protected open fun onTile(p: Participant) {
        AlertDialog.Builder(this)
            .setTitle(p.username)
            .setItems(arrayOf(if (p.muted) "Unmute" else "Mute", "Speaker on")) { _, which ->
                if (which == 0) RoomController.setUserMute(p.id, !p.muted) else RoomController.listenUser(p.id)
            }
            .show()
    }

    private fun addUser() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        val name = EditText(this).apply { hint = "Username" }
        val password = EditText(this).apply { hint = "Password" }
        val party = EditText(this).apply { hint = "Party" }
        layout.addView(name); layout.addView(password); layout.addView(party)
        AlertDialog.Builder(this)
            .setTitle("Add user")
            .setView(layout)
            .setPositiveButton("Add") { _, _ ->
                RoomController.createUser(
                    name.text.toString().trim(), password.text.toString(), party.text.toString().trim()
                ) { err -> Toast.makeText(this, err ?: "User added", Toast.LENGTH_SHORT).show() }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** The room's users; choosing one allows that user to sign in from a new phone. */
    private fun showUsers() {
        RoomController.listRoomUsers { users ->
            if (isFinishing || isDestroyed) return@listRoomUsers
            val rows = users.map { u ->
                "${u.username} (${u.party}) · ${if (u.online) "online" else "offline"}" +
                    (if (u.device.isNotBlank()) " · ${u.device}" else "") + (if (u.flag.isNotBlank()) " · ${u.flag}" else "")
            }
            AlertDialog.Builder(this)
                .setTitle("Room users")
                .setItems(rows.toTypedArray()) { _, which -> allowNewPhone(users[which]) }
                .setNegativeButton("Close", null)
                .show()
        }
    }

    private fun allowNewPhone(user: Participant) {
        AlertDialog.Builder(this)
            .setTitle(user.username)
            .setMessage("Allow this user to sign in from a new phone?")
            .setPositiveButton("Allow") { _, _ ->
                RoomController.allowNewPhone(user.id) { err ->
                    Toast.makeText(this, err ?: "New phone allowed", Toast.LENGTH_SHORT).show()
                }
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
        unsub?.invoke()
        if (isFinishing && !left) RoomController.setMeetingUi(false)
        if (unsub != null) RoomController.restoreCallAudio()
        super.onDestroy()
    }
}
