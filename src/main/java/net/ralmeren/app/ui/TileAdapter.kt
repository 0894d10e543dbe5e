/*
 * Shows one coloured tile per participant in a RecyclerView. submit() replaces the whole list and
 * rebinds every tile. Each bind picks the title, status line and background colour from the
 * participant's fields and passes taps to onClick with that row. partyOnly is read at bind time,
 * so a change shows only after the tiles are rebound.
 */
package net.ralmeren.app.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import net.ralmeren.app.Participant
import net.ralmeren.app.R
import net.ralmeren.app.databinding.ItemUserTileBinding

/**
 * Adapter for participant tiles.
 */
internal class TileAdapter(val onClick: (Participant) -> Unit) :
    RecyclerView.Adapter<TileAdapter.Holder>() {

    private val items = ArrayList<Participant>()
    /**
     * When true, the title uses party and falls back to username if party is blank; when false,
     * the reverse.
     */
    var partyOnly = true

    class Holder(private val binding: ItemUserTileBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: Participant, partyOnly: Boolean, onClick: (Participant) -> Unit) {
            binding.tileTitle.text = if (partyOnly) row.party.ifBlank { row.username }
            else row.username.ifBlank { row.party }
            // The checks run in order, so a participant who is both speaking and muted shows
            // "Talking". audioOut only counts when neither flag is set, and any value other than
            // "B" or "E" shows "Speaker".
            binding.tileSub.text = when {
                row.speaking -> "Talking"
                row.muted -> "Muted"
                row.audioOut == "B" -> "Bluetooth"
                row.audioOut == "E" -> "Earpiece"
                else -> "Speaker"
            }

            // Uses the same precedence as the status text, so the colour always matches the label.
            val tone = when {
                row.speaking -> R.color.tile_talk
                row.muted -> R.color.tile_muted
                row.audioOut == "B" -> R.color.tile_bt
                row.audioOut == "E" -> R.color.tile_ear
                else -> R.color.tile_open
            }
            // White text on muted and Bluetooth tiles, near-black on all other tones.
            val textColor = if (tone == R.color.tile_muted || tone == R.color.tile_bt) {
                Color.WHITE
            } else {
                Color.parseColor("#111111")
            }
            val dp = binding.root.resources.displayMetrics.density
            // Each bind builds a new background with 6 dp corners (12 px at density 2).
            binding.root.background = GradientDrawable().apply {
                cornerRadius = 6f * dp
                setColor(ContextCompat.getColor(binding.root.context, tone))
            }
            binding.tileTitle.setTextColor(textColor)
            binding.tileSub.setTextColor(textColor)
            // The listener is set again on every bind, so a recycled tile reports the participant
            // it now shows.
            binding.root.setOnClickListener { onClick(row) }
        }
    }

    fun submit(next: List<Participant>) {
        items.clear()
        items.addAll(next)
        // Every row is rebound; there is no diff between the old list and the new one.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemUserTileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position], partyOnly, onClick)
    }
}
