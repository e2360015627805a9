/*
 * Reads a QR code with the camera, or shows a keyword search panel, and sends what it gets to the
 * view model's precheck. It then reacts to the loading status that comes back. onCreate obtains
 * the view model first, and onViewCreated relies on it to register the loading and scan-type
 * observers, set up the reader and attach the click listeners. A successful read detaches the read
 * listener and calls precheck. The loading observer shows a progress dialog, and then either shows
 * a message dialog that re-attaches the listener when closed, or navigates on with the precheck
 * response and player key.
 */
package com.wellano.joinevent.main.view.fragment

import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.ext.showNetWorknotConncet
import com.wellano.joinevent.ext.testAction
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.LoadingStatus
import com.wellano.joinevent.main.viewmodel.ScanQrcodeFragmentViewModel
import com.wellano.joinevent.main.viewmodel.ScanType

class ScanQrcodeFragment : Fragment(), View.OnClickListener, QRCodeReaderView.OnQRCodeReadListener {
    /**
     * ViewModelProvider(this) scopes the view model to the fragment rather than its view, so the
     * model and its last loading status outlive a view that is destroyed and rebuilt.
     */
    private lateinit var scanQrcodeFragmentViewModel: ScanQrcodeFragmentViewModel
    /**
     * Assigned only by the two loading branches and dismissed by the two finish branches, so a
     * finish status relies on a loading status having arrived before it.
     */
    lateinit var progressDialog: Dialog
    /**
     * Replaced with a new dialog on each failed precheck.
     */
    lateinit var messageDialogFragment: MessageDialogFragment
    /**
     * Runs before any view exists, so the view model is set by the time onViewCreated registers
     * observers on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initial()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_scan_qrcode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers are bound to viewLifecycleOwner, so they stop with the view and are
        // registered again for each new view.
        initialLoadingStatus()
        initialScanStatus()
        // The reader is configured and its listener attached here, so decoding can start as soon
        // as the view is shown.
        initialQRcodeReaderView()
        requireView().findViewById<TextView>(R.id.tv_scanqrcodefragment_title)
            .setTextSize(24)
        requireView().findViewById<ImageView>(R.id.iv_scanqrcodefragment_back)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_qrcode)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_scan)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_sacnfragment)
            .setOnClickListener(this)
        // Inside testAction the precheck runs with a fixed code instead of a scanned one, and it
        // takes the same loading-status path as a real read.
        testAction {
            scanQrcodeFragmentViewModel.precheck("AS066E000001")
        }
    }

    private fun initial() {
        scanQrcodeFragmentViewModel =
            ViewModelProvider(this).get(ScanQrcodeFragmentViewModel::class.java)
    }

    private fun initialLoadingStatus() {
        // it is the status holder, and its loadingStatus field can be written. The branches below
        // rewrite it to mark a status as handled.
        scanQrcodeFragmentViewModel.loadingStatus.observe(viewLifecycleOwner, Observer {
            Log.e("loading", it.loadingStatus.toString())
            when (it.loadingStatus) {
                // ProgressDialog.show with indeterminate set to true shows a spinner with an empty
                // title. Both loading statuses are handled the same way.
                LoadingStatus.LOADING_LOADING -> {
                    progressDialog = ProgressDialog.show(
                        activity, "", getString(R.string.loading_excute), true
                    )
                }
                LoadingStatus.LOADING_PRECHECK_LOADING -> {
                    progressDialog = ProgressDialog.show(
                        activity, "", getString(R.string.loading_excute), true
                    )
                }
                LoadingStatus.LOADING_FINISH_FAIL -> {
                    progressDialog.dismiss()
                    // The failure status must carry a searchResult, because the !! on value and
                    // searchResult throw if either is null. Its msg and msgsmall fill the dialog,
                    // and both callbacks passed here are empty.
                    messageDialogFragment = MessageDialogFragment(
                        scanQrcodeFragmentViewModel.loadingStatus.value!!.searchResult!!.msg,
                        scanQrcodeFragmentViewModel.loadingStatus.value!!.searchResult!!.msgsmall,
                        null,
                        {},
                        "\u78ba\u5b9a",
                        {}
                    )
                    // Re-enable scanning once the result message is closed
                    messageDialogFragment.onDismiss = {
                        requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
                            .setOnQRCodeReadListener(this)
                    }
                    // Showing the dialog with childFragmentManager ties it to this fragment rather
                    // than to the activity.
                    messageDialogFragment.show(childFragmentManager, "messageDialogFragment")
                    // Handled: a new view's observer must not get it again.
                    it.loadingStatus = LoadingStatus.LOADING_PENDING
                }
                LoadingStatus.LOADING_FINISH_SUCCESS -> {
                    progressDialog.dismiss()
                    // The precheck response and player key are read from the view model at
                    // navigation time and passed to the reward checkout screen in the argument
                    // bundle.
                    findNavController().navigate(
                        R.id.action_scanQrcodeFragment_to_rewardCheckoutFragment,
                        bundleOf(
                            "preCheckResponse" to scanQrcodeFragmentViewModel.preCheckResponse,
                            "playerkey" to scanQrcodeFragmentViewModel.playerkey
                        )
                    )
                    it.loadingStatus = LoadingStatus.LOADING_PENDING
                }
                // Unlike the other finish branches, this one neither dismisses a dialog nor resets
                // the status. It shows the network notice and re-attaches the read listener
                // straight away.
                LoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                    showNetWorknotConncet(context!!, childFragmentManager)
                    requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
                        .setOnQRCodeReadListener(this)
                }

            }
        })
    }

    /**
     * Switches the screen between camera and keyword modes. QRCODE turns decoding on, shows the
     * reader, hides the keyword panel, colours the QR button orange and the scan button white.
     * KEYWORD does the reverse, so the camera never decodes while it is hidden.
     */
    fun initialScanStatus() {
        scanQrcodeFragmentViewModel.scanType.observe(viewLifecycleOwner, Observer {
            when (it.scanType) {
                ScanType.QRCODE -> {
                    requireView().findViewById<TextView>(R.id.tv_scanqrcodefragment_title)
                        .setText(R.string.scanqrcodefragment_titile)
                    requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
                        .setQRDecodingEnabled(true)
                    requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
                        .visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.cl_sacnfragment)
                        .visibility = View.GONE
                    requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_qrcode)
                        .setTextColor(Color.parseColor("#ff8800"))
                    requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_scan)
                        .setTextColor(Color.parseColor("#ffffff"))
                }
                ScanType.KEYWORD -> {
                    requireView().findViewById<TextView>(R.id.tv_scanqrcodefragment_title)
                        .setText(R.string.scanqrcodefragment_search_title)
                    requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
                        .setQRDecodingEnabled(false)
                    requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
                        .visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.cl_sacnfragment)
                        .visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_qrcode)
                        .setTextColor(Color.parseColor("#ffffff"))
                    requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_scan)
                        .setTextColor(Color.parseColor("#ff8800"))
                }
            }
        })

    }

    /**
     * Turns decoding on, sets autofocus every 2000 ms, turns the torch on and selects the back
     * camera. The read listener is attached last, after the reader is configured.
     */
    private fun initialQRcodeReaderView() {
        requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity).setQRDecodingEnabled(
            true
        )
        requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
            .setAutofocusInterval(2000L)
        requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
            .setTorchEnabled(true)
        requireView().findViewById<QRCodeReaderView>(
            R.id.qrrv_qrcodeactivity
        ).setBackCamera()
        requireView().findViewById<QRCodeReaderView>(
            R.id.qrrv_qrcodeactivity
        ).setOnQRCodeReadListener(this)

    }


    /**
     * Null reads are ignored and leave the listener attached. On the first non-null read the
     * listener is removed so one code triggers only one precheck while the camera keeps decoding.
     * Status 3 re-attaches it when its message is dismissed, status 4 at once; status 2 navigates
     * away without re-attaching.
     */
    override fun onQRCodeRead(text: String?, points: Array<out PointF>?) {
        // Only non-null text starts a precheck.
        if (text != null) {
            scanQrcodeFragmentViewModel.precheck(text)
            requireView().findViewById<QRCodeReaderView>(R.id.qrrv_qrcodeactivity)
                .setOnQRCodeReadListener(null)
        }
    }

    /**
     * The back icon defers to the activity's back handling. The two tab buttons only ask the view
     * model to change the scan type, and the scanType observer then updates the views.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_scanqrcodefragment_back -> {
                activity!!.onBackPressed()
            }
            R.id.btn_scanqrcodefragment_qrcode -> {
                scanQrcodeFragmentViewModel.scanDisplay(ScanType.QRCODE)
            }
            R.id.btn_scanqrcodefragment_scan -> {
                scanQrcodeFragmentViewModel.scanDisplay(ScanType.KEYWORD)

            }
        }
    }

}
