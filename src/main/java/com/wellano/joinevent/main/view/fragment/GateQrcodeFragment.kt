/*
 * Runs a gate check from a camera QR scan: each decoded code is sent with the selected function's
 * key to ScanQrcodeFragmentViewModel.gateCheck, and the answer comes back through its
 * gateLoadingStatus LiveData. onCreate builds the view model and onCreateView builds the scanner
 * view. onViewCreated must read the Functions argument before the title and checks use it, then
 * mounts the scanner and starts observing. The camera runs between onResume and onPause, and after
 * a result the preview stays paused until the observer resumes it. Loading and message dialogs are
 * shown as child fragments while a check runs and when it ends.
 */
package com.wellano.joinevent.main.view.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.zxing.Result
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.ext.showNetWorknotConncet
import com.wellano.joinevent.ext.testAction
import com.wellano.joinevent.main.view.dialogfragment.LoadingDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.GateLoadingStatus
import com.wellano.joinevent.main.viewmodel.ScanQrcodeFragmentViewModel
import com.wellano.joinevent.main.viewmodel.ScanType
import com.wellano.joinevent.network.entity.Functions

import me.dm7.barcodescanner.zxing.ZXingScannerView

class GateQrcodeFragment : Fragment(), View.OnClickListener, ZXingScannerView.ResultHandler {
    /**
     * Created anew in each onCreateView, so onResume, onPause and the observer always act on the
     * scanner of the current view.
     */
    lateinit var mScannerView: ZXingScannerView
    private lateinit var scanQrcodeFragmentViewModel: ScanQrcodeFragmentViewModel
    /**
     * Replaced by a new dialog for every finished check; only the latest one is held.
     */
    lateinit var messageDialogFragment: MessageDialogFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initial()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mScannerView = ZXingScannerView(activity)   // Programmatically initialize the scanner view
        // Laser off and a fully transparent border leave only the camera image with no scan
        // overlay.
        mScannerView.setLaserEnabled(false)
        mScannerView.setBorderAlpha(0f)
        return inflater.inflate(R.layout.fragment_qrcode_gate, container, false)
    }

    override fun onResume() {
        super.onResume()
        mScannerView.setResultHandler(this) // Register ourselves as a handler for scan results.
        mScannerView.startCamera()          // Start camera on resume
    }

    /**
     * The scanner pauses its preview before calling this, so no second code is decoded while the
     * check runs; the answer arrives later through the gateLoadingStatus observer.
     */
    override fun handleResult(rawResult: Result) {
    scanQrcodeFragmentViewModel.gateCheck(function.key,rawResult.text)
    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()           // Stop camera on pause
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getData()
        // The container is emptied first because the scanner view can have only one parent, and
        // this leaves it holding only the scanner.
        requireView().findViewById<LinearLayout>(R.id.ll_fragment_qrcode_scam).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.ll_fragment_qrcode_scam).addView(mScannerView)
        // LiveData delivers only once the view lifecycle is started, which comes after
        // loadingDialogFragment is assigned just below, so the observer never sees it unset.
        initialLoadingStatus()
        loadingDialogFragment = LoadingDialogFragment()
        loadingDialogFragment.onDismiss = {
        }
        loadingDialogFragment.sure = {
            loadingDialogFragment.dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_qrcode_gate_title).setTextSize(24)
        requireView().findViewById<TextView>(R.id.tv_qrcode_gate_title).text=function.name
        requireView().findViewById<ImageView>(R.id.iv_scanqrcodefragment_back).setOnClickListener(this)

        requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_qrcode).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_scan).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_sacnfragment).setOnClickListener(this)

        // The block sends a fixed code through the same gateCheck path that handleResult uses.
        testAction {
            scanQrcodeFragmentViewModel.gateCheck(function.key, "AS067800000P")
        }
    }

    /**
     * Scoped to this fragment, so the view model and its LiveData outlive view recreation but not
     * the fragment.
     */
    private fun initial() {
        scanQrcodeFragmentViewModel =
            ViewModelProvider(this).get(ScanQrcodeFragmentViewModel::class.java)
    }

    /**
     * Throws if the fragment was created without arguments, or if the value under BUNDLE_FUNCTION
     * is not a Functions object.
     */
    fun getData(){
        function = arguments!!.get(BUNDLE_FUNCTION) as Functions
    }

    /**
     * Set by getData in onViewCreated; the title, handleResult and the test block all read it, so
     * none may run earlier.
     */
    lateinit var function: Functions

    private fun initialLoadingStatus() {
        scanQrcodeFragmentViewModel.gateLoadingStatus.observe(viewLifecycleOwner, Observer

        { dataLoadingStatus ->
            when (dataLoadingStatus.loadingStatus) {
                GateLoadingStatus.LOADING_LOADING -> {
                    loadingDialogFragment.showOnce(childFragmentManager, "")
                }
                GateLoadingStatus.LOADING_FINISH_SUCCESS -> {
                    loadingDialogFragment.dismiss()
                    // Both texts require commonResult to be non-null whenever the status is a
                    // finished success; otherwise the !! throws.
                    messageDialogFragment =
                        MessageDialogFragment(
                            scanQrcodeFragmentViewModel.gateLoadingStatus.value!!.commonResult!!.msg,
                                scanQrcodeFragmentViewModel.gateLoadingStatus.value!!.commonResult!!.msgsmall,
                            null,
                            {},
                            "確定",
                            {}
                        )
                    // Resume scanning a moment after the message is closed
                    messageDialogFragment.onDismiss = {
                        Handler().postDelayed(Runnable { mScannerView.resumeCameraPreview(this) }, 1000)

                    }
                    messageDialogFragment.show(childFragmentManager, "messageDialogFragment")
                    // Handled: a new view's observer must not get it again.
                    dataLoadingStatus.loadingStatus = GateLoadingStatus.LOADING_PENDING
                }
                GateLoadingStatus.LOADING_FINISH_FAIL -> {
                    loadingDialogFragment.dismiss()
                    // Same precondition as the success branch: commonResult must be set for a
                    // failed check too.
                    messageDialogFragment =
                        MessageDialogFragment(
                            scanQrcodeFragmentViewModel.gateLoadingStatus.value!!.commonResult!!.msg,
                            scanQrcodeFragmentViewModel.gateLoadingStatus.value!!.commonResult!!.msgsmall,
                            null,
                            {},
                            "確定",
                            {}
                        )
                    messageDialogFragment.onDismiss = {
                        // Same delayed resume as status 2, so scanning continues after either
                        // result message; status 4 resumes it at once, status 1 never.
                        Handler().postDelayed(Runnable { mScannerView.resumeCameraPreview(this) }, 1000)
                    }
                    messageDialogFragment.show(childFragmentManager, "messageDialogFragment")
                    // Handled: a new view's observer must not get it again.
                    dataLoadingStatus.loadingStatus = GateLoadingStatus.LOADING_PENDING
                }
                GateLoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                    // Unlike the finished branches, this one resets no status and does not wait
                    // for the user before scanning resumes.
                    showNetWorknotConncet(
                        context!!,
                        childFragmentManager
                    )
                    mScannerView.resumeCameraPreview(this)
                }
            }
        })

    }

    companion object {
        const val BUNDLE_FUNCTION = "function"
    }

    /**
     * The scan and QR buttons only change the view model's ScanType; the back icon hands control
     * to the activity's back handling.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_scanqrcodefragment_scan -> {
                scanQrcodeFragmentViewModel.scanDisplay(ScanType.KEYWORD)
            }
            R.id.btn_scanqrcodefragment_qrcode -> {
                scanQrcodeFragmentViewModel.scanDisplay(ScanType.QRCODE)
            }
            R.id.iv_scanqrcodefragment_back -> {
                activity!!.onBackPressed()
            }
        }
    }
    /**
     * One instance per view creation, reused for every LOADING status and dismissed by either
     * finished branch.
     */
    lateinit var loadingDialogFragment: LoadingDialogFragment
}
