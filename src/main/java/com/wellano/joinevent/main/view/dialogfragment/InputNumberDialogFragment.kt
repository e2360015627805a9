/*
 * Builds an AlertDialog from constructor values. The title, message and each button are added only
 * when their text is non-null and non-empty, so leaving both button titles empty gives a dialog
 * with no buttons. A click on a button runs cancel or sure.
 */
package com.wellano.joinevent.main.view.dialogfragment

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class InputNumberDialogFragment(
        var title: String? = null, var content: String? = null, var cancelTitle: String? = null, var cancel: () -> Unit = {},
        var sureTitle: String? = null, var sure: () -> Unit = {}) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is created.
        return activity!!.let {
            val builder = AlertDialog.Builder(it)
            if (!title.isNullOrEmpty())
                builder.setTitle(title!!)
            if (!content.isNullOrEmpty())
                builder.setMessage(content)
            if (!cancelTitle.isNullOrEmpty())
                builder.setNegativeButton(cancelTitle) { _, _ -> cancel.invoke() }
            if (!sureTitle.isNullOrEmpty())
                builder.setPositiveButton(sureTitle) { _, _ -> sure.invoke() }
            // Create the AlertDialog object and return it
            builder.create()
        }
    }

}
