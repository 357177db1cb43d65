/*
 * Robolectric tests that drive Activity_Settings through its shared preferences and click
 * listeners. They check the effects outside it: the default ringtone in the media store, scheduled
 * alarms, files on external storage, toasts, DBHelper rows and the default locale. Each test
 * starts with a registered MediaProvider, a system default ringtone row and a resumed settings
 * screen. Each ends by dropping the DBHelper singleton.
 */
package com.evnelia.maker.Activties

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import com.android.providers.media.MediaProvider
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.R
import com.evnelia.maker.Utils.SharedPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var settings: ActivityController<Activity_Settings>
    private lateinit var activity: Activity_Settings

    @Before
    fun openSettings() {
        // Registers the media provider under the media authority so MediaStore uris resolve to
        // real rows.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val context = RuntimeEnvironment.getApplication()
        // A device comes with a default ringtone and plays audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // The row goes into the internal store with IS_RINGTONE 1, and its uri becomes the system
        // RINGTONE setting.
        Settings.System.putString(context.contentResolver, Settings.System.RINGTONE, addAudio(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Default", 0, 1).toString())
        // setup drives the activity through to resumed and visible.
        settings = Robolectric.buildActivity(Activity_Settings::class.java).setup()
        activity = settings.get()
    }

    @After
    fun closeDatabase() = resetDatabase()

    /**
     * These are the default preferences SharedPref uses; commit writes before it returns.
     */
    private fun edit() = PreferenceManager.getDefaultSharedPreferences(activity).edit()

    private fun click(key: String) {
        val preference = activity.findPreference(key)
        // Calls the preference's click listener directly, the same listener a tap ends in.
        preference.onPreferenceClickListener.onPreferenceClick(preference)
    }

    /**
     * Inserts a row with path /music/<title>.mp3, three minutes long, with the given music and
     * ringtone flags. The !! fails the test if the provider returns no uri.
     */
    private fun addAudio(context: Context, uri: android.net.Uri, title: String, music: Int, ringtone: Int) = context.contentResolver.insert(uri, ContentValues().apply {
        put(MediaStore.MediaColumns.DATA, "/music/$title.mp3")
        put(MediaStore.MediaColumns.TITLE, title)
        put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
        put(MediaStore.Audio.AudioColumns.DURATION, 180000)
        put(MediaStore.Audio.AudioColumns.IS_MUSIC, music)
        put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone)
    })!!

    @Test
    fun opensWithSummariesAndNameChangeFollows() {
        // Checks the summaries before any change: the default name, the languages text, and a
        // non-empty title for the ringtone set in openSettings.
        assertEquals(activity.getString(R.string.default_display_name), activity.findPreference(Activity_Settings.KEY_PREF_User_Name).summary)
        assertEquals(activity.getString(R.string.settings_Languages_options), activity.findPreference(Activity_Settings.PREF_LANGUAGE_Settings).summary)
        assertTrue(activity.findPreference(Activity_Settings.KEY_PREF_RINGTONE).summary.isNotEmpty())

        edit().putString(Activity_Settings.KEY_PREF_User_Name, "Sam").commit()
        assertEquals("Sam", activity.findPreference(Activity_Settings.KEY_PREF_User_Name).summary)
        assertEquals("Sam", SharedPref(activity).LoadString(Activity_Settings.KEY_PREF_User_Name, ""))

        // a stopped screen follows no change until it starts again
        settings.pause().stop()
        edit().putString(Activity_Settings.KEY_PREF_User_Name, "Alex").commit()
        // Alex was saved while the screen was stopped, yet the summary still shows Sam; after
        // start, Kim shows at once.
        assertEquals("Sam", activity.findPreference(Activity_Settings.KEY_PREF_User_Name).summary)
        settings.start()
        edit().putString(Activity_Settings.KEY_PREF_User_Name, "Kim").commit()
        assertEquals("Kim", activity.findPreference(Activity_Settings.KEY_PREF_User_Name).summary)

        // a silent default ringtone leaves its summary empty
        Settings.System.putString(activity.contentResolver, Settings.System.RINGTONE, null)
        // A new activity is built so that its summary is read from the cleared setting.
        assertTrue(Robolectric.setupActivity(Activity_Settings::class.java).findPreference(Activity_Settings.KEY_PREF_RINGTONE).summary.isNullOrEmpty())
    }

    @Test
    fun pickedRingtoneBecomesDefaultFromInternalThenExternal() {
        // Repeats the same steps for a ringtone in the internal store and one in the external
        // store.
        for ((uri, title) in listOf(MediaStore.Audio.Media.INTERNAL_CONTENT_URI to "Bell", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to "Chime")) {
            edit().putString(Activity_Settings.KEY_PREF_RINGTONE, addAudio(activity, uri, title, 0, 1).toString()).commit()
            // Runs work posted to the main looper before the default is read back.
            shadowOf(Looper.getMainLooper()).idle()
            val default = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
            // The actual default is checked by its row's title, not by its uri.
            activity.contentResolver.query(default, arrayOf(MediaStore.MediaColumns.TITLE), null, null, null)!!.use {
                assertTrue(it.moveToFirst())
                assertEquals(title, it.getString(0))
            }
            assertEquals(title, activity.findPreference(Activity_Settings.KEY_PREF_RINGTONE).summary)
        }
        // a ringtone whose file is gone can't be played and leaves the default as it is
        val gone = android.net.Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "999")
        // Makes the media player throw for this uri, as it would for a missing file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, gone), IOException("gone"))
        edit().putString(Activity_Settings.KEY_PREF_RINGTONE, gone.toString()).commit()
        shadowOf(Looper.getMainLooper()).idle()
        // The summary still names the last playable choice.
        assertEquals("Chime", activity.findPreference(Activity_Settings.KEY_PREF_RINGTONE).summary)
    }

    @Test
    fun suggestionSwitchAndScheduleSetAndCancelTheAlarm() {
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        edit().putString(Activity_Settings.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, "7").commit()
        // single fails unless exactly one alarm is scheduled, so the new interval replaced any
        // earlier alarm rather than adding one; 7 days is 7 * INTERVAL_DAY.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.scheduledAlarms.single().interval)
        edit().putBoolean(Activity_Settings.KEY_PREF_PUSH_RINGTONE, false).commit()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        edit().putBoolean(Activity_Settings.KEY_PREF_PUSH_RINGTONE, true).commit()
        // Switching back on schedules again with the stored 7-day interval, not the 1-day default.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.scheduledAlarms.single().interval)
    }

    @Test
    fun clearCacheRemovesTheFolder() {
        // The file sits in Cache/Music/album, and the check is that the Music folder itself is
        // gone, not merely emptied.
        val cache = File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/Cache/Music/album")
        assertTrue(cache.mkdirs() && File(cache, "track.mp3").createNewFile())
        click(Activity_Settings.KEY_PREF_CLEAR_CACHE)
        assertFalse(cache.parentFile.exists())
        assertEquals(activity.getString(R.string.settings_Cache_clear_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun libraryScanStoresMusicOnce() {
        // Only Song has IS_MUSIC 1, so the first scan stores one track and Podcast is left out.
        addAudio(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Song", 1, 0)
        addAudio(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Podcast", 0, 0)
        click(Activity_Settings.KEY_PREF_PUSH_LIBRARY)
        assertEquals(activity.getString(R.string.settings_library_scan_toast, 1), ShadowToast.getTextOfLatestToast())
        // The second scan finds only a path already stored, which InsertMusic refuses, so the
        // count is 0.
        click(Activity_Settings.KEY_PREF_PUSH_LIBRARY)
        assertEquals(activity.getString(R.string.settings_library_scan_toast, 0), ShadowToast.getTextOfLatestToast())
        // FilterMusicByDate needs a count above 0, so without this play nothing would match;
        // fromDate 0 accepts any play time.
        DBHelper.getInstance(activity).IncreasePlayCount("/music/Song.mp3")
        assertEquals("Song", DBHelper.getInstance(activity).FilterMusicByDate(0, "RINGTONE")!!.musicTitle)
    }

    @Test
    fun languageChangeSetsLocaleAndBackRestartsMain() {
        edit().putString(Activity_Settings.PREF_LANGUAGE_Settings, "German").commit()
        // The preference holds a language name, while the default locale is checked by its code.
        assertEquals("de", Locale.getDefault().language)
        activity.onBackPressed()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Activity_Main::class.java.name, next.component!!.className)
        // Back must start Activity_Main in a new task with the old task cleared, using exactly
        // these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }
}

/**
 * DBHelper is one per process; each test gets a new application, so it starts from none.
 */
fun resetDatabase() {
    // Reaches the companion's private instance by reflection, closes the open helper and clears
    // the field. The next getInstance then builds a helper on the current application.
    val instance = DBHelper::class.java.getDeclaredField("instance")
    instance.isAccessible = true
    (instance.get(null) as DBHelper?)?.close()
    instance.set(null, null)
}
