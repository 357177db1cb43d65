/*
 * Picks a recently added track from the local database, cuts a segment of it into a separate
 * ringtone file and announces the result by broadcast. Control runs from onHandleIntent through
 * loadfile and CheckRecRemoteConfigs. From there it goes either through ACRCloud recognition in
 * RecThread or straight to the stored tags, then to a Firebase lookup of stored cuts. A found cut
 * goes through DurationSelection and SetCutStartTime; otherwise ManualOffineSelection picks one
 * from the audio data. Both paths end in SaveRingTone and PrepareNotificationBroadCast. The steps
 * share musicFile, mFile, mSoundFile, outPath and ToneDuration, which must be set in that order
 * before the save.
 */
package com.evnelia.maker.Services

import android.app.IntentService
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.util.Log
import com.acrcloud.utils.ACRCloudRecognizer
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Entities.ToneChangeTracker
import com.evnelia.maker.Models.MusicFile
import com.evnelia.maker.Models.MusicType
import com.evnelia.maker.Models.SelectionPoint
import com.evnelia.maker.R
import com.evnelia.maker.SoundEditor.CheapSoundFile
import com.evnelia.maker.UILapplication
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.FirebaseUtil
import com.evnelia.maker.Utils.SharedPref
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter

class SuggestionsService : IntentService("SuggestionsService") {

    private lateinit var mHandler: Handler
    private lateinit var mSharedPref: SharedPref
    var musicFile: MusicFile? = null
    /**
     * Requested length in milliseconds, set by SaveRingTone before the end is clamped to the
     * track, and sent in the broadcast.
     */
    private var ToneDuration: Int = 0
    private lateinit var mFile: File
    private var mSoundFile: CheapSoundFile? = null
    private lateinit var mSaveHandler: Handler
    private var outputFile: File? = null
    /**
     * Path of the file last chosen by makeRingtoneFilename; PrepareNotificationBroadCast reads it.
     */
    private var outPath: String? = null
    private var parentdir: String? = null

    /**
     * Runs on the IntentService worker thread and rebuilds the handlers and preferences on every
     * intent.
     */
    override fun onHandleIntent(intent: Intent?) {
        mHandler = Handler()
        mSaveHandler = Handler()
        mSharedPref = SharedPref(this)
        ToneChangeTracker(this)

        val mDB = DBHelper.getInstance(this)

        //get audio from the last 30 days
        var fromDate = System.currentTimeMillis() / 1000 - 2592000
        musicFile = mDB!!.FilterMusicByDate(fromDate, Constants.RINGTONE_KEY)
        if (musicFile == null) {
            //fall back to a much older start date
            fromDate = 322344281
            musicFile = mDB.FilterMusicByDate(fromDate, Constants.RINGTONE_KEY)
        }
        musicFile?.type = MusicType.RINGTONE.toString()

        // Without a track or a path, nothing is written or broadcast.
        if (musicFile == null || musicFile!!.musicPath == null) return

        mFile = File(musicFile!!.musicPath)
        UILapplication.CheckFireBaseRemoteConfigs(this)
        loadfile()
    }

    /**
     * Any exception from loading or computing the sound data is logged, and no ringtone is made.
     */
    fun loadfile() {
        try {
            mSoundFile = CheapSoundFile.create(mFile.absolutePath, null)
            if (mSoundFile != null) {
                mSoundFile!!.computeDoublesForAllZoomLevels()
                CheckRecRemoteConfigs()
            }
        } catch (e: Exception) {
            Log.e("SuggestionsService", "Error while loading sound file" + e)
            this.SendErrorReport()
        }

    }

    private fun CheckRecRemoteConfigs() {
        // The preference defaults to true, so recognition runs unless false has been stored.
        val RecCheck = mSharedPref.LoadBoolean(Constants.KEY_REC_CHECK, true)!!
        if (RecCheck) {
            //recognize with rec lib
            RecThread().start()
        } else {
            //recognition is disabled, look up the cuts with the stored tags
            val artist = UpdateTextChars(musicFile?.artist)
            val album = UpdateTextChars(musicFile?.album)
            val songTitle = UpdateTextChars(musicFile?.musicTitle)
            CheckFireBase(artist, album, songTitle)
        }
    }

    /**
     * Sends the track to ACRCloud and passes the first match's artist, album and title to
     * CheckFireBase. On no match or any error it passes the track's own tags instead.
     */
    inner class RecThread : Thread() {
        override fun run() {
            val recognizer = ACRCloudRecognizer(UILapplication.GetAcrcloudConfigurations(this@SuggestionsService))
            val result = recognizer.recognizeByFile(mFile.absolutePath, 80)
            try {
                // The raw response is checked only for the substring "No result" before any JSON
                // parsing.
                if (result.toString().contains("No result")) {
                    CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
                } else {
                    Log.e("RECTHREAD ", result.toString())
                    val mapper = ObjectMapper()
                    try {
                        // Jackson's path() yields a missing node rather than null, so a response
                        // without metadata.music gives an empty iterator. The next() below then
                        // throws NoSuchElementException, which the outer catch handles.
                        val jsonrecresults = mapper.readTree(result).path("metadata").path("music").elements()
                        val jsonSong = jsonrecresults.next()
                        val jsontitle = jsonSong.path("title")
                        val jsonalbum = jsonSong.path("album").path("name")
                        val jsonartistsarray = jsonSong.path("artists").elements()
                        val songTitle = UpdateTextChars(jsontitle.textValue())
                        val album = UpdateTextChars(jsonalbum.textValue())
                        // toString() of a text node keeps its surrounding quotes, and
                        // UpdateTextChars strips them because '"' is in its character set.
                        val artist = UpdateTextChars(jsonartistsarray.next().path("name").toString())
                        // A missing album name gives a null textValue, so album!! throws and the
                        // outer catch falls back to the stored tags.
                        CheckFireBase(artist, album!!, songTitle)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // The stored tags are passed unstripped here; CheckFireBase strips them
                        // itself.
                        CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
                CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
            }

        }
    }

    /**
     * Groups neighbouring data points whose start times are no more than 2500 apart. closeSteps
     * counts the close steps in a group, and the group with the most steps becomes the ringtone.
     * A group runs from its first point to its last.
     */
    fun ManualOffineSelection() {
        // FilterData runs before dataPointsArrayList is read.
        mSoundFile!!.FilterData()
        val pointsSelectionList = ArrayList<SelectionPoint>()
        var endTime: Double
        var closeSteps = 0
        // Stopping one short keeps i + 1 in range. With fewer than two points the loop never runs,
        // no group is recorded and both bounds stay 0.
        val forCount = mSoundFile!!.dataPointsArrayList.size - 1
        var i = 0
        while (i < forCount) {

            val differenceTime = mSoundFile!!.dataPointsArrayList[i + 1].startMillis - mSoundFile!!.dataPointsArrayList[i].startMillis
            if (differenceTime <= 2500.0) {
                closeSteps++
                if (mSoundFile!!.dataPointsArrayList.size == i + 2) {
                    pointsSelectionList.add(SelectionPoint(i + 1, closeSteps, mSoundFile!!.dataPointsArrayList[i + 1 - closeSteps].startMillis, mSoundFile!!.dataPointsArrayList[i + 1].startMillis))
                }
            } else {
                // Trace for start times 0, 1000, 2000, 10000, 11000: the gap at i = 2 records a
                // group from 0 to 2000 with closeSteps 2. The end check at i = 3 records a group
                // from 10000 to 11000 with 1, so the first group wins.
                pointsSelectionList.add(SelectionPoint(i + 1, closeSteps, mSoundFile!!.dataPointsArrayList[i - closeSteps].startMillis, mSoundFile!!.dataPointsArrayList[i].startMillis))
                // a gap ends the current group of close points
                closeSteps = 0
                i++
                continue
            }
            i++
        }

        var sSelection = 0.0
        var eSelection = 0.0
        var mostCloseSteps = 0
        // Only a strictly greater closeSteps wins, so ties keep the earliest group. If no group has
        // closeSteps above 0, both bounds stay 0.
        for (j in pointsSelectionList.indices) {
            if (pointsSelectionList[j].closeSteps > mostCloseSteps) {
                mostCloseSteps = pointsSelectionList[j].closeSteps
                sSelection = pointsSelectionList[j].startMillis
                eSelection = pointsSelectionList[j].endMillis
            }
        }

        val selectionLength = eSelection - sSelection


        // A group shorter than 30 seconds is padded at the end. For the group from 0 to 2000,
        // endTime = 2000 + 28000 = 30000.
        endTime = if (selectionLength < 30000) {
            eSelection + (30000 - selectionLength)
        } else {
            eSelection
        }
        // keep the extended end only while it stays inside the track
        if (!(endTime < mSoundFile!!.pixelsToMillisecs(mSoundFile!!.mLenByZoomLevel[mSoundFile!!.mZoomLevel] - 1)))
            endTime = eSelection


        // Starts under one second become 1000 ms after the end is fixed, so the example above
        // saves 1000 to 30000.
        if (sSelection / 1000 < 1)
            sSelection = 1000.0
        SaveRingTone(sSelection.toInt(), endTime.toInt())

    }

    /**
     * Takes start and end in milliseconds, converts them to frames and writes an MP3, retrying as
     * WAV if that fails. It re-reads the output and broadcasts only if every step succeeds.
     */
    fun SaveRingTone(mStartPosMilliS: Int, inEndPosMilliS: Int) {

        var EndPosMilliS = inEndPosMilliS
        ToneDuration = EndPosMilliS - mStartPosMilliS


        // The end is clamped to the track duration, but ToneDuration keeps the requested length.
        if (musicFile!!.duration!! < EndPosMilliS)
            EndPosMilliS = musicFile!!.duration!!
        // Milliseconds × 0.001 gives seconds, so 1000 ms becomes secondsToFrames(1.0).
        val startTime = mSoundFile!!.secondsToFrames(mStartPosMilliS * 0.001)
        val endTime = mSoundFile!!.secondsToFrames(EndPosMilliS * 0.001)
        val duration = endTime - startTime
        // Five seconds of frames are passed to the writers as the fade length.
        val mSmoothFadeFrames = mSoundFile!!.secondsToFrames(5.0)

        // A null musicTitle throws here.
        outPath = makeRingtoneFilename(musicFile!!.musicTitle!!, ".mp3")
        if (outPath == null) {
            Log.e("Erorr", "No Unique FileName")
            return
        }

        outputFile = File(outPath!!)
        var fallbacktowavfile = false
        try {
            mSoundFile!!.WriteFile(outputFile!!, startTime, duration, false, false, mSmoothFadeFrames)
        } catch (e: Exception) {
            // A partly written MP3 is deleted before the WAV attempt so no broken file is left
            // behind.
            if (outputFile!!.exists()) {
                outputFile!!.delete()
            }
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            Log.e("error", "Error: Failed to create " + outPath)
            Log.e("error", sw.toString())

            fallbacktowavfile = true
        }

        if (fallbacktowavfile) {
            outPath = makeRingtoneFilename(musicFile!!.musicTitle!!, ".wav")
            if (outPath == null) {
                mHandler.post { Log.e("Error", "No unique filename") }
                return
            }
            outputFile = File(outPath!!)
            try {
                mSoundFile!!.writewavfile(outputFile!!, startTime, duration, false, false, mSmoothFadeFrames)
            } catch (e: Exception) {
                if (outputFile!!.exists()) {
                    outputFile!!.delete()
                }
                // Only an exact "No space left on device" message is logged as a space error.
                if (e.message != null && e.message == "No space left on device") {
                    Log.e("Error", "no_space_error")
                } else {
                    Log.e("Error", "write_error")
                }
                return
            }

        }
        try {
            // Re-reading the saved file confirms it parses; on failure the method returns before
            // broadcasting.
            CheapSoundFile.create(outPath, null)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        PrepareNotificationBroadCast()

    }

    /**
     * Sends an implicit broadcast with action "Notification_intent" carrying the saved path,
     * source path, title, ToneDuration and the ringtone type.
     */
    private fun PrepareNotificationBroadCast() {
        val intent = Intent()
        intent.action = "Notification_intent"
        intent.putExtra(Constants.KEY_SAVED_RINGTONE_PATH, outPath)
        intent.putExtra(DBHelper.MUSIC_COLUMN_path, musicFile?.musicPath)
        intent.putExtra(DBHelper.MUSIC_COLUMN_title, musicFile?.musicTitle)
        intent.putExtra(Constants.KEY_TONE_DURATION, ToneDuration)
        intent.putExtra(DBHelper.MUSIC_COLUMN_Type, MusicType.RINGTONE.toString())
        this.sendBroadcast(intent)
    }

    private fun makeRingtoneFilename(title: CharSequence, extension: String): String? {
        var baseName: String

        // The directory is the external storage root, then the app name, then RingTone.
        var externalRootDir = Environment.getExternalStorageDirectory().toString() + "/" + this@SuggestionsService.getString(R.string.app_name) + "/RingTone/"

        if (!externalRootDir.endsWith("/")) {
            externalRootDir += "/"
        }
        parentdir = externalRootDir
        // Create the parent directory
        val parentDirFile = File(parentdir!!)
        parentDirFile.mkdirs()
        if (!parentDirFile.isDirectory) {
            parentdir = externalRootDir
        }

        //keep only letters and digits
        baseName = ""
        for (i in 0 until title.length) {
            if (Character.isLetterOrDigit(title[i])) {
                baseName += title[i]
            }
        }
        var filename = parentdir + baseName + extension

        // Delete the old copy of the file, if any.
        val oldFile = File(filename)
        // Deleting the plain name first means the j = 0 try normally finds it free, so the earlier
        // file is replaced.
        if (oldFile.exists()) {
            oldFile.delete()
        }

        // Tries baseName, then baseName1 to baseName99. Any failure to open a name for reading
        // counts as free, and null is returned only when all 100 open.
        for (j in 0..99) {
            filename = if (j > 0) {
                parentdir + baseName + j + extension
            } else {
                parentdir + baseName + extension
            }
            try {
                val f = File(filename)
                val r = RandomAccessFile(f, "r")
                r.close()
            } catch (e: Exception) {
                return filename
            }

        }
        return null
    }

    /**
     * Looks up the cuts stored under artist, album and title in Firebase. Missing tags, a missing
     * node or a cancelled read fall back to ManualOffineSelection.
     */
    fun CheckFireBase(artist: String?, album: String?, musicTitle: String?) {

        // Without its tags a track has no stored cuts to look up.
        if (artist == null || album == null || musicTitle == null) {
            ManualOffineSelection()
            return
        }
        val mDB = FirebaseUtil.GetMusicDataRef()
        val artistKey = UpdateTextChars(artist)!!
        val albumKey = UpdateTextChars(album)!!
        val titleKey = UpdateTextChars(musicTitle)!!
        mDB!!.child(artistKey).child(albumKey).child(titleKey).child("cuts").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val valuesList = ArrayList<Long>()
                if (dataSnapshot.exists()) {
                    for (ds in dataSnapshot.children) {
                        // Each child key under cuts must parse as a Long, or toLong throws inside
                        // the callback.
                        valuesList.add(ds.key!!.toLong())
                    }
                    DurationSelection(valuesList, artistKey, albumKey, titleKey)
                } else {
                    ManualOffineSelection()
                }

            }

            override fun onCancelled(databaseError: DatabaseError) {
                // The fallback runs only when the error has a message.
                if (databaseError.message != null) {
                    //manual selection
                    ManualOffineSelection()
                }
            }
        })
    }

    /**
     * Picks the cut key closest to the track's duration, stopping at an exact match. For duration
     * 200000 and keys 180000, 205000, 199000, the differences are 20000, 5000 and 1000, so 199000
     * is chosen.
     */
    private fun DurationSelection(valuesList: ArrayList<Long>, artist: String?, album: String?, musicTitle: String?) {
        var suitable = valuesList[0]
        var diff = musicFile!!.duration!! - valuesList[0]
        // A negative difference is flipped to its magnitude before comparing.
        if (diff < -1)
            diff *= -1
        for (time in valuesList) {
            if (time == musicFile!!.duration!!.toLong()) {
                suitable = time
                break
            }
            var x = musicFile!!.duration!!.toLong() - time
            if (x < -1)
                x *= -1
            if (x < diff) {
                diff = x
                suitable = time
            }

        }
        SetCutStartTime(suitable, artist, album, musicTitle)
    }

    /**
     * Reads the children under the chosen key ordered by value and takes the first child's key as
     * the start in milliseconds. The end is the start plus 30000. With no child or a cancelled
     * read, nothing is saved or broadcast.
     */
    fun SetCutStartTime(duration: Long?, artist: String?, album: String?, musicTitle: String?) {
        val mDB = FirebaseUtil.GetMusicDataRef()
        mDB!!.child(artist!!).child(album!!).child(musicTitle!!).child("cuts").child(duration.toString()).orderByValue().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val iterator = dataSnapshot.children.iterator()
                if (iterator.hasNext()) {
                    val value = java.lang.Long.parseLong(iterator.next().key!!)
                    SaveRingTone(value.toInt(), value.toDouble().plus(30000).toInt())
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

    }

    /**
     * Firebase Realtime Database keys may not contain '.', '#', '$', '[', ']' or '/', and this set
     * removes those among other marks. For example, "AC/DC" becomes "ACDC" and "Don't Stop!"
     * becomes "Dont Stop". Null comes back as null.
     */
    fun UpdateTextChars(text: String?): String? {
        if (text != null) {
            val special_chars = Regex("[-\\[\\]^/,'*:.!><~@#\$%+=?|\"\\\\()]+")
            return special_chars.replace(text, "")
        } else return text
    }

    private fun SendErrorReport() {

    }


}
