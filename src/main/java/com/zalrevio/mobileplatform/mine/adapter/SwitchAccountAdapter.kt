/*
 * Lists MultiUser accounts in a RecyclerView and leaves all row binding to a BinderViewListener,
 * which receives the holder, the position and the whole list. Holder looks up the row's child
 * views once per inflated row so the listener can fill them. Rows are inflated with the
 * LayoutInflater built from the constructor context.
 */
package com.zalrevio.mobileplatform.mine.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrevio.db.entity.MultiUser
import com.zalrevio.weizhushou.R

class SwitchAccountAdapter(context1: Context?) :
        RecyclerView.Adapter<SwitchAccountAdapter.Holder>() {
    private var inflater: LayoutInflater? = null
    val data = ArrayList<MultiUser>()
    private var binderViewListener: BinderViewListener? = null

    val context: Context? = context1

    /**
     * Appends rather than replaces, so passing the same list twice shows each account twice; null
     * only triggers a refresh.
     */
    fun setData(myData: java.util.ArrayList<MultiUser>?){
        if( myData != null ){
            data.addAll(myData)
        }
        notifyDataSetChanged();
    }

    fun setBinderViewListener(listener: BinderViewListener) {
        this.binderViewListener = listener
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // A null context leaves inflater null, so view is null here and Holder's !! throws; the
        // adapter needs a non-null context.
        val view: View? = inflater?.inflate(R.layout.view_switch_account_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // With no listener set, rows stay as inflated, with no data in them.
        if (binderViewListener != null) {
            binderViewListener!!.onBinderView(holder, position, data)
        }
    }

    /**
     * Ids equal positions, so they do not follow an account when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class Holder(item: View?) : RecyclerView.ViewHolder(item!!) {
        /**
         * Nullable because findViewById returns null when the layout lacks that id.
         */
        var avatarView: ImageView?;
        var nameView: TextView?;
        var tenantNameView: TextView?;
        var statusLayout: LinearLayout?;
        var statusDot: ImageView?;
        var statusLabel: TextView?;
        var delete: ImageView?;

        init {
            avatarView = item!!.findViewById(R.id.avatarView)
            nameView = item.findViewById(R.id.nameView)
            tenantNameView = item.findViewById(R.id.tenantNameView)
            statusLayout = item.findViewById(R.id.statusLayout)
            statusDot = item.findViewById(R.id.statusDot)
            statusLabel = item.findViewById(R.id.statusLabel)
            delete = item.findViewById(R.id.delete)
        }
    }

    interface BinderViewListener {
        fun onBinderView(holder: Holder, position: Int, data: ArrayList<MultiUser>)
    }

    init {
        inflater = if(context1 == null) null else LayoutInflater.from(context1)
    }
}
