/*
 * Binds workbench grid items to views. A category header shows the group title, and app cells show
 * an icon and a name whose source depends on the group type set through setClassify. setClassify
 * must run before any binding, because wbBean is lateinit and convert reads it for every item. The
 * init block maps item types to layouts: four types share the app-cell layout, and CATEGORY uses
 * its own. H5, native and more cells also dim while pressed.
 */
package com.zalrevio.mobileplatform.workbench.adapter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zalrevio.common.entity.OnlineBean
import com.zalrevio.mobileplatform.quick.adapter.DraggableGridAdapter
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean
import com.zalrevio.mobileplatform.workbench.entity.CardBean
import com.zalrevio.mobileplatform.workbench.entity.GridBean
import com.zalrevio.mobileplatform.workbench.entity.GridType
import com.zalrevio.mobileplatform.workbench.entity.WBBean
import com.zalrevio.mobileplatform.workbench.entity.WBType
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import com.zalrevio.weizhushou.R

class WorkbenchGridAdapter : BaseMultiItemQuickAdapter<GridBean, BaseViewHolder>(null) {
    /**
     * Group whose type decides how each item is bound; reading it before setClassify throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var wbBean: WBBean

    init {
        addItemType(GridType.H5_APP.value(), R.layout.view_micro_app_list)
        addItemType(GridType.NATIVE_APP.value(), R.layout.view_micro_app_list)
        addItemType(GridType.OFFLINE_APP.value(), R.layout.view_micro_app_list)
        addItemType(GridType.MORE.value(), R.layout.view_micro_app_list)
        addItemType(GridType.CATEGORY.value(), R.layout.view_micro_app_grid_category)
    }

    fun setClassify(wbBean: WBBean) {
        this.wbBean = wbBean
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun convert(holder: BaseViewHolder, item: GridBean) {
        // Header row: an OFTEN group shows a fixed string resource, and any other group shows its
        // own name.
        if (holder.itemViewType == GridType.CATEGORY.value()) {//分类
            if (wbBean.type == WBType.OFTEN.value()) {
                holder.setText(com.hyphenate.easeui.R.id.name, R.string.often_use)
            } else {
                holder.setText(com.hyphenate.easeui.R.id.name, wbBean.groupName)
            }
        } else {
            val wbt = wbBean.type
            // For the often-used group, a MORE item gets a fixed icon and label. An H5 item is
            // filled only when it wraps a QuickEntryBean whose viewType is REAL_DATA; otherwise
            // nothing is set.
            if (wbt == WBType.OFTEN.value()) {//常用
                if (item.type == GridType.MORE.value()) {//更多
                    holder.getView<ImageView>(R.id.app_icon).setImageResource(R.drawable.micro_app_more_often_use)
                    holder.setText(R.id.app_name, R.string.mic_app_more)
                } else if (item.type == GridType.H5_APP.value() && item.data is QuickEntryBean) {//图文类型 默认H5
                    if ((item.data as QuickEntryBean).viewType == DraggableGridAdapter.ItemType.REAL_DATA.value()) {
                        val bean = item.data as QuickEntryBean
                        loadImg(holder.getView(R.id.app_icon), bean.iconUrl, false)
                        holder.setText(R.id.app_name, bean.moduleName)
                    }
                }
            } else if (wbt == WBType.GRID.value()) {//九宫格
                if ((item.type == GridType.NATIVE_APP.value() ||
                                item.type == GridType.H5_APP.value() ||
                                item.type == GridType.OFFLINE_APP.value()) && item.data is OnlineBean) {
                    val bean = item.data as OnlineBean
                    loadImg(holder.getView(R.id.app_icon), bean.appIconUrl, false)
                    holder.setText(R.id.app_name, bean.appName)
                }
            } else if (wbt == WBType.CARD_GRID.value() && item.type == GridType.H5_APP.value() && item.data is CardBean) {//卡片类型 默认H5
                val bean = item.data as CardBean
                loadImg(holder.getView(R.id.app_icon), bean.picUrl, false)
                holder.setText(R.id.app_name, bean.picTitle)
            }
        }

        // Press feedback: the icon and name drop to half opacity on ACTION_DOWN and return to full
        // on any other action, such as move, up or cancel. Offline and category items get no
        // listener here.
        if (item.type == GridType.H5_APP.value() || item.type == GridType.NATIVE_APP.value() || item.type == GridType.MORE.value()) {
            holder.itemView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    holder.getView<ImageView>(R.id.app_icon).alpha = 0.5f
                    holder.getView<TextView>(R.id.app_name).alpha = 0.5f
                } else {
                    holder.getView<ImageView>(R.id.app_icon).alpha = 1f
                    holder.getView<TextView>(R.id.app_name).alpha = 1f
                }
                // Returning false leaves the event unconsumed, so the item view's own click
                // handling still runs.
                false
            }
        }
    }

    /**
     * Each caller passes isGray as false and keeps both placeholders at the default drawable; the
     * 0f argument goes to MyAppUtil.displayImageView unchanged.
     */
    private fun loadImg(imageView: ImageView, iconUrl: String, isGray: Boolean, showImageOnLoading: Int = R.drawable.img_placeholder_10, showImageForEmpty: Int = R.drawable.img_placeholder_10) {
        MyAppUtil.displayImageView(showImageOnLoading, showImageForEmpty,
                imageView, iconUrl, 0f, isGray)
    }
}
