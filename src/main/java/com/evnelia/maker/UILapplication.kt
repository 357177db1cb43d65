/*
 * One helper copies the Realtime Database's remote_configs node into the default preferences. The
 * other builds the recognizer settings from what was copied, so it sees remote values only after
 * the first helper's answer has arrived.
 */
package com.evnelia.maker

import android.app.Application
import android.content.Context
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.FirebaseUtil
import com.evnelia.maker.Utils.SharedPref
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UILapplication : Application() {

    companion object {
        /**
         * Keeps the remote settings (recognition on or off, the recognizer's host and keys) with
         * SharedPref once the database answers.
         */
        fun CheckFireBaseRemoteConfigs(context: Context) {
            FirebaseUtil.GetRemoteConfigsRef().addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val sharedPref = SharedPref(context)
                    for (ds in dataSnapshot.children) {
                        val value = ds.value
                        // Each child's key becomes the preference key. Booleans stay booleans so
                        // LoadBoolean can read them; numbers and text are kept as strings.
                        if (value is Boolean) sharedPref.SaveBoolean(ds.key!!, value) else sharedPref.SaveString(ds.key!!, value.toString())
                    }
                }

                // A cancelled read leaves the values saved earlier in place.
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }

        fun GetAcrcloudConfigurations(context: Context): Map<String, Any> {
            val sharedPref = SharedPref(context)
            // Until remote settings arrive, the host and keys are empty strings; timeout is fixed
            // at 10.
            return mapOf("host" to sharedPref.LoadString(Constants.KEY_REC_HOST, "")!!,
                    "access_key" to sharedPref.LoadString(Constants.KEY_REC_ACCESS_KEY, "")!!,
                    "access_secret" to sharedPref.LoadString(Constants.KEY_REC_ACCESS_SECRET, "")!!,
                    "timeout" to 10)
        }
    }
}
