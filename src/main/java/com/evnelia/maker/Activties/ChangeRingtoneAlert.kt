/*
 * Configures an Anko alert builder with an OK positive button; a separate function object handles
 * the click by dismissing the dialog.
 */
package com.evnelia.maker.Activties

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object ChangeRingtoneAlert : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // ChangeRingtoneOk is passed as the click callback, which receives the dialog.
        builder.positiveButton(android.R.string.ok, ChangeRingtoneOk)
    }
}

/**
 * The OK button's action: dismisses the dialog.
 */
object ChangeRingtoneOk : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
