/*
 * Shows one level of a contact hierarchy at a time: the departments and people under the current
 * parent id pid, a breadcrumb strip of the levels walked so far, and optional picking of
 * departments or people into the shared CHHelper selection. onCreateView reads the launch intent
 * into chParam, pid and the path, builds the breadcrumb, then asks AddressHttpService for the
 * member count and the first page of children. Replies arrive through handleMessage, which drops
 * any reply whose pid no longer matches the current level. Each page is added to subContacts and
 * spliceGroupData rebuilds the adapter rows, requesting the next page while total_count exceeds
 * what is loaded. Tapping a department or a breadcrumb changes pid and restarts loading at page 0.
 */
package com.zalrevio.mobileplatform.contact.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.adapter.ContactExplorerAdapter;
import com.zalrevio.mobileplatform.contact.entity.ADD_STATUS;
import com.zalrevio.mobileplatform.contact.entity.BaseContact;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.http.AddressHttpService;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.search.SearchActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;
import com.zalrevio.widget.MultiStateListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.MContact.CHHelper;

/**
 * 通讯录首页，包含部门和用户列表，可单选和多选
 */

public class ContactExplorerActivity extends SoftBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private MultiStateListView contactListView;
    private HorizontalScrollView pathLayout;
    private LinearLayout pathContainer;
    private ContactExplorerAdapter contactExplorerAdapter;
    /**
     * Breadcrumb levels from the root entry (index 0, id DEFAULT_CONTACT) to the current level,
     * kept in step with pathContainer's TextViews: one view per entry, in the same order.
     */
    private ArrayList<BaseContact> contactHierarchyPath;
    private final String TAG = "ContactExplorerActivity";

    /**
     * Codes that handleMessage switches on; NO_DATA, JSON_FAIL and FAIL all take the same failure
     * branch there.
     */
    public static final int GET_SUB_ADDRESS_NO_DATA = 16385;
    public static final int GET_SUB_ADDRESS_JSON_FAIL = 0x4002;
    public static final int GET_SUB_ADDRESS_SUCCESS = 0x4003;
    public static final int GET_SUB_ADDRESS_FAIL = 0x4004;

    /**
     * Only GET_USER_NUM_SUCCESS has a case in handleMessage, so after a failed count the
     * INVALID_COUNT placeholder stays in userNumMap and no user-number row is shown.
     */
    public static final int GET_USER_NUM_SUCCESS = 0x4005;
    public static final int GET_USER_NUM_FAIL = 0x4006;

    /**
     * Marks total_count after a failed page reply and a count in userNumMap that is still pending;
     * either one stops paging and hides the user-number row.
     */
    public static final int INVALID_COUNT = -1;
    /**
     * Total children the server reports for the current level, taken from the latest successful
     * page and compared with subContacts.size() to decide whether more pages remain.
     */
    private int total_count = 0;

    private String tenant_id = "";//通讯录中的组织租户ID
    private String orgId = ""; //通讯录中的组织ID
    /**
     * Id of the level whose children are shown. Replies for any other pid are dropped in
     * handleMessage, so it must be updated before a request for a new level is sent.
     */
    private String pid;        //层级的父id
    private final int first_page_index = 0;
    /**
     * Page index of the latest reply, success or failure; the next request asks for this value
     * plus one.
     */
    private int current_page_index = 0;
    /**
     * Raw children gathered across all pages of the current level, before grouping; cleared when
     * page 0 is requested or arrives.
     */
    private ArrayList<SubContact> subContacts = new ArrayList<>();

    /**
     * 跳转方式
     */
    private int typeGoThere = -1;

    /**
     * Levels below the root to place in the breadcrumb at start, outermost first; the last entry's
     * id becomes pid.
     */
    private List<BaseContact> myDepartment; //我的部门
    private CHParam chParam;
    private ContactExplorerAdapter.ViewHolder allSelectHolder;
    /**
     * Also cleared during binding whenever a bound department or person row is drawn unticked, so
     * it follows what was last drawn.
     */
    private boolean isSelectAll = false;//是否全选
    /**
     * Select-all taps are ignored, and its row is drawn as grey blocks, until this is true.
     */
    private boolean finishLoading = false;//是否完成了加载（没有加载分页、加载用户数）
    /**
     * Set by spliceGroupData when the screen was hidden, so onHideToVisible can resume with the
     * next page.
     */
    private boolean pagingPaused = false;//分页因界面不可见而暂停
    /**
     * Taken from each successful reply and passed to AddressUtil.checkContactVisible to filter
     * which children are listed.
     */
    private String currentHierarchyCode = "";//当前层级码
    /**
     * The value INVALID_COUNT means the count request is pending; only a real count lets
     * groupDataByType add the user-number row.
     */
    private Map<String, Integer> userNumMap = new HashMap<>();//人数的map，key为当前部门的pid
    //顶级层级的id
    private final String DEFAULT_CONTACT = "defaultContact";

    /**
     * Single shared marker instances; groupDataByType may place the same divider object up to
     * three times in one row list.
     */
    private SubContact divider; // 分隔线
    private SubContact allSelectItem;

    /**
     * When the signed-in user's profile changes, patches that user's row in place from the values
     * saved in SpfUtil instead of reloading; only the first row whose wzs user id matches,
     * ignoring case, is updated.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            if (intent.getAction().equalsIgnoreCase("MIME_INFO_CHANGED_ACTION")) {
                String thisWzsId = (String) SpfUtil.getValue("wzs_user_id", "");
                if (!ListUtil.isEmpty(contactExplorerAdapter.getViewData())) {
                    for (SubContact temp : contactExplorerAdapter.getViewData()) {
                        if (!StringUtils.isNull(temp.getWzsUserId()) && temp.getWzsUserId().equalsIgnoreCase(thisWzsId)) {
                            String avatar = (String) SpfUtil.getValue("avatar", "");
                            String name = (String) SpfUtil.getValue("name", "");
                            temp.setAvatar(avatar);
                            temp.setName(name);
                            contactExplorerAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.contactexplorer);
        //初始化数据
        initData();
        // Order matters: initData above fills chParam, pid and the org ids that the view setup,
        // breadcrumb and both requests below read.
        initView();
        initHierarchyPathView();
        // Either reply may arrive first: a count that arrives after the last page triggers a
        // rebuild in handleMessage, and one that arrives earlier is picked up when the last page
        // is grouped.
        getUserNum();
        getSubAddressDataFromServer(pid, tenant_id, orgId, first_page_index);

        // Registered on the application context's LocalBroadcastManager; onDestroy unregisters it
        // from the same instance.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MIME_INFO_CHANGED_ACTION");
        LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext())
                .registerReceiver(myReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling myReceiver after unregistering makes this null check skip it on any later call.
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext())
                    .unregisterReceiver(myReceiver);
            myReceiver = null;
        }

        // The content observer is registered in initView only in multi-select mode, so it is
        // removed under the same condition.
        if (chParam.isEnableMultiSelect()) {
            getContentResolver().unregisterContentObserver(choosePerChange);
        }
    }

    /**
     * divider and allSelectItem are built before the intent checks so they exist even when the
     * intent is null or has no type.
     */
    private void initData() {
        initDivider();
        initAllSelect();
        Intent intent = getIntent();
        if (intent == null) return;
        chParam = CHHelper.defaultCHParam(intent);
        tenant_id = intent.getStringExtra("tanantId");
        orgId = intent.getStringExtra("orgId");
        typeGoThere = intent.getIntExtra("type", -1);
        // Without a type pid stays null, and getSubAddressDataFromServer then sends no request.
        if (typeGoThere == -1) {
            return;
        }

        // The type extra chooses where pid comes from: ORGANIZATION takes one contact, DEPARTMENT
        // a list whose last entry is the deepest level, and 20485 a full path list stored directly
        // as contactHierarchyPath.
        if (typeGoThere == ItemType.ORGANIZATION.value) {
            BaseContact currentContact = intent.getParcelableExtra("contact");
            if (myDepartment == null) {
                myDepartment = new ArrayList<>();
            }
            if (currentContact != null) {
                pid = currentContact.getId();
                myDepartment.clear();
                myDepartment.add(currentContact);
            }
        } else if (typeGoThere == ItemType.DEPARTMENT.value) {
            // Example: for a list [A, B, C], pid becomes C's id and all three follow the root in
            // the breadcrumb.
            myDepartment = intent.getParcelableArrayListExtra("contact");
            if (!ListUtil.isEmpty(myDepartment)) {
                pid = myDepartment.get(myDepartment.size() - 1).getId();
            }
        } else if (typeGoThere == 20485) {//携带完整路径进入
            // This list object is later given the root entry at index 0 in initHierarchyPathView
            // rather than being copied.
            contactHierarchyPath = intent.getParcelableArrayListExtra("path");
            if (!ListUtil.isEmpty(contactHierarchyPath)) {
                pid = contactHierarchyPath.get(contactHierarchyPath.size() - 1).getId();
            }
        }
        if (subContacts == null) {
            subContacts = new ArrayList<>();
        }
    }

    private void initView() {
        initHeadView();
        contactListView = (MultiStateListView) findViewById(R.id.contactList);
        contactExplorerAdapter = new ContactExplorerAdapter(this, chParam);
        contactExplorerAdapter.setStateChangeListener(new MultiStateAdapter.onStateChangeListener() {
            @Override
            public void onStateChange(MultiStateListView.State newState) {
                // The watermark is shown in every state except EMPTY and ERROR.
                if (newState == null) {
                    return;
                }
                if (newState != MultiStateListView.State.EMPTY &&
                        newState != MultiStateListView.State.ERROR) {
                    contactListView.setShowWater(true);
                } else {
                    contactListView.setShowWater(false);
                }
            }
        });
        contactExplorerAdapter.setBindViewListener(bindViewListener);
        contactListView.setAdapter(contactExplorerAdapter);
        //设置点击
        contactListView.setOnItemClickListener(this);
        pathLayout = (HorizontalScrollView) findViewById(R.id.contactPathLayout);
        pathContainer = (LinearLayout) findViewById(R.id.pathContainer);

        // In multi-select mode the selection bar is shown and an observer is registered on
        // ContentUrl.CHOOSE_PER_CHANGE and its descendant URIs (the true flag).
        if (chParam.isEnableMultiSelect()) {
            choosePerLayout.setVisibility(View.VISIBLE);
            getContentResolver().registerContentObserver(ContentUrl.CHOOSE_PER_CHANGE, true, choosePerChange);
        } else {
            choosePerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills each row according to its view type. The ALL_SELECT holder is remembered so
     * buildAllSelectLayout can redraw it later without a rebind. Binding the last row redraws
     * select-all again, because binding the rows above may have cleared isSelectAll.
     */
    private ContactExplorerAdapter.BindViewListener bindViewListener = new ContactExplorerAdapter.BindViewListener() {
        @Override
        public void bindView(ContactExplorerAdapter.ViewHolder holder, List<SubContact> data, int position) {
            if (contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.ORG.value) {
                SubContact contact = contactExplorerAdapter.getMSItem(position);
                buildOrgLayout(contact, holder);
            } else if (contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.PER_CENTER.value ||
                    contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.PER_BOTTOM.value) {
                SubContact contact = contactExplorerAdapter.getMSItem(position);
                buildPersonLayout(contact, holder);
            } else if (contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.ALL_SELECT.value) {
                allSelectHolder = holder;
                buildAllSelectLayout();
            } else if (contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.USER_NUM.value) {
                SubContact subContact = contactExplorerAdapter.getMSItem(position);
                holder.userTotalNum.setText(getString(R.string.contact_user_num, subContact.getCount()));
            }
            if (ListUtil.isEmpty(data) || position == data.size() - 1) {
                buildAllSelectLayout();
            }
        }
    };

    /**
     * 构建全选布局
     */
    private void buildAllSelectLayout() {
        // Until loading finishes the box and label are painted as grey blocks with no text,
        // matching the finishLoading guard on select-all taps in onItemClick.
        if (allSelectHolder == null) return;
        if (finishLoading) {
            if (isSelectAll) {
                allSelectHolder.allSelect.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
            } else {
                allSelectHolder.allSelect.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck));
            }
            allSelectHolder.allSelectLabel.setText(R.string.im_all_select);
            allSelectHolder.allSelectLabel.setBackgroundResource(R.color.transparent);
        } else {
            allSelectHolder.allSelect.setBackgroundResource(R.color.default_divider);
            allSelectHolder.allSelectLabel.setText("");
            allSelectHolder.allSelectLabel.setBackgroundResource(R.color.default_divider);
        }
    }

    /**
     * 构建部门布局
     *
     * @param holder
     */
    private void buildOrgLayout(SubContact contact, ContactExplorerAdapter.ViewHolder holder) {
        holder.groupName.setText(contact.getName());
        // A count of zero or less shows nothing; in department-select mode a count of 12 shows as
        // (12), otherwise as 12.
        if (contact.getCount() <= 0) {
            holder.count.setText("");
        } else {
            if (chParam.isSelectMode() && chParam.isEnableSelectDept()) {
                holder.count.setText("(" + contact.getCount() + ")");
            } else {
                holder.count.setText("" + contact.getCount());
            }
        }
        if (chParam.isSelectMode() && chParam.isEnableSelectDept()) {
            // Selection is recomputed from CHHelper's shared list on every bind, so the tick
            // follows changes made outside this row.
            contact.setSelect(CHHelper.getContact().contains(contact));
            holder.select.setVisibility(View.VISIBLE);
            holder.select.setImageBitmap(null);
            // A ticked department's go-to-next link is disabled so it cannot be entered; in this
            // mode the link is the only way to enter a department, because a row tap toggles
            // selection.
            if (contact.isSelect()) {
                holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                holder.goToNext.setEnabled(false);
            } else {
                holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck));
                holder.goToNext.setEnabled(true);
                isSelectAll = false;
            }
            // Set on every bind because a holder may be reused for a different department.
            holder.goToNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToNextPath(contact, tenant_id, orgId);
                }
            });
        } else {
            if (holder.select != null) {
                holder.select.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 构建人员布局
     *
     * @param holder
     */
    private void buildPersonLayout(SubContact contact, ContactExplorerAdapter.ViewHolder holder) {
        String jobName = contact.getName();
        holder.personName.setText(jobName);
        // Without an avatar the row gets a round background derived from the full pinyin plus the
        // default image; otherwise the background is cleared and the thumbnail is loaded.
        if (StringUtils.isNull(contact.getAvatar())) {
            ViewUtil.setBackground(holder.personImage, DrawableUtil.getDefaultRoundIconDrawable(contact.getFullPinYin()));
            holder.personImage.setImageResource(R.drawable.avatar_default);
        } else {
            ViewUtil.setBackground(holder.personImage, null);
            ContactManager.showThumbnail(contact.getAvatar(), holder.personImage, R.drawable.avatar_net_default);
        }
        if (chParam.isEnableMultiSelect()) {
            String wzsLogingUserId = (String) SpfUtil.getValue("wzs_user_id", "");
            // && binds tighter than ||, so this disables a row either when joined people are
            // disabled and this person has joined, or when selecting self is off and this is the
            // signed-in user. Such rows show a tick tinted with the disabled colour and never
            // clear isSelectAll.
            if (chParam.isDisableJoined() && CHHelper.containInJoin(contact.getWzsUserId())
                    || !chParam.isEnableSelectSelf() && wzsLogingUserId.equalsIgnoreCase(contact.getWzsUserId())) {
                Drawable drawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked);
                drawable.setTint(ThemeUtils.sPrimaryDisableColor);
                // Here the tick is shown as the image with no background, the opposite of the
                // selectable case below, which clears the image and sets the background.
                ViewUtil.setBackground(holder.select, null);
                holder.select.setVisibility(View.VISIBLE);
                holder.select.setImageDrawable(drawable);
            } else {
                contact.setSelect(CHHelper.getContact().contains(contact));
                holder.select.setVisibility(View.VISIBLE);
                holder.select.setImageBitmap(null);
                if (contact.isSelect()) {
                    holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                } else {
                    holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck));
                    isSelectAll = false;
                }
            }
        } else {
            holder.select.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChoosePerChange() {
        // Rebinding the rows re-reads CHHelper's selection, and binding also recomputes
        // isSelectAll as a side effect.
        if (contactExplorerAdapter != null) {
            contactExplorerAdapter.notifyDataSetChanged();
        }
    }

    private void initHeadView() {
        setTitleVisibility(View.INVISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setRightTwoVisibility(View.GONE);
        if (chParam.isSelectMode()) {
            setLeftLableText(getString(R.string.contact_choose_contact));
        } else {
            setLeftLableText(getString(R.string.contact));
        }
        setLeftEnableClick(true);
        // The search button appears only in select mode and passes chParam along, so the search
        // screen receives the same selection settings.
        if (chParam.isSelectMode()) {
            setRightTwoVisibility(View.VISIBLE);
            setRightTwoBackground(R.drawable.icon_headview_serarch);
            setRightTwoLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent searchIntent = new Intent(ContactExplorerActivity.this, SearchActivity.class);
                    searchIntent.putExtra("choose_param", chParam);
                    startActivity(searchIntent);
                }
            });
        } else {
            setRightTwoVisibility(View.GONE);
        }
    }

    /**
     * 构造化通讯录的入口联系人，即顶级层级
     */
    private BaseContact generateRootContact() {
        // The root has id DEFAULT_CONTACT and a null parent; tapping it in the breadcrumb finishes
        // the activity instead of loading a level.
        BaseContact rootContact = new BaseContact();
        rootContact.setPid(null);
        rootContact.setName(getResources().getString(R.string.contact));
        rootContact.setId(DEFAULT_CONTACT);
        return rootContact;
    }

    /**
     * 通讯路径面包屑
     */
    private void initHierarchyPathView() {
        // In full-path mode the root is inserted before the intent's path, so a path [X, Y] reads
        // root > X > Y. Otherwise the breadcrumb is the root followed by myDepartment's entries.
        BaseContact rootContact = generateRootContact();
        if (typeGoThere == 20485 && contactHierarchyPath != null) {
            //携带完整路径进入，在路径前补上顶级层级
            contactHierarchyPath.add(0, rootContact);
            for (int i = 0; i < contactHierarchyPath.size(); i++) {
                addPath(contactHierarchyPath.get(i));
            }
        } else {
            contactHierarchyPath = new ArrayList<>();
            contactHierarchyPath.add(rootContact);
            addPath(rootContact);

            if (myDepartment != null) {
                for (int i = 0; i < myDepartment.size(); i++) {
                    contactHierarchyPath.add(myDepartment.get(i));
                    addPath(myDepartment.get(i));
                }
            }
        }

        // Outside select mode the header label shows the name of the first level below the root
        // once the path holds that entry.
        if (contactHierarchyPath.size() >= 2) {
            if (!chParam.isSelectMode()) {
                BaseContact baseContact = contactHierarchyPath.get(1);
                if (baseContact != null) {
                    setLeftLableText(baseContact.getName());
                }
            }
        }

        relocationContactPath();
    }

    /**
     * 获取部门的人数（部门不选择模式）
     */
    private void getUserNum() {
        // Runs only outside select mode and when the gray switch "show-contacts-count" is on. The
        // placeholder is keyed by the current pid and replaced by the count in handleMessage.
        if (!chParam.isSelectMode() && GrayUtil.hasGray("show-contacts-count")) {
            userNumMap.put(pid, INVALID_COUNT);
            AddressHttpService.getUserNum(this, mHandler, orgId, pid);
        }
    }

    /**
     * 从服务器获取所有子Adress
     */
    private void getSubAddressDataFromServer(final String pid, final String tenant_id, final String orgId, final int page_index) {
        // Without a pid or tenant id no request is sent and the list state is left unchanged.
        if (TextUtils.isEmpty(pid) || TextUtils.isEmpty(tenant_id)) {
            return;
        }
        // Page 0 starts a new level: select-all and loading flags reset, both the raw list and the
        // adapter's rows are cleared, and the list shows LOADING until a reply arrives.
        if (page_index == 0) {
            isSelectAll = false;
            finishLoading = false;
            subContacts.clear();
            if (contactExplorerAdapter.getViewData() != null) {
                contactExplorerAdapter.getViewData().clear();
            }
            contactExplorerAdapter.setState(MultiStateListView.State.LOADING);
        }
        // A false result means the request was not sent (logged as no network).
        boolean result = AddressHttpService.getSubAddress(this, mHandler, pid, orgId, page_index);
        if (!result) {
            LogUtil.i(TAG, "无网络，page_index=" + page_index);
            // On page 0 a toast appears and an empty first page is pushed through
            // setSubAddressData, ending in the EMPTY state. A later page is retried after one
            // second, and again after each further failure.
            if (page_index == 0) { //第一页获取分页“无网络”，立即显示"无网络"，后面几页，则一秒钟后加载一次
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                setSubAddressData(true, null);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "无网络，延时1秒再重试...");
                        getSubAddressDataFromServer(pid, tenant_id, orgId, page_index);
                    }
                }, 1000);
            }
        }
    }

    /**
     * 填充子数据
     *
     * @param isFirstPage
     * @param data
     */
    private void setSubAddressData(boolean isFirstPage, ArrayList<SubContact> data) {
        // A first page replaces subContacts and resets the flags; later pages append. A null or
        // empty page adds nothing but still rebuilds the rows, which is how failures reach
        // checkEmptyUI.
        if (contactExplorerAdapter == null) return;
        if (isFirstPage) {
            isSelectAll = false;
            finishLoading = false;
            subContacts.clear();
            if (!ListUtil.isEmpty(data)) {
                subContacts.addAll(data);
            }
        } else {
            if (!ListUtil.isEmpty(data)) {
                subContacts.addAll(data);
            }
        }
        spliceGroupData();
    }

    /**
     * 拼接层级带有分隔符的列表
     */
    private void spliceGroupData() {
        // Rebuilds the rows from all pages loaded so far, then chains the next request. Example:
        // total_count 120, 50 loaded and the screen visible requests current_page_index + 1; with
        // 120 loaded, total_count INVALID_COUNT or nothing loaded, finishLoading becomes true.
        contactExplorerAdapter.setData(groupDataByType(subContacts));
        // Records whether the screen was hidden at this point, so onHideToVisible knows paging may
        // need resuming.
        pagingPaused = !isActivityVisible();
        if (total_count != INVALID_COUNT && total_count > subContacts.size() && isActivityVisible() && subContacts.size() > 0) { //分页加载
            finishLoading = false;
            getSubAddressDataFromServer(pid, tenant_id, orgId, current_page_index + 1);
        } else {
            finishLoading = true;
        }
        checkEmptyUI();
    }

    @Override
    protected void onHideToVisible() {
        // Resumes only if the more-pages conditions still hold, so a pagingPaused flag left set
        // after the last page triggers nothing.
        if (pagingPaused && total_count != INVALID_COUNT && total_count > subContacts.size() && subContacts.size() > 0) {
            pagingPaused = false;
            getSubAddressDataFromServer(pid, tenant_id, orgId, current_page_index + 1);
        }
    }

    private void checkEmptyUI() {
        // EMPTY only when the built row list has no rows at all; a list holding only a loading or
        // user-number row counts as NORMAL.
        if (ListUtil.isEmpty(contactExplorerAdapter.getViewData())) {
            contactExplorerAdapter.setState(MultiStateListView.State.EMPTY);
        } else {
            contactExplorerAdapter.setState(MultiStateListView.State.NORMAL);
        }
    }

    private void initDivider() {
        // Fixed ids and a non-person flag keep these marker rows out of person-only checks, such
        // as the PER_BOTTOM step in groupDataByType.
        divider = new SubContact();
        divider.setId("group_divider");
        divider.setPerson(false);
        divider.setType(ContactExplorerAdapter.SecondLevelItemType.DIVIDER.value);
    }

    private void initAllSelect() {
        allSelectItem = new SubContact();
        allSelectItem.setId("all_select");
        allSelectItem.setPerson(false);
        allSelectItem.setType(ContactExplorerAdapter.SecondLevelItemType.ALL_SELECT.value);
    }

    /**
     * 拼接层级带有分隔符的列表
     *
     * @return
     */
    private ArrayList<SubContact> groupDataByType(ArrayList<SubContact> subContacts) {
        // Splits the visible children into departments and people, each in server order, laid out
        // as: [divider, select-all, divider] departments, divider, [select-all, divider] people,
        // then an optional loading row and user-number row. At most one select-all row is added.
        ArrayList<SubContact> data = new ArrayList<>();
        ArrayList<SubContact> sections = new ArrayList<>();
        ArrayList<SubContact> persons = new ArrayList<>();
        boolean hasAllSelect = false, hasDivider = false;
        boolean visible = false;
        for (int i = 0; i < subContacts.size(); i++) {
            // Children rejected for the current hierarchy code are left out of both groups but
            // still count in subContacts.size() for paging.
            visible = AddressUtil.checkContactVisible(currentHierarchyCode, subContacts.get(i));
            if (visible) {
                if (!subContacts.get(i).isPerson()) {
                    subContacts.get(i).setType(ContactExplorerAdapter.SecondLevelItemType.ORG.value);
                    sections.add(subContacts.get(i));
                } else {
                    subContacts.get(i).setType(ContactExplorerAdapter.SecondLevelItemType.PER_CENTER.value);
                    persons.add(subContacts.get(i));
                }
            }
        }
        if (sections.size() > 0) {
            // Department select-all needs department selection on; when it is added, hasAllSelect
            // stops a second select-all above the people.
            if (chParam.isSelectMode() && chParam.isEnableSelectDept() && chParam.isEnableAllSelect()) {
                hasAllSelect = true;
                data.add(divider);
                data.add(allSelectItem);
                data.add(divider);
            }
            data.addAll(sections);
        }
        if (sections.size() > 0 && persons.size() > 0) {
            data.add(divider);
            hasDivider = true;
        }
        if (persons.size() > 0) {
            if (chParam.isSelectMode() && chParam.isEnableAllSelect() && !hasAllSelect) {
                // When departments exist the divider between the groups is already here, so only
                // one divider precedes select-all.
                if (!hasDivider) {
                    data.add(divider);
                }
                data.add(allSelectItem);
                data.add(divider);
            }
            data.addAll(persons);
        }
        // The final person row becomes PER_BOTTOM; a list ending in a department is left as is.
        // Types are set on the shared SubContact objects, and each regrouping first resets people
        // to PER_CENTER.
        if (data.size() > 0) {
            if (data.get(data.size() - 1).isPerson()) {
                data.get(data.size() - 1).setType(ContactExplorerAdapter.SecondLevelItemType.PER_BOTTOM.value);
            }
        }
        // A trailing loading row while more pages are expected, for example total_count 120 with
        // 50 loaded.
        if (total_count != INVALID_COUNT && total_count > subContacts.size() && subContacts.size() > 0) {
            SubContact loading = new SubContact();
            loading.setId("loading");
            loading.setType(ContactExplorerAdapter.SecondLevelItemType.LOADING.value);
            data.add(loading);
        }
        // The user-number row appears only when paging is complete, outside select mode, with the
        // gray switch on and a non-placeholder count stored for this pid.
        if (total_count != INVALID_COUNT && subContacts.size() > 0 && total_count <= subContacts.size() && !chParam.isSelectMode() && GrayUtil.hasGray("show-contacts-count")) {
            if (userNumMap.containsKey(pid)) {
                int count = userNumMap.get(pid);
                if (count != INVALID_COUNT) {
                    SubContact userNum = new SubContact();
                    userNum.setId("user_num");
                    userNum.setType(ContactExplorerAdapter.SecondLevelItemType.USER_NUM.value);
                    userNum.setCount(count);
                    data.add(userNum);
                }
            }
        }
        return data;
    }

    /**
     * 定位到通讯路径的最后一条数据
     */
    private void relocationContactPath() {
        // The scroll is posted so it runs after newly added breadcrumb views are laid out; run
        // directly, fullScroll would use the old width.
        pathLayout.post(new Runnable() {
            @Override
            public void run() {
                pathLayout.fullScroll(View.FOCUS_RIGHT);
            }
        });
        refreshPathButton();
    }

    private void addPath(BaseContact contact) {
        // Each crumb is a TextView tagged with its contact, which onClick reads to find the level;
        // arrow and bold styling are applied afterwards by refreshPathButton.
        TextView arrow = new TextView(this);
        arrow.setText(contact.getName());
        arrow.setTextSize(16);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        arrow.setPadding(DensityUtils.dip2px(0), DensityUtils.dip2px(10), DensityUtils.dip2px(8), DensityUtils.dip2px(10));
        arrow.setLayoutParams(layoutParams);
        arrow.setTag(contact);
        arrow.setOnClickListener(this);
        arrow.setTextColor(ThemeUtils.sPrimaryColor);
        pathContainer.addView(arrow);
    }

    private void refreshPathButton() {
        // Only the last crumb is bold, without an arrow, and padded with trailing spaces; earlier
        // crumbs are trimmed, which removes spaces added while they were last, and get the arrow
        // icon. Must run after every change to the breadcrumb.
        int count = pathContainer.getChildCount();
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            TextView view = (TextView) pathContainer.getChildAt(i);
            if (i == count - 1) {
                view.setCompoundDrawables(null, null, null, null);
                view.setText(view.getText().toString() + "        ");
                view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                view.setText(view.getText().toString().trim());
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.into_icon), null);
                view.setCompoundDrawablePadding(DensityUtils.dip2px(10));
                view.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }
    }

    /**
     * 跳到下一层layer
     *
     * @param contact
     */
    private void goToNextPath(BaseContact contact, String tantanId, String orgId) {
        // Appends the department to the path and breadcrumb, then reloads from page 0 with it as
        // pid.
        if (contactHierarchyPath == null || contact == null || TextUtils.isEmpty(contact.getId())) {
            return;
        }

        contactHierarchyPath.add(contact);
        addPath(contact);
        relocationContactPath();
        refreshDataByHierarchyOrSubItem(contact, tantanId, orgId, 0);
    }

    /**
     * 跳到指定位置
     *
     * @param position
     */
    private void goToHierarchy(BaseContact position) {
        // Keeps path entries up to and including the tapped one, matched by id ignoring case; for
        // path root, A, B, C, tapping A keeps root, A. Tapping the last crumb makes count equal
        // the path size, so nothing happens. The crumb views are rebuilt because they hold no
        // index of their own.
        int count = 0;
        ArrayList<BaseContact> cleanHierarchy = new ArrayList<>();
        for (BaseContact contact : contactHierarchyPath) {
            cleanHierarchy.add(contact);
            count++;
            if (contact.getId().equalsIgnoreCase(position.getId())) {
                break;
            }
        }
        if (count == contactHierarchyPath.size()) {
            return;
        }
        pathContainer.removeAllViews();
        contactHierarchyPath.clear();
        for (BaseContact contact : cleanHierarchy) {
            addPath(contact);
            contactHierarchyPath.add(contact);
        }
        relocationContactPath();
        refreshDataByHierarchyOrSubItem(position, tenant_id, orgId, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
        // Only breadcrumb views carry a BaseContact tag; the root crumb closes the screen and any
        // other crumb trims the path back to it.
        Object object = view.getTag();
        if (object != null && object instanceof BaseContact) {
            BaseContact item = (BaseContact) object;
            if (item.getId().equalsIgnoreCase(DEFAULT_CONTACT)) {
                finish();
            } else {
                if (contactHierarchyPath != null) {
                    goToHierarchy(item);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps are ignored unless the list is NORMAL, so rows are not acted on while loading,
        // empty or in error.
        if (contactExplorerAdapter == null || contactExplorerAdapter.getState() != MultiStateListView.State.NORMAL) {
            return;
        }
        SubContact contact = contactExplorerAdapter.getMSItem(position);
        if (contact == null) return;
        if (contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.ORG.value) {
            // In department-select mode a row tap toggles the department in CHHelper and enables
            // the go-to-next link only while the department is unselected; without department
            // selection the tap enters it.
            if (chParam.isSelectMode() && chParam.isEnableSelectDept()) {
                TextView goToNextView = (TextView) view.findViewById(R.id.goToNext);
                goToNextView.setTextColor(ThemeUtils.getInstance().getEnabledColors(ThemeUtils.sPrimaryColor, ThemeUtils.sPrimaryDisableColor));
                if (contact.isSelect()) {
                    isSelectAll = false;
                    CHHelper.removeChoose(contact);
                    if (goToNextView != null) {
                        goToNextView.setEnabled(true);
                    }
                } else {
                    CHHelper.addChoose(contact);
                    if (goToNextView != null) {
                        goToNextView.setEnabled(false);
                    }
                }
            } else {
                goToNextPath(contact, tenant_id, orgId);
            }
        } else if (contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.PER_CENTER.value ||
                contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.PER_BOTTOM.value) {
            // In select mode a person tap goes to CHHelper.selectContact, and isSelectAll is
            // cleared first when that person was already selected.
            if (chParam.isSelectMode()) {
                if (contact.isSelect()) {
                    isSelectAll = false;
                }
                CHHelper.selectContact(contact);
                return;
            }
            goToContactDetailV3Activity(contactHierarchyPath, contact);
        } else if (contactExplorerAdapter.getItemViewType(position) == ContactExplorerAdapter.SecondLevelItemType.ALL_SELECT.value) {
            // Select-all is honoured only once every page is loaded, so it covers the whole level.
            if (!finishLoading) {
                return;
            }
            if (isSelectAll) { //取消全选，选择了继续选择，表示未全选
                // Unselecting removes every listed row except divider, loading and select-all rows
                // from CHHelper; one notifyChange at the end then informs observers.
                isSelectAll = false;
                if (!ListUtil.isEmpty(contactExplorerAdapter.getViewData())) {
                    for (int i = 0; i < contactExplorerAdapter.getViewData().size(); i++) {
                        SubContact temp = contactExplorerAdapter.getViewData().get(i);
                        if (temp.getType() != ContactExplorerAdapter.SecondLevelItemType.DIVIDER.value &&
                                temp.getType() != ContactExplorerAdapter.SecondLevelItemType.LOADING.value &&
                                temp.getType() != ContactExplorerAdapter.SecondLevelItemType.ALL_SELECT.value) {
                            CHHelper.removeChoose(temp, false);
                        }
                    }
                }
            } else {
                isSelectAll = true;
                //超出选择上限时，撤销本次新增的选择
                boolean isAlert = false;
                // Eligible rows: departments only with department selection on, and never a
                // disabled joined person or, unless allowed, the signed-in user, matching the rows
                // buildPersonLayout draws as disabled.
                String thisWzsId = (String) SpfUtil.getValue("wzs_user_id", "");
                if (!ListUtil.isEmpty(contactExplorerAdapter.getViewData())) {
                    ArrayList<SubContact> oldChoose = new ArrayList<>();
                    for (int i = 0; i < contactExplorerAdapter.getViewData().size(); i++) {
                        SubContact temp = contactExplorerAdapter.getViewData().get(i);
                        if (temp.getType() != ContactExplorerAdapter.SecondLevelItemType.DIVIDER.value &&
                                temp.getType() != ContactExplorerAdapter.SecondLevelItemType.LOADING.value &&
                                temp.getType() != ContactExplorerAdapter.SecondLevelItemType.ALL_SELECT.value &&
                                (chParam.isEnableSelectDept() || temp.isPerson()) &&
                                !(chParam.isDisableJoined() && CHHelper.containInJoin(temp.getWzsUserId())) &&
                                (chParam.isEnableSelectSelf() || !thisWzsId.equalsIgnoreCase(temp.getWzsUserId()))) {
                            // Only newly added items (SUCCESS) are recorded, so the rollback after
                            // OVER_LIMIT keeps earlier selections. Example: with room for 3 more,
                            // the fourth add returns OVER_LIMIT and the three just added are
                            // removed again.
                            ADD_STATUS status = CHHelper.addChoose(temp, false);
                            if (status == ADD_STATUS.SUCCESS) {
                                oldChoose.add(temp);
                            } else if (status == ADD_STATUS.OVER_LIMIT) {
                                isSelectAll = false;
                                isAlert = true;
                                break;
                            }
                        }
                    }
                    if (isAlert && !ListUtil.isEmpty(oldChoose)) {
                        for (int i = 0; i < oldChoose.size(); i++) {
                            CHHelper.removeChoose(oldChoose.get(i), false);
                        }
                    }

                }
            }
            // Sent after either branch; the observers notified include the one this screen
            // registered in multi-select mode.
            MySoftDataManager.getInstance().getContext().getContentResolver().notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
        }
    }

    /**
     * 跳转到联系人详情界面
     *
     * @param path
     * @param subContact
     */
    private void goToContactDetailV3Activity(ArrayList<BaseContact> path, SubContact subContact) {
        // Passes the current breadcrumb path, root entry included, plus the tenant and org ids to
        // the detail screen.
        Intent intent = new Intent(this, ContactDetailV3Activity.class);
        intent.putExtra("contact", subContact);
        intent.putExtra("tenant_id", tenant_id);
        intent.putExtra("orgId", orgId);
        intent.putParcelableArrayListExtra("path", path);
        startActivity(intent);
    }

    private void refreshDataByHierarchyOrSubItem(BaseContact data, String tenant_id, String orgId, int page_index) {
        // pid is set before both requests so handleMessage accepts only replies for the new level
        // and the count placeholder is keyed by it.
        pid = data.getId();
        getUserNum();
        getSubAddressDataFromServer(data.getId(), tenant_id, orgId, page_index);
    }

    @Override
    public void handleMessage(Message msg) {
        // Count and page replies both carry a SubResponseData, and anything else is ignored.
        if (msg.obj == null || !(msg.obj instanceof AddressHttpService.SubResponseData)) {
            return;
        }
        AddressHttpService.SubResponseData data = (AddressHttpService.SubResponseData) msg.obj;
        // A reply whose pid differs, such as a late page from a level the user has already left,
        // is dropped.
        if (pid == null || !pid.equalsIgnoreCase(data.pid)) {
            return;
        }
        switch (msg.what) {
            case GET_USER_NUM_SUCCESS: {
                // If paging has already finished the rows are rebuilt now so the user-number row
                // appears; otherwise the final page's grouping adds it.
                userNumMap.put(data.pid, data.total_count);
                if (finishLoading) {
                    spliceGroupData();
                }
                break;
            }
            case GET_SUB_ADDRESS_SUCCESS: {
                // All three fields are set before setSubAddressData because grouping and the
                // next-page check read them.
                current_page_index = data.page_index;
                currentHierarchyCode = data.hierarchyCode;
                total_count = data.total_count;
                setSubAddressData(data.page_index == 0, data.subContacts);

                break;
            }
            case GET_SUB_ADDRESS_NO_DATA:
            case GET_SUB_ADDRESS_JSON_FAIL:
            case GET_SUB_ADDRESS_FAIL: {
                current_page_index = data.page_index;
                // INVALID_COUNT ends paging and hides the loading and user-number rows; a failed
                // later page keeps the rows already loaded, while a failed first page leaves the
                // list empty.
                total_count = INVALID_COUNT;
                setSubAddressData(data.page_index == 0, null);

                // Any message from the server response is shown as a toast.
                if (data.baseResponse != null &&
                        !TextUtils.isEmpty(data.baseResponse.message)) {
                    ToastUtil.showToastDefault(getBaseContext(), data.baseResponse.message);
                }

                break;
            }
        }
    }
}
