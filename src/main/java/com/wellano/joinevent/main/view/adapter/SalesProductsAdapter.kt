/*
 * Lists Products in a RecyclerView, with each row showing the product's name and its cost followed
 * by the currency name. onCreateViewHolder inflates the row layout, the ViewHolder's init applies
 * pressed colors and text sizes once per holder, and onBindViewHolder fills the texts from the
 * inherited dataList. currencyName must be assigned before the first row is bound.
 */
package com.wellano.joinevent.main.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellano.baselibrary.ext.setPressedBackgroundColor
import com.wellano.baselibrary.ext.setPressedTextColor
import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.network.entity.Products
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

class SalesProductsAdapter(context: Context) : BaseRecyclerViewAdapter<Products, SalesProductsAdapter.ViewHolder>(context) {
    /**
     * This is lateinit, so reading it in onBindViewHolder before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currencyName: String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewItem = LayoutInflater.from(mContext).inflate(R.layout.adapter_rewardproducts, parent, false)
        return ViewHolder(viewItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproducts_name).text = dataList[position].name
        // A tab separates cost and currency, so a cost of 50 shows as 50, then a tab, then the
        // currency name.
        holder.itemView.findViewById<TextView>(R.id.tv_adapterrewardproducts_price).text = "${dataList[position].cost}\t${currencyName}"
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.findViewById<TextView>(R.id.tv_adapterrewardproducts_name).setPressedTextColor(mTextColorStateList = "#ff8800", mPressedTextColor = "#ffffff")
            itemView.setPressedBackgroundColor(mBackgroundColorStateList = "#393e46", mPressedBackgroundColor = "#ff8800")
            itemView.findViewById<TextView>(R.id.tv_adapterrewardproducts_name).setTextSize(26)
            itemView.findViewById<TextView>(R.id.tv_adapterrewardproducts_price).setTextSize(20)
        }
    }
}
