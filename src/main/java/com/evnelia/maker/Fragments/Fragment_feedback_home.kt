/*
 * Shows four feedback options with icons and sends each tap on its way: the first option opens
 * this app's store listing, and the other three go to the host activity through
 * OnFeedbackOptionListener. The host is captured in onAttach and must implement that listener, or
 * attaching fails. Icons and click listeners are set in onActivityCreated, once the inflated
 * layout exists. The Animation flag lives on the fragment instance, not the view, so it survives
 * view recreation and controls whether the fade-in plays.
 */
package com.evnelia.maker.Fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.evnelia.maker.Listeners.OnFeedbackOptionListener
import com.evnelia.maker.R
import com.evnelia.maker.Utils.LocaleHelper

class Fragment_feedback_home : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach; onClick dereferences it with !!, so taps rely on the fragment being
     * attached to a listener host.
     */
    internal var mCallback: OnFeedbackOptionListener? = null
    // The fade-in is skipped on the first display and played when the view is created again
    internal var Animation = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_feedback_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LocaleHelper.onCreate(activity)
        // Icons entries 0 to 3 map to options 1 to 4; Fragment_feedback_options reads the same
        // table by index to show the matching icon.
        view.findViewById<ImageView>(R.id.feedback_option1_icon).setImageResource(Icons[0])
        view.findViewById<ImageView>(R.id.feedback_option2_icon).setImageResource(Icons[1])
        view.findViewById<ImageView>(R.id.feedback_option3_icon).setImageResource(Icons[2])
        view.findViewById<ImageView>(R.id.feedback_option4_icon).setImageResource(Icons[3])
        view.findViewById<LinearLayout>(R.id.feedback_option1).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.feedback_option2).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.feedback_option3).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.feedback_option4).setOnClickListener(this)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Animation) {
            val alphaAnimationFactory = AlphaAnimation(0f, 1f)
            alphaAnimationFactory.duration = 1000
            val animationSet = AnimationSet(true)
            animationSet.addAnimation(alphaAnimationFactory)
            // this.view already refers to the inflated view at this point, so the one-second fade
            // applies to the new Container_view.
            this.view.findViewById<RelativeLayout>(R.id.Container_view).setAnimation(animationSet)
        } else {
            // The first pass only sets the flag, so any later onViewCreated on this same instance
            // plays the fade.
            Animation = true

        }
    }

    companion object {

        /**
         * Fragment_feedback_options looks up this shared table with a parsed index, so only "0" to
         * "3" are valid there.
         */
        var Icons: IntArray = intArrayOf(R.drawable.feedback_ic1, R.drawable.feedback_ic2, R.drawable.feedback_ic3, R.drawable.feedback_ic4)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A null context casts to null without error; a context that does not implement the
            // listener is rethrown with a readable message.
            mCallback = context as OnFeedbackOptionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context!!.toString() + " must implement OnFeedbackOptionListener")
        }

    }

    override fun onClick(v: View) {
        // Ids are compared, so only a view carrying option 1's id opens the market.
        if (v.id == view.findViewById<LinearLayout>(R.id.feedback_option1).id) {
            launchMarket(activity)
        } else {
            // Each option layout must hold the icon at child 0 and a TextView label at child 1.
            // The label text becomes the icon's transition name, the same name
            // Fragment_feedback_options gives its icon, and the icon's tag is passed as the icon
            // index string, for example "2".
            ViewCompat.setTransitionName((v as LinearLayout).getChildAt(0), (v.getChildAt(1) as TextView).text.toString())
            mCallback!!.OnOptionSelected((v.getChildAt(1) as TextView).text.toString(), v.getChildAt(0), v.getChildAt(0).getTag().toString())
        }
    }

    fun launchMarket(activity: Activity) {
        val uri = Uri.parse("market://details?id=" + activity.applicationContext.packageName)
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show()
        }

    }


}
