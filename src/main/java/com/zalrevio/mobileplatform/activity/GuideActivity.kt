/*
 * Shows the guide pages in a ViewPager with a dot indicator, then sends the user to the main
 * screen, the account switcher or a login page. Unless the screen was opened from About, initData
 * skips the guide in TESTIN mode or when the current guide version was already shown. The tap
 * handler on the let-go button repeats the same routing. Building the views records the current
 * guide version as shown, so the next launch skips it. When opened from About, the button, or a
 * drag that ends on the last page, just closes the screen.
 */
package com.zalrevio.mobileplatform.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager.OnPageChangeListener

import com.zalrevio.common.util.Constants
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.AppProcessControlUtil
import com.zalrevio.mobileplatform.adapter.GuidePagerAdapter
import com.zalrevio.mobileplatform.mine.activity.SwitchAccountActivity
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import com.zalrevio.weizhushou.R

import kotlinx.android.synthetic.main.activity_guide.*

import java.util.Date

class GuideActivity : SoftBaseActivity() {
    private var mAdapter: GuidePagerAdapter? = null
    /**
     * Written by initData only on the skip path, and read again when the button is tapped.
     */
    private var isLoginSuccess: Boolean = false
    private var showSwitchAccountActivity = false
    /**
     * Defaults to the ACCOUNT page value when nothing has been stored yet.
     */
    private var lastLoginPage: String = ""
    private var fromAbout: Boolean = false
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_guide)
        // initData may already have started another screen, but the views are still built
        // afterwards.
        initData()
        goneHeadView()
        initView()
    }

    private fun initData() {
        showSwitchAccountActivity = SpfUtil.getValue("SHOW_SWITCH_ACTIVITY_KEY", false) as Boolean
        lastLoginPage = SpfUtil.getValue("last_login_page", LoginUtil.LOGIN_PAGE.ACCOUNT.value()) as String
        fromAbout = if (intent != null) intent.getBooleanExtra("fromAbout", false) else false
        //非关于我们进入，且是内测或已展示过引导页时直接跳转
        if (!fromAbout && (Constants.userMode == Constants.USER_MODE.TESTIN || showGuidePageAlready())) {
            // The also block stores the login result as a side effect. Because of the &&, the
            // two-week check runs only when the last login succeeded.
            if (AppProcessControlUtil.isLoginSuccessLast().also { isLoginSuccess = it } && checkIfUseWzsInTwoWeeks()) {
                LoginUtil.goToMain(this)
            } else {
                // This branch does not call finish, so the guide stays under the account switcher.
                // The login-page branch does finish.
                if (showSwitchAccountActivity) {
                    goToSwitchAccountActivity()
                } else {
                    if (lastLoginPage.equals(LoginUtil.LOGIN_PAGE.ACCOUNT.value(), true)) {
                        jumpToAccountLoginActivity()
                    } else {
                        jumpToLoginV3Activity()
                    }
                    finish()
                }
            }
        }
    }

    private fun goToSwitchAccountActivity() {
        val intent = Intent(this, SwitchAccountActivity::class.java)
        startActivity(intent)
    }

    private fun checkIfUseWzsInTwoWeeks(): Boolean {
        // If no time was stored, the default is the current time, so the difference is 0 and the
        // check passes.
        val lastUseTime: Long = SpfUtil.getValue("lastUseWzsTime", System.currentTimeMillis()) as Long
        val now: Long = System.currentTimeMillis()
        val lastUseDate = Date(lastUseTime)
        val nowDate = Date(now)
        // Integer division counts whole days: 14 days 23 hours gives 14, which passes, while 15
        // days gives 15, which fails. A stored time in the future gives a negative number, which
        // also passes.
        val dateDiff: Long = (nowDate.time - lastUseDate.time) / (1000 * 60 * 60 * 24)
        return dateDiff <= 14
    }

    override fun handleMessage(msg: Message) {
    }

    private fun showGuidePageAlready(): Boolean {
        // The key is GUIDE_PAGE followed by the guide version, so a version of 3 gives
        // "GUIDE_PAGE3". Bumping the version makes the guide show again.
        return SpfUtil.getValue("$GUIDE_PAGE${MyAppUtil.getGuidePageVersion()}", false) as Boolean
    }

    private fun initView() {
        mAdapter = GuidePagerAdapter(this)
        bannerDotIndicator.setDotCount(mAdapter!!.count)
        bannerDotIndicator.setSize(8, 6)
        poi_fragments_viewpager.adapter = mAdapter
        poi_fragments_viewpager.addOnPageChangeListener(mOnPageChangeListener)
        poi_fragments_viewpager.currentItem = 0
        // The guide is recorded as shown as soon as the views are built, before the user taps
        // anything.
        SpfUtil.setValue("$GUIDE_PAGE${MyAppUtil.getGuidePageVersion()}", true)
        initLetGoBtn()
    }

    private fun initLetGoBtn() {
        ThemeUtils.getInstance().setButton(let_go)
        let_go.setOnClickListener(View.OnClickListener {
            if (fromAbout) {
                finish()
            } else {
                // The login state is read again at tap time, because initData sets isLoginSuccess
                // only on its skip path.
                isLoginSuccess = AppProcessControlUtil.isLoginSuccessLast()
                if (isLoginSuccess && checkIfUseWzsInTwoWeeks()) {
                    LoginUtil.goToMain(this)
                } else {
                    if (showSwitchAccountActivity) {
                        goToSwitchAccountActivity()
                    } else {
                        if (lastLoginPage.equals(LoginUtil.LOGIN_PAGE.ACCOUNT.value(), true)) {
                            jumpToAccountLoginActivity()
                        } else {
                            jumpToLoginV3Activity()
                        }
                        finish()
                    }
                }
            }
        })
        // post waits for layout so that iv_logo has a measured bottom. With a bottom of 900px and
        // 115dp equal to 230px, both views move to translationY 670. If getChildView(0) returns
        // null, nothing moves.
        poi_fragments_viewpager.post(Runnable {
            mAdapter!!.getChildView(0)?.let { view ->
                val ivLogo = view.findViewById<ImageView>(R.id.iv_logo)
                ivLogo?.run {
                    let_go.translationY = this@run.bottom.toFloat() - DensityUtils.dip2px(115f)
                    bannerDotIndicator.translationY = this@run.bottom.toFloat() - DensityUtils.dip2px(115f)
                }
            }
        })
    }

    private var mOnPageChangeListener: OnPageChangeListener = object : OnPageChangeListener {
        // Both values start at -1 until the first page selection and the first scroll-state
        // callback.
        private var currentPage = -1
        private var currentState = -1
        override fun onPageScrollStateChanged(state: Int) {
            LogUtil.i("CropTest", "onPageScrollStateChanged: " + state)
            // The screen closes only when opened from About, on the last page, and the state goes
            // straight from dragging (1) to idle (0). A drag that settles first goes 1 → 2 → 0 and
            // does not close it.
            if (currentPage == poi_fragments_viewpager.adapter!!.count - 1 &&
                    currentState == 1 && state == 0 && fromAbout) {
                finish()
            }
            currentState = state
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            poi_fragments_viewpager.currentItem = position
            currentPage = position //重新定义选中是指的页面
            LogUtil.i("CropTest", "onPageSelected: " + position)
            bannerDotIndicator.setCurrent(position)
        }
    }

    //跳转到登录页
    private fun jumpToLoginV3Activity() {
        val intent = Intent()
        intent.setClass(this, LoginV3Activity::class.java)
        // FLAG_ACTIVITY_NEW_TASK is added on both login routes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    //跳转到账号登录页
    private fun jumpToAccountLoginActivity() {
        val intent = Intent()
        intent.setClass(this, AccountLoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    companion object {
        /**
         * Prefix for the per-version "guide shown" preference key.
         */
        const val GUIDE_PAGE: String = "GUIDE_PAGE"
    }

}
