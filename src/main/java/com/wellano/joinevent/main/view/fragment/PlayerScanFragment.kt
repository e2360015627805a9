/*
 * Scans a QR code with a camera view, sends the decoded text to the view model's player search,
 * and answers that search's loading status with a loading dialog, a message dialog or a return to
 * the previous screen. onCreate gets the view model, onCreateView builds the scanner view, and
 * onViewCreated puts it into the layout and subscribes to the status. onResume starts the camera
 * and makes this fragment the result handler, and onPause stops it. Only the failure and network
 * branches resume the scanner preview for another scan.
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
import com.wellano.joinevent.main.viewmodel.PlayerScanFragmentViewModel

import me.dm7.barcodescanner.zxing.ZXingScannerView

class PlayerScanFragment : Fragment(), View.OnClickListener,


    ZXingScannerView.ResultHandler {


    companion object {
        const val BUNDLE_FUNCTION = "function"
    }


    private lateinit var playerScanFragmentViewModel: PlayerScanFragmentViewModel

    lateinit var loadingDialogFragment: LoadingDialogFragment
    lateinit var messageDialogFragment: MessageDialogFragment


    /**
     * Made new in each onCreateView, so it must not be touched before that call.
     */
    lateinit var mScannerView: ZXingScannerView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        initial()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Built in code, not from the layout; onViewCreated adds it to the layout's container.
        mScannerView = ZXingScannerView(activity)
        //隱藏 雷射
        mScannerView.setLaserEnabled(false)
        //外面顯示的框
        mScannerView.setBorderAlpha(0F)

        return inflater.inflate(R.layout.fragment_player_sacn, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The handler is set before the camera starts so that every decode reaches handleResult.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()

        //測試用 固定代碼
        testAction {
            // The camera stops before the fixed code is searched, so a real scan cannot start a
            // second search.
            mScannerView.stopCamera()
            val code = "AS066E000001"

            //拿到代碼 丟給api
            playerScanFragmentViewModel.playerSearch(code)

        }
    }

    /**
     * Forwards the decoded text unchanged; the observer decides whether scanning resumes.
     */
    override fun handleResult(rawResult: Result) {
        //拿到代碼 丟給api
        playerScanFragmentViewModel.playerSearch(rawResult.text)
    }


    override fun onPause() {
        super.onPause()
        // Frees the camera while the fragment is in the background; onResume starts it again.
        mScannerView.stopCamera()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getData()

        // Clearing first leaves the scanner as the container's only child, whatever the layout put
        // there.
        requireView().findViewById<LinearLayout>(R.id.ll_fragment_qrcode_scam).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.ll_fragment_qrcode_scam)
            .addView(mScannerView)


        // The dialog is assigned after this subscription, but LiveData tied to viewLifecycleOwner
        // does not deliver until the view is started, so the loading branch always finds it set.
        initialLoadingStatus()

        loadingDialogFragment = LoadingDialogFragment().apply {
            onDismiss = {

            }

            sure = {
                loadingDialogFragment.dismiss()
            }
        }


        requireView().findViewById<TextView>(R.id.tv_qrcode_gate_title).setTextSize(24)
        requireView().findViewById<ImageView>(R.id.iv_scanqrcodefragment_back)
            .setOnClickListener(this)

        requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_qrcode)
            .setOnClickListener(this)


        requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_scan)
            .setOnClickListener(this)

        requireView().findViewById<Button>(R.id.btn_sacnfragment)
            .setOnClickListener(this)
    }


    private fun initial() {
        // Scoped to this fragment, so the search state outlives a configuration change.
        playerScanFragmentViewModel =
            ViewModelProvider(this).get(PlayerScanFragmentViewModel::class.java)
    }


    fun getData() {


    }


    private fun initialLoadingStatus() {
        playerScanFragmentViewModel.loadingStatus.observe(viewLifecycleOwner, object :
            Observer<PlayerScanFragmentViewModel.LoadingStatus> {
            override fun onChanged(loadingStatus: PlayerScanFragmentViewModel.LoadingStatus) {
                when (loadingStatus.loadingStatus) {
                    PlayerScanFragmentViewModel.LoadingStatus.LOADING_LOADING -> {
                        //讀取中
                        loadingDialogFragment.showOnce(childFragmentManager, "")


                    }

                    PlayerScanFragmentViewModel.LoadingStatus.LOADING_FINISH_FAIL -> {
                        //顯示掃描 失敗
                        loadingDialogFragment.dismiss()


                        // Reads the current LiveData value, not the parameter; the fail state
                        // needs a non-null playerSearchResult, or the non-null assertions throw.
                        messageDialogFragment = MessageDialogFragment(
                            playerScanFragmentViewModel.loadingStatus.value!!.playerSearchResult!!.msg,
                            playerScanFragmentViewModel.loadingStatus.value!!.playerSearchResult!!.msgsmall,
                            null, {}, "確定", {}
                        ).apply {
                            onDismiss = {
                                Handler().postDelayed({
                                    mScannerView.resumeCameraPreview(this@PlayerScanFragment)
                                }, 1000)

                            }
                        }

                        messageDialogFragment.show(childFragmentManager, "messageDialogFragment")
                        // Set in place without posting, so no observer is called again. If the
                        // value is delivered again, for example to a new view, it lands on
                        // pending, which has no branch, so no second dialog opens.
                        loadingStatus.loadingStatus = PlayerScanFragmentViewModel.LoadingStatus.LOADING_PENDING
                    }

                    PlayerScanFragmentViewModel.LoadingStatus.LOADING_FINISH_SUCCESS -> {
                        //回上頁
                        activity!!.onBackPressed()
                        loadingDialogFragment.dismiss()
                        loadingStatus.loadingStatus = PlayerScanFragmentViewModel.LoadingStatus.LOADING_PENDING
                    }
                    PlayerScanFragmentViewModel.LoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                        //顯示網路問題
                        showNetWorknotConncet(context!!, childFragmentManager)
                        // Resumes at once with no delay, and the status stays unchanged.
                        mScannerView.resumeCameraPreview(this@PlayerScanFragment)

                    }
                }
            }
        })
    }

    override fun onClick(view: View) {
        // Only the back icon has a branch here; clicks from the other registered buttons fall
        // through with no action.
        when (view.id) {
            R.id.iv_scanqrcodefragment_back -> {
                activity!!.onBackPressed()
            }
        }
    }
}
