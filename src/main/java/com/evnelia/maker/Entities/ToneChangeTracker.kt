/*
 * Creating an instance stores the current time under KEY_RUN_STARTED, in the seconds unit DBHelper
 * keeps last plays in.
 */
package com.evnelia.maker.Entities

import android.content.Context
import com.evnelia.maker.Utils.SharedPref

/**
 * Records when the current suggestion run began, in epoch seconds.
 */
class ToneChangeTracker(context: Context) {
    init {
        SharedPref(context).SaveString(KEY_RUN_STARTED, (System.currentTimeMillis() / 1000).toString())
    }

    companion object {
        val KEY_RUN_STARTED = "ToneChangeRunStarted"
    }
}
