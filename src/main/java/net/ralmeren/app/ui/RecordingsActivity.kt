package net.ralmeren.app.ui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.File
import net.ralmeren.app.PttRecorder
import net.ralmeren.app.databinding.ActivityRecordingsBinding

/**
 * The recordings on this phone, newest first: play/stop with a seek bar, share, delete one, delete
 * all.
 */
class RecordingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRecordingsBinding
    private lateinit var adapter: RecAdapter
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var playing: File? = null

    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            val f = playing ?: return
            adapter.updateProgress(f.absolutePath, p.currentPosition, p.duration)
            handler.postDelayed(this, 250)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecordingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adapter = RecAdapter(
            onPlay = ::togglePlay,
            onShare = ::share,
            onDelete = ::delete,
            onSeek = { file, ms -> if (file == playing) player?.seekTo(ms) },
            onSeekingChanged = {},
        )
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.closeBtn.setOnClickListener { finish() }
        binding.deleteAllBtn.setOnClickListener { confirmDeleteAll() }
        refresh()
    }

    private fun files(): List<File> =
        (PttRecorder.dir(this).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(".wav") }
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })

    private fun refresh() {
        val list = files()
        adapter.submit(list, playing?.absolutePath, player?.currentPosition ?: 0, player?.duration ?: 0)
        binding.emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        binding.deleteAllBtn.isEnabled = list.isNotEmpty()
    }

    private fun togglePlay(file: File) {
        if (file == playing) { stop(); refresh(); return }
        stop()
        try {
            player = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                setOnCompletionListener { stop(); refresh() }
                prepare()
                start()
            }
            playing = file
            handler.post(tick)
        } catch (e: Exception) {
            stop()
            Toast.makeText(this, "Could not play this recording.", Toast.LENGTH_SHORT).show()
        }
        refresh()
    }

    private fun stop() {
        handler.removeCallbacks(tick)
        player?.release()
        player = null
        playing = null
    }

    private fun share(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("audio/wav")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Share recording"))
    }

    private fun delete(file: File) {
        if (file == playing) stop()
        file.delete()
        refresh()
    }

    private fun confirmDeleteAll() {
        AlertDialog.Builder(this)
            .setTitle("Delete all")
            .setMessage("Delete every recording on this phone?")
            .setPositiveButton("Delete") { _, _ ->
                stop()
                files().forEach { it.delete() }
                refresh()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }
}
