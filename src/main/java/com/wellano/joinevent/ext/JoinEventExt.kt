/*
 * Small helpers for the app's screens: error logging that accepts a null message, the no-network
 * notice dialog, and a gate that runs test-only code from the stored login settings. Each function
 * also has an extension form, which @JvmName renames on the JVM.
 */
package com.wellano.joinevent.ext

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.wellano.joinevent.R
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment

fun printLogError(tag: String, msg: String?) {
    // Log.e needs a non-null message, so a null one is written as the text "null".
    Log.e(tag, msg ?: "null")
}

/**
 * The receiver compiles to a first String parameter, which would give the same JVM signature as
 * the function above without the rename.
 */
@JvmName("printLogErrorOnTag")
fun String.printLogError(msg: String?) = printLogError(this, msg)

/** Tells the user that the device has no network connection. */
fun showNetWorknotConncet(context: Context, fragmentManager: FragmentManager) {
    // Every action passed is an empty lambda, so the notice only informs and changes no state.
    MessageDialogFragment(
        context.getString(R.string.network_not_connected_title),
        context.getString(R.string.network_not_connected),
        null, {},
        context.getString(R.string.messagedialogfragment_sure), {}
    ).show(fragmentManager, "messageDialogFragment")
}

@JvmName("showNetWorknotConncetIn")
fun Context.showNetWorknotConncet(fragmentManager: FragmentManager) =
    showNetWorknotConncet(this, fragmentManager)

/** Runs the test-only path when the login's basicSetting.test_mode is 1. */
fun Fragment.testAction(action: () -> Unit) {
    // Through the ?. chain, a missing login, a missing basicSetting or any other test_mode value
    // skips the action; requireContext throws if the fragment is detached.
    if (JoinEventSharePreference.getLoginResult(requireContext())?.basicSetting?.test_mode == 1) {
        action()
    }
}
