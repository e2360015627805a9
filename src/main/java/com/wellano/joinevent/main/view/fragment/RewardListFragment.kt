/*
 * Shows a two-column grid of rewards that the player can pick, with a balance line, a running
 * total and a picked-count badge, and routes taps to adding a reward, going back or opening
 * checkout. onViewCreated runs setup in a fixed order: the activity-scoped view model is fetched
 * and filled from the fragment arguments, the grid adapter then reads that model's currency name
 * and reward data, and finally the rewards LiveData is observed. A reward tap is checked against
 * the per-player and stock limits before the view model adds it. Each rewards change recalculates
 * the total price and count, which drive the labels.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.main.view.adapter.RewardProductsAdapter
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.RewardListFragmentViewModel
import com.wellano.joinevent.network.entity.Reward
import com.wellano.joinevent.network.response.PlayerPreCheckResponse
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

class RewardListFragment : Fragment(), View.OnClickListener {
    /**
     * Comes from the activity's ViewModelProvider, so other fragments of the same activity share
     * it and its data outlives this fragment's view.
     */
    lateinit var rewardListFragmentViewModel: RewardListFragmentViewModel
    lateinit var messageDialogFragment: MessageDialogFragment
    /**
     * Each accessor looks its view up again on every read through requireView, so it only works
     * while the view exists, from onViewCreated until onDestroyView.
     */
    private val tv_rewardlistfragment_title get() = requireView().findViewById<TextView>(R.id.tv_rewardlistfragment_title)
    private val tv_rewardlistfragment_balance get() = requireView().findViewById<TextView>(R.id.tv_rewardlistfragment_balance)
    private val tv_rewardlistfragment_totalprice get() = requireView().findViewById<TextView>(R.id.tv_rewardlistfragment_totalprice)
    private val tv_rewardlistfragment_count get() = requireView().findViewById<TextView>(R.id.tv_rewardlistfragment_count)
    private val tv_rewardlistfragment_checkout get() = requireView().findViewById<TextView>(R.id.tv_rewardlistfragment_checkout)
    private val cl_rewardlistfragment_checkout get() = requireView().findViewById<ConstraintLayout>(R.id.cl_rewardlistfragment_checkout)
    private val iv_rewardlistfragment_back get() = requireView().findViewById<ImageView>(R.id.iv_rewardlistfragment_back)
    private val rv_rewardlistfragment_list get() = requireView().findViewById<RecyclerView>(R.id.rv_rewardlistfragment_list)
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reward_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initial fills the view model that the grid setup and the observer read.
        initial()
        initialReardslist()
        initialRewardsObserve()
    }

    fun initial() {
        // The fragment must be opened with a preCheckResponse argument, because the cast to a
        // non-null type throws without one; a missing playerkey becomes an empty string, but null
        // arguments make the !! throw.
        rewardListFragmentViewModel =
            ViewModelProvider(activity!!).get(RewardListFragmentViewModel::class.java).apply {
                initial()
                preCheckResponse = (
                    arguments?.get("preCheckResponse") as PlayerPreCheckResponse
                )
                playerkey = (                   arguments?.getString(
                    "playerkey",
                 ""
                )!!)

            }
        // The balance is formatted once here from remainCurrency and currencyName; the rewards
        // observer does not refresh it.
        tv_rewardlistfragment_balance.text= getString(
            R.string.rewardlistfragment_balance,
            rewardListFragmentViewModel.remainCurrency.toString(),
            rewardListFragmentViewModel.currencyName
        )
        tv_rewardlistfragment_title.setTextSize(24)
        tv_rewardlistfragment_balance.setTextSize(16)
        tv_rewardlistfragment_totalprice.setTextSize(16)
        tv_rewardlistfragment_checkout.setTextSize(30)
        // Both clickable views send their taps to this fragment's onClick, which dispatches on the
        // view id.
        cl_rewardlistfragment_checkout.setOnClickListener(this)
        iv_rewardlistfragment_back.setOnClickListener(this)
        cl_rewardlistfragment_checkout.setOnClickListener(this)



    }
    fun initialRewardsObserve(){
        // Tied to viewLifecycleOwner, so the observer stops when the view is destroyed and never
        // touches stale views; a new one is registered each time the view is created.
        rewardListFragmentViewModel.rewards.observe(viewLifecycleOwner, Observer {
            // Must run before the labels read totalPrice and totalCount, which it recomputes from
            // the current picks.
            rewardListFragmentViewModel.caculateTotal()
            tv_rewardlistfragment_totalprice.text = getString(
                R.string.rewardlistfragment_cost,
                rewardListFragmentViewModel.totalPrice,
                rewardListFragmentViewModel.currencyName
            )
            // The badge shows only a positive count: 3 shows "3", while 0 sets GONE so the badge
            // takes no space.
            if(rewardListFragmentViewModel.totalCount > 0) {
                tv_rewardlistfragment_count.text =
                    rewardListFragmentViewModel.totalCount.toString()
                tv_rewardlistfragment_count.visibility = View.VISIBLE

            }else{ tv_rewardlistfragment_count.visibility = View.GONE}
        })
    }
    fun initialReardslist() {
        // Two columns, scrolling vertically.
        rv_rewardlistfragment_list.layoutManager = GridLayoutManager(activity!!, 2, GridLayoutManager.VERTICAL, false)
        val rewardProductsAdapter = RewardProductsAdapter(context!!).apply {
            currencyName = rewardListFragmentViewModel.currencyName
            // The adapter gets the view model's rewardDatas list once, so grid positions are
            // indexes into that list.
            setDataList(rewardListFragmentViewModel.rewardDatas)

        }
        rv_rewardlistfragment_list.adapter=rewardProductsAdapter
        rewardProductsAdapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<Reward>{
            // Example: amount_per_player "2" with 2 already picked gives 3 > 2, so the per-player
            // message shows. Per-player "5" with amount "1" and 1 picked passes the first check,
            // but 2 > 1 shows the stock message.
            override fun onItemClick(item: Reward, position: Int) {

                // Refuse the pick when it exceeds the per-player limit or the remaining stock
                if(item.currentPickedCount+1  > item.amount_per_player.toInt() )  {
                    // Both handlers passed in are empty lambdas, so neither button runs any extra
                    // code from here.
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_add_failed),
                        getString(R.string.rewardcheckoutdetailfragment_add_failed_hint),  null, {}
                        , getString(R.string.messagedialogfragment_sure),   {}
                    )
                    messageDialogFragment.show(parentFragmentManager,"messageDialogFragment")
                }
                else if(item.currentPickedCount+1 > item.amount.toInt()){
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_add_failed),
                        getString(R.string.rewardcheckoutdetailfragment_add_failed_limit_hint),  null, {}
                        , getString(R.string.messagedialogfragment_sure),   {}
                    )
                    messageDialogFragment.show(parentFragmentManager,"messageDialogFragment")

                }else{
                    // The grid position is passed as the index into rewardDatas, the same list the
                    // adapter was given.
                    rewardListFragmentViewModel.addReward(position)
                }
            }

        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_rewardlistfragment_back -> {
                // Passes null to setRewards before leaving, because the activity-scoped view model
                // would otherwise keep this screen's state.
                rewardListFragmentViewModel.setRewards(null)
                activity!!.onBackPressed()
            }
            R.id.cl_rewardlistfragment_checkout -> {
                // Checkout opens only when at least one reward is picked; otherwise the tap does
                // nothing. The checkout reads the same player arguments, so they are handed on.
                if (rewardListFragmentViewModel.totalCount > 0) {
                    findNavController().navigate(R.id.action_rewardListFragment_to_rewardCheckoutFragment, arguments)
                }
            }

        }
    }
}
