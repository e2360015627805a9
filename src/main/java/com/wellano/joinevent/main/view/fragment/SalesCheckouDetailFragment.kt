/*
 * Shows a checkout summary for the current exhibitor's products, using the activity-scoped
 * SalesFragmentViewModel. The screen lists the products and shows the cost, the current balance
 * and the balance after purchase, each followed by the view model's currency name. onViewCreated
 * runs setup, then the product list, then the observers, because the list and the observers read
 * the view model that initial() assigns. The rewards LiveData drives the recalculation and display
 * of the totals. The checkoutLoadingStatus LiveData switches between a loading dialog, a success
 * dialog that leads back to the main screen, and an error dialog. A checkout tap calls checkout()
 * only when the view model's totalCount is positive.
 */
package com.wellano.joinevent.main.view.fragment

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
import com.wellano.joinevent.ext.printLogError
import com.wellano.joinevent.main.view.adapter.SalesProductsCheckoutDetailAdapter
import com.wellano.joinevent.main.view.dialogfragment.LoadingDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.RewardSuccessDialogFragment
import com.wellano.joinevent.main.viewmodel.SalesFragmentViewModel

/**
 * The fragment is its own click listener, so the back and checkout taps share one onClick that
 * dispatches on the view id.
 */
class SalesCheckouDetailFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sales_checkout_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keep this order: initialReardslist and initialRewardsObserve both dereference
        // salesFragmentViewModel, which is only assigned in initial(), so calling them earlier
        // throws for an uninitialized lateinit.
        initial()
        initialReardslist()
        initialRewardsObserve()

    }

    /**
     * The view model is obtained from the activity's ViewModelProvider, so this fragment shares
     * one instance with others of the same activity, including rewardDatas, currentExhibitors and
     * the totals.
     */
    lateinit var salesFragmentViewModel: SalesFragmentViewModel
    private lateinit var loadingDialogFragment: LoadingDialogFragment
    lateinit var messageDialogFragment: MessageDialogFragment
    private fun initial() {
        salesFragmentViewModel =
            ViewModelProvider(activity!!).get(SalesFragmentViewModel::class.java)

        // Confirming the loading dialog only dismisses it, and its own dismissal does nothing, so
        // closing it does not cancel the checkout.
        loadingDialogFragment = LoadingDialogFragment().apply {
            onDismiss = {
            }
            sure = {
                loadingDialogFragment.dismiss()
            }
        }
        // The label, value and unit sizes are fixed in code here, so the layout's text sizes for
        // these views are replaced.
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost).apply {
            setTextSize(this, 24)
        }
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost_value)
            .apply {
                setTextSize(this, 24)
            }
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost_unit)
            .apply {
                setTextSize(this, 20)
            }.also {
                // Each unit label shows currencyName once, at setup, so a later change to it in
                // the view model is not reflected here.
                it.text = salesFragmentViewModel.currencyName
            }
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance).apply {
            setTextSize(this, 16)
        }
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance_value)
            .apply {
                setTextSize(this, 18)
            }
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance_unit)
            .apply {
                setTextSize(this, 20)
            }.also {
                it.text = salesFragmentViewModel.currencyName
            }

        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice)
            .apply {
                setTextSize(this, 16)
            }
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice_value)
            .apply {
                setTextSize(this, 18)
            }
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice_unit)
            .apply {
                setTextSize(this, 20)
            }.also {
                it.text = salesFragmentViewModel.currencyName
            }
        requireView().findViewById<ImageView>(R.id.iv_rewardcheckoutdetailfragment_back)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_rewardcheckoutdetailfragment_checkout)
            .setOnClickListener(this)

    }

    /**
     * The adapter gets the product list that rewardDatas.products holds under currentExhibitors;
     * the !! throws if that lookup yields null.
     */
    private fun initialReardslist() {
        requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutdetailfragment_list)
            .apply {
                layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
                adapter = SalesProductsCheckoutDetailAdapter(this@SalesCheckouDetailFragment.context!!).apply {
                    currencyName = salesFragmentViewModel.currencyName
                    setDataList(salesFragmentViewModel.rewardDatas.products[salesFragmentViewModel.currentExhibitors]!!)
                }
            }
    }

    private fun initialRewardsObserve() {
        // LiveData delivers its latest value again to each new view lifecycle, which is why the
        // finished branches reset the status in place.
        salesFragmentViewModel.checkoutLoadingStatus.observe(viewLifecycleOwner, Observer {
            printLogError("loadingStatus", it.loadingStatus.toString())
            when (it.loadingStatus) {
                SalesFragmentViewModel.CheckoutLoadingStatus.LOADING_LOADING -> {
                    // showOnce gets a fixed tag, so the dialog is handed to the activity's
                    // fragment manager under one name.
                    loadingDialogFragment.showOnce(
                        activity!!.supportFragmentManager,
                        "SalesCheckouDetailFragmentLoadingDialogFragment"
                    )
                }
                SalesFragmentViewModel.CheckoutLoadingStatus.LOADING_FINISH_SUCCESS -> {
                    loadingDialogFragment.dismiss()
                    RewardSuccessDialogFragment().apply {
                        // The success dialog shows totalPrice as its message, with the same
                        // currency name.
                        successMsg = salesFragmentViewModel.totalPrice.toString()
                        currencyName = salesFragmentViewModel.currencyName
                        // Navigation to the main screen waits until the success dialog is
                        // dismissed, so the user sees the result first.
                        onDismiss = {
                            this@SalesCheckouDetailFragment.findNavController()
                                .navigate(R.id.action_salesCheckouDetailFragment_to_mainFragment)
                        }
                        sure = {
                            dismiss()
                        }
                    }.also {
                        it.showOnce(parentFragmentManager, "")
                    }
                    // Resets the status on the same object LiveData holds, so re-delivery to a new
                    // view lands in the empty branch instead of showing success again; so does
                    // failure below.
                    it.loadingStatus = SalesFragmentViewModel.CheckoutLoadingStatus.LOADING_PENDING
                }
                SalesFragmentViewModel.CheckoutLoadingStatus.LOADING_FINISH_FAIL -> {
                    loadingDialogFragment.dismiss()
                    // Both texts come from commonResult on the current status value, and each !!
                    // throws if the value or its commonResult is null.
                    messageDialogFragment = MessageDialogFragment(
                        salesFragmentViewModel.checkoutLoadingStatus.value!!.commonResult!!.msg,
                        salesFragmentViewModel.checkoutLoadingStatus.value!!.commonResult!!.msgsmall,
                        null, {},
                        "確定", {}
                    )
                    messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                    it.loadingStatus = SalesFragmentViewModel.CheckoutLoadingStatus.LOADING_PENDING
                }
                else -> {
                }
            }
        })

        // Each rewards change recomputes the totals for currentExhibitors before reading them, so
        // all three values come from one calculation.
        salesFragmentViewModel.rewards.observe(viewLifecycleOwner, Observer {
            salesFragmentViewModel.caculateTotal(salesFragmentViewModel.currentExhibitors)
            requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_cost_value).apply {
                text = salesFragmentViewModel.totalPrice.toString()
            }
            requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_balance_value).apply {
                text = salesFragmentViewModel.remainCurrency.toString()
            }
            // This is the balance after purchase, computed here and not in the view model; for
            // example, remainCurrency 500 and totalPrice 120 show 380, while 100 and 150 show -50.
            requireView().findViewById<TextView>(R.id.tv_rewardcheckoutdetailfragment_totalprice_value).apply {
                text =
                    (salesFragmentViewModel.remainCurrency - salesFragmentViewModel.totalPrice).toString()
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cl_rewardcheckoutdetailfragment_checkout -> {
                // A totalCount of zero or less makes the tap do nothing, so no checkout starts
                // with an empty cart.
                if (salesFragmentViewModel.totalCount > 0) {
                    salesFragmentViewModel.checkout()
                }
            }
            R.id.iv_rewardcheckoutdetailfragment_back -> {
                // Back goes through the activity's back handling and does not navigate to a fixed
                // destination.
                activity!!.onBackPressed()
            }
            else -> {
            }
        }
    }
}
