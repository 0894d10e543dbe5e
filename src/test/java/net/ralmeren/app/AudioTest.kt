package net.ralmeren.app

import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

class AudioTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun recordings() = PttRecorder.dir(app).listFiles()!!.filter { it.name.matches(Regex("rec_.*\\.wav")) }
    private fun samples(f: File): List<Short> {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf(1, 16000), listOf(b.getShort(22).toInt(), b.getInt(24)))
        return (44 until f.length().toInt() step 2).map { b.getShort(it) }
    }

    private val reads = java.util.concurrent.atomic.AtomicInteger()

    /** The phone's microphone hears a steady 8000. */
    @Before fun microphone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                reads.incrementAndGet()
                for (i in offset until offset + size - 1 step 2) { data[i] = 0x40; data[i + 1] = 0x1F }
                return size
            }
        })
    }

    @Test fun hostMicIsRecordedAsWavAndUploaded() {
        assertEquals(null, signIn("host1", "hostpass"))
        RoomController.setMeetingUi(true)
        RoomController.startMeeting()
        waitUntil { RoomController.state.audioConnected }
        RoomController.toggleMic()
        waitUntil { reads.get() > 30 }
        RoomController.toggleMic()
        val wav = recordings().single()
        assertTrue(samples(wav).count { it == 8000.toShort() } > 1600)
        waitUntil { server.uploads.listFiles()?.singleOrNull()?.length() == wav.length() }
        assertArrayEquals(wav.readBytes(), server.uploads.listFiles()!![0].readBytes())
    }

    @Test fun userPushToTalkReleaseClosesTheFileFiveSecondsLater() {
        assertEquals(null, signIn("user1", "pass1"))
        Phone(server, "host1", "hostpass").use { host ->
            host.emit("start_meeting")
            waitUntil { RoomController.state.meetingLive }
            RoomController.setMeetingUi(true)
            RoomController.connectLive()
            waitUntil { RoomController.state.audioConnected }
            RoomController.userPtt(true)
            waitUntil { reads.get() > 20 }
            RoomController.userPtt(false)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
            assertTrue(recordings().isEmpty())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertTrue(samples(recordings().single()).contains(8000.toShort()))
        }
    }

    @Test fun missingAudioAddressAndFailedUploadAreShown() {
        server.close()
        server = StandIn(mapOf("LIVEKIT_URL" to ""))
        assertEquals(null, signIn("host1", "hostpass"))
        RoomController.setMeetingUi(true)
        RoomController.startMeeting()
        assertEquals("Audio is not configured.", RoomController.state.toast)

        RoomController.toggleMic()
        Thread.sleep(300)
        server.close()
        RoomController.toggleMic()
        waitUntil { RoomController.state.toast == "Could not upload recording." }

        // A restarted server no longer knows the upload token and answers 401.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300))
        server = StandIn()
        RoomController.toggleMic()
        Thread.sleep(300)
        RoomController.toggleMic()
        waitUntil { RoomController.state.toast == "Could not upload recording." }
    }

    @Test fun recorderMakesSixteenKilohertzMonoMixesClipsAndSkipsShortTakes() {
        fun pcm(frames: Int, vararg v: Short) = ByteBuffer.allocate(frames * v.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { repeat(frames) { v.forEach { s -> putShort(s) } }; flip() }
        fun take(feed: () -> Unit): List<Short> {
            PttRecorder.start(app)
            feed()
            Thread.sleep(300)
            return samples(PttRecorder.stop()!!).filter { it != 0.toShort() }
        }
        // 100 ms of 48 kHz stereo: 1600 samples of 16 kHz mono, the channels averaged.
        assertEquals(List(1600) { 2000.toShort() }, take { PttRecorder.feed("a", pcm(4800, 1000, 3000), 16, 48000, 2, 4800) })
        val floats = ByteBuffer.allocate(1600 * 4).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(1600) { putFloat(0.5f) }; flip() }
        assertEquals(List(1600) { 16383.toShort() }, take { PttRecorder.feed("b", floats, 32, 16000, 1, 1600) })
        // Two sources add up and clip.
        val mixed = take {
            PttRecorder.feed("a", pcm(1600, 30000), 16, 16000, 1, 1600)
            PttRecorder.feed("b", pcm(1600, 30000), 16, 16000, 1, 1600)
        }
        assertTrue(mixed.contains(32767.toShort()))
        // Under 100 ms gives no file.
        PttRecorder.start(app)
        assertNull(PttRecorder.stop())
        // Takes within one second each keep their own file.
        assertEquals(3, recordings().size)
    }

    @Test fun recorderKeepsRealTime() {
        PttRecorder.start(app)
        val t0 = System.nanoTime()
        Thread.sleep(8000)
        val elapsedMs = (System.nanoTime() - t0) / 1_000_000
        // 8 s of recording hold 8 s of samples, less at most the 20 ms tick still under way.
        assertTrue(samples(PttRecorder.stop()!!).size >= (elapsedMs - 20) * 16)
    }
}
