/*
 * Shows the device's contacts in a list sorted by pinyin, with a letter side bar for jumping
 * through it. Loading starts only after the contact permission callback. A background task then
 * builds the sorted list and the set of first letters. It publishes the list on mHandler and sends
 * LOAD_CONTACTS_SUCCESS, and handleMessage refreshes the adapter and resizes the side bar. A
 * content observer only flags that system contacts changed, and the list is reloaded when the
 * screen becomes visible again. A tap selects the contact's id through CHHelper in select mode and
 * otherwise opens the detail screen.
 */
package com.zalrevio.mobileplatform.contact.sortlistview;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.LocalContactUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.activity.AddressCollectActivity;
import com.zalrevio.mobileplatform.contact.activity.LocalContactDetailActivity;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.PhoneContact;
import com.zalrevio.mobileplatform.contact.util.MultiContactUtil;
import com.zalrevio.mobileplatform.search.SearchActivity;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.SystemContactListener;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateListView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.apache.cordova.MContact.CHHelper;

/**
 * 本地通讯录
 */
public class PhoneContactsActivity extends SoftBaseActivity {
    /**
     * Sent only after sourceDateList has been replaced, so handleMessage always sees the new list.
     */
    public static final int LOAD_CONTACTS_SUCCESS = 1;

    private MultiStateListView sortListView;
    private SideBar sideBar;
    private TextView dialog;
    private SortAdapter adapter;
    /**
     * The whole list is replaced on mHandler's thread, never edited in place. Click positions
     * index into it because the adapter receives this same list.
     */
    private ArrayList<PhoneContact> sourceDateList;
    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private PinyinComparator pinyinComparator;
    /**
     * The distinct first letters, sorted case-insensitively, become the side bar's rows and set
     * its height.
     */
    private String[] mSortArray;
    /**
     * Cleared and refilled on every filledData call, so letters from deleted contacts drop out.
     */
    private HashSet<String> mSortLetters;
    private SystemContactChangeObserver systemContactChangeObserver;

    private final String TAG = "PhoneContactsActivity";
    private Disposable mDisposable;
    /**
     * Set by the observer and consumed by onHideToVisible, so many changes while hidden cause a
     * single reload.
     */
    private boolean isSystemContactChanged = false;

    /**
     * Built from the launching intent. It decides select mode and is passed on to search and to
     * the collect-or-recent lookup.
     */
    private CHParam chParam;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_phone_contacts);
        systemContactChangeObserver = new SystemContactChangeObserver();
        // The observer is registered with descendants included, and it must be unregistered in
        // onDestroy to release this activity.
        getContentResolver().registerContentObserver(ContentUrl.SYSTEM_CONTACT__LIST_CHANGED, true, systemContactChangeObserver);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (systemContactChangeObserver != null) {
            getContentResolver().unregisterContentObserver(systemContactChangeObserver);
            systemContactChangeObserver = null;
        }
        super.onDestroy();
        // Disposing the permission subscription stops its callback from starting a load after the
        // activity is gone.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (null != intent) {
            chParam = CHHelper.defaultCHParam(intent);
        }
    }

    private void initViews() {
        initHeadView();
        pinyinComparator = new PinyinComparator();
        // 设置右侧pinyin条
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        Drawable drawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_local_contacts_indexer);
        // An alpha of 60 out of 255 makes the letter popup mostly transparent.
        drawable.setAlpha(60);
        ViewUtil.setBackground(dialog,drawable);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // A result of -1 means no contact starts with that letter, and the scroll position
                // is left as it is.
                if (position != -1) {
                    sortListView.setSelection(position);
                }
            }
        });
        sortListView = (MultiStateListView) findViewById(R.id.contacts);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the adapter is in the loading or empty state.
                if (adapter != null && adapter.getState() == MultiStateListView.State.NORMAL) {
                    if (ListUtil.isNotOutOfBounds(sourceDateList, position)) {
                        PhoneContact entityContact = sourceDateList.get(position);
                        // In select mode only the id is copied into a new LocalContact; the name
                        // and avatar are not passed on.
                        if (chParam.isSelectMode()) {
                            if (entityContact != null) {
                                LocalContact localContact = new LocalContact();
                                localContact.setId(entityContact.getId());
                                CHHelper.selectContact(localContact);
                            }
                        } else {
                            goToContactDetail(entityContact);
                        }
                    }
                }
            }
        });
        // On the first load sourceDateList is still null. The LOADING state covers the list until
        // updateListView supplies the data.
        adapter = new SortAdapter(this, sourceDateList);
        adapter.setState(MultiStateListView.State.LOADING);
        sortListView.setAdapter(adapter);

        mDisposable = SystemContactListener.requestContactPermission(this, integer -> {
            new GetPhoneContacts().execute();
        });
    }

    @Override
    protected void onHideToVisible() {
        LogUtil.i(TAG, "系统联系人发生变化,重新获取一下通讯录");
        // The list is reloaded only if the observer fired while the screen was hidden, and the
        // flag is cleared in both cases.
        if (isSystemContactChanged) {
            new GetPhoneContacts().execute();
        }
        isSystemContactChanged = false;
    }

    private void goToContactDetail(PhoneContact entityContact) {
        Intent intent = new Intent(this, LocalContactDetailActivity.class);
        intent.putExtra("contact", entityContact);
        startActivity(intent);
    }

    /**
     * Runs the query and the sorting off the main thread, and hands results back through mHandler
     * rather than onPostExecute.
     */
    private class GetPhoneContacts extends AsyncTask<ArrayList<PhoneContact>, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(ArrayList<PhoneContact>... params) {
            // 获取手机通讯录
            ArrayList<PhoneContact> list = LocalContactUtil.getAllPhoneContacts(PhoneContactsActivity.this,
                    PhoneContact.class);
            // Runs on a background thread. mSortLetters and mSortArray are written here, the new
            // list is published to sourceDateList on mHandler's thread, and the UI reads them only
            // after the message reaches mHandler.
            final ArrayList<PhoneContact> loadedList = filledData(list);
            if (loadedList != null) {
                // 根据a-z进行排序源数据
                Collections.sort(loadedList, pinyinComparator);
                if (mSortLetters != null) {
                    // The array is sized to the number of distinct letters. "#" sorts before "A"
                    // because its character code, 35, is lower than 65, which matches the
                    // comparator putting "#" contacts first.
                    mSortArray = new String[mSortLetters.size()];
                    mSortLetters.toArray(mSortArray);
                    Arrays.sort(mSortArray, String.CASE_INSENSITIVE_ORDER);
                }
                // Assigning the field inside the posted runnable keeps the write on mHandler's
                // thread, ahead of the message that reads it.
                mHandler.post(() -> {
                    sourceDateList = loadedList;
                    mHandler.sendEmptyMessage(LOAD_CONTACTS_SUCCESS);
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private void initHeadView() {
        // 左侧
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.contact_phone_contact);
        // 右侧 第二个
        setRightTwoVisibility(View.VISIBLE);
        setRightTwoBackground(R.drawable.icon_headview_serarch);
        setRightTwoLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(PhoneContactsActivity.this, SearchActivity.class).putExtra("search_catalog", SearchActivity.SEARCH_CATALOG.CONTACT.value()).putExtra("choose_param", chParam));
            }
        });

    }

    /**
     * 为ListView填充数据
     *
     * @param date
     * @return
     */
    private ArrayList<PhoneContact> filledData(ArrayList<PhoneContact> date) {
        ArrayList<PhoneContact> sortList = new ArrayList<PhoneContact>();
        if (mSortLetters == null) {
            mSortLetters = new HashSet<String>();
        } else {
            mSortLetters.clear();
        }
        // Each entry is a new PhoneContact carrying only the name, avatar, id, full pinyin and
        // first letter. For example, pinyin "zhang" gives first letter "Z", while an empty pinyin
        // or one starting with a digit falls under "#".
        for (int i = 0; i < date.size(); i++) {
            PhoneContact sortModel = new PhoneContact();
            sortModel.setName(date.get(i).getName());
            sortModel.setAvatar(date.get(i).getAvatar());
            sortModel.setId(date.get(i).getId());
            // 汉字转换成拼音
            sortModel.setFullPinYin(StringUtils.getNoneNullString(PinYinUtil.getInstance().getFullPinYin(date.get(i).getName())));
            String sortString = "";
            if (!StringUtils.isNull(sortModel.getFullPinYin())) {
                sortString = sortModel.getFullPinYin().substring(0, 1);
            }
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.toUpperCase(Locale.US).matches("[A-Z]")) {
                sortModel.setFirstLetter(sortString.toUpperCase(Locale.US));
                mSortLetters.add(sortString.toUpperCase(Locale.US));
            } else {
                mSortLetters.add("#");
                sortModel.setFirstLetter("#");
            }
            sortList.add(sortModel);
        }
        return sortList;

    }

    /**
     * The adapter's state decides whether the list, the empty view or the loader is shown, and it
     * also gates item clicks.
     */
    private void checkEmptyUI() {
        if (ListUtil.isEmpty(sourceDateList)) {
            adapter.setState(MultiStateListView.State.EMPTY);
        } else {
            adapter.setState(MultiStateListView.State.NORMAL);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The progress dialog is hidden for every message, not only a successful load.
        hideProgressDialog();
        switch (msg.what) {
            case LOAD_CONTACTS_SUCCESS:
                if (adapter != null) {
                    adapter.updateListView(sourceDateList);
                    checkEmptyUI();
                }

                if (sideBar != null) {
                    if (null != mSortArray) {
                        // The bar is 30dp wide and exactly one row high per letter. For example,
                        // 27 letters (A–Z plus "#") give a height of 27 × singleHeight pixels,
                        // centred vertically on the right edge.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtils.dip2px(30), SideBar.singleHeight * mSortArray.length);
                        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                        sideBar.setLayoutParams(lp);
                    }
                    // The array is passed even when null, and SideBar then draws nothing.
                    sideBar.setIndexs(mSortArray);
                }
                break;
            case LocalContactUtil.ADD_COLLECT_OR_RECENT_SUCCESS:
                // After a collect or recent entry is added, the list is refreshed for the local
                // range and the collect screen opens.
                MultiContactUtil.getColloctOrRecentlyList(PhoneContactsActivity.this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.LOCAL);
                AddressCollectActivity.LaunchAddressCollectActivity(this);
                break;
            case LocalContactUtil.ADD_COLLECT_OR_RECENT_FAILED:
                ToastUtil.showToastDefault(getBaseContext(), R.string.contact_add_fail);
                break;
        }
    }

    /**
     * The observer is constructed with mHandler, so onChange is delivered through mHandler. It
     * only records the change and skips it once the activity is finishing.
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
