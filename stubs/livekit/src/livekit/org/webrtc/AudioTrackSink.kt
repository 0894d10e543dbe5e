// Stand-in for the LiveKit Android client SDK's WebRTC audio sink (see stubs/livekit/README.md).
package livekit.org.webrtc

import java.nio.ByteBuffer

fun interface AudioTrackSink {
    fun onData(
        audioData: ByteBuffer, bitsPerSample: Int, sampleRate: Int, numberOfChannels: Int,
        numberOfFrames: Int, absoluteCaptureTimestampMs: Long
    )
}
