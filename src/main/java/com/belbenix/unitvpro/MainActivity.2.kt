package com.belbenix.unitvpro

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private fun showExitConfirmDialog() {
        // Ids are generated at runtime so each button can name the other in its nextFocus fields
        // before both are attached.
        val idCancel = View.generateViewId()
        val idExit   = View.generateViewId()
        val dialogView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 34, 40, 30)
            background = getDrawable(R.drawable.bg_epg_dialog)
            isFocusable = false
            // The card and its containers stay non-focusable; FOCUS_AFTER_DESCENDANTS lets D-pad
            // focus reach the buttons inside them.
            descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        val title = TextView(this).apply {
            text = "Deseja sair do app?"
            setTextColor(Color.WHITE)
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            isFocusable = false
        }
        val subtitle = TextView(this).apply {
            text = "Confirme para fechar o UNITV PREMIUM."
            setTextColor(Color.parseColor("#BDBDBD"))
            textSize = 13f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 14, 0, 24)
            isFocusable = false
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            isFocusable = false
            descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // Focus wraps between the two buttons so D-pad navigation never leaves the dialog.
        val btnCancel = Button(this).apply {
            id = idCancel
            text = "Cancelar"
            setTextColor(Color.WHITE)
            background = getDrawable(R.drawable.bg_live_action_button)
            isAllCaps = false
            stateListAnimator = null
            isFocusable = true
            isFocusableInTouchMode = true
            nextFocusRightId = idExit
            nextFocusDownId = idExit
            nextFocusLeftId = idExit
        }
        val btnExit = Button(this).apply {
            id = idExit
            text = "Sair"
            setTextColor(Color.WHITE)
            background = getDrawable(R.drawable.bg_live_action_button)
            isAllCaps = false
            stateListAnimator = null
            isFocusable = true
            isFocusableInTouchMode = true
            nextFocusLeftId = idCancel
            nextFocusDownId = idCancel
            nextFocusRightId = idCancel
        }
        // Zero width with weight 1 splits the row equally; only Cancel gets the end margin, giving
        // a 10px gap between the buttons.
        val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        lp.marginEnd = 10
        buttons.addView(btnCancel, lp)
        buttons.addView(btnExit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        dialogView.addView(title)
        dialogView.addView(subtitle)
        dialogView.addView(buttons)
        // For example, 1280px wide at density 2 gives 588 against a 640 minimum, so the card is
        // 640px; at 1920px it is 883px.
        val dialogRoot = android.widget.FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            isFocusable = false
            descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            // Card width: 46% of the screen, but never narrower than 320dp.
            addView(
                dialogView,
                android.widget.FrameLayout.LayoutParams(
                    (resources.displayMetrics.widthPixels * 0.46f).toInt()
                        .coerceAtLeast((320 * resources.displayMetrics.density).toInt()),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        dialog.setContentView(dialogRoot)
        dialog.setCanceledOnTouchOutside(true)
        btnCancel.setOnClickListener { dialog.dismiss() }
        // The dialog is dismissed first so it does not outlive the activity; finishAffinity then
        // closes this activity and those below it with the same affinity.
        btnExit.setOnClickListener { dialog.dismiss(); finishAffinity() }
        dialog.show()
        // These window settings run after show(). They make the window fill the screen with no
        // background and no dimming, so the centred card is the only visible surface.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = attributes
            params.gravity = Gravity.CENTER
            params.dimAmount = 0f
            attributes = params
        }
        ImmersiveUiHelper.applyDialog(dialog)
        ImmersiveUiHelper.reapply(this)
        // Focus is requested in a post so it runs once the dialog's views are attached and laid
        // out, and Cancel, not Exit, starts focused.
        btnCancel.post { btnCancel.requestFocus() }
    }

}
