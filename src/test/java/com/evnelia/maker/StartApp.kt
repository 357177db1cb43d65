/*
 * Prints the text of every shown TextView, found depth first from the window's decor view, and
 * then the titles of the options menu, after the looper has run pending work. It asserts nothing,
 * so it fails only if setup or menu creation throws.
 */
package com.evnelia.maker

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnelia.maker.Activties.Activity_Main
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/**
 * The README's start command: launches Activity_Main under Robolectric and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.setupActivity(Activity_Main::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        val texts = ArrayList<String>()
        fun collect(view: View) {
            if (view is TextView && view.isShown) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        println("Screen: " + texts.joinToString(" | "))
        // The menu is filled by calling onCreateOptionsMenu directly on Robolectric's fake menu,
        // so changes made in onPrepareOptionsMenu are not shown.
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        println("Menu: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
    }
}
