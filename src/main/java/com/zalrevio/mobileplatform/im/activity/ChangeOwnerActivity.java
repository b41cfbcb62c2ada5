/*
 * Lets the user pick a new owner from a discussion group's members and returns that member's IM id
 * to the caller. The group comes from the launching intent. A background thread builds a list of
 * every member except the current owner, tags each with an index letter and sorts it. A message
 * hands the list and the sorted letters to handleMessage, which fills the adapter and sizes the
 * side index bar. Tapping a row opens a confirm dialog; confirming sets RESULT_OK with an
 * "imUserId" extra and finishes the activity.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog;
import com.zalrevio.mobileplatform.contact.sortlistview.SideBar;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;
import com.zalrevio.widget.MultiStateListView;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class ChangeOwnerActivity extends SoftBaseActivity {

    /**
     * Message code posted by buildData once the sorted member list and index letters are ready.
     */
    private static final int BUILD_DATA_FINISH = 1;
    private MultiStateListView memberList;
    /**
     * Adapter over the shared data list; its state (loading, empty, normal) decides whether rows
     * are real members.
     */
    private MyAdapter adapter;
    private SideBar sideBar;
    private TextView dialog;
    private MyComparator myComparator;
    /**
     * Distinct index letters, sorted, shown on the side bar; written by the background thread
     * before it posts BUILD_DATA_FINISH.
     */
    private String[] sortArray;
    private DiscussGroupInfo discussGroupInfo;

    @Override
    public void handleMessage(Message msg) {
        // Receives the list built off-thread, so the data list read by the adapter is only
        // replaced here and never while the worker is running.
        switch (msg.what) {
            case BUILD_DATA_FINISH:
                // A null payload keeps the previous rows, but the empty check still runs.
                if (null != msg.obj) {
                    ArrayList<DataBean> gl = (ArrayList<DataBean>) msg.obj;
                    data.clear();
                    data.addAll(gl);
                }
                checkEmptyUI();
                //控制侧边栏高度
                if (sideBar != null) {
                    if (sortArray != null) {
                        // The bar is 30dp wide and exactly tall enough for its letters, e.g. five
                        // letters give five times SideBar.singleHeight, so short lists get a short
                        // bar.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtils.dip2px(30), SideBar.singleHeight * sortArray.length);
                        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        sideBar.setLayoutParams(params);
                    }
                    sideBar.setIndexs(sortArray);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Letters seen while building the list; reused and cleared on each build.
     */
    private HashSet<String> sortLetters;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_owner);
        // initData must run first because it creates the data list and comparator that the adapter
        // and the builder use; buildData runs last so the adapter exists when its result arrives.
        initData();
        initView();
        buildData();
    }

    private void initData() {
        myComparator = new MyComparator();
        data = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            // Without this extra the group stays null, no members are built and the list ends in
            // the empty state.
            discussGroupInfo = intent.getParcelableExtra("discussGroupInfo");
        }
    }

    private void initView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.im_change_owner);
        memberList = (MultiStateListView) findViewById(R.id.memberList);
        adapter = new MyAdapter();
        // Starts in the loading state until the background build posts its result.
        adapter.setState(MultiStateListView.State.LOADING);
        memberList.setAdapter(adapter);
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored unless real member rows are shown, so loading or empty
                // placeholder rows never open the dialog.
                if (adapter != null && adapter.getState() == MultiStateListView.State.NORMAL) {
                    if (ListUtil.isNotOutOfBounds(data, position)) {
                        final DataBean dataBean = data.get(position);
                        if (dataBean != null) {
                            final TwoBtnPromptDialog promptDialog = new TwoBtnPromptDialog(ChangeOwnerActivity.this);
                            promptDialog.setPromptLeftBtnText(R.string.cancel);
                            promptDialog.setPromptLeftBtnClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    promptDialog.closePromptDialog();
                                }
                            });
                            promptDialog.setPromptRightBtnText(R.string.ok);
                            promptDialog.setPromptRightBtnClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    promptDialog.closePromptDialog();
                                    Intent intent = new Intent();
                                    // The caller reads the chosen member's IM id from this extra;
                                    // cancelling returns no result.
                                    intent.putExtra("imUserId", dataBean.imUserId);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            });
                            promptDialog.showPromptDialog(getString(R.string.im_change_owner_tip, dataBean.name));
                        }
                    }
                }
            }
        });

        dialog = (TextView) findViewById(com.zhihu.matisse.R.id.dialog);
        sideBar = (SideBar) findViewById(R.id.sideBar);
        Drawable drawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_local_contacts_indexer);
        // Alpha 60 out of 255 makes the popup letter background mostly transparent.
        drawable.setAlpha(60);
        ViewUtil.setBackground(dialog, drawable);
        sideBar.setTextView(dialog);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    memberList.setSelection(position);
                }
            }
        });
    }

    private void checkEmptyUI() {
        // Switches the adapter between showing member rows and the empty placeholder.
        if (!ListUtil.isEmpty(data)) {
            adapter.setState(MultiStateListView.State.NORMAL);
        } else {
            adapter.setState(MultiStateListView.State.EMPTY);
        }
    }

    private void buildData() {
        // Pinyin conversion for every member runs on a worker thread; results leave it only
        // through the handler message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<DataBean> gl = new ArrayList<>();
                if (sortLetters == null) {
                    sortLetters = new HashSet<>();
                } else {
                    sortLetters.clear();
                }
                if (discussGroupInfo != null) {
                    for (DetailUserInfo info : discussGroupInfo.getJoinedMember()) {
                        // Excludes the current owner, compared to each member id ignoring case, so
                        // the owner can't be picked.
                        if (!discussGroupInfo.getOwner().equalsIgnoreCase(info.imUserId)) {
                            DataBean addressBookInfo = new DataBean();
                            addressBookInfo.name = info.name;
                            addressBookInfo.avatar = info.avatar;
                            addressBookInfo.imUserId = info.imUserId;
                            // Full pinyin of the name, never null, so a name whose pinyin is
                            // "zhangsan" gets the index letter "Z".
                            addressBookInfo.fullNamePinYin = StringUtils.getNoneNullString(PinYinUtil.getInstance().getFullPinYin(addressBookInfo.name));
                            String str = "";
                            if (!StringUtils.isNull(addressBookInfo.fullNamePinYin)) {
                                str = addressBookInfo.fullNamePinYin.substring(0, 1);
                            }
                            // Anything that isn't an ASCII letter after upper-casing, including an
                            // empty pinyin, falls into the "#" group, so every firstLetter is one
                            // uppercase letter or "#".
                            if (str.toUpperCase(Locale.US).matches("[A-Z]")) {
                                addressBookInfo.firstLetter = str.toUpperCase(Locale.US);
                                sortLetters.add(str.toUpperCase(Locale.US));
                            } else {
                                sortLetters.add("#");
                                addressBookInfo.firstLetter = "#";
                            }
                            gl.add(addressBookInfo);
                        }
                    }
                }

                // Sorting here keeps rows of the same letter adjacent, which the header and
                // divider logic in getMSView relies on.
                Collections.sort(gl, myComparator);

                sortArray = new String[sortLetters.size()];
                sortLetters.toArray(sortArray);
                // "#" sorts before "A", matching the comparator, which also puts "#" rows first.
                Arrays.sort(sortArray, String.CASE_INSENSITIVE_ORDER);
                mHandler.sendMessage(mHandler.obtainMessage(BUILD_DATA_FINISH, gl));
            }
        }).start();
    }

    private ArrayList<DataBean> data;

    /**
     * Section numbers are character codes of index letters, not positions in a sections array.
     */
    class MyAdapter extends MultiStateAdapter implements SectionIndexer {

        @Override
        public int getPositionForSection(int section) {
            // Linear scan for the first row whose index letter has the given char code; -1 when no
            // row has it.
            for (int i = 0; i < getCount(); i++) {
                String letter = StringUtils.getNoneNullString(data.get(i).firstLetter).toUpperCase(Locale.US);
                char firstChar = letter.charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            if (ListUtil.isNotOutOfBounds(data, position) && !StringUtils.isNull(data.get(position).firstLetter)) {
                // Returns the letter's char code, e.g. 65 for "A", so it can be fed straight back
                // to getPositionForSection.
                return data.get(position).firstLetter.charAt(0);
            }
            return -1;
        }

        @Override
        public Object[] getSections() {
            // No sections array is provided; the side bar does its own lookup through
            // getPositionForSection.
            return null;
        }

        @Override
        public int getMSCount() {
            return data.size();
        }

        @Override
        public Object getMSItem(int position) {
            if (ListUtil.isNotOutOfBounds(data, position)) {
                return data.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change when the list is rebuilt.
            return position;
        }

        @Override
        public View getMSView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Standard view recycling: inflate and cache child views once, then reuse them through
            // the tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(ChangeOwnerActivity.this).inflate(R.layout.view_change_owner_item, parent, false);
                holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
                holder.icon = (CircularImageView) convertView.findViewById(androidx.media.R.id.icon);
                holder.name = (TextView) convertView.findViewById(com.hyphenate.easeui.R.id.name);
                holder.divider = convertView.findViewById(com.huawei.updatesdk.R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }


            DataBean data = (DataBean) this.getItem(position);
            if (data != null) {
                // Shows the letter header only on the first row of each group; with letters [#, A,
                // A, B], row 1 shows "A" and row 2 hides it because A's first row is 1.
                if (position == getPositionForSection(getSectionForPosition(position))) {
                    holder.catalog.setVisibility(View.VISIBLE);
                    holder.catalog.setText(data.firstLetter);
                } else {
                    holder.catalog.setVisibility(View.GONE);
                }

                // Uses the remote avatar when present, else a default icon tinted by the name's
                // pinyin, else an error icon.
                if (!TextUtils.isEmpty(data.avatar)) {
                    MyAppUtil.displayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid, holder.icon, data.avatar, 0, false);
                } else if (!TextUtils.isEmpty(data.name)) {
                    holder.icon.setImageResource(R.drawable.avatar_default);
                    ViewUtil.setBackground(holder.icon, DrawableUtil.getDefaultIconDrawable(PinYinUtil.getInstance().getFullPinYin(data.name)));
                } else {
                    holder.icon.setImageResource(R.drawable.avatar_error);
                }
                holder.name.setText(data.name);
            }
            // Hides the divider under the last row of each letter group and of the whole list, so
            // dividers only separate rows within one group.
            if (isSelectionBottom(position)) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class Holder {
            TextView catalog;
            CircularImageView icon;
            TextView name;
            View divider;
        }

        /**
         * 是否为分类列表的分界线，即最后一个列表项
         */
        private boolean isSelectionBottom(int position) {
            //Item已经滑到列表的尽头
            if (position == data.size() - 1) {
                return true;
            }
            if (ListUtil.isNotOutOfBounds(data, position)) {
                DataBean currentData = data.get(position);
                if (position + 1 < data.size()) {
                    DataBean nextData = data.get(position + 1);
                    if (currentData != null && nextData != null) {
                        //该Item与下一位不属于同一个分类
                        if (!currentData.firstLetter.equalsIgnoreCase(nextData.firstLetter)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }


    /**
     * Orders "#" rows before lettered rows, then by index letter, then by full pinyin within the
     * same letter.
     */
    class MyComparator implements Comparator<DataBean> {
        @Override
        public int compare(DataBean lhs, DataBean rhs) {
            // Nulls compare equal, so they stay where the sort leaves them.
            if (lhs == null || rhs == null) {
                return 0;
            }

            boolean lhsHash = StringUtils.getNoneNullString(lhs.firstLetter).equals("#");
            boolean rhsHash = StringUtils.getNoneNullString(rhs.firstLetter).equals("#");
            // A lettered lhs against a "#" rhs returns 1, putting the "#" row first.
            if (rhsHash && !lhsHash) {
                return 1;
            } else if (lhsHash && !rhsHash) {
                return -1;
            } else {
                if (StringUtils.getNoneNullString(lhs.firstLetter).equalsIgnoreCase(StringUtils.getNoneNullString(rhs.firstLetter))) {
                    // Same letter: full pinyin breaks the tie, so "li" sorts before "lu" under
                    // "L".
                    return StringUtils.getNoneNullString(lhs.fullNamePinYin).compareTo(StringUtils.getNoneNullString(rhs.fullNamePinYin));
                } else {
                    return StringUtils.getNoneNullString(lhs.firstLetter).compareTo(StringUtils.getNoneNullString(rhs.firstLetter));
                }
            }
        }
    }

    /**
     * One member row; every field defaults to an empty string so null checks are rarely needed.
     */
    class DataBean {
        public String imUserId = "";
        public String name = "";
        public String avatar = "";
        public String fullNamePinYin = "";
        /**
         * Set only by buildData to one uppercase letter or "#".
         */
        public String firstLetter = "";
    }

}
