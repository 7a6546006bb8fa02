/*
 * Shows subscription packages as rows with a name and a price prefixed by "USD ". A selection icon
 * is visible only on the row matching SubscribeActivity.selectedIndex. Row clicks go to
 * onItemClick with the position captured at bind time.
 */
package com.github.shadowsocks.fragment.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.R
import com.github.shadowsocks.SubscribeActivity
import com.github.shadowsocks.fragment.net.model.PackageInfo

class PackageAdapter(context: Context, list: ArrayList<PackageInfo>) :
    RecyclerView.Adapter<PackageAdapter.MyHolder>() {
    var list: ArrayList<PackageInfo>? = list
    var inflater: LayoutInflater? = LayoutInflater.from(context)
    var context: Context? = context
    /**
     * Must be assigned by the caller before any row can be tapped, because the click listeners
     * read it.
     */
    lateinit var onItemClick: (View, Int) -> Unit

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean: PackageInfo? = list?.get(position)
        // Raised above its siblings so the icon is drawn over the row's other views.
        holder.tvItemIcon?.bringToFront()
        holder.tvItemName1?.text = bean?.packageName
        // Example: a money value of 9.99 shows as "USD 9.99".
        holder.tvItemName2?.text = "USD " + bean?.money
        if (SubscribeActivity.selectedIndex == position) {
            holder.tvItemIcon?.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout
            // whether selected or not.
            holder.tvItemIcon?.visibility = View.INVISIBLE
        }


        holder.itemContentView?.setOnClickListener { v ->
            onItemClick(v, position)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(inflater?.inflate(R.layout.layout_subscribe_item, parent, false), context!!)
    }

    override fun getItemCount(): Int {
        return if (null != list) list!!.size else 0
    }

    class MyHolder(itemView: View?, context: Context) :
        RecyclerView.ViewHolder(itemView!!) {
        var itemContentView: View? = itemView
        var tvItemName1: TextView? = itemView?.findViewById(R.id.text1)
        var tvItemName2: TextView? = itemView?.findViewById(R.id.text2)
        var tvItemIcon: ImageView? = itemView?.findViewById(R.id.icon)
    }
}
