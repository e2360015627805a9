package com.wellano.joinevent

import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import com.wellano.joinevent.main.view.activity.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @Test
    fun launcherShowsLoginFields() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_account)
        activity.findViewById<EditText>(R.id.et_passwd)
        activity.findViewById<EditText>(R.id.et_activity)
        activity.findViewById<CheckedTextView>(R.id.ct_rember)
        assertEquals("登入", activity.findViewById<Button>(R.id.btn_login).text.toString())
    }
}
