/*
 * Shows a list of strings as checkable rows for the feedback screen. The checked row is read from
 * FeedbackActivity.selectedIndex at bind time, and clicks are passed back through onItemClick.
 */
package com.github.shadowsocks.fragment.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.FeedbackActivity
import com.github.shadowsocks.R

class FeedbackAdapter(context: Context, list: Array<String>) :
    RecyclerView.Adapter<FeedbackAdapter.MyHolder>() {
    var list: Array<String>? = list
    var inflater: LayoutInflater? = LayoutInflater.from(context)
    var context: Context? = context
    /**
     * Must be assigned before any row is tapped, since the click listener reads it. It receives
     * the row view and the position captured at bind time.
     */
    lateinit var onItemClick: (View, Int) -> Unit


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean: String? = list?.get(position)
        holder.tvItemName?.text = bean.toString()
        // Selection is not stored here, so rows show a new selectedIndex only after they are bound
        // again.
        holder.tvItemName?.isChecked = FeedbackActivity.selectedIndex == position


        holder.itemContentView?.setOnClickListener { v ->
            onItemClick(v, position)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(inflater?.inflate(R.layout.item_feedback, parent, false), context!!)
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows.
        return if (null != list) list!!.size else 0
    }

    class MyHolder(itemView: View?, context: Context) :
        RecyclerView.ViewHolder(itemView!!) {
        var itemContentView: View? = itemView
        var tvItemName: CheckBox? = itemView?.findViewById(R.id.tv_item_name)
    }
}
