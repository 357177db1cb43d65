/*
 * Runs the app's settings screen on top of the framework preference classes. onCreate inflates the
 * preference XML, fills summaries from SharedPref and the system ringtone, and wires click
 * handlers for the library scan and cache clearing. While the screen is started,
 * onSharedPreferenceChanged copies each changed value into SharedPref and then acts on it: it
 * reschedules suggestions, swaps the device ringtone through MediaStore, or switches locale and
 * recreates the screen. A ringtone change runs getCursor, then ChangeRingtone, then a posted
 * GetCurrentRingtone to refresh the summary. onBackPressed reads the language flag set here to
 * restart the main screen in a fresh task.
 */
package com.evnelia.maker.Activties

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.preference.RingtonePreference
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Toast

import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Entities.SuggestionJobScheduler
import com.evnelia.maker.R
import com.evnelia.maker.Utils.LocaleHelper
import com.evnelia.maker.Utils.SharedPref
import com.evnelia.maker.Views.CustomEditTextPreference

import java.io.File

import org.jetbrains.anko.alert

/**
 * Registers itself as the change listener for the default shared preferences in onStart and
 * unregisters in onStop, so no change handling runs while the screen is stopped.
 */
class Activity_Settings : PreferenceActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    internal var sharedPref: SharedPref? = null
    /**
     * Index 0 is internal storage and index 1 is external; getCursor picks one by this index.
     */
    internal var contentUris = arrayOf(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
    /**
     * Created in onCreate; ChangeRingtone uses it to defer the summary refresh until the listener
     * call has returned.
     */
    internal var mHandler: Handler? = null
    /**
     * Holds the stored English language name, such as "Thai", which onCreate maps to a localized
     * label.
     */
    internal var languagesummary: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = SharedPref(this)

        mHandler = Handler()
        // Set after super.onCreate but before setContentView, so the inflated layout and
        // preferences take this theme.
        setTheme(R.style.SettingsStyle)

        val window = this.window

        // On Lollipop and later, statusBarColor only takes effect when the window draws system bar
        // backgrounds and the status bar is not translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.app_decorview_color)
        }
        setContentView(R.layout.activity_settings)

        val toolbar = findViewById(R.id.toolbar) as Toolbar

        // When the key is missing, getString returns the default URI string, which parses equal to
        // DEFAULT_RINGTONE_URI, so the default is written out explicitly; a stored non-default
        // ringtone is left untouched.
        if (Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).
                getString(Activity_Settings.KEY_PREF_RINGTONE,
                        Settings.System.DEFAULT_RINGTONE_URI.toString()))
                == Settings.System.DEFAULT_RINGTONE_URI) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(KEY_PREF_RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString())
                    .apply()
        }
        // Must come before every findPreference call below; before the XML is inflated they return
        // null and the casts throw.
        addPreferencesFromResource(R.xml.preferences)

        // The summary comes from SharedPref, which onSharedPreferenceChanged keeps in step with
        // the edited value.
        val pref = findPreference(KEY_PREF_User_Name) as CustomEditTextPreference
        pref.setSummary(sharedPref?.LoadString(KEY_PREF_User_Name, resources.getString(R.string.default_display_name)))
        GetCurrentRingtone()

        toolbar.isClickable = true
        // Resolves the theme's up-arrow drawable by attribute rather than by a fixed resource id.
        toolbar.setNavigationIcon(getResIdFromAttribute(this, R.attr.homeAsUpIndicator))
        toolbar.title = getString(R.string.main_menu_settings)
        toolbar.setTitleTextColor(resources.getColor(R.color.white))
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val libraryPreference = findPreference(KEY_PREF_PUSH_LIBRARY)
        // Returning true tells the framework the click was handled.
        libraryPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {

            Set_Library_With_The_Same_Tone()
            true
        }
        val clearCachePreference = findPreference(KEY_PREF_CLEAR_CACHE)
        // Same steps as ClearCache: the toast appears only when the cache directory no longer
        // exists after deletion.
        clearCachePreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val cacheDir = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/Cache/Music"
            val cache = File(cacheDir)
            deleteRecursive(cache)
            if (!cache.isDirectory) {
                Toast.makeText(this@Activity_Settings, R.string.settings_Cache_clear_toast, Toast.LENGTH_LONG).show()
            }
            true
        }

        val languages_settings = findPreference(PREF_LANGUAGE_Settings) as ListPreference
        // Falls back to a string resource when no language has been saved yet.
        languagesummary = sharedPref?.LoadString(PREF_LANGUAGE_Settings, resources.getString(R.string.settings_Languages_options))

        // Maps the stored English name to the label in the current locale; an unknown or default
        // value keeps the summary from the XML.
        if (languagesummary == "Arabic") {
            languages_settings.setSummary(resources.getString(R.string.language_arabic))

        } else if (languagesummary == "English") {
            languages_settings.setSummary(resources.getString(R.string.language_english))

        } else if (languagesummary == "Thai") {
            languages_settings.setSummary(resources.getString(R.string.language_thai))
        } else if (languagesummary == "German") {
            languages_settings.setSummary(resources.getString(R.string.language_german))
        } else if (languagesummary == "French") {
            languages_settings.setSummary(resources.getString(R.string.language_french))
        } else if (languagesummary == "Spanish") {
            languages_settings.setSummary(resources.getString(R.string.language_spanish))
        } else if (languagesummary == "Italian") {
            languages_settings.setSummary(resources.getString(R.string.language_italy))
        } else if (languagesummary == "Polish") {
            languages_settings.setSummary(resources.getString(R.string.language_polish))
        } else if (languagesummary == "Russian") {
            languages_settings.setSummary(resources.getString(R.string.language_russian))
        } else if (languagesummary == "Chinese") {
            languages_settings.setSummary(resources.getString(R.string.language_chinese))
        }
    }

    /**
     * Fires only while registered, that is between onStart and onStop; each branch first mirrors
     * the new value into SharedPref.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences,
                                           key: String) {
        if (key == KEY_PREF_User_Name) {
            val pref = findPreference(key)
            // Set summary to be the user-description for the selected value
            sharedPref?.SaveString(KEY_PREF_User_Name, sharedPreferences.getString(key, "")!!)
            pref.setSummary(sharedPreferences.getString(key, ""))

        } else if (key == KEY_PREF_PUSH_RINGTONE) {
            val Switch = sharedPreferences.getBoolean(key, false)
            sharedPref?.SaveBoolean(KEY_PREF_PUSH_RINGTONE, Switch)
            // The new switch value is saved before SuggestionJobScheduler is constructed.
            SuggestionJobScheduler(this@Activity_Settings, true)

        } else if (key == KEY_PREF_PUSH_NOTIFICATION_SCHEDULE) {
            sharedPref?.SaveString(KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, sharedPreferences.getString(key, "")!!)
            SuggestionJobScheduler(this@Activity_Settings, true)

        } else if (key == KEY_PREF_PUSH_TIME_SCHEDULE) {
            sharedPref?.SaveString(KEY_PREF_PUSH_TIME_SCHEDULE, sharedPreferences.getString(key, "")!!)

        } else if (key == KEY_PREF_RINGTONE) {
            val uri = Uri.parse(sharedPreferences.getString(KEY_PREF_RINGTONE, "DEFAULT_RINGTONE_URI"))
            // A ringtone that can't be opened (its file is gone) leaves the default as it is.
            val ringtone = RingtoneManager.getRingtone(this@Activity_Settings, uri) ?: return
            val title = ringtone.getTitle(this@Activity_Settings)
            // Searches internal storage first (index 0); only if no ringtone there has this exact
            // title does it close that cursor and query external storage (index 1).
            val cursor = getCursor(title, 0)
            if (cursor!!.count > 0) {
                // use closes the cursor once ChangeRingtone has walked it.
                cursor.use { ChangeRingtone(it, title) }

            } else {
                cursor.close()
                getCursor(title, 1).use { ChangeRingtone(it, title) }

            }

        } else if (key == KEY_PREF_PRIVACY) {
            val Switch = sharedPreferences.getBoolean(key, false)
            sharedPref?.SaveBoolean(KEY_PREF_PRIVACY, Switch)
            Log.e("KEY_PREF_PRIVACY", Switch.toString())

        } else if (key == PREF_LANGUAGE_Settings) {
            // Captured before setLocale so that a real change can be detected afterwards.
            val language = LocaleHelper.getLanguage(this@Activity_Settings)
            val languages_settings = findPreference(PREF_LANGUAGE_Settings) as ListPreference
            val selectedLanguage = sharedPreferences.getString(key, "")
            Log.d(TAG, "onSharedPreferenceChanged: " + selectedLanguage!!.toString())
            // Shows the raw English name only until recreate, after which onCreate sets the
            // localized label.
            languages_settings.setSummary(selectedLanguage)
            // Each name maps to a two-letter language code, e.g. "German" becomes "de"; an
            // unlisted name leaves the locale as it was.
            if (selectedLanguage == "Arabic") {
                LocaleHelper.setLocale(this@Activity_Settings, "ar")
            } else if (selectedLanguage == "Thai") {
                LocaleHelper.setLocale(this@Activity_Settings, "th")
            } else if (selectedLanguage == "English") {
                LocaleHelper.setLocale(this@Activity_Settings, "en")
            } else if (selectedLanguage == "Spanish") {
                LocaleHelper.setLocale(this@Activity_Settings, "es")
            } else if (selectedLanguage == "French") {
                LocaleHelper.setLocale(this@Activity_Settings, "fr")
            } else if (selectedLanguage == "German") {
                LocaleHelper.setLocale(this@Activity_Settings, "de")
            } else if (selectedLanguage == "Italian") {
                LocaleHelper.setLocale(this@Activity_Settings, "it")
            } else if (selectedLanguage == "Polish") {
                LocaleHelper.setLocale(this@Activity_Settings, "pl")
            } else if (selectedLanguage == "Russian") {
                LocaleHelper.setLocale(this@Activity_Settings, "ru")
            } else if (selectedLanguage == "Chinese") {
                LocaleHelper.setLocale(this@Activity_Settings, "zh")
            }
            // The flag is read by onBackPressed to restart the app in the new language.
            if (LocaleHelper.getLanguage(this@Activity_Settings) != language) {
                sharedPref?.SaveBoolean("LanguageChanged",true)
            }
            // Re-runs onCreate so every string and summary reloads under the new locale.
            recreate()

        }
    }

    /**
     * Expects a cursor from getCursor, since it reads columns by index: 0 is the file path, 2 the
     * MIME type, 3 the size and 4 the artist, while the title comes from the argument. For each
     * row it replaces the MediaStore entry for that file with one flagged as a ringtone and not a
     * notification, then sets the new row as the system default ringtone.
     */
    fun ChangeRingtone(ringtoneCursor: Cursor?, title: String) {
        while (ringtoneCursor!!.moveToNext()) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, ringtoneCursor.getString(0))
            values.put(MediaStore.MediaColumns.TITLE, title)
            values.put(MediaStore.MediaColumns.MIME_TYPE, ringtoneCursor.getString(2))
            values.put(MediaStore.MediaColumns.SIZE, ringtoneCursor.getString(3))
            values.put(MediaStore.Audio.AudioColumns.ARTIST, ringtoneCursor.getString(4))
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)
            // Picks the internal or external audio table from the file path, so delete and insert
            // hit the table the row came from.
            val uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneCursor.getString(0))
            // Removes the existing row with the same path first, so the insert does not leave two
            // entries for one file.
            contentResolver.delete(
                    uri,
                    MediaStore.MediaColumns.DATA + "=?",
                    arrayOf(ringtoneCursor.getString(0).toString()))
            val newUri = contentResolver.insert(uri, values)
            try {
                // Writing system settings can throw, for instance a SecurityException without
                // permission; the catch turns that into an alert.
                RingtoneManager.setActualDefaultRingtoneUri(
                        this@Activity_Settings,
                        RingtoneManager.TYPE_RINGTONE,
                        newUri)



                // Posted instead of called directly, so the summary refresh runs on the main
                // thread after the current listener call finishes.
                mHandler?.post { GetCurrentRingtone() }

            } catch (e: Throwable) {
                alert("error while setting new ringtone", "error", ChangeRingtoneAlert).show()
            }

        }
    }

    override fun onStop() {
        super.onStop()
        // A stopped screen follows no changes; onStart registers the listener again
        preferenceScreen.sharedPreferences
                .unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Set up a listener whenever a key changes
        preferenceScreen.sharedPreferences
                .registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Reads the system's actual default ringtone rather than the stored preference, so the summary
     * shows what the device will really play.
     */
    fun GetCurrentRingtone() {
        val pref_Ringtone = findPreference(KEY_PREF_RINGTONE) as RingtonePreference
        val ringtone = RingtoneManager.getRingtone(
                this@Activity_Settings,
                RingtoneManager.getActualDefaultRingtoneUri(
                        this@Activity_Settings,
                        RingtoneManager.TYPE_RINGTONE))
        // A silent or unplayable default ringtone has no Ringtone and leaves the summary empty.
        val Title = ringtone?.getTitle(this@Activity_Settings)

        pref_Ringtone.summary = Title
        // invalidateViews redraws the top-level rows; updateAll_PrefereneScreens also refreshes
        // adapters of nested screens that invalidateViews does not reach.
        listView.invalidateViews()
        updateAll_PrefereneScreens(preferenceScreen)
    }

    /**
     * Walks the preference tree depth first, notifying each PreferenceScreen's adapter so nested
     * screens redraw too.
     */
    private fun updateAll_PrefereneScreens(pg: PreferenceGroup) {
        if (pg is PreferenceScreen) {
            (pg.rootAdapter as BaseAdapter).notifyDataSetChanged()
        }

        // Upper bound of an inclusive range; a group with no children gives 0..-1, which runs no
        // iterations.
        val count = pg.preferenceCount - 1

        for (i in 0..count) {
            val preference = pg.getPreference(i)
            if (preference is PreferenceGroup)
                updateAll_PrefereneScreens(preference)
        }

    }

    /**
     * Index i selects from contentUris: 0 is internal and 1 is external. Any other value throws
     * ArrayIndexOutOfBoundsException. Only rows already flagged as ringtones whose title matches
     * exactly are returned.
     */
    fun getCursor(title: String, i: Int): Cursor? {

        // The order of these columns is what ChangeRingtone's column indices rely on.
        val projection = arrayOf(MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.Audio.AudioColumns.ARTIST)

        // The title is bound through the ? placeholder, so quotes or other symbols in a title are
        // matched literally.
        val selection = MediaStore.Audio.AudioColumns.IS_RINGTONE + " != 0 " +
                " AND " + MediaStore.MediaColumns.TITLE + " = ? "

        val selectionArgs = arrayOf<String?>(title)
        return contentResolver
                .query(contentUris[i], projection,selection, selectionArgs, null)

    }

    /**
     * Adds each music track of MediaStore that the database does not hold yet, and toasts how many.
     */
    fun Set_Library_With_The_Same_Tone() {
        // InsertMusic returns true only when it adds a row, so added counts new tracks, not every
        // scanned one.
        val db = DBHelper.getInstance(this)
        var added = 0
        val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DURATION)
        // A null cursor skips the loop and the toast reports 0; use closes the cursor after the
        // loop.
        contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0", null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indices follow the projection: path, title, artist, album and duration
                // read as an Int.
                if (db.InsertMusic(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)))
                    added++
            }
        }
        Toast.makeText(this, getString(R.string.settings_library_scan_toast, added), Toast.LENGTH_LONG).show()
    }

    /**
     * Performs the same steps as the clear-cache click handler in onCreate.
     */
    fun ClearCache() {

        val cacheDir = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/Cache/Music"
        val cache = File(cacheDir)

        deleteRecursive(cache)

        // If deletion left the directory in place, no toast is shown.
        if (!cache.isDirectory) {
            Toast.makeText(this@Activity_Settings, R.string.settings_Cache_clear_toast, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Deletes children before their parent, since File.delete does not remove a directory that
     * still has entries.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child)

        fileOrDirectory.delete()
    }

    /**
     * When the language flag is set, starts the main screen in a new, cleared task so all screens
     * reload in the new locale, and on Jelly Bean and later finishes every activity in this task.
     */
    override fun onBackPressed() {
        if(sharedPref?.LoadBoolean("LanguageChanged",false) == true){
            val intent = Intent(this, Activity_Main::class.java);
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
        startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
    }
        super.onBackPressed()
    }

    companion object {
        /**
         * These strings must match the keys in the preference XML, or findPreference returns null
         * and the casts in onCreate throw.
         */
        val KEY_PREF_User_Name = "PREF_USERNAME"
        val KEY_PREF_RINGTONE = "defaultRingtone"
        val KEY_PREF_PRIVACY = "PREF_PRIVACY"
        val KEY_PREF_PUSH_RINGTONE = "PREF_RINGTONE"
        val KEY_PREF_PUSH_NOTIFICATION_SCHEDULE = "PREF_NOTIFICATION_SCHEDULE"
        val KEY_PREF_PUSH_TIME_SCHEDULE = "PREF_TIME_SCHEDULE"
        val KEY_PREF_CLEAR_CACHE = "PREF_CLEAR_CACHE"
        val KEY_PREF_PUSH_LIBRARY = "PREF_LIBRARY_SCAN"
        val PREF_LANGUAGE_Settings = "PREF_LANGUAGE_Settings"
        /**
         * Returns 0 for attribute 0 without touching the theme; otherwise it returns the resource
         * id the current theme resolves for the attribute.
         */
        private fun getResIdFromAttribute(activity: Activity, attr: Int): Int {
            if (attr == 0)
                return 0
            val typedvalueattr = TypedValue()
            activity.theme.resolveAttribute(attr, typedvalueattr, true)
            return typedvalueattr.resourceId
        }

        /**
         * Used as the log tag in the language branch of onSharedPreferenceChanged.
         */
        val TAG = "PreferenceActivity"



    }
}
