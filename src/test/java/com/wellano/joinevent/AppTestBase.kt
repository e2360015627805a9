package com.wellano.joinevent

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.activity.MainActivity
import com.wellano.joinevent.main.view.activity.RewardSelectActivity
import com.wellano.joinevent.main.view.activity.ui.login.LoginActivity
import com.wellano.joinevent.stub.EventServer
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app under Robolectric against a fresh event server from stubs/, reached through the
 * server-URL setting, as a user would: from the launcher activity on.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: EventServer
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // The view model factory keeps the first test's Application in a static; a device has one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        server = EventServer().start()
        JoinEventSharePreference.setServerURL(context, server.baseUrl)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper and the app's background requests run until the condition holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun player(code: String): JsonObject = server.player(code)!!

    fun balance(code: String) = player(code)["balance"].asInt

    private val resultHandler = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }

    private fun scannerView(fragment: Any) = fragment.javaClass.getField("mScannerView").get(fragment)

    /** Hands a code to a scanner screen as its camera would: the camera then waits to be resumed. */
    fun scan(fragment: ZXingScannerView.ResultHandler, code: String) {
        resultHandler.set(scannerView(fragment), null)
        fragment.handleResult(Result(code, null, null, BarcodeFormat.QR_CODE))
    }

    /** Whether the scanner screen's camera hands on codes again. */
    fun scanning(fragment: ZXingScannerView.ResultHandler) = resultHandler.get(scannerView(fragment)) != null

    /** Fills in the login screen and taps the login button. */
    fun logIn(account: String = "staff01", password: String = "pass1234", code: String = "EXPO2026", toggleRemember: Boolean = false): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_account).setText(account)
        activity.findViewById<EditText>(R.id.et_passwd).setText(password)
        activity.findViewById<EditText>(R.id.et_activity).setText(code)
        if (toggleRemember) activity.findViewById<View>(R.id.ct_rember).performClick()
        activity.findViewById<View>(R.id.btn_login).performClick()
        return activity
    }

    lateinit var mainController: ActivityController<MainActivity>

    /** Logs in with the seeded account and opens the main screen that the login starts. */
    fun mainScreen(): MainActivity {
        val login = logIn()
        waitUntil("login") { login.isFinishing }
        val started = shadowOf(login).nextStartedActivity
        mainController = Robolectric.buildActivity(MainActivity::class.java, started).setup()
        return mainController.get()
    }

    /** Recreates the main screen as a rotation does. */
    fun rotate(): MainActivity {
        mainController.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        return mainController.get()
    }

    /** Opens the reward selection that a player scan on the reward screen starts. */
    fun rewardSelection(main: MainActivity): ActivityController<RewardSelectActivity> {
        waitUntil("reward selection") { shadowOf(main).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(RewardSelectActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    fun navHost(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    fun currentDestination(activity: MainActivity) = navHost(activity).navController.currentDestination!!.id

    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> currentFragment(activity: MainActivity): T {
        shadowOf(Looper.getMainLooper()).idle()
        return navHost(activity).childFragmentManager.primaryNavigationFragment as T
    }

    /** Taps the function tile of the given type on the main screen. */
    fun tapTile(activity: MainActivity, type: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.rv_mainfragment)
        val position = (0 until list.adapter!!.itemCount).first { position ->
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_adapter_functions_price).text == type
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tapRow(list: RecyclerView, position: Int, id: Int? = null) {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == null) row else row.findViewById(id)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types a count into a checkout row's count dialog; gives the refusal shown, if any. */
    fun typeCount(list: RecyclerView, row: Int, count: String): String {
        tapRow(list, row, R.id.tv_adapterrewardproductscheckout_num)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<EditText>(R.id.et_inputtext)!!.setText(count)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialogText().also { if (it.isNotEmpty()) dismissDialog() }
    }

    /** The texts that the latest dialog shows. */
    fun dialogText(): String = shadowOf(Looper.getMainLooper()).idle().let { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { texts(it) } ?: "" }

    fun dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + " "
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    fun screenText(activity: Activity) = texts(activity.window.decorView)
}
