/*
 * Shows modal alert dialogs from either string resources or ready-made strings. The resource-id
 * overload resolves the title and message through the Context and forwards everything to the
 * string overload. That overload builds the dialog with the platform Material dialog theme, always
 * adds a positive button, and adds a negative button only when given a real resource id.
 */
package com.sydaria.android.cgsgomobile.util

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object DialogUtil {

    // resolves the title and message resources and delegates to the overload below
    fun displayAlertDialog(c: Context,
                           titleResId: Int,
                           messageResId: Int,
                           positiveButtonTextResId: Int,
                           positiveButtonOnClickListener: DialogInterface.OnClickListener? = null,
                           negativeButtonTextResId: Int = -1,
                           negativeButtonOnClickListener: DialogInterface.OnClickListener? = null) {
        val title = c.getString(titleResId)
        val message = c.getString(messageResId)
        displayAlertDialog(c, title, message, positiveButtonTextResId, positiveButtonOnClickListener, negativeButtonTextResId, negativeButtonOnClickListener)
    }

    fun displayAlertDialog(c: Context,
                           title: String,
                           message: String,
                           positiveButtonTextResId: Int,
                           positiveButtonOnClickListener: DialogInterface.OnClickListener? = null,
                           negativeButtonTextResId: Int = -1,
                           negativeButtonOnClickListener: DialogInterface.OnClickListener? = null) {
        val alertDialogBuilder = AlertDialog.Builder(c, android.R.style.Theme_Material_Dialog)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setPositiveButton(positiveButtonTextResId, positiveButtonOnClickListener)
        // -1 is the default meaning "no negative button", so a caller passing only a positive id
        // gets a one-button dialog.
        if (negativeButtonTextResId != -1) {
            alertDialogBuilder.setNegativeButton(negativeButtonTextResId, negativeButtonOnClickListener)
        }

        // Cancelable is switched off on the created dialog before show(), so back presses and
        // outside taps do not close it and only its buttons do.
        alertDialogBuilder.create().apply {
            setCancelable(false)
            show()
        }
    }
}
