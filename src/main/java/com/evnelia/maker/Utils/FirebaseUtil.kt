/*
 * Hands out references to top-level nodes of the default Realtime Database instance; each call
 * builds a new reference.
 */
package com.evnelia.maker.Utils

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

object FirebaseUtil {
    fun getFeedbacksRef(): DatabaseReference = FirebaseDatabase.getInstance().reference.child("feedbacks")

    /**
     * Known cuts, as artist/album/title/cuts/<track length in ms>/<start in ms>.
     */
    fun GetMusicDataRef(): DatabaseReference? = FirebaseDatabase.getInstance().reference.child("music_data")

    /**
     * UILapplication reads this node once to fill the preferences.
     */
    fun GetRemoteConfigsRef(): DatabaseReference = FirebaseDatabase.getInstance().reference.child("remote_configs")
}
