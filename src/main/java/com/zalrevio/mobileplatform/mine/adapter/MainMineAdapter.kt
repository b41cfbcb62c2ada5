/*
 * Binds the two row kinds of the "mine" list: one profile header and menu rows. convert branches
 * on the holder's view type, and init maps each type to a layout. Any type other than HEAD falls
 * into the menu branch. The header shows the avatar or a letter-style fallback, a gender icon
 * beside the name, and the tenant name from preferences. For the settings and feedback rows,
 * red-dot checks run on a background thread and post back through the activity. The dot's tag is
 * used to drop results meant for an item the row no longer shows.
 */
package com.zalrevio.mobileplatform.mine.adapter

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.view.View

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hyphenate.easeui.utils.PinYinUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.contact.net.ContactManager
import com.zalrevio.mobileplatform.mine.RedDotUtil
import com.zalrevio.mobileplatform.mine.entity.HeaderItem
import com.zalrevio.mobileplatform.mine.entity.MineItemType
import com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil
import com.zalrevio.util.DrawableUtil
import com.zalrevio.util.ViewUtil
import com.zalrevio.weizhushou.R

/**
 * activity may be null or finishing; the dot threads then skip the UI update.
 */
class MainMineAdapter(var activity: Activity?) : BaseMultiItemQuickAdapter<HeaderItem, BaseViewHolder>(null) {
    override fun convert(holder: BaseViewHolder, item: HeaderItem) {
        if (holder.itemViewType == MineItemType.HEAD.value()) {
            // 用户信息
            if (!TextUtils.isEmpty(item.imgPath)) {
                val view = holder.getView<View>(R.id.icon)
                // Clears any letter background left by an earlier bind of this recycled view
                // before the picture loads.
                ViewUtil.setBackground(view, null)
                val headView = holder.getView<ImageView>(R.id.icon)
                ContactManager.showThumbnail(item.imgPath, headView, R.drawable.avatar_net_default)
            } else {
                val view = holder.getView<View>(R.id.icon)
                // With no image path, the background comes from the full pinyin of the title, and
                // the default avatar is drawn over it.
                ViewUtil.setBackground(view,
                    DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(item.title)))
                val headView = holder.getView<ImageView>(R.id.icon)
                headView.setImageResource(R.drawable.avatar_default)
            }

            // 性别
            var genderDrawable: Drawable? = null
            // -1 means no icon: sex 0 picks the male icon, 1 the female one, and any other value
            // leaves the name without one.
            var id = -1
            if (item.sex == 0) {
                id = R.drawable.icon_about_me_male_blue
            } else if (item.sex == 1) {
                id = R.drawable.icon_about_me_female_yellow
            }
            if (id != -1) {
                genderDrawable = ContextCompat.getDrawable(context, id)
                if (genderDrawable != null) {
                    // setCompoundDrawables draws nothing for a drawable without bounds, so they
                    // are set to its intrinsic size.
                    genderDrawable.setBounds(0, 0, genderDrawable.intrinsicWidth, genderDrawable.intrinsicHeight)
                }
            }
            val nameIcon = holder.getView<TextView>(R.id.name)
            nameIcon.setText(item.title)
            // Passing null when no gender applies also clears an icon left from a previous bind.
            nameIcon.setCompoundDrawables(null, null, genderDrawable, null)
            val tenantName = SpfUtil.getValue("tenant_name", "") as String
            holder.setText(R.id.tenant_name, tenantName)
        } else {
            // 菜单列表
            holder.setImageResource(R.id.icon, item.imgSrcId)
            holder.setText(R.id.label, item.titleSrcId)
            // Hides the divider on the last row; with five items, only position 4 loses it. The
            // header counts in data too.
            holder.getView<View>(R.id.divider).visibility =
                if (holder.layoutPosition == data.size - 1) View.GONE else View.VISIBLE
            val dot = holder.getView<ImageView>(R.id.redDot)
            // Reset first so a recycled row never keeps a dot from its previous item; the tag
            // marks which item this bind is for.
            dot.visibility = View.GONE
            dot.tag = item

            // 设置、反馈的红点及项目名
            when (item.titleSrcId) {
                R.string.mine_settings -> Thread {
                    // The open-protect dot alone is enough; otherwise either the new-version or
                    // the HMS check shows it.
                    val show =
                        if (!RedDotUtil.getInstance().isShowOpenProtectDot()) {
                            RedDotUtil.getInstance().isNeedShowNewVersionDot() || RedDotUtil.getInstance().isShowHMSDot()
                        } else true
                    val activity = this.activity
                    if (activity == null || activity.isFinishing()) return@Thread
                    activity.runOnUiThread {
                        val redDot = holder.getView<ImageView>(R.id.redDot)
                        // The holder may have been rebound to another item while the thread ran; a
                        // changed tag discards this result.
                        if (redDot.tag !== item) return@runOnUiThread
                        redDot.setVisibility(if (show) View.VISIBLE else View.GONE)
                    }
                }.start()
                R.string.mine_feedback -> Thread {
                    val show: Boolean = RedDotUtil.getInstance().isShowTuCaoDot()
                    val activity = this.activity
                    if (activity == null || activity.isFinishing()) return@Thread
                    activity.runOnUiThread {
                        val redDot = holder.getView<ImageView>(R.id.redDot)
                        if (redDot.tag !== item) return@runOnUiThread
                        redDot.setVisibility(if (show) View.VISIBLE else View.GONE)
                    }
                }.start()
                R.string.mine_my_project -> holder.setText(R.id.right_label, MSuperAppUtil.getProjectName())
                else -> holder.getView<ImageView>(R.id.redDot).visibility = View.GONE
            }
        }
    }

    init {
        addItemType(MineItemType.HEAD.value(), R.layout.view_mine_basic_info_item)
        addItemType(MineItemType.MENU.value(), R.layout.view_mine_menu_item)
    }
}
