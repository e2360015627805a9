/*
 * Shows a list of Functions in a RecyclerView, with one adapter_functions row per item. Each
 * ViewHolder styles its row once, when it is created: it sets pressed text and background colors
 * and fixed text sizes, so recycled holders keep that styling. onBindViewHolder then only replaces
 * the two texts with values from dataList at the given position.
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

class FunctionsAdapter(context: Context) :
    BaseRecyclerViewAdapter<Functions, FunctionsAdapter.ViewHolder>(context) {

    lateinit var currencyName: String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.adapter_functions,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The name view gets the item's name and the price view gets its type; both views are
        // looked up again on every bind.
        holder.itemView.findViewById<TextView>(R.id.tv_adapter_functions_name).text =
            dataList[position].name
        holder.itemView.findViewById<TextView>(R.id.tv_adapter_functions_price).text =
            dataList[position].type
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val functionName =
                view.findViewById<TextView>(R.id.tv_adapter_functions_name)

            functionName.run {
                setPressedTextColor("#ff8800", "#ffffff")
            }

            view.run {
                setPressedBackgroundColor("#393e46", "#ff8800")
            }

            // The sizes are applied after the color setup: 26 for the name and 20 for the second
            // view.
            functionName.setTextSize(26)

            view.findViewById<TextView>(R.id.tv_adapter_functions_price).setTextSize(20)
        }
    }
}
