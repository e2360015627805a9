package com.wellano.joinevent

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Browser
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.activity.MainActivity
import com.wellano.joinevent.main.view.activity.ui.login.LoginActivity
import com.wellano.joinevent.main.view.dialogfragment.LogoutDialogFragment
import com.wellano.joinevent.main.view.fragment.GateQrcodeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One test a job of shared/JOBS.md, each run as a user runs it. */
class JobsTest : AppTestBase() {

    @Test
    fun job1_logIn() {
        val empty = logIn(code = "")
        assertTrue(dialogText().contains("登入失敗") && dialogText().contains("請輸入活動碼"))
        dismissDialog()

        val wrong = logIn(password = "nope")
        waitUntil("refusal") { dialogText().contains("帳號、密碼或活動碼錯誤") }
        assertFalse(wrong.isFinishing)
        assertEquals(listOf("staff/login"), server.paths)

        val login = logIn()
        waitUntil("login") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val stored = JoinEventSharePreference.getLoginResult(context)!!
        assertEquals(stored.token, JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getKEY_TOKEN(), ""))
        assertEquals(stored.aes_key, JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getKEY_AESKEY(), ""))
        assertFalse(JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getLOGIN_REUSL(), "")!!.contains(stored.token))
        assertFalse(empty.isFinishing)
    }

    @Test
    fun job2_rememberAccount() {
        val first = logIn(toggleRemember = true)
        waitUntil("login") { first.isFinishing }
        val remembered = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("staff01", remembered.findViewById<EditText>(R.id.et_account).text.toString())
        assertEquals("pass1234", remembered.findViewById<EditText>(R.id.et_passwd).text.toString())
        assertEquals("EXPO2026", remembered.findViewById<EditText>(R.id.et_activity).text.toString())

        val second = logIn(toggleRemember = true)
        waitUntil("login") { second.isFinishing }
        val forgotten = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("", forgotten.findViewById<EditText>(R.id.et_account).text.toString())
    }

    @Test
    fun job3_functionGrid() {
        val main = mainScreen()
        val tiles = main.findViewById<RecyclerView>(R.id.rv_mainfragment)
        assertEquals(5, tiles.adapter!!.itemCount)
        assertTrue(screenText(main).contains("報到 checkin"))

        shadowOf(context).denyPermissions(android.Manifest.permission.CAMERA)
        tapTile(main, "entrance")
        val request = shadowOf(main).lastRequestedPermission
        shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(R.id.gateQrcodeFragment, currentDestination(main))
        main.onBackPressed()

        shadowOf(context).denyPermissions(android.Manifest.permission.CAMERA)
        tapTile(main, "checkin")
        val denied = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(dialogText().contains("尚未開啟相機權限"))
        dismissDialog()
        shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA)

        main.onBackPressed()
        tapTile(main, "reward")
        assertEquals(R.id.rewardQrcodeFragment, currentDestination(main))
        main.onBackPressed()
        tapTile(main, "sale")
        assertEquals(R.id.salesMainFragment, currentDestination(main))
    }

    @Test
    fun job4_logOut() {
        val main = mainScreen()
        main.findViewById<TextView>(R.id.btn_mainfragment_logout).performClick()
        waitUntil("logout dialog") { dialogText().contains("請輸入密碼") }
        val dialog = currentFragmentDialog(main)
        dialog.dialogView.findViewById<EditText>(R.id.et_successinfo_title).setText("wrong")
        dialog.dialogView.findViewById<TextView>(R.id.btn_logout_sure).performClick()
        waitUntil("wrong password") { dialogText().contains("密碼錯誤") }
        assertNotNull(JoinEventSharePreference.getLoginResult(context))
        dismissDialog()

        dialog.dialogView.findViewById<EditText>(R.id.et_successinfo_title).setText("pass1234")
        dialog.dialogView.findViewById<TextView>(R.id.btn_logout_sure).performClick()
        assertNull(JoinEventSharePreference.getLoginResult(context))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    private fun currentFragmentDialog(main: MainActivity) =
        currentFragment<androidx.fragment.app.Fragment>(main).childFragmentManager.fragments.filterIsInstance<LogoutDialogFragment>().first()

    @Test
    fun job5_salesRecords() {
        val main = mainScreen()
        main.findViewById<android.view.View>(R.id.ll_mainfragment_detail).performClick()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val token = JoinEventSharePreference.getLoginResult(context)!!.token
        assertEquals("Bearer  $token", browser.getBundleExtra(Browser.EXTRA_HEADERS)!!.getString("Authorization"))
    }

    @Test
    fun job6_gateScan() {
        val main = mainScreen()
        tapTile(main, "checkin")
        val gate = currentFragment<GateQrcodeFragment>(main)
        gate.handleResult(Result("AS066E000001", null, null, BarcodeFormat.QR_CODE))
        waitUntil("entry") { dialogText().contains("報到成功") }
        dismissDialog()
        gate.handleResult(Result("AS066E000001", null, null, BarcodeFormat.QR_CODE))
        waitUntil("second entry refused") { dialogText().contains("已報到過") }
        dismissDialog()
        gate.handleResult(Result("TAG-0042", null, null, BarcodeFormat.QR_CODE))
        waitUntil("tag entry") { dialogText().contains("報到成功") && dialogText().contains("TAG-0042") }
    }
}
