// Stand-in for the LiveKit Android client SDK: audio tracks. The local microphone track reads
// 16-bit PCM from android.media.AudioRecord and hands it to its sinks (see stubs/livekit/README.md).
package io.livekit.android.room.track

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.AudioTrackSink

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

abstract class AudioTrack(name: String) : Track(name) {
    protected val sinks = CopyOnWriteArrayList<AudioTrackSink>()
    open fun addSink(sink: AudioTrackSink) { sinks.addIfAbsent(sink) }
    open fun removeSink(sink: AudioTrackSink) { sinks.remove(sink) }
}

/**
 * In this stub no audio ever reaches a RemoteAudioTrack's sinks, unlike the SDK, where a
 * subscribed remote track delivers its decoded audio to them.
 */
class RemoteAudioTrack(name: String) : AudioTrack(name)

class LocalTrackPublication(val track: Track?)

class LocalAudioTrack internal constructor(name: String) : AudioTrack(name) {
    @Volatile
    private var reader: Thread? = null

    internal fun start() {
        if (reader != null) return
        // Set before it starts: capture() runs only while it is the current reader.
        val t = Thread(::capture, "livekit-mic").apply { isDaemon = true }
        reader = t
        t.start()
    }

    internal fun stop() {
        val t = reader ?: return
        reader = null
        t.interrupt()
        try { t.join(500) } catch (_: InterruptedException) {}
    }

    /**
     * This stub reads the microphone itself through AudioRecord, 480 frames per 10 ms at 48 kHz,
     * paced by sleeping, instead of through the SDK's WebRTC audio engine.
     */
    private fun capture() {
        val frames = RATE / 100 // 10 ms reads
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, frames * 2 * 4)
        )
        val buf = ByteArray(frames * 2)
        val t0 = System.nanoTime()
        var sent = 0L
        try {
            rec.startRecording()
            while (reader === Thread.currentThread()) {
                val n = rec.read(buf, 0, buf.size)
                if (n > 0) {
                    val out = ByteBuffer.allocateDirect(n).order(ByteOrder.LITTLE_ENDIAN)
                    out.put(buf, 0, n).flip()
                    sinks.forEach { it.onData(out.duplicate(), 16, RATE, 1, n / 2, System.currentTimeMillis()) }
                    sent += n / 2
                }
                // A device's read blocks until its frames exist; keep the same pace.
                val ahead = sent * 1000 / RATE - (System.nanoTime() - t0) / 1_000_000
                Thread.sleep(if (n > 0) ahead.coerceAtLeast(0) else 10)
            }
        } catch (_: InterruptedException) {
        } finally {
            try { rec.stop() } catch (_: IllegalStateException) {}
            rec.release()
        }
    }

    private companion object { const val RATE = 48000 }
}
