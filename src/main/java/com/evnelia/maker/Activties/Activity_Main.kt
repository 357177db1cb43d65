/*
 * Opens the app: on creation it applies the saved language, makes sure the suggestion alarm
 * exists, and adds the home feedback fragment. Picking an option swaps in the options fragment,
 * with the tapped icon as the shared element. While resumed, the activity listens for a
 * "DialogReceiver" broadcast that carries a track title and a file path. It shows an alert for
 * them, and on OK makes that file the default ringtone through SetDefaultRingtone.
 */
package com.evnelia.maker.Activties

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Entities.SuggestionJobScheduler
import com.evnelia.maker.Fragments.Fragment_feedback_home
import com.evnelia.maker.Fragments.Fragment_feedback_options
import com.evnelia.maker.Listeners.OnFeedbackOptionListener
import com.evnelia.maker.R
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.LocaleHelper
import org.jetbrains.anko.alert

/**
 * The start screen: hosts the feedback screens, opens the settings from its menu, and while shown
 * answers a tapped suggestion notification with an alert.
 */
class Activity_Main : FragmentActivity(), OnFeedbackOptionListener {

    /**
     * The message is built from the title and path. Only OK acts; any other dismissal leaves the
     * ringtone as it is.
     */
    private val dialogReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val title = intent.getStringExtra(DBHelper.MUSIC_COLUMN_title)
            val ringtonePath = intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)
            alert(getString(R.string.dialog_ringtone_message, title, ringtonePath), getString(R.string.app_name)) {
                positiveButton(android.R.string.ok) { SetDefaultRingtone(ringtonePath!!, title) }
            }.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any fragment is added, so the home screen's strings resolve in the chosen
        // language.
        LocaleHelper.onCreate(this)
        // Runs on every launch, so a lost alarm comes back while a set one keeps its time and
        // interval.
        SuggestionJobScheduler(this, false)
        // After a recreation the fragment manager restores the fragments itself; adding here again
        // would stack a second home screen.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(android.R.id.content, Fragment_feedback_home()).commit()
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only between onResume and onPause, so the alert appears only
        // while this screen is in front. Broadcasts sent meanwhile are not kept for later.
        registerReceiver(dialogReceiver, IntentFilter("DialogReceiver"))
    }

    override fun onPause() {
        unregisterReceiver(dialogReceiver)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu has this single item, which is why onOptionsItemSelected opens the settings
        // whatever item it receives.
        menu.add(R.string.main_menu_settings)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivity(Intent(this, Activity_Settings::class.java))
        return true
    }

    override fun OnOptionSelected(label: String, icon: View, iconIndex: String) {
        // The transaction goes on the back stack, so Back returns to the home fragment.
        supportFragmentManager.beginTransaction()
                .addSharedElement(icon, ViewCompat.getTransitionName(icon))
                .replace(android.R.id.content, Fragment_feedback_options.newInstance(label, iconIndex))
                .addToBackStack(null)
                .commit()
    }

    /**
     * Flags a MediaStore row for the file as a ringtone and makes it the default, as
     * Activity_Settings.ChangeRingtone does.
     */
    fun SetDefaultRingtone(path: String, title: String?) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, path)
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.MIME_TYPE, if (path.endsWith(".wav")) "audio/wav" else "audio/mpeg")
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1)
        val uri = MediaStore.Audio.Media.getContentUriForPath(path)
        // Any row already indexed for this path is removed first, so the insert below makes one
        // fresh row and its uri becomes the default. A .wav path is typed audio/wav; anything else
        // is typed audio/mpeg.
        contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(path))
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, contentResolver.insert(uri, values))
    }
}
