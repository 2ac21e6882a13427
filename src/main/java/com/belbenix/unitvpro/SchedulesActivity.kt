/*
 * Lists the user's saved scheduled programs from ScheduleManager in a vertical list, or shows an
 * empty-state view when there are none. The list is rebuilt on every resume and after each removal
 * with a fresh adapter, so the screen always shows what is stored instead of keeping its own copy.
 * Each row shows the channel, title, formatted start time and logo. Its remove button goes through
 * a confirmation dialog before calling ScheduleManager.remove, and tapping a football row hands
 * the channel to MainActivity and closes this screen. D-pad keys move focus between a row and its
 * remove button.
 */
package com.belbenix.unitvpro

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SchedulesActivity : AppCompatActivity() {

    private lateinit var rvSchedules: RecyclerView
    private lateinit var layoutEmpty: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the license check fails the method returns before any layout is set, so none of the
        // setup below runs.
        if (!com.belbenix.unitvpro.RuntimeLicenseGuard.check(this)) return
        setContentView(R.layout.activity_schedules)

        BrandingHelper.applyWallpaper(this, findViewById<android.widget.ImageView>(R.id.iv_schedules_bg))
        BrandingHelper.applyLogo(this, findViewById<android.widget.ImageView>(R.id.iv_schedules_logo))
        BrandingHelper.applyAppName(findViewById<android.widget.TextView>(R.id.tv_schedules_app_name))

        rvSchedules = findViewById(R.id.rv_schedules)
        layoutEmpty = findViewById(R.id.layout_empty_schedules)

        rvSchedules.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.btn_back_schedules).setOnClickListener { finish() }

        loadSchedules()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on each return to the screen so schedules added or removed elsewhere appear
        // without a manual refresh.
        loadSchedules()
    }

    private fun loadSchedules() {
        val schedules = ScheduleManager.getSchedules(this)
        // An empty list hides the RecyclerView and shows the empty layout; any earlier adapter
        // stays attached but is not visible.
        if (schedules.isEmpty()) {
            layoutEmpty.visibility = View.VISIBLE
            rvSchedules.visibility = View.GONE
        } else {
            layoutEmpty.visibility = View.GONE
            rvSchedules.visibility = View.VISIBLE
            // A new adapter is built on every load instead of updating the old one, so rows always
            // match the list just read.
            rvSchedules.adapter = ScheduleAdapter(schedules) { item ->
                confirmRemove(item)
            }
        }
    }

    private fun confirmRemove(program: ScheduledProgram) {
        AlertDialog.Builder(this)
            .setTitle("Remover agendamento")
            .setMessage("Deseja remover o agendamento de \"${program.programTitle}\"?")
            .setPositiveButton("REMOVER") { _, _ ->
                ScheduleManager.remove(this, program)
                // Reloading after removal drops the row, and if it was the last one the empty
                // layout takes over.
                loadSchedules()
                Toast.makeText(this, "Agendamento removido", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("CANCELAR", null)
            .show()
    }

    /**
     * Inner so the row click can start MainActivity and finish this activity; the item list is
     * fixed for the adapter's lifetime.
     */
    inner class ScheduleAdapter(
        private val items: List<ScheduledProgram>,
        private val onRemove: (ScheduledProgram) -> Unit
    ) : RecyclerView.Adapter<ScheduleAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val ivLogo: android.widget.ImageView = v.findViewById(R.id.iv_schedule_logo)
            val tvChannel: android.widget.TextView = v.findViewById(R.id.tv_schedule_channel)
            val tvTitle: android.widget.TextView = v.findViewById(R.id.tv_schedule_title)
            val tvTime: android.widget.TextView = v.findViewById(R.id.tv_schedule_time)
            val btnRemove: View = v.findViewById(R.id.btn_remove_schedule)
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): VH {
            val v = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.item_schedule, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.tvChannel.text = item.channelName

            // Futebol: título com "⚽" na frente. Outros: título do programa/evento.
            holder.tvTitle.text = if (item.scheduleType == "football")
                "⚽ ${item.programTitle}"
            else
                item.programTitle

            // Exibe hora localizada via startTimestamp, com fallback para startTime
            val df = java.text.SimpleDateFormat("dd/MM  HH:mm", java.util.Locale.getDefault())
            // startTimestamp is in seconds and is multiplied by 1000 to get the milliseconds Date
            // expects, then formatted in the default locale and time zone; zero or negative values
            // show the raw startTime text instead.
            val timeStr = if (item.startTimestamp > 0)
                df.format(java.util.Date(item.startTimestamp * 1000L))
            else
                item.startTime
            holder.tvTime.text = timeStr

            // Logo do canal via Glide (cache em disco)
            com.bumptech.glide.Glide.with(holder.itemView.context)
                .load(item.channelLogo)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(android.R.drawable.ic_menu_report_image)
                .override(48, 48)
                .dontAnimate()
                .into(holder.ivLogo)

            // Listeners are reassigned on every bind so a recycled holder always acts on its
            // current item.
            holder.btnRemove.setOnClickListener { onRemove(item) }

            // Clicar para tocar
            holder.itemView.setOnClickListener {
                // Only football schedules react to a tap; other types have no click action.
                if (item.scheduleType == "football") {
                    val intent = android.content.Intent(this@SchedulesActivity, MainActivity::class.java).apply {
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task
                        // forward, clearing activities above it, instead of stacking a new one.
                        flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra(MainActivity.EXTRA_OPEN_CHANNEL_ID, item.channelId)
                        // The category extra is added only when non-blank, so MainActivity never
                        // receives an empty category id.
                        if (!item.channelCategoryId.isNullOrBlank()) {
                            putExtra(MainActivity.EXTRA_OPEN_CATEGORY_ID, item.channelCategoryId)
                        }
                        putExtra("STARTUP_LABEL", item.programTitle)
                    }
                    startActivity(intent)
                    finish()
                }
            }

            holder.itemView.isFocusable = true
            holder.btnRemove.isFocusable = true

            // D-pad right on the row moves focus to the remove button and returning true consumes
            // the key; any other key returns false and gets default handling.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                    keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                    holder.btnRemove.requestFocus()
                    return@setOnKeyListener true
                }
                false
            }
            holder.btnRemove.setOnKeyListener { _, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                    keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                    holder.itemView.requestFocus()
                    return@setOnKeyListener true
                }
                false
            }

            // Highlights the focused row; resource 0 clears the background when focus leaves.
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundResource(if (hasFocus) R.drawable.bg_category_active else 0)
            }
        }

        override fun getItemCount() = items.size
    }
}
