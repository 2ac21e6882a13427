package com.belbenix.unitvpro

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Full-screen immersive mode for activities and dialogs: system bars hidden, shown briefly by a swipe. */
object ImmersiveUiHelper {

    private fun hideBars(window: Window) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    /** Safe before setContentView: the activity window exists from attach. */
    fun apply(activity: Activity) {
        hideBars(activity.window ?: return)
    }

    fun reapply(activity: Activity) = apply(activity)

    fun applyDialog(dialog: Dialog) {
        hideBars(dialog.window ?: return)
    }

    /** Before show: a non-focusable window does not make the system bars appear. */
    fun prepareDialog(dialog: Dialog) {
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /** After show: bars hidden on the dialog, then focusable again so the D-pad reaches its buttons. */
    fun afterDialogShown(dialog: Dialog, activity: Activity) {
        val window = dialog.window ?: return
        hideBars(window)
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        apply(activity)
    }
}
