package net.ralmeren.app.ui

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** "2027-03-31" (or an ISO time that starts with it) as "Mar 31, 2027"; anything else as given. */
fun prettyExpiry(raw: String): String {
    val day = raw.trim().take(10)
    return try {
        val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(day)
            ?: return raw.trim()
        SimpleDateFormat("MMM d, yyyy", Locale.US).format(parsed)
    } catch (_: Exception) {
        raw.trim()
    }
}

fun formatDate(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

fun formatTime(ms: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ms))

/** m:ss, and h:mm:ss from an hour on. */
fun formatDuration(ms: Long): String {
    val s = (ms.coerceAtLeast(0) + 500) / 1000
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

/** m:ss of a player position. */
fun formatClock(ms: Int): String {
    val s = ms.coerceAtLeast(0) / 1000
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

/**
 * Length of a WAV file from its header: the data chunk's size over the fmt chunk's byte rate. A
 * file that is not a readable WAV gives 0.
 */
fun wavDurationMs(file: File): Long {
    try {
        RandomAccessFile(file, "r").use { f ->
            fun le32(): Long = ByteArray(4).also { f.readFully(it) }
                .foldIndexed(0L) { i, acc, b -> acc or ((b.toLong() and 0xFF) shl (8 * i)) }
            val riff = ByteArray(12).also { f.readFully(it) }
            val ascii = Charsets.US_ASCII
            if (String(riff, 0, 4, ascii) != "RIFF" || String(riff, 8, 4, ascii) != "WAVE") return 0
            var byteRate = 0L
            while (f.filePointer + 8 <= f.length()) {
                val id = String(ByteArray(4).also { f.readFully(it) }, ascii)
                val size = le32()
                val start = f.filePointer
                when (id) {
                    "fmt " -> { f.seek(start + 8); byteRate = le32() }
                    "data" -> return if (byteRate > 0) minOf(size, f.length() - start) * 1000 / byteRate else 0
                }
                // Chunks are padded to an even size.
                f.seek(start + size + (size and 1))
            }
            return 0
        }
    } catch (_: Exception) {
        return 0
    }
}
