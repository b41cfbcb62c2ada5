/*
 * Runs a contact picker that hosts an address book fragment and is configured by a CHParam read
 * from the launching intent. onCreateView reads that parameter first, then builds the header, then
 * attaches or reuses the fragment. When multi-select is enabled, it shows choosePerLayout and
 * registers the choosePerChange observer, and onDestroy unregisters it under the same flag. Each
 * change notice reaches onChoosePerChange, which refreshes the fragment's list. The search button
 * forwards the same parameter to SearchActivity.
 */
package com.zalrevio.mobileplatform.contact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.fragment.AddressBookFragment;
import com.zalrevio.mobileplatform.search.SearchActivity;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.weizhushou.R;

import org.apache.cordova.MContact.CHHelper;

/**
 * 选人界面
 *
 */
public class ChooseUserActivity extends SoftBaseActivity {

    private CHParam chParam;

    private AddressBookFragment addressBookFragment;

    /**
     * The fragment is only added when the container is empty, so a recreated activity reuses the
     * restored fragment instead of stacking a second one. In that case addressBookFragment refers
     * to the restored fragment.
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // Must run first: the multi-select check below dereferences chParam without a null test.
        initData();
        initHeadView();

        // 通讯录fragment
        if (getSupportFragmentManager().findFragmentById(getContendId()) == null) {
            addressBookFragment = new AddressBookFragment();
            showFragment(getContendId(), addressBookFragment);
        } else if (getSupportFragmentManager().findFragmentById(getContendId()) instanceof AddressBookFragment) {
            addressBookFragment = (AddressBookFragment) getSupportFragmentManager().findFragmentById(getContendId());
        }

        // 是否开启多选功能
        if (chParam.isEnableMultiSelect()) {
            choosePerLayout.setVisibility(View.VISIBLE);
            getContentResolver().registerContentObserver(ContentUrl.CHOOSE_PER_CHANGE, true, choosePerChange);
        } else {
            choosePerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChoosePerChange() {
        // Null when the container holds no address book fragment.
        if (addressBookFragment != null) {
            addressBookFragment.notifyDataSetChanged();
        }
    }

    private void initData() {
        // Every later use of chParam dereferences it directly, so it is expected to be non-null
        // from here on.
        chParam = CHHelper.defaultCHParam(getIntent());
    }

    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(getResources().getString(R.string.contact_choose_contact));

        setRightTwoVisibility(View.VISIBLE);
        setRightTwoBackground(R.drawable.icon_headview_serarch);
        setRightTwoLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChooseUserActivity.this, SearchActivity.class);
                // Passes the same parameter under the "choose_param" key.
                intent.putExtra("choose_param", chParam);
                startActivity(intent);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        
    }

    /**
     * Holds the value read in initData, so it is null before onCreateView has run.
     */
    public CHParam getChParam() {
        return chParam;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tests the same flag as at registration, so the observer is unregistered only when it was
        // registered.
        if (chParam.isEnableMultiSelect()) {
            getContentResolver().unregisterContentObserver(choosePerChange);
        }
    }
}
