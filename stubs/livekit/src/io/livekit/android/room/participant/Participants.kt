// Stand-in for the LiveKit Android client SDK: participants (see stubs/livekit/README.md).
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track

open class Participant(val identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)
}

class RemoteParticipant(identity: Identity?) : Participant(identity)

class LocalParticipant internal constructor() : Participant(Identity("local")) {
    private var mic: LocalTrackPublication? = null

    /** Turning the microphone off stops the capture and keeps the track for the next turn on. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (enabled) {
            val pub = mic ?: LocalTrackPublication(LocalAudioTrack("microphone")).also { mic = it }
            (pub.track as LocalAudioTrack).start()
        } else {
            (mic?.track as? LocalAudioTrack)?.stop()
        }
        return true
    }

    fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        if (source == Track.Source.MICROPHONE) mic else null

    internal fun release() {
        (mic?.track as? LocalAudioTrack)?.stop()
        mic = null
    }
}
