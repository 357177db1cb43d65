/*
 * Keeps a SQLite table of tracks keyed by file path, shared through one helper built on the
 * application context. Tracks enter once through InsertMusic. IncreasePlayCount bumps a track's
 * count and stamps its last play, and FilterMusicByDate reads back the most played track since a
 * given second.
 */
package com.evnelia.maker.DataBase

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.evnelia.maker.Models.MusicFile

/**
 * The music library with each track's play count and last play, in epoch seconds.
 */
class DBHelper private constructor(context: Context) : SQLiteOpenHelper(context, "music.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The path is the primary key, which is what makes InsertMusic refuse a second row for the
        // same file. New rows start with play_count and last_played at 0.
        db.execSQL("CREATE TABLE $MUSIC_TABLE ($MUSIC_COLUMN_path TEXT PRIMARY KEY, $MUSIC_COLUMN_title TEXT, " +
                "$MUSIC_COLUMN_artist TEXT, $MUSIC_COLUMN_album TEXT, $MUSIC_COLUMN_duration INTEGER, " +
                "$MUSIC_COLUMN_play_count INTEGER DEFAULT 0, $MUSIC_COLUMN_last_played INTEGER DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns false when the path is already in the library.
     */
    fun InsertMusic(path: String, title: String?, artist: String?, album: String?, duration: Int): Boolean {
        val values = ContentValues()
        values.put(MUSIC_COLUMN_path, path)
        values.put(MUSIC_COLUMN_title, title)
        values.put(MUSIC_COLUMN_artist, artist)
        values.put(MUSIC_COLUMN_album, album)
        values.put(MUSIC_COLUMN_duration, duration)
        // CONFLICT_IGNORE makes a duplicate path return -1 instead of throwing, and that becomes
        // false here.
        return writableDatabase.insertWithOnConflict(MUSIC_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    fun IncreasePlayCount(path: String) {
        // The count is raised inside SQL, so no read-modify-write is needed. A path that is not in
        // the table updates no row, and nothing fails.
        writableDatabase.execSQL("UPDATE $MUSIC_TABLE SET $MUSIC_COLUMN_play_count = $MUSIC_COLUMN_play_count + 1, " +
                "$MUSIC_COLUMN_last_played = ? WHERE $MUSIC_COLUMN_path = ?", arrayOf<Any>(System.currentTimeMillis() / 1000, path))
    }

    /**
     * The most played track last played at or after fromDate, or null.
     */
    fun FilterMusicByDate(fromDate: Long, type: String): MusicFile? {
        // fromDate is compared with last_played in epoch seconds. For example, 0 takes any track
        // ever played, while now minus 604800 takes only those played in the last seven days.
        // Tracks with count 0 never match, and ties on play_count come back in no set order.
        readableDatabase.rawQuery("SELECT $MUSIC_COLUMN_path, $MUSIC_COLUMN_title, $MUSIC_COLUMN_artist, $MUSIC_COLUMN_album, " +
                "$MUSIC_COLUMN_duration FROM $MUSIC_TABLE WHERE $MUSIC_COLUMN_play_count > 0 AND $MUSIC_COLUMN_last_played >= ? " +
                "ORDER BY $MUSIC_COLUMN_play_count DESC LIMIT 1", arrayOf(fromDate.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // The type argument is not read from the table; it is copied onto the result as given.
            return MusicFile(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), type)
        }
    }

    companion object {
        val MUSIC_TABLE = "music"
        val MUSIC_COLUMN_path = "path"
        val MUSIC_COLUMN_title = "title"
        val MUSIC_COLUMN_artist = "artist"
        val MUSIC_COLUMN_album = "album"
        val MUSIC_COLUMN_duration = "duration"
        val MUSIC_COLUMN_Type = "type"
        val MUSIC_COLUMN_play_count = "play_count"
        val MUSIC_COLUMN_last_played = "last_played"
        private var instance: DBHelper? = null

        /**
         * Synchronized so two threads cannot each create a helper. Building it on the application
         * context keeps the singleton from holding an activity.
         */
        @Synchronized
        fun getInstance(context: Context): DBHelper {
            if (instance == null)
                instance = DBHelper(context.applicationContext)
            return instance!!
        }
    }
}
