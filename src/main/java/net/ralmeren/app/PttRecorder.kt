package net.ralmeren.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object PttRecorder {
    private const val OUT_RATE = 16000
    private const val FRAME = 320            // 20ms per mix tick
    private const val MIN_SAMPLES = 1600     // 100ms — skip near-empty files
    // 가드레일: 8분 × 16kHz. 넘으면 그 자리에서 파일을 닫고 onFull 콜백.
    private const val MAX_SAMPLES = OUT_RATE * 480

    // 소스별 링 버퍼 (16kHz mono). 가득 차면 가장 오래된 샘플부터 덮어씀.
    private class Ring {
        /**
         * Holds 16000 samples, one second at 16 kHz. A source that feeds faster than the mixer
         * drains loses its oldest audio.
         */
        private val buf = ShortArray(OUT_RATE)  // 1초 capacity
        private var r = 0
        private var w = 0
        private var n = 0

        @Synchronized
        fun write(src: ShortArray) {
            for (s in src) {
                // When the ring is full, advancing the read index drops the oldest sample, so a
                // write always succeeds.
                if (n >= buf.size) { r = (r + 1) % buf.size; n-- }
                buf[w] = s; w = (w + 1) % buf.size; n++
            }
        }

        @Synchronized
        fun read(dst: ShortArray): Int {
            // Returns fewer than dst.size samples when underfed. The caller treats the rest as
            // silence.
            val k = minOf(dst.size, n)
            for (i in 0 until k) { dst[i] = buf[r]; r = (r + 1) % buf.size }
            n -= k
            return k
        }
    }

    private val rings = ConcurrentHashMap<String, Ring>()
    private val capturing = AtomicBoolean(false)
    // pcm/samples/file은 mixLoop·stop()·checkpoint() 등 여러 스레드에서 다루므로
    // 전부 이 lock 안에서만 접근.
    private val lock = Any()
    private var pcm = ByteArrayOutputStream() // 16kHz mono s16le
    private var samples = 0
    private var file: File? = null
    private var onFull: ((File) -> Unit)? = null
    private var mixer: Thread? = null

    fun dir(context: Context): File = File(context.filesDir, "recordings").apply { mkdirs() }

    // 20ms 단위 가산 mix + 클리핑.
    private fun mixLoop() {
        // mix 버퍼들 재사용
        val inBuf = ShortArray(FRAME)
        // Summed in Int so loud sources can't wrap before clipping: two sources at 30000 give
        // 60000, which is clipped to 32767.
        val mix = IntArray(FRAME)
        val outShorts = ShortArray(FRAME)
        val outBytes = ByteArray(FRAME * 2)
        val outByteBuf = ByteBuffer.wrap(outBytes).order(ByteOrder.LITTLE_ENDIAN)
        var next = System.nanoTime()
        while (capturing.get()) {
            mix.fill(0)
            rings.values.forEach { ring ->
                val read = ring.read(inBuf)
                // Slots beyond read stay zero, so a short source adds silence to the end of the
                // frame.
                for (i in 0 until read) mix[i] += inBuf[i]
            }
            for (i in 0 until FRAME) outShorts[i] = mix[i].coerceIn(-32768, 32767).toShort()
            // A fresh short view starts at position 0 each tick and writes through into outBytes.
            outByteBuf.asShortBuffer().put(outShorts) // 엔디안 보존 (LE 고정)
            var hitMax = false
            synchronized(lock) {
                pcm.write(outBytes)
                samples += FRAME
                hitMax = samples >= MAX_SAMPLES
            }
            // flushFile takes lock itself, so it is called only after the synchronized block has
            // ended.
            if (hitMax) {
                val out = flushFile()
                if (out != null) onFull?.invoke(out)
            }
            // Sleeps until the next 20 ms mark, not 20 ms after the work, so the mix keeps real time.
            next += 20_000_000L
            try { Thread.sleep(maxOf(0L, (next - System.nanoTime()) / 1_000_000)) } catch (_: InterruptedException) { break }
        }
    }

    // data=s16le 인터리브 또는 f32le 인터리브.
    fun feed(id: String, data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int) {
        if (!capturing.get() || sampleRate <= 0 || channels <= 0 || frames <= 0) return
        // Copies through a duplicate so the caller's buffer position and limit stay unchanged.
        val bytes = ByteArray(data.remaining()).also { data.duplicate().get(it) }
        val pcm16: ShortArray = when (bitsPerSample) {
            16 -> ShortArray(bytes.size / 2).also { dst ->
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(dst)
            }
            32 -> {
                val fb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                // Floats are clamped to [-1, 1] first, so 0.5 becomes 16383.
                ShortArray(bytes.size / 4) { (fb.float.coerceIn(-1f, 1f) * 32767f).toInt().toShort() }
            }
            else -> return // 16/32bit만 지원
        }
        // 채널 평균으로 모노화 + 최근접 리샘플
        val mono = toMono16k(pcm16, sampleRate, channels)
        if (mono.isEmpty()) return
        rings.getOrPut(id) { Ring() }.write(mono)
    }

    private fun toMono16k(samples: ShortArray, rate: Int, channels: Int): ShortArray {
        val mono = if (channels > 1) {
            // A stereo pair (1000, -3000) averages to -1000.
            ShortArray(samples.size / channels) { i ->
                var sum = 0
                for (c in 0 until channels) { val idx = i * channels + c; if (idx < samples.size) sum += samples[idx] }
                (sum / channels).toShort()
            }
        } else samples
        if (rate == OUT_RATE) return mono
        val outRate = OUT_RATE.toLong()
        val outLen = (mono.size * outRate / rate).toInt().coerceAtLeast(1)
        // Picks the nearest sample: from 48 kHz, 960 samples become 320, read from indices 0, 3, 6
        // and so on.
        return ShortArray(outLen) { i -> mono[(i * rate.toLong() / outRate).toInt().coerceIn(0, mono.lastIndex)] }
    }

    @Synchronized
    fun start(context: Context, onFull: ((File) -> Unit)? = null): Boolean {
        if (capturing.get()) return true
        synchronized(lock) {
            if (capturing.get()) return true // lock 대기 중 다른 쓰레드가 먼저 시작했을 수 있음
            this.onFull = onFull
            pcm.reset(); samples = 0
            rings.clear()
            file = File(dir(context), "rec_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.wav")
            // Set before the thread starts, otherwise mixLoop would see false and exit at once.
            capturing.set(true)
            mixer = Thread(::mixLoop, "ra-mix").apply { isDaemon = true; start() }
        }
        return true
    }

    // 녹화를 멈추고 남은 pcm을 파일로 닫아 돌려준다 (너무 짧으면 null).
    // start waits for a running stop, so a new take never loses its mixer or file to it.
    @Synchronized
    fun stop(): File? {
        // getAndSet lets only one concurrent caller past this point.
        if (!capturing.getAndSet(false)) return null
        // Waits at most 400 ms for the current tick to finish before the final flush.
        try { mixer?.join(400) } catch (_: InterruptedException) {}
        mixer = null
        rings.clear()
        val f = flushFile()
        onFull = null
        return f
    }

    // 녹화를 멈추지 않은 채 지금까지의 pcm 분량만 파일로 닫고 새 파일로 넘어간다.
    fun checkpoint(): File? {
        if (!capturing.get()) return null
        return flushFile()
    }

    // pcm 버퍼를 현재 file에 쓰고, 이후 분량은 같은 디렉토리의 새 파일로 이어 받는다.
    // 버퍼 스왑은 lock 안에서, 디스크 쓰기는 lock 밖에서.
    private fun flushFile(): File? {
        val closed: File
        val bytes: ByteArray
        synchronized(lock) {
            val out = file ?: return null
            bytes = pcm.toByteArray()
            pcm.reset(); samples = 0
            file = File(out.parentFile, "rec_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.wav")
            closed = out
        }
        // Under 100 ms (3200 bytes) nothing is written, but the buffered audio is still dropped
        // and the file name rotated.
        if (bytes.size < MIN_SAMPLES * 2) return null
        writeWav(closed, bytes, OUT_RATE)
        // 44 bytes is the header alone, so a returned file always holds some sample data.
        return if (closed.exists() && closed.length() > 44) closed else null
    }

    private fun writeWav(out: File, pcm: ByteArray, rate: Int) {
        val hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        hdr.put("RIFF".toByteArray()); hdr.putInt(36 + pcm.size); hdr.put("WAVE".toByteArray())
        hdr.put("fmt ".toByteArray()); hdr.putInt(16); hdr.putShort(1); hdr.putShort(1)
        // Byte rate is 16000 * 4 / 2 = 32000, the rate times the 2-byte block align of mono
        // 16-bit.
        hdr.putInt(rate); hdr.putInt(rate * 4 / 2); hdr.putShort(2); hdr.putShort(16)
        hdr.put("data".toByteArray()); hdr.putInt(pcm.size)
        FileOutputStream(out).use { it.write(hdr.array()); it.write(pcm) }
    }
}
