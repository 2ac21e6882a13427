package com.belbenix.unitvpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Alarm set by FutebolActivity: opens MainActivity on the game's channel with the extras the alarm carries. */
class FootballScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val open = Intent(context, MainActivity::class.java).apply {
            // A receiver has no task of its own, so NEW_TASK is needed; CLEAR_TOP with SINGLE_TOP
            // hands the extras to a running MainActivity through onNewIntent, as SchedulesActivity does.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtras(intent)
        }
        context.startActivity(open)
    }
}
