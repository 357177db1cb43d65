// Stand-in for the system's MediaStore provider (Robolectric has none): the "media" authority's
// audio tables over an in-memory SQLite table. Tests and runs that need it register it.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, title TEXT, artist TEXT, " +
                "album TEXT, duration INTEGER, mime_type TEXT, _size INTEGER, is_music INTEGER DEFAULT 0, " +
                "is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)")
        return true
    }

    // content://media/<volume>/audio/media[/<id>]
    private fun where(uri: Uri, selection: String?): String {
        // Every path under the authority reaches this one audio table, with the fourth segment as
        // row id, unlike the system provider, which keeps images, video and files apart.
        val id = uri.pathSegments.getOrNull(3)
        return "volume = ?" + (if (id == null) "" else " AND _id = " + id.toLong()) +
                (if (selection.isNullOrEmpty()) "" else " AND ($selection)")
    }

    private fun args(uri: Uri, selectionArgs: Array<String>?) = arrayOf(uri.pathSegments[0]) + (selectionArgs ?: emptyArray())

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder, uri.getQueryParameter("limit"))

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        row.put("volume", uri.pathSegments[0])
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
            db.delete("audio", where(uri, selection), args(uri, selectionArgs))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
            db.update("audio", values, where(uri, selection), args(uri, selectionArgs))

    override fun getType(uri: Uri): String? = query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
}
