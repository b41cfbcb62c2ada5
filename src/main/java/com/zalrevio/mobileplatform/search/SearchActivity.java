/*
 * Runs the in-app search screen. Text typed into the header box starts a search, and its results
 * are collected into the shared result list held by MySoftDataManager and shown as an expandable
 * list; an empty box shows the stored search history and the catalog toggles instead. A search is
 * a chain of steps driven through mHandler: server contacts, then local phone contacts, then
 * messages. Each step posts a finished code tagged with the search serial number, and
 * handleMessage starts the next step or redraws. Every new query takes a fresh serial number, so
 * callbacks and messages from an older query are dropped. Tapping a "more" row switches from the
 * overview (up to five items per group) to one full group, and the back link returns to the
 * overview.
 */
package com.zalrevio.mobileplatform.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.MyExtendsKt;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.HistoryMessageUtil;
import com.zalrevio.db.LocalContactUtil;
import com.zalrevio.db.entity.HistoryMessage;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.NativeAppUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.contact.activity.AddressCollectActivity;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.contact.activity.LocalContactDetailActivity;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.LocalSearchContact;
import com.zalrevio.mobileplatform.contact.entity.PhoneContact;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.contact.util.MultiContactUtil;
import com.zalrevio.mobileplatform.search.entity.SearchResultContact;
import com.zalrevio.mobileplatform.search.entity.SearchResultGroup;
import com.zalrevio.mobileplatform.search.entity.SearchResultMessage;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.work.activity.MsgDetailListActivity;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.SchemeUtil;
import com.zalrevio.util.SoftKeyboardUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.ClearEdit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.MContact.CHHelper;

public class SearchActivity extends SoftBaseActivity {
    /**
     * Cap on stored history entries: addHistory keeps the newest key plus at most MAX_HISTORY - 1
     * = 7 earlier ones.
     */
    private static final int MAX_HISTORY = 8;

    private final String TAG = "SearchActivity";
    private ClearEdit searchEditText;
    private View moreLayout;
    private View layoutHistoryView;
    private View layoutEmptyView;
    private View layoutResultView;
    private TextView emptyTipTv;
    private ExpandableListView mainListView;
    private SearchAdapter searchAdapter;
    /**
     * Stamp of the newest search, set from System.currentTimeMillis() when a query starts or a
     * server "more" request is made. It is static, so every instance of this screen shares it;
     * callbacks compare their own stamp against it, and handleMessage drops any message whose
     * stamp differs.
     */
    public static long searchSerialNumber;
    /**
     * Codes posted to mHandler as msg.what, with the search stamp in msg.obj; handleMessage uses
     * them to move the search chain on.
     */
    public static final int SEARCH_SERVER_CONTACT_FINISHED = 1;
    public static final int SEARCH_LOCAL_CONTACT_FINISHED = 2;
    public static final int SEARCH_MESSAGE_FINISHED = 3;
    public static final int SEARCH_FINISHED = 4;
    /**
     * True while the grouped overview is shown, false while one whole group is shown after a
     * "more" tap. refreshUI and refreshResultUI read it to pick the data source and to decide
     * whether the back link shows.
     */
    public boolean isMainList = true;
    /**
     * Chooser parameters read from the intent. They decide select mode, multi-select, whether
     * phone contacts are searched, and the address range passed to server searches.
     */
    private CHParam chParam;
    private SystemContactChangeObserver systemContactChangeObserver;
    /**
     * Separator between entries in the stored history string; the split and the join in addHistory
     * and refreshHistroyUI must use the same value.
     */
    private static final String HISTORY_SPLIT = "\3";
    private LinearLayout layoutHistoryLeftView;
    private LinearLayout layoutCatalogRightView;
    private TextView catalogContactTv;
    private TextView catalogMessageTv;
    /**
     * Catalog requested by the launching intent. Any value other than BOTH hides the catalog
     * toggles and fixes the toggle selection in initView.
     */
    private int search_catalog = SEARCH_CATALOG.BOTH.value;
    /**
     * Set by the contact observer while the screen may be in the background; onHideToVisible reads
     * it and resets it.
     */
    private boolean isSystemContactChanged = false;
    /**
     * Full-length message and local contact groups from the latest search, kept apart from the
     * five-item groups added to the shared result list. The "more" rows show these as the single
     * group.
     */
    private SearchResultGroup messgeGroup;
    private SearchResultGroup localContactGroup;
    /**
     * Trimmed text of the last query acted on; the watcher compares new text with it, ignoring
     * case, and skips repeats.
     */
    private String lastSearchKey = "";
    /**
     * When true, the search box is switched to show all of its right-side icons.
     */
    private boolean micVisible = false;

    /**
     * Which result kinds a search covers. getSearchCatolog derives the active value from the two
     * toggle views; the int value is the form carried by the intent extra.
     */
    public enum SEARCH_CATALOG {
        CONTACT(0), //联系人
        MESSAGE(1), //消息
        BOTH(2);    //同时联系人与消息
        public int value = 0;

        private SEARCH_CATALOG(int value) {
            this.value = value;
        }

        /**
         * Int overload next to the enum's built-in valueOf(String); it returns null for any value
         * other than 0, 1 or 2.
         */
        public static SEARCH_CATALOG valueOf(int value) {
            switch (value) {
                case 0:
                    return CONTACT;
                case 1:
                    return MESSAGE;
                case 2:
                    return BOTH;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    // 获取搜索模式
    private String getSearchMode() {
        // The mode string is passed along with every server search request.
        return chParam.isSelectMode() ? "select" : "view";
    }

    /**
     * Searches stored messages for the trimmed key. If this search is still current, it builds the
     * message groups and posts SEARCH_MESSAGE_FINISHED. When StringUtils.isNull reports the key as
     * null, nothing is searched and no finished message is posted, so the chain stops there.
     */
    public void searchMessage(String search, final long serialNumber) {
        LogUtil.i(getClass(), "keyword=" + search);
        if (!StringUtils.isNull(search)) {
            final String searchKey = search.trim();
            HistoryMessageUtil.searchMessage(searchKey, new HistoryMessageUtil.DbSelectInterface() {
                public void onResult(List<HistoryMessage> data) {
                    // Stale-result guard: once a newer query has raised searchSerialNumber above
                    // this stamp, the callback is ignored. Example: a query stamped 1000 that
                    // answers after one stamped 1200 has started is dropped.
                    if (serialNumber >= searchSerialNumber) {
                        // Two groups are built from the same rows. searchResultGroup holds at most
                        // the first five for the overview, messgeGroup holds them all for the
                        // "more" view, and both carry the full count. With no matches both stay
                        // empty and only the finished message is sent.
                        SearchResultGroup searchResultGroup = new SearchResultGroup();
                        messgeGroup = new SearchResultGroup();
                        if (!ListUtil.isEmpty(data)) {
                            LogUtil.i(getClass(),"匹配到消息结果=" + data.size());
                            searchResultGroup.setGroupName(getString(R.string.search_msg));
                            messgeGroup.setGroupName(getString(R.string.search_msg));
                            searchResultGroup.setGroupId(getString(R.string.search_msg));
                            messgeGroup.setGroupId(getString(R.string.search_msg));
                            searchResultGroup.setGroupType(SearchAdapter.GroupType.MESSAGE.value());
                            messgeGroup.setGroupType(SearchAdapter.GroupType.MESSAGE.value());
                            searchResultGroup.setTotalCount(data.size());
                            messgeGroup.setTotalCount(data.size());
                            int i = 0;
                            ArrayList<SearchResultMessage> smallMessageList = new ArrayList<>();
                            ArrayList<SearchResultMessage> bigMessageList = new ArrayList<>();

                            for (HistoryMessage message : data) {
                                SearchResultMessage searchResultMessage = new SearchResultMessage();
                                searchResultMessage.setMsgType(message.type);

                                // Plain text messages are titled by their app name; other types
                                // use their own title.
                                if ("text".equalsIgnoreCase(message.type)) {
                                    searchResultMessage.setTitle(message.appName);
                                } else {
                                    searchResultMessage.setTitle(message.title);
                                }

                                // Long content is cut for display: a 150-character body keeps its
                                // first 100 characters, while a 101-character body is kept whole.
                                if (StringUtils.getNoneNullString(message.content).length() > 101) {
                                    searchResultMessage.setContent(message.content.substring(0, 100));
                                } else {
                                    searchResultMessage.setContent(message.content);
                                }

                                searchResultMessage.setAppCode(message.appCode);
                                searchResultMessage.setAppLogoUrl(message.appLogoUrl);
                                searchResultMessage.setOpenUrl(message.openUrl);
                                searchResultMessage.setSchemeUrl(message.schemeUrl);
                                searchResultMessage.setAppLogoUrl(message.appLogoUrl);
                                searchResultMessage.setTime(message.msgTime);
                                searchResultMessage.setOriginal(message.original);
                                searchResultMessage.setApp(message.isApp);
                                searchResultMessage.setAppOpenUrl(message.appOpenUrl);
                                searchResultMessage.setAppName(message.appName);
                                searchResultMessage.setShareType(message.shareType);
                                searchResultMessage.setShareLogoUrl(message.shareLogoUrl);
                                searchResultMessage.setAppSecret(message.appSecret);
                                searchResultMessage.setAppType(message.appType);
                                searchResultMessage.setBundleId(message.bundleId);
                                searchResultMessage.setScheme(message.scheme);
                                searchResultMessage.setVersionName(message.versionName);
                                searchResultMessage.setAppStoreUrl(message.appStoreUrl);
                                searchResultMessage.setMsgId(message.msgId);

                                // Only the first five matches (i = 0 to 4) reach the overview
                                // group; every match goes into the full list.
                                if (i < 5) {
                                    smallMessageList.add(searchResultMessage);
                                }

                                bigMessageList.add(searchResultMessage);
                                i++;
                            }

                            if (smallMessageList.size() > 0) {
                                searchResultGroup.setMessages(smallMessageList);
                            }

                            if (bigMessageList.size() > 0) {
                                messgeGroup.setMessages(bigMessageList);
                            }
                        }

                        // With BOTH, message results are appended after any contact groups already
                        // collected for this query. With a single catalog, the shared list is
                        // cleared first, so only messages remain.
                        if (getSearchCatolog() == SEARCH_CATALOG.BOTH) {
                            if (!ListUtil.isEmpty(searchResultGroup.getMessages())) {
                                MySoftDataManager.getInstance().getSearchResult().add(searchResultGroup);
                            }
                        } else {
                            MySoftDataManager.getInstance().getSearchResult().clear();
                            if (!ListUtil.isEmpty(searchResultGroup.getMessages())) {
                                MySoftDataManager.getInstance().getSearchResult().add(searchResultGroup);
                            }
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_MESSAGE_FINISHED, searchSerialNumber));
                    }
                }
            });
        }
    }

    /**
     * Searches phone contacts only when the chooser allows them. Otherwise it posts
     * SEARCH_LOCAL_CONTACT_FINISHED at once, so the chain moves on without a lookup. A key that
     * StringUtils.isNull reports as null posts nothing.
     */
    public void searchLocalContact(String search, final long serialNumber) {
        LogUtil.i(getClass(), "keyword=" + search);
        if (!chParam.isEnableShowPhoneContact()) {
            mHandler.sendMessage(mHandler.obtainMessage(SEARCH_LOCAL_CONTACT_FINISHED, searchSerialNumber));
        } else if (!StringUtils.isNull(search)) {
            LocalContactUtil.searchContact(SearchActivity.this, search.trim(), new LocalContactUtil.PhoneContactSelectInterface() {
                public void onResult(List<LocalSearchContact> data) {
                    // Same stale-result guard as in searchMessage: callbacks from an older query
                    // are ignored.
                    if (serialNumber >= searchSerialNumber) {
                        SearchResultGroup searchResultGroup = new SearchResultGroup();
                        // As with messages, the overview group gets the first five contacts and
                        // localContactGroup keeps all of them for the "more" view.
                        localContactGroup = new SearchResultGroup();
                        if (!ListUtil.isEmpty(data)) {
                            LogUtil.i(getClass(),"匹配到本地联系人结果=" + data.size());
                            searchResultGroup.setGroupName(getString(R.string.search_mobile_contact));
                            localContactGroup.setGroupName(getString(R.string.search_mobile_contact));
                            searchResultGroup.setGroupId(getString(R.string.search_mobile_contact));
                            localContactGroup.setGroupId(getString(R.string.search_mobile_contact));
                            searchResultGroup.setGroupType(SearchAdapter.GroupType.CONTACT_LOCAL.value());
                            localContactGroup.setGroupType(SearchAdapter.GroupType.CONTACT_LOCAL.value());
                            searchResultGroup.setTotalCount(data.size());
                            localContactGroup.setTotalCount(data.size());
                            int i = 0;

                            ArrayList<LocalSearchContact> localSmallContacts = new ArrayList<>();
                            ArrayList<LocalSearchContact> localBigContacts = new ArrayList<>();

                            for (LocalSearchContact localSearchContact : data) {
                                if (i < 5) {
                                    localSmallContacts.add(localSearchContact);
                                }

                                localBigContacts.add(localSearchContact);
                                i++;
                            }

                            if (localSmallContacts.size() > 0) {
                                searchResultGroup.setLocalContacts(localSmallContacts);
                            }

                            if (localBigContacts.size() > 0) {
                                localContactGroup.setLocalContacts(localBigContacts);
                            }
                        }

                        if (!ListUtil.isEmpty(searchResultGroup.getLocalContacts())) {
                            // Inserted at index 0, so phone contacts are listed ahead of any
                            // server contact groups already in the shared list; messages, when
                            // searched, are appended after both.
                            MySoftDataManager.getInstance().getSearchResult().add(0, searchResultGroup);
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_LOCAL_CONTACT_FINISHED, searchSerialNumber));
                    }
                }
            });
        }
    }

    /**
     * Reads the catalog from the toggle views. A selected contact toggle wins, then a selected
     * message toggle, and with neither selected both kinds are searched. The two click handlers
     * keep at most one toggle selected.
     */
    public SEARCH_CATALOG getSearchCatolog() {
        if (catalogContactTv.isSelected()) {
            return SEARCH_CATALOG.CONTACT;
        }
        if (catalogMessageTv.isSelected()) {
            return SEARCH_CATALOG.MESSAGE;
        }
        return SEARCH_CATALOG.BOTH;
    }

    TextWatcher watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs on every edit. The text is trimmed and compared with lastSearchKey ignoring case,
        // so adding trailing spaces or changing only letter case starts no new search.
        public void afterTextChanged(Editable s) {
            String search = StringUtils.getNoneNullString(s.toString()).trim();
            LogUtil.i(TAG,"search=" + search);
            if (search.equalsIgnoreCase(lastSearchKey)) {
                return;
            }
            lastSearchKey = search;
            // A non-empty key hides every panel while results load, resets to the overview and
            // empties the shared result list. It then takes a fresh stamp before any request is
            // issued, so earlier callbacks fail the stamp check.
            if (search.length() > 0) {
                showPanel(null);
                isMainList = true;

                MySoftDataManager.getInstance().getSearchResult().clear();
                SEARCH_CATALOG catalog = getSearchCatolog();

                searchSerialNumber = System.currentTimeMillis();

                // Routing. Message-only searches skip contacts. Without phone contacts, the server
                // search runs alone, and SEARCH_FINISHED is posted if it returns false. With
                // address support, the server search runs first and a false return falls back to
                // the phone contact search. Without address support, only messages are searched.
                if (catalog == SEARCH_CATALOG.MESSAGE) {
                    searchMessage(search, searchSerialNumber);
                } else {
                    String searchMode = getSearchMode();

                    if (!chParam.isEnableShowPhoneContact()) {
                        // The key sent to the server is lowercased with the device's default
                        // locale.
                        if (!SearchHttpService.getSearchResult(SearchActivity.this, chParam.getAdRange(), search.trim().toLowerCase(Locale.getDefault()), mHandler, searchSerialNumber, searchMode)) {
                            mHandler.sendMessage(mHandler.obtainMessage(SEARCH_FINISHED, searchSerialNumber));
                        }
                    } else if (AddressUtil.enableAddress()) {
                        if (!SearchHttpService.getSearchResult(SearchActivity.this, chParam.getAdRange(), search.trim().toLowerCase(Locale.getDefault()), mHandler, searchSerialNumber, searchMode)) {
                            MyExtendsKt.loge("搜索本地", "");
                            searchLocalContact(search.trim(), searchSerialNumber);
                        }
                    } else {
                        searchMessage(search, searchSerialNumber);
                    }
                }
            } else {
                // Clearing the box returns to the history panel and rebuilds the history chips.
                showPanel(layoutHistoryView);
                refreshHistroyUI();
            }
        }
    };

    /**
     * Drives the search chain. Codes 4101 and 4102 close the progress dialog and open the address
     * collection screen, and 4101 first requests the collected-or-recent list. Every other code is
     * treated as a search step and needs a Long stamp in msg.obj equal to searchSerialNumber. A
     * missing or non-Long obj becomes Long.MIN_VALUE, which fails that check, so the message is
     * dropped.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4101:
                hideProgressDialog();
                MultiContactUtil.getColloctOrRecentlyList(this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.LOCAL);
                AddressCollectActivity.LaunchAddressCollectActivity(this);
                break;
            case 4102:
                hideProgressDialog();
                AddressCollectActivity.LaunchAddressCollectActivity(this);
                break;
            default:
                // The catalog is read at handling time, from the current toggle state.
                SEARCH_CATALOG catalog = getSearchCatolog();
                long serialNumber = Long.MIN_VALUE;

                if (msg.obj != null && msg.obj instanceof Long) {
                    serialNumber = (long) msg.obj;
                }

                if (serialNumber != searchSerialNumber) {
                    return;
                }
                switch (msg.what) {
                    // After server contacts: on the overview with phone contacts enabled, the
                    // phone contact search follows, using the box's current text; otherwise the
                    // results are shown. In the single-group view, this step ends a server "more"
                    // request.
                    case SEARCH_SERVER_CONTACT_FINISHED:
                        if (isMainList) {
                            if (!chParam.isEnableShowPhoneContact()) {
                                refreshUI();
                            } else {
                                searchLocalContact(searchEditText.getText().toString(), serialNumber);
                            }
                        } else {
                            refreshUI();
                        }
                        break;
                    // After phone contacts: on the overview with catalog BOTH, messages are
                    // searched next; otherwise the collected groups are shown.
                    case SEARCH_LOCAL_CONTACT_FINISHED:
                        if (isMainList) {
                            if (catalog == SEARCH_CATALOG.BOTH) {
                                searchMessage(searchEditText.getText().toString(), serialNumber);
                            } else {
                                refreshUI();
                            }
                        } else {
                            refreshUI();
                        }
                        break;
                    // Falls through: a finished message search and SEARCH_FINISHED both end the
                    // chain by redrawing.
                    case SEARCH_MESSAGE_FINISHED:

                    case SEARCH_FINISHED:
                        refreshUI();
                        break;
                    default:
                }
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search);

        if (MySoftDataManager.getInstance().getSystemContactsForSearch() != null) {
            MySoftDataManager.getInstance().getSystemContactsForSearch().clear();
        }
        MySoftDataManager.getInstance().setSystemContactsForSearch(null);
        systemContactChangeObserver = new SystemContactChangeObserver();
        getContentResolver().registerContentObserver(ContentUrl.SYSTEM_CONTACT__LIST_CHANGED, true, systemContactChangeObserver);
        initDataFromWhere();
        initView();
        refreshUI();
        // Reset after refreshUI; until this line, the static stamp may still hold the value left
        // by an earlier instance.
        searchSerialNumber = 0;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_SEARCH_HISTORY");
        LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).registerReceiver(refreshHistory, intentFilter);

        if (chParam.isEnableMultiSelect()) {
            choosePerLayout.setVisibility(View.VISIBLE);
            getContentResolver().registerContentObserver(ContentUrl.CHOOSE_PER_CHANGE, true, choosePerChange);
        } else {
            choosePerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChoosePerChange() {
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        if (MySoftDataManager.getInstance().getSystemContactsForSearch() != null) {
            MySoftDataManager.getInstance().getSystemContactsForSearch().clear();
        }
        MySoftDataManager.getInstance().setSystemContactsForSearch(null);

        if (systemContactChangeObserver != null) {
            getContentResolver().unregisterContentObserver(systemContactChangeObserver);
            systemContactChangeObserver = null;
        }

        if (refreshHistory != null) {
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).unregisterReceiver(refreshHistory);
            refreshHistory = null;
        }

        if (chParam.isEnableMultiSelect()) {
            getContentResolver().unregisterContentObserver(choosePerChange);
        }

        super.onDestroy();
    }

    /**
     * Reads the chooser parameters and launch options from the intent. Select mode overrides any
     * requested catalog with CONTACT, which makes initView hide the catalog toggles and preselect
     * the contact toggle.
     */
    private void initDataFromWhere() {
        Intent intent = getIntent();
        if (intent != null) {
            chParam = CHHelper.defaultCHParam(intent);
            micVisible = intent.getBooleanExtra("micVisible", false);
            search_catalog = intent.getIntExtra("search_catalog", SEARCH_CATALOG.BOTH.value());
            if (chParam.isSelectMode()) {//多选、单选模式下，只允许联系人搜索
                search_catalog = SEARCH_CATALOG.CONTACT.value();
            }
        }
    }

    /**
     * Builds the screen. The header's search box gets the text watcher and keyboard handling, the
     * three panels are looked up, and the list, catalog toggles, history clearing and back link
     * get their listeners. It must run after initDataFromWhere, because it reads micVisible,
     * chParam and search_catalog.
     */
    private void initView() {
        getHeadView().setSearchEditVisibility(View.VISIBLE);
        searchEditText = getHeadView().getClearEdit();

        if (micVisible) {
            searchEditText.setRightIconMode(ClearEdit.RightIconMode.ALL.value);
        }
        searchEditText.setEtFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.addTextChangedListener(watcher);
        layoutHistoryView = findViewById(R.id.layout_history);
        layoutEmptyView = findViewById(R.id.layout_empty);
        emptyTipTv = (TextView) layoutEmptyView.findViewById(R.id.tv_empty_tips);
        layoutResultView = findViewById(R.id.layout_result);
        moreLayout = layoutResultView.findViewById(R.id.more_layout);
        TextView backToMain = moreLayout.findViewById(R.id.back_to_main);
        backToMain.setTextColor(ThemeUtils.sPrimaryColor);
        // Enlarges the back link's touch area by the given margins around it.
        ViewUtil.enlargeClickRect(backToMain, 15, 20, 15, 20);
        backToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back link: returns to the overview, using the shared result list still held,
                // without searching again.
                isMainList = true;
                refreshResultUI();
            }
        });

        mainListView = layoutResultView.findViewById(R.id.main_listview);
        mainListView.setGroupIndicator(null);
        mainListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes group clicks, so groups cannot be collapsed;
                // refreshResultUI expands all of them.
                return true;
            }
        });
        mainListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView groupView, View childView, int groupPosition, int childPosition, long id) {
                // Each group type marks special rows with sentinel values: "MORE" for a row that
                // opens the full group and "NO_MORE" for a row that does nothing. The sentinel
                // sits in the id for server contacts, the phone for local contacts and the appCode
                // for messages. Every path returns false.
                SearchResultGroup searchResultGroup = (SearchResultGroup) searchAdapter.getGroup(groupPosition);
                if (searchResultGroup != null) {
                    int groupType = searchResultGroup.getGroupType();

                    if (groupType == SearchAdapter.GroupType.CONTACT_SERVER.value()) {
                        SearchResultContact searchResultContact = (SearchResultContact) searchAdapter.getChild(groupPosition, childPosition);
                        if (searchResultContact != null) {
                            if ("MORE".equalsIgnoreCase(searchResultContact.getId())) {//查看更多
                                // Server "more": the full group is fetched again by group id under
                                // a fresh stamp, with all panels hidden while it loads. The
                                // SEARCH_SERVER_CONTACT_FINISHED step then redraws the
                                // single-group view.
                                MySoftDataManager.getInstance().setSearchSingleGroup(null);
                                searchSerialNumber = System.currentTimeMillis();
                                SearchHttpService.getSearchResultWithGroupId(SearchActivity.this, searchEditText.getText().toString().trim(), searchResultGroup.getGroupId(), mHandler, searchSerialNumber, getSearchMode());
                                showPanel(null);
                                isMainList = false;
                            } else if (!"NO_MORE".equalsIgnoreCase(searchResultContact.getId())) {//"无更多联系人"
                                AnalysisUtil.eventTriggered("20000_00_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                                if (!StringUtils.isNull(searchResultContact.getName())) {

                                    // Builds a SubContact from the row; the org id comes from the
                                    // group, not the row. The tapped name is recorded in history,
                                    // then select mode hands the contact to the chooser and view
                                    // mode opens the contact details.
                                    SubContact subContact = new SubContact();
                                    subContact.setAvatar(searchResultContact.getAvatar());
                                    subContact.setName(searchResultContact.getName());
                                    subContact.setPhone(searchResultContact.getPhone());
                                    subContact.setWzsUserId(searchResultContact.getWzsUserId());

                                    subContact.setUserId(searchResultContact.getUserId());
                                    subContact.setId(searchResultContact.getId());
                                    subContact.setOrgId(searchResultGroup.getOrgId());

                                    subContact.setPerson(true);
                                    subContact.setOrgUserId(searchResultContact.getOrgUserId());
                                    subContact.setSelect(searchResultContact.isSelect());
                                    subContact.setFullPinYin(searchResultContact.getFullPinYin());
                                    subContact.setImUserId(searchResultContact.getImUserId());

                                    addHistory(searchResultContact.getName());
                                    if (chParam.isSelectMode()) {
                                        CHHelper.selectContact(subContact);
                                    } else {
                                        Intent intent = new Intent(SearchActivity.this, ContactDetailV3Activity.class);
                                        intent.putExtra("contact", subContact);
                                        intent.putExtra("tenant_id", searchResultGroup.getGroupId());
                                        intent.putExtra("orgId", searchResultGroup.getOrgId());
                                        startActivity(intent);
                                    }
                                }

                            }
                        }
                    } else if (groupType == SearchAdapter.GroupType.CONTACT_LOCAL.value()) {
                        LocalSearchContact localSearchContact = (LocalSearchContact) searchAdapter.getChild(groupPosition, childPosition);
                        if (localSearchContact != null) {
                            // Local "more" needs no request: the full list kept in
                            // localContactGroup becomes the single group.
                            if ("MORE".equalsIgnoreCase(localSearchContact.getPhone())) {//查看更多
                                MySoftDataManager.getInstance().setSearchSingleGroup(null);
                                MySoftDataManager.getInstance().setSearchSingleGroup(localContactGroup);
                                isMainList = false;
                                refreshUI();
                            } else if (!"NO_MORE".equalsIgnoreCase(localSearchContact.getPhone())) {//"无更多联系人"
                                AnalysisUtil.eventTriggered("20000_00_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                                if (!StringUtils.isNull(localSearchContact.getName())) {

                                    PhoneContact phoneContact = new PhoneContact();
                                    phoneContact.setAvatar(localSearchContact.getAvatar());
                                    phoneContact.setName(localSearchContact.getName());
                                    phoneContact.setId(localSearchContact.getId());

                                    addHistory(localSearchContact.getName());

                                    // In select mode, the chooser receives a LocalContact carrying
                                    // only the id and the current time as its update time.
                                    if (chParam.isSelectMode()) {
                                        LocalContact localContact = new LocalContact();
                                        localContact.setId(localSearchContact.getId());
                                        localContact.setUpdateTime(LocalContactUtil.getCurrentTime());

                                        CHHelper.selectContact(localContact);
                                    } else {
                                        Intent intent = new Intent(SearchActivity.this, LocalContactDetailActivity.class);
                                        intent.putExtra("contact", phoneContact);
                                        startActivity(intent);
                                    }
                                }

                            }
                        }
                    } else if (groupType == SearchAdapter.GroupType.MESSAGE.value()) {
                        SearchResultMessage searchResultMessage = (SearchResultMessage) searchAdapter.getChild(groupPosition, childPosition);

                        if (searchResultMessage != null) {
                            // Message "more" likewise shows the full messgeGroup, with no new
                            // query.
                            if ("MORE".equalsIgnoreCase(searchResultMessage.getAppCode())) {//查看更多
                                MySoftDataManager.getInstance().setSearchSingleGroup(messgeGroup);
                                isMainList = false;
                                refreshUI();
                            } else if (!"NO_MORE".equalsIgnoreCase(searchResultMessage.getAppCode())) {//"无更多消息"
                                AnalysisUtil.eventTriggered("20000_00_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                                int appType = searchResultMessage.getAppType();

                                // Messages with an open URL are opened as an H5 page or a native
                                // app, depending on appType; other app types do nothing here.
                                // Messages without one run their scheme URL when
                                // SchemeUtil.checkYzsActionWhite accepts it, and otherwise open
                                // the message detail list with the message attached.
                                if (!TextUtils.isEmpty(searchResultMessage.getOpenUrl())) {
                                    if (appType == GridType.H5_APP.value()) {
                                        String openUrl = searchResultMessage.getOpenUrl();
                                        String title = searchResultMessage.getTitle();
                                        String content = searchResultMessage.getContent();
                                        String shareLogoUrl = searchResultMessage.getShareLogoUrl();
                                        MsgDetailListActivity.jumpUrl(SearchActivity.this, searchResultMessage.getShareType(), shareLogoUrl, title, content,
                                                openUrl, searchResultMessage.getMsgId(), searchResultMessage.getAppName());
                                    } else if (appType == GridType.NATIVE_APP.value()) {
                                        NativeAppUtil.BasicInfo basicInfo = new NativeAppUtil.BasicInfo(searchResultMessage.getScheme(), searchResultMessage.getAppCode(), searchResultMessage.getAppSecret(), searchResultMessage.getMsgId(), searchResultMessage.getOpenUrl());
                                        NativeAppUtil.jumpNativeApp(SearchActivity.this, basicInfo, searchResultMessage.getBundleId(), searchResultMessage.getAppStoreUrl());
                                    }
                                } else {
                                    String schemeUrl = searchResultMessage.getSchemeUrl();
                                    if (SchemeUtil.checkYzsActionWhite(schemeUrl)) {
                                        SchemeUtil.execAction(SearchActivity.this, schemeUrl);
                                    } else {
                                        Intent intent = new Intent(SearchActivity.this, MsgDetailListActivity.class);
                                        intent.putExtra("fromSearch", true);
                                        intent.putExtra("SearchResultMessage", searchResultMessage);
                                        startActivity(intent);
                                    }
                                }

                                // For messages, the query text, not the message, is recorded in
                                // history.
                                addHistory(searchEditText.getText().toString());
                            }
                        }
                    }
                }
                return false;
            }
        });

        layoutHistoryLeftView = layoutHistoryView.findViewById(R.id.history);
        layoutCatalogRightView = layoutHistoryView.findViewById(R.id.catalog);

        catalogContactTv = layoutHistoryView.findViewById(R.id.btn_catalog_contact);
        // The contact toggle is shown and wired only when address support is on; otherwise it is
        // hidden.
        if (AddressUtil.enableAddress()) {
            catalogContactTv.setVisibility(View.VISIBLE);
            catalogContactTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each toggle flips its own state and clears the other, so at most one is
                    // selected. Deselecting leaves both off, which getSearchCatolog reads as BOTH.
                    // Only the hint changes here; the next edit picks up the new catalog.
                    catalogContactTv.setSelected(!catalogContactTv.isSelected());

                    if (catalogContactTv.isSelected()) {
                        catalogMessageTv.setSelected(false);
                        searchEditText.setHint(getString(R.string.search_edit_hint_contact));
                    } else {
                        searchEditText.setHint(getString(R.string.search_edit_hint_default));
                    }
                }
            });
        } else {
            catalogContactTv.setVisibility(View.GONE);
        }

        catalogMessageTv = layoutHistoryView.findViewById(R.id.btn_catalog_message);
        catalogMessageTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catalogMessageTv.setSelected(!catalogMessageTv.isSelected());

                if (catalogMessageTv.isSelected()) {
                    catalogContactTv.setSelected(false);
                    searchEditText.setHint(getString(R.string.search_edit_hint_message));
                } else {
                    searchEditText.setHint(getString(R.string.search_edit_hint_default));
                }
            }
        });

        // A fixed catalog from the intent hides the toggles and preselects the matching one, so
        // getSearchCatolog returns it.
        if (search_catalog != SEARCH_CATALOG.BOTH.value()) {
            layoutCatalogRightView.setVisibility(View.GONE);
            if (search_catalog == SEARCH_CATALOG.CONTACT.value()) {
                catalogContactTv.setSelected(true);
                catalogMessageTv.setSelected(false);
            } else {
                catalogContactTv.setSelected(false);
                catalogMessageTv.setSelected(true);
            }
        } else {
            layoutCatalogRightView.setVisibility(View.VISIBLE);
        }

        TextView clearText = (TextView) layoutHistoryView.findViewById(R.id.clear_text);
        clearText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing history blanks this user's stored string, whose key is the stored user
                // id plus "_history", and hides the chips without rebuilding them.
                String userKey = (String) SpfUtil.getValue("wzs_user_id", "") + "_history";
                SpfUtil.setValue(userKey, "");
                layoutHistoryLeftView.setVisibility(View.GONE);
            }
        });

        searchEditText.requestEtFocus();
        // The soft keyboard is shown 500 ms after focus is requested, not immediately.
        searchEditText.postDelayed(new Runnable() {
            public void run() {
                SoftKeyboardUtil.showSoftInput(SearchActivity.this);
            }
        }, 500);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key only hides the keyboard and records the query in
                // history; the search itself already runs from the text watcher.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        SoftKeyboardUtil.hideSoftKeyboard(SearchActivity.this);
                        addHistory(searchEditText.getText().toString());

                        return true;
                    default:
                }
                return false;
            }
        });
    }

    /**
     * Shows one of the result, history and empty panels and hides the rest. Null hides all three,
     * which is the loading state while a search runs.
     */
    private void showPanel(View layoutView) {
        if (layoutResultView != null) {
            layoutResultView.setVisibility(View.GONE);
        }
        if (layoutHistoryView != null) {
            layoutHistoryView.setVisibility(View.GONE);
        }
        if (layoutEmptyView != null) {
            layoutEmptyView.setVisibility(View.GONE);
        }
        if (layoutView != null) {
            layoutView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the panel from the box text and isMainList. Blank text shows history. The overview
     * shows results when the shared list is non-empty, and the single-group view needs a single
     * group with at least one server contact, message or local contact. Otherwise the empty panel
     * shows a no-result tip built from the query.
     */
    private void refreshUI() {
        if (searchEditText != null && searchEditText.getText() != null && !StringUtils.isNull(searchEditText.getText().toString())) {
            if (isMainList) {
                if (ListUtil.isEmpty(MySoftDataManager.getInstance().getSearchResult())) {
                    showPanel(layoutEmptyView);
                    if (emptyTipTv != null) {
                        emptyTipTv.setText(Html.fromHtml(getString(R.string.search_no_result, searchEditText.getText().replace("#229aff", ThemeUtils.getInstance().getPrimaryColor()))));
                    }
                } else {
                    showPanel(layoutResultView);
                    refreshResultUI();
                }
            } else {
                if (MySoftDataManager.getInstance().getSearchSingleGroup() != null && (MySoftDataManager.getInstance().getSearchSingleGroup().getServerContacts().size() > 0
                        || MySoftDataManager.getInstance().getSearchSingleGroup().getMessages().size() > 0
                        || MySoftDataManager.getInstance().getSearchSingleGroup().getLocalContacts().size() > 0)) {
                    showPanel(layoutResultView);
                    refreshResultUI();
                } else {
                    showPanel(layoutEmptyView);
                    if (emptyTipTv != null) {
                        emptyTipTv.setText(Html.fromHtml(getString(R.string.search_no_result, searchEditText.getText().replace("#229aff", ThemeUtils.getInstance().getPrimaryColor()))));
                    }
                }
            }
        } else {
            showPanel(layoutHistoryView);
            refreshHistroyUI();
        }
    }

    /**
     * Re-binds the adapter and loads it for the current view. The back link shows only in the
     * single-group view, the trimmed keyword is passed to the adapter, and initData picks the
     * overview or the single group. Every group is then expanded, since group clicks are consumed.
     */
    private void refreshResultUI() {
        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(this, chParam);
        }
        if (isMainList) {
            moreLayout.setVisibility(View.GONE);
        } else {
            moreLayout.setVisibility(View.VISIBLE);
        }
        mainListView.setAdapter(searchAdapter);
        if (searchEditText != null && searchEditText.getText() != null) {
            searchAdapter.setKeyword(searchEditText.getText().toString().trim());
        }

        searchAdapter.initData(isMainList);

        for (int i = 0; i < searchAdapter.getGroupCount(); i++) {
            mainListView.expandGroup(i);
        }
        searchAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    private void refreshHistroyUI() {
        List<String> historyList = null;
        String user = (String) SpfUtil.getValue("wzs_user_id", "") + "_history";
        String history = (String) SpfUtil.getValue(user, "");
        if (!StringUtils.isNull(history)) {
            // String.split drops trailing empty strings, so a stored string ending in a separator
            // yields no blank chip.
            String hisArray[] = history.split(HISTORY_SPLIT);
            if (hisArray != null && hisArray.length > 0) {
                if (historyList == null) {
                    historyList = new ArrayList<String>();
                }
                historyList.clear();
                for (int i = 0; i < hisArray.length; i++) {
                    String s = hisArray[i];
                    historyList.add(s);
                }
            }
        }
        if (historyList != null && historyList.size() > 0) {
            // Keeps the first and last children of the history row and removes the chips between
            // them. New chips are inserted from index 1, so they sit between those two. With two
            // or fewer children, nothing is removed.
            if (layoutHistoryLeftView.getChildCount() > 2) {
                layoutHistoryLeftView.removeViews(1, layoutHistoryLeftView.getChildCount() - 2);
            }
            for (int i = 0; i < historyList.size(); i++) {
                String s = historyList.get(i);
                // Each entry becomes a single-line white chip with the history button background
                // and a click listener that reruns it.
                TextView textView = new TextView(SearchActivity.this);
                textView.setMinWidth(DensityUtils.dip2px(35));
                textView.setGravity(Gravity.CENTER);
                textView.setText(s);
                textView.setSingleLine();
                // Converts the tiny text dimension from pixels to sp, because setTextSize takes
                // sp.
                textView.setTextSize(DensityUtils.px2sp(getResources().getDimension(R.dimen.text_verytiny)));
                textView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.White));
                ViewUtil.setBackground(textView, ContextCompat.getDrawable(getBaseContext(), R.drawable.btn_search_history));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = DensityUtils.dip2px(5);
                params.bottomMargin = DensityUtils.dip2px(5);
                textView.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(5), DensityUtils.dip2px(10), DensityUtils.dip2px(5));

                textView.setLayoutParams(params);
                textView.setOnClickListener(mHistoryClickListener);
                layoutHistoryLeftView.addView(textView, i + 1);
            }
            layoutHistoryLeftView.setVisibility(View.VISIBLE);
        } else {
            layoutHistoryLeftView.setVisibility(View.GONE);
        }
    }

    /**
     * Putting the chip text into the box fires the text watcher, which starts the search; the
     * cursor is then moved to the end.
     */
    private View.OnClickListener mHistoryClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString();
                searchEditText.setText(text);
                searchEditText.setSelection(StringUtils.getNoneNullString(text).length());
            }
        }
    };

    /**
     * Moves historyString, trimmed, to the front of this user's stored history, dropping any
     * earlier copy and keeping at most seven other entries. Example: with "a", "b", "c" stored and
     * "b" added, the loop keeps "a" and "c", each followed by a separator. The new key and a
     * separator go in front, and the final separator is cut, giving "b", "a", "c". Static; it
     * reads and writes only preferences.
     */
    public static void addHistory(String historyString) {
        if (StringUtils.isNull(historyString)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String user = (String) SpfUtil.getValue("wzs_user_id", "") + "_history";
        String history = (String) SpfUtil.getValue(user, "");
        historyString = historyString.trim();
        if (!StringUtils.isNull(history) && history.length() > 0) {
            String hisArray[] = history.split(HISTORY_SPLIT);
            if (hisArray != null && hisArray.length > 0) {
                int historyCount = 0;
                for (int i = 0; i < hisArray.length; i++) {
                    String s = hisArray[i];
                    // An equal entry is skipped, so the key never appears twice. The comparison is
                    // exact, so entries differing only in case are both kept.
                    if (s.equals(historyString)) {
                    } else {
                        if (historyCount < MAX_HISTORY - 1) {
                            sb.append(s);
                            sb.append(HISTORY_SPLIT);
                            historyCount++;
                        }
                    }
                }
                // When no other entry was kept, the key is stored alone.
                if (StringUtils.isNull(sb.toString())) {
                    sb.append(historyString);
                } else {
                    // The key goes in front, then the trailing separator left by the loop is
                    // removed.
                    if (sb.toString().length() > 1) {
                        sb.insert(0, historyString + HISTORY_SPLIT).
                                replace(sb.length() - 1, sb.length(), "");
                    } else {
                        sb.insert(0, historyString + HISTORY_SPLIT);
                    }
                }
                SpfUtil.setValue(user, sb.toString());
            } else {
                sb.append(historyString);
                SpfUtil.setValue(user, sb.toString());
            }
        } else {
            sb.append(historyString);
            SpfUtil.setValue(user, sb.toString());
        }
    }

    /**
     * Rebuilds the history chips on a local REFRESH_SEARCH_HISTORY broadcast, but only while the
     * history panel is visible; a finishing screen ignores it.
     */
    private BroadcastReceiver refreshHistory = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            if (intent != null && "REFRESH_SEARCH_HISTORY".equalsIgnoreCase(intent.getAction())) {
                if (layoutHistoryView.getVisibility() == View.VISIBLE) {
                    refreshHistroyUI();
                }
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if ( event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isShouldHideInput(v, event)) {
                SoftKeyboardUtil.hideSoftKeyboard(this);
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    /**
     * Compares the touch point with the focused EditText's window bounds. Example: for a box at
     * left 20 and top 100, 300 wide and 40 high, the keyboard stays for x between 20 and 320 and y
     * between 100 and 140. The edges are exclusive, so a touch exactly on a border counts as
     * outside. A null or non-EditText view returns false.
     */
    public  boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onHideToVisible() {
        if (isSystemContactChanged) {
            if (MySoftDataManager.getInstance().getSystemContactsForSearch() != null) {
                MySoftDataManager.getInstance().getSystemContactsForSearch().clear();
            }
            MySoftDataManager.getInstance().setSystemContactsForSearch(null);
        }
        isSystemContactChanged = false;
    }

    /**
     * Watches the system contact list. A change only sets isSystemContactChanged, and the cache is
     * dropped later in onHideToVisible. Callbacks are delivered through mHandler.
     */
    private class SystemContactChangeObserver extends ContentObserver {
        public SystemContactChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.i(TAG, "系统联系人发生变化,标记一下状态");
            if (isFinishing()) {
                return;
            }
            isSystemContactChanged = true;
        }
    }
}
