package com.wellano.joinevent

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start in its host: runs the manifest's launcher activity under Robolectric, with the
 * server-URL setting pointed at -Dserver.url, prints what its screen shows, then ends. Run by the
 * README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        System.getProperty("server.url")?.let { JoinEventSharePreference.setServerURL(context, it) }
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        println("${activity.javaClass.simpleName} (server ${JoinEventSharePreference.getServerURL(context)})")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("[field] ${view.hint}: ${view.text}")
            is Button -> println("[button] ${view.text}")
            is CheckedTextView -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
