/*
 * Shows the global notice held in DataHolder as a full-screen dialog that the user cannot cancel.
 * The dialog has a per-second countdown label and a progress bar, and it closes itself when the
 * time runs out. A hash kept in the object stops the same notice from showing twice in a session
 * unless forced, and reset() clears that hash. forceCenterWindow makes the window transparent,
 * undimmed and full size. ImmersiveUiHelper is called around both showing and dismissing the
 * dialog.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

object GlobalNoticeHelper {

    // Guarda o hash do último aviso mostrado nessa sessão
    private var lastShownHash: String? = null

    /**
     * Mostra o aviso global se enabled=1.
     * Não repete se o notice_hash não mudou desde a última vez (por sessão), a menos que force=true.
     * Timer EM SEGUNDOS definido pelo aviso.
     */
    fun showIfActive(activity: Activity, force: Boolean = false) {
        val notice = DataHolder.globalNotice ?: return
        if (!notice.isActive) return

        // Usa o hash do aviso para não repetir na mesma sessão
        val hash = notice.notice_hash ?: notice.title + notice.message
        // With no notice_hash, the key is title plus message joined together, and a null part
        // becomes "null". force skips this check but still stores the new key.
        if (!force && hash == lastShownHash) return
        lastShownHash = hash

        val inflater = LayoutInflater.from(activity)
        // The view is inflated with no parent, so it gets no layout params from the XML root; they
        // are set explicitly below.
        val view = inflater.inflate(R.layout.layout_dialog_global_notice, null)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val tvTitle    = view.findViewById<TextView>(R.id.tv_notice_title)
        val tvMsg      = view.findViewById<TextView>(R.id.tv_notice_message)
        val ivImg      = view.findViewById<ImageView>(R.id.iv_notice_image)
        val tvTimer    = view.findViewById<TextView>(R.id.tv_notice_timer)
        val progressBar = view.findViewById<ProgressBar>(R.id.pb_notice_progress)

        // Título: texto padrão do sistema se vazio
        tvTitle.text = notice.title?.takeIf { it.isNotBlank() } ?: activity.getString(android.R.string.unknownName)

        // Mensagem: usa do aviso ou a mensagem global como fallback
        val msg = notice.message?.takeIf { it.isNotBlank() }
                ?: DataHolder.globalMessage ?: ""
        tvMsg.text = msg
        // The message is hidden only when neither the notice message nor DataHolder.globalMessage
        // has any text.
        tvMsg.visibility = if (msg.isNotBlank()) View.VISIBLE else View.GONE

        // Imagem opcional — carregada com Glide
        val imgUrl = notice.image?.takeIf { it.isNotBlank() }
        if (imgUrl != null) {
            ivImg.visibility = View.VISIBLE
            Glide.with(activity)
                .load(imgUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(ivImg)
        } else {
            ivImg.visibility = View.GONE
        }

        // Duração em segundos — mínimo 1, máximo 300
        val totalSeconds = notice.duration_seconds.coerceAtLeast(1).coerceAtMost(300)
        // For example, duration_seconds 0 becomes 1 s (1000 ms), and 500 becomes 300 s (300000
        // ms).
        val totalMs = totalSeconds * 1000L

        // Barra de progresso
        progressBar.max = totalSeconds

        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        ImmersiveUiHelper.prepareDialog(dialog)

        val timer = object : CountDownTimer(totalMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // With 8 s total, the first tick sees just under 8000 ms, giving 7+1=8, so it
                // shows "8s" with progress 1. Near 999 ms it gives 1, so it shows "1s" with
                // progress 8, which is full.
                val secsLeft = (millisUntilFinished / 1000).toInt() + 1
                tvTimer.text = "${secsLeft}s"
                progressBar.progress = (totalSeconds - secsLeft + 1)
            }
            override fun onFinish() {
                // setCancelable(false) blocks back-press closing, so this timeout is the dialog's
                // own way to close.
                if (dialog.isShowing) dialog.dismiss()
            }
        }

        // The countdown starts only once the dialog is actually shown, so no timer runs for a
        // dialog that is never displayed.
        dialog.setOnShowListener {
            forceCenterWindow(dialog)
            ImmersiveUiHelper.afterDialogShown(dialog, activity)
            timer.start()
        }
        // Cancelling here stops further ticks and onFinish once the dialog is gone, then restores
        // the activity's immersive state.
        dialog.setOnDismissListener {
            timer.cancel()
            ImmersiveUiHelper.reapply(activity)
        }

        // A finishing or destroyed activity has no usable window to attach the dialog to.
        if (!activity.isFinishing && !activity.isDestroyed) {
            ImmersiveUiHelper.prepareDialog(dialog)
            dialog.show()
            // Centering and afterDialogShown run right after show() as well as in the show
            // listener.
            forceCenterWindow(dialog)
            ImmersiveUiHelper.afterDialogShown(dialog, activity)
        }
    }

    private fun forceCenterWindow(dialog: Dialog) {
        val w = dialog.window ?: return
        // The transparent background and zero decor padding let the layout fill the whole screen
        // without a default frame.
        w.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        w.decorView.setPadding(0, 0, 0, 0)
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        w.setGravity(Gravity.CENTER)
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        w.setDimAmount(0f)
        ImmersiveUiHelper.applyDialog(dialog)
    }

    /** Limpa o hash guardado para permitir nova exibição do aviso */
    fun reset() {
        // The next showIfActive call will show the notice even if its hash is unchanged.
        lastShownHash = null
    }
}
