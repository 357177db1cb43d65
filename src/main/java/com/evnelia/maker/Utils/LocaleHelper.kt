/*
 * Stores a language code under one preference key and applies it to the default locale and to a
 * context's resource configuration. onCreate reapplies the stored choice.
 */
package com.evnelia.maker.Utils

import android.content.Context
import java.util.Locale

/**
 * Keeps the chosen language code with SharedPref and applies it to a context's resources.
 */
object LocaleHelper {
    private val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    fun onCreate(context: Context) {
        applyLocale(context, getLanguage(context))
    }

    /**
     * Until a language is chosen, this falls back to the current default locale's language.
     */
    fun getLanguage(context: Context): String =
            SharedPref(context).LoadString(SELECTED_LANGUAGE, Locale.getDefault().language)!!

    fun setLocale(context: Context, language: String) {
        SharedPref(context).SaveString(SELECTED_LANGUAGE, language)
        applyLocale(context, language)
    }

    private fun applyLocale(context: Context, language: String) {
        val locale = Locale(language)
        // Setting the default locale as well makes locale-dependent formatting follow the choice,
        // not only the resources.
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
