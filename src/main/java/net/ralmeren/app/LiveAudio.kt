package net.ralmeren.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrackSink

/**
 * The live audio room (LiveKit): link status, microphone, speaker or earpiece, and every audio
 * buffer heard, each remote track and the local microphone, handed to PttRecorder.
 */
class LiveAudio(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var room: Room? = null
    private var events: Job? = null
    private var onLink: ((String) -> Unit)? = null
    private var micSinked: LocalAudioTrack? = null

    val connected: Boolean get() = room?.state == Room.State.CONNECTED

    fun setOnLink(listener: (String) -> Unit) { onLink = listener }

    /** Joins the room at url with token; throws when that fails. */
    suspend fun connect(url: String, token: String) {
        if (connected) return
        val r = room ?: LiveKit.create(context.applicationContext).also { room = it }
        events?.cancel()
        events = scope.launch {
            r.events.collect { e ->
                when (e) {
                    is RoomEvent.Reconnecting -> onLink?.invoke("reconnecting")
                    is RoomEvent.Reconnected -> onLink?.invoke("connected")
                    is RoomEvent.Disconnected -> onLink?.invoke("disconnected")
                    is RoomEvent.TrackSubscribed -> (e.track as? RemoteAudioTrack)
                        ?.addSink(sink(e.participant.identity?.value ?: e.track.name))
                    else -> {}
                }
            }
        }
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        try {
            r.connect(url, token)
        } catch (e: Exception) {
            events?.cancel(); room = null
            throw e
        }
        onLink?.invoke("connected")
    }

    suspend fun setMic(on: Boolean) {
        val r = room ?: return
        r.localParticipant.setMicrophoneEnabled(on)
        val track = r.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
        if (on && track != null && track !== micSinked) {
            track.addSink(sink("local"))
            micSinked = track
        }
    }

    /** Speaker or earpiece, through AudioManager in communication mode. */
    fun setSpeaker(on: Boolean) {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            val device = audioManager.availableCommunicationDevices.firstOrNull { it.type == type }
            if (device != null && audioManager.setCommunicationDevice(device)) return
        }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = on
    }

    suspend fun disconnect() {
        val r = room ?: return
        room = null
        events?.cancel(); events = null
        micSinked = null
        r.disconnect()
        onLink?.invoke("disconnected")
    }

    private fun sink(id: String) = AudioTrackSink { data, bits, rate, channels, frames, _ ->
        PttRecorder.feed(id, data, bits, rate, channels, frames)
    }
}
