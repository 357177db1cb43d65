/*
 * Shows each incoming Firebase Cloud Messaging message as a notification. onMessageReceived hands
 * the message to generateNotification, which builds a notification that opens Activity_Main on
 * tap, uses the message's notification title and body when present, and plays the default
 * notification sound. Each notification takes a fresh ID from the companion counter, so they stack
 * rather than replace one another.
 */
package com.evnelia.maker.ServerSide

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage
import com.evnelia.maker.Activties.Activity_Main
import com.evnelia.maker.R

class FirebaseMessagingService: com.google.firebase.messaging.FirebaseMessagingService() {



        override fun onMessageReceived(remoteMessage: RemoteMessage?) {
            generateNotification(remoteMessage)
        }

        private fun generateNotification(remoteMessage: RemoteMessage?){
            val intent = Intent(this, Activity_Main::class.java) //specify the main activity on if notification was clicked
            // Finishes any activities above an existing Activity_Main in the task instead of
            // adding another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

            // The non-null assertion throws on a null message; after it, remoteMessage is treated
            // as non-null below. A data-only message has no notification part and gets the default
            // title.
            val title : String = remoteMessage!!.notification?.title
                    ?: resources.getString(R.string.Default_Notification_Title)

            val DefaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder = NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(remoteMessage.notification?.body)
                    .setAutoCancel(true)
                    .setSound(DefaultSoundUri)
                    .setContentIntent(pendingIntent)

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Keeps IDs well below Int overflow: once the counter reaches 1073741825 it is reset,
            // and that notification uses ID 0.
            if (NOTIFICATION_ID > 1073741824) { // 2^30
                NOTIFICATION_ID = 0
            }

            notificationManager.notify(NOTIFICATION_ID++, builder.build())

        }

    companion object {
        /**
         * Held in the companion object, so numbering carries on across service instances within
         * the same process.
         */
        var NOTIFICATION_ID = 1
    }
}
