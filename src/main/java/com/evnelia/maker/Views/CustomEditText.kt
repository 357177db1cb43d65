/*
 * Subclasses that add no behaviour to EditText and EditTextPreference. Their two-argument
 * constructors are the ones layout and preference inflation call.
 */
package com.evnelia.maker.Views

import android.content.Context
import android.preference.EditTextPreference
import android.util.AttributeSet
import android.widget.EditText

class CustomEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs)

class CustomEditTextPreference(context: Context, attrs: AttributeSet?) : EditTextPreference(context, attrs)
