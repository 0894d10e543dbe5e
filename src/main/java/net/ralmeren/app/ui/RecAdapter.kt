/*
 * Lists recording files as cards with play, share and delete buttons, plus a scrub bar on the row
 * whose absolute path equals the playing path. The host sends the list and playback state through
 * submit, which rebinds every row. Playback ticks go through updateProgress, which rebinds only
 * the playing row with a payload so that bindProgress redraws just the bar and clock labels. A
 * seek drag sets the adapter's seeking flag through a callback, which drops ticks until the drag
 * ends and onSeek gets the target time.
 */
package net.ralmeren.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.ralmeren.app.databinding.ItemRecordingBinding

class RecAdapter(
    private val onPlay: (File) -> Unit,
    private val onShare: (File) -> Unit,
    private val onDelete: (File) -> Unit,
    private val onSeek: (File, Int) -> Unit,
    private val onSeekingChanged: (Boolean) -> Unit,
) : RecyclerView.Adapter<RecAdapter.Holder>() {

    companion object {
        /**
         * Payload marker that sends a rebind to the cheap bindProgress path instead of a full
         * bind.
         */
        private const val PAYLOAD_PROGRESS = "progress"
    }

    private var files: List<File> = emptyList()
    /**
     * Compared with each file's absolutePath to pick the playing row; null means no row plays.
     */
    private var playingPath: String? = null
    private var positionMs: Int = 0
    private var durationMs: Int = 0
    /**
     * Set through the callback handed to each Holder; while true, updateProgress ignores ticks so
     * they don't override the user's drag.
     */
    private var seeking: Boolean = false

    fun submit(list: List<File>, playing: String?, pos: Int, dur: Int) {
        files = list
        playingPath = playing
        positionMs = pos
        durationMs = dur
        // The whole list may have changed, so every row is rebound.
        notifyDataSetChanged()
    }

    /** Only the playing row updates, via payload; skipped while the user is seeking. */
    fun updateProgress(path: String, pos: Int, dur: Int) {
        if (playingPath != path || seeking) return
        positionMs = pos
        durationMs = dur
        // A path missing from the current list gives -1, and nothing is notified.
        val idx = files.indexOfFirst { it.absolutePath == path }
        if (idx >= 0) notifyItemChanged(idx, PAYLOAD_PROGRESS)
    }

    class Holder(private val binding: ItemRecordingBinding) : RecyclerView.ViewHolder(binding.root) {
        private var bound: File? = null
        private var suppressSeek = false
        /**
         * Starts at 1 and is kept at 1 or more, so a scrub before any duration is known maps to 0
         * ms.
         */
        private var playingDurationMs = 1
        private var tracking = false

        fun bind(
            file: File,
            playing: Boolean,
            posMs: Int,
            durMs: Int,
            onPlay: (File) -> Unit,
            onShare: (File) -> Unit,
            onDelete: (File) -> Unit,
            onSeek: (File, Int) -> Unit,
            setSeeking: (Boolean) -> Unit,
        ) {
            bound = file
            playingDurationMs = durMs.coerceAtLeast(1)
            binding.recTitle.text = "🎙  ${file.nameWithoutExtension}"
            binding.recMeta.text = "📅 ${formatDate(file.lastModified())}   🕐 ${formatTime(file.lastModified())}"
            binding.recDuration.text = formatDuration(wavDurationMs(file))
            binding.playBtn.text = if (playing) "⏹  Stop" else "▶  Play"
            binding.playBtn.setOnClickListener { onPlay(file) }
            binding.shareBtn.setOnClickListener { onShare(file) }
            binding.deleteBtn.setOnClickListener { onDelete(file) }

            // Scrub bar — shown only for the currently-playing file.
            binding.progressRow.visibility = if (playing) View.VISIBLE else View.GONE
            // A drag on a row that no longer plays loses the listener that would end it, so it ends
            // here; otherwise progress updates would stay dropped.
            if (tracking && !playing) { tracking = false; setSeeking(false) }
            // Cleared first so a recycled holder's old listener never fires for this row,
            // including during bindProgress's progress assignment.
            binding.seekBar.setOnSeekBarChangeListener(null)
            if (playing) {
                bindProgress(posMs, durMs)
                binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                        if (fromUser && !suppressSeek) {
                            // The bar runs 0 to 1000, so progress 250 on an 8000 ms recording
                            // shows 2000 ms.
                            val ms = (progress / 1000.0 * playingDurationMs).toInt()
                            binding.timeCurrent.text = formatClock(ms)
                        }
                    }
                    override fun onStartTrackingTouch(sb: SeekBar?) { tracking = true; setSeeking(true) }
                    override fun onStopTrackingTouch(sb: SeekBar?) {
                        tracking = false
                        val boundFile = bound ?: return
                        // Same mapping as above; a null SeekBar counts as progress 0.
                        val target = ((sb?.progress ?: 0) / 1000.0 * playingDurationMs).toInt()
                        onSeek(boundFile, target)
                        setSeeking(false)
                    }
                })
            }
        }

        /** Refresh just the timeline + time labels; never touches the file card. */
        fun bindProgress(posMs: Int, durMs: Int) {
            // Keeps the division below from ever being by zero.
            val dur = durMs.coerceAtLeast(1)
            playingDurationMs = dur
            val pos = posMs.coerceIn(0, dur)
            // Marks the assignment below as programmatic so the listener doesn't treat it as a
            // drag.
            suppressSeek = true
            binding.seekBar.max = 1000
            // For example, 3000 ms of 12000 ms gives progress 250.
            binding.seekBar.progress = (pos.toDouble() / dur * 1000.0).toInt().coerceIn(0, 1000)
            suppressSeek = false
            binding.timeCurrent.text = formatClock(pos)
            binding.timeTotal.text = formatClock(dur)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemRecordingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = files.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(
            files[position],
            files[position].absolutePath == playingPath,
            positionMs, durationMs,
            onPlay, onShare, onDelete, onSeek,
            { s -> seeking = s; onSeekingChanged(s) },
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // The playing check guards against a payload that was queued before playback moved to
        // another file; otherwise the full bind runs through super.
        if (payloads.contains(PAYLOAD_PROGRESS) &&
            files[position].absolutePath == playingPath
        ) {
            holder.bindProgress(positionMs, durationMs)   // cheap path: scrub bar only
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }
}
