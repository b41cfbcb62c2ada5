/*
 * Supplies a four-page pager whose pages each show one guide image. Pages are inflated on demand
 * and held in childViews while attached. instantiateItem tags each root with its position under
 * the imageview id, destroyItem removes it, and getChildView finds a live page by matching that
 * tag.
 */
package com.zalrevio.mobileplatform.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.zalrevio.util.ListUtil
import com.zalrevio.weizhushou.R

class GuidePagerAdapter(val context: Context) : PagerAdapter() {
    private val childViews: ArrayList<View>

    init {
        this.childViews = arrayListOf()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val root = LayoutInflater.from(context).inflate(R.layout.welcome_page_item, container, false)
        // Positions 0 to 2 pick guide1 to guide3; position 3, the last page, keeps the guide4
        // default.
        var resId = R.drawable.guide4
        when (position) {
            0 -> resId = R.drawable.guide1
            1 -> resId = R.drawable.guide2
            2 -> resId = R.drawable.guide3
        }
        (root.findViewById<View>(R.id.imageview) as ImageView).apply {
            setImageResource(resId)
        }
        // getChildView matches on this tag, so it finds only pages that are currently
        // instantiated.
        root.setTag(R.id.imageview, position)
        if (!childViews.contains(root)) {
            childViews.add(root)
        }
        container.addView(root)
        return root
    }

    override fun getCount() = 4

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) { container.removeView(obj as View); childViews.remove(obj) }

    fun getChildView(position: Int): View? {
        // Returns null past the page count or when the page at that position is not currently instantiated.
        return if (position < count) {
            childViews.firstOrNull { it.getTag(R.id.imageview) == position }
        } else null
    }
}
