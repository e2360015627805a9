/*
 * Scans codes with a ZXing scanner view and turns each result into either a player lookup or a
 * direct reward redemption through ScanQrcodeFragmentViewModel. Scanned text that starts with "AS"
 * goes to playerSearch, and any other text goes to rewardExcute with the key of the Functions
 * passed in the arguments. Two LiveData observers react to the view model's status: they show or
 * dismiss a loading dialog, show result dialogs, open RewardSelectActivity, or redeem right away,
 * and in most outcomes they resume the scanner. The scanner view is built in onCreateView,
 * attached to the layout in onViewCreated, and started in onResume, so these lifecycle steps must
 * run in that order.
 */
package com.wellano.joinevent.main.view.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.zxing.Result
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.ext.showNetWorknotConncet
import com.wellano.joinevent.ext.testAction
import com.wellano.joinevent.main.view.activity.RewardSelectActivity
import com.wellano.joinevent.main.view.dialogfragment.LoadingDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.PlayerSearchLoadingStatus
import com.wellano.joinevent.main.viewmodel.RewardLoadingStatus
import com.wellano.joinevent.main.viewmodel.ScanQrcodeFragmentViewModel
import com.wellano.joinevent.main.viewmodel.ScanType
import com.wellano.joinevent.network.entity.Functions

import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * Acts as the scanner's ResultHandler, so each decoded code reaches handleResult. Further codes
 * are delivered only after resumeCameraPreview is called with this fragment again.
 */
class RewardQrcodeFragment : Fragment(), View.OnClickListener,
    ZXingScannerView.ResultHandler {

    /**
     * Built in code rather than inflated. onViewCreated places it inside ll_rewardqrcodefragment.
     */
    lateinit var mScannerView: ZXingScannerView

    /**
     * Set from the arguments in getData. Its key selects what is redeemed and its name becomes the
     * title, so it must be read before either is used.
     */
    lateinit var function: Functions

    private lateinit var scanQrcodeFragmentViewModel: ScanQrcodeFragmentViewModel

    /**
     * Built once in initial() and reused for every loading phase of both observers.
     */
    lateinit var loadingDialogFragment: LoadingDialogFragment

    /**
     * Replaced with a new dialog for each result that shows a message.
     */
    lateinit var messageDialogFragment: MessageDialogFragment

    companion object {
        /**
         * Argument key whose value getData casts to Functions.
         */
        const val BUNDLE_FUNCTION = "function"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onViewCreated, so the view model and loading dialog exist when the observers
        // are registered.
        initial()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mScannerView = ZXingScannerView(activity)
        // 隐藏蓝色扫描线
        mScannerView.setLaserEnabled(false)
        // 隐藏边角
        mScannerView.setBorderAlpha(0f)
        // The inflated layout does not contain the scanner; it is added later in onViewCreated.
        return inflater.inflate(R.layout.fragment_qrcode_reward, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The handler is set before the camera starts, so the first decoded code reaches this
        // fragment.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    override fun handleResult(rawResult: Result) {
        // For example, "AS067D00000Q" gives take(2) = "AS" and goes to playerSearch. Text shorter
        // than two characters is returned whole by take and goes to the else branch.
        if(rawResult.text.take(2)=="AS"){
            scanQrcodeFragmentViewModel.playerSearch(rawResult.text)
        }
        else{
            // Non-"AS" text is passed straight through as the code to redeem for this function's
            // key.
            scanQrcodeFragmentViewModel.rewardExcute(function.key, rawResult.text)
        }

    }

    override fun onPause() {
        super.onPause();
        // Paired with startCamera in onResume, so the camera runs only while the fragment is
        // resumed.
        mScannerView.stopCamera() // 停止相机预览
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come first, because the title below and the observers both read function.
        getData()
        initialLoadingStatus()
        // Clears whatever the layout placed in the container before the scanner is added as its
        // only child.
        requireView().findViewById<LinearLayout>(R.id.ll_rewardqrcodefragment)
            .removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.ll_rewardqrcodefragment)
            .addView(mScannerView)
        requireView().findViewById<TextView>(R.id.tv_qrcode_gate_title).setTextSize(
            24
        )
        requireView().findViewById<TextView>(R.id.tv_qrcode_gate_title).text =
            function.name
        requireView().findViewById<ImageView>(R.id.iv_scanqrcodefragment_back)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_qrcode)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_scanqrcodefragment_scan)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_sacnfragment)
            .setOnClickListener(this)
        // Sends a fixed "AS"-prefixed code through the same player-search path a scan would take,
        // wrapped in testAction.
        testAction{
            scanQrcodeFragmentViewModel.playerSearch("AS067D00000Q")
        }
    }

    private fun initial() {
        // Scoped to this fragment, so the view model and its LiveData outlive configuration
        // changes of the fragment.
        scanQrcodeFragmentViewModel =
            ViewModelProvider(this).get(ScanQrcodeFragmentViewModel::class.java)
        loadingDialogFragment = LoadingDialogFragment()
        loadingDialogFragment.run {
            onDismiss = {

            }
            // Its sure callback only closes the loading dialog; onDismiss does nothing.
            sure = {
                loadingDialogFragment.dismiss()
            }
        }
    }

    fun getData() {
        // Throws if the fragment has no arguments, or if the value stored under BUNDLE_FUNCTION is
        // not a Functions.
        function = arguments!!.get(BUNDLE_FUNCTION) as Functions
    }

    private fun initialLoadingStatus() {
        // Bound to viewLifecycleOwner, so the observers detach when the view is destroyed. A new
        // view receives the last stored status again.
        scanQrcodeFragmentViewModel.rewardLoadingStatus.observe(viewLifecycleOwner, Observer {
            when (it.loadingStatus) {
                RewardLoadingStatus.LOADING_LOADING -> {
                    loadingDialogFragment.showOnce(childFragmentManager, "")
                }
                RewardLoadingStatus.LOADING_FINISH_SUCCESS -> {
                    loadingDialogFragment.dismiss()
                    // The texts come from commonResult of the current value, and the double-bang
                    // asserts it is present on success.
                    messageDialogFragment = MessageDialogFragment(
                        scanQrcodeFragmentViewModel.rewardLoadingStatus.value!!.commonResult!!.msg,
                        scanQrcodeFragmentViewModel.rewardLoadingStatus.value!!.commonResult!!.msgsmall,
                        null,
                        {

                        },
                        "確定",
                        {

                        }
                    ).apply {
                        // Scanning resumes one second after the dialog closes, not when it opens,
                        // so the next code is read only after the user has dismissed the message.
                        onDismiss = {
                            Handler().postDelayed({
                                // 恢复相机预览，并重新设置识别结果的回调
                                mScannerView.resumeCameraPreview(this@RewardQrcodeFragment)
                            }, 1000)
                        }
                    }

                    messageDialogFragment.show(
                        childFragmentManager,
                        "messageDialogFragment"
                    )
                    // Marks the stored status as handled. This does not notify observers, but when
                    // a new view re-attaches, the replayed value reads PENDING, which matches no
                    // branch, so the dialog is not shown twice.
                    it.loadingStatus = RewardLoadingStatus.LOADING_PENDING
                }
                RewardLoadingStatus.LOADING_FINISH_FAIL -> {
                    loadingDialogFragment.dismiss()
                    messageDialogFragment = MessageDialogFragment(
                        scanQrcodeFragmentViewModel.rewardLoadingStatus.value!!.commonResult!!.msg,
                        scanQrcodeFragmentViewModel.rewardLoadingStatus.value!!.commonResult!!.msgsmall,
                        null,
                        {
                        },
                        "確定",
                        {

                        }
                    ).apply {
                        onDismiss = {
                            Handler().postDelayed({
                                // 恢复相机预览，并重新设置识别结果的回调
                                mScannerView.resumeCameraPreview(this@RewardQrcodeFragment)
                            }, 1000)
                        }
                    }

                    messageDialogFragment.show(
                        childFragmentManager,
                        "messageDialogFragment"
                    )
                    it.loadingStatus = RewardLoadingStatus.LOADING_PENDING
                }
                RewardLoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                    context!!.showNetWorknotConncet(childFragmentManager)
                    // Scanning resumes at once here, without a message dialog.
                    mScannerView.resumeCameraPreview(this@RewardQrcodeFragment)
                }
            }
        })
        scanQrcodeFragmentViewModel.playerSearchLoadingStatus.observe(viewLifecycleOwner, Observer {
            when (it.loadingStatus) {
                PlayerSearchLoadingStatus.LOADING_LOADING -> {
                    loadingDialogFragment.showOnce(childFragmentManager, "")
                }
                PlayerSearchLoadingStatus.LOADING_FINISH_SUCCESS -> {
                    loadingDialogFragment.dismiss()
                    // checkReward picks one of three callbacks. The first closes this screen and
                    // opens RewardSelectActivity. The second redeems directly. The third shows a
                    // toast saying the reward was already redeemed and resumes scanning.
                    scanQrcodeFragmentViewModel.checkReward(function.key,it.playerSearchResult!!, {

                        activity!!.onBackPressed()


                        val intent = Intent(
                            activity,
                            RewardSelectActivity::class.java
                        )

                        // Keeps the opened selection screen out of the recent-tasks list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        // RewardSelectActivity receives the same function key and name that this
                        // screen was opened with.
                        intent.putExtra(RewardSelectActivity.BUNDLE_FUNCTION_KEY, function.key)
                        intent.putExtra(RewardSelectActivity.BUNDLE_NAME, function.name)
                        startActivity(intent)



                    }, {
                        // fun_status is a map keyed by the function key. The double-bangs throw if
                        // the player has no entry for this function, and index 0 takes its first
                        // item.
                        val fun_status = it.playerSearchResult!!.fun_status!![function.key]
                        // The outcome of this redemption arrives through the rewardLoadingStatus
                        // observer above.
                        scanQrcodeFragmentViewModel.rewardExcute(function.key, fun_status!![0].number)
                    }, {
                        Toast.makeText(context!!, "兌換過", Toast.LENGTH_SHORT).show()
                        mScannerView.resumeCameraPreview(this@RewardQrcodeFragment)
                    })
                    // Same reset as for rewards, so the stored result is not handled again when
                    // the observer re-attaches.
                    it.loadingStatus = PlayerSearchLoadingStatus.LOADING_PENDING
                }
                PlayerSearchLoadingStatus.LOADING_FINISH_FAIL -> {
                    loadingDialogFragment.dismiss()
                    // On a failed search, the texts come from playerSearchResult rather than
                    // commonResult.
                    messageDialogFragment = MessageDialogFragment(
                        scanQrcodeFragmentViewModel.playerSearchLoadingStatus.value!!.playerSearchResult!!.msg,
                        scanQrcodeFragmentViewModel.playerSearchLoadingStatus.value!!.playerSearchResult!!.msgsmall,
                        null,
                        {

                        },
                        "確定",
                        {

                        }
                    ).apply {
                        onDismiss = {
                            Handler().postDelayed({
                                // 恢复相机预览，并重新设置识别结果的回调
                                mScannerView.resumeCameraPreview(this@RewardQrcodeFragment)
                            }, 1000)
                        }
                    }

                    messageDialogFragment.show(
                        childFragmentManager,
                        "messageDialogFragment"
                    )
                    it.loadingStatus = PlayerSearchLoadingStatus.LOADING_PENDING
                }
                PlayerSearchLoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                    context!!.showNetWorknotConncet(childFragmentManager)
                    mScannerView.resumeCameraPreview(this@RewardQrcodeFragment)
                }
            }
        })
    }

    override fun onClick(view: View) {
        // The two scan buttons switch the display mode through scanDisplay. Other ids, including
        // btn_sacnfragment, fall into the empty else.
        when (view.id) {

            R.id.btn_scanqrcodefragment_qrcode -> {
                scanQrcodeFragmentViewModel.scanDisplay(ScanType.QRCODE)
            }
            R.id.btn_scanqrcodefragment_scan -> {
                scanQrcodeFragmentViewModel.scanDisplay(ScanType.KEYWORD)
            }
            R.id.iv_scanqrcodefragment_back -> {
                // Back press is delegated to the host activity.
                activity!!.onBackPressed()
            }

            else -> {
            }
        }
    }
}
