/*
 * Binds a list of Products into checkout rows that each show the product name, its cost with a
 * currency suffix and the picked count. Rows whose picked count is not above zero stay in the list
 * but have their content and divider set to GONE. The ViewHolder fixes text sizes once when it is
 * created. currencyName must be assigned before the first bind.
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
import com.wellano.joinevent.network.entity.Products
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

class SalesProductsCheckoutDetailAdapter(context: Context) : BaseRecyclerViewAdapter<Products, SalesProductsCheckoutDetailAdapter.ViewHolder>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_salesproducts_checkout_detail, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        with(holder.itemView) {
            // Zero or negative counts hide the row instead of removing it, so adapter positions
            // still match dataList; e.g. a count of 3 shows "x3", while 0 collapses the row.
            if (dataList[position].currentPickedCount>0) {
                findViewById<LinearLayout>(R.id.ll_adapterrewardproducts).visibility= View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_adapterrewardproductscheckout_divider).visibility= View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.ll_adapterrewardproducts).visibility= View.GONE
                findViewById<LinearLayout>(R.id.ll_adapterrewardproductscheckout_divider).visibility= View.GONE
            }



            findViewById<TextView>(R.id.tv_adapterrewardproducts_name).text = dataList[position].name
            // Cost, a tab, then the currency, e.g. cost 5 with currencyName "EUR" gives
            // "5<tab>EUR".
            findViewById<TextView>(R.id.tv_adapterrewardproducts_price).text = "${dataList[position].cost}\t${currencyName}"
            findViewById<TextView>(R.id.tv_adapterrewardproducts_count).text = "x${dataList[position].currentPickedCount}"

        }

    }

    /**
     * Being lateinit, reading it in onBindViewHolder before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currencyName: String

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Sizes are applied once per holder rather than on every bind; recycled holders keep them.
         */
        init {
            view.findViewById<TextView>(R.id.tv_adapterrewardproducts_name).setTextSize(26)
            view.findViewById<TextView>(R.id.tv_adapterrewardproducts_price).setTextSize(20)
            view.findViewById<TextView>(R.id.tv_adapterrewardproducts_count).setTextSize(20)
        }
    }

}
