package com.belbenix.unitvpro

import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rows of the EPG guide dialog. The title is the focusable, clickable view, because the dialog
 * moves D-pad focus to it; [now] is in unix seconds like the listings.
 */
class EpgGuideAdapter(
    private val listings: List<EpgListing>,
    private val now: Long,
    private val onClick: (EpgListing) -> Unit
) : RecyclerView.Adapter<EpgGuideAdapter.ProgramViewHolder>() {

    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    class ProgramViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTime: TextView = view.findViewById(R.id.tv_program_time)
        val tvTitle: TextView = view.findViewById(R.id.tv_program_title)
        val tvNow: TextView = view.findViewById(R.id.tv_now_badge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_epg_program, parent, false)
        return ProgramViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        val listing = listings[position]
        val start = listing.startTimestamp ?: 0L
        val stop = listing.stopTimestamp ?: 0L
        // Timestamps are unix seconds, scaled to the milliseconds Date expects.
        holder.tvTime.text = "${timeFmt.format(Date(start * 1000L))} - ${timeFmt.format(Date(stop * 1000L))}"
        // Titles arrive Base64-encoded; if decoding throws, the raw title is shown instead.
        holder.tvTitle.text = try {
            String(Base64.decode(listing.title ?: "", Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (_: Exception) {
            listing.title ?: ""
        }
        holder.tvNow.visibility = if (start <= now && now <= stop) View.VISIBLE else View.GONE
        holder.tvTitle.setOnClickListener { onClick(listing) }
    }

    override fun getItemCount() = listings.size
}
