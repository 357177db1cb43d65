/*
 * Checks the two paths that post notifications: the "Notification_intent" broadcast carrying a
 * suggested ringtone, and FirebaseMessagingService receiving push messages. Notifications are read
 * back from Robolectric's shadow NotificationManager and fetched afresh on each access of
 * notifications. The first test also registers MediaProvider under the "media" authority, so the
 * chosen ringtone can be recorded in MediaStore and read back through the default ringtone URI.
 */
package com.evnelia.maker.Receivers

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.android.providers.media.MediaProvider
import com.evnelia.maker.Activties.Activity_Main
import com.evnelia.maker.Activties.Activity_Settings
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.R
import com.evnelia.maker.ServerSide.FirebaseMessagingService
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun suggestionNotificationGreetsAndItsAlertSetsTheRingtone() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        SharedPref(context).SaveString(Activity_Settings.KEY_PREF_User_Name, "Sam")
        // Only the path is built and no file is written there, so the check below covers the
        // MediaStore row rather than any audio.
        val ringtone = File(Environment.getExternalStorageDirectory(), "ToneMaker/RingTone/AVeryLongSongTitle.mp3").path
        context.sendBroadcast(Intent("Notification_intent").putExtra(Constants.KEY_SAVED_RINGTONE_PATH, ringtone)
                .putExtra(DBHelper.MUSIC_COLUMN_title, "A Very Long Song Title").putExtra(Constants.KEY_TONE_DURATION, 30000))
        idle()
        val notification = notifications.single()
        assertEquals(context.getString(R.string.notification_alert_title1) + "Sam!", notification.extras.getString(Notification.EXTRA_TITLE))
        // The 22-character title is expected as its first 16 characters followed by two dots.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains(" A Very Long Song.. "))

        // An Activity_Main is set up before the content intent is sent, and accepting the latest
        // alert dialog must then make the ringtone the default.
        Robolectric.setupActivity(Activity_Main::class.java)
        notification.contentIntent.send()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The default ringtone URI must lead to a row whose data column is the ringtone path and
        // whose is_ringtone flag is 1.
        val default = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
        context.contentResolver.query(default, arrayOf(MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(ringtone, it.getString(0))
            assertEquals(1, it.getInt(1))
        }
    }

    @Test
    fun eachPushMessagePostsItsOwnNotificationOpeningMain() {
        val service = Robolectric.setupService(FirebaseMessagingService::class.java)
        // A missing title falls back to Default_Notification_Title and a missing text to null. A
        // message with no notification part still posts one, giving three notifications in the
        // order received.
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("Sale", "Half price")))
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification(null, "New tones")))
        service.onMessageReceived(RemoteMessage(null))
        assertEquals(listOf("Sale", context.getString(R.string.Default_Notification_Title), context.getString(R.string.Default_Notification_Title)),
                notifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        assertEquals(listOf("Half price", "New tones", null), notifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
        for (notification in notifications)
            assertEquals(Activity_Main::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
