/*
 * Collects a title and a summary for one chosen feedback option and writes them to the Firebase
 * Realtime Database as one new record. newInstance packs the option label and icon index into
 * arguments, and onActivityCreated reads them back to set the summary hint, the icon, and the
 * icon's transition name, which matches the name set in Fragment_feedback_home. On submit, both
 * fields must be non-empty. The button then moves to progress 50, a push key names the record, and
 * one updateChildren call writes all four fields. The completion callback updates the button, and
 * after a success it asks the activity to go back after two seconds.
 */
package com.evnelia.maker.Fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.ImageView
import android.widget.Toast

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.evnelia.maker.Listeners.OnFeedbackOptionListener
import com.evnelia.maker.R
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.FirebaseUtil
import com.evnelia.maker.Utils.LocaleHelper
import com.evnelia.maker.Views.CustomEditText
import com.evnelia.maker.Views.SubmitButton.CircularProgressButton

class Fragment_feedback_options : Fragment(), View.OnClickListener {

    internal var mCallback: OnFeedbackOptionListener? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_feedback_options, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LocaleHelper.onCreate(activity)
        val bundle = this.arguments
        // Both values are strings put in by newInstance; a fragment built without those arguments
        // gets a null bundle here.
        val label = bundle.getString(ARG_LABEL)
        val iconIndex = bundle.getString(ARG_ICON_INDEX)
        view.findViewById<CustomEditText>(R.id.editTextSummery).hint = label
        view.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).setOnClickListener(this)
        view.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).setIndeterminateProgressMode(true)
        // The index string is parsed, so "2" gives Icons[2], feedback_ic3. A non-numeric string
        // throws NumberFormatException, and a value outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        view.findViewById<ImageView>(R.id.feedback_option_icon).setImageResource(Fragment_feedback_home.Icons[Integer.parseInt(iconIndex)])
        // The label is the same text Fragment_feedback_home sets as its icon's transition name,
        // which lets the two icons pair up.
        ViewCompat.setTransitionName(view.findViewById<ImageView>(R.id.feedback_option_icon), label)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val alphaAnimationFactory = AlphaAnimation(0f, 1f)
        alphaAnimationFactory.duration = 1500
        val animationSet = AnimationSet(true)
        animationSet.addAnimation(alphaAnimationFactory)
        // Unlike the home screen, this 1.5-second fade plays every time the view is created.
        view!!.findViewById<View>(R.id.Container_view).setAnimation(animationSet)
    }

    companion object {

        /**
         * These keys are private, so newInstance is the only outside way to fill in the arguments
         * that onActivityCreated reads.
         */
        private val ARG_LABEL = "argLabel"
        private val ARG_ICON_INDEX = "argIconIndex"

        /**
         * text is the option label, used as the hint and the transition name. iconIndex is the
         * Icons index as a string; for example, "2" picks feedback_ic3.
         */
        fun newInstance(text: String, iconIndex: String): Fragment_feedback_options {

            val arguments = Bundle()
            arguments.putString(ARG_LABEL, text)
            arguments.putString(ARG_ICON_INDEX, iconIndex)
            val fragment_feedback_options = Fragment_feedback_options()
            fragment_feedback_options.setArguments(arguments)
            return fragment_feedback_options
        }
    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            mCallback = context as OnFeedbackOptionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context!!.toString() + " must implement OnFeedbackOptionListener")
        }

    }

    override fun onClick(v: View) {
        val title = view.findViewById<CustomEditText>(R.id.editTextTitle).text.toString()
        // A regex made from "" matches only empty text, so whitespace-only input still passes this
        // check.
        if (title.matches("".toRegex())) {
            Toast.makeText(activity, R.string.feedback_options_title_nodata_toast, Toast.LENGTH_SHORT).show()
            return
        }
        val summery = view.findViewById<CustomEditText>(R.id.editTextSummery).text.toString()
        if (summery.matches("".toRegex())) {
            Toast.makeText(activity, R.string.feedback_options_summery_nodata_toast, Toast.LENGTH_SHORT).show()
            return
        }
        // 50 marks the request as in flight before the write starts.
        view.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).setProgress(50)
        // push() only creates a fresh unique key here; nothing is stored until updateChildren
        // runs.
        val feedbackId = FirebaseUtil.getFeedbacksRef().push().key
        val feedbackUpdates = HashMap<String, Any>()
        // Keys are paths of the form feedbackId/field, so one updateChildren call on the feedbacks
        // node writes all four fields under the new child together. ServerValue.TIMESTAMP is
        // replaced with the server's time.
        feedbackUpdates[feedbackId + "/" + Constants.FIREBASE_MUISC_FEEDBACK_TIMESTAMP_NODE] = ServerValue.TIMESTAMP
        feedbackUpdates[feedbackId + "/" + Constants.FIREBASE_MUISC_FEEDBACK_FEEDBACK_ID_NODE] = feedbackId
        feedbackUpdates[feedbackId + "/" + Constants.FIREBASE_MUISC_FEEDBACK_DESCRIPTION_NODE] = view.findViewById<CustomEditText>(R.id.editTextSummery).text.toString()
        feedbackUpdates[feedbackId + "/" + Constants.FIREBASE_MUISC_FEEDBACK_TITLE_NODE] = view.findViewById<CustomEditText>(R.id.editTextTitle).text.toString()
        // Firebase delivers this listener on the main thread, so the views can be changed
        // directly.
        FirebaseUtil.getFeedbacksRef().updateChildren(feedbackUpdates, DatabaseReference.CompletionListener { databaseError: DatabaseError?, ref: DatabaseReference? ->
            // The user may have left the screen while the write was pending.
            if (view == null)
                return@CompletionListener
            // A refused write puts the button back, so the feedback can be sent again.
            if (databaseError != null) {
                view.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).setProgress(0)
                Toast.makeText(activity, R.string.feedback_options_send_error_toast, Toast.LENGTH_SHORT).show()
                return@CompletionListener
            }
            // 100 marks success. The delayed task below keeps this state on screen for two seconds
            // before leaving.
            view.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).setProgress(100)
            view.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).postDelayed(
                    object : Runnable {
                        override fun run() {
                            // The activity is null once the fragment is detached, so a late task
                            // does nothing.
                            if (activity == null)
                                return
                            activity.runOnUiThread() {
                                activity.onBackPressed()
                            }
                        }
                    }, 2000)
        })
    }


}
