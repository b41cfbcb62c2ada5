/*
 * Holds a list of collect entities for a RecyclerView and leaves all row binding to an outside
 * listener. setData either replaces or appends a page of results depending on the refresh way,
 * then refreshes the whole list. onBindViewHolder hands the full list, position and holder to
 * bindViewListener, so rows stay unbound until a listener is set.
 */
package com.zalrevio.mobileplatform.collect.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.siyamed.shapeimageview.RoundedImageView
import com.zalrevio.db.entity.CollectEntity
import com.zalrevio.mobileplatform.collect.entity.RefreshWay
import com.zalrevio.weizhushou.R

class CollectAdapter(val context: Context) : RecyclerView.Adapter<CollectAdapter.CollectHolder>() {
    var inflater: LayoutInflater
    var data: ArrayList<CollectEntity>
    var bindViewListener: BindViewListener? = null

    interface BindViewListener { fun bindView(data: ArrayList<CollectEntity>, position: Int, holder: CollectHolder) }

    init {
        this.inflater = LayoutInflater.from(context)
        this.data = arrayListOf()}

    class CollectHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: ImageView = itemView.findViewById<RoundedImageView>(R.id.icon)
        var title: TextView = itemView.findViewById(R.id.title)
        var source: TextView = itemView.findViewById(R.id.source)
        var time: TextView = itemView.findViewById(R.id.time)
    }

    fun setData(pageData: List<CollectEntity>, refreshWay: Int) {
        // Pull-down clears first so the page replaces the list: 20 rows plus a pull-down page of
        // 10 leaves 10, while pull-up appends and leaves 30.
        if (refreshWay == RefreshWay.PULL_DOWN.ordinal) {
            data.clear()
        }
        if (pageData.isNotEmpty()) {
            data.addAll(pageData)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectHolder {
        return CollectHolder(inflater.inflate(R.layout.view_collect_item, parent, false))
    }

    override fun onBindViewHolder(holder: CollectHolder, position: Int) {
        // With no listener set, the inflated row keeps its layout defaults.
        bindViewListener?.bindView(data, position, holder)
    }
}
