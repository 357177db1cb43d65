/*
 * Callback through which a chosen feedback option, with its icon view, reaches the hosting
 * activity.
 */
package com.evnelia.maker.Listeners

import android.view.View

interface OnFeedbackOptionListener {
    fun OnOptionSelected(label: String, icon: View, iconIndex: String)
}
