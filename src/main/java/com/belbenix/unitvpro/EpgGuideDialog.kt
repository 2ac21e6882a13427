/*
 * Shows a full-screen translucent dialog with a channel's logo and name, then fetches that
 * channel's short EPG asynchronously through the Xtream API and fills a RecyclerView with the
 * listings. The network callback returns early once the dialog is no longer showing, so a late
 * response never touches a dismissed dialog. When listings arrive, the program whose timestamps
 * bracket the current time is scrolled into view and focused for D-pad navigation. Picking a
 * listing dismisses the dialog before passing that listing to onSchedule.
 */
package com.belbenix.unitvpro

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Diálogo fullscreen do guia de programação (EPG curto).
 * Exibe logo/nome do canal e lista a programação.
 * O item do programa atual recebe foco automaticamente.
 */
object EpgGuideDialog {

    fun show(
        context: Context,
        channel: LiveStream,
        dns: String,
        user: String,
        pass: String,
        onSchedule: (EpgListing) -> Unit
    ) {
        val dialog = object : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            // Back is consumed here and only dismisses the dialog, returning true so the key goes
            // no further.
            override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_epg_guide)
        val w = dialog.window
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            w.setBackgroundDrawableResource(android.R.color.transparent)
        }

        val ivLogo: ImageView = dialog.findViewById(R.id.iv_guide_logo)
        val tvName: TextView = dialog.findViewById(R.id.tv_guide_channel_name)
        val btnClose: View = dialog.findViewById(R.id.btn_guide_close)
        val rvGuide: RecyclerView = dialog.findViewById(R.id.rv_epg_guide)

        tvName.text = channel.name

        Glide.with(context)
            .load(channel.streamIcon)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(64, 64)
            .dontAnimate()
            .into(ivLogo)

        rvGuide.layoutManager = LinearLayoutManager(context)

        btnClose.setOnClickListener { dialog.dismiss() }
        // Focus starts on the close button so the D-pad has a target while the EPG request is
        // still pending.
        btnClose.requestFocus()

        // Busca a EPG do canal
        try {
            val api = UnitVApp.instance.networkManager.getXtreamApi(dns)
            api.getShortEpg(user, pass, channel.streamId).enqueue(object : Callback<ShortEpgResponse> {
                override fun onResponse(call: Call<ShortEpgResponse>, response: Response<ShortEpgResponse>) {
                    if (!dialog.isShowing) return

                    // A null body or null epgListings becomes an empty list, which shows a toast
                    // and leaves the guide empty but open.
                    val listings = response.body()?.epgListings ?: emptyList()
                    if (listings.isEmpty()) {
                        Toast.makeText(context, "Sem programação disponível", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Current time in Unix seconds, the same unit the listing timestamps are
                    // compared in below.
                    val now = System.currentTimeMillis() / 1000L
                    val adapter = EpgGuideAdapter(listings, now) { listing ->
                        dialog.dismiss()
                        onSchedule(listing)
                    }
                    rvGuide.adapter = adapter

                    // Rola até o programa atual e foca para navegação D-pad
                    val currentPos = listings.indexOfFirst { l ->
                        val s = l.startTimestamp ?: 0L
                        // A missing start counts as 0 and a missing stop as Long.MAX_VALUE, so a
                        // listing with neither matches any time. With now=1000, start=900 and
                        // stop=1100 matches. If nothing matches, indexOfFirst gives -1 and
                        // coerceAtLeast(0) falls back to the first row.
                        val e = l.stopTimestamp ?: Long.MAX_VALUE
                        s <= now && now <= e
                    }.coerceAtLeast(0)

                    rvGuide.scrollToPosition(currentPos)
                    // post defers the lookup until after layout, when the scrolled-to row may be
                    // bound; if its holder or title view is still missing, the RecyclerView itself
                    // takes focus.
                    rvGuide.post {
                        val holder = rvGuide.findViewHolderForAdapterPosition(currentPos)
                        val titleView = holder?.itemView?.findViewById<View>(R.id.tv_program_title)
                        if (titleView != null) titleView.requestFocus()
                        else rvGuide.requestFocus()
                    }
                }

                override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) {
                    if (!dialog.isShowing) return
                    Toast.makeText(context, "Erro ao carregar guia", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            // Any exception while getting the API or enqueuing the call only shows this toast; the
            // dialog still opens below with an empty list.
            Toast.makeText(context, "Guia não disponível", Toast.LENGTH_SHORT).show()
        }

        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
    }
}
