/*
 * ViewPager adapter that shows one report per page. Each page is inflated, its views are gathered
 * into a Holder, and the listener binds them from the shared data list. setData inserts a batch at
 * a given index. Because getItemPosition returns POSITION_NONE, each notifyDataSetChanged makes
 * the pager rebuild its pages. setPrimaryItem records the page being shown, which getCurrentView
 * exposes.
 */
package com.zalrevio.mobileplatform.report.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.siyamed.shapeimageview.RoundedImageView
import com.zalrevio.mobileplatform.report.entity.ReportBean
import com.zalrevio.util.ListUtil
import com.zalrevio.weizhushou.R

class ReportDetailPageAdapter(val context: Context) : PagerAdapter() {

    private var binderViewListener: BinderViewListener? = null
    val data: ArrayList<ReportBean> = ArrayList()

    /**
     * The last object passed to setPrimaryItem; it is null before the first call or when that
     * object is not a View.
     */
    private var currentView: View? = null

    fun getCurrentView(): View? {
        return currentView
    }

    class Holder {
        var avatarView: RoundedImageView? = null
        var nameView: TextView? = null
        var timeView: TextView? = null
        var contentView: TextView? = null
        var imgGridView: RecyclerView? = null
    }

    interface BinderViewListener {
        fun onBinderView(holder: Holder, position: Int, data: ArrayList<ReportBean>)
    }

    fun setBinderViewListener(listener: BinderViewListener) {
        binderViewListener = listener
    }

    /**
     * Each page's key object is the inflated view that instantiateItem returns.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        currentView = obj as? View
    }

    fun setData(arg: ArrayList<ReportBean>?, position: Int) {
        if (arg != null && !ListUtil.isEmpty(arg)) {
            // The index must lie in 0..size: with 5 items, 0 prepends and 5 appends, while 6 or -1
            // is ignored without an error.
            if (position <= data.size && position >= 0) {
                data.addAll(position, arg)
            }
        }
        // The adapter notifies even when nothing was added, which still rebuilds every page.
        notifyDataSetChanged()
    }

    override fun getCount() = data.size

    /**
     * POSITION_NONE marks every existing page as stale, so inserting reports before the current
     * page rebinds all pages at their new positions.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.view_report_detail_page_item, container, false)

        val holder = Holder()
        holder.avatarView = view.findViewById(R.id.avatarView)
        holder.nameView = view.findViewById(R.id.nameView)
        holder.timeView = view.findViewById(R.id.timeView)
        holder.contentView = view.findViewById(R.id.contentView)
        holder.imgGridView = view.findViewById(R.id.imgGridView)
        // The listener binds the views before the page is attached to the container.
        binderViewListener?.also { it.onBinderView(holder, position, data) }
        container.addView(view)
        return view
    }


    /**
     * The key object is the page view, so removing it from the pager discards that page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View)
    }
}
