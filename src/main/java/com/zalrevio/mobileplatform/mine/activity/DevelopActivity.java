/*
 * Builds a developer menu as a ListView of fixed rows. Each row is a DevelopItem whose type picks
 * the row layout and whose string resource id picks what the row does. initData fills the shared
 * items list in a set order, and MAdapter reads that list to inflate, lay out and wire each row in
 * getView. Row actions write preference values (developer menu visibility, logging to file,
 * protocol), share the log file, reset the push accept-time window, export databases or open a
 * device info screen. Turning the developer switch off also sends a local broadcast and closes the
 * screen.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.forlong401.log.transaction.utils.LogUtils;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.FileUriUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.ArrayList;

/**
 * @Descripation 开发相关
 */
public class DevelopActivity extends SoftBaseActivity {
    private MAdapter adapter = null;
    private ListView listView;
    private ArrayList<DevelopItem> items = null;
    /**
     * Row kinds. value is what DevelopItem.type and getItemViewType carry, so the values must stay
     * within 0 to 6 to match getViewTypeCount.
     */
    public enum ItemType {
        MUL_TOP(0),//连续多组item中顶部的item
        MUL_BOTTOM(1),//连续多组item中底部的item
        SINGLE_SWITCH(2),//单独的开关item
        DIVIDER(3),//两者之间的分割线
        MUL_TOP_SWITCH(4),//连续多组item中顶部的开关item
        SINGLE_NORMAL(5),
        SINGLE_INFO(6),
        ;
        public int value = 0;

        private ItemType(int value) {
            this.value = value;
        }

        /**
         * Maps an int back to its constant, and any number outside 0 to 6 falls back to DIVIDER;
         * for example, valueOf(9) returns DIVIDER. It overloads the generated valueOf(String)
         * rather than replacing it.
         */
        public static ItemType valueOf(int value) {    //    手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return MUL_TOP;
                case 1:
                    return MUL_BOTTOM;
                case 2:
                    return SINGLE_SWITCH;
                case 3:
                    return DIVIDER;
                case 4:
                    return MUL_TOP_SWITCH;
                case 5:
                    return SINGLE_NORMAL;
                case 6:
                    return SINGLE_INFO;
                default:
                    return DIVIDER;
            }
        }

        public int value() {
            return this.value;
        }
    }
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_develop);
        // initView must run first: it creates the items list and sets the adapter, and initData
        // then refills that same list.
        initView();
        initData();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        initHeadView();
        items = new ArrayList<>();
        listView = (ListView) findViewById(R.id.listview);
        adapter = new MAdapter();
        listView.setAdapter(adapter);
    }

    private void initHeadView(){
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText( R.string.develop_menu );
    }

    private void initData(){
        // Clearing rather than replacing keeps the list instance the adapter reads from, and
        // calling this again does not add duplicate rows.
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        // Thirteen rows in display order. A DIVIDER row sits between groups and uses -1 as its
        // string id, so none of the behaviour branches in getView match it. The log switch and log
        // sharing rows form one MUL_TOP_SWITCH/MUL_BOTTOM group, and only the device info row
        // carries a target activity.
        items.add(new DevelopItem(ItemType.SINGLE_SWITCH.value(), R.string.develop_switch, false, null));
        items.add(new DevelopItem(ItemType.DIVIDER.value(), -1, false, null));
        items.add(new DevelopItem(ItemType.SINGLE_SWITCH.value(), R.string.develop_change_protocol, false, null));
        items.add(new DevelopItem(ItemType.DIVIDER.value(), -1, false, null));
        items.add(new DevelopItem(ItemType.SINGLE_INFO.value(), R.string.develop_memory_leak_enable, false, null));
        items.add(new DevelopItem(ItemType.DIVIDER.value(), -1, false, null));
        items.add(new DevelopItem(ItemType.SINGLE_NORMAL.value(), R.string.develop_device_info, false, DeviceInfoActivity.class));
        items.add(new DevelopItem(ItemType.DIVIDER.value(), -1, false, null));
        items.add(new DevelopItem(ItemType.MUL_TOP_SWITCH.value(), R.string.develop_enable_log, false, null));
        items.add(new DevelopItem(ItemType.MUL_BOTTOM.value(), R.string.develop_share_log, false, null));
        items.add(new DevelopItem(ItemType.DIVIDER.value(), -1, false, null));
        items.add(new DevelopItem(ItemType.SINGLE_NORMAL.value(), R.string.develop_reset_xm_push, false, null));
        items.add(new DevelopItem(ItemType.SINGLE_NORMAL.value(), R.string.develop_export_database, false, null));
    }

    class MAdapter extends BaseAdapter {

        // 总共几个ItemType
        @Override
        public int getViewTypeCount() {
            // Must be at least one more than the largest ItemType value, 6, because ListView
            // requires getItemViewType to return 0 to count minus 1 and that method returns the
            // type value directly.
            return 7;
        }
        // 返回每个ItemType的实际值
        @Override
        public int getItemViewType(int position) {
            // Reporting the type per row means ListView only hands back a convertView inflated for
            // the same type, which is what lets getView trust the cached Holder and layout.
            return getItem(position).type;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public DevelopItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Holder holder;
            // The type is read before the convertView check because it decides which layout to
            // inflate.
            int itemType = getItem(position).type;
            // A new Holder is made per inflated view. For DIVIDER views its fields stay null, so
            // every later use of them is guarded by the type check or by a string id that dividers
            // never have.
            if(convertView == null) {
                holder = new Holder();
                if(itemType == ItemType.DIVIDER.value()) {
                    view = getLayoutInflater().inflate(R.layout.view_divider, parent, false);
                } else {
                    view = getLayoutInflater().inflate(R.layout.view_account_protect_list_item, parent, false);
                    holder.top_divider = view.findViewById(R.id.top_divider);
                    holder.left_label = (TextView) view.findViewById(R.id.left_label);
                    holder.right_img = (ImageView) view.findViewById(R.id.right_img);
                    holder.right_label = (TextView) view.findViewById(R.id.right_label);
                    holder.expandImage = (ImageView) view.findViewById(R.id.expandImage);
                    holder.bottom_divider = view.findViewById(R.id.bottom_divider);
                }
                view.setTag(holder);
            }else {
                holder = (Holder)convertView.getTag();
            }
            DevelopItem item = getItem(position);
            if(itemType != ItemType.DIVIDER.value()) {
                holder.left_label.setText(item.strRscId);
                if(itemType == ItemType.SINGLE_SWITCH.value()) {
                    holder.top_divider.setVisibility(View.VISIBLE);
                    holder.bottom_divider.setVisibility(View.VISIBLE);
                    holder.expandImage.setVisibility(View.GONE);
                    holder.right_label.setVisibility(View.GONE);
                    // Switch rows pin the icon to the right edge, vertically centred, with a 15dp
                    // margin converted to pixels by DensityUtils.dip2px.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = DensityUtils.dip2px(15);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.right_img.setLayoutParams(params);
                } else if(itemType == ItemType.MUL_BOTTOM.value()) {
                    holder.top_divider.setVisibility(View.VISIBLE);
                    holder.bottom_divider.setVisibility(View.VISIBLE);
                    // The bottom row of a group replaces its top divider with a 0.7dp line inset
                    // 15dp from the left, so it reads as a separator inside the group.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(0.7f));
                    params.leftMargin = DensityUtils.dip2px(15);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    holder.top_divider.setLayoutParams(params);
                } else if(itemType == ItemType.MUL_TOP_SWITCH.value()) {
                    holder.top_divider.setVisibility(View.VISIBLE);
                    holder.bottom_divider.setVisibility(View.GONE);
                    holder.expandImage.setVisibility(View.GONE);
                    holder.right_label.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = DensityUtils.dip2px(15);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.right_img.setLayoutParams(params);
                } else if(itemType == ItemType.MUL_TOP.value()) {
                    holder.top_divider.setVisibility(View.VISIBLE);
                    holder.bottom_divider.setVisibility(View.GONE);
                } else if(itemType == ItemType.SINGLE_NORMAL.value()) {
                    holder.top_divider.setVisibility(View.VISIBLE);
                    holder.bottom_divider.setVisibility(View.VISIBLE);
                } else if(itemType == ItemType.SINGLE_INFO.value()) {
                    holder.top_divider.setVisibility(View.VISIBLE);
                    holder.bottom_divider.setVisibility(View.VISIBLE);
                    holder.expandImage.setVisibility(View.GONE);
                    holder.right_label.setVisibility(View.VISIBLE);
                    // Info rows show right_label instead of the arrow, placed where switch rows
                    // put their icon.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = DensityUtils.dip2px(15);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.right_label.setLayoutParams(params);
                }
            }
            // Lambdas can only capture effectively final locals; view is reassigned above, so
            // these final copies carry this bind's holder, target and row view.
            final Holder holderCopy = holder;
            final Class<?> targetActidity = item.targetActivity;
            final View finalView = view;
            // Behaviour is chosen by string id, not type. Each branch reassigns its listeners on
            // every bind, because a recycled row of the same type may have belonged to another
            // item.
            if (item.strRscId == R.string.develop_switch) {
                 // This switch is always drawn and tagged as on, so its listener's check always
                 // passes. A tap hides the developer menu, turns file logging off, reapplies the
                 // log level, broadcasts DEVELOP_OPTION_VISIBLE_CHANGED_ACTION locally and
                 // finishes the activity.
                 holder.right_img.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                holder.right_img.setTag(R.drawable.ic_svg_switch_on);
                holder.right_img.setOnClickListener(v -> {
                    if((int)v.getTag() == R.drawable.ic_svg_switch_on) {
                        SpfUtil.setValue("is_develop_option_visible", false);
                        SpfUtil.setValue("is_enable_log_to_file", false);
                        LogUtil.UpdateLogLevel();
                        // 发送广播
                        Intent intent = new Intent("DEVELOP_OPTION_VISIBLE_CHANGED_ACTION");
                        LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).sendBroadcast(intent);
                        finish();
                    }
                });
            } else if (item.strRscId == R.string.develop_change_protocol) {
                if(Constant.getProtocol().equalsIgnoreCase("https://")) {
                    holder.right_img.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                } else {
                    holder.right_img.setBackgroundResource(R.drawable.ic_svg_switch_off);
                }
                // A tap stores the other scheme under "protocol" and flips the icon at once
                // through holderCopy. Which branch the next tap takes depends on what
                // Constant.getProtocol() returns by then.
                holder.right_img.setOnClickListener(v -> {
                    if(Constant.getProtocol().equalsIgnoreCase("https://")) {
                        SpfUtil.setValue("protocol", "http://");
                        holderCopy.right_img.setBackgroundResource(R.drawable.ic_svg_switch_off);
                    } else {
                        SpfUtil.setValue("protocol", "https://");
                        holderCopy.right_img.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                    }
                });
            } else if (item.strRscId == R.string.develop_device_info) {
                // The whole row opens targetActivity, DeviceInfoActivity here; nothing is wired if
                // the item has no target.
                if(finalView != null && targetActidity != null) {
                    finalView.setOnClickListener((v) -> {
                        Intent intent = new Intent(DevelopActivity.this, targetActidity);
                        DevelopActivity.this.startActivity(intent);
                    });
                }
            } else if (item.strRscId == R.string.develop_enable_log) {
                // The right_img tag records which drawable is shown, as an Integer resource id.
                // The listener unboxes it to pick a direction, so it has to be set here before any
                // tap.
                boolean isEnableLog = (boolean) SpfUtil.getValue("is_enable_log_to_file", false);
                if(isEnableLog) {
                    holder.right_img.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                    holder.right_img.setTag(R.drawable.ic_svg_switch_on);
                } else {
                    holder.right_img.setBackgroundResource(R.drawable.ic_svg_switch_off);
                    holder.right_img.setTag(R.drawable.ic_svg_switch_off);
                }
                holder.right_img.setOnClickListener(v -> {
                    // Each tap writes the opposite value to "is_enable_log_to_file" and reapplies
                    // the log level through LogUtil.UpdateLogLevel. It then swaps the icon and the
                    // tag together, so the next tap reads the new state.
                    if((int)v.getTag() == R.drawable.ic_svg_switch_on) {
                        SpfUtil.setValue("is_enable_log_to_file", false);
                        LogUtil.UpdateLogLevel();
                        v.setBackgroundResource(R.drawable.ic_svg_switch_off);
                        v.setTag(R.drawable.ic_svg_switch_off);
                    } else {
                        SpfUtil.setValue("is_enable_log_to_file", true);
                        LogUtil.UpdateLogLevel();
                        v.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                        v.setTag(R.drawable.ic_svg_switch_on);
                    }
                });
            } else if (item.strRscId == R.string.develop_share_log) {
                if(finalView != null) {
                    finalView.setOnClickListener((v)->{
                        // Sends the current log file as a stream attachment with a fixed text,
                        // granting read access to the receiver only when a URI was produced.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        Uri uri = FileUriUtil.getUriForFile(DevelopActivity.this,new File(LogUtils.getLogFileName(DevelopActivity.this.getApplicationContext())));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.develop_yzs_log));
                        if (uri != null){
                            FileUriUtil.grantUriPermission(DevelopActivity.this,uri,intent);
                        }
                        // The chooser opens only when IntentUtil.isFound reports a handler;
                        // otherwise a failure toast is shown.
                        boolean isFound = IntentUtil.isFound(DevelopActivity.this,intent);
                        if (isFound){
                            DevelopActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.develop_log_share)));
                        }else {
                            ToastUtil.showToastDefault(DevelopActivity.this.getBaseContext(), R.string.develop_share_fail);
                        }
                    });
                }
            } else if (item.strRscId == R.string.develop_reset_xm_push) {
                if(finalView != null) {
                    finalView.setOnClickListener((v)->{
                        // Sets the push accept window from 00:00 to 23:59, which is the whole day,
                        // with null as the last argument.
                        MiPushClient.setAcceptTime(MySoftDataManager.getInstance().getContext(), 0, 0, 23, 59, null);
                        ToastUtil.showToastDefault(DevelopActivity.this.getBaseContext(), R.string.develop_reset_success);
                    });
                }
            } else if (item.strRscId == R.string.develop_export_database) {
                if(finalView != null) {
                    finalView.setOnClickListener((v) -> {
                        FileUtil.exportDatabases(DevelopActivity.this);
                    });
                }
            } else if (item.strRscId == R.string.develop_memory_leak_enable){
                // Shows "open" when the app runs in the IDE user mode or when the
                // MEMORY_LEAK_ENABLE lookup returns true (false is the fallback passed in). This
                // row has no click action.
                boolean isMemoryLeakEnable = MyAppUtil.getMetaDataBoolean(MySoftDataManager.getInstance().getContext(), "MEMORY_LEAK_ENABLE", false);
                if(Constants.userMode == Constants.USER_MODE.IDE || isMemoryLeakEnable) {
                    holder.right_label.setText(getString(R.string.develop_switch_open));
                } else {
                    holder.right_label.setText(getString(R.string.develop_switch_close));
                }
            }

            return view;
        }

        /**
         * View references cached per inflated row; every field stays null for DIVIDER rows.
         */
        public class Holder {
            public View top_divider;
            public TextView left_label;
            public ImageView expandImage;
            public ImageView right_img;
            public TextView right_label;
            public View bottom_divider;
        }
    }

    /**
     * One menu row. type holds an ItemType value. strRscId both supplies the label and selects the
     * row's behaviour in getView, with -1 for dividers. targetActivity is only read by the device
     * info row.
     */
    class DevelopItem {
        public int type;
        public int strRscId;
        public boolean showDivider;
        public Class<?> targetActivity;

        public DevelopItem(int type, int strRscId, boolean showDivider, Class<?> targetActivity) {
            this.type = type;
            this.strRscId = strRscId;
            this.showDivider = showDivider;
            this.targetActivity = targetActivity;
        }
    }
}
