/*
 * Shows the rewards whose remain is above zero for one ticket function, lets the user tick them,
 * then books and redeems the ticked ones. getData reads the reward list and ticket info from
 * JoinEventSharePreference and the intent extras, picks the Functions entry whose key equals
 * functionKey, and setViewValue binds the filtered list to a RewardSelectAdapter. Ticking an item
 * asks the view model's countReward, and the button first checks the whole selection with
 * checkCount before it calls getPlayerRewardBooking. Three LiveData observers then drive the flow:
 * a reloaded list rebinds the screen, a successful booking starts rewardExcute, and the redeem
 * result shows a message and closes the screen. Each observer sets a handled status back to
 * LOADING_PENDING on the object it received.
 */
package com.wellano.joinevent.main.view.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.ext.showNetWorknotConncet
import com.wellano.joinevent.main.view.adapter.RewardSelectAdapter
import com.wellano.joinevent.main.view.dialogfragment.LoadingDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.RewardLoadingStatus
import com.wellano.joinevent.main.viewmodel.RewardSelectActivityViewModel
import com.wellano.joinevent.main.viewmodel.RewardSelectActivityViewModel.BookingLoadingStatus
import com.wellano.joinevent.main.viewmodel.RewardSelectActivityViewModel.LoadingStatus
import com.wellano.joinevent.network.entity.Functions
import com.wellano.joinevent.network.entity.Reward
import com.wellano.joinevent.network.request.RewardBookingRequest
import com.wellano.joinevent.network.response.PlayerRewardListResult
import com.wellano.joinevent.network.response.PlayerSearchResult
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

/**
 * 選擇獎項Activity
 */
class RewardSelectActivity : AppCompatActivity() {
    /**
     * Keys of the two intent extras that getData reads; whoever starts this screen must put both.
     */
    companion object {
        const val BUNDLE_NAME = "name"
        const val BUNDLE_FUNCTION_KEY = "functionkey"
    }

    /**
     * Obtained through ViewModelProvider, so it outlives configuration changes and keeps the
     * LiveData values that the observers read back with value!!.
     */
    private lateinit var rewardSelectActivityViewModel: RewardSelectActivityViewModel
    /**
     * Shown while booking and redeeming run, and dismissed when booking fails or the redeem result
     * arrives.
     */
    lateinit var loadingDialogFragment: LoadingDialogFragment
    var name: String = ""
    var functionKey: String = ""
    lateinit var playerRewardListResult: PlayerRewardListResult
    lateinit var playerSearchResult: PlayerSearchResult
    /**
     * Set in getData from the ticket's functions, and read by countReward and checkCount, so the
     * ticket must contain a function whose key equals functionKey.
     */
    lateinit var currentFuncton: Functions
    lateinit var messageDialogFragment: MessageDialogFragment
    /**
     * Holds only the rewards whose remain is above zero. This same list is given to the adapter,
     * so the isSelected flags toggled on its items are what the button reads.
     */
    lateinit var currentRewards: ArrayList<Reward>

    /**
     * Order matters: initial creates the view model, getData fills the fields that setViewValue
     * binds, and the observers are attached last because their handlers use all of these.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_select)

        initial()
        getData()
        initialView()
        setViewValue()
        initialLoadingStatus()
        initialBookingLoadingStatus()
    }

    /**
     * The reward list request is sent here, so the list is fetched again each time the screen
     * becomes visible; the observers are added once, in onCreate. initial runs again and replaces
     * loadingDialogFragment, while ViewModelProvider returns the same view model for this activity.
     */
    override fun onStart() {
        super.onStart()
        initial()
        rewardSelectActivityViewModel.getPlayerRewardList(functionKey)
    }

    private fun initial() {
        rewardSelectActivityViewModel =
            ViewModelProvider(this).get(RewardSelectActivityViewModel::class.java)

        loadingDialogFragment = LoadingDialogFragment()
        loadingDialogFragment.onDismiss = {

        }
        loadingDialogFragment.sure = {
            loadingDialogFragment.dismiss()
        }
    }

    private fun initialLoadingStatus() {
        // Follows the reward list request started in onStart and toggles the list, the button and
        // the refresh spinner to match its progress.
        rewardSelectActivityViewModel.loadingStatus.observe(this, object : Observer<RewardSelectActivityViewModel.LoadingStatus> {
            override fun onChanged(t: RewardSelectActivityViewModel.LoadingStatus?) {
                // Expects a non-null status object; a null value posted to the LiveData throws
                // here.
                when (t!!.loadingStatus) {
                    // loading
                    LoadingStatus.LOADING_LOADING -> {
                        // The list and button are hidden while loading, so no tick or booking can
                        // be made on the list that is being replaced.
                        findViewById<SwipeRefreshLayout>(R.id.srl_activity_reward_select).isRefreshing =
                            true
                        findViewById<RecyclerView>(R.id.rv_activity_reward_select).visibility =
                            View.INVISIBLE
                        findViewById<Button>(R.id.btn_activity_reward_select).visibility =
                            View.INVISIBLE
                    }
                    // loaded
                    LoadingStatus.LOADING_FINISH_SUCCESS -> {
                        findViewById<SwipeRefreshLayout>(R.id.srl_activity_reward_select).isRefreshing =
                            false
                        findViewById<RecyclerView>(R.id.rv_activity_reward_select).visibility =
                            View.VISIBLE
                        findViewById<Button>(R.id.btn_activity_reward_select).visibility =
                            View.VISIBLE
                        // Re-reads preferences and intent, then setViewValue builds a new adapter
                        // over the new currentRewards list.
                        getData()
                        setViewValue()
                    }
                    // failed
                    LoadingStatus.LOADING_FINISH_FAIL -> {
                        findViewById<SwipeRefreshLayout>(R.id.srl_activity_reward_select).isRefreshing =
                            false
                        findViewById<RecyclerView>(R.id.rv_activity_reward_select).visibility =
                            View.VISIBLE
                        findViewById<Button>(R.id.btn_activity_reward_select).visibility =
                            View.VISIBLE
                        // The dialog texts come from the server result stored in the LiveData
                        // value, so a failure status must carry a non-null playerRewardListResult
                        // or these assertions throw.
                        messageDialogFragment = MessageDialogFragment(
                            rewardSelectActivityViewModel.loadingStatus.value!!.playerRewardListResult!!.msg,
                            rewardSelectActivityViewModel.loadingStatus.value!!.playerRewardListResult!!.msgsmall,
                            null,
                            {},
                            "\u78ba\u5b9a",
                            {}
                        )
                        messageDialogFragment.onDismiss = {

                        }

                        messageDialogFragment.show(
                            supportFragmentManager,
                            "messageDialogFragment"
                        )
                        t.loadingStatus = LoadingStatus.LOADING_PENDING
                    }
                    // no network connection
                    LoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                        findViewById<SwipeRefreshLayout>(R.id.srl_activity_reward_select).isRefreshing =
                            false

                        // Only the spinner is stopped here; the list and button keep the
                        // visibility set by the loading branch.
                        showNetWorknotConncet(this@RewardSelectActivity, supportFragmentManager)
                    }
                    else -> {
                    }
                }
            }
        })

        // Receives the outcome of rewardExcute, the second step of booking, and closes the loading
        // dialog shown by the booking observer.
        rewardSelectActivityViewModel.rewardLoadingStatus.observe(this, object : Observer<RewardLoadingStatus> {
            override fun onChanged(t: RewardLoadingStatus?) {
                when (t!!.loadingStatus) {
                    // loaded
                    RewardLoadingStatus.LOADING_FINISH_SUCCESS -> {
                        loadingDialogFragment.dismiss()
                        messageDialogFragment = MessageDialogFragment(
                            rewardSelectActivityViewModel.rewardLoadingStatus.value!!.commonResult!!.msg,
                            rewardSelectActivityViewModel.rewardLoadingStatus.value!!.commonResult!!.msgsmall,
                            null,
                            {},
                            "\u78ba\u5b9a",
                            {}
                        )
                        // Only a successful redeem closes the screen, and only after the user
                        // dismisses the message.
                        messageDialogFragment.onDismiss = {
                            finish()
                        }

                        messageDialogFragment.show(
                            supportFragmentManager,
                            "messageDialogFragment"
                        )
                        // Handled: a recreated activity's new observer must not show it again.
                        t.loadingStatus = RewardLoadingStatus.LOADING_PENDING
                    }
                    // failed
                    RewardLoadingStatus.LOADING_FINISH_FAIL -> {
                        // A failed redeem leaves the screen open, so the user can change the
                        // selection and try again.
                        loadingDialogFragment.dismiss()
                        messageDialogFragment = MessageDialogFragment(
                            rewardSelectActivityViewModel.rewardLoadingStatus.value!!.commonResult!!.msg,
                            rewardSelectActivityViewModel.rewardLoadingStatus.value!!.commonResult!!.msgsmall,
                            null,
                            {},
                            "\u78ba\u5b9a",
                            {}
                        )
                        messageDialogFragment.onDismiss = {

                        }

                        messageDialogFragment.show(
                            supportFragmentManager,
                            "messageDialogFragment"
                        )
                        t.loadingStatus = RewardLoadingStatus.LOADING_PENDING
                    }
                    // no network connection
                    RewardLoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                        showNetWorknotConncet(this@RewardSelectActivity, supportFragmentManager)
                    }
                    else -> {
                    }
                }
            }
        })
    }

    private fun initialBookingLoadingStatus() {
        // Booking is the first of two requests; its success starts rewardExcute, whose result
        // reaches the rewardLoadingStatus observer above.
        rewardSelectActivityViewModel.bookingLoadingStatus.observe(this, object :
            Observer<RewardSelectActivityViewModel.BookingLoadingStatus> {
            override fun onChanged(t: RewardSelectActivityViewModel.BookingLoadingStatus?) {
                when (t!!.loadingStatus) {
                    // loading
                    BookingLoadingStatus.LOADING_LOADING -> {
                        // The loading dialog stays open through booking and redeem until one of
                        // the dismiss calls in the failure or redeem branches.
                        loadingDialogFragment.showOnce(supportFragmentManager, "")
                    }
                    // booked, now redeem
                    BookingLoadingStatus.LOADING_FINISH_SUCCESS -> {
                        // The booking number returned by the server, together with functionKey,
                        // selects what gets redeemed.
                        rewardSelectActivityViewModel.rewardExcute(
                            functionKey,
                            t.playerRewardBookingResult!!.number
                        )
                        // Reset so a redelivered success value cannot start a second redeem for
                        // the same booking.
                        t.loadingStatus = BookingLoadingStatus.LOADING_PENDING
                    }
                    // failed
                    BookingLoadingStatus.LOADING_FINISH_FAIL -> {
                        loadingDialogFragment.dismiss()
                        messageDialogFragment = MessageDialogFragment(
                            rewardSelectActivityViewModel.bookingLoadingStatus.value!!.playerRewardBookingResult!!.msg,
                            rewardSelectActivityViewModel.bookingLoadingStatus.value!!.playerRewardBookingResult!!.msgsmall,
                            null,
                            {},
                            "\u78ba\u5b9a",
                            {}
                        )
                        messageDialogFragment.onDismiss = {

                        }

                        messageDialogFragment.show(
                            supportFragmentManager,
                            "messageDialogFragment"
                        )
                        t.loadingStatus = BookingLoadingStatus.LOADING_PENDING
                    }
                    // no network connection
                    BookingLoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                        // Only the spinner is stopped here; the loading dialog is left as it is.
                        findViewById<SwipeRefreshLayout>(R.id.srl_activity_reward_select).isRefreshing =
                            false

                        showNetWorknotConncet(this@RewardSelectActivity, supportFragmentManager)
                    }
                    else -> {
                    }
                }
            }
        })
    }

    private fun getData() {
        // The ticket info must already be stored in preferences, or the non-null assertion
        // throws here.
        playerRewardListResult = JoinEventSharePreference.getRewardList(this)
        playerSearchResult = JoinEventSharePreference.getTicketInfo(this)!!
        // Both extras are expected to be present when the screen starts.
        name = intent.getStringExtra(BUNDLE_NAME)
        functionKey = intent.getStringExtra(BUNDLE_FUNCTION_KEY)
        // If several functions share the key, the last match wins; if none matches, currentFuncton
        // stays unset.
        playerSearchResult.functions.forEach {
            if (it.key.equals(functionKey)) {
                currentFuncton = it
            }
        }

        currentRewards = ArrayList<Reward>()
        // For example, stored rewards with remain 3, 0 and 1 yield two entries, and the one with 0
        // is not listed.
        playerRewardListResult.rewards.forEach {
            if (it.remain > 0) {
                currentRewards.add(it)
            }
        }
    }

    private fun initialView() {
        findViewById<TextView>(R.id.tv_activity_reward_select_title).setTextSize(30)
        findViewById<Button>(R.id.btn_activity_reward_select).setTextSize(30)
        // Pull to refresh is turned off; the layout only shows the spinner that the loading
        // observer switches on and off.
        findViewById<SwipeRefreshLayout>(R.id.srl_activity_reward_select).isEnabled = false
    }

    private fun setViewValue() {
        // The name from the intent serves as the title here and also as the title of the selection
        // failure dialogs below.
        findViewById<TextView>(R.id.tv_activity_reward_select_title).text = name

        findViewById<ImageView>(R.id.iv_activity_reward_back).setOnClickListener {
            finish()
        }

        findViewById<RecyclerView>(R.id.rv_activity_reward_select).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // A new adapter is made on every call, and the listeners below capture it, so they always
        // act on the list currently shown.
        val adapter = RewardSelectAdapter(this)
        adapter.setDataList(currentRewards)
        findViewById<RecyclerView>(R.id.rv_activity_reward_select).adapter = adapter

        adapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<Reward> {
            override fun onItemClick(item: Reward, position: Int) {
                // Ticking asks countReward whether the ticket function still allows this pick,
                // given everything already ticked in the list; its Boolean becomes the item's new
                // state. Unticking needs no check.
                if (item.isSelected == false) {
                    // 勾選 -> 需要扣除次數後
                    item.isSelected = rewardSelectActivityViewModel.countReward(
                        playerSearchResult,
                        currentFuncton,
                        item,
                        adapter.getDataList() as ArrayList<Reward>
                    )
                    // A refused tick leaves the item unselected and tells the user why.
                    if (item.isSelected == false) {
                        messageDialogFragment = MessageDialogFragment(
                            this@RewardSelectActivity.name,
                            getString(R.string.activity_reward_select_failed),
                            null,
                            {},
                            getString(R.string.messagedialogfragment_sure),
                            {}
                        )
                        messageDialogFragment.show(supportFragmentManager, "numberFailed")
                    }
                } else {
                    item.isSelected = false
                }
                // Redraws only the row that changed.
                adapter.notifyItemChanged(position)
            }
        })

        findViewById<Button>(R.id.btn_activity_reward_select).setOnClickListener {
            // checkCount judges the whole selection against the ticket and function before any
            // request is sent.
            if (rewardSelectActivityViewModel.checkCount(
                    playerSearchResult,
                    currentFuncton,
                    adapter.getDataList() as ArrayList<Reward>
                )
            ) {
                // Each ticked reward is sent with a quantity of 1, keyed by its aes value, and
                // LinkedHashMap keeps list order. For example, ticking A and C out of A, B, C
                // gives {A.aes=1, C.aes=1}. Two rewards with equal aes would fold into one entry.
                val rewards = LinkedHashMap<String, Int>()
                adapter.getDataList().forEach {
                    if (it.isSelected) {
                        rewards.put(it.aes, 1)
                    }
                }
                // The booking observer takes over from here, showing the loading dialog and then
                // starting the redeem.
                rewardSelectActivityViewModel.getPlayerRewardBooking(RewardBookingRequest(functionKey, rewards))
            } else {
                messageDialogFragment = MessageDialogFragment(
                    this@RewardSelectActivity.name,
                    getString(R.string.activity_reward_select_failed_zero),
                    null,
                    {},
                    getString(R.string.messagedialogfragment_sure),
                    {}
                )
                messageDialogFragment.show(supportFragmentManager, "networkFaile")
            }
        }
    }
}
