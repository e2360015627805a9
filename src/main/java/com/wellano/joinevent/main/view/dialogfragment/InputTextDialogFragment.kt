/*
 * Shows an AlertDialog with an editable field prefilled with txt, and passes the typed text to
 * sure. The text can be confirmed either with the positive button or by pressing Enter. The Enter
 * path dismisses the fragment itself. The soft keyboard is asked to open at once, and onDismiss
 * runs on every dismissal, whichever path closed the dialog.
 */
package com.wellano.joinevent.main.view.dialogfragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.wellano.baselibrary.ext.setMarginBydp
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R

class InputTextDialogFragment(
        var title: String? = null, var txt: String? = null, var cancelTitle: String? = null, var cancel: () -> Unit = {},
        var sureTitle: String? = null, var sure: (String) -> Unit = {}) : DialogFragment() {
    var inputType = 0
    var onDismiss: () -> Unit = {}
    lateinit var editText: EditText
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity!!.let {
            val builder = AlertDialog.Builder(it)
            if (!title.isNullOrEmpty())
                builder.setTitle(title!!)
            val inflater = it.layoutInflater
            // Inflated with no parent because the dialog does not exist yet; setView attaches it
            // later.
            val dialogView = inflater.inflate(R.layout.dialog_inputext, null)
            val etInputText: EditText = dialogView.findViewById(R.id.et_inputtext)

            with(etInputText) {
                setMarginBydp(30, 5, 30, 5)
                setTextSize(20)
                setText(txt)
                // Only ACTION_DOWN of Enter fires, so one key press calls sure once. Returning
                // true consumes the key so no newline reaches the field.
                setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sure.invoke(etInputText.text.toString())
                        dismiss()
                        true
                    } else {
                        false
                    }
                }
            }

            builder.setView(dialogView)
            // Focus is taken before the dialog is shown, so the visible soft-input mode set below
            // opens the keyboard on this field.
            etInputText.requestFocus()


            if (!cancelTitle.isNullOrEmpty())
                builder.setNegativeButton(cancelTitle) { _, _ -> cancel.invoke() }
            if (!sureTitle.isNullOrEmpty())
                // The text is read when the button is clicked, so it includes edits, not just the
                // original txt.
                builder.setPositiveButton(sureTitle) { _, _ -> sure.invoke(etInputText.text.toString()) }
            // Create the AlertDialog object and return it
            val dialog: AlertDialog = builder.create()
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog
        }
    }

    // super runs first, so the fragment's own dismissal handling finishes before the caller's
    // hook.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke()
    }
}
