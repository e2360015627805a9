/*
 * Shows a checkout screen for picked rewards: a list of reward items with editable picked counts,
 * plus cost, balance and remaining-balance figures. onViewCreated sets things up in a fixed order:
 * it fetches the activity-scoped view model and fills it from the fragment arguments, builds the
 * list adapter with dialog callbacks, then observes the view model's rewards. When a typed count
 * passes its checks, it is written into the data list and handed to setRewards. The rewards
 * observer recomputes totals with caculateTotal and pushes them to the adapter and the text views.
 * The checkout button checks the balance and the picked count before moving on to the detail
 * screen.
 */
package com.wellano.joinevent.main.view.fragment

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.main.view.adapter.RewardProductsCheckoutAdapter
import com.wellano.joinevent.main.view.dialogfragment.InputTextDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.RewardListFragmentViewModel
import com.wellano.joinevent.network.response.PlayerPreCheckResponse

/**
 * Handles both of its own click targets through onClick, since it registers itself as the
 * listener.
 */
class RewardCheckoutFragment: Fragment(), View.OnClickListener {

    /**
     * Scoped to the activity through ViewModelProvider(activity!!), so its totals and picks are
     * shared with any fragment that gets it from the same activity.
     */
    lateinit var rewardListFragmentViewModel:RewardListFragmentViewModel
    /**
     * Reassigned each time a message dialog is built, so it holds only the most recent one.
     */
    lateinit var messageDialogFragment: MessageDialogFragment
    /**
     * Like messageDialogFragment, replaced on every count prompt.
     */
    lateinit var inputTextDialogFragment: InputTextDialogFragment
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reward_checkout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: initial assigns the lateinit view model that the next two read, and
        // the observer reads the list adapter with !!, so the adapter must be set first.
        initial()
        initialReardslist()
        initialRewardsObserve()
    }

    private fun initial() {
        rewardListFragmentViewModel =
            ViewModelProvider(activity!!).get(RewardListFragmentViewModel::class.java)
        // Runs before preCheckResponse and playerkey are assigned, so those two fields always end
        // up holding the argument values.
        rewardListFragmentViewModel.initial()
        // Requires a preCheckResponse argument: if it or the arguments bundle is absent, the
        // non-null cast throws.
        rewardListFragmentViewModel.preCheckResponse = arguments?.get("preCheckResponse") as PlayerPreCheckResponse
        // A missing key falls back to "", but a null arguments bundle makes !! throw.
        rewardListFragmentViewModel.playerkey = arguments?.getString("playerkey", "")!!

        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost).setTextSize(24)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_value)
            .setTextSize(24)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_unit)
            .setTextSize(20)
        // The currency name is read once here, so the unit labels do not follow later changes to
        // currencyName.
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_unit).text =
            rewardListFragmentViewModel.currencyName

        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance).setTextSize(16)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_value).setTextSize(18)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_unit).setTextSize(20)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_unit).text = rewardListFragmentViewModel.currencyName

        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice).setTextSize(16)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_value).setTextSize(18)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_unit).setTextSize(20)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_unit).text = rewardListFragmentViewModel.currencyName


        // Both clickable views are routed to onClick and told apart by id.
        requireView().findViewById<ImageView>(R.id.iv_rewardcheckoutfragment_back)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_rewardcheckoutfragment_checkout)
            .setOnClickListener(this)
    }

    private fun initialReardslist() {
        requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutfragment_list)
            .apply {
                // A vertical, non-reversed list; activity!! throws if the fragment is detached.
                layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
                // The adapter starts with the current totals and list, and the rewards observer
                // keeps totalPrice and balance up to date afterwards. Each callback set below
                // opens a dialog or reports a change back to the view model.
                adapter = RewardProductsCheckoutAdapter(this@RewardCheckoutFragment.context!!).apply {
                    currencyName = rewardListFragmentViewModel.currencyName
                    dataList = rewardListFragmentViewModel.rewardDatas
                    totalPrice = rewardListFragmentViewModel.totalPrice
                    // The adapter's balance is the view model's remainCurrency, the same value the
                    // checks in this file compare against.
                    balance = rewardListFragmentViewModel.remainCurrency
                    //超過個人領取上限
                    showPesonalLimit = {
                        messageDialogFragment = MessageDialogFragment(
                            getString(R.string.rewardcheckoutdetailfragment_add_failed),
                            getString(R.string.rewardcheckoutdetailfragment_add_failed_hint),
                            null,
                            {},
                            getString(R.string.messagedialogfragment_sure),
                            { /*do nothing*/ }
                        )
                        messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                    }
                    //顯示一個edittext popup
                    showInputText = { dataList, position ->
                        inputTextDialogFragment = InputTextDialogFragment(
                            getString(R.string.rewardcheckoutdetailfragment_add_count),
                            "",
                            getString(R.string.messagedialogfragment_cancel),
                            {
                                //do nothing
                            },
                            getString(R.string.messagedialogfragment_sure),
                            {
                                //save the count
                                val count = if (it.equals("")) "0" else it
                                // & check if out of limit
                                requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutfragment_list)
                                    .adapter!!.let { adapter ->

                                        if(count.toInt() > dataList[position].amount_per_player.toInt())
                                        {
                                            (adapter as RewardProductsCheckoutAdapter).showPesonalLimit.invoke()
                                        }
                                        else if (count.toInt() > dataList[position].amount.toInt()) {
                                            (adapter as RewardProductsCheckoutAdapter).showLimit.invoke()
                                        } else if ((rewardListFragmentViewModel.totalPrice - (dataList[position].cost.toInt() * dataList[position].currentPickedCount) + (dataList[position].cost.toInt() * count.toInt()) > rewardListFragmentViewModel.remainCurrency)) {
                                            (adapter as RewardProductsCheckoutAdapter).balanceUnenough.invoke()
                                        } else {
                                            // Reached only if three checks pass in order, where an
                                            // empty input counts as 0. The first needs the count
                                            // to be at most amount_per_player, the second at most
                                            // amount, and the third that the new total stays
                                            // within remainCurrency. The new total removes the
                                            // item's old cost and adds its new one. Example:
                                            // totalPrice 100, cost 20, currentPickedCount 2, new
                                            // count 5 gives 100 - 40 + 100 = 160, so with
                                            // remainCurrency 150 balanceUnenough fires and nothing
                                            // changes.
                                            dataList[position].currentPickedCount = count.toInt()
                                            // Redraws only the edited row. The totals on screen
                                            // change only when the rewards observer runs.
                                            adapter
                                                .notifyItemChanged(position)
                                            // Passes the whole edited list back to the view model,
                                            // the same route refreshTotal uses below.
                                            rewardListFragmentViewModel.setRewards(dataList)
                                        }
                                    }
                            }
                        )
                        inputTextDialogFragment.inputType = InputType.TYPE_NUMBER_FLAG_SIGNED
                        inputTextDialogFragment.show(parentFragmentManager,"InputTextDialogFragment")
                    }
                    //顯示超過總數量上限
                    showLimit = {
                        messageDialogFragment = MessageDialogFragment(
                            getString(R.string.rewardcheckoutdetailfragment_add_failed),
                            getString(R.string.rewardcheckoutdetailfragment_add_failed_limit_hint),
                            null,
                            {},
                            getString(R.string.messagedialogfragment_sure),
                            { /*do nothing*/ }
                        )
                        messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                    }
                    //顯示餘額不足以支付
                    balanceUnenough = {
                        messageDialogFragment = MessageDialogFragment(
                            getString(R.string.rewardcheckoutdetailfragment_add_failed),
                            getString(R.string.rewardcheckoutdetailfragment_balance_unenough),
                            null,
                            {},
                            getString(R.string.messagedialogfragment_sure),
                            { /*do nothing*/ }
                        )
                        messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                    }
                    // Lets the adapter send a list it changed itself (for example through its own
                    // count controls) to the view model, so totals are recalculated in one place.
                    refreshTotal = {
                        rewardListFragmentViewModel.setRewards(it)
                    }
                }
            }
    }

    /**
     * This is the single place where the on-screen totals are recomputed and shown.
     */
    private fun initialRewardsObserve() {
        // Bound to viewLifecycleOwner, so updates stop once this fragment's view is destroyed and
        // never touch a dead view.
        rewardListFragmentViewModel.rewards.observe(viewLifecycleOwner, Observer {
            //兩個功能 要去caculate 總數 & 重刷數量
            with(rewardListFragmentViewModel){
                // Must run before totalPrice and remainCurrency are read below, or the labels and
                // adapter would show stale totals.
                caculateTotal()
            }
            requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutfragment_list)
                .adapter!!.let { adapter ->
                (adapter as RewardProductsCheckoutAdapter).apply {
                    // Keeps the adapter's copies of the totals in step, so later checks and row
                    // drawing use fresh numbers.
                    this.totalPrice = rewardListFragmentViewModel.totalPrice
                    this.balance = rewardListFragmentViewModel.remainCurrency }
                // Cost shows the summed price of all picked items.
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_value).text = "${rewardListFragmentViewModel.totalPrice}"
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_value).text = "${rewardListFragmentViewModel.remainCurrency}"
                // Shows what would be left after checkout, e.g. 150 - 120 = 30. It goes negative
                // when the picks cost more than the balance.
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_value).text = "${rewardListFragmentViewModel.remainCurrency - rewardListFragmentViewModel.totalPrice}"
            }
        })
    }

    /**
     * Dispatches on the clicked view's id. Any other id does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Leaves this screen through the activity's normal back handling, and activity!!
            // throws if the fragment is detached.
            R.id.iv_rewardcheckoutfragment_back -> activity!!.onBackPressed()
            // Checks run in order: first a total over the balance shows the balance dialog, then a
            // positive totalCount navigates on, and anything else shows the send-failed dialog.
            // With total 120 and balance 150 and 3 items picked, navigation happens.
            R.id.cl_rewardcheckoutfragment_checkout -> {
                //make sure total price does not exceed balance
                if (rewardListFragmentViewModel.totalPrice > rewardListFragmentViewModel.remainCurrency) {
                    // Uses the same balance-shortfall text as balanceUnenough, but under the
                    // checkout-failed title.
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_check_failed),
                        getString(R.string.rewardcheckoutdetailfragment_balance_unenough),
                        null,
                        {},
                        getString(R.string.messagedialogfragment_sure),
                        { /*do nothing*/ }
                    )
                    // All message dialogs share the tag "messageDialogFragment".
                    messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                }
                //make sure > 0 items selected
                else if(rewardListFragmentViewModel.totalCount > 0) {
                    // No arguments are passed. The picks and totals stay in the activity-scoped
                    // view model.
                    findNavController().navigate(R.id.action_rewardCheckoutFragment_to_rewardCheckouDetailFragment)
                }
                //error : cost 0 item
                else
                {
                    // Reached when the balance covers the total but totalCount is zero or less,
                    // meaning nothing was picked.
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_check_failed),
                        getString(R.string.rewardcheckoutdetailfragment_send_failed),
                        null,
                        {},
                        getString(R.string.messagedialogfragment_sure),
                        { /*do nothing*/ }
                    )
                    // Only shows the message; no state is changed and the user stays on this
                    // screen.
                    messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                }
            }
        }
    }
}
