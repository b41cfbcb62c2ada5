/*
 * Shows a settings screen of message-notification switches that are drawn from stored preferences
 * and changed through a remote settings service. On creation it requests the current config, and a
 * successful result rebuilds the row list from the stored values and redraws it. Tapping a switch
 * sends one toggled value tagged with a timestamp and flips the icon at once. On success it
 * fetches the config again so the rows follow the new state. The shared field lastSendRequestTime
 * throttles taps and also lets the handler drop results from requests older than the latest send.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.ThirdPartyServicesUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.mine.RedDotUtil;
import com.zalrevio.mobileplatform.mine.entity.MineMenuItem;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

/**
 * 新消息通知设置界面
 */
public class NewMsgNoticeActivity extends SoftBaseActivity {

    /**
     * Preference keys read through SpfUtil; the reads below treat nothing stored as on (1) for the
     * receive and detail switches and off (0) for the no-disturb one.
     */
    public static final String SPF_KEY_CAN_RECEIVE_MSG = "_can_receive_msg"; //是否接受新消息
    public static final String SPF_KEY_MSG_DETAIL = "_show_msg_detail"; //消息提示是否显示详情
    public static final String SPF_KEY_MSG_FREED = "_msg_freed";

    /** 消息列表开关与summary**/
    public static final int SUMMARY = 0;
    /**
     * Row types double as ListView view types, so they must stay within 0..3 to match
     * getViewTypeCount; SUMMARY is 0, which is also the fallback type for an out-of-range
     * position.
     */
    public static final int SINGLE_WITH_SWITCH = 1;
    public static final int DIVIDER = 2;
    public static final int SINGLE_NORMAL = 3;

    /**
     * Message.what codes handled by handleMessage, which reads msg.obj as the Long timestamp of
     * the request that produced the result.
     */
    public static final int GET_MESSAGE_NOTIFI_CONFIG_SUCCESS = 99;
    public static final int GET_MESSAGE_NOTIFI_CONFIG_FAIL = 100;
    public static final int SET_MESSAGE_NOTIFI_CONFIG_SUCCESS = 97;
    public static final int SET_MESSAGE_NOTIFI_CONFIG_FAIL = 98;

    private ListView mSettingListView;
    /** 上次发送请求的时间：用于忽略过期请求的回调以及防重复点击 **/
    private long lastSendRequestTime = -1;
    /**
     * Minimum gap in milliseconds between two sent toggle requests, compared in each click
     * listener.
     */
    private int deltaTime = 400;


    /**
     * Row models in display order, rebuilt in place by initData and read directly by the adapter;
     * it stays unset until the first successful config fetch.
     */
    private ArrayList<MineMenuItem> items;
    /**
     * Created once in initView; refreshUI redraws through it.
     */
    private MAdapter myAdapter;

    /**
     * Receives the results that SettingV3HttpService posts to mHandler.
     */
    @Override
    public void handleMessage(Message msg) {
        // Long.MIN_VALUE as the default makes a message without a Long timestamp fail every check
        // below, since it is below even the initial -1.
        long originReqTime = Long.MIN_VALUE;
        if(null != msg.obj && msg.obj instanceof Long){
            originReqTime = (Long)msg.obj;
        }
        // Each case acts only when the result comes from the newest sent request or a later one:
        // with lastSendRequestTime at 5000, a result tagged 4800 is dropped and one tagged 5000
        // passes.
        switch (msg.what) {
            case GET_MESSAGE_NOTIFI_CONFIG_SUCCESS:
                if(originReqTime >= lastSendRequestTime) { //不是上次的请求导致的UI刷新
                    // initData must run before refreshUI so the redraw uses the rebuilt rows; this
                    // is where rows appear or vanish after the receive switch changes.
                    initData();
                    refreshUI();
                }
                break;

            case GET_MESSAGE_NOTIFI_CONFIG_FAIL:
                if(originReqTime >= lastSendRequestTime) { //不是上次的请求导致的UI刷新
                    // Redraws the existing rows, whose switch icons getView sets from the stored
                    // preferences.
                    refreshUI();
                    ToastUtil.showToastDefault(this.getBaseContext(), R.string.new_msg_get_config_fail);
                }
                break;

            case SET_MESSAGE_NOTIFI_CONFIG_SUCCESS: //需要再刷新一次，要不然下一次点的时候开关状态还是之前的
                if(originReqTime >= lastSendRequestTime) { //不是上次的请求导致的UI刷新
                    // Reusing the original timestamp makes the follow-up fetch pass the same
                    // check, unless a newer tap has moved lastSendRequestTime forward meanwhile.
                    getMessageNotificationConfig(originReqTime); //重新获取一遍数据
                }
                break;

            case SET_MESSAGE_NOTIFI_CONFIG_FAIL:
                if(originReqTime >= lastSendRequestTime) {
                    // Redrawing undoes the icon flipped at tap time, because getView sets each
                    // switch icon from the stored preference, not from the tag.
                    refreshUI();
                    ToastUtil.showToastDefault(this.getBaseContext(), R.string.new_msg_config_fail);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The result arrives later through mHandler, tagged with originReqTime; a false return only
     * shows the no-network toast and leaves the list as it is.
     */
    private void getMessageNotificationConfig(long originReqTime){
        //http 获取消息通知配置
        boolean networkOk = SettingV3HttpService.getMessageNotificationConfig(this, mHandler,originReqTime);
        if(!networkOk){
            ToastUtil.showToastDefault(this.getBaseContext(), R.string.no_net);
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_msg_notice_setting);
        initView();
        // Tagged with the current time, which exceeds the initial -1, so the result is accepted
        // unless a tap is sent first.
        getMessageNotificationConfig(System.currentTimeMillis());
    }

    /**
     * Builds the rows from the stored receive preference, where any nonzero value adds the detail
     * and no-disturb switches with their summaries. Without the optional first pair this gives 8
     * rows when enabled, and only 3 (receive switch, divider, help row) when the value is 0.
     */
    private void initData() {
        if(null == items){
            items = new ArrayList<>();
        }
        // Cleared instead of replaced, so the adapter, which reads the field itself, sees the new
        // contents on the next notifyDataSetChanged.
        items.clear();

        // The new_msg_hms row and its tip come first only when the first ThirdPartyServicesUtil
        // check holds and the second does not.
        if(ThirdPartyServicesUtil.isHwEM8Later() && !ThirdPartyServicesUtil.isHMS253Later()){
            items.add(new MineMenuItem(SINGLE_NORMAL ,R.string.new_msg_hms,false,null));
            items.add(new MineMenuItem(SUMMARY ,R.string.new_msg_hms_tip,false,null));
        }

        int canRecMsg = (int) SpfUtil.getValue(SPF_KEY_CAN_RECEIVE_MSG, 1);

        items.add(new MineMenuItem(SINGLE_WITH_SWITCH ,R.string.new_msg_receive,false,null));
        if(canRecMsg != 0){
            items.add(new MineMenuItem(DIVIDER ,-1,false,null));

            items.add(new MineMenuItem(SINGLE_WITH_SWITCH ,R.string.new_msg_notice_show_detail,false,null));
            items.add(new MineMenuItem(SUMMARY ,R.string.new_msg_notice_show_detail_tip,false,null));

            items.add(new MineMenuItem(SINGLE_WITH_SWITCH ,R.string.new_msg_no_disturb,false,null));
            items.add(new MineMenuItem(SUMMARY ,R.string.new_msg_no_disturb_tip,false,null));

        }
        items.add(new MineMenuItem(DIVIDER ,-1,false,null));
        items.add(new MineMenuItem(SINGLE_NORMAL ,R.string.new_msg_cannot_notice,false,null));
    }

    /**
     * The adapter is attached before any rows exist; it reads items on demand, so later rebuilds
     * only need refreshUI.
     */
    private void initView() {
        initHeadView();
        mSettingListView = findViewById(R.id.my_list);
        myAdapter = new MAdapter();
        mSettingListView.setAdapter(myAdapter);
    }

    private void initHeadView() {
        /** 标题设置 **/
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.mine_new_msg_notice);
    }

    /**
     * Skips the redraw if initView has not yet created the adapter.
     */
    private void refreshUI(){
        if(null != myAdapter){
            myAdapter.setData();
        }
    }

    class MAdapter extends BaseAdapter {

        @Override
        public int getItemViewType(int position) {
            // An out-of-range position falls back to type 0 instead of throwing.
            if(ListUtil.isNotOutOfBounds(items, position)){
                return items.get(position).getType();
            }else{
                return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every value from getItemViewType to be below this count, so it
            // must match the four row-type constants.
            return 4;
        }

        public void setData(){
            // Only triggers a redraw; the row list itself comes from initData.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ListUtil.isEmpty(items) ? 0 : items.size();
        }

        @Override
        public MineMenuItem getItem(int position) {
            if(ListUtil.isNotOutOfBounds(items, position)){
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows carry no identity across rebuilds.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder01;
            // The type picks both the layout to inflate and the holder fields to fill; as
            // getItemViewType returns the same type, a recycled convertView always comes from a
            // row of that type.
            int type = getItem(position).getType();
            if (null == convertView) {
                holder01 = new Holder();
                // Plain and switch rows share one layout and differ only in which trailing view is
                // shown below.
                if (type == SINGLE_WITH_SWITCH || type == SINGLE_NORMAL) {
                    convertView = NewMsgNoticeActivity.this.getLayoutInflater().inflate(R.layout.view_account_protect_list_item, parent, false);
                    holder01.top_divider = convertView.findViewById(R.id.top_divider);  //在listViewItem的最上方的分隔view（默认隐藏）
                    holder01.left_label = convertView.findViewById(R.id.left_label);    //左边的label
                    holder01.right_img = convertView.findViewById(R.id.right_img);
                    holder01.right_label = convertView.findViewById(R.id.right_label);
                    holder01.expandImage = convertView.findViewById(R.id.expandImage);
                    holder01.bottom_divider = convertView.findViewById(R.id.bottom_divider);
                    holder01.redDot = convertView.findViewById(R.id.redDot);
                    ViewUtil.enlargeClickRect(holder01.right_img);
                }else if(type == DIVIDER){
                    // Divider rows keep an empty holder, since nothing on them is updated later.
                    convertView = NewMsgNoticeActivity.this.getLayoutInflater().inflate(R.layout.view_divider, parent, false);
                }else if(type == SUMMARY){
                    convertView = NewMsgNoticeActivity.this.getLayoutInflater().inflate(R.layout.view_summary, parent, false);
                    holder01.summary = convertView.findViewById(R.id.summary);
                }
                if(null != convertView) {
                    convertView.setTag(holder01);
                }
            } else {
                // Reuses the holder cached at first inflation instead of looking the views up
                // again.
                holder01 = (Holder) convertView.getTag();
            }
            if (type == SINGLE_WITH_SWITCH) {
                holder01.right_label.setVisibility(View.GONE);           //不使用这个
                holder01.expandImage.setVisibility(View.GONE);           //同样的，不使用这个
                holder01.right_img.setVisibility(View.VISIBLE);          //显示用于控制开关的view
                // New layout params pin the switch image to the right edge, vertically centered,
                // with a 15 dp right margin.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.rightMargin = DensityUtils.dip2px(15);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                holder01.right_img.setLayoutParams(params);
            }else if(type == SINGLE_NORMAL){
                holder01.right_label.setVisibility(View.GONE);
                holder01.expandImage.setVisibility(View.VISIBLE);
                holder01.right_img.setVisibility(View.GONE);
            }
            MineMenuItem item = getItem(position);
            if (type == SINGLE_WITH_SWITCH) {

                // Each switch reads its own preference and default; here any value but 0 shows on,
                // while the detail and no-disturb switches show on only for exactly 1. The tag
                // records the shown state for the click listener.
                if (item.getStrRscId() == R.string.new_msg_receive) {
                    //对应着是否接收消息的开关
                    int isOn = (int) SpfUtil.getValue(SPF_KEY_CAN_RECEIVE_MSG, 1);
                    holder01.right_img.setId(R.id.msg_notice_receive_switch);
                    if (isOn == 0) {
                        holder01.right_img.setBackgroundResource(R.drawable.ic_svg_switch_off);
                        holder01.right_img.setTag("close");
                    } else {
                        holder01.right_img.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                        holder01.right_img.setTag("open");
                    }
                } else if (item.getStrRscId() == R.string.new_msg_notice_show_detail) {

                    int isOn = (int) SpfUtil.getValue(SPF_KEY_MSG_DETAIL, 1);
                    holder01.right_img.setId(R.id.msg_notice_detail_switch);
                    if (isOn == 1) {
                        //开
                        holder01.right_img.setTag("open");
                        holder01.right_img.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                    } else {
                        //关
                        holder01.right_img.setBackgroundResource(R.drawable.ic_svg_switch_off);
                        holder01.right_img.setTag("close");
                    }
                } else if (item.getStrRscId() == R.string.new_msg_no_disturb) {

                    // Defaults to 0, so no-disturb shows off until the stored value is 1.
                    int isOn = (int) SpfUtil.getValue(SPF_KEY_MSG_FREED, 0);
                    holder01.right_img.setId(R.id.msg_notice_freed_switch);
                    if (isOn == 1) {
                        //开
                        holder01.right_img.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                        holder01.right_img.setTag("open");
                    } else {
                        //关
                        holder01.right_img.setBackgroundResource(R.drawable.ic_svg_switch_off);
                        holder01.right_img.setTag("close");
                    }
                }

            }
            if(type == SUMMARY){
                holder01.summary.setText(item.getStrRscId());
                // Summary text gets 10 dp of padding above and 33 dp below.
                holder01.summary.setPadding(0, DensityUtils.dip2px(10),0,DensityUtils.dip2px(33));
            } else if(type == SINGLE_WITH_SWITCH || type == SINGLE_NORMAL) { //普通的条目以及带着开关效果的条目
                holder01.left_label.setText(item.getStrRscId());
            }

            //对开关按钮增加点击事件
            if (type == SINGLE_WITH_SWITCH) {

                // Switch rows get a plain white background, while plain rows below get a drawable
                // one.
                ViewUtil.setBackground(convertView, null);
                convertView.setBackgroundColor(ContextCompat.getColor(NewMsgNoticeActivity.this.getBaseContext(), R.color.White));
                if (item.getStrRscId() == R.string.new_msg_receive) {
                    holder01.right_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The value sent is the inverse of the stored one: stored 1 sends 0,
                            // any other value sends 1, and -1 fills the slots of the other two
                            // switches.
                            int isOn = (int) SpfUtil.getValue(SPF_KEY_CAN_RECEIVE_MSG, 1);
                            // A tap is sent only when the last sent request is more than 400 ms
                            // older: with lastSendRequestTime at 10000, a tap at 10300 is ignored
                            // (10000 is not below 9900) and one at 10500 goes through.
                            long curReqTime = System.currentTimeMillis();
                            if(lastSendRequestTime < curReqTime - deltaTime) { //防重复点击(时间时长范围内)的相应处理
                                boolean networkOk = SettingV3HttpService.setMessageNotificationConfig(NewMsgNoticeActivity.this, mHandler, isOn == 1 ? 0 : 1, -1, -1, curReqTime);
                                if(!networkOk){
                                    ToastUtil.showToastDefault(NewMsgNoticeActivity.this.getBaseContext(), R.string.no_net);
                                } else {
                                    // Recorded only after a send succeeds, so a no-network tap
                                    // neither throttles the next tap nor makes older results
                                    // stale.
                                    lastSendRequestTime = curReqTime;
                                    // The icon flips at once from the tag, which itself stays
                                    // unchanged; the follow-up fetch and redraw then set both from
                                    // the stored value.
                                    String isChecked = (String) v.getTag();
                                    if (isChecked.equals("open")) {
                                        v.setBackgroundResource(R.drawable.ic_svg_switch_off);
                                    } else {
                                        v.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                                    }
                                }
                            }
                        }
                    });
                } else if (item.getStrRscId() == R.string.new_msg_notice_show_detail) {
                    holder01.right_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int isOn = (int) SpfUtil.getValue(SPF_KEY_MSG_DETAIL, 1);
                            long curReqTime = System.currentTimeMillis();
                            if(lastSendRequestTime < curReqTime - deltaTime) { //防重复点击(时间时长范围内)的相应处理
                                // Here the toggled value goes in the third slot, with -1 in the
                                // receive and no-disturb slots.
                                boolean networkOk = SettingV3HttpService.setMessageNotificationConfig(NewMsgNoticeActivity.this, mHandler, -1,-1, isOn == 1 ? 0 : 1, curReqTime);
                                if(!networkOk){
                                    ToastUtil.showToastDefault(NewMsgNoticeActivity.this.getBaseContext(), R.string.no_net);
                                }else{
                                    lastSendRequestTime = curReqTime;
                                    String isChecked = (String) v.getTag();
                                    if (isChecked.equals("open")) {
                                        v.setBackgroundResource(R.drawable.ic_svg_switch_off);
                                    } else {
                                        v.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                                    }
                                }
                            }
                        }
                    });
                } else if (item.getStrRscId() == R.string.new_msg_no_disturb) {
                    holder01.right_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int isOn = (int) SpfUtil.getValue(SPF_KEY_MSG_FREED, 0);
                            long curReqTime = System.currentTimeMillis();
                            if(lastSendRequestTime < curReqTime - deltaTime) { //防重复点击(时间时长范围内)的相应处理
                                // The no-disturb value goes in the second slot; since its stored
                                // default is 0, a first tap with nothing stored sends 1.
                                boolean networkOk = SettingV3HttpService.setMessageNotificationConfig(NewMsgNoticeActivity.this, mHandler, -1,isOn==1?0:1,-1, curReqTime);
                                if(!networkOk){
                                    ToastUtil.showToastDefault(NewMsgNoticeActivity.this.getBaseContext(), R.string.no_net);
                                }else{
                                    lastSendRequestTime = curReqTime;
                                    String isChecked = (String) v.getTag();
                                    if (isChecked.equals("open")) {
                                        v.setBackgroundResource(R.drawable.ic_svg_switch_off);
                                    } else {
                                        v.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                                    }
                                }
                            }
                        }
                    });
                }
            } else if(type == SINGLE_NORMAL){
                ViewUtil.setBackground(convertView, null);
                // Clearing first and then setting a drawable gives plain rows their list
                // background.
                ViewUtil.setBackground(convertView, ContextCompat.getDrawable(NewMsgNoticeActivity.this.getBaseContext(), R.drawable.list_addressbook_bg_1));
                if (item.getStrRscId() == R.string.new_msg_cannot_notice) {
                    // The help row opens a web page at the address from Constant.getNewsHelpURL.
                    convertView.setOnClickListener(v->
                            WebAppActivity.jumpToWebPage(new JumpParam(NewMsgNoticeActivity.this, Constant.getNewsHelpURL())));
                } else if(item.getStrRscId() == R.string.new_msg_hms){
                    final Holder finalHolder = holder01;
                    // The red-dot check runs off the main thread and posts its result back with
                    // runOnUiThread; the isFinishing check skips the post once the activity is
                    // closing.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean needShow = RedDotUtil.getInstance().isShowHMSDot();
                            if(!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(needShow){
                                            finalHolder.redDot.setVisibility(View.VISIBLE);
                                        }else{
                                            finalHolder.redDot.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                    // Clears the flag through RedDotUtil and calls notifyUIChange, redraws so this
                    // row reruns its red-dot check, then opens a page in the browser.
                    convertView.setOnClickListener(v-> {
                        RedDotUtil.getInstance().setBaseOnHMSFlag(false);
                        RedDotUtil.getInstance().notifyUIChange();
                        refreshUI();
                        IntentUtil.openBrowser(NewMsgNoticeActivity.this, "http://app.hicloud.com/app/C10132067");
                    });
                }
            }
            return convertView;
        }

        /**
         * Caches the child views of one inflated row; fields stay null when the row's layout lacks
         * them, as on summary rows where only summary is set.
         */
        public class Holder {

            public View top_divider;     //在listViewItem的最上方的分隔view（默认隐藏）

            public TextView left_label;  //左边的label

            public ImageView right_img;  //用于显示窗口开关，默认不显示

            public TextView right_label;  //在listViewItem的右侧label

            public ImageView expandImage;  //放在listViewItem的最右边的箭头view

            /**
             * Like top_divider, looked up on plain and switch rows but never changed by this
             * adapter.
             */
            public View bottom_divider;
            public TextView summary;

            /**
             * Shown or hidden only on the new_msg_hms row, from the background red-dot check.
             */
            public ImageView redDot;
        }
    }

}
