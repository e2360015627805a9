/*
 * Shows the checkout list for the current exhibitor's picked products, reading and writing its
 * state through a SalesFragmentViewModel shared with the host activity. onViewCreated first binds
 * the view model and the labels, then builds the list adapter with callbacks for count edits and
 * refusal dialogs, then observes rewards. Each rewards emission recomputes the total and refreshes
 * the cost, balance and remaining rows. Count edits, adapter refreshes and onResume all hand the
 * product list back through setProducts. Tapping checkout goes to the detail screen when a player
 * is stored, or to the player scan screen when none is.
 */
package com.wellano.joinevent.main.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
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
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.adapter.SalesProductsCheckoutAdapter
import com.wellano.joinevent.main.view.dialogfragment.InputTextDialogFragment
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.SalesFragmentViewModel

/**
 * Registers itself as the click listener for the back icon and the checkout area in initial, so
 * onClick must handle both ids.
 */
class SalesCheckoutFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_sales_checkout, container, false)

    }
    /**
     * Scoped to the activity, so any fragment that asks the same activity's provider gets this
     * same instance, with its currentExhibitors, totalPrice and remainCurrency.
     */
    lateinit var salesFragmentViewModel: SalesFragmentViewModel

    /**
     * Replaced each time the count dialog opens, so only the most recent dialog is held here.
     */
    lateinit var inputTextDialogFragment: InputTextDialogFragment
    /**
     * Reused by every refusal and failure dialog on this screen; each show replaces the previous
     * reference.
     */
    lateinit var messageDialogFragment: MessageDialogFragment
    /**
     * The order matters: initial sets the lateinit view model that the other two read, and
     * initialReardslist creates the adapter that the observer later casts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
        initialReardslist()
        initialRewardsObserve()
    }

    /**
     * When a player is stored, resubmits the counts currently shown in the adapter for the current
     * exhibitor, so the view model's totals follow what is on screen each time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        if(!JoinEventSharePreference.getPlayer(context!!).isNullOrEmpty()){
            (requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutfragment_list)
                .adapter as SalesProductsCheckoutAdapter).dataList
                .also {
                    salesFragmentViewModel.setProducts(it, salesFragmentViewModel.currentExhibitors)
                }
        }

    }

    /**
     * Fetches the activity-scoped view model and calls its initial before any label reads
     * currencyName, sizes the three label rows, and puts the currency name on each unit label.
     */
    private fun initial() {
        salesFragmentViewModel = ViewModelProvider(activity!!).get(SalesFragmentViewModel::class.java)
        salesFragmentViewModel.initial()
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost).setTextSize(24)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_value).setTextSize(24)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_unit).setTextSize(20)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_unit).text = salesFragmentViewModel.currencyName

        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance).setTextSize(16)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_value).setTextSize(18)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_unit).setTextSize(20)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_unit).text = salesFragmentViewModel.currencyName
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice).setTextSize(16)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_value).setTextSize(18)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_unit).setTextSize(20)
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_unit).text = salesFragmentViewModel.currencyName
        requireView().findViewById<ImageView>(R.id.iv_rewardcheckoutfragment_back).setOnClickListener(this)

        requireView().findViewById<ConstraintLayout>(R.id.cl_rewardcheckoutfragment_checkout).setOnClickListener(this)
    }

    /**
     * Fills the list from the view model, keying rewardDatas.products by currentExhibitors.
     */
    private fun initialReardslist() {
        requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutfragment_list).apply {
            layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
            adapter = SalesProductsCheckoutAdapter(this@SalesCheckoutFragment.context!!).apply {
                currencyName = salesFragmentViewModel.currencyName
                // The !! throws if the product map has no entry for currentExhibitors.
                dataList =
                    salesFragmentViewModel.rewardDatas.products.get(
                        salesFragmentViewModel.currentExhibitors
                    )!!
                // These two values are snapshots; the rewards observer overwrites them on every
                // emission so the adapter's checks stay current.
                totalPrice = salesFragmentViewModel.totalPrice
                balance = salesFragmentViewModel.remainCurrency
                // Reports that the per-person purchase limit would be exceeded; the dialog has
                // only a confirm button that does nothing else.
                showPesonalLimit = {
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_add_failed),
                        getString(R.string.rewardcheckoutdetailfragment_add_failed_hint),
                        null, {}, getString(R.string.messagedialogfragment_sure),
                        {}
                    )
                    messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                }
                // Asks for a new count for products[pos]. On confirm it applies three checks in
                // order: per-person limit, remaining stock, then balance. The first check that
                // fails shows its dialog and leaves the count unchanged.
                showInputText = { products, pos ->
                    inputTextDialogFragment = InputTextDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_add_count), "",
                        getString(R.string.messagedialogfragment_cancel), {},
                        getString(R.string.messagedialogfragment_sure),
                        {
                            // A blank entry counts as zero, so confirming an empty field clears
                            // the pick for that row.
                            var countText =
                                when (it) {
                                    "" -> "0"
                                    else -> it
                                }
                            (requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutfragment_list)
                                .adapter as SalesProductsCheckoutAdapter)
                                .also {
                                    // A limit of 0 means no per-person cap. For example, with
                                    // limit 3 an entry of 5 is refused here. With limit 0 the same
                                    // entry goes on to the stock check against remain.
                                    if (countText.toInt() > products.get(pos).limit.toInt()&&products.get(pos).limit.toInt()!=0) {
                                        it.showPesonalLimit()
                                    } else if (countText.toInt() > products.get(pos).remain.toInt()) {
                                        it.showLimit()
                                    } else if (salesFragmentViewModel.totalPrice - (products.get(pos).cost.toInt() * products.get(
                                            pos
                                        )
                                            .currentPickedCount) + (products.get(pos).cost.toInt() * countText.toInt()) > salesFragmentViewModel.remainCurrency
                                        && salesFragmentViewModel.remainCurrency != -1
                                    ) {
                                        // Only a known balance can refuse: with -1 (no player
                                        // yet) the count is applied below.
                                        it.balanceUnenough()
                                    } else {
                                        // Reached only when the new total fits. For example,
                                        // totalPrice 100 with this item at cost 20 picked 2, and
                                        // an entry of 4, gives 100 - 40 + 80 = 140. That is
                                        // refused with a balance of 120 and accepted with 150 or
                                        // with -1.
                                        products.get(pos).currentPickedCount = countText.toInt()
                                        // Only this row is redrawn; the totals change through the
                                        // view model rather than through the adapter.
                                        it.notifyItemChanged(pos)
                                        // Hands the whole edited list back so the view model can
                                        // recompute for the current exhibitor.
                                        salesFragmentViewModel.setProducts(
                                            products,
                                            salesFragmentViewModel.currentExhibitors
                                        )
                                    }
                                }
                        })
                    inputTextDialogFragment.inputType = EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    inputTextDialogFragment.show(
                        parentFragmentManager,
                        "InputTextDialogFragment"
                    )
                }
                // Shown when the entered count is above the item's remaining stock.
                showLimit = {
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_add_failed),
                        getString(R.string.rewardcheckoutdetailfragment_add_failed_limit_hint),
                        null, {}, getString(R.string.messagedialogfragment_sure),
                        {}
                    )
                    messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                }
                // Shown when the new total would exceed a known balance.
                balanceUnenough = {
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_add_failed),
                        getString(R.string.rewardcheckoutdetailfragment_balance_unenough),
                        null, {}, getString(R.string.messagedialogfragment_sure),
                        {}
                    )
                    messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                }
                // Lets the adapter push its own list changes back so the view model's total
                // follows edits made inside the adapter.
                refreshTotal = {
                    salesFragmentViewModel.setProducts(
                        it,
                        salesFragmentViewModel.currentExhibitors
                    )
                }
            }

        }

    }

    /**
     * Tied to viewLifecycleOwner, so updates stop when this fragment's view is destroyed and
     * resume with a new view.
     */
    private fun initialRewardsObserve() {
        salesFragmentViewModel.rewards.observe(viewLifecycleOwner, Observer {
            // Must run before totalPrice is read below, or the labels and the adapter would show
            // the previous total.
            salesFragmentViewModel.caculateTotal(salesFragmentViewModel.currentExhibitors)
            (requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutfragment_list)
                .adapter as SalesProductsCheckoutAdapter).also {
                // Keeps the adapter's own total and balance in step with the view model.
                it.totalPrice = salesFragmentViewModel.totalPrice
                it.balance = salesFragmentViewModel.remainCurrency
            }
            requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_cost_value).setText(salesFragmentViewModel.totalPrice.toString())
            // -1 means no balance is known yet: hide the balance rows and ask to scan the user's barcode
            if(salesFragmentViewModel.remainCurrency==-1)
            {
                showRemain(View.INVISIBLE)
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_checkout).text="掃描用戶條碼結帳"
            }else{
                // With a known balance, the rows show the balance and the amount left after
                // paying. For example, a balance of 150 and a total of 140 show 10.
                showRemain(View.VISIBLE)
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_checkout).setText(R.string.rewardcheckoutfragment_checkout)
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_value).setText(salesFragmentViewModel.remainCurrency.toString())
                requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_value).setText((salesFragmentViewModel.remainCurrency - (salesFragmentViewModel.totalPrice)).toString())

            }
        })
    }

    /**
     * Back defers to the activity's back handling. Checkout branches on whether a player has been
     * stored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_rewardcheckoutfragment_back -> activity!!.onBackPressed()
            R.id.cl_rewardcheckoutfragment_checkout -> {
                // Without a stored player there is no balance to check against, so the user is
                // sent to the scan screen first.
                if(!JoinEventSharePreference.getPlayer(context!!).isNullOrEmpty()){
                    checkOut()
                }else{
                    findNavController().navigate(R.id.action_salesCheckoutFragment_to_playerScanFragment)
                }

            }
        }
    }
    /**
     * Shows or hides the balance row and the remaining row together. INVISIBLE keeps their layout
     * space, unlike GONE.
     */
    fun showRemain(status:Int){
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance).visibility=status
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_value).visibility=status
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_balance_unit).visibility=status
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice).visibility=status
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_value).visibility=status
        requireView().findViewById<TextView>(R.id.tv_rewardcheckoutfragment_totalprice_unit).visibility=status
    }

    /**
     * Gates navigation to the detail screen. It refuses when the total exceeds a known balance,
     * and when nothing has been picked.
     */
    fun checkOut(){
        if(salesFragmentViewModel.totalPrice>salesFragmentViewModel.remainCurrency){
            // A balance of -1 skips the balance refusal. For example, a total of 140 against 120
            // stops here, while against -1 it goes on to the count check.
            if(salesFragmentViewModel.remainCurrency!=-1){

                messageDialogFragment = MessageDialogFragment(
                    getString(R.string.rewardcheckoutdetailfragment_check_failed),
                    getString(R.string.rewardcheckoutdetailfragment_balance_unenough),
                    null, {}, getString(R.string.messagedialogfragment_sure),
                    {}
                )
                messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
                return
            }
        }
        // With a zero total count there is nothing to send, so a failure dialog is shown instead
        // of navigating.
        if(salesFragmentViewModel.totalCount>0) {
            findNavController().navigate(R.id.action_salesCheckoutFragment_to_salesCheckouDetailFragment)
        }else{
            messageDialogFragment = MessageDialogFragment(
                getString(R.string.rewardcheckoutdetailfragment_check_failed),
                getString(R.string.rewardcheckoutdetailfragment_send_failed),
                null, {}, getString(R.string.messagedialogfragment_sure),
                {}
            )
            messageDialogFragment.show(parentFragmentManager, "messageDialogFragment")
        }
    }

}
