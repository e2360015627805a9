/*
 * Shows a logout confirmation dialog that asks for the account password before signing out.
 * onCreateView inflates the layout, styles the title, hint, password field and two buttons, and
 * wires their clicks. onCreateDialog prepares a centered, untitled window with a transparent
 * background. A matching password clears the stored login result and sends the user to
 * LoginActivity, while a mismatch opens a MessageDialogFragment on top. The onDismiss callback
 * runs whenever the dialog closes.
 */
package com.wellano.joinevent.main.view.dialogfragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.wellano.baselibrary.ext.setPressedBackground
import com.wellano.baselibrary.ext.setPressedTextColor
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.baselibrary.ext.setViewSizeByRatioWH
import com.wellano.joinevent.R
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.activity.ui.login.LoginActivity

class LogoutDialogFragment: DialogFragment() {
    lateinit var dialogView: View
    lateinit var messageDialogFragment: MessageDialogFragment
    var title: String? = null
    var content: String? = null
    var sure:()->Unit = {}
    var cancel: ()->Unit = {}
    var onDismiss: ()->Unit = {}
    /**
     * Read in onCreateDialog, so it must be set before the dialog is shown to take effect.
     */
    var isCanceledOnTouchOutside: Boolean = true


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialogView = View.inflate(context, R.layout.dialogfragment_logout, container)

        val rlBody = dialogView.findViewById<View>(R.id.rl_dialogfragment_body)
        rlBody.setViewSizeByRatioWH(1f, 1f)
        // Tapping the outer area around the card dismisses the dialog.
        rlBody.setOnClickListener { dialog!!.dismiss() }

        // Consumes clicks inside the card so they don't fall through to rlBody and close the
        // dialog.
        dialogView.findViewById<ConstraintLayout>(R.id.cl_logout_body).setOnClickListener {
            // ignore touch event
        }

        dialogView.findViewById<TextView>(R.id.tv_logout_title).setTextSize(40)
        dialogView.findViewById<TextView>(R.id.tv_logout_hint).setTextSize(20)

        val powerET = dialogView.findViewById<EditText>(R.id.et_successinfo_title)
        powerET.setTextSize(20)
        // Focus goes to the password field so the user can type right away.
        powerET.requestFocus()

        dialogView.findViewById<Button>(R.id.btn_logout_cancel).also {
            it.setTextSize(20)
            it.setPressedBackground(android.R.color.black, R.color.orange)
            it.setPressedTextColor(android.R.color.white, android.R.color.darker_gray)
        }.setOnClickListener {
            // Cancel only dismisses the dialog, which still triggers the onDismiss override below.
            dialog!!.dismiss()
        }

        dialogView.findViewById<Button>(R.id.btn_logout_sure).also {
            it.setTextSize(20)
            it.setPressedBackground(R.color.orange, android.R.color.black)
            it.setPressedTextColor(android.R.color.white, android.R.color.darker_gray)
        }.setOnClickListener {
            // Compares the typed text with the stored account's password for exact equality; if
            // getAccount returns null the !! throws, so an account must be stored before this
            // button is pressed.
            if(powerET.text.toString() == JoinEventSharePreference.getAccount(inflater.context)!!.password){
                //clear login cache
                JoinEventSharePreference.setLoginResult(inflater.context, null)
                // The login result is set to null before LoginActivity starts, and finishing the
                // host activity removes it from the back stack.
                activity!!.startActivity(Intent(activity, LoginActivity::class.java))
                activity!!.finish()
            }else{
                // The empty cancel title means MessageDialogFragment adds no negative button,
                // leaving a single OK button whose action does nothing; this dialog stays open
                // underneath.
                messageDialogFragment = MessageDialogFragment(getString(R.string.logoutdialogfragment_fail_title),
                    getString(R.string.logoutdialogfragment_wrongpd), "", {},
                    getString(R.string.logoutdialogfragment_ok)){
                }
                messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
            }

        }
        return dialogView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the framework's own dismissal handling, whichever way the dialog was closed:
        // outside tap, Cancel button or back.
        onDismiss.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        val dm = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(dm)
        window!!.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // The title feature has to be requested before any content view is set, and DialogFragment
        // sets it after onCreateDialog returns; the transparent background lets the layout's own
        // shape show through.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        return dialog
    }


    fun showOnce(fragmanger: FragmentManager, tag: String?, title: String) {
        this.title = title
        // An already visible dialog is left alone, so repeated calls don't stack duplicates.
        if (dialog != null && dialog!!.isShowing) {
            return
        } else if (dialog != null) {
            // A dialog exists but is hidden, so the fragment is removed first and show() can add
            // it again.
            fragmanger.beginTransaction().remove(this).commit()
            super.show(fragmanger, tag)
        } else {
            super.show(fragmanger, tag)
        }
    }
}
