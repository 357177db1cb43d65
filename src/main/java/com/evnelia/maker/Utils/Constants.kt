/*
 * Keys and names shared across the app: preference and extra keys, the suggestion notification id,
 * and the child names of a feedback record.
 */
package com.evnelia.maker.Utils

object Constants {
    val RINGTONE_KEY = "RINGTONE"
    val KEY_REC_CHECK = "rec_check"
    val KEY_REC_HOST = "rec_host"
    val KEY_REC_ACCESS_KEY = "rec_access_key"
    val KEY_REC_ACCESS_SECRET = "rec_access_secret"
    /**
     * Activity_Main also reads the ringtone file path under this key as an intent extra.
     */
    val KEY_SAVED_RINGTONE_PATH = "saved_ringtone_path"
    val KEY_TONE_DURATION = "tone_duration"
    // Outside the ids that push messages take (0 to 2^30)
    val NOTIFICATION_ID = Int.MAX_VALUE
    val FIREBASE_MUISC_FEEDBACK_TIMESTAMP_NODE = "timestamp"
    val FIREBASE_MUISC_FEEDBACK_FEEDBACK_ID_NODE = "feedback_id"
    val FIREBASE_MUISC_FEEDBACK_DESCRIPTION_NODE = "description"
    val FIREBASE_MUISC_FEEDBACK_TITLE_NODE = "title"
}
