package net.ralmeren.app

/**
 * One user of the room. room_state fills the first eight fields; room_users, the host's user
 * list, fills password, online and device too.
 */
data class Participant(
    val id: String,
    val username: String,
    val party: String,
    val muted: Boolean,
    val speaking: Boolean,
    val audioOut: String,
    val live: Boolean,
    val flag: String,
    val password: String = "",
    val online: Boolean = false,
    val device: String = ""
)
