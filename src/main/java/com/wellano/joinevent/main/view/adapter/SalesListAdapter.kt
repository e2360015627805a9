/*
 * Shows a list of Functions entries in a RecyclerView, one inflated row per entry, with the
 * entry's name in one TextView and its type in the other. Rows are created in onCreateViewHolder,
 * styled once in the ViewHolder's init and filled from the inherited dataList in onBindViewHolder.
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
import com.wellano.joinevent.network.entity.Functions
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

class SalesListAdapter(context: Context) : BaseRecyclerViewAdapter<Functions, SalesListAdapter.ViewHolder>(context) {

    lateinit var currencyName: String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewItem = LayoutInflater.from(mContext).inflate(R.layout.adapter_sales_list, parent, false)
        return ViewHolder(viewItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.itemView.findViewById<TextView>(R.id.tv_adapter_functions_name).text = dataList[position].name
        // Both texts are overwritten on every bind, so a recycled row never keeps the previous
        // entry's name or type.
        holder.itemView.findViewById<TextView>(R.id.tv_adapter_functions_price).text = dataList[position].type
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Styling runs once per created holder rather than on each bind, because colors and sizes
         * are the same for every row: the name gets a pressed text color and the whole row a
         * pressed background color.
         */
        init {
            itemView.findViewById<TextView>(R.id.tv_adapter_functions_name).setPressedTextColor(mTextColorStateList = "#ff8800", mPressedTextColor = "#ffffff")
            itemView.setPressedBackgroundColor(mBackgroundColorStateList = "#393e46", mPressedBackgroundColor = "#ff8800")
            itemView.findViewById<TextView>(R.id.tv_adapter_functions_name).setTextSize(26)
            itemView.findViewById<TextView>(R.id.tv_adapter_functions_price).setTextSize(20)
        }
    }
}
