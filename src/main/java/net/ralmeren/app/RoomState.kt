/*
 * Holds one immutable snapshot of a room session's connection, audio, host and participant flags,
 * each with a default.
 */
package net.ralmeren.app

/**
 * The no-argument instance is disconnected and not host, with speakerOn, allowRecording and
 * partyOnly true; daysLeft and toast default to null, and the data class copy changes single
 * fields.
 */
data class RoomState(
    val connected: Boolean = false,
    val joining: Boolean = false,
    val audioConnected: Boolean = false,
    val reconnecting: Boolean = false,
    val isHost: Boolean = false,
    val username: String = "",
    val party: String = "",
    val agentName: String = "",
    val room: String = "",
    val helpline: String = "",
    val message: String = "",
    val expiry: String = "",
    val daysLeft: Int? = null,
    val allowRecording: Boolean = true,
    val partyOnly: Boolean = true,
    val hostMuted: Boolean = false,
    val meetingLive: Boolean = false,
    val hostOnline: Boolean = false,
    val micLive: Boolean = false,
    val pttActive: Boolean = false,
    val speakerOn: Boolean = true,
    val audioPaused: Boolean = false,
    val participants: List<Participant> = emptyList(),
    val toast: String? = null,
    val sessionEnded: Boolean = false
)
