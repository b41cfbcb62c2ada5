/*
 * Screen that shows a header titled with the already-chosen string and a list filled entirely by
 * CHContactAlreadyAdapter. It handles no messages.
 */
package com.zalrevio.mobileplatform.contact.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.adapter.CHContactAlreadyAdapter;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateListView;

public class CHContactAlreadyActivity extends SoftBaseActivity {

    private MultiStateListView listView;
    private CHContactAlreadyAdapter adapter;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ch_contact_already);
        initView();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    /**
     * The adapter is built from this activity alone and gets no data here, so whatever the list
     * shows comes from the adapter itself.
     */
    private void initView() {
        initHeadView();
        listView = (MultiStateListView) findViewById(R.id.listView);
        adapter = new CHContactAlreadyAdapter(this);
        listView.setAdapter(adapter);
    }

    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.contact_already_choose);
    }
}
