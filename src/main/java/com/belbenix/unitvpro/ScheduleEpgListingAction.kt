/*
 * Schedules an EPG programme on a live stream and confirms it with a toast. The listing title is
 * Base64-decoded to get the programme name. Start and stop become display strings through
 * formatTimestamp, while the raw start timestamp is also stored.
 */
package com.belbenix.unitvpro

import android.util.Base64
import android.widget.Toast

/** Agendamento a partir do título EPG. */
class ScheduleEpgListingAction(
    private val activity: MainActivity,
    private val stream: LiveStream
) : (EpgListing) -> Unit {
    override fun invoke(listing: EpgListing) {
        val progName = try {
            String(Base64.decode(listing.title ?: "", Base64.DEFAULT)).trim()
        } catch (_: Exception) {
            listing.title ?: ""
        }
        // A missing timestamp becomes 0, both for formatting and for the stored start value.
        ScheduleManager.add(
            activity,
            ScheduledProgram(
                stream.streamId,
                stream.name,
                stream.streamIcon,
                progName,
                activity.formatTimestamp(listing.startTimestamp ?: 0L),
                activity.formatTimestamp(listing.stopTimestamp ?: 0L),
                listing.startTimestamp ?: 0L
            )
        )
        Toast.makeText(activity, "Agendado: $progName", Toast.LENGTH_SHORT).show()
    }
}
