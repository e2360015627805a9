/*
 * Shows a centered, untitled dialog on a transparent window that reports a successful reward
 * exchange, with a message built from successMsg and currencyName. Callers set those fields, the
 * outside-touch flag and the sure and onDismiss callbacks before showing it, because each is read
 * only once. onCreateDialog reads them when the window is set up, and onCreateView reads them when
 * the content is built. The confirm button and the dismissal each hand control back to their
 * callbacks. showOnce wraps show so that a dialog already on screen is not shown again.
 */
package com.wellano.joinevent.main.view.dialogfragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.wellano.baselibrary.ext.setPressedBackground
import com.wellano.baselibrary.ext.setPressedTextColor
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.baselibrary.ext.setViewSizeByRatioWH
import com.wellano.joinevent.R

class RewardSuccessDialogFragment : DialogFragment() {
    lateinit var dialogView: View
    /**
     * Read only in onCreateDialog, so a change made after the dialog exists does not reach that
     * dialog.
     */
    private var isCanceledOnTouchOutside = false
    fun setCanceledOnTouchOutside(cancel: Boolean) {
        isCanceledOnTouchOutside = cancel
    }

    fun isCanceledOnTouchOutside() = isCanceledOnTouchOutside

    /**
     * Runs on every confirm tap; the default does nothing, and nothing here dismisses the dialog
     * on the tap.
     */
    var sure : () -> Unit = {}
    /**
     * Formatted into the message once in onCreateView, so it must be set before the view is
     * created; an empty value leaves that placeholder blank.
     */
    var successMsg = ""
    var currencyName = ""
    var onDismiss: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialogView = View.inflate(context, R.layout.dialogfragment_exchange_success, container)
        dialogView.apply {
            dialogView.findViewById<View>(R.id.rl_dialogfragment_body).let { view ->
                setViewSizeByRatioWH(view, widthRatio = 1.0f, heightRatio = 1.0f)
                view.setOnClickListener { }//攔截dialog的觸碰
            }
            findViewById<TextView>(R.id.tv_exchangesuccess).let { textView ->
                setTextSize(textView, 30)
                // successMsg fills the resource's first format argument and currencyName the
                // second, in that order.
                textView.text = getString(R.string.rewardsuccessdialogfragment_success, successMsg, currencyName)
            }
            findViewById<Button>(R.id.btn_logout_sure).let{ button ->
                setTextSize(button, 20)
                setPressedBackground(button, R.color.orange, android.R.color.black)
                setPressedTextColor(button, android.R.color.white, android.R.color.darker_gray)
                button.setOnClickListener { sure.invoke() }
            }
        }
        return dialogView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the framework's own dismissal handling, for every way the dialog closes.
        onDismiss.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)

        window!!.setGravity(Gravity.CENTER)

        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Title removal has to be requested before any content is set; onCreateDialog runs before
        // the inflated view is attached, so the order holds.
        window.requestFeature(Window.FEATURE_NO_TITLE)//不顯示Title
        // Applies the flag held at creation time; its default of false keeps outside taps from
        // closing the dialog.
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        return dialog
    }

    //Shows the dialog unless it is already showing.
    fun showOnce(fragmanger: FragmentManager, tag:String?) {

        // dialog is null before the first show; if it exists but is hidden, the fragment is
        // removed first so that show can add it again.
        if(this.dialog != null){
            if (this.dialog!!.isShowing) {
                return
            }
            fragmanger.beginTransaction().apply { this.remove(this@RewardSuccessDialogFragment).commit()}
        }
        super.show(fragmanger, tag)
    }
}
