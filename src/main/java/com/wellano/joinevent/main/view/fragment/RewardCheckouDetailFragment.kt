/*
 * Shows a checkout summary for rewards held in an activity-scoped RewardListFragmentViewModel: the
 * selected items, and the cost, balance and remaining figures in that view model's currency.
 * onViewCreated runs three setup steps in a fixed order, fetching the view model first because the
 * other two steps read currencyName and rewardDatas from it. Tapping the checkout area calls
 * playerDoing only when totalCount is above zero. The fragment then reacts to loadingStatus with a
 * progress dialog while loading, a success dialog that leads to the main screen, or a message
 * dialog on failure. Each change to rewards recomputes and redisplays the totals.
 */
package com.wellano.joinevent.main.view.fragment

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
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
import com.wellano.joinevent.main.view.adapter.RewardProductsCheckoutDetailAdapter
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.RewardSuccessDialogFragment
import com.wellano.joinevent.main.viewmodel.LoadingStatus
import com.wellano.joinevent.main.viewmodel.RewardListFragmentViewModel
import com.wellano.joinevent.network.entity.Reward

/**
 * The fragment is its own click listener for the back icon and the checkout area, and onClick
 * tells them apart by view id.
 */
class RewardCheckouDetailFragment : Fragment(), View.OnClickListener {

    /**
     * Scoped to the activity, so this screen shares its selection, totals and loading state with
     * the activity's other fragments that use this view model; initial assigns it before anything
     * reads it.
     */
    lateinit var rewardListFragmentViewModel: RewardListFragmentViewModel
    /**
     * The loading branch assigns it, and the success and failure branches dismiss that same
     * instance.
     */
    lateinit var progressDialog: Dialog
    lateinit var messageDialogFragment: MessageDialogFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the Fragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_reward_checkout_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: initial assigns the lateinit view model that the next two calls read,
        // and reading it earlier would throw.
        initial()
        initialReardslist()
        initialRewardsObserve()
    }

    private fun initial() {

        // A provider keyed on the activity returns the same instance to every fragment of that
        // activity that asks for this class.
        rewardListFragmentViewModel = ViewModelProvider(activity!!).get(
            RewardListFragmentViewModel::class.java
        )

        // Each figure has a label, a value and a unit view; the unit views below show
        // currencyName. setTextSize here is the baselibrary extension that takes an Int.
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost)
            .setTextSize(24)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost_value)
            .setTextSize(24)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost_unit)
            .setTextSize(20)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost_unit).text =
            rewardListFragmentViewModel.currencyName

        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance)
            .setTextSize(16)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance_value)
            .setTextSize(18)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance_unit)
            .setTextSize(20)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance_unit).text =
            rewardListFragmentViewModel.currencyName

        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice)
            .setTextSize(16)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice_value)
            .setTextSize(18)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice_unit)
            .setTextSize(20)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice_unit).text =
            rewardListFragmentViewModel.currencyName

        // Both listeners route to onClick below.
        requireView().findViewById<ImageView>(R.id.iv_rewardcheckoutdetailfragment_back)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_rewardcheckoutdetailfragment_checkout)
            .setOnClickListener(this)
    }

    private fun initialReardslist() {
        requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutdetailfragment_list)
            .layoutManager = LinearLayoutManager(activity!!,
            RecyclerView.VERTICAL, false
        )
        // The adapter gets its data once, at view creation; the rewards observer below updates
        // only the total figures and never touches this adapter.
        val adapter = RewardProductsCheckoutDetailAdapter(context!!)
        adapter.currencyName = rewardListFragmentViewModel.currencyName
        adapter.setDataList(rewardListFragmentViewModel.rewardDatas)
        requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutdetailfragment_list).adapter =
            adapter
    }

    private fun initialRewardsObserve() {
        // Tied to viewLifecycleOwner, so observers detach with the view. LiveData delivers its
        // current value again when the view is recreated, so statuses 2 and 3 are reset to 0 once
        // handled.
        rewardListFragmentViewModel.loadingStatus
            .observe(viewLifecycleOwner, object : Observer<LoadingStatus> {
                override fun onChanged(t: LoadingStatus?) {
                    // The !! throws if the LiveData holds null.
                    t!!.apply {

                        when (this.loadingStatus) {
                            // The progress dialog has an empty title and indeterminate progress.
                            LoadingStatus.LOADING_LOADING -> {
                                progressDialog =
                                    ProgressDialog.show(
                                        activity,
                                        "",
                                        getString(R.string.loading_excute), true
                                    )
                            }
                            LoadingStatus.LOADING_FINISH_SUCCESS -> {
                                progressDialog.dismiss()
                                // Clears the selection once checkout succeeds, so the rewards
                                // observer sees the emptied state.
                                rewardListFragmentViewModel.setRewards(null)
                                val dialog = RewardSuccessDialogFragment()
                                dialog.successMsg = rewardListFragmentViewModel.totalPrice.toString()
                                dialog.currencyName = rewardListFragmentViewModel.currencyName
                                // sure only dismisses the dialog, and navigation to the main
                                // screen is left to onDismiss.
                                dialog.onDismiss = {

                                    findNavController().navigate(R.id.action_rewardCheckouDetailFragment_to_mainFragment)

                                }
                                dialog.sure = {
                                    dialog.dismiss()
                                }
                                dialog.showOnce(childFragmentManager, "")
                                // Handled: the next checkout screen's observer must not get it.
                                loadingStatus = LoadingStatus.LOADING_PENDING
                            }
                            LoadingStatus.LOADING_FINISH_FAIL -> {
                                progressDialog.dismiss()
                                // The message comes from the LiveData's current value, the same
                                // object as t. msg and searchResult are expected to be non-null
                                // for status 3.
                                messageDialogFragment = MessageDialogFragment(
                                    rewardListFragmentViewModel.loadingStatus.value!!.searchResult!!.msg,
                                    rewardListFragmentViewModel.loadingStatus.value!!.searchResult!!.msgsmall,
                                    null,
                                    {},
                                    "\u78ba\u5b9a", {}
                                )
                                messageDialogFragment.show(
                                    childFragmentManager,
                                    "messageDialogFragment"
                                )
                                // Assigning the field changes the object the LiveData already
                                // holds without calling setValue, so no observer is notified. The
                                // change only affects what is delivered again to a later observer.
                                loadingStatus = LoadingStatus.LOADING_PENDING
                            }
                        }
                    }
                }
            })

        rewardListFragmentViewModel.rewards
            .observe(viewLifecycleOwner, object : Observer<List<Reward>> {
            override fun onChanged(t: List<Reward>?) {

                // caculateTotal runs first so that totalPrice and remainCurrency match the current
                // rewards; the list passed in as t is not read.
                rewardListFragmentViewModel.caculateTotal()
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost_value)
                    .text =
                    rewardListFragmentViewModel.totalPrice.toString()
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance_value)
                    .text =
                    rewardListFragmentViewModel.remainCurrency.toString()
                // The third figure is the balance minus the cost. For example, a balance of 500
                // and a cost of 120 shows 380, and it goes negative when the cost exceeds the
                // balance.
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice_value)
                    .text =
                    (rewardListFragmentViewModel.remainCurrency - rewardListFragmentViewModel.totalPrice).toString()

            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cl_rewardcheckoutdetailfragment_checkout -> {
                // A tap on checkout with a totalCount of zero does nothing.
                if (rewardListFragmentViewModel.totalCount > 0) {

                    rewardListFragmentViewModel.playerDoing()
                }
            }

            R.id.iv_rewardcheckoutdetailfragment_back -> {
                // The back icon does the same as the system back action for the host activity.
                activity!!.onBackPressed()
            }
        }
    }


}
