/*
 * Runs SuggestionsService over tracks stored with one play in DBHelper and reads the
 * "Notification_intent" broadcast it sends. The cut comes from crowd cut counts in the Firebase
 * tree when the track's names find them, and otherwise from the track's loudest stretch. It is
 * written under ToneMaker/RingTone on external storage. Generated WAVs put the loud part at known
 * samples, so loudAt and lengthMs can check where the cut starts and how long it is.
 */
package com.evnelia.maker.Services

import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.android.providers.media.MediaProvider
import com.evnelia.maker.Activties.resetDatabase
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.SoundEditor.CheapSoundFile
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.FirebaseUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SuggestionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db get() = DBHelper.getInstance(context)
    private val ringtones get() = File(Environment.getExternalStorageDirectory(), "ToneMaker/RingTone")

    @Before
    fun registerMediaStore() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    @After
    fun closeDatabase() = resetDatabase()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun played(file: File, title: String, artist: String?, album: String?, duration: Int) {
        db.InsertMusic(file.path, title, artist, album, duration)
        db.IncreasePlayCount(file.path)
    }

    /** 40 s of mono 8 kHz tone, by default loud from 20 s to 30 s. */
    private fun wav(name: String, loud: (Int) -> Boolean = { it in 160000 until 240000 }): File {
        val samples = 40 * 8000
        val buffer = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray()).putInt(16)
                .putInt(0x00010001).putInt(8000).putInt(16000).putInt(0x00100002).put("data".toByteArray()).putInt(2 * samples)
        for (i in 0 until samples)
            buffer.putShort(((if (loud(i)) 20000 else 1000) * Math.sin(i * 0.3)).toInt().toShort())
        return File(context.filesDir, name).apply { writeBytes(buffer.array()) }
    }

    /**
     * Keys are cut starts in milliseconds and values are their counts, all written in one update
     * under the given node.
     */
    private fun cuts(node: String, vararg starts: Pair<String, Int>) =
            FirebaseUtil.GetMusicDataRef()!!.child(node).updateChildren(starts.toMap(), null)

    /** Runs the service as its alarm starts it and waits for the recognition thread's broadcast. */
    private fun suggest(): Intent {
        // Recognition runs off the main thread, so the looper is idled and the broadcasts are
        // checked every 20 ms, up to 1000 times, about 20 s in all.
        Robolectric.buildIntentService(SuggestionsService::class.java, Intent()).create().handleIntent()
        repeat(1000) {
            idle()
            shadowOf(context).broadcastIntents.lastOrNull { it.action == "Notification_intent" }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no suggestion")
    }

    /** Whether the 20 samples from the given one of a ringtone WAV are loud. */
    private fun loudAt(ringtone: String, sample: Int): Boolean {
        val pcm = ByteBuffer.wrap(File(ringtone).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Twenty samples span 6 radians of the sine, so a loud stretch always shows a peak near
        // 20000 and a quiet one never passes 1000.
        return (0 until 20).maxOf { Math.abs(pcm.getShort(44 + 2 * (sample + it)).toInt()) } > 10000
    }

    private fun lengthMs(path: String) = CheapSoundFile.create(path, null).run {
        computeDoublesForAllZoomLevels()
        pixelsToMillisecs(mLenByZoomLevel[mZoomLevel] - 1)
    }

    @Test
    fun metachangedCountsAPlayForATitleMediaStoreHoldsOnce() {
        // The title holds an apostrophe yet must still lead to the MediaStore row and its path.
        // "Unknown" matches no row and adds nothing, so the sum is 1.
        context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, "/music/dont.mp3")
            put(MediaStore.MediaColumns.TITLE, "Don't Stop")
        })
        db.InsertMusic("/music/dont.mp3", "Don't Stop", null, null, 1000)
        for (track in listOf("Don't Stop", "Unknown"))
            context.sendBroadcast(Intent("com.android.music.metachanged").putExtra("track", track))
        idle()
        db.readableDatabase.rawQuery("SELECT SUM(play_count) FROM music WHERE path = ?", arrayOf("/music/dont.mp3")).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
    }

    @Test
    fun wavTrackWithoutCutsGivesItsDensestLoudStretch() {
        val track = wav("loud.wav")
        played(track, "Loud Song!", null, null, 40000)
        val intent = suggest()
        val ringtone = intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)!!
        // The file name is the title with its space and "!" dropped, and the WAV extension is
        // kept.
        assertEquals(File(ringtones, "LoudSong.wav").path, ringtone)
        assertEquals(track.path, intent.getStringExtra(DBHelper.MUSIC_COLUMN_path))
        assertEquals("Loud Song!", intent.getStringExtra(DBHelper.MUSIC_COLUMN_title))
        // Without cuts the tone spans the 10 s loud stretch, both in the broadcast duration and in
        // the written file.
        assertEquals(10000.0, intent.getIntExtra(Constants.KEY_TONE_DURATION, 0).toDouble(), 300.0)
        assertEquals(10000.0, lengthMs(ringtone), 500.0)
        // 0.1 s in, the cut is in the loud stretch
        assertTrue(loudAt(ringtone, 800))
    }

    @Test
    fun aGroupOfTwoCloseLoudFramesIsCutFromItsFirst() {
        // 144 ms frames; loud frames 35 and 42 are 1 s apart, frame 200 stands alone
        played(wav("bursts.wav") { it / 1152 in listOf(35, 42, 200) }, "Bursts", "Nobody", "Nothing", 40000)
        val intent = suggest()
        val ringtone = intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)!!
        // A 30 s cut from frame 35, at 5.04 s, covers frame 42 at 6.05 s, which is 8064 samples in
        // and checked by the second loudAt. A cut starting at frame 200 would fail that check.
        assertEquals(30000, intent.getIntExtra(Constants.KEY_TONE_DURATION, 0))
        assertTrue(loudAt(ringtone, 0) && loudAt(ringtone, 7 * 1152))
    }

    @Test
    fun knownCutOfTheNearestTrackLengthIsUsed() {
        played(wav("known.wav"), "Known", "Band Inc.", "Record", 40000)
        // The artist "Band Inc." is looked up as "Band Inc", since Firebase keys cannot hold a
        // dot. Of the two lengths, 41000 is nearest the 40000 ms track. A result of 30000 ms,
        // rather than the 10000 ms loud stretch, shows that cuts were used.
        cuts("Band Inc/Record/Known/cuts/90000", "1000" to 1)
        cuts("Band Inc/Record/Known/cuts/41000", "3000" to 2, "5000" to 1)
        val intent = suggest()
        assertEquals(30000, intent.getIntExtra(Constants.KEY_TONE_DURATION, 0))
        assertEquals(30000.0, lengthMs(intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)!!), 300.0)
    }

    @Test
    fun aCutOfExactlyTheTrackLengthIsWrittenOnce() {
        played(wav("exact.wav"), "Exact", "Band", "Record", 40000)
        // 40000 matches the track length exactly, and its start at 20000 is loud, whereas the
        // 39500 node's start at 1000 would be quiet.
        cuts("Band/Record/Exact/cuts/39500", "1000" to 1)
        cuts("Band/Record/Exact/cuts/40000", "20000" to 1)
        assertTrue(loudAt(suggest().getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)!!, 0))
        assertEquals(1, shadowOf(context).broadcastIntents.count { it.action == "Notification_intent" })
    }

    @Test
    fun mp3IsLookedUpUnderItsRecognisedNamesAndWrittenAsMp3() {
        val track = File(context.filesDir, "track01.mp3")
        javaClass.getResourceAsStream("/tone.mp3")!!.use { input -> track.outputStream().use { input.copyTo(it) } }
        played(track, "track01", "Unknown", "Unknown", 10000)
        // The stored names are track01 and Unknown, so this node can be reached only through names
        // recognised from the file. A cut from 4000 ms of a 10000 ms track leaves 6000 ms.
        cuts("Test Artist/Test Album/Test Tone/cuts/10000", "4000" to 1)
        val ringtone = suggest().getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)!!
        assertEquals(File(ringtones, "track01.mp3").path, ringtone)
        assertEquals(6000.0, lengthMs(ringtone), 300.0)
    }

    @Test
    fun noPlayedTrackGivesNothing() {
        // Nothing is awaited here, so a single idle is enough before checking that no broadcast
        // was sent and no folder was made.
        Robolectric.buildIntentService(SuggestionsService::class.java, Intent()).create().handleIntent()
        idle()
        assertTrue(shadowOf(context).broadcastIntents.none { it.action == "Notification_intent" })
        assertFalse(ringtones.exists())
    }
}
