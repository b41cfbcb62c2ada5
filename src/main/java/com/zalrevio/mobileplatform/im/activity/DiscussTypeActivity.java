/*
 * Lets the user pick a discussion type before the discussion is created. onCreateView requests the
 * type list from ImHttpService. handleMessage replaces data on success and switches the list
 * between its empty and normal states. Tapping a type stores it in the incoming DiscussGroupInfo
 * and calls ImHelper.createDiscuss.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussType;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;
import com.zalrevio.widget.MultiStateListView;

import java.util.ArrayList;

public class DiscussTypeActivity extends SoftBaseActivity {
    /**
     * Only GET_DATA_SUCCESS is matched by value. Any other message, or a success with no payload,
     * keeps the current data but still refreshes the empty state.
     */
    public static final int GET_DATA_SUCCESS = 1;
    public static final int GET_DATA_FAIL = 2;
    private MultiStateListView discussTypeList;
    private DiscussGroupInfo discussGroupInfo;
    private MyAdapter adapter;
    private ArrayList<DiscussType> data = new ArrayList<>();

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == GET_DATA_SUCCESS && msg.obj != null) {
            ArrayList<DiscussType> temp = (ArrayList<DiscussType>) msg.obj;
            data.clear();
            data.addAll(temp);
        }
        checkEmptyUI();
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_discuss_type);
        initView();
        // If the request cannot be sent, a toast is shown and the empty state is set at once,
        // since no message will arrive.
        if (!ImHttpService.getGroupTypeList(this, mHandler)) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            checkEmptyUI();
        }
    }

    private void initView() {
        Intent _intent = getIntent();
        if (_intent != null) {
            // Falls back to a fresh DiscussGroupInfo so the click handler can always set a type on
            // it.
            discussGroupInfo = _intent.getParcelableExtra("discussGroupInfo");
        }
        if (discussGroupInfo == null) {
            discussGroupInfo = new DiscussGroupInfo();
        }
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.im_choose_discuss_type);
        discussTypeList = (MultiStateListView) findViewById(R.id.discussTypeList);
        adapter = new MyAdapter();
        discussTypeList.setAdapter(adapter);
        discussTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Taps only count while the list is in NORMAL state and the index is within data.
                // This ignores taps on the empty-state view.
                if (adapter != null && adapter.getState() == MultiStateListView.State.NORMAL && ListUtil.isNotOutOfBounds(data, i)) {
                    DiscussType discussType = data.get(i);
                    discussGroupInfo.setDiscussType(discussType);
                    ImHelper.createDiscuss(DiscussTypeActivity.this, discussGroupInfo);
                }
            }
        });
    }

    class Holder {
        public TextView label;
        public View divider;
    }

    class MyAdapter extends MultiStateAdapter {

        @Override
        public int getMSCount() {
            return data.size();
        }

        /**
         * Returns null; the click handler and getMSView read data directly by index.
         */
        @Override
        public Object getMSItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getMSView(int i, View view, ViewGroup viewGroup) {
            // Reuses the holder stored in the row's tag when a recycled view is passed in.
            Holder _holder = null;
            View convertView = view;
            if (convertView == null) {
                _holder = new Holder();
                convertView = LayoutInflater.from(DiscussTypeActivity.this).inflate(R.layout.view_discuss_type_item, viewGroup, false);
                _holder.label = (TextView) convertView.findViewById(R.id.label);
                _holder.divider = (View) convertView.findViewById(R.id.divider);
                convertView.setTag(_holder);
            } else {
                _holder = (Holder) convertView.getTag();
            }
            // The divider is hidden only on the last row.
            if (i == data.size() - 1) {
                _holder.divider.setVisibility(View.GONE);
            } else {
                _holder.divider.setVisibility(View.VISIBLE);
            }
            if (ListUtil.isNotOutOfBounds(data, i)) {
                DiscussType discussType = data.get(i);
                if (discussType != null) {
                    _holder.label.setText(discussType.typeName);
                }
            }
            return convertView;
        }
    }

    /**
     * Derives the list state from data alone: EMPTY when data is empty, NORMAL otherwise.
     */
    private void checkEmptyUI() {
        if (adapter != null) {
            if (ListUtil.isEmpty(data)) {
                adapter.setState(MultiStateListView.State.EMPTY);
            }else {
                adapter.setState(MultiStateListView.State.NORMAL);
            }
        }
    }
}
