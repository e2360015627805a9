/*
 * Lists one exhibitor's products in a two-column grid for a sales function, lets staff add taps to
 * a cart, and leads to checkout. The cart lives in a SalesFragmentViewModel scoped to the
 * activity, so every page shares it, and both observers drop events whose exhibitor is not this
 * page's key. On first resume the page requests products for the function and exhibitor keys. The
 * loadingStatus observer then stores the list and rebuilds the grid. Item taps are checked against
 * limit and remain before addProducts, and the rewards observer redraws the total price and count
 * badge.
 */
package com.wellano.joinevent.main.view.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.ext.printLogError
import com.wellano.joinevent.ext.showNetWorknotConncet
import com.wellano.joinevent.main.view.adapter.SalesProductsAdapter
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment
import com.wellano.joinevent.main.viewmodel.SalesFragmentViewModel
import com.wellano.joinevent.network.entity.Exhibitors
import com.wellano.joinevent.network.entity.Functions
import com.wellano.joinevent.network.entity.Products
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

class SalesListFragment() : Fragment(), View.OnClickListener {

    // Kept in the arguments, so the fragment manager can recreate the page with its no-arg
    // constructor.
    constructor(function: Functions, exhibitors: Exhibitors) : this() {
        arguments = bundleOf("function" to function, "exhibitors" to exhibitors)
    }
    /**
     * Each getter reads the arguments on every access, so requireArguments throws if the fragment
     * was never given arguments.
     */
    val function: Functions get() = requireArguments().get("function") as Functions
    val exhibitors: Exhibitors get() = requireArguments().get("exhibitors") as Exhibitors

    lateinit var salesFragmentViewModel: SalesFragmentViewModel
    /**
     * Lets onResume load only once per fragment instance, so coming back from checkout or the
     * background does not reset the cart. A newly created instance starts at true again.
     */
    var isFirstLoad = true
    /**
     * Starts empty so the grid can be built before data arrives. On a successful load it is
     * replaced, and the same list object is put into rewardDatas.products under this exhibitor's
     * key.
     */
    var products = arrayListOf<Products>()
    lateinit var messageDialogFragment: MessageDialogFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sales_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initial must run before the other setup calls, because it assigns the lateinit
        // salesFragmentViewModel that they all use.
        getData()
        initial()
        initialLoadingStatus()
        initialProducts()
        initialProductsObserve()
    }

    override fun onResume() {
        super.onResume()
        // Resets the shared view model, shows the spinner, shows a zero total and hides the count
        // badge before asking for products. The loadingStatus observer later stops the spinner.
        if (isFirstLoad) {
            salesFragmentViewModel.initial()
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_saleslistfragment_list).isRefreshing = true
            requireView().findViewById<TextView>(R.id.tv_saleslistfragment_totalprice).text =
                getString(R.string.rewardlistfragment_cost, 0, "\$")
            requireView().findViewById<TextView>(R.id.tv_saleslistfragment_count).visibility = View.GONE
            salesFragmentViewModel.getProducts(function.key,exhibitors.key)
            isFirstLoad = false
        }
    }

    private fun getData() {

    }

    fun initial() {
        // The provider is keyed to the activity, so every fragment there gets the same instance.
        // initial() is called on it each time this view is created.
        salesFragmentViewModel =
            ViewModelProvider(requireActivity()).get(SalesFragmentViewModel::class.java).apply {
                initial()
            }

        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_saleslistfragment_list).apply {
            isEnabled = true
        }

        requireView().findViewById<TextView>(R.id.tv_saleslistfragment_title).apply {
            // Sets the sizes through the base library's setTextSize: 24 for the title, 16 for
            // balance and total, 30 for the checkout label.
            setTextSize(this,24)
        }
        requireView().findViewById<TextView>(R.id.tv_saleslistfragment_balance).apply {
            setTextSize(this,16)
        }
        requireView().findViewById<TextView>(R.id.tv_saleslistfragment_totalprice).apply {
            setTextSize(this,16)
        }

        requireView().findViewById<TextView>(R.id.tv_saleslistfragment_checkout).apply {
            setTextSize(this,30)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_saleslistfragment_checkout).apply {
            setOnClickListener(this@SalesListFragment)
        }

        requireView().findViewById<Button>(R.id.btn_records).apply {
            setOnClickListener(this@SalesListFragment)
        }

        requireView().findViewById<ImageView>(R.id.iv_saleslistfragment_back).apply {
            setOnClickListener(this@SalesListFragment)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_saleslistfragment_checkout).apply {
            setOnClickListener(this@SalesListFragment)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_saleslistfragment_list).apply {
            // A pull-to-refresh sends the same request again. The result comes back through the
            // loadingStatus observer, which clears the spinner.
            setOnRefreshListener {
                salesFragmentViewModel.getProducts(function.key,exhibitors.key)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Runs once when the view is created and again after each successful load. Each run builds a
     * new layout manager and adapter over the current products list instead of updating the old
     * adapter.
     */
    fun initialProducts() {

        requireView().findViewById<RecyclerView>(R.id.rv_saleslistfragment_list).apply {
            setLayoutManager(
                GridLayoutManager(
                    this@SalesListFragment.requireActivity(),
                    2,
                    GridLayoutManager.VERTICAL,
                    false
                )
            )
        }

        val salesProductsAdapter = SalesProductsAdapter(requireContext()).apply {
            currencyName = "\$"
            setDataList(products)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_saleslistfragment_list).apply {
            adapter = salesProductsAdapter
        }

        salesProductsAdapter.setOnItemClickListener(object :
            BaseRecyclerViewAdapter.OnItemClickListener<Products> {
            override fun onItemClick(item: Products, position: Int) {
                // Per-item cap, where a limit of 0 means no cap. With limit 3, a picked count of 2
                // gives 3 > 3, which is allowed; a count of 3 gives 4 > 3, which shows the dialog.
                if (item.currentPickedCount + 1 > item.limit.toInt() && item.limit.toInt() != 0) {
                    val message = getString(R.string.rewardcheckoutdetailfragment_add_failed_hint)
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_add_failed),
                        message,
                        null,
                        {},
                        getString(R.string.messagedialogfragment_sure),
                        {}
                    )
                    messageDialogFragment.show(
                        parentFragmentManager,
                        "messageDialogFragment"
                    )
                } else if (item.currentPickedCount + 1 > item.remain.toInt()) {
                    val message = getString(R.string.rewardcheckoutdetailfragment_add_failed_limit_hint)
                    messageDialogFragment = MessageDialogFragment(
                        getString(R.string.rewardcheckoutdetailfragment_add_failed),
                        message,
                        null,
                        {},
                        getString(R.string.messagedialogfragment_sure),
                        {}
                    )
                    messageDialogFragment.show(
                        parentFragmentManager,
                        "messageDialogFragment"
                    )
                } else {
                    // Only reached when both checks pass. The on-screen totals are updated by the
                    // rewards observer, not here.
                    salesFragmentViewModel.addProducts(position,exhibitors.key)
                }
            }
        })
    }

    fun initialProductsObserve() {
        salesFragmentViewModel.rewards.observe(viewLifecycleOwner, Observer {
            // Other exhibitor pages share the same LiveData, so their cart changes are ignored
            // here.
            if(exhibitors.key != it.exhibitor) return@Observer
            // Called first so that totalPrice and totalCount, read just below, are computed for
            // this exhibitor's key.
            salesFragmentViewModel.caculateTotal(exhibitors.key)
            requireView().findViewById<TextView>(R.id.tv_saleslistfragment_totalprice).text =
                getString(
                    R.string.rewardlistfragment_cost,
                    salesFragmentViewModel.totalPrice,
                    "\$"
                )

            // The badge shows only for a positive count; a count of zero hides it, the same as the
            // initial state set in onResume.
            if (salesFragmentViewModel.totalCount > 0) {
                requireView().findViewById<TextView>(R.id.tv_saleslistfragment_count).apply {
                    setText(salesFragmentViewModel.totalCount.toString())
                    visibility = View.VISIBLE
                }
            } else {
                requireView().findViewById<TextView>(R.id.tv_saleslistfragment_count).visibility =
                    View.GONE
            }
        })
    }

    private fun initialLoadingStatus() {
        salesFragmentViewModel.loadingStatus.observe(viewLifecycleOwner, Observer {
            // Logs every event before the exhibitor filter, including events for other pages; a
            // null exhibitor is logged as "empty".
            printLogError("exhibitor",it.exhibitor ?: "empty")
            printLogError("key",exhibitors.key + it.loadingStatus)
            if(exhibitors.key != it.exhibitor) return@Observer
            when (it.loadingStatus) {
                // loading
                SalesFragmentViewModel.LoadingStatus.LOADING_LOADING -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_saleslistfragment_list).apply {
                        isRefreshing = true
                    }
                }
                // product list loaded
                SalesFragmentViewModel.LoadingStatus.LOADING_FINISH_SUCCESS -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_saleslistfragment_list).apply {
                        isRefreshing = false
                    }
                    // Reads the LiveData's current value rather than the event, and the two !!
                    // require a productListResult on success. The cast expects an ArrayList, and
                    // the stored reference lets the view model and the grid share one list.
                    products = salesFragmentViewModel.loadingStatus.value!!.productListResult!!.products as ArrayList<Products>
                    salesFragmentViewModel.rewardDatas.products[exhibitors.key] = products
                    initialProducts()
                }
                // request failed, show the server message
                SalesFragmentViewModel.LoadingStatus.LOADING_FINISH_FAIL -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_saleslistfragment_list).apply {
                        isRefreshing = false
                    }
                    // On failure the result still carries the server's msg and msgsmall. This
                    // dialog goes through childFragmentManager, while the add-failed dialogs use
                    // parentFragmentManager.
                    val message = salesFragmentViewModel.loadingStatus.value!!.productListResult!!.msg
                    val messageSmall = salesFragmentViewModel.loadingStatus.value!!.productListResult!!.msgsmall
                    messageDialogFragment =
                        MessageDialogFragment(message, messageSmall, null, {}, "確定", {})
                    messageDialogFragment.apply {
                        onDismiss = {
                        }
                    }.show(childFragmentManager, "messageDialogFragment")
                }
                // network not connected
                SalesFragmentViewModel.LoadingStatus.LOADING_NETWORKNOTCONNECT -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_saleslistfragment_list).apply {
                        isRefreshing = false
                    }
                    showNetWorknotConncet(requireContext(), childFragmentManager)

                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_records -> {
                // Opens the sales records for this exhibitor and function key with ACTION_VIEW.
                // The stored login token goes in an Authorization header through
                // Browser.EXTRA_HEADERS, and getLoginResult must not be null here.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tickets.example/api/v1/open/staff/sales/records?exhibitor=${exhibitors.key}&key=${function.key}")).apply {
                    val token =  JoinEventSharePreference.getLoginResult(requireContext())!!.token
                    val bundle = Bundle()
                    bundle.putString("Authorization", "Bearer  ${token}")
                    this.putExtra(Browser.EXTRA_HEADERS,bundle)
                })
            }

            R.id.iv_saleslistfragment_back -> {
                activity!!.onBackPressed()
            }

            R.id.cl_saleslistfragment_checkout -> {
                // Records in the shared view model which exhibitor's cart is being checked out, so
                // the checkout page can read it after navigation.
                salesFragmentViewModel.currentExhibitors = exhibitors.key
                findNavController().navigate(R.id.action_salesMainFragment_to_salesCheckoutFragment)
                // Clears the stored ticket info and player right after navigating, so the checkout
                // starts without a previous ticket or player.
                JoinEventSharePreference.setTicketInfo(requireContext(),null)
                JoinEventSharePreference.setPlayer(requireContext(),"")
            }
        }
    }
}
