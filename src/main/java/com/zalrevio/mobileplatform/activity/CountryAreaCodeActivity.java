/*
 * Shows a list of country areas loaded by CountryAreaUtil.getCodeData, with group header rows and
 * selectable country rows. The callback stores its list in tempData and posts REFRESH_UI to
 * mHandler; handleMessage then copies it into data and refreshes the adapter. The adapter picks a
 * layout from each item's type and delegates binding to bindViewListener. Tapping a CHILD row
 * returns that CountryArea under "COUNTRY_AREA" with RESULT_OK and finishes, the result
 * CaploginPhoneActivity reads in onActivityResult.
 */
package com.zalrevio.mobileplatform.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.CountryArea;
import com.zalrevio.mobileplatform.CountryAreaUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class CountryAreaCodeActivity extends SoftBaseActivity {
    private final int REFRESH_UI = 0x123;
    private RecyclerView recyclerView;
    private CountryAreaCodeAdapter adapter;
    /**
     * data backs the adapter; tempData holds the latest loader result until the handler copies it.
     */
    private ArrayList<CountryArea> data;
    private ArrayList<CountryArea> tempData;
    private BindViewListener bindViewListener = new BindViewListener() {
        @Override
        public void onBinderView(Holder holder, int position) {
            // Positions outside data, and null items, are left unbound.
            if ((holder != null) && ListUtil.isNotOutOfBounds(data, position)) {
                final CountryArea countryArea = data.get(position);
                if (countryArea == null) {
                    return;
                }
                holder.name.setText(StringUtils.getNoneNullString(countryArea.getName()));
                // Group headers get only a name and no click; only CHILD rows show a code and
                // return a result.
                if (countryArea.getType() == CountryArea.Type.CHILD.value()) {
                    holder.code.setText(StringUtils.getNoneNullString(countryArea.getCode()));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("COUNTRY_AREA", countryArea);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case REFRESH_UI:
                // Appends to the rows already shown rather than replacing them.
                data.addAll(tempData);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_country_area_code);
        // data and the adapter must exist before loading starts, since the handler uses both.
        initData();
        initView();
        CountryAreaUtil.getCodeData(new CountryAreaUtil.CountryAreaListResultCallBack() {
            @Override
            public void onResult(ArrayList<CountryArea> datas) {
                tempData = datas;
                // A null or empty result posts nothing, so the list stays empty.
                if (!ListUtil.isEmpty(tempData)) {
                    mHandler.sendEmptyMessage(REFRESH_UI);
                }
            }
        });
    }

    private void initData() {
        data = new ArrayList<>();
    }

    private void initView() {
        initHead();
        recyclerView = (RecyclerView) findViewById(com.zalrevio.common.R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(CountryAreaCodeActivity.this);
        recyclerView.setLayoutManager(llm);
        adapter = new CountryAreaCodeAdapter(CountryAreaCodeActivity.this);
        adapter.setBindViewListener(bindViewListener);
        recyclerView.setAdapter(adapter);
    }

    class CountryAreaCodeAdapter extends RecyclerView.Adapter<Holder> {
        private LayoutInflater inflater;
        private Context context;
        private BindViewListener bindViewListener;

        public CountryAreaCodeAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void setBindViewListener(BindViewListener bindViewListener) {
            this.bindViewListener = bindViewListener;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the item's own type; out-of-range positions and null items are
            // treated as GROUP.
            return ListUtil.isNotOutOfBounds(data, position) ? ((data.get(position) != null) ? data.get(position).getType() : CountryArea.Type.GROUP.value()) : CountryArea.Type.GROUP.value();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == CountryArea.Type.GROUP.value()) {
                view = inflater.inflate(R.layout.view_country_area_group, parent, false);
            } else if (viewType == CountryArea.Type.CHILD.value()) {
                view = inflater.inflate(R.layout.view_country_area_child, parent, false);
            }
            return new Holder(view, viewType);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            if (bindViewListener != null) {
                bindViewListener.onBinderView(holder, position);
            }
        }

        @Override
        public int getItemCount() {
            return ListUtil.isEmpty(data) ? 0 : data.size();
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView code;

        public Holder(View itemView, int viewType) {
            super(itemView);
            initView(itemView, viewType);
        }

        /**
         * Group holders set only name and leave code null, which is why the binder touches code
         * only for CHILD rows.
         */
        private void initView(View itemView, int viewType) {
            if (viewType == CountryArea.Type.GROUP.value()) {
                name = (TextView) itemView.findViewById(com.hyphenate.easeui.R.id.name);
            } else if (viewType == CountryArea.Type.CHILD.value()) {
                name = (TextView) itemView.findViewById(com.hyphenate.easeui.R.id.name);
                code = (TextView) itemView.findViewById(R.id.code);
            }
        }
    }

    public interface BindViewListener {
        void onBinderView(Holder holder, int position);
    }

    private void initHead() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.country_title);
        setLeftEnableClick(true);
    }
}
