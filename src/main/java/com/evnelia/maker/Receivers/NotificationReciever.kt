/*
 * Turns a broadcast carrying a music title, music path, saved ringtone path and tone duration into
 * a status-bar notification. The same four extras are copied into a "DialogReceiver" broadcast
 * intent, which is wrapped in a PendingIntent and sent when the notification is tapped, so
 * whatever handles that action gets the data unchanged. The notification greets the stored user
 * name and names the track, with the title shortened only for the ticker and content line. It is
 * posted under the fixed Constants.NOTIFICATION_ID.
 */
package com.evnelia.maker.Receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.evnelia.maker.Activties.Activity_Settings
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.R
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref

class NotificationReciever: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val ringtonePath = intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)  // Saved Ringtone path

        var mTitle = intent.getStringExtra(DBHelper.MUSIC_COLUMN_title) // Music Title
        val mPath = intent.getStringExtra(DBHelper.MUSIC_COLUMN_path) // Music Path
        // Falls back to 0 when the sender did not include a duration.
        val toneDuration: Int = intent.getIntExtra(Constants.KEY_TONE_DURATION, 0) // Ringtone Duration


        // dialog receiver will get an intent to show the alert dialog
        val dialogIntent = Intent("DialogReceiver")
        val bmIcon = BitmapFactory.decodeResource(context.resources,
        R.mipmap.ic_launcher)
        val SettingsRingtoneTitle = context.getString(R.string.settings_RingTone_Title)

        dialogIntent.putExtra(DBHelper.MUSIC_COLUMN_title, mTitle);  //Title
        dialogIntent.putExtra(DBHelper.MUSIC_COLUMN_path, mPath);    //Path
        dialogIntent.putExtra(Constants.KEY_SAVED_RINGTONE_PATH, ringtonePath)  // Saved Ringtone path
        dialogIntent.putExtra(Constants.KEY_TONE_DURATION, toneDuration)  // Ringtone Duration

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time, so a tap delivers the most recent track's data.
        val pIntent = PendingIntent.getBroadcast(
                context,
                0,
                dialogIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)


        // With the empty default, a missing name leaves the greeting ending in just "!".
        val username = SharedPref(context).LoadString(Activity_Settings.KEY_PREF_User_Name, "")

        val Mtitle = context.getString(R.string.notification_alert_title1) + username + "!"
        // Built before the title is shortened, so the expanded text keeps the full title.
        val BigMessage = context.getString(R.string.notification_alert_title2) + " " + mTitle + " " + context.getString(R.string.notification_alert_title3) + " " + SettingsRingtoneTitle

        //parse music title to avoid exceeding the limits
        if(mTitle.length > 16){ //MAX 16 CHARS IN TICKER TEXT
            // A 20-character title becomes its first 16 characters plus "..", 18 in all; titles of
            // 16 characters or fewer are left as they are.
            mTitle = mTitle.substring(0,16) + ".."
        }


            val Mticker = (context.getString(R.string.notification_alert_title2) + " "
                    + mTitle + " " + context.getString(R.string.notification_alert_title3)
                    + " " + SettingsRingtoneTitle)

            val builder: NotificationCompat.Builder = android.support.v7.app.NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bmIcon)
                    .setTicker(Mticker)
                    .setContentTitle(Mtitle)
                    .setContentText(Mticker)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(BigMessage))
                    .setContentIntent(pIntent)

            // From Android M on, a tap does not remove the notification; on older versions it is
            // dismissed when tapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setAutoCancel(false) // stays after being clicked
                builder.setOngoing(false) // can be swiped away
            } else {
                builder.setAutoCancel(true)
            }

            val notificationmanger = context
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Because the ID never changes, a new notification from this receiver replaces the
            // earlier one instead of stacking beside it.
            notificationmanger.notify(Constants.NOTIFICATION_ID, builder.build())


    }
}
