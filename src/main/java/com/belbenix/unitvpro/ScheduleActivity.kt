/*
 * Lists the stored live schedule entries sorted by start time. Each row shows channel, title, a
 * start–end range and a remove button. renderItems rebuilds the whole list from
 * LiveScheduleManager on create, on every resume and after each removal.
 */
package com.belbenix.unitvpro

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScheduleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView matters, because the findViewById calls below would find
        // no layout.
        if (!RuntimeLicenseGuard.check(this)) return
        setContentView(R.layout.activity_schedule)

        BrandingHelper.applyWallpaper(this, findViewById(R.id.iv_schedule_bg))
        BrandingHelper.applyLogo(this, findViewById(R.id.iv_schedule_logo))
        BrandingHelper.applyAppName(findViewById<TextView>(R.id.tv_schedule_app_name))

        findViewById<View>(R.id.btn_back_schedule).setOnClickListener { finish() }
        renderItems()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds on every return to the screen. On first launch this repeats the render onCreate
        // just did.
        renderItems()
    }

    private fun renderItems() {
        val container = findViewById<LinearLayout>(R.id.schedule_list_container)
        val empty = findViewById<TextView>(R.id.tv_schedule_empty)
        // Clearing first keeps repeated renders from duplicating rows.
        container.removeAllViews()
        val items = LiveScheduleManager.getAll(this).sortedBy { it.startMs }
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE

        items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_schedule, container, false)
            row.findViewById<TextView>(R.id.tv_schedule_channel).text = item.channelName
            row.findViewById<TextView>(R.id.tv_schedule_title).text = item.title
            row.findViewById<TextView>(R.id.tv_schedule_time).text = "${format(item.startMs)} - ${format(item.endMs)}"
            row.findViewById<ImageView>(R.id.btn_remove_schedule).setOnClickListener {
                LiveScheduleManager.remove(this, item.id)
                // Re-renders from storage rather than dropping the row, so the empty message shows
                // once the last item goes.
                renderItems()
            }
            container.addView(row)
        }
    }

    private fun format(ms: Long): String {
        // Prints no year. For example, 14 March 09:05 local time prints "14/03 09:05".
        return SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(ms))
    }
}
