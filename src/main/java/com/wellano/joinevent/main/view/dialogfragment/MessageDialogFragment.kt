/*
 * Wraps an AlertDialog in a DialogFragment whose title, message and two buttons come from
 * constructor properties. onCreateDialog adds each piece only when its text is non-null and
 * non-empty, so an empty button title leaves that button out entirely. Button clicks run the
 * cancel or sure lambdas, and onDismiss runs after any close.
 */
package com.wellano.joinevent.main.view.dialogfragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class MessageDialogFragment(var title: String? = null,
                            var content: String? = null,
                            var cancelTitle: String? = null,
                            var cancel: () -> Unit = {},
                            var sureTitle: String? = null,
                            var sure: () -> Unit = {}) : DialogFragment() {

    var onDismiss: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 透過 builder 進行初始化
        val builder = AlertDialog.Builder(activity!!)
        if (!title.isNullOrEmpty()) {
            builder.setTitle(title)
        }
        if (!content.isNullOrEmpty()) {
            builder.setMessage(content)
        }

        // 設定取消(NegativeButton)文字及觸發事件
        if (!cancelTitle.isNullOrEmpty()) {
            // AlertDialog dismisses itself after a button click, so onDismiss follows the cancel
            // or sure callback.
            builder.setNegativeButton(cancelTitle) { _, _ ->
                cancel.invoke()
            }
        }

        if (!sureTitle.isNullOrEmpty()) {
            builder.setPositiveButton(sureTitle) { _, _ ->
                sure.invoke()
            }
        }
        // 透過 create() 創建 dialog 並回傳
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke()
    }
}
