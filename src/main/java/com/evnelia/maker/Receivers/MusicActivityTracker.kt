/*
 * Counts a play for a track named in a broadcast. onReceive takes the "track" extra, looks up the
 * audio file with exactly that title in the external MediaStore and, when exactly one row matches,
 * passes its file path to the DBHelper instance's IncreasePlayCount. The query helper wraps the
 * content resolver, appends a limit parameter only for a positive limit, and returns null when
 * there is no resolver or the provider throws UnsupportedOperationException.
 */
package com.evnelia.maker.Receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.evnelia.maker.DataBase.DBHelper

/**
 * This broadcast receiver will receive the intent added in the registered broadcast receivers
 */
class MusicActivityTracker : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val track = intent.getStringExtra("track")

        val db = DBHelper.getInstance(context)

        if (track != null) {
            // Single quotes are doubled so a title such as Don't becomes title='Don''t' and stays
            // one SQL string literal.
            val whereClause = "title='" + track.replace("'".toRegex(), "''") + "'"

            // Query for the music need to be played now
            val cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.AudioColumns.DATA), whereClause, null, null, 0)
            if (cursor != null) {
                try {
                    // Zero matches, or several files sharing one title, leave every count
                    // unchanged because no single path can be chosen.
                    if (cursor.count == 1) {
                        cursor.moveToNext()

                        val mPath: String = cursor.getString(0)
                        db.IncreasePlayCount(mPath)
                    }
                } finally {
                    // Runs even if reading the path or updating the count throws, so the cursor is
                    // always released.
                    cursor.close()
                }
            }
        }


    }

    /**
     * A safe query method
     */
    fun query(
        context: Context, uri: Uri, projection: Array<String>,
        selection: String, selectionArgs: Array<String>?, sortOrder: String?, limit: Int
    ): Cursor? {
        try {
            val resolver = context.contentResolver ?: return null

            var limituri: Uri = uri
            // A limit of 0 or less adds no parameter; onReceive passes 0, so its lookup is
            // unlimited.
            if (limit > 0) {
                limituri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build()
            }

            return resolver.query(limituri, projection, selection, selectionArgs, sortOrder)
        } catch (ex: UnsupportedOperationException) {
            return null
        }
    }
}
