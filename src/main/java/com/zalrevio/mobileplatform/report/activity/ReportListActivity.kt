/*
 * Shows a two-page list of work reports: a ViewPager holds one list fragment for received reports
 * and one for sent reports, with a tab indicator above it. onCreateView sets the layout, resolves
 * the title, then builds the toolbar, the fragments, the pager and the indicator in that order.
 * That order matters because the pager adapter, the page listener and the indicator all read the
 * shared fragments list. The toolbar's right button opens the report-writing screen and the filter
 * text opens the filter screen. Selecting a page, by swipe or tab tap, tells that page's fragment
 * it was selected.
 */
package com.zalrevio.mobileplatform.report.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.base.SimplePageChangeListener
import com.zalrevio.mobileplatform.fragment.BaseFragment
import com.zalrevio.mobileplatform.report.adapter.ReportPageAdapter
import com.zalrevio.mobileplatform.report.entity.FilterBean
import com.zalrevio.mobileplatform.report.entity.ListType
import com.zalrevio.mobileplatform.report.fragment.ReportListFragment
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.weizhushou.R

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

/**
 * 工作汇报列表
 *
 */
class ReportListActivity : SoftBaseActivity() {

    /**
     * Title shown on the toolbar's left label; set by initData before initView reads it.
     */
    private var titleName: String? = null
    /**
     * Page fragments in tab order: index 0 is received, index 1 is sent. Assigned in
     * initFragments, so it must run before initPager or initIndicator touch it.
     */
    private lateinit var fragments: ArrayList<BaseFragment>
    private lateinit var pageAdapter: ReportPageAdapter

    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_report_list)
        // initData must run first so that initView has a title to put on the toolbar.
        initData()
        initView()
    }

    override fun handleMessage(msg: Message?) {
    }

    private fun initData() {
        // A stored custom app name wins; an absent key yields the empty default, which the blank
        // check below replaces.
        titleName = SpfUtil.getValue("work_report_app_name", "") as String
        if (titleName.isNullOrBlank()) {
            titleName = getString(R.string.wr_work_report)
        }
    }

    private fun initView() {
        setLeftLableText(titleName)
        setLeftLabelVisibility(View.VISIBLE)
        setDividerVisibility(View.VISIBLE)
        setRightTwoVisibility(View.VISIBLE)
        setRightTwoTextColor(ThemeUtils.sPrimaryColor)
        setRightTwoContent(R.string.wr_write_report)
        // Width wraps the text while height is fixed at 20dp, converted to pixels for the current
        // screen density.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(20f))
        layoutParams.rightMargin = DensityUtils.dip2px(12f)
        setRightTwoLayoutParams(layoutParams)
        setRightTwoLayoutClickListener(View.OnClickListener {
            val intent = Intent(this, WriteReportActivity::class.java)
            startActivity(intent)
        })

        findViewById<TextView>(R.id.filter).setOnClickListener {
            // Records a count event for the filter tap before opening the filter screen.
            AnalysisUtil.eventTriggered("20000_09_06", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
            val intent = Intent(this, ReportFilterActivity::class.java)
            startActivity(intent)
        }

        initFragments()
        initPager()
    }

    private fun initFragments() {
        val context = this
        // Both pages use the same fragment class; only the filter bean in their arguments tells
        // them apart.
        val receivePage = Fragment.instantiate(context, ReportListFragment::class.java.name) as ReportListFragment
        val receiveBundle = Bundle()
        // The fragment reads its list type from the "filterBean" argument, here the received
        // value.
        receiveBundle.putParcelable("filterBean", FilterBean().apply { type = ListType.RECEIVED.value() })
        receivePage.arguments = receiveBundle

        val sendAuthorizePage = Fragment.instantiate(context, ReportListFragment::class.java.name) as ReportListFragment
        val sendAuthorizBundle = Bundle()
        sendAuthorizBundle.putParcelable("filterBean", FilterBean().apply { type = ListType.SEND.value() })
        sendAuthorizePage.arguments = sendAuthorizBundle

        // List order fixes tab order and must match the titles chosen by index in getTitleView.
        fragments = arrayListOf(receivePage, sendAuthorizePage)
    }

    private fun onTabSelected(position: Int) {
        // The position from the ViewPager indexes straight into fragments, so both must keep the
        // same order and size.
        fragments[position].onFragmentSelected()
    }

    private fun initPager() {
        pageAdapter = ReportPageAdapter(fragments, supportFragmentManager)

        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : SimplePageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The base listener runs first, then the selected page's fragment is told it is
                // now visible.
                super.onPageSelected(position)
                this@ReportListActivity.onTabSelected(position)
            }
        })
        findViewById<ViewPager>(R.id.pager).adapter = pageAdapter
        // With two pages the limit is 2, so both fragments stay alive when the user switches tabs
        // instead of being rebuilt.
        findViewById<ViewPager>(R.id.pager).offscreenPageLimit = fragments.size

        initIndicator()
    }

    private fun initIndicator() {
        val commonNavigator = CommonNavigator(this)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                // Tab count follows the fragment list, so adding a page also needs a title case
                // below.
                return fragments.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val colorTransitionPagerTitleView = ColorTransitionPagerTitleView(context)
                // Index 0 is the received tab and 1 the sent tab; any other index gets an empty
                // title.
                when (index) {
                    0 -> {
                        colorTransitionPagerTitleView.text = getString(R.string.wr_work_receive)
                    }
                    1 -> {
                        colorTransitionPagerTitleView.text = getString(R.string.wr_work_send)
                    }
                    else -> {
                        colorTransitionPagerTitleView.text = ""
                    }
                }
                colorTransitionPagerTitleView.textSize = 16f
                colorTransitionPagerTitleView.normalColor = Color.parseColor("#212121")

                // Titles fade from the fixed dark grey to the theme primary color as their page
                // becomes selected.
                colorTransitionPagerTitleView.selectedColor = ThemeUtils.sPrimaryColor
                colorTransitionPagerTitleView.setOnClickListener {
                    // Tapping a title switches the pager, which then fires onPageSelected like a
                    // swipe does.
                    findViewById<ViewPager>(R.id.pager).currentItem = index
                }
                return colorTransitionPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
                // A 1.3dp line height converted to pixels, then to Float because the indicator
                // takes a float.
                indicator.lineHeight = DensityUtils.dip2px(1.3f).toFloat()
                indicator.setColors(ThemeUtils.sPrimaryColor)
                return indicator
            }
        }

        findViewById<MagicIndicator>(R.id.indicator).navigator = commonNavigator

        val linearLayout = commonNavigator.titleContainer // 得到CommonNavigator的titleContainer
        // Turns off the container's dividers so only the line indicator separates the tabs.
        linearLayout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
        // Binding runs after the navigator is set so the indicator follows pager scrolls and
        // selection.
        ViewPagerHelper.bind(findViewById<MagicIndicator>(R.id.indicator), findViewById<ViewPager>(R.id.pager))
    }
}
