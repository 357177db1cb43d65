// Stand-in for anko's alert dialogs (no anko release is served here), over android.app.AlertDialog.Builder.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Offers only positiveButton and show, far fewer than anko's builder.
 */
class AlertBuilder<D : DialogInterface>(context: Context) {
    internal val builder = AlertDialog.Builder(context)

    @Suppress("UNCHECKED_CAST")
    fun positiveButton(buttonText: Int, onClicked: (dialog: D) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog as D) }
    }

    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}

fun Context.alert(message: CharSequence, title: CharSequence? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> {
    val alertBuilder = AlertBuilder<DialogInterface>(this)
    alertBuilder.builder.setMessage(message).setTitle(title)
    init?.invoke(alertBuilder)
    return alertBuilder
}
