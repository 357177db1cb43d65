/*
 * Wraps the default SharedPreferences. Loads return the given default when a key is missing. Saves
 * use apply, which updates memory at once and writes to disk in the background.
 */
package com.evnelia.maker.Utils

import android.content.Context
import android.preference.PreferenceManager

/**
 * The app's default shared preferences, the same ones the settings screen writes.
 */
class SharedPref(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun LoadString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun SaveString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun LoadBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun SaveBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
