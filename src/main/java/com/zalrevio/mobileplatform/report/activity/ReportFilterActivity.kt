/*
 * Runs a work-report filter screen where the user picks people and a date range, then opens
 * ReportFilterResultActivity with that filter. Picked people sit in a grid whose last cell is a
 * placeholder item carrying addId as its user id. Tapping the placeholder copies the grid's people
 * into CHHelper and opens its chooser. Tapping a person removes them from both the grid and
 * CHHelper. chListener syncs the other way: onFinish rebuilds the grid from CHHelper's selection,
 * and onCancel resets CHHelper to match the grid. Two DatePickers write "year-month-day" strings
 * into filterBean, which confirm validates, fills with CHHelper's user ids and sends on.
 */
package com.zalrevio.mobileplatform.report.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.LogUtil
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.contact.entity.CHListener
import com.zalrevio.mobileplatform.contact.entity.CHParam
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE
import com.zalrevio.mobileplatform.contact.entity.SubContact
import com.zalrevio.mobileplatform.contact.entity.TypeContact
import com.zalrevio.mobileplatform.report.adapter.FilterAdapterNew
import com.zalrevio.mobileplatform.report.entity.FilterBean
import com.zalrevio.mobileplatform.report.entity.ListType
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.pickview.DatePicker
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R

import java.util.ArrayList
import java.util.Calendar

import org.apache.cordova.MContact.CHHelper

class ReportFilterActivity : SoftBaseActivity() {

    private val TAG = "ReportFilterActivity"

    /**
     * Upper bound on chosen people, used both as chParam.max and in the limit tip text.
     */
    private val CHOOSE_PERSON_LIMIT_COUNT = 100
    /**
     * User id marking the placeholder "add" cell; it is compared case-insensitively and skipped
     * whenever grid items are copied into CHHelper.
     */
    private val addId = "jump_to_choose_person"
    /**
     * Grid span count, computed in initData from the screen width.
     */
    private var columnCount = 0

    private lateinit var chParam: CHParam
    private lateinit var adapter: FilterAdapterNew
    private lateinit var startDatePicker: DatePicker
    private lateinit var endDatePicker: DatePicker
    private lateinit var filterBean: FilterBean


    /**
     * initData must run before initView, because initView reads columnCount and its listeners use
     * filterBean and CHHelper.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_report_filter)
        initData()
        initView()
    }

    override fun handleMessage(msg: Message) {

    }

    private fun initData() {
        // Number of 70dp cells that fit across the screen, rounded down; e.g. 1080px wide at 3x
        // density is 1080 / 210 = 5.14, so 5 columns.
        columnCount = Math.floor((DensityUtils.screenWidth / DensityUtils.dip2px(70f)).toDouble()).toInt()
        chParam = CHHelper.createCHParam(CH_TYPE.FILTER_WORK_REPORT)
        chParam.max = CHOOSE_PERSON_LIMIT_COUNT
        chParam.limitTip = getString(R.string.wr_filter_person_limit_tip, CHOOSE_PERSON_LIMIT_COUNT)
        // releaseSource runs before init, so CHHelper is set up again with this screen's param and
        // chListener each time the activity is created.
        CHHelper.releaseSource()
        CHHelper.init(this, chParam, chListener)

        filterBean = FilterBean()
        // Marks the filter as a search-type list request for the result screen.
        filterBean.type = ListType.SEARCH.value()
    }

    private fun initView() {
        setLeftLableText(R.string.wr_filter)
        setLeftLabelVisibility(View.VISIBLE)
        val chooseTip = findViewById<TextView>(R.id.chooseTip)
        chooseTip.text = Html.fromHtml(getString(R.string.wr_choose_person_tip))
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        val layoutManager = GridLayoutManager(this, columnCount)
        recyclerView.layoutManager = layoutManager
        adapter = FilterAdapterNew()
        // Seeds the grid with only the placeholder so the add cell shows before anyone is picked.
        run {
            val subContact = SubContact()
            subContact.wzsUserId = addId
            adapter.data.add(subContact)
        }
        recyclerView.adapter=adapter
        adapter.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val item: SubContact? = this@ReportFilterActivity.adapter.getItem(position)
                // On the placeholder, every real person in the grid is handed to CHHelper first,
                // so the chooser opens with the current picks.
                if (addId.equals(item?.wzsUserId, true)){
                    for (contact in this@ReportFilterActivity.adapter.data) {
                        if (!contact.wzsUserId.equals(addId, true)) {
                            CHHelper.addChoose(contact)
                        }
                    }
                    CHHelper.jumpToChoose()
                } else {
                    // A person's cell is removed from the adapter and from CHHelper's selection,
                    // keeping both lists in step.
                    this@ReportFilterActivity.adapter.remove(position)
                    this@ReportFilterActivity.adapter.notifyDataSetChanged()
                    CHHelper.removeChoose(item)
                }

            }
        })
        initStartDatePicker()
        initEndDatePicker()
        findViewById<RelativeLayout>(R.id.startTimeLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(!startDatePicker.isShowing){
                    startDatePicker.show()
                }
            }
        })
        findViewById<RelativeLayout>(R.id.endTimeLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(!endDatePicker.isShowing){
                    endDatePicker.show()
                }
            }
        })
        findViewById<Button>(R.id.cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        ThemeUtils.getInstance().setButton(findViewById<Button>(R.id.confirm))
        findViewById<Button>(R.id.confirm).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Dates must be given both or neither; when both are set, a start string that
                // compares greater than the end string is rejected, and every failed check returns
                // before the bean is touched.
                if (!filterBean.startTime.isNullOrBlank() && filterBean.endTime.isNullOrBlank()) {
                    ToastUtil.showToastDefault(this@ReportFilterActivity, R.string.wr_filter_time_error_tip1)
                    return
                } else if (filterBean.startTime.isNullOrBlank() && !filterBean.endTime.isNullOrBlank()) {
                    ToastUtil.showToastDefault(this@ReportFilterActivity, R.string.wr_filter_time_error_tip2)
                    return
                } else if (!filterBean.startTime.isNullOrBlank() && !filterBean.endTime.isNullOrBlank()
                        && filterBean.startTime.compareTo(filterBean.endTime) > 0) {
                    //判断结束时间是否大于开始时间
                    ToastUtil.showToastDefault(this@ReportFilterActivity, R.string.wr_filter_time_error_tip3)
                    return
                }
                // users is rebuilt from CHHelper's selection on each confirm, so pressing confirm
                // again does not pile up ids.
                filterBean.users.clear()
                for (i in 0 until CHHelper.getContact().size) {
                    filterBean.users.add(CHHelper.getContact()[i].wzsUserId)
                }
                val intent = Intent(this@ReportFilterActivity, ReportFilterResultActivity::class.java)
                // Sent as a parcelable under "filterBean", the key ReportFilterResultActivity
                // reads back.
                intent.putExtra("filterBean", filterBean)
                startActivity(intent)
            }
        })
    }

    /**
     * The picker allows dates from day 1 of the month three months back up to today; Calendar
     * months are zero-based, so the + 1 turns them into 1 to 12.
     */
    private fun initStartDatePicker(){
        startDatePicker = DatePicker(this)
        startDatePicker.setResetWhileWheel(false)  //禁止默认滑动偏移值
        //设置范围 (可以不设置 那就是使用默认)
        val calendar = Calendar.getInstance()
        // Calendar.add carries into the year, e.g. going back 3 from month 2 lands in month 11 of
        // the previous year.
        calendar.add(Calendar.MONTH,-3)

        startDatePicker.setRangeStart(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 1)//开始时间
        val calendar1 = Calendar.getInstance()
        startDatePicker.setRangeEnd(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH) + 1, calendar1.get(Calendar.DAY_OF_MONTH))//结束时间
        startDatePicker.setTopLineColor(ContextCompat.getColor(this, R.color.default_divider))   //顶部横线的颜色
        startDatePicker.setLabelTextColor(ContextCompat.getColor(this, R.color.bg_dark)) //labels的颜色
        startDatePicker.setDividerColor(ThemeUtils.sPrimaryColor)
        startDatePicker.setOnDatePickListener(object : DatePicker.OnYearMonthDayPickListener() {
            override fun onDatePicked(requestCode: Int, year: String, month: String, day: String) {
                LogUtil.i(TAG, "year=$year,month=$month,day=$day")
                // The label and filterBean get the same string, which confirm's checks compare.
                findViewById<TextView>(R.id.startTimeLabel).text = "$year-$month-$day"
                filterBean.startTime = "$year-$month-$day"
            }
        })
    }

    /**
     * Same range and styling as the start picker; only the label and the filterBean field it
     * writes differ.
     */
    private fun initEndDatePicker(){
        endDatePicker = DatePicker(this)
        endDatePicker.setResetWhileWheel(false)  //禁止默认滑动偏移值
        //设置范围 (可以不设置 那就是使用默认)
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MONTH,-3)

        endDatePicker.setRangeStart(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 1)//开始时间
        val calendar1 = Calendar.getInstance()
        endDatePicker.setRangeEnd(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH) + 1, calendar1.get(Calendar.DAY_OF_MONTH))//结束时间
        endDatePicker.setTopLineColor(ContextCompat.getColor(this, R.color.default_divider))   //顶部横线的颜色
        endDatePicker.setLabelTextColor(ContextCompat.getColor(this, R.color.bg_dark)) //labels的颜色
        endDatePicker.setDividerColor(ThemeUtils.sPrimaryColor)
        endDatePicker.setOnDatePickListener(object : DatePicker.OnYearMonthDayPickListener() {
            override fun onDatePicked(requestCode: Int, year: String, month: String, day: String) {
                LogUtil.i(TAG, "year=$year,month=$month,day=$day")
                findViewById<TextView>(R.id.endTimeLabel).text = "$year-$month-$day"
                filterBean.endTime = "$year-$month-$day"
            }
        })
    }

    /**
     * Callbacks from CHHelper's chooser that keep the grid and CHHelper's selection in step.
     */
    private val chListener = object : CHListener {
        override fun onSelect(typeContact: TypeContact): Boolean {
            // Always returns false for every selection.
            return false
        }

        override fun onCancel() {
            // Cancelling resets CHHelper's selection to the people shown in the grid.
            CHHelper.getContact().clear()
            for (contact in adapter.data) {
                if (!contact.wzsUserId.equals(addId, true)) {
                    CHHelper.addChoose(contact)
                }
            }
        }

        override fun onFinish() {
            // Copies CHHelper's selection into a new list, then appends the placeholder so the add
            // cell stays last in the grid.
            val datas = ArrayList<SubContact>()
            datas.addAll(CHHelper.getContact())
            val subContact = SubContact()
            subContact.wzsUserId = addId
            datas.add(subContact)
            adapter.data.clear()
            adapter.setNewData(datas)
        }
    }
}
