// Stand-in for the LiveKit Android client SDK: a room that checks the url and token it is given and
// runs the local microphone track. It reaches no media server, so no remote track arrives
// (see stubs/livekit/README.md).
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class Room internal constructor(@Suppress("unused") private val context: Context) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }
    val localParticipant = LocalParticipant()

    suspend fun connect(url: String, token: String) {
        if (!url.startsWith("ws://") && !url.startsWith("wss://")) {
            throw IllegalArgumentException("Invalid LiveKit url: $url")
        }
        if (token.isBlank()) throw IllegalArgumentException("Missing LiveKit token")
        state = State.CONNECTED
    }

    fun disconnect() {
        localParticipant.release()
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        flow.tryEmit(RoomEvent.Disconnected(this, null))
    }
}
