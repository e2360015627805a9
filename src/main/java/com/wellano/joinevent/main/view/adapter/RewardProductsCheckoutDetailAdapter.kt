/*
 * Shows a read-only summary of the rewards in the checkout list, one row per reward with its name,
 * price with currency, and picked count. Rewards whose currentPickedCount is zero keep their
 * adapter positions but are collapsed, so only rewards that were actually picked appear. The
 * adapter only reads the data and never changes counts.
 */
package com.wellano.joinevent.main.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.network.entity.Reward
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

class RewardProductsCheckoutDetailAdapter(context: Context) : BaseRecyclerViewAdapter<Reward,RewardProductsCheckoutDetailAdapter.ViewHolder>(context) {
    /**
     * Read on every bind, so it must be assigned before the list is first shown.
     */
    lateinit var currencyName : String//货币名称
    /**
     * 创建视图holder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).
                inflate(R.layout.adapter_rewardproducts_checkout_detail,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Both the content layout and its divider are toggled together, so a hidden reward leaves
        // no stray divider. VISIBLE is set back explicitly because RecyclerView reuses holders
        // that may have been hidden for another row.
        if (dataList[position].currentPickedCount > 0){
            holder.itemView.findViewById<LinearLayout>(R.id.ll_adapterrewardproducts).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.ll_adapterrewardproductscheckout_divider).visibility = View.VISIBLE
        }else{
            holder.itemView.findViewById<LinearLayout>(R.id.ll_adapterrewardproducts).visibility = View.GONE
            holder.itemView.findViewById<LinearLayout>(R.id.ll_adapterrewardproductscheckout_divider).visibility = View.GONE
        }

        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproducts_name).text = dataList[position].name
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproducts_price).text = dataList[position].cost + "\t" + currencyName
        // Example: a currentPickedCount of 3 shows "x3".
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproducts_count).text = "x" + dataList[position].currentPickedCount.toString()

    }
    /**
     * 视图holder
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Text sizes are applied once per holder at creation, not on each bind.
         */
        init {
            with(view){
                findViewById<TextView>(R.id.tv_adapterrewardproducts_name).setTextSize(26)
                findViewById<TextView>(R.id.tv_adapterrewardproducts_price).setTextSize(20)
                findViewById<TextView>(R.id.tv_adapterrewardproducts_count).setTextSize(20)
            }
        }

    }
}
