/*
 * Shows an address book: a root organization tree plus favourite and recent contacts, first filled
 * from a per-user cached JSON file and then from the server. Load results come back as messages to
 * handleMessage, which rebuilds the ContactSelectAdapter through refreshUI from the lists held by
 * MySoftDataManager; a ContentObserver on the recent-list URI also triggers refreshUI. Taps route
 * by ItemType to explorer, detail, collect, phone-contact or work-group screens, or in select mode
 * hand the contact to CHHelper. The shared chParam decides which contact lists are fetched and is
 * passed to each screen the taps open.
 */
package com.zalrevio.mobileplatform.contact.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.MyExtendsKt;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.LocalContactUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.contact.activity.AddressCollectActivity;
import com.zalrevio.mobileplatform.contact.activity.ChooseUserActivity;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.contact.activity.ContactExplorerActivity;
import com.zalrevio.mobileplatform.contact.activity.LocalContactDetailActivity;
import com.zalrevio.mobileplatform.contact.adapter.ContactSelectAdapter;
import com.zalrevio.mobileplatform.contact.entity.BaseContact;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.http.AddressHttpService;
import com.zalrevio.mobileplatform.contact.sortlistview.PhoneContactsActivity;
import com.zalrevio.mobileplatform.contact.util.MultiContactUtil;
import com.zalrevio.mobileplatform.fragment.BaseFragment;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.work.activity.WorkGroupActivity;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateListView;
import com.zalrevio.widget.SoftHeadView;

import java.util.ArrayList;

import org.apache.cordova.MContact.CHHelper;
import org.json.JSONObject;

public class AddressBookFragment extends BaseFragment{
    /**
     * Used as message.what values in handleMessage, where FAIL and JSON_FAIL change nothing while
     * SUCCESS and JSON_NO_DATA both rebuild the list.
     */
    public static final int UPDATE_ADDRESS_FAIL = 2;
    public static final int UPDATE_ADDRESS_JSON_FAIL = 3;
    public static final int UPDATE_ADDRESS_JSON_NO_DATA = 4;
    public static final int UPDATE_ADDRESS_SUCCESS = 1;

    private SwipeRefreshLayout swipe_container;
    private MultiStateListView contactList;
    private ContactSelectAdapter addressBookAdapter;

    /**
     * Set true in onResume and false in onDestroy; onCreateView reads it to redraw already loaded
     * data instead of reloading from cache and server when only the view is recreated.
     */
    private boolean isFragmentCreated = false;

    /**
     * Holds at most one live dialog: each showPopWindow dismisses the previous one before building
     * a new one.
     */
    private AlertDialog popupWindow;

    /**
     * True only while a pull-to-refresh is pending; handleMessage, onStop and the no-network path
     * in getAddressFromServer stop the spinner and reset it.
     */
    private Boolean refreshByHand = false;

    private RecentlyChangeObserver recentlyChangeObserver;

    /**
     * Starts as NORMAL parameters; initData replaces it with the host's parameters inside
     * ChooseUserActivity.
     */
    private CHParam chParam = CHHelper.createCHParam(CH_TYPE.NORMAL);//选人参数

    /**
     * Its onChange runs on getHandler(), so refreshUI runs there; registered in onCreate and
     * unregistered in onDestroy.
     */
    private class RecentlyChangeObserver extends ContentObserver {
        public RecentlyChangeObserver() {
            super(getHandler());
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshUI();
        }
    }

    AdapterView.OnItemClickListener addressBookClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps count only once refreshUI has set the adapter state to NORMAL, and never on the
            // search panel row.
            if (addressBookAdapter != null && addressBookAdapter.getState() == MultiStateListView.State.NORMAL) {
                if (addressBookAdapter == null
                        || addressBookAdapter.getMSItemViewType((int) id) != ItemType.SEARCH_PANEL.value()) {
                    // The row id, not the position, indexes the adapter, so a negative id has no
                    // backing item and is ignored.
                    if (id <= -1)
                        return;

                    Object object = addressBookAdapter.getItem((int) id);
                    // A row without an item shows a toast and opens nothing.
                    if (object == null) {
                        ToastUtil.showToastDefault(getActivity(),
                                R.string.contact_cannot_get_about);
                        return;
                    }

                    if (object instanceof ContactSelectAdapter.BaseData) {
                        ContactSelectAdapter.BaseData themeMangerData = (ContactSelectAdapter.BaseData) object;
                        // Tenant and org ids are read for the tapped row and only used as extras
                        // for organization and department rows.
                        String tenantId = addressBookAdapter.getTenantId((int)id);
                        String orgId = addressBookAdapter.getOrgId((int)id);
                        LogUtil.i(TAG, "tanantId=" + tenantId );
                        // ORGANIZATION sends one BaseContact under "contact", DEPARTMENT sends a
                        // parcelable list under the same key; the "type" extra tells the explorer
                        // which one it got.
                        if (themeMangerData.type == ItemType.ORGANIZATION) {
                            AnalysisUtil.eventTriggered("20000_03_01",AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            BaseContact contact = (BaseContact) themeMangerData.data;
                            MyExtendsKt.loge("组织type="+themeMangerData.type.value + "--tanantId="+tenantId+"--orgId"+orgId, "");
                            startActivity(new Intent(getActivity(), ContactExplorerActivity.class)
                                    .putExtra("contact", contact)
                                    .putExtra("type", themeMangerData.type.value)
                                    .putExtra("tanantId", tenantId)//租户
                                    .putExtra("orgId", orgId)//园区或组织Id
                                    .putExtra("choose_param", chParam));
                        } else if (themeMangerData.type == ItemType.DEPARTMENT) {
                            AnalysisUtil.eventTriggered("20000_03_02",AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            ArrayList contact = (ArrayList) themeMangerData.data;
                            startActivity(new Intent(getActivity(),
                                    ContactExplorerActivity.class)
                                    .putParcelableArrayListExtra("contact", contact)
                                    .putExtra("type", themeMangerData.type.value)
                                    .putExtra("tanantId", tenantId)//租户
                                    .putExtra("orgId", orgId)//园区或组织Id
                                    .putExtra("choose_param", chParam));
                        } else if (themeMangerData.type == ItemType.SERVER_CONTACT) {
                            AnalysisUtil.eventTriggered("20000_03_05",AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            SubContact contact = (SubContact) themeMangerData.data;
                            // In select mode the contact goes to CHHelper.selectContact and no
                            // screen opens; otherwise the server contact detail screen shows it.
                            if(chParam.isSelectMode()){
                                CHHelper.selectContact(contact);
                            }else{
                                Intent intent = new Intent(getActivity(), ContactDetailV3Activity.class);
                                intent.putExtra("contact", contact);
                                startActivity(intent);
                            }

                        } else if (themeMangerData.type == ItemType.LOCAL_CONTACT) {
                            AnalysisUtil.eventTriggered("20000_03_05",AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            LocalContact contact = (LocalContact) themeMangerData.data;
                            // Same select-or-detail choice as for server contacts, but opening the
                            // local contact detail screen.
                            if(chParam.isSelectMode()){
                                CHHelper.selectContact(contact);
                            }else{
                                Intent intent = new Intent(getActivity(), LocalContactDetailActivity.class);
                                intent.putExtra("contact", contact);
                                startActivity(intent);
                            }

                        } else if (themeMangerData.type == ItemType.COLLECT) {
                            AnalysisUtil.eventTriggered("20000_03_04",AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            goToCollectActivity();
                        } else if (themeMangerData.type == ItemType.PHONE_CONTACTS) {
                            AnalysisUtil.eventTriggered("20000_03_03",AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            goToPhoneContactsActivity();
                        } else if (themeMangerData.type == ItemType.DISCUSS) {
                            // Opens the work group list in ALL mode; unlike the other branches it
                            // passes no chParam and records no event.
                            Intent intent = new Intent(getActivity(), WorkGroupActivity.class);
                            intent.putExtra("pageMode", WorkGroupActivity.PageMode.ALL.value());
                            getActivity().startActivity(intent);
                        } else if (themeMangerData.type == ItemType.COLLECT_TOP) {
                            AnalysisUtil.eventTriggered("20000_03_04",AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            goToCollectActivity();
                        }
                    }
                }
            }
        }
    };

    /**
     * Precondition: refreshUI must already have created the adapter, since the field is used
     * without a null check.
     */
    public void notifyDataSetChanged(){
        this.addressBookAdapter.notifyDataSetChanged();
    }

    private void goToPhoneContactsActivity() {
        Intent intent = new Intent(getActivity(), PhoneContactsActivity.class);
        intent.putExtra("choose_param",chParam);
        startActivity(intent);
    }

    private void goToCollectActivity() {
        Intent intent = new Intent(getActivity(), AddressCollectActivity.class);
        intent.putExtra("choose_param",chParam);
        startActivity(intent);
    }

    /**
     * Cache first so the list can draw before the network answers: parseRootAddress reports to
     * mHandler like the server call does. Read or JSON errors are only logged and the server
     * request and contact-list load still run.
     */
    private void getDataFromCacheOrServer(){
        String userId = (String) SpfUtil.getValue("wzs_user_id", "");
        try {
            byte[] bytes = FileUtil.readFileFromStorage(getActivity(), userId + "/addressbook/root-address.json");
            // A missing or empty cache file skips parsing.
            if (bytes != null && bytes.length > 0) {
                AddressHttpService.parseRootAddress(mHandler, new JSONObject(new String(bytes, "utf-8")));
            }
        } catch (Exception e) {
            LogUtil.i(getClass(), e);
        }

        //通讯录接口 服务
        getAddressFromServer();

        //获取联系人
        if(chParam.isEnableShowPhoneContact()){
            MultiContactUtil.getColloctOrRecentlyList(getActivity(), 1, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.BOTH);//有外部联系人
        }else{
            //IM版只获取服务器联系人
            MultiContactUtil.getImColloctOrRecentlyList(getActivity(),1,chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.SERVER);
        }
    }

    /**
     * Rebuilds the list from MySoftDataManager's shared data and does nothing while the fragment
     * is being removed. The adapter is created once and reused, but is reattached every call
     * because onCreateView may have inflated a new list view; contactList must already be set by
     * initView.
     */
    private void refreshUI() {
        if(isRemoving())
            return;

        if(addressBookAdapter == null)
            addressBookAdapter = new ContactSelectAdapter(getActivity());
        contactList.setAdapter(addressBookAdapter);

        //通讯录接口
        addressBookAdapter.setTenantRootAddress(MySoftDataManager.getInstance().getTenantRootAddress());

        //获取联系人
        if(chParam.isEnableShowPhoneContact()) {
            //有外部联系人
            addressBookAdapter.setMultiTypeContacts(MySoftDataManager.getInstance().getRencentContacts());
        }else{
            //IM版只获取服务器联系人
            addressBookAdapter.setMultiTypeContacts(MySoftDataManager.getInstance().getImRencentContacts());
        }

        // initData runs after both setters so it sees both lists; setting NORMAL afterwards is
        // what lets tap and long-press handlers act.
        addressBookAdapter.initData(chParam);
        addressBookAdapter.setState(MultiStateListView.State.NORMAL);
    }

    /**
     * A false result from getRootAddress is treated as no network; only during a manual refresh is
     * the spinner stopped after a 1000 ms delay with a no-network toast. When the request goes
     * out, handleMessage stops the spinner on the reply.
     */
    private void getAddressFromServer(){
        boolean isHttpSuccess = AddressHttpService.getRootAddress(getActivity(), mHandler, chParam.getAdRange());
        if(!isHttpSuccess && refreshByHand){
            if(swipe_container != null){
                swipe_container.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        swipe_container.setRefreshing(false);
                        refreshByHand = false;
                        ToastUtil.showToastDefault(getActivity(), R.string.no_net);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Removes the contact from the server's recent list. On success the favourite and recent lists
     * are reloaded with BOTH range whatever the phone-contact flag; a failed callback shows a
     * delete-failed toast and a false return a no-network toast.
     */
    private void removeRecentlyFromServer(final String orgId, final String userId) {
        boolean isSuccess = AddressHttpService.removeFavoritePeople(getActivity(), orgId, userId, AddressHttpService.FAVORITE_TYPE_RECENTLY, new AddressHttpService.HttpCallBack() {
            @Override
            public void onSuccess() {
                //获取联系人
                MultiContactUtil.getColloctOrRecentlyList(getActivity(),1,chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.BOTH);
            }

            @Override
            public void onFailed() {
                ToastUtil.showToastDefault(getActivity(), R.string.contact_delete_fail);
            }
        });
        if(!isSuccess){
            ToastUtil.showToastDefault(getActivity(), R.string.no_net);
        }
    }

    /**
     * Messages arriving after the activity is gone or finishing are dropped.
     */
    @Override
    public void handleMessage(Message message) {
        if(getActivity() == null || getActivity().isFinishing())
            return;

        // Any reply, failure codes included, ends a manual refresh so the spinner never stays on.
        if (refreshByHand && swipe_container != null) {
            swipe_container.setRefreshing(false);
            refreshByHand = false;
        }

        switch (message.what) {
            case UPDATE_ADDRESS_FAIL:
                break;
            case UPDATE_ADDRESS_JSON_FAIL:
                break;
            case UPDATE_ADDRESS_JSON_NO_DATA:
            case UPDATE_ADDRESS_SUCCESS:
                refreshUI();
                break;

            // Replies from LocalContactUtil after a local contact is removed from the collect or
            // recent list in the dialog.
            case LocalContactUtil.REMOVE_COLLECT_OR_RECENT_SUCCESS:
                // Reloads the lists with BOTH range, as in removeRecentlyFromServer's success
                // callback.
                MultiContactUtil.getColloctOrRecentlyList(getActivity(),1,chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.BOTH);
                break;
            case LocalContactUtil.REMOVE_COLLECT_OR_RECENT_FAILED:
                ToastUtil.showToastDefault(getActivity(), R.string.contact_delete_fail);
                break;
            default:
                break;
        }
    }

    /**
     * The observer is unregistered here, before super.onDestroy, using the still attached
     * activity's resolver.
     */
    @Override
    public void onDestroy() {
        isFragmentCreated = false;

        if(recentlyChangeObserver != null){
            this.getActivity().getContentResolver().unregisterContentObserver(recentlyChangeObserver);
            recentlyChangeObserver = null;
        }

        hideProgressDialog();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentCreated = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i(getClass(), "onCreate()......");

        // Registered in onCreate rather than with the view, so recent-list changes refresh the
        // list while the fragment lives; true also matches descendant URIs.
        recentlyChangeObserver = new RecentlyChangeObserver();
        this.getActivity().getContentResolver().registerContentObserver(ContentUrl.ADDRESSBOOK_RECENTLY_LIST_CHANGED_URI, true, recentlyChangeObserver);
        // Must run before onCreateView, because loading and clicks read chParam.
        initData();
    }

    private void initData() {
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity != null && fragmentActivity instanceof ChooseUserActivity){
            ChooseUserActivity activity = (ChooseUserActivity)fragmentActivity;
            chParam = activity.getChParam();
        }
    }

    /**
     * The header is shown and styled only when hosted in MainActivity. First view creation loads
     * cache and server data; a later one only redraws what is already loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.addressbook_main, container, false);
        mHeadView = (SoftHeadView) view.findViewById(R.id.headview);
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity != null && fragmentActivity instanceof MainActivity){
            visibleHeadView();
            updateHeadView();
        }else{
            goneHeadView();
        }
        initView(view);

        //通讯录接口 服务
        if (!isFragmentCreated) {
            getDataFromCacheOrServer();
        } else {
            refreshUI();
        }

        return view;
    }

    /**
     * Stops a pending pull-to-refresh so the spinner is off when the user returns; a later reply
     * no longer sees refreshByHand set.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (swipe_container != null) {
            swipe_container.setRefreshing(false);
            refreshByHand = false;
        }
    }

    private void initView(View view) {
        swipe_container = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        contactList = (MultiStateListView) view.findViewById(R.id.pull_refresh_listview);
        // The same theme color four times keeps the whole spinner animation in one color.
        swipe_container.setColorSchemeColors(ThemeUtils.sPrimaryColor, ThemeUtils.sPrimaryColor, ThemeUtils.sPrimaryColor,ThemeUtils.sPrimaryColor);
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the request so the no-network path and handleMessage know to stop the
                // spinner; manual refresh skips the cache file.
                refreshByHand = true;
                getAddressFromServer();
                if(chParam.isEnableShowPhoneContact()){
                    //有外部联系人
                    MultiContactUtil.getColloctOrRecentlyList(getActivity(), 1, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.BOTH);
                }else{
                    //IM版只获取服务器联系人
                    MultiContactUtil.getImColloctOrRecentlyList(getActivity(),1,chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.SERVER);
                }
            }
        });

        contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {
                // Always returns true, so a long press never also fires the click listener. Only
                // acts in non-select mode, on local or server contacts with data and a name
                // StringUtils.isNull accepts.
                if(addressBookAdapter != null && addressBookAdapter.getState() == MultiStateListView.State.NORMAL){
                    if(id <= -1)
                        return true;

                    Object object = addressBookAdapter.getMSItem((int) id);
                    if (object != null && object instanceof ContactSelectAdapter.BaseData) {
                        ContactSelectAdapter.BaseData baseData = (ContactSelectAdapter.BaseData) object;
                        if(baseData.data != null && !chParam.isSelectMode()) {
                            if(baseData.type == ItemType.LOCAL_CONTACT){
                                LocalContact localContact = (LocalContact) baseData.data;
                                if(!StringUtils.isNull(localContact.getName())){
                                    showPopWindow(localContact);
                                }
                            }else if(baseData.type == ItemType.SERVER_CONTACT){
                                SubContact subContact = (SubContact) baseData.data;
                                if(!StringUtils.isNull(subContact.getName())){
                                    showPopWindow(subContact);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        });
        contactList.setOnItemClickListener(addressBookClickListener);
    }

    /**
     * show() comes before setContentView so the custom layout replaces the dialog's default
     * content. Deleting goes through LocalContactUtil, whose result reaches handleMessage as
     * REMOVE_COLLECT_OR_RECENT_SUCCESS or FAILED.
     */
    private void showPopWindow(final LocalContact contact) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = new AlertDialog.Builder(getActivity()).create();
        popupWindow.show();
        popupWindow.getWindow().setContentView(R.layout.contact_pop_up_window);

        View dividerView = popupWindow.findViewById(R.id.divider_enterprise);
        dividerView.setBackgroundColor(ThemeUtils.sPrimaryColor);
        TextView titleTextView = (TextView) popupWindow.findViewById(androidx.media.R.id.title);
        titleTextView.setText(contact.getName());
        titleTextView.setTextColor(ThemeUtils.sPrimaryColor);

        TextView deleteTextView = (TextView) popupWindow.findViewById(R.id.delete_text);
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes whether or not removal was started.
                if (contact != null) {
                    LocalContactUtil.removeContactFromCollectOrRecently(contact, 1, mHandler);
                }

                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Same dialog as for local contacts, but deletion calls removeRecentlyFromServer, which
     * reports through its own callback instead of mHandler.
     */
    private void showPopWindow(final SubContact contact) {
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        popupWindow = new AlertDialog.Builder(getActivity()).create();
        popupWindow.show();
        popupWindow.getWindow().setContentView(R.layout.contact_pop_up_window);

        View dividerView = popupWindow.findViewById(R.id.divider_enterprise);
        dividerView.setBackgroundColor(ThemeUtils.sPrimaryColor);
        TextView titleTextView = (TextView) popupWindow.findViewById(androidx.media.R.id.title);
        titleTextView.setText(contact.getName());
        titleTextView.setTextColor(ThemeUtils.sPrimaryColor);

        TextView deleteTextView = (TextView) popupWindow.findViewById(R.id.delete_text);
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a user id there is nothing to remove on the server, so the dialog only
                // closes.
                if(contact != null && !StringUtils.isNull(contact.getUserId())){
                    removeRecentlyFromServer(contact.getOrgId(), contact.getUserId());
                }
                if(popupWindow != null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Styles the header as a bold, left-aligned contacts title on white, hiding the left and
     * second right controls; skipped while the fragment is being removed. onCreateView calls it
     * only when hosted in MainActivity, after mHeadView has been found.
     */
    public void updateHeadView() {
        if(isRemoving())
            return;

        setLeftLayoutVisibility(View.GONE);
        mHeadView.setTitleSize(20);
        mHeadView.setTitleTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        setRightTwoVisibility(View.GONE);
        setHeadViewColor(ContextCompat.getColor(getActivity(), R.color.White));
        // The 16 dp title offset is converted to pixels before use.
        mHeadView.setTitle(SoftHeadView.TitlePosition.LEFT, DensityUtils.dip2px(16.0F), R.string.contact_list);
        setTitleColor(ContextCompat.getColor(getActivity(), R.color.main_text_color));
    }
}
