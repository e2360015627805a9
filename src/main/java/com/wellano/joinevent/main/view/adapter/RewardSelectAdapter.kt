/*
 * Lists rewards as selectable rows, each with a tick image that follows the item's isSelected
 * flag, its name, and its cost with its own currency. The adapter only reflects the data: it sets
 * no click handlers and never changes isSelected, so a row's tick changes only after its data
 * changes and the row is rebound.
 */
package com.wellano.joinevent.main.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.wellano.baselibrary.ext.setTextSize
import com.wellano.joinevent.R
import com.wellano.joinevent.network.entity.Reward
import com.wellano.tools.ui.adapter.BaseRecyclerViewAdapter

class RewardSelectAdapter(context: Context) : BaseRecyclerViewAdapter<Reward,RewardSelectAdapter.ViewHolder>(context) {

    /**
     * 创建视图holder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).
                inflate(R.layout.adapter_rewardselect,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = dataList[position]
        // Both branches set an image, so a recycled holder never keeps the tick from a previous
        // row.
        if (item.isSelected){
            holder.itemView.findViewById<ImageView>(R.id.iv_adapter_reward_check).setImageResource(R.mipmap.tick_yes)
        }else{
            holder.itemView.findViewById<ImageView>(R.id.iv_adapter_reward_check).setImageResource(R.mipmap.tick_no)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_adapter_reward_main_name).text =item.name
        // Uses each item's own currency rather than a shared currency name; for example, cost 50
        // and currency "coin" show as "50\tcoin".
        holder.itemView.findViewById<TextView>(R.id.tv_adapter_reward_main_content).text ="${item.cost}\t${item.currency}"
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
                findViewById<TextView>(R.id.tv_adapter_reward_main_name).setTextSize(28)
                findViewById<TextView>(R.id.tv_adapter_reward_main_content).setTextSize(16)
            }
        }

    }
}
