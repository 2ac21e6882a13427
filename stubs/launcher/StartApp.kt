package com.belbenix.unitvpro.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The host's part of `stubs/start` (it stands in for the device's launcher and activity manager): starts the
 * manifest's launcher activity, or the one named by -Dactivity as `am start -n` would, starts whatever
 * activity the app asks for next, lets the app run -Dseconds of real time, then prints the texts on screen
 * and saves a PNG of it at -Dscreenshot; -Dinput types into and clicks the first screen's views first.
 * It creates no app class itself and passes no check.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<Activity>>()
    private val toasts = ArrayList<String>()

    @Test
    fun start() {
        val name = System.getProperty("activity").orEmpty().trim()
        val first = if (name.isEmpty()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity in the manifest")
        } else {
            val cls = if (name.startsWith(".") || !name.contains('.')) "${app.packageName}.${name.removePrefix(".")}" else name
            Intent().setClassName(app.packageName, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        launch(first)
        input(System.getProperty("input").orEmpty())
        val deadline = System.currentTimeMillis() + 1000L * (System.getProperty("seconds")?.toLongOrNull() ?: 6L)
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (ShadowToast.shownToastCount() > toasts.size) toasts += ShadowToast.getTextOfLatestToast().orEmpty()
            val next = shadowOf(app).nextStartedActivity
            when {
                next != null -> launch(next)
                stack.isNotEmpty() && stack.last().get().isFinishing -> finishTop()
            }
        }
        report()
    }

    /** The user's part: "id=text" types text into the view with that id, a bare "id" clicks it. */
    private fun input(steps: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val activity = stack.last().get()
        steps.split(' ').filter { it.isNotBlank() }.forEach { step ->
            val view = activity.findViewById<View>(activity.resources.getIdentifier(step.substringBefore('='), "id", app.packageName))
            if ('=' in step) (view as TextView).text = step.substringAfter('=') else view.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Starts [intent]'s activity on top, as the activity manager would. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        println("> start ${cls.simpleName}")
        val below = stack.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        below?.stop()
        val clearTask = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        // Only FLAG_ACTIVITY_CLEAR_TASK is read; other flags and launch modes such as singleTop
        // are ignored, so every start builds a new instance, unlike on a device.
        stack.filter { clearTask || it.get().isFinishing }.forEach { it.destroy(); stack.remove(it) }
        stack += controller
    }

    /** The top activity finished without starting another: the one below comes back. */
    private fun finishTop() {
        // Here the finished activity is destroyed before the one below restarts; on a device the
        // one below resumes first.
        stack.removeAt(stack.lastIndex).pause().stop().destroy()
        stack.lastOrNull()?.restart()?.resume()
    }

    private fun report() {
        val activity = stack.lastOrNull()?.get()
        println("=== ${activity?.javaClass?.simpleName ?: "no activity"} ===")
        val roots = listOfNotNull(activity?.window?.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        roots.forEach { root -> texts(root).forEach { println(it) } }
        toasts.forEach { println("[toast] $it") }
        val png = File(System.getProperty("screenshot") ?: "screen.png")
        val decor = activity?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { root ->
            canvas.save()
            // Dialog windows sit centred over the activity.
            canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText && view.text.isNullOrBlank() -> listOfNotNull(view.hint?.toString()?.takeIf { it.isNotBlank() }?.let { "[$it]" })
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
