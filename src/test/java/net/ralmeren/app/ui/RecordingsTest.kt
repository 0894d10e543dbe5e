/*
 * Builds PCM WAV files with chosen lengths and modification times. It then drives
 * RecordingsActivity through listing, playing, sharing and deleting them, and checks the duration
 * and date helpers on whole, cut, non-WAV and missing files. The first test is one sequence over a
 * single screen, so each step changes the rows the next step looks at.
 */
package net.ralmeren.app.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.ralmeren.app.AppTest
import net.ralmeren.app.PttRecorder
import net.ralmeren.app.R
import net.ralmeren.app.lastDialog
import net.ralmeren.app.press
import net.ralmeren.app.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class RecordingsTest : AppTest() {
    /** A 16 kHz mono WAV of ms milliseconds. */
    private fun wav(name: String, ms: Int, modified: Long, dir: File = PttRecorder.dir(RuntimeEnvironment.getApplication())): File {
        // 16 000 samples a second at 2 bytes each is 32 bytes per millisecond, so 2 000 ms gives
        // 64 000 data bytes after the 44-byte header.
        val data = ms * 32
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // Standard header fields in order: the RIFF size (36 plus data), a 16-byte fmt chunk with
        // PCM format 1 and one channel, 16 000 Hz, 32 000 bytes a second, 2-byte frames of 16
        // bits, then the data size; the samples themselves stay zero.
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        return File(dir, name).apply { writeBytes(b.array()); setLastModified(modified) }
    }

    @Test fun listsPlaysSharesAndDeletesRecordings() {
        val old = wav("rec_old.wav", 2000, 1_700_000_000_000)
        val new = wav("rec_new.wav", 65_000, 1_700_000_100_000)
        // Robolectric's MediaPlayer needs media info for a source before it can play it; this
        // registers 65 000 ms, with no preparation delay, for the file in row 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new.absolutePath), ShadowMediaPlayer.MediaInfo(65_000, 0))
        val screen = Robolectric.buildActivity(RecordingsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        fun text(row: Int, id: Int) = rows(list)[row].findViewById<TextView>(id).text.toString()
        // The newer file is listed first; each title carries a prefix before two spaces, which is
        // dropped here.
        assertEquals(listOf("rec_new", "rec_old"), rows(list).map { it.findViewById<TextView>(R.id.recTitle).text.toString().substringAfter("  ") })
        // Durations follow the WAV data: 65 000 ms shows as 1:05 and 2 000 ms as 0:02.
        assertEquals(listOf("1:05", "0:02"), listOf(text(0, R.id.recDuration), text(1, R.id.recDuration)))

        rows(list)[0].findViewById<View>(R.id.playBtn).performClick()
        assertEquals("⏹  Stop", text(0, R.id.playBtn))
        assertEquals(View.VISIBLE, rows(list)[0].findViewById<View>(R.id.progressRow).visibility)
        assertEquals("1:05", text(0, R.id.timeTotal))
        rows(list)[0].findViewById<View>(R.id.playBtn).performClick()
        assertEquals("▶  Play", text(0, R.id.playBtn))
        // A second press stops playback and hides the progress row again.
        assertEquals(View.GONE, rows(list)[0].findViewById<View>(R.id.progressRow).visibility)

        rows(list)[1].findViewById<View>(R.id.shareBtn).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent, which carries the file as a FileProvider
        // content URI under the recordings path.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://net.ralmeren.app.fileprovider/recordings/rec_old.wav", uri.toString())

        rows(list)[1].findViewById<View>(R.id.deleteBtn).performClick()
        // A single delete takes effect without a dialog and removes only that row's file.
        assertTrue(!old.exists() && new.exists())
        assertEquals(1, rows(list).size)

        screen.findViewById<View>(R.id.deleteAllBtn).performClick()
        // Delete-all asks first; accepting the dialog removes the last file and shows the empty
        // text.
        lastDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(!new.exists())
        assertEquals(0, rows(list).size)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.emptyText).visibility)
    }

    @Test fun wavDurationAndTimeFormats() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        assertEquals(1500L, wavDurationMs(wav("a.wav", 1500, 0, dir)))
        // A header that promises more data than the file holds counts what is there.
        val cut = wav("b.wav", 1000, 0, dir).apply { writeBytes(readBytes().copyOf(44 + 16000)) }
        assertEquals(500L, wavDurationMs(cut))
        // Text that is not a WAV and a file that does not exist both give 0 rather than an error.
        assertEquals(0L, wavDurationMs(File(dir, "c.wav").apply { writeText("not a wave file at all") }))
        assertEquals(0L, wavDurationMs(File(dir, "missing.wav")))

        // 3 725 000 ms is 1 h 2 min 5 s, so the hour part appears there but not for 65 000 ms.
        assertEquals(listOf("0:00", "1:05", "1:02:05"), listOf(0L, 65_000L, 3_725_000L).map { formatDuration(it) })
        // 59 999 ms shows as 0:59, so formatClock drops the partial second rather than rounding
        // it.
        assertEquals(listOf("0:59", "10:00"), listOf(59_999, 600_000).map { formatClock(it) })
        assertEquals(listOf("Mar 31, 2027", "Mar 31, 2027", "soon"),
            listOf("2027-03-31", "2027-03-31T10:00:00Z", "soon").map { prettyExpiry(it) })
        // Calendar months count from 0, so 2 is March; both the expected text and the formatters
        // use local time.
        val at = java.util.Calendar.getInstance().apply { set(2027, 2, 31, 9, 5, 7) }.timeInMillis
        assertEquals("2027-03-31 09:05:07", formatDate(at) + " " + formatTime(at))
    }
}
