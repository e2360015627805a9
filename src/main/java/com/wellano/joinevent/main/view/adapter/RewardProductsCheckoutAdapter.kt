/*
 * Shows each chosen reward as a row with name, price and picked count, and lets the user clear,
 * lower, raise or type the count. Every change writes currentPickedCount straight into the shared
 * dataList and then hands the whole list to refreshTotal, so the owning screen can recompute
 * totals. Raising a count is gated by balance, totalPrice and the reward's limits, and each
 * rejected case is reported through its own callback instead of being shown here.
 */
package com.wellano.joinevent.main.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.wellano.baselibrary.ext.setTextSize
import com.wellano.baselibrary.ext.setViewSizeByRatioWH
import com.wellano.joinevent.R
import com.wellano.joinevent.network.entity.Reward
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

/**
 * 奖品兑换结帐适配器
 */
class RewardProductsCheckoutAdapter(context: Context) : BaseRecyclerViewAdapter<Reward,RewardProductsCheckoutAdapter.ViewHolder>(context) {

    /**
     * Like the other lateinit callbacks below, this must be assigned before its click can happen,
     * or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var refreshTotal : (List<Reward>) -> Unit //刷新总计
    lateinit var balanceUnenough : () -> Unit//余额不足
    lateinit var showPesonalLimit : () -> Unit//显示选择的数量已经达到个人最大限额
    lateinit var showLimit : () -> Unit//显示选择的数量已经达到了最大限制
    /**
     * Receives the list and the tapped row position, so the owner can change that row's
     * currentPickedCount itself.
     */
    lateinit var showInputText : (List<Reward>,Int) -> Unit//输入数量
    /**
     * Read on every bind, so it must be set before the list is first shown.
     */
    lateinit var currencyName : String//货币名称
    /**
     * balance and totalPrice are only read by the add check, and nothing in this adapter writes
     * them, so they stay at 0 unless the owner updates them.
     */
    var balance : Int = 0
    var totalPrice : Int = 0
    /**
     * 创建视图holder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).
                inflate(R.layout.adapter_rewardproducts_checkout,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.itemView.visibility = View.VISIBLE
        holder.itemView.findViewById<ConstraintLayout>(R.id.cl_adapterrewardproductscheckout).setViewSizeByRatioWH(-1f, 0.15f)
        holder.itemView.setViewSizeByRatioWH(-1f, 0.17f)
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_name).text = dataList[position].name
        // cost is a String here, so the text is, for example, "50\tpoints" when currencyName is
        // "points".
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_price).text = dataList[position].cost + "\t" + currencyName
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num).text = dataList[position].currentPickedCount.toString()
        holder.itemView.findViewById<ImageView>(R.id.iv_adapterrewardproductscheckout_trash).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Clearing calls notifyItemChanged, so the row is rebound from the data, whereas
                // the sub and add handlers rewrite the count TextView in place.
                dataList[position].currentPickedCount = 0
                notifyItemChanged(position)
                refreshTotal.invoke(dataList)
            }
        })
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                showInputText.invoke(dataList,position)
            }
        })
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_sub).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The guard keeps the count from going below zero; at zero the tap does nothing
                // and refreshTotal is not called.
                if (dataList[position].currentPickedCount > 0){
                    dataList[position].currentPickedCount --
                    holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num).text =
                            dataList[position].currentPickedCount.toString()
                    refreshTotal.invoke(dataList)
                }

            }
        })
        // The checks run in a fixed order and only the first failure is reported: balance, then
        // the per-player cap, then amount. Example: balance 100, totalPrice 80 and cost "30" give
        // 110 > 100, so balanceUnenough fires; with cost "20" the sum of 100 is not above the
        // balance, so the limits are checked next. cost.toInt() throws if cost is not numeric.
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_add).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                //当前总价格加上点击的产品价格不能大于余额
                if (totalPrice + dataList[position].cost.toInt() > balance){
                    balanceUnenough.invoke()
                }else
                //当前选择数量大于个人最大选择数量
                if ( dataList[position].currentPickedCount + 1 > dataList[position].amount_per_player.toInt()){
                    showPesonalLimit.invoke()
                } else
                //当前选择数量大于最大选择数量
                if ( dataList[position].currentPickedCount + 1 > dataList[position].amount.toInt()){
                    showLimit.invoke()
                }else
                {
                    // The count is raised and the total refreshed only after all three checks
                    // pass.
                    dataList[position].currentPickedCount ++
                    holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num).text =
                            dataList[position].currentPickedCount.toString()
                    refreshTotal.invoke(dataList)
                }

            }
        })


    }
    /**
     * 视图holder
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Text sizes are set once, when the holder is created, not on each bind.
         */
        init {
            with(view){
                findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_name).setTextSize(26)
                findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_price).setTextSize(20)
                findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_sub).setTextSize(20)
                findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num).setTextSize(20)
                findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_add).setTextSize(20)
            }
        }

    }
}
