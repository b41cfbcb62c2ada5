/*
 * Adapter over a list of image strings that only creates item views and leaves all binding to a
 * listener. The listener receives the holder, the position and the adapter's own data list.
 * setData replaces the contents and refreshes the list. The secondary constructor seeds the list
 * without a refresh, since nothing is bound yet.
 */
package com.zalrevio.mobileplatform.report.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.github.siyamed.shapeimageview.RoundedImageView
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.weizhushou.R

class ImgGridAdapter(val context: Context?) : RecyclerView.Adapter<ImgGridAdapter.Holder>() {

    /**
     * The same list object is passed to the listener, so a change made through it shows on screen
     * only after a notify call.
     */
    val data: ArrayList<String> = ArrayList()
    /**
     * A non-null context is needed before any view is created; if it is null, the !! in
     * onCreateViewHolder throws.
     */
    private var inflater: LayoutInflater? = context?.let { LayoutInflater.from(it) }

    private var binderViewListener: ImgGridAdapter.BinderViewListener? = null

    interface BinderViewListener {
        fun onBinderView(holder: Holder, position: Int, data: ArrayList<String>)
    }

    fun setData(myData: ArrayList<String>?) {
        // A null argument leaves the current items and the display unchanged, while an empty list
        // clears them.
        if (myData != null) {
            data.clear()
            data.addAll(myData)
            notifyDataSetChanged()
        }
    }

    constructor(context: Context?, argData: ArrayList<String>) : this(context) {
        data.clear()
        data.addAll(argData)
    }

    fun setBinderViewListener(listener: ImgGridAdapter.BinderViewListener) {
        binderViewListener = listener
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater?.inflate(R.layout.view_wr_img_item, parent, false)!!)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // With no listener set, rows are inflated but stay unbound.
        binderViewListener?.also { it.onBinderView(holder, position, data) }
    }

    /**
     * The id equals the position, so ids follow positions rather than particular images.
     */
    override fun getItemId(position: Int) = position.toLong()


    class Holder(item: View) : RecyclerView.ViewHolder(item) {
        var img: RoundedImageView? = null
        var delete: ImageView? = null


        init {
            img = item.findViewById(R.id.img)
            delete = item.findViewById(R.id.delete)
            // The delete icon is set once when the holder is created, not on each bind.
            delete?.setImageDrawable(
                ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_img_del)
            )
        }
    }
}
