/*
 * Adds view helpers. Both onClick forms set a click listener and return the same view, so calls
 * can chain. Button.enable runs the predicate on each text change of the EditText, then enables
 * the button at full alpha or disables it at 0.3 alpha.
 */
package com.wellano.baselibrary.ext

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText

//普通的宣告
infix fun View.onClick(listener: View.OnClickListener): View {
    this.setOnClickListener(listener)
    return this
}
//Lambda表達式
infix fun View.onClick(method: () -> Unit): View {
    this.setOnClickListener { method() }
    return this
}

fun Button.enable(et: EditText, meathod: () -> Boolean) {

    et.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // This runs only once the text changes, so the button keeps its current state until
            // the first edit.
            this@enable.isEnabled = meathod()
            if (this@enable.isEnabled) {
                this@enable.alpha = 1f
            } else {
                this@enable.alpha = 0.3f
            }
        }
    })


}
