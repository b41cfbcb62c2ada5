/*
 * Filters a row list handed over by ImAtActivity down to group members whose name, full pinyin or
 * jianpin contains the typed text, ignoring case, and returns the tapped member's id as the
 * "imUserId" result. Each text change starts a scan on the thread pool, which posts its own result
 * list to mHandler; handleMessage then shows that list and toggles the empty view. A start-time
 * stamp lets a newer scan suppress an older scan's result.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.adapter.ImAtAdapter;
import com.zalrevio.mobileplatform.im.entity.ImAtBean;
import com.zalrevio.mobileplatform.im.entity.ImAtType;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.SoftKeyboardUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.ClearEdit;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 群聊@成员搜索界面
 */
public class ImAtSearchActivity extends SoftBaseActivity {

	private ClearEdit searchEditText;
	private RecyclerView recyclerView;
	private ImAtAdapter adapter;
	/**
	 * Rows from the "join" extra; only PERSON rows are ever matched.
	 */
	private ArrayList<ImAtBean> searchData;
	private ArrayList<ImAtBean> viewData;
	private static final int REFRESH_UI = 1;
	private View emptyView;
	private ExecutorService executorService;
	/**
	 * Start time of the latest scan, shared by all scan threads.
	 */
	private long lastSearchTime = -1;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case REFRESH_UI:

				viewData = (ArrayList<ImAtBean>) msg.obj;
				if (adapter != null) {
					adapter.setData(viewData);
				}

				// The empty view appears only for a non-blank query with no matches; a cleared box
				// shows an empty list without it.
				if (!StringUtils.isNull(searchEditText.getText().trim()) && viewData != null && viewData.size() < 1) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState) {

		setContentView(R.layout.activity_im_at_search);
		initData();
		initView();
	}

	private void initData() {

		Intent intent = getIntent();
		if (intent != null) {
			searchData = intent.getParcelableArrayListExtra("join");
		}
		viewData = new ArrayList<>();
		executorService = Executors.newCachedThreadPool();
	}

	private void search(final String name) {

		executorService.execute(new Runnable() {

			@Override
			public void run() {

				showProgressDialog();
				// Each scan stamps its start time. If another scan starts later, the stamp moves
				// past this one and this scan's result is dropped at the end; for example, scans
				// starting at 1000 and 1005 ms leave 1005, so only the second posts. Two scans in
				// the same millisecond both post.
				long mCurrentTime = System.currentTimeMillis();
				lastSearchTime = mCurrentTime;
				// Each search fills its own list, so no pass clears the list that is shown.
				ArrayList<ImAtBean> found = new ArrayList<>();
				for (int i = 0; i < searchData.size(); i++) {

					ImAtBean entity = searchData.get(i);
					// An empty query matches nothing, so clearing the box posts an empty list.
					if (entity != null && entity.getType() == ImAtType.PERSON.value() && !TextUtils.isEmpty(name)) {

						// All three fields and the query are lowercased with Locale.US, so
						// matching does not depend on the device language.
						if (entity.getName().toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))
								|| entity.getFullPinYin().toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))
								|| entity.getJianPin().toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) {
							found.add(entity);
						}
					}
				}

				hideProgressDialog();
				if (lastSearchTime > mCurrentTime) {
					return;
				}
				// The list travels as msg.obj, and handleMessage swaps the displayed list for it.
				mHandler.obtainMessage(REFRESH_UI, found).sendToTarget();
			}
		});
	}

	private void initView() {

		getHeadView().setSearchEditVisibility(View.VISIBLE);
		searchEditText = getHeadView().getClearEdit();
		searchEditText.setRightIconMode(ClearEdit.RightIconMode.CLEAR.value);
		searchEditText.setEtFocusable(true);
		searchEditText.setFocusableInTouchMode(true);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Each edit, including clearing the box, starts a new scan with the trimmed text.
				search(s.toString().trim());
			}
		});
		emptyView = findViewById(R.id.layout_empty);
		recyclerView = findViewById(com.zalrevio.common.R.id.recyclerView);
		adapter = new ImAtAdapter(this);
		adapter.setBindViewListener(bindViewListener);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		searchEditText.requestEtFocus();
		// The keyboard opens 500 ms after focus is requested.
		searchEditText.postDelayed(new Runnable() {

			@Override
			public void run() {

				SoftKeyboardUtil.showSoftInput(ImAtSearchActivity.this);
			}
		}, 500);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

				//点击键盘上的"搜索"时，隐藏键盘
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					SoftKeyboardUtil.hideSoftKeyboard(ImAtSearchActivity.this);
					return true;
				}

				return false;
			}
		});
	}

	private ImAtAdapter.BindViewListener bindViewListener = new ImAtAdapter.BindViewListener() {

		@Override
		public void bindView(ImAtAdapter.Holder holder, int position, final ImAtBean imAtBean) {

			if (holder != null && imAtBean != null) {

				if (imAtBean.getType() == ImAtType.PERSON.value()) {

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
					// The last row's divider spans full width; all other rows are indented 57dp.
					if (position == adapter.getItemCount() - 1) {
						params.leftMargin = 0;
					} else {
						params.leftMargin = DensityUtils.dip2px(57);
					}
					holder.divider.setLayoutParams(params);

					// Same avatar fallback as the picker: remote image, then a default avatar on a
					// pinyin background, then the error icon.
					if (!TextUtils.isEmpty(imAtBean.getAvatar())) {
						MyAppUtil.displayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid, holder
								.avatar, imAtBean.getAvatar(), 0, false);
					} else if (!TextUtils.isEmpty(imAtBean.getName())) {

						holder.avatar.setImageResource(R.drawable.avatar_default);
						ViewUtil.setBackground(holder.avatar, DrawableUtil.getDefaultIconDrawable(imAtBean
								.getFullPinYin()));
					} else {
						holder.avatar.setImageResource(R.drawable.avatar_error);
					}
					holder.name.setText(imAtBean.getName());

					holder.itemView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Returns only the member id; ImAtActivity forwards it to its own
							// caller.
							setResult(RESULT_OK, new Intent().putExtra("imUserId", imAtBean.getImUserId()));
							finish();
						}
					});
				}
			}
		}
	};
}
