/*
 * Shows the results of a report filter by reading a FilterBean from the "filterBean" intent extra.
 * It hands the bean to a ReportListFragment as an argument under the same key and shows that
 * fragment in the contendId container.
 */
package com.zalrevio.mobileplatform.report.activity

import android.os.Bundle
import android.os.Message
import android.view.View

import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.report.entity.FilterBean
import com.zalrevio.mobileplatform.report.fragment.ReportListFragment
import com.zalrevio.weizhushou.R

class ReportFilterResultActivity : SoftBaseActivity() {

    private var filterBean: FilterBean? = null
    private lateinit var reportListFragment: ReportListFragment


    override fun onCreateView(savedInstanceState: Bundle?) {
        initData()
        initView()
    }

    override fun handleMessage(msg: Message) {

    }

    private fun initData() {
        val intent = intent
        if (intent != null) {
            filterBean = intent.getParcelableExtra("filterBean")
        }
    }

    private fun initView() {
        setLeftLableText(R.string.wr_filter_result)
        setLeftLabelVisibility(View.VISIBLE)
        // The fragment is added only when the container is empty, so a recreated activity keeps
        // its restored fragment instead of adding another.
        if (supportFragmentManager.findFragmentById(contendId) == null) {
            reportListFragment = ReportListFragment()
            // With no bean in the intent, the fragment is shown without arguments.
            if (filterBean != null) {
                val bundle = Bundle()
                bundle.putParcelable("filterBean", filterBean)
                reportListFragment.arguments = bundle
            }
            showFragment(contendId, reportListFragment)
        }
    }
}
