/*
 * Shows a centered, borderless dialog with a message label and one confirm button. The button's
 * click runs the caller-supplied `sure` lambda, and any dismissal runs `onDismiss`.
 * `onCreateDialog` sets up the window and reads `isCanceledOnTouchOutside` before `onCreateView`
 * inflates the content. `showOnce` keeps a second copy from stacking on a visible one.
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

class LoadingDialogFragment : DialogFragment() {


    lateinit var dialogView: View
    /**
     * Read only in onCreateDialog, so it must be set before showing to take effect.
     */
    var isCanceledOnTouchOutside: Boolean = false
    /**
     * The button never dismisses the dialog itself, so this lambda must call dismiss if closing is
     * wanted.
     */
    var sure: () -> Unit = {}
    var successMsg: String = ""
    /**
     * Both callbacks default to no-ops, so callers may leave them unset.
     */
    var onDismiss: () -> Unit = {}


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialogView = View.inflate(context, R.layout.dialogfragment_loading, container)

        val rlDialogfragmentBody: View = dialogView.findViewById(R.id.rl_dialogfragment_body)
        rlDialogfragmentBody.setViewSizeByRatioWH(1f,1f)
        rlDialogfragmentBody.setOnClickListener { } //攔截點擊，避免點到內容區時被當成點到外部空白區

        val tv_exchangesuccess: TextView = dialogView.findViewById(R.id.tv_exchangesuccess)
        tv_exchangesuccess.setTextSize(30)


        val btn_logout_sure: Button = dialogView.findViewById<Button>(R.id.btn_logout_sure).apply {
            setTextSize(20)
            setPressedBackground(R.color.orange,android.R.color.black)
            setPressedTextColor(android.R.color.white,android.R.color.darker_gray)
        }

        btn_logout_sure.setOnClickListener {
            sure()
        }

        return dialogView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the framework's own dismissal handling, for any dismissal path.
        onDismiss()
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val dialogWindow = dialog.window
        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)


        dialogWindow!!.setGravity(Gravity.CENTER)
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent) //去掉dialog的預設邊框
        // Window features must be requested before content is set, which is why this stays in
        // onCreateDialog rather than onCreateView.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)

        return dialog
    }


    fun showOnce(fragmanger: FragmentManager, tag: String?) { //已在顯示中就不再顯示
        // A null dialog means this fragment has not been shown before, so it is shown directly.
        if(dialog != null){
            if(dialog!!.isShowing){
                return
            }
            // The previous instance is detached first so that show can add the fragment again.
            fragmanger.beginTransaction().remove(this).commit() //先移除之前加入過的自己，再重新顯示
        }
        super.show(fragmanger, tag)
    }
}
