/*
 * Binds rows of a report list. Each row shows an avatar, a title built from the report time and
 * the name, a formatted send time, and the content or a placeholder. Two tip labels depend on the
 * list type set through setReportType and on fields of the report. Every visual property that
 * changes between branches is set in each branch, because rows are recycled.
 */
package com.zalrevio.mobileplatform.report.adapter

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hyphenate.easeui.utils.PinYinUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.mobileplatform.base.RvAdapter
import com.zalrevio.mobileplatform.contact.net.ContactManager
import com.zalrevio.mobileplatform.report.ReportDateUtil
import com.zalrevio.mobileplatform.report.entity.ListType
import com.zalrevio.mobileplatform.report.entity.ReportBean
import com.zalrevio.util.DrawableUtil
import com.zalrevio.util.ViewUtil
import com.zalrevio.weizhushou.R

class ReportListAdapterNew : RvAdapter<ReportBean>(R.layout.view_report_list_item) {

    /**
     * The default is the received list. convert reads this value for each row, so it should be set
     * before data is bound; rows already shown keep their state until they are rebound.
     */
    private var reportType: Int = ListType.RECEIVED.value()

    fun setReportType(reportType: Int) {
        this.reportType = reportType
    }

    override fun convert(helper: BaseViewHolder, reportBean: ReportBean) {

        val imageView = helper.getView<ImageView>(R.id.avatar)
        // Uses the same avatar rule as the contact picker: a name-based round background with the
        // default image, or the network avatar with a default resource.
        if (StringUtils.isNull(reportBean.avatar)) {
            ViewUtil.setBackground(
                imageView,
                DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(reportBean.name))
            )
            imageView.setImageResource(R.drawable.avatar_default)
        } else {
            ViewUtil.setBackground(imageView, null)
            ContactManager.showThumbnail(reportBean.avatar, imageView, R.drawable.avatar_net_default)
        }

        // The title is reportTime followed by the formatted string that embeds the reporter's
        // name.
        helper.getView<TextView>(R.id.name).text = reportBean.reportTime + context.getString(R.string.wr_who_report, reportBean.name)
        helper.getView<TextView>(R.id.time).text = ReportDateUtil.dateDisplay(context, reportBean.sendTime)

        val timeTip = helper.getView<TextView>(R.id.timeTip)
        // The time tip shows only on the sent list for a report whose isSend is 0; every other
        // combination hides it.
        if (reportType == ListType.SEND.value() && reportBean.isSend == 0) {
            timeTip.visibility = View.VISIBLE
        } else {
            timeTip.visibility = View.GONE
        }

        val content: TextView = helper.getView(R.id.content)
        val contentStr = reportBean.content
        // Null, empty or whitespace-only content, such as "  ", shows the never-reported text,
        // centered and in the not-submitted color.
        if (contentStr == null || contentStr.isBlank()) {
            content.setTextColor(ContextCompat.getColor(context, R.color.wr_not_submit))
            content.gravity = (Gravity.CENTER)
            content.setText(R.string.wr_never_report)
        } else {
            // Color and gravity are reset here too, since a recycled row may still carry the
            // placeholder's styling.
            content.setTextColor(ContextCompat.getColor(context, R.color.wr_content))
            content.gravity = (Gravity.LEFT)
            content.text = reportBean.content
        }

        val notSubmit = helper.getView<TextView>(R.id.notSubmit)
        // The not-submitted tip shows only on the received list with showWriteTip equal to 1;
        // values such as 0 or 2 hide it, and other list types always hide it.
        if (reportType == ListType.RECEIVED.value()) {
            if (reportBean.showWriteTip == 1) {
                notSubmit.visibility = View.VISIBLE
            } else {
                notSubmit.visibility = View.GONE
            }
        } else {
            notSubmit.visibility = View.GONE
        }
    }
}
