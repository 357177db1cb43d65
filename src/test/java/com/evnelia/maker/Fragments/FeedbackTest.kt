/*
 * Drives the feedback screens of Activity_Main and checks their toasts and what lands under
 * FirebaseUtil's feedbacks reference. JUnit builds a new instance, and so a new activity, for each
 * test. The screen shown is the fragment in android.R.id.content. Database callbacks arrive
 * through the main looper, so each read or screen change is followed by idling it.
 */
package com.evnelia.maker.Fragments

import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import com.evnelia.maker.Activties.Activity_Main
import com.evnelia.maker.R
import com.evnelia.maker.Utils.FirebaseUtil
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val activity = Robolectric.setupActivity(Activity_Main::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shown() = activity.supportFragmentManager.findFragmentById(android.R.id.content)!!

    /**
     * The listener fires only when the main looper runs, so idle() must come before returning. A
     * missing node still yields a snapshot, and its exists() is false.
     */
    private fun feedbacks(): DataSnapshot {
        var snapshot: DataSnapshot? = null
        FirebaseUtil.getFeedbacksRef().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                snapshot = dataSnapshot
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        idle()
        return snapshot!!
    }

    @Test
    fun storeOptionWithoutStoreAppToasts() {
        // With checkActivities(true), Robolectric throws when no activity resolves an intent,
        // which gives the case of a device with no store app.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<android.view.View>(R.id.feedback_option1).performClick()
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun formIsCheckedThenWrittenAndTheScreenGoesBack() {
        idle()
        activity.findViewById<android.view.View>(R.id.feedback_option2).performClick()
        idle()
        val options = shown() as Fragment_feedback_options
        val view = options.view!!
        assertEquals(activity.getString(R.string.feedback_option2), view.findViewById<EditText>(R.id.editTextSummery).hint)
        assertEquals(R.drawable.feedback_ic2, shadowOf(view.findViewById<ImageView>(R.id.feedback_option_icon).drawable).createdFromResId)

        val post = view.findViewById<android.view.View>(R.id.feedback_buttonPost)
        // An empty title is rejected first and then an empty summary, each with its own toast and
        // no write, as the exists() check below confirms.
        post.performClick()
        assertEquals(activity.getString(R.string.feedback_options_title_nodata_toast), ShadowToast.getTextOfLatestToast())
        view.findViewById<EditText>(R.id.editTextTitle).setText("Crash")
        post.performClick()
        assertEquals(activity.getString(R.string.feedback_options_summery_nodata_toast), ShadowToast.getTextOfLatestToast())
        assertFalse(feedbacks().exists())

        view.findViewById<EditText>(R.id.editTextSummery).setText("It closes on start")
        post.performClick()
        idle()
        val entry = feedbacks().children.single()
        val fields = entry.value as Map<*, *>
        // Each record holds its own push key as feedback_id, and the server timestamp must come
        // back as a Long.
        assertEquals(entry.key, fields["feedback_id"])
        assertEquals("Crash", fields["title"])
        assertEquals("It closes on start", fields["description"])
        assertTrue(fields["timestamp"] is Long)
        assertTrue(shown() is Fragment_feedback_options)
        // The form stays shown right after posting and is replaced by the feedback home only once
        // two seconds of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shown() is Fragment_feedback_home)

        // leaving while the write is pending
        activity.findViewById<android.view.View>(R.id.feedback_option3).performClick()
        idle()
        val again = shown().view!!
        again.findViewById<EditText>(R.id.editTextTitle).setText("Idea")
        again.findViewById<EditText>(R.id.editTextSummery).setText("Dark theme")
        again.findViewById<android.view.View>(R.id.feedback_buttonPost).performClick()
        // Back is pressed straight after posting, so the delayed return must not pop again once
        // home is already shown, and the second entry must still be saved.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shown() is Fragment_feedback_home)
        assertEquals(2, feedbacks().children.count())
    }
}
