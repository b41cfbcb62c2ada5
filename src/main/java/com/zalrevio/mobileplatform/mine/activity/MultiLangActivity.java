/*
 * Lets the user choose the app language from two rows, Simplified Chinese and English, and applies
 * the choice on Save. The first selection comes from the stored "__language__" preference. Tapping
 * a row updates every item's select flag and remembers the tapped item in selectLang. Save writes
 * the language and restarts the app into MainActivity only when selectLang differs from the stored
 * value; otherwise it just closes.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.mobileplatform.mine.entity.LangItem;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class MultiLangActivity extends SoftBaseActivity {

    private RecyclerView recyclerView;
    private ArrayList<LangItem> multiLang;
    private MultiLangAdapter multiLangAdapter;
    /**
     * Set only by tapping a row that was not already selected; while it stays null, Save just
     * closes.
     */
    private LangItem selectLang;

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_multi_lang);
        initData();
        initView();
    }

    /**
     * Chinese is preselected when no language is stored. For example, an empty preference marks
     * Chinese and leaves English unselected, while a stored English value selects only English.
     */
    private void initData(){
        multiLang = new ArrayList<>();
        String language = (String) SpfUtil.getValue("__language__", "");
        multiLang.add(new LangItem(R.string.simplified_chinese, MultiLangUtil.ENUM_LANGUAGE.CHINESE, TextUtils.isEmpty(language) || MultiLangUtil.ENUM_LANGUAGE.CHINESE.value().equals(language)));
        multiLang.add(new LangItem(R.string.english, MultiLangUtil.ENUM_LANGUAGE.ENGLISH, MultiLangUtil.ENUM_LANGUAGE.ENGLISH.value().equals(language)));
    }

    private void initView(){
        initHeadView();
        // The list view id comes from the common module's R class, not this app's.
        recyclerView = findViewById(com.zalrevio.common.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        multiLangAdapter = new MultiLangAdapter();
        recyclerView.setAdapter(multiLangAdapter);
    }

    private void initHeadView(){
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.multi_lang);
        setLeftEnableClick(true);

        setRightTwoEnable(true);
        setRightTwoVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(20));
        params.rightMargin = DensityUtils.dip2px(12);
        setRightTwoLayoutParams(params);
        setRightTwoContent(R.string.save);
        setRightTwoLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares with the stored value, which defaults to Chinese when absent. For
                // example, with English stored and Chinese tapped, the two differ, so the choice
                // is saved and the app restarts into MainActivity.
                String language = (String) SpfUtil.getValue("__language__", MultiLangUtil.ENUM_LANGUAGE.CHINESE.value());
                if(selectLang!=null && !selectLang.language.value().equals(language)){
                    MultiLangUtil.setSelectLang(selectLang.language);
                    MultiLangUtil.appRestart(MultiLangActivity.this, MainActivity.class);
                }else{
                    finish();
                }
            }
        });
    }

    /**
     * Holds the label, the check mark and the two dividers of one row from view_multi_lang_item.
     */
    class MultiLangHolder extends RecyclerView.ViewHolder {
        public TextView label, select;
        public View top_divider, bottom_divider;

        public MultiLangHolder(View itemView) {
            super(itemView);
            this.label = itemView.findViewById(R.id.label);
            this.select = itemView.findViewById(R.id.select);
            this.top_divider = itemView.findViewById(R.id.top_divider);
            this.bottom_divider = itemView.findViewById(R.id.bottom_divider);
        }
    }

    class MultiLangAdapter extends RecyclerView.Adapter<MultiLangHolder> {
        @Override
        public MultiLangHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.view_multi_lang_item, parent, false);
            return new MultiLangHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MultiLangHolder holder, int position) {
            if (holder == null || !ListUtil.isNotOutOfBounds(multiLang, position)) {
                return;
            }
            // Only the first row draws a top divider. The last row's bottom divider spans the full
            // width, while every other row's divider is inset 10dp on each side.
            if(position == 0) {
                holder.top_divider.setVisibility(View.VISIBLE);
            } else {
                holder.top_divider.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.bottom_divider.getLayoutParams();
            if(position == multiLang.size() - 1) {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            } else {
                layoutParams.leftMargin = DensityUtils.dip2px(10);
                layoutParams.rightMargin = DensityUtils.dip2px(10);
            }
            holder.bottom_divider.setLayoutParams(layoutParams);
            LangItem langItem = multiLang.get(position);
            if(langItem!=null){
                holder.label.setText(langItem.label);
                // A selected row shows the checked drawable; the others have their background
                // cleared, because RecyclerView reuses holders.
                if(langItem.select){
                    holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                }else{
                    holder.select.setBackground(null);
                }
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected row does nothing. Otherwise rows are matched by
                    // label resource: the tapped one is selected and stored in selectLang, the
                    // rest are cleared, and all rows are redrawn.
                    if(langItem.select) return;
                    for (LangItem item : multiLang) {
                        if(item.label == langItem.label){
                            item.select = true;
                            selectLang = item;
                        }else{
                            item.select = false;
                        }
                    }
                    multiLangAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return multiLang.size();
        }
    }
}
