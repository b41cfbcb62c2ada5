/*
 * Binds rows of a contact picker that show an avatar and a name. A row whose wzsUserId matches the
 * marker id, ignoring case, is drawn as an add button with an empty name. Other rows show either a
 * person's avatar, with a name-based fallback background, or an organization icon.
 */
package com.zalrevio.mobileplatform.report.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hyphenate.easeui.utils.PinYinUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.mobileplatform.base.RvAdapter
import com.zalrevio.mobileplatform.contact.entity.SubContact
import com.zalrevio.mobileplatform.contact.net.ContactManager
import com.zalrevio.util.DrawableUtil
import com.zalrevio.util.ViewUtil
import com.zalrevio.weizhushou.R

class FilterAdapterNew : RvAdapter<SubContact>(R.layout.view_wr_filter_person_item) {
    /**
     * Marker id for the add-button entry. A contact with this wzsUserId is shown as the add icon,
     * not as a person.
     */
    private val addId = "jump_to_choose_person"
    override fun convert(holder: BaseViewHolder, subContact: SubContact) {
        if (addId.equals(subContact.wzsUserId, ignoreCase = true)) {
            val imageView = holder.getView<ImageView>(R.id.avatar)
            // Rows are recycled, so the background is cleared explicitly; otherwise a previous
            // row's fallback background would remain.
            ViewUtil.setBackground(imageView, null)
            ContactManager.showThumbnail("", imageView, R.drawable.icon_round_add)
            holder.setText(R.id.name, "")
        } else {
            val imageView = holder.getView<ImageView>(R.id.avatar)
            if (subContact.isPerson) {
                // A person without an avatar gets a round background built from the full pinyin of
                // the name, with the default avatar image drawn over it.
                if (StringUtils.isNull(subContact.avatar)) {
                    ViewUtil.setBackground(imageView,
                        DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(subContact.name)))
                    imageView.setImageResource(R.drawable.avatar_default)
                } else {
                    ViewUtil.setBackground(imageView, null)
                    ContactManager.showThumbnail(subContact.avatar, imageView, R.drawable.avatar_net_default)
                }
            } else {
                // Non-person entries load their avatar with the organization icon as the default
                // resource.
                ViewUtil.setBackground(imageView, null)
                ContactManager.showThumbnail(subContact.avatar, imageView, R.drawable.icon_organization)
            }
            holder.setText(R.id.name, subContact.name)
        }
    }
}
