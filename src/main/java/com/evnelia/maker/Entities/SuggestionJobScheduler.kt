/*
 * Reads the suggestion switch, interval and hour from the default preferences and brings
 * AlarmManager in line with them. All the work happens in the constructor, so creating an instance
 * is the call. A FLAG_NO_CREATE lookup tells whether the alarm's PendingIntent already exists
 * without creating one.
 */
package com.evnelia.maker.Entities

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.evnelia.maker.Activties.Activity_Settings
import com.evnelia.maker.Services.SuggestionsService
import com.evnelia.maker.Utils.SharedPref
import java.util.Calendar

/**
 * Sets, rebuilds or cancels the alarm that starts SuggestionsService. With reschedule false an
 * existing alarm is left as it is.
 */
class SuggestionJobScheduler(context: Context, reschedule: Boolean) {
    init {
        val sharedPref = SharedPref(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, SuggestionsService::class.java)
        val existing = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE)
        if (sharedPref.LoadBoolean(Activity_Settings.KEY_PREF_PUSH_RINGTONE, true)) {
            if (existing == null || reschedule) {
                // Interval and hour are stored as strings, hence the parsing; with the defaults
                // the alarm fires daily at 19:00. If that hour has already passed today, for
                // example at 20:30, the first run moves to 19:00 tomorrow.
                val days = sharedPref.LoadString(Activity_Settings.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, "1")!!.toLong()
                val start = Calendar.getInstance()
                start.set(Calendar.HOUR_OF_DAY, sharedPref.LoadString(Activity_Settings.KEY_PREF_PUSH_TIME_SCHEDULE, "19")!!.toInt())
                start.set(Calendar.MINUTE, 0)
                start.set(Calendar.SECOND, 0)
                if (start.timeInMillis < System.currentTimeMillis())
                    start.add(Calendar.DAY_OF_MONTH, 1)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a new
                // setRepeating replaces the old alarm rather than adding a second one.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start.timeInMillis, days * AlarmManager.INTERVAL_DAY,
                        PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            }
        } else if (existing != null) {
            alarmManager.cancel(existing)
            // Cancelling the PendingIntent as well makes the next FLAG_NO_CREATE lookup return
            // null, so turning suggestions back on schedules afresh.
            existing.cancel()
        }
    }
}
