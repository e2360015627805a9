/*
 * Drives the app end to end under Robolectric against the stub event server, one test per staff
 * job: login, remembering the account, the function grid, logout, sales records, gate and reward
 * scans, reward selection, point checkout, exhibitor sales, no network and test mode. Each test
 * starts from a fresh server given by the base class. It taps views and hands codes to the
 * scanners, then uses waitUntil so the looper and background requests can run. It then checks
 * dialog texts, stored preferences, the navigation destination, and the server's request paths and
 * player records. Several tests end with a rotation to show a handled reply is not taken again.
 */
package com.wellano.joinevent

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.provider.Browser
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.activity.MainActivity
import com.wellano.joinevent.main.view.activity.ui.login.LoginActivity
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.main.view.dialogfragment.LogoutDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.view.activity.RewardSelectActivity
import com.wellano.joinevent.main.view.fragment.GateQrcodeFragment
import com.wellano.joinevent.main.view.fragment.ScanQrcodeFragment
import com.wellano.joinevent.main.viewmodel.GateLoadingStatus
import com.wellano.joinevent.main.viewmodel.ScanQrcodeFragmentViewModel
import com.wellano.joinevent.network.api.JoinEventApi
import com.wellano.joinevent.network.api.JoinEventRepository
import com.wellano.joinevent.network.request.LoginRequest
import com.wellano.joinevent.network.response.LoginResult
import com.wellano.joinevent.network.response.PlayerPreCheckResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** One test a job of shared/JOBS.md, each run as a user runs it. */
class JobsTest : AppTestBase() {

    @Test
    fun job1_logIn() {
        // An empty event code is refused before any request, so the dialog is read at once, with
        // no wait.
        val empty = logIn(code = "")
        assertTrue(dialogText().contains("登入失敗") && dialogText().contains("請輸入活動碼"))
        dismissDialog()

        // A wrong password reaches the server and is refused, and the login screen stays open.
        val wrong = logIn(password = "nope")
        waitUntil("refusal") { dialogText().contains("帳號、密碼或活動碼錯誤") }
        assertFalse(wrong.isFinishing)
        // server.paths lists every request so far, so this also shows that the empty-code attempt
        // sent nothing.
        assertEquals(listOf("staff/login"), server.paths)

        val login = logIn()
        // The login screen finishes itself after starting MainActivity.
        waitUntil("login") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val stored = JoinEventSharePreference.getLoginResult(context)!!
        // The token and the AES key are also kept under their own keys, equal to those in the
        // login result.
        assertEquals(stored.token, JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getKEY_TOKEN(), ""))
        assertEquals(stored.aes_key, JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getKEY_AESKEY(), ""))
        // The stored login-result text must not hold the token in readable form, though
        // getLoginResult still gives it back.
        assertFalse(JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getLOGIN_REUSL(), "")!!.contains(stored.token))
        assertEquals(stored.token, JoinEventSharePreference.getToken(context))
        assertFalse(empty.isFinishing)

        // Calls the login endpoint directly through the app's Retrofit instance, outside any
        // screen; runBlocking wraps the loginCall call.
        val call = runBlocking { JoinEventRepository(context).retrofit.create(JoinEventApi::class.java).loginCall(LoginRequest("staff01", "pass1234", "EXPO2026").toJson()) }
        // The reply's result field is cipher text under the built-in key, and decrypting it gives
        // a LoginResult with success 1.
        assertEquals(1, Gson().fromJson(JoinEventEnCryption().deCryption(call.execute().body()!!.result), LoginResult::class.java).success)
    }

    @Test
    fun job2_rememberAccount() {
        // toggleRemember taps the remember check once, so this login turns remembering on, and a
        // new login screen comes up with the saved account, password and code.
        val first = logIn(toggleRemember = true)
        waitUntil("login") { first.isFinishing }
        val remembered = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("staff01", remembered.findViewById<EditText>(R.id.et_account).text.toString())
        assertEquals("pass1234", remembered.findViewById<EditText>(R.id.et_passwd).text.toString())
        assertEquals("EXPO2026", remembered.findViewById<EditText>(R.id.et_activity).text.toString())

        // A second tap turns remembering off, and after that login the fields come back empty.
        val second = logIn(toggleRemember = true)
        waitUntil("login") { second.isFinishing }
        val forgotten = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("", forgotten.findViewById<EditText>(R.id.et_account).text.toString())
    }

    @Test
    fun job3_functionGrid() {
        val main = mainScreen()
        val tiles = main.findViewById<RecyclerView>(R.id.rv_mainfragment)
        // The seeded login offers five function tiles.
        assertEquals(5, tiles.adapter!!.itemCount)
        assertTrue(screenText(main).contains("報到 checkin"))

        // With the camera permission denied, the entrance tile asks for it; the grant is then
        // passed to onRequestPermissionsResult, and the app opens the gate scanner.
        shadowOf(context).denyPermissions(android.Manifest.permission.CAMERA)
        tapTile(main, "entrance")
        val request = shadowOf(main).lastRequestedPermission
        shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(R.id.gateQrcodeFragment, currentDestination(main))
        main.onBackPressed()

        shadowOf(context).denyPermissions(android.Manifest.permission.CAMERA)
        // A denial in the result shows the camera-permission notice instead of navigating.
        tapTile(main, "checkin")
        val denied = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(dialogText().contains("尚未開啟相機權限"))
        dismissDialog()
        shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA)

        main.onBackPressed()
        tapTile(main, "reward")
        assertEquals(R.id.rewardQrcodeFragment, currentDestination(main))
        // Writing the arguments into a Parcel throws if any value cannot be parcelled, as saving
        // state requires.
        Parcel.obtain().writeBundle(currentFragment<Fragment>(main).requireArguments())
        main.onBackPressed()
        tapTile(main, "sale")
        // The sale tile leads to SalesMainFragment.
        assertEquals(R.id.salesMainFragment, currentDestination(main))
    }

    @Test
    fun job4_logOut() {
        val main = mainScreen()
        // The logout button opens a dialog asking for the password; a wrong one shows a refusal,
        // and the login stays stored.
        main.findViewById<TextView>(R.id.btn_mainfragment_logout).performClick()
        waitUntil("logout dialog") { dialogText().contains("請輸入密碼") }
        // The logout dialog is a child of the current nav fragment, picked out by type.
        val dialog = currentFragmentDialog(main)
        dialog.dialogView.findViewById<EditText>(R.id.et_successinfo_title).setText("wrong")
        dialog.dialogView.findViewById<TextView>(R.id.btn_logout_sure).performClick()
        waitUntil("wrong password") { dialogText().contains("密碼錯誤") }
        assertNotNull(JoinEventSharePreference.getLoginResult(context))
        // A rotation recreates both dialogs with the screen.
        val rotated = rotate()
        // Closes the latest dialog, the refusal, so the logout dialog is the one used next.
        dismissDialog()

        // Looked up again, because recreation made new fragment instances in the rotated activity.
        val restored = currentFragmentDialog(rotated)
        restored.dialogView.findViewById<EditText>(R.id.et_successinfo_title).setText("pass1234")
        restored.dialogView.findViewById<TextView>(R.id.btn_logout_sure).performClick()
        // The right password clears the stored login at once, with no wait, then starts the login
        // screen and finishes the main one.
        assertNull(JoinEventSharePreference.getLoginResult(context))
        assertEquals(LoginActivity::class.java.name, shadowOf(rotated).nextStartedActivity.component!!.className)
        assertTrue(rotated.isFinishing)
    }

    private fun currentFragmentDialog(main: MainActivity) =
        currentFragment<androidx.fragment.app.Fragment>(main).childFragmentManager.fragments.filterIsInstance<LogoutDialogFragment>().first()

    @Test
    fun job5_salesRecords() {
        val main = mainScreen()
        // The detail entry opens the records page through ACTION_VIEW, with the login token as the
        // Authorization value in the Browser.EXTRA_HEADERS bundle.
        main.findViewById<android.view.View>(R.id.ll_mainfragment_detail).performClick()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val token = JoinEventSharePreference.getLoginResult(context)!!.token
        assertEquals("Bearer  $token", browser.getBundleExtra(Browser.EXTRA_HEADERS)!!.getString("Authorization"))
    }

    @Test
    fun job6_gateScan() {
        val main = mainScreen()
        // The checkin tile opens the gate scanner, and no gate request is sent until a code is
        // scanned.
        tapTile(main, "checkin")
        val gate = currentFragment<GateQrcodeFragment>(main)
        assertFalse(server.paths.contains("staff/player/gate"))
        scan(gate, "AS066E000001")
        // The reply may reach the view model before the main looper runs: hold the looper until
        // it has (or for two seconds, if the request waits for the looper); the loading status must
        // not be lost.
        val status = ViewModelProvider(gate).get(ScanQrcodeFragmentViewModel::class.java).gateLoadingStatus
        // mPendingData is LiveData's private field for a value that has been posted but not yet
        // delivered, so reading it sees the status without running the main looper.
        val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 2_000
        // Stops once a pending status other than 1 appears, or after two seconds.
        while ((pending.get(status) as? GateLoadingStatus)?.loadingStatus in listOf(null, 1) && System.currentTimeMillis() < end) Thread.sleep(10)
        // Only now does the looper run, and the status must still lead to the success message.
        waitUntil("entry") { dialogText().contains("報到成功") }
        dismissDialog()
        // After dismissal, no message dialog is left in the gate fragment's child manager.
        assertTrue(gate.childFragmentManager.fragments.none { it is MessageDialogFragment })
        // The same code a second time is refused as already checked in.
        scan(gate, "AS066E000001")
        waitUntil("second entry refused") { dialogText().contains("已報到過") }
        dismissDialog()
        // A short tag code is accepted too; the trailing space comes from texts, which adds one
        // after each TextView, so the check ends where the code ends.
        scan(gate, "Q")
        waitUntil("tag entry") { dialogText().contains("報到成功 Q ") }
        // A rotation with the message shown does not take the handled reply again.
        rotate()
    }

    @Test
    fun job7_rewardRedemption() {
        // Gives this player a booked reward number with an empty receiveTime, so scanning the
        // player later redeems it at once.
        player("AS067800000P").add("fun_status", JsonParser.parseString("""{"FN-REWARD":[{"number":"RN900001","receiveTime":""}]}"""))
        val main = mainScreen()
        tapTile(main, "reward")
        // A player with no booking leads to the reward selection screen instead, started with the
        // function key FN-REWARD.
        scan(currentFragment(main), "AS066E000001")
        waitUntil("reward selection") { shadowOf(main).peekNextStartedActivity() != null }
        val selection = shadowOf(main).nextStartedActivity
        assertEquals(RewardSelectActivity::class.java.name, selection.component!!.className)
        assertEquals("FN-REWARD", selection.getStringExtra("functionkey"))

        tapTile(main, "reward")
        scan(currentFragment(main), "AS067800000P")
        waitUntil("booked number redeemed") { dialogText().contains("兌換成功") && dialogText().contains("RN900001") }
        dismissDialog()
        // A second scan of that player only shows a toast, with no dialog, and the scanner must be
        // taking codes again afterwards.
        scan(currentFragment(main), "AS067800000P")
        waitUntil("already received") { ShadowToast.getTextOfLatestToast() == "兌換過" }
        assertTrue(scanning(currentFragment(main)))
        // Scanning the booked number itself is refused because it was already redeemed, and an
        // unknown number is named in its refusal.
        scan(currentFragment(main), "RN900001")
        waitUntil("number redeemed twice refused") { dialogText().contains("RN900001 已於") }
        dismissDialog()
        scan(currentFragment(main), "7")
        waitUntil("unknown number") { dialogText().contains("查無兌換號碼 7") }
        // A rotation with the message shown does not take the handled reply again.
        rotate()
    }

    @Test
    fun job8_rewardSelection() {
        val main = mainScreen()
        tapTile(main, "reward")
        // This player has two rewards to choose from; the scan starts the selection activity,
        // which rewardSelection builds and sets up.
        scan(currentFragment(main), "AS067D00000Q")
        val controller = rewardSelection(main)
        val select = controller.get()
        val list = select.findViewById<RecyclerView>(R.id.rv_activity_reward_select)
        waitUntil("reward list") { list.adapter?.itemCount == 2 }
        // Tapping the first row ticks it, and its text is the amount, a tab, then the unit.
        tapRow(list, 0)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(R.mipmap.tick_yes, shadowOf(row.findViewById<ImageView>(R.id.iv_adapter_reward_check).drawable).createdFromResId)
        assertEquals("50\tpoint", row.findViewById<TextView>(R.id.tv_adapter_reward_main_content).text.toString())
        // Confirming after only the first row's tap is refused with a prompt to choose a prize;
        // after the second row is tapped, confirming redeems.
        select.findViewById<Button>(R.id.btn_activity_reward_select).performClick()
        assertTrue(dialogText().contains("請選擇兌換的獎品"))
        dismissDialog()
        tapRow(list, 1)
        select.findViewById<Button>(R.id.btn_activity_reward_select).performClick()
        waitUntil("redeemed") { dialogText().contains("兌換成功") }
        // Leaving the screen and coming back neither redeems again nor repeats the message.
        controller.pause().stop().restart().resume()
        // The restart fetches the list a second time, while the redeem path is still hit only once
        // and just one message dialog exists.
        waitUntil("list fetched again") { server.paths.count { it == "player/reward/list" } == 2 }
        assertEquals(1, server.paths.count { it.startsWith("staff/player/reward/") })
        assertEquals(1, select.supportFragmentManager.fragments.count { it is MessageDialogFragment })
        // The redemption spends the player's whole balance and stamps the booking's receiveTime.
        assertEquals(0, balance("AS067D00000Q"))
        val booking = player("AS067D00000Q").getAsJsonObject("fun_status").getAsJsonArray("FN-REWARD")[0].asJsonObject
        assertTrue(booking["receiveTime"].asString.isNotEmpty())
        dismissDialog()
        // Dismissing the success message closes the selection screen.
        assertTrue(select.isFinishing)
    }

    @Test
    fun job9_pointCheckout() {
        val main = mainScreen()
        // The QR entry opens the point-checkout scanner, and opening it sends no request.
        main.findViewById<View>(R.id.ll_mainfragment_qrcode).performClick()
        val scanner = currentFragment<ScanQrcodeFragment>(main)
        assertEquals(listOf("staff/login"), server.paths)
        // onQRCodeRead is called directly, as the reader would call it, with no points.
        scanner.onQRCodeRead("AS066E000001", null)
        waitUntil("checkout") { currentDestination(main) == R.id.rewardCheckoutFragment }
        // Back from checkout returns to the scanner, which must read again to reach checkout a
        // second time.
        main.onBackPressed()
        assertEquals(R.id.scanQrcodeFragment, currentDestination(main))
        currentFragment<ScanQrcodeFragment>(main).onQRCodeRead("AS066E000001", null)
        waitUntil("checkout") { currentDestination(main) == R.id.rewardCheckoutFragment }
        // The checkout's arguments must be parcelable.
        Parcel.obtain().writeBundle(currentFragment<Fragment>(main).requireArguments())
        val checkout = currentFragment<Fragment>(main).requireView()
        // The player starts with 300; after one of the first product, which costs 50, the field
        // shows 250, that is 300 − 50, which matches the balance checked after the deduction.
        assertEquals("300", checkout.findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_value).text.toString())
        tapRow(checkout.findViewById(R.id.rv_rewardcheckoutfragment_list), 0, R.id.tv_adapterrewardproductscheckout_add)
        assertEquals("250", checkout.findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_value).text.toString())
        // Checkout leads to a detail screen, and that screen's own checkout button sends the
        // deduction.
        checkout.findViewById<View>(R.id.cl_rewardcheckoutfragment_checkout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        currentFragment<Fragment>(main).requireView().findViewById<View>(R.id.cl_rewardcheckoutdetailfragment_checkout).performClick()
        waitUntil("success") { dialogText().contains("成功扣除 50 點") }
        assertEquals(250, balance("AS066E000001"))
        // The success dialog's button returns to the main screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_logout_sure).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.mainFragment, currentDestination(main))

        // Navigates straight to the reward grid with a hand-built pre-check response of 250
        // points, the balance left by the first checkout.
        navHost(main).navController.navigate(R.id.rewardListFragment, bundleOf("preCheckResponse" to
            PlayerPreCheckResponse(linkedMapOf("point" to "250"), "", "", LinkedHashMap(), 1), "playerkey" to "AS066E000001"))
        val grid = currentFragment<Fragment>(main).requireView()
        // Picking the second product sets the grid's count to 1, and its checkout shows the same
        // 250 balance; that deduction is 100 points.
        tapRow(grid.findViewById(R.id.rv_rewardlistfragment_list), 1)
        assertEquals("1", grid.findViewById<TextView>(R.id.tv_rewardlistfragment_count).text.toString())
        grid.findViewById<View>(R.id.cl_rewardlistfragment_checkout).performClick()
        assertEquals(R.id.rewardCheckoutFragment, currentDestination(main))
        // The grid hands the player on to a second checkout; a rotation on its success keeps it.
        val second = currentFragment<Fragment>(main).requireView()
        assertEquals("250", second.findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_value).text.toString())
        second.findViewById<View>(R.id.cl_rewardcheckoutfragment_checkout).performClick()
        currentFragment<Fragment>(main).requireView().findViewById<View>(R.id.cl_rewardcheckoutdetailfragment_checkout).performClick()
        waitUntil("second success") { dialogText().contains("成功扣除 100 點") }
        rotate()
    }

    @Test
    fun job10_exhibitorSales() {
        tapTile(mainScreen(), "sale")
        // The exhibitors' pages come back with a rotation.
        val main = rotate()
        // The exhibitor pages are children of the sale fragment; once loaded, the first page lists
        // two products.
        val pages = currentFragment<Fragment>(main).childFragmentManager
        waitUntil("products") { pages.fragments.isNotEmpty() && pages.fragments[0].view?.findViewById<RecyclerView>(R.id.rv_saleslistfragment_list)?.adapter?.itemCount == 2 }
        val coffee = pages.fragments[0].requireView()
        // The records button opens the exhibitor's records URL with its exhibitor id and the sale
        // function key, with a Bearer Authorization value under the browser-headers key.
        coffee.findViewById<View>(R.id.btn_records).performClick()
        val records = shadowOf(main).nextStartedActivity
        assertTrue(records.dataString!!.contains("exhibitor=EX-COFFEE&key=FN-SALE"))
        assertTrue(records.getBundleExtra("com.android.browser.headers")!!.getString("Authorization")!!.startsWith("Bearer  "))
        val products = coffee.findViewById<RecyclerView>(R.id.rv_saleslistfragment_list)
        // Three taps on the first product go past the personal redemption limit and bring up that
        // notice.
        tapRow(products, 0)
        tapRow(products, 0)
        tapRow(products, 0)
        assertTrue(dialogText().contains("已達個人兌換上限"))
        dismissDialog()
        // Checkout goes to the sales checkout, where typing 1 into the first row's count is
        // accepted, with no refusal, and the cost is 60.
        coffee.findViewById<View>(R.id.cl_saleslistfragment_checkout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.salesCheckoutFragment, currentDestination(main))
        val picks = currentFragment<Fragment>(main).requireView()
        assertEquals("", typeCount(picks.findViewById(R.id.rv_rewardcheckoutfragment_list), 0, "1"))
        assertEquals("60", picks.findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_value).text.toString())
        // Checking out here opens a player scanner, and scanning a player returns to the sales
        // checkout with that player's balance of 300.
        currentFragment<Fragment>(main).requireView().findViewById<View>(R.id.cl_rewardcheckoutfragment_checkout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        scan(currentFragment(main), "AS066E000001")
        waitUntil("player") { currentDestination(main) == R.id.salesCheckoutFragment }
        val checkout = currentFragment<Fragment>(main).requireView()
        assertEquals("300", checkout.findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_value).text.toString())
        checkout.findViewById<View>(R.id.cl_rewardcheckoutfragment_checkout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The server balance is lowered to 10 before the deduction is sent, so the deduction is
        // refused for too few points.
        player("AS066E000001").addProperty("balance", 10)
        currentFragment<Fragment>(main).requireView().findViewById<View>(R.id.cl_rewardcheckoutdetailfragment_checkout).performClick()
        waitUntil("refused") { dialogText().contains("點數不足") }
        dismissDialog()
        // Back and on to the detail again: the refusal is not shown a second time.
        main.onBackPressed()
        // With the balance back at 300, reopening the detail shows no dialog; sending now deducts
        // 60 and leaves 240.
        player("AS066E000001").addProperty("balance", 300)
        currentFragment<Fragment>(main).requireView().findViewById<View>(R.id.cl_rewardcheckoutfragment_checkout).performClick()
        assertEquals("", dialogText())
        currentFragment<Fragment>(main).requireView().findViewById<View>(R.id.cl_rewardcheckoutdetailfragment_checkout).performClick()
        waitUntil("sold") { dialogText().contains("成功扣除 60") }
        assertEquals(240, balance("AS066E000001"))
        // No log line under the CheckoutRequest tag may contain the player code.
        assertTrue(ShadowLog.getLogsForTag("CheckoutRequest").none { it.msg.contains("AS066E000001") })
        // The success dialog's button returns to the main grid.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_logout_sure).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.mainFragment, currentDestination(main))
    }

    @Test
    fun job11_noNetwork() {
        val main = mainScreen()
        tapTile(main, "checkin")
        // A null active network makes the app's connectivity check fail, so scans give the
        // not-connected notice instead of a request.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Each scanner screen takes codes again after the notice.
        scan(currentFragment(main), "AS066E000001")
        waitUntil("not connected") { dialogText().contains("網路未連線") }
        // Checked without dismissing the notice: the gate scanner already takes codes while the
        // notice shows.
        assertTrue(scanning(currentFragment(main)))
        main.onBackPressed()
        tapTile(main, "reward")
        // On the reward scanner, a player code and a reward number both get the notice.
        for (code in listOf("AS066E000001", "RN900001")) {
            scan(currentFragment(main), code)
            waitUntil("not connected") { dialogText().contains("網路未連線") }
            dismissDialog()
            assertTrue(scanning(currentFragment(main)))
        }
        main.onBackPressed()
        // The player scanner is reached through the nav controller directly.
        navHost(main).navController.navigate(R.id.playerScanFragment)
        scan(currentFragment(main), "AS066E000001")
        waitUntil("not connected") { dialogText().contains("網路未連線") }
        dismissDialog()
        assertTrue(scanning(currentFragment(main)))
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // The point-checkout reader keeps its read listener set after the notice, which is how
        // that reader takes codes again.
        main.findViewById<View>(R.id.ll_mainfragment_qrcode).performClick()
        val reader = currentFragment<ScanQrcodeFragment>(main)
        reader.onQRCodeRead("AS066E000001", null)
        waitUntil("not connected") { dialogText().contains("網路未連線") }
        assertNotNull(QRCodeReaderView::class.java.getDeclaredField("mOnQRCodeReadListener").apply { isAccessible = true }.get(reader.requireView().findViewById(R.id.qrrv_qrcodeactivity)))
        // Across all these scans, only the login request reached the server.
        assertEquals(listOf("staff/login"), server.paths)
    }

    @Test
    fun job12_testMode() {
        // With test_mode set to 1 in the server's basic settings, the login carries it, so the
        // checkin screen sends a sample code without any scan, and the success message names that
        // code.
        server.state["basicSetting"].asJsonObject.addProperty("test_mode", 1)
        val main = mainScreen()
        tapTile(main, "checkin")
        waitUntil("sample code sent") { dialogText().contains("報到成功") && dialogText().contains("AS067800000P") }
    }
}
