/*
 * Main screen: it reads the stored login result and lays out the granted functions as a two-column
 * grid. A tap on a function is routed by its type string to a navigation destination, and every
 * such route first passes through a camera permission check. Three click handlers cover logout, a
 * detail page opened in an external viewer with the login token as a header, and a QR scan screen.
 * checkPermission stores the permissions and a callback in fields. The system result is handled
 * later in onRequestPermissionsResult, which runs that callback or offers the app settings, so
 * only the most recent request's callback can run.
 */
package com.wellano.joinevent.main.view.fragment

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.wellano.joinevent.R
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.adapter.FunctionsAdapter
import com.wellano.joinevent.main.view.dialogfragment.LogoutDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.MainFragmentViewModel
import com.wellano.joinevent.network.entity.Functions
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter


private const val REQUEST_CODE_PERMISSIONS = 10

/**
 * Used both for the runtime permission request and for launching the app settings page.
 */
private const val PREMISSION_REUQUEST = 900

class MainFragment : Fragment(),View.OnClickListener {

    private lateinit var viewModel: MainFragmentViewModel
    /**
     * Replaced by getData with the login result's list; it stays empty when that list is null.
     */
    var functions = arrayListOf<Functions>()
    private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    /**
     * Both are set by checkPermission and read when the permission result or the rationale dialog
     * comes back; reading them before any checkPermission call throws.
     */
    lateinit var permissions:Array<out String>
    lateinit var permsiionGrant:()->Unit
    lateinit var messageDialogFragment: MessageDialogFragment

    companion object {
        fun newInstance() = MainFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getData runs first because setRecycleView hands the current functions list to the
        // adapter.
        getData()
        setRecycleView()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swl_mainfragment).isEnabled = false
        requireView().findViewById<Button>(R.id.btn_mainfragment_logout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_mainfragment_detail).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_mainfragment_qrcode).setOnClickListener(this)
    }

    private fun getData() {
        // The non-null assertion throws if no login result is stored.
        val loginResult = JoinEventSharePreference.getLoginResult(context!!)!!
        loginResult.functions?.let {
            functions = it as ArrayList<Functions>
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MainFragmentViewModel::class.java)
    }

    fun setRecycleView() {
        val adapter= FunctionsAdapter(context!!)
        requireView().findViewById<RecyclerView>(R.id.rv_mainfragment).layoutManager =
            GridLayoutManager(context!!,2,GridLayoutManager.VERTICAL, false)
        adapter.setDataList(functions)
        requireView().findViewById<RecyclerView>(R.id.rv_mainfragment).adapter = adapter
        adapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<Functions> {
            override fun onItemClick(item: Functions, position: Int) {
                val bundle = Bundle().apply {
                    // Every destination that takes this bundle receives the tapped item under
                    // "function".
                    putSerializable("function",item)
                }
                // checkin, exits and entrance all open the gate QR screen, reward opens the reward
                // QR screen, and any other type does nothing.
                when(item.type) {
                    "sale" -> {
                        val loginResult = JoinEventSharePreference.getLoginResult(context!!)!!
                        // A null or empty exhibitor list skips the permission check and shows a
                        // message dialog instead.
                        loginResult.exhibitors?.takeIf { it.isNotEmpty() }?.let {
                            checkPermission(arrayOf(Manifest.permission.CAMERA)) {
                                // The function key is stored inside the callback, so it changes
                                // only once the camera is granted.
                                JoinEventSharePreference.setCurrentFunctionKey(context!!,item.key)
                                findNavController().navigate(R.id.action_mainFragment_to_salesMainFragment, bundle)
                            }
                        }?: run {
                            messageDialogFragment = MessageDialogFragment("現場交易",
                                "尚無設定販賣攤商",null,
                                {},getString(R.string.messagedialogfragment_sure),
                                {})
                            messageDialogFragment.show(childFragmentManager,"messageDialogFragment")
                        }
                    }
                    "checkin" -> {
                        checkPermission(arrayOf(Manifest.permission.CAMERA)) {
                            findNavController().navigate(R.id.action_mainFragment_to_gateQrcodeFragment, bundle)
                        }
                    }
                    "exits" -> {
                        checkPermission(arrayOf(Manifest.permission.CAMERA)) {
                            findNavController().navigate(R.id.action_mainFragment_to_gateQrcodeFragment, bundle)
                        }
                    }
                    "reward" -> {
                        checkPermission(arrayOf(Manifest.permission.CAMERA)) {
                            findNavController().navigate(R.id.action_mainFragment_to_rewardQrcodeFragment, bundle)
                        }
                    }
                    "entrance" -> {
                        checkPermission(arrayOf(Manifest.permission.CAMERA)) {
                            findNavController().navigate(R.id.action_mainFragment_to_gateQrcodeFragment, bundle)
                        }
                    }
                }
            }
        })
    }

    /**
     * A grant runs the callback stored by checkPermission; a denial offers the settings dialog.
     * The result is judged by REQUIRED_PERMISSIONS rather than by the permissions array stored by
     * checkPermission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Results for other request codes are ignored, and grantResults itself is not read.
            PREMISSION_REUQUEST -> {
                if (!allPermissionsGranted())
                    showAppSettingDailog()
                else
                    permsiionGrant()
            }
        }

    }

    /**
     * Stops at the first permission not granted; an empty array would count as all granted.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission)
                != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.btn_mainfragment_logout -> {
                val dialog = LogoutDialogFragment()
                dialog.showOnce(childFragmentManager,"","標題")
            }
            R.id.ll_mainfragment_detail -> {
                val url = "https://api.example/api/v1/open/staff/sales/records?exhibitor="
                // ACTION_VIEW hands the URL to whatever app handles it, outside this fragment's
                // navigation.
                val intent  = Intent(Intent.ACTION_VIEW,Uri.parse(url))

                val loginResult = JoinEventSharePreference.getLoginResult(context!!)!!

                // Passed as Browser.EXTRA_HEADERS, so a browser that honours that extra sends the
                // stored login token as the Authorization header.
                val bundle = Bundle().apply {
                    putString(
                        "Authorization",
                        "Bearer  "+loginResult.token)
                }

                intent.putExtra(Browser.EXTRA_HEADERS,bundle)
                startActivity(intent)
            }
            R.id.ll_mainfragment_qrcode -> {
                // Unlike the grid items, this route passes no bundle.
                checkPermission(arrayOf(Manifest.permission.CAMERA)) {
                    findNavController().navigate(R.id.action_mainFragment_to_scanQrcodeFragment)
                }
            }
        }
    }

    /**
     * Only the first permission is checked. The callback runs at once only when it is already
     * granted. Otherwise the permissions are requested under PREMISSION_REUQUEST.
     */
    fun checkPermission(premissions: Array<out String>,permsiionGrant:() ->Unit) {
        // Overwriting the fields means a result arriving later runs the newest callback, not one
        // from an earlier request.
        permissions = premissions
        this.permsiionGrant = permsiionGrant
        val permissionCheck = ContextCompat.checkSelfPermission(
            context!!,
            permissions[0]
        );
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog asks again; otherwise request directly
            if (shouldShowRequestPermissionRationale(permissions[0])) {
                // After an earlier denial the rationale dialog appears. Grant sends the stored
                // request, while Cancel only closes it, and the callback does not run.
                getAlertDialog()
            } else {
                requestPermissions(permissions,PREMISSION_REUQUEST)
            }
        } else {
            // When already granted, the callback runs synchronously inside this call.
            this.permsiionGrant()
        }
    }

    private fun getAlertDialog() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Need Multiple Permissions")
        builder.setMessage("This app needs permissions.")
        builder.setPositiveButton("Grant",
            DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.cancel()
                requestPermissions(permissions,PREMISSION_REUQUEST)
            })
        builder.setNegativeButton("Cancel",
            DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.cancel() })
        builder.show()
    }

    /**
     * Shown after a denied request. The positive button opens this app's system details page,
     * built from a package URI of its own package name.
     */
    private fun showAppSettingDailog() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("尚未開啟相機權限")
        builder.setMessage("是否前往設定開啟相機權限")
        builder.setPositiveButton("前往設定",
            DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.cancel()
                val intent =  Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package",
                        activity!!.packageName,
                        null
                    )
                }
                // Uses the same request code, although no activity result handler is defined in this
                // class.
                startActivityForResult(intent,PREMISSION_REUQUEST)
            })
        // Cancelling leaves the permission denied, and the stored callback never runs.
        builder.setNegativeButton("取消",
            DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.cancel() })
        builder.show()
    }
}
