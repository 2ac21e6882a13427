package com.belbenix.unitvpro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Live channel rows: logo, name, the programme on now and a favourite star. A click opens the
 * channel; a long press toggles the favourite and reports it through [onFavoriteChanged].
 */
class ChannelAdapter(
    private var channels: List<LiveStream>,
    private val onChannelClick: (LiveStream) -> Unit,
    private val onFavoriteChanged: () -> Unit,
    private var dns: String,
    private var user: String,
    private var pass: String
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.iv_channel_logo)
        val tvName: TextView = view.findViewById(R.id.tv_channel_name)
        val tvProgram: TextView = view.findViewById(R.id.tv_current_program)
        val ivFavorite: ImageView = view.findViewById(R.id.iv_favorite)
        var boundStreamId = -1
    }

    fun setEpgCredentials(dns: String, user: String, pass: String) {
        this.dns = dns
        this.user = user
        this.pass = pass
    }

    fun updateList(list: List<LiveStream>) {
        channels = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        val ctx = holder.itemView.context
        holder.boundStreamId = channel.streamId
        holder.tvName.text = channel.name
        holder.ivFavorite.visibility = if (FavoriteManager.isFavorite(ctx, channel.streamId)) View.VISIBLE else View.GONE

        Glide.with(ctx)
            .load(channel.streamIcon)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontAnimate()
            .into(holder.ivLogo)

        // The holder may be rebound to another channel before the EPG answer arrives, so the
        // answer is shown only while the same channel is bound.
        holder.tvProgram.text = ""
        EpgManager.fetchEpgAsync(channel, dns, user, pass) { entry ->
            if (holder.boundStreamId == channel.streamId) holder.tvProgram.text = entry?.currentProgram.orEmpty()
        }

        // Focusable only outside touch mode, so the first tap clicks instead of just taking focus.
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = false

        holder.itemView.setOnClickListener { onChannelClick(channel) }
        holder.itemView.setOnLongClickListener {
            FavoriteManager.toggleFavorite(ctx, channel.streamId)
            notifyItemChanged(holder.bindingAdapterPosition)
            onFavoriteChanged()
            true
        }
    }

    override fun getItemCount() = channels.size
}
