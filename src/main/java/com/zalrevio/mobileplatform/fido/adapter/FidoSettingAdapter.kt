/*
 * A RecyclerView adapter that inflates one row layout per FidoSetting and hands all binding to an
 * outside BinderViewListener, so the adapter never writes into the row views itself. Callers fill
 * the rows through setData and must register a listener for rows to show any content. Holder looks
 * up the label, icon and divider views once, when the row is created.
 */
package com.zalrevio.mobileplatform.fido.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrevio.mobileplatform.fido.entity.FidoSetting
import com.zalrevio.weizhushou.R

class FidoSettingAdapter(val context: Context?) : RecyclerView.Adapter<FidoSettingAdapter.Holder>() {
    /**
     * This is null when the context is null, and Holder then fails on its !! check, so a non-null
     * context is needed before any row is created.
     */
    private var inflater = context?.let { LayoutInflater.from(it) }
    val data: ArrayList<FidoSetting> = ArrayList()

    private var binderViewListener: BinderViewListener? = null

    interface BinderViewListener {
        fun onBinderView(holder: Holder, position: Int, data: ArrayList<FidoSetting>)
    }
    /**
     * 设置数据，并刷新适配器
     * @param myData 数据
     */
    fun setData(myData: ArrayList<FidoSetting>?) {
        // Replaces the current rows with the given ones. A null list keeps
        // the current rows but still refreshes.
        if (myData != null) {
            // The rows are copied into the adapter's own list, so later changes to the caller's
            // list do not reach the adapter.
            data.clear()
            data.addAll(myData)
        }
        notifyDataSetChanged()
    }

    /**
     * 设置binderViewListener
     * @param listener Holder 绑定监听器
     */
    fun setBinderViewListener(listener: BinderViewListener) {
        this.binderViewListener = listener
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater?.inflate(R.layout.view_fido_setting_item, parent, false))
    }

    /**
     * With no listener set, a recycled holder keeps whatever an earlier binding left in its views.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        binderViewListener?.onBinderView(
                holder, position, data)
    }

    /**
     * Ids equal positions, so an item's id changes when rows are inserted or removed before it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class Holder(item: View?) : RecyclerView.ViewHolder(item!!) {
        var leftLabel = item!!.findViewById<TextView>(R.id.leftLabel)
        var rightLabel = item!!.findViewById<TextView>(R.id.rightLabel)
        var expandIcon = item!!.findViewById<ImageView>(R.id.expandIcon)
        var topDivider = item!!.findViewById<View>(R.id.topDivider)
        var bottomDivider = item!!.findViewById<View>(R.id.bottomDivider)
    }
}
