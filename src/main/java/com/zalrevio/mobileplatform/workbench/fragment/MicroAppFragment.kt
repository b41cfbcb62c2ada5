/*
 * Builds a workbench screen: a header with a tenant logo, title and switch-account link above a
 * pull-to-refresh vertical list of groups such as banners, cards and icon grids. On the first view
 * it calls WorkBenchUtil.readDataFromDisk and getDataFromServer; on later views it rebuilds the
 * list straight away. buildDataAsync reshapes MySoftDataManager's workbench data on a background
 * thread, stores it in tempAppListData and posts REFRESH_UI to mHandler. handleMessage then copies
 * it into appListData and hands it to WBGroupAdapter. The adapter's bind callback routes each row
 * by its type to the banner, card or grid setup, and broadcast receivers trigger rebuilds and logo
 * refreshes until onDestroy unregisters them.
 */
package com.zalrevio.mobileplatform.workbench.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.registerReceiver
import com.showToast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.fragment.BaseFragment
import com.zalrevio.mobileplatform.base.SimplePageChangeListener
import com.zalrevio.mobileplatform.mine.activity.SettingActivity
import com.zalrevio.mobileplatform.quick.adapter.DraggableGridAdapter
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.workbench.adapter.BannerAdapter
import com.zalrevio.mobileplatform.workbench.adapter.WBGroupAdapter
import com.zalrevio.mobileplatform.workbench.adapter.WorkbenchGridAdapter
import com.zalrevio.mobileplatform.workbench.entity.BannerBean
import com.zalrevio.mobileplatform.workbench.entity.GridBean
import com.zalrevio.mobileplatform.workbench.entity.GridType
import com.zalrevio.mobileplatform.workbench.entity.WBBean
import com.zalrevio.mobileplatform.workbench.entity.WBType
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import com.zalrevio.mobileplatform.workbench.util.WorkBenchUtil
import com.zalrevio.mobileplatform.workbench.util.WorkbenchJumpUtils
import com.zalrevio.mobileplatform.quick.activity.QuickEntryActivity
import com.zalrevio.util.ListUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.DotPagerIndicator
import com.zalrevio.widget.SoftHeadView
import com.zalrevio.widget.WorkbenchCard

import java.util.ArrayList

class MicroAppFragment : BaseFragment() {
  /**
   * Rebuilds the list when "APP_LIST_CHANGED_ACTION" arrives, but not while the fragment is being
   * removed. The field is nullable so onDestroy can unregister it once and then drop the
   * reference.
   */
  private var myMicroAppRec: BroadcastReceiver? = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (isRemoving) {
        return
      }
      // The action is compared without regard to case; a null action gives false and is ignored.
      if ("APP_LIST_CHANGED_ACTION".equals(intent.action, ignoreCase = true)) {
        //设置数据
        buildDataAsync()
      }
    }
  }

  /**
   * Divisor that turns the banner's width into its height, giving a 2:1 banner.
   */
  private val IMAGE_RATE = 2
  private lateinit var mView: View
  private var wbGroupAdapter: WBGroupAdapter? = null
  /**
   * appListData is the list the adapter shows and is only changed in setAppListData;
   * tempAppListData is written by the background thread and read after the REFRESH_UI message.
   */
  private var appListData: ArrayList<WBBean>? = null
  private var tempAppListData: ArrayList<WBBean>? = null
  /**
   * Set in onResume and cleared in onDestroy; onCreateView uses it to choose between the
   * first-load path and a plain rebuild.
   */
  private var isFragmentCreated: Boolean = false
  /**
   * True only while a pull-to-refresh is running; cleared wherever the spinner is stopped.
   */
  private var refreshByHand: Boolean = false

  /**
   * Refreshes the tenant logo on "USER_INFO_CHANGE"; registered in initView and unregistered in
   * onDestroy.
   */
  private var tenantChange: BroadcastReceiver? = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      updateTenantLogo()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val myMicroAppFilter = IntentFilter()
    myMicroAppFilter.addAction("APP_LIST_CHANGED_ACTION")
    // Registered in onCreate rather than with the view, so list-change broadcasts are handled
    // across view recreation until onDestroy.
    registerReceiver(myMicroAppRec!!, myMicroAppFilter)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    val view = inflater.inflate(R.layout.fragment_micro_app, container, false)
    mView = view
    // mHeadView must be assigned before updateHeadView and updateTenantLogo, which both read it.
    mHeadView = view.findViewById<SoftHeadView>(R.id.headview)
    initView()
    updateHeadView()
    if (!isFragmentCreated) {
      //如果是创建后第一次显示数据，则从缓存文件中获取数据显示给用户
      WorkBenchUtil.readDataFromDisk()
      getDataFromServer()
    } else {
      //如果不是创建后第一次显示数据，则直接去构建数据
      buildDataAsync()
    }
    return mView
  }

  private fun getDataFromServer() {
    // With no network, an active manual refresh is ended and a toast is shown. No request is made,
    // so the list keeps its current data.
    if (NewHttpUtil.getInstance().netStatus == NetWorkUtil.NetType.noneNet) {
      if (refreshByHand) {
        if (mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container) != null) {
          mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
          refreshByHand = false
        }
      }
      showToast(R.string.no_net)
    } else {
      WorkBenchUtil.getTenantAppAndModules()
    }
  }

  override fun onResume() {
    super.onResume()
    isFragmentCreated = true
  }

  private fun initView() {
    val filter = IntentFilter()
    filter.addAction("USER_INFO_CHANGE")
    registerReceiver(tenantChange!!, filter)

    //下拉刷新
    mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        .setColorSchemeColors(ThemeUtils.sPrimaryColor, ThemeUtils.sPrimaryColor,
            ThemeUtils.sPrimaryColor, ThemeUtils.sPrimaryColor)
    // Pull-to-refresh marks the refresh as manual so the spinner is stopped by handleMessage,
    // onStop or the offline branch.
    mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener(
        object : SwipeRefreshLayout.OnRefreshListener {
          override fun onRefresh() {
            refreshByHand = true
            getDataFromServer()
          }
        })
    //默认显示的数据过渡
    wbGroupAdapter = WBGroupAdapter(activity, appListData)
    wbGroupAdapter!!.setBinderViewListener(binderViewListener)
    val recyclerView = mView.findViewById<RecyclerView>(R.id.recyclerView)
    val layoutManager = LinearLayoutManager(activity)
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = wbGroupAdapter
  }

  /**
   * Called by WBGroupAdapter for each bound row. It checks the index, then dispatches by type:
   * ADD_OFTEN opens QuickEntryActivity, OFTEN, GRID and CARD_GRID build an icon grid, BANNER a
   * pager and CARD a card. Other types leave the holder untouched.
   */
  private val binderViewListener: WBGroupAdapter.BinderViewListener = object : WBGroupAdapter.BinderViewListener {
    override fun onBinderView(holder: WBGroupAdapter.WBGroupHolder?, position: Int, listData: ArrayList<WBBean>) {
      if (holder != null) {
        if (!ListUtil.isEmpty(listData) && position > -1 && ListUtil.isNotOutOfBounds(listData, position)) {
          val wbBean = listData[position]
          if (wbBean != null) {
            if (wbBean.type == WBType.ADD_OFTEN.value()){
              holder.apply {
                addOftenLayout.setOnClickListener {
                  activity!!.startActivity(Intent(activity, QuickEntryActivity::class.java))
                }
              }
            }else if (wbBean.type == WBType.OFTEN.value() || wbBean.type == WBType.GRID.value()) {
              //文字+图片的选项卡
              initGridRecyclerView(holder.recyclerView, wbBean)

            } else if (wbBean.type == WBType.BANNER.value()) {
              initBanner(holder, wbBean)

            } else if (wbBean.type == WBType.CARD.value()) {
              //图文分割的形式
              initCard(holder, wbBean)

            } else if (wbBean.type == WBType.CARD_GRID.value()) {
              //自定义网格的形式
              initGridRecyclerView(holder.recyclerView, wbBean)

            }
          }
        }
      }
    }
  }

  internal fun initCard(holder: WBGroupAdapter.WBGroupHolder, wbBean: WBBean) {
    // A card with null data keeps whatever the reused holder showed before.
    if (wbBean.data != null) {
      val workbenchCard: WorkbenchCard = holder.workbenchCard
      workbenchCard.setWbBean(wbBean)
    }
  }

  /**
   * One timer is shared by all banner binds. It is created lazily, restarted on each bind with
   * more than one banner, cancelled when there is at most one, and cancelled in onDestroy.
   */
  internal var bannerPlay: CountDownTimer? = null
  /**
   * The latest bound holder and list, so the timer always advances the pager currently on screen.
   */
  private var bannerHolder: WBGroupAdapter.WBGroupHolder? = null
  private var bannerList: ArrayList<BannerBean>? = null
  /**
   * Kept so the page listener can be removed from the previous holder's pager before a new one is
   * added.
   */
  private var bannerPageListener: ViewPager.OnPageChangeListener? = null

  internal fun initBanner(holder: WBGroupAdapter.WBGroupHolder, wbBean: WBBean) {
    val obj = wbBean.data
    // Only list data is treated as banners; any other data leaves the banner row as it was.
    if (obj is ArrayList<*>) {
      val listBanner: ArrayList<BannerBean> = obj as ArrayList<BannerBean>
      bannerPageListener?.let { bannerHolder?.bannerPager?.removeOnPageChangeListener(it) }
      bannerHolder = holder
      bannerList = listBanner
      val indicator: DotPagerIndicator = holder.bannerDotIndicator
      // With zero or one banner the dots are hidden and auto-play stops.
      if (ListUtil.isEmpty(listBanner) || listBanner.size <= 1) {
        indicator.visibility = View.GONE
        //暂停自动播放
        bannerPlay?.cancel()
      } else {
        indicator.visibility = View.VISIBLE
        indicator.setDotCount(listBanner.size)
        if (bannerPlay == null) {
          //准备自动播放
          bannerPlay = object : CountDownTimer(3000, 3000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
              val activity = activity
              // Skips advancing once the activity is finishing or the fragment is being removed;
              // the timer is then not restarted.
              if (activity != null && !activity.isFinishing && !isRemoving) {
                activity.runOnUiThread {
                  val currentItem = bannerHolder!!.bannerPager.getCurrentItem()
                  var next = currentItem + 1
                  if (!ListUtil.isNotOutOfBounds(bannerList, next)) {
                    next = 0
                  }
                  bannerHolder!!.bannerPager.setCurrentItem(next, true)
                  bannerPlay!!.start()
                }
              }
            }
          }
        }
        // Each bind restarts the countdown, so the first page change comes 3 seconds after the
        // latest bind.
        bannerPlay!!.start()
      }
      val bannerAdapter = BannerAdapter(activity, listBanner)
      val viewPager: ViewPager = holder.bannerPager
      viewPager.adapter = bannerAdapter
      val layoutParams = viewPager.layoutParams as FrameLayout.LayoutParams
      // Full width minus 16dp margins on each side, halved. If dip2px(16f) gives 48px on a 1080px
      // screen, the height is (1080 - 96) / 2 = 492px.
      layoutParams.height = (DensityUtils.screenWidth - DensityUtils.dip2px(
          16f) * 2) / IMAGE_RATE
      viewPager.layoutParams = layoutParams
      // Captures this bind's holder, so dots follow the pager they were set up with.
      val pageListener = object : SimplePageChangeListener() {
        override fun onPageSelected(position: Int) {
          val currentIndicator: DotPagerIndicator = holder.bannerDotIndicator
          if (currentIndicator.visibility == View.VISIBLE) {
            currentIndicator.setCurrent(position)
          }
        }
      }
      bannerPageListener = pageListener
      viewPager.addOnPageChangeListener(pageListener)
    }
  }

  /**
   * Builds a new grid adapter on every bind: 4 columns, with CATEGORY items spanning the whole
   * row. Clicks are routed by the bean's type as read at click time.
   */
  internal fun initGridRecyclerView(recyclerView: RecyclerView?, wbBean: WBBean?) {
    if (recyclerView == null || wbBean == null) {
      return
    }
    val workbenchGridAdapter = WorkbenchGridAdapter()
    workbenchGridAdapter.setClassify(wbBean)
    // Non-list data leaves the adapter empty.
    if (wbBean.data is List<*>) {
      workbenchGridAdapter.setNewInstance(wbBean.data as MutableList<GridBean>)
    }
    workbenchGridAdapter.setOnItemClickListener(object : OnItemClickListener {
      override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val type = wbBean.type

        // A click on an ADD_OFTEN or any other type does nothing here.
        if (type == WBType.OFTEN.value()) {
          //常用应用
          WorkbenchJumpUtils.oftenUseJumpPage(activity, workbenchGridAdapter.getItem(position))

        } else if (type == WBType.GRID.value()) {
          //图文文字形式
          WorkbenchJumpUtils.appJumpPage(activity, workbenchGridAdapter.getItem(position))

        } else if (type == WBType.CARD_GRID.value()) {
          //自定义形式
          WorkbenchJumpUtils.cardJumpPage(activity, workbenchGridAdapter.getItem(position))
        }
      }
    })
    recyclerView.setPadding(0, DensityUtils.dip2px(13f), 0, DensityUtils.dip2px(13f))
    val gridLayoutManager = GridLayoutManager(activity, 4)
    gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        return if (workbenchGridAdapter.getItemViewType(
                position) == GridType.CATEGORY.value()) 4 else 1
      }
    }
    recyclerView.layoutManager = gridLayoutManager
    recyclerView.adapter = workbenchGridAdapter
  }

  /**
   * 构建用于显示的常用应用配置
   */
  private fun buildDataAsync() {
    // The list is copied, but its WBBean elements are the same objects, so the type and data
    // changes below are made on beans that MySoftDataManager.workBenchData also holds.
    object : Thread() {
      override fun run() {
        val remoteHasOrder = ArrayList<WBBean>()
        //得到用于显示的 常用应用的配置
        remoteHasOrder.addAll(MySoftDataManager.getInstance().workBenchData)
        val size = remoteHasOrder.size
        for (i in 0 until size) {
          val wbBean = remoteHasOrder[i]
          // Each OFTEN or ADD_OFTEN entry is rebuilt from myQuickEntry every time, so it can
          // switch between the two types as quick entries are added or removed.
          if (wbBean != null
              && (wbBean.type == WBType.OFTEN.value()
                  || wbBean.type == WBType.ADD_OFTEN.value())) {
            if (!ListUtil.isEmpty(MySoftDataManager.getInstance().myQuickEntry)) {
              val categoryWBBeen = ArrayList<GridBean>()
              //首先添加分类的headView的数据结构
              categoryWBBeen.add(GridBean(GridType.CATEGORY.value(), null))
              val myQuickEntry = MySoftDataManager.getInstance().myQuickEntry
              val myQuickEntrySize = myQuickEntry.size
              for (m in 0 until myQuickEntrySize) {
                val tempBean = MySoftDataManager.getInstance().myQuickEntry[m]
                if (m > 7) {//超过8个后就不再显示
                  break
                }
                // Copying stops at the first entry that is not REAL_DATA, so later real entries
                // are not shown.
                if (tempBean.viewType == DraggableGridAdapter.ItemType.REAL_DATA.value()) {
                  categoryWBBeen.add(GridBean(GridType.H5_APP.value(), tempBean))
                } else {
                  break
                }
              }
              //添加分类的footView的数据结构
              categoryWBBeen.add(GridBean(GridType.MORE.value(), null))
              wbBean.type = WBType.OFTEN.value()
              wbBean.data = categoryWBBeen
            } else {
              //没有常用应用时显示添加入口
              wbBean.type = WBType.ADD_OFTEN.value()
              wbBean.data = null
            }
          }
        }

        // Hands the result to the main thread; UI work happens only in handleMessage.
        tempAppListData = remoteHasOrder
        mHandler.sendEmptyMessage(WorkBenchUtil.REFRESH_UI)
      }
    }.start()
  }

  /**
   * 设置 常用应用的配置数据，用于页面显示
   */
  private fun setAppListData() {
    // Reuses one list instance, which is cleared and refilled, before passing it to the adapter.
    if (appListData == null) {
      appListData = ArrayList()
    }
    appListData!!.clear()
    if (!ListUtil.isEmpty(tempAppListData)) {
      appListData!!.addAll(tempAppListData!!)
    }
    notifyDataChange()
  }

  private fun notifyDataChange() {
    wbGroupAdapter?.setData(appListData)
  }

  override fun onStop() {
    super.onStop()
    // Stops a running pull-to-refresh spinner when the fragment leaves the screen.
    if (mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container) != null) {
      mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
      refreshByHand = false
    }
  }

  /**
   * 在此方法中进行资源的释放，包括定时器以及广播
   */
  override fun onDestroy() {
    // Cancels the banner loop first so no pending onFinish touches the pager after teardown.
    bannerPlay?.cancel()
    if (myMicroAppRec != null) {
      // Unregistered through the application-wide context from MySoftCommonDataManager, while
      // tenantChange uses the fragment's context.
      val broadcastManager = LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().context)
      broadcastManager.unregisterReceiver(myMicroAppRec!!)
      myMicroAppRec = null
    }
    if (tenantChange != null) {
      LocalBroadcastManager.getInstance(context!!).unregisterReceiver(tenantChange!!)
      tenantChange = null
    }
    // Reset so the next creation of this instance takes the first-load path again.
    isFragmentCreated = false
    refreshByHand = false
    super.onDestroy()
  }

  /**
   * 处理消息
   */
  override fun handleMessage(msg: Message) {
    // Messages that arrive after the activity is gone or finishing are dropped.
    val activity = activity
    if (activity == null || activity.isFinishing) {
      return
    }
    // Any message ends a manual refresh, before the message type is checked.
    if (refreshByHand) {
      if (mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container) != null) {
        mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
        refreshByHand = false
      }
    }
    when (msg.what) {
      WorkBenchUtil.REFRESH_UI -> setAppListData()
    }
  }

  /**
   * Sets up the header: left layout hidden, tenant logo, tenant name as a left-aligned title, and
   * a "switch account" link on the right that opens SettingActivity.goToSwitchAccount.
   */
  private fun updateHeadView() {
    if (isRemoving) {
      return
    }
    val titleLeftMargin = DensityUtils.dip2px(46f)
    val switchAccountLeftMargin = DensityUtils.dip2px(5f)
    val switchAccountRightMargin = DensityUtils.dip2px(16f)

    setLeftLayoutVisibility(View.GONE)
    setRightTwoVisibility(View.VISIBLE)
    setRightTwoLayoutClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        SettingActivity.goToSwitchAccount(activity)
      }
    })
    updateTenantLogo()
    mHeadView.setDividerVisibility(View.VISIBLE)

    mHeadView.leftCircularImg.visibility = View.VISIBLE
    mHeadView.setTitleSize(18)
    mHeadView.setTitleColor(ContextCompat.getColor(activity!!, R.color.main_text_color))
    mHeadView.setTitleTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
    mHeadView.setTitle(SoftHeadView.TitlePosition.LEFT, titleLeftMargin,
        SpfUtil.getValue("tenant_name", "") as String)

    mHeadView.setRightTwoContent(R.string.sa_switch_account)
    mHeadView.setRightTwoTextColor(ThemeUtils.sPrimaryColor)
    val lp2_1 = mHeadView.rightTwo.layoutParams as LinearLayout.LayoutParams
    lp2_1.width = LinearLayout.LayoutParams.WRAP_CONTENT
    lp2_1.height = LinearLayout.LayoutParams.WRAP_CONTENT
    lp2_1.gravity = Gravity.CENTER
    mHeadView.rightTwoLayout.setPadding(0, 0, 0, 0)
    val lp2_2 = mHeadView.rightTwoLayout.layoutParams as LinearLayout.LayoutParams
    lp2_2.leftMargin = switchAccountLeftMargin
    lp2_2.rightMargin = switchAccountRightMargin
    lp2_2.gravity = Gravity.CENTER
    // Runs after layout so the link's measured width is known. The title's max width is the screen
    // minus 46dp, 5dp, the link width and 16dp; if dp scales by 3, that is 1080 - 138 - 15 - 200 -
    // 48 = 679px for a 200px link.
    mHeadView.post {
      val str = mHeadView.rightTwoLayout.width.toString()
      LogUtil.i(TAG, str)
      mHeadView.titleView.maxWidth = (DensityUtils.screenWidth - titleLeftMargin - switchAccountLeftMargin
          - mHeadView.rightTwoLayout.width - switchAccountRightMargin)
    }
  }

  /**
   * Loads the logo URL stored under "tenant_logo_url" (empty if unset) into the header's circular
   * image, with the launcher icon as the placeholder and error image. Called from updateHeadView
   * and the tenantChange receiver.
   */
  fun updateTenantLogo() {
    val tenantLogoUrl = SpfUtil.getValue("tenant_logo_url", "") as String
    MyAppUtil.displayImageView(com.zhihu.matisse.R.mipmap.ic_launcher, com.zhihu.matisse.R.mipmap.ic_launcher,
        mHeadView.leftCircularImg as ImageView,
        tenantLogoUrl, 0f, false)
  }

}
