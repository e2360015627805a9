/*
 * Builds the checkout list where the user changes how many of each product they pick. Each row
 * shows the name, the cost with currency and the current picked count, plus trash, minus and plus
 * controls. Their click handlers change currentPickedCount on the Products entry itself and then
 * call back to the owner. The owner supplies the balance, the running total, the currency name and
 * five callbacks, and every lateinit one must be set before binding or clicking. Adding an item
 * passes a balance check, then the personal limit check and then the stock check, in that order.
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
import com.wellano.joinevent.network.entity.Products
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

class SalesProductsCheckoutAdapter(context: Context) :
    BaseRecyclerViewAdapter<Products, SalesProductsCheckoutAdapter.ViewHolder>(context) {
    /**
     * totalPrice and balance are only read here, by the plus button, so they hold whatever the
     * owner last assigned. A balance of -1 turns the balance check off.
     */
    var totalPrice = 0
    var balance = 0
    lateinit var currencyName: String
    lateinit var refreshTotal: (list: List<Products>) -> Unit
    lateinit var showInputText: (list: List<Products>, position: Int) -> Unit
    lateinit var showLimit: () -> Unit
    lateinit var showPesonalLimit: () -> Unit
    lateinit var balanceUnenough: () -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewItem =
            LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_salesproducts_checkout, parent, false)
        return ViewHolder(viewItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Forces the row visible on every bind, whatever visibility the recycled view carried
        // before.
        holder.itemView.visibility = View.VISIBLE
        holder.itemView.findViewById<ConstraintLayout>(R.id.cl_adapterrewardproductscheckout)
            .setViewSizeByRatioWH(widthRatio = -1f, heightRatio = 0.15f)
        holder.itemView.setViewSizeByRatioWH(widthRatio = -1f, heightRatio = 0.17f)
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_name).text =
            dataList[position].name
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_price).text =
            "${dataList[position].cost}\t${currencyName}"

        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num).text =
            dataList[position].currentPickedCount.toString()
        // Clears this product's picks. notifyItemChanged rebinds the row so the count text shows
        // 0, and refreshTotal receives the whole list to recompute.
        holder.itemView.findViewById<ImageView>(R.id.iv_adapterrewardproductscheckout_trash)
            .setOnClickListener {
                dataList[position].currentPickedCount = 0
                notifyItemChanged(position)
                refreshTotal(dataList)
            }
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num)
            .setOnClickListener {
                //這邊顯示editText給他輸入數字
                showInputText(dataList, position)
            }
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_sub)
            .setOnClickListener {
                // The guard keeps the count from going below 0. The count text is set directly
                // instead of rebinding the row.
                if (dataList[position].currentPickedCount > 0) {
                    dataList[position].currentPickedCount -= 1
                    holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num).text =
                        dataList[position].currentPickedCount.toString()
                    refreshTotal(dataList)
                }

            }
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_add)
            .setOnClickListener {
                // The balance check comes first. With totalPrice 80, cost 30 and balance 100, the
                // sum of 110 exceeds 100 and balanceUnenough fires. With a balance of -1 the check
                // is skipped.
                if (totalPrice + dataList[position].cost.toInt() > balance && balance != -1) {
                    balanceUnenough()
                    return@setOnClickListener
                }
                when {
                    // A limit of 0 means no personal limit, so it falls through to the stock check.
                    dataList[position].limit.toInt() != 0 && dataList[position].currentPickedCount + 1 > dataList[position].limit.toInt() -> {
                        //show產品領取超過個人限制
                        showPesonalLimit()
                        return@setOnClickListener
                    }
                    // Stock check: with remain 2 and 2 already picked, a third pick triggers
                    // showLimit. It runs only when the personal limit did not stop the pick.
                    dataList[position].currentPickedCount + 1 > dataList[position].remain.toInt() -> {
                        //show產品領取超過庫存
                        showLimit()
                        return@setOnClickListener
                    }
                }
                // Reached only when every check passed. The count rises by one and the owner
                // recomputes the total.
                dataList[position].currentPickedCount += 1
                holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num).text =
                    dataList[position].currentPickedCount.toString()
                refreshTotal(dataList)
            }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Text sizes are fixed once per holder because they do not depend on the bound product.
         */
        init {
            itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_name)
                .setTextSize(26)
            itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_price)
                .setTextSize(20)
            itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_sub)
                .setTextSize(20)
            itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_num)
                .setTextSize(20)

            itemView.findViewById<TextView>(R.id.tv_adapterrewardproductscheckout_add)
                .setTextSize(20)
        }
    }
}
