/*
 * Lets the user pick a group member to @-mention and returns the choice to the caller as an
 * "imUserId" result extra, with "ALL" standing for the whole group. Loading happens in two posted
 * stages. First, getGroupMembers fetches the group and its member ids on the thread pool and posts
 * GET_DATA_FINISH. Then dealData builds a sorted list of a search row, an all row, letter dividers
 * and members, along with the side-bar letters, and posts REFRESH_UI, which pushes both into the
 * views. Membership and owner events repeat the fetch, while user-info changes repeat only the
 * rebuild; the search row opens ImAtSearchActivity, whose pick is passed straight back.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.sortlistview.SideBar;
import com.zalrevio.mobileplatform.im.adapter.ImAtAdapter;
import com.zalrevio.mobileplatform.im.entity.ImAtBean;
import com.zalrevio.mobileplatform.im.entity.ImAtType;
import com.zalrevio.mobileplatform.im.receiver.ImUserInfoChangeObserver;
import com.zalrevio.mobileplatform.im.util.ImEventListener;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.ImUserProviderUtil;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 群聊@成员选择界面
 */
public class ImAtActivity extends SoftBaseActivity implements ImEventListener {

	private RecyclerView recyclerView;
	private ImAtAdapter adapter;
	/**
	 * Rows in display order after dealData. It is also the lock that stops two rebuilds from
	 * interleaving, and the list handed whole to the search screen.
	 */
	private ArrayList<ImAtBean> data;
	private ExecutorService threadPool;
	/**
	 * Distinct index letters seen while building rows; the first time a letter appears, its
	 * divider row is added.
	 */
	private HashSet<String> sortLetters;
	private String sessionId = "";
	private EMGroup group;
	/**
	 * Member ids of the group, with the owner put first when the member fetch leaves the owner
	 * out.
	 */
	private ArrayList<String> joinList;
	private static final int GET_DATA_FINISH = 1;
	private static final int REFRESH_UI = 2;
	private TextView dialog;
	private SideBar sideBar;
	private static final int SEARCH_JOIN_REQUEST_CODE = 1;
	/**
	 * 中文的排序比较
	 */
	private MyComparator myComparator;
	/**
	 * Side-bar letters, sorted; null until the first rebuild finishes.
	 */
	private String[] sortArray;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case GET_DATA_FINISH:
				dealData();
				break;
			case REFRESH_UI:
				refreshUI();
				break;
		}
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState) {

		setContentView(R.layout.activity_im_at);
		// initData must run before getGroupMembers, which needs the thread pool and session id
		// that initData sets.
		initData();
		initView();
		getGroupMembers(true);
	}

	private void initData() {

		myComparator = new MyComparator();
		joinList = new ArrayList<>();
		data = new ArrayList<>();
		sortLetters = new HashSet<>();
		Intent intent = getIntent();
		if (intent != null) {
			sessionId = intent.getStringExtra("sessionId");
		}
		threadPool = Executors.newCachedThreadPool();
		// Registered for group events here and removed in onDestroy.
		ImHelper.addImEventListener(this);
	}

	private void initView() {

		setLeftLabelVisibility(View.VISIBLE);
		setLeftLableText(R.string.im_choose_at_person);
		recyclerView = findViewById(com.zalrevio.common.R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ImAtAdapter(this);
		adapter.setBindViewListener(bindViewListener);
		recyclerView.setAdapter(adapter);

		dialog = findViewById(com.zhihu.matisse.R.id.dialog);
		sideBar = findViewById(R.id.sideBar);
		Drawable drawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_local_contacts_indexer);
		// An alpha of 60 out of 255 makes the letter popup's background mostly see-through.
		drawable.setAlpha(60);
		ViewUtil.setBackground(dialog, drawable);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(indexs -> {

			// Touching a letter scrolls to the row the adapter reports for that letter; -1 means
			// no row was found, so the list stays put.
			int position = adapter.getPositionForSection(indexs.charAt(0));
			if (position != -1) {
				recyclerView.smoothScrollToPosition(position);
			}
		});

		// Unregistered in onDestroy with the same context and observer.
		ImHelper.registerImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver);
	}

	private void refreshUI() {

		if (adapter != null) {
			adapter.setData(data);
		}

		if (sideBar != null) {

			if (sortArray != null) {

				// The side bar is 30dp wide and one letter height per index letter tall, centered
				// on the right edge; for example, 5 letters give 5 × SideBar.singleHeight pixels.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtils.dip2px(30), SideBar.singleHeight * sortArray.length);
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				sideBar.setLayoutParams(params);
			}

			sideBar.setIndexs(sortArray);
		}

		ImUserProviderUtil.excludeNoPersonInfoData(joinList);
	}

	private void dealData() {

		// The rebuild runs on the pool, and the lock on data keeps a user-info rebuild and a
		// post-fetch rebuild from clearing and filling the list at the same time.
		threadPool.execute(new Runnable() {

			@Override
			public void run() {

				synchronized (data) {

					sortLetters.clear();
					data.clear();
					// The search and all rows go in first with no index letter; the all row's
					// label gets its count once the loop ends.
					ImAtBean search = new ImAtBean();
					search.setType(ImAtType.SEARCH.value());
					search.setName("");
					data.add(search);
					ImAtBean all = new ImAtBean();
					all.setType(ImAtType.ALL.value());
					all.setName(getString(com.hyphenate.easeui.R.string.all_members));
					data.add(all);
					int size = 0;
					for (int i = 0; i < joinList.size(); i++) {

						String imUserId = joinList.get(i);
						// Blank ids and the current user's own id (compared ignoring case) are
						// skipped, so nobody can mention themselves.
						if (!TextUtils.isEmpty(imUserId) && !imUserId.equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {

							ImAtBean at = new ImAtBean();
							at.setImUserId(imUserId);
							EaseUser easeUser = EaseUserUtils.getUserInfo(imUserId);
							// Without cached user info the row keeps only its id, with no name,
							// letter, pinyin or divider, yet it still counts toward the total.
							if (easeUser != null) {

								at.setAvatar(easeUser.getAvatar());
								at.setName(easeUser.getNickname());
								at.setFullPinYin(PinYinUtil.getInstance().getFullPinYin(at.getName()));
								String firstLetter = "";
								if (!StringUtils.isNull(at.getFullPinYin())) {
									// The index letter is the uppercased first character of the
									// full pinyin. Anything outside A–Z, or an empty pinyin,
									// becomes "#"; for example, a pinyin starting with "3" files
									// under "#".
									firstLetter = at.getFullPinYin().substring(0, 1).toUpperCase(Locale.US);
								}
								if (!firstLetter.matches("[A-Z]")) {
									firstLetter = "#";
								}
								at.setFirstLetter(firstLetter);
								at.setJianPin(PinYinUtil.splitSingleWordPinyin(at.getName()));

								if (!sortLetters.contains(firstLetter)) {

									sortLetters.add(firstLetter);
									ImAtBean divider = new ImAtBean();
									divider.setType(ImAtType.DIVIDER.value());
									divider.setFirstLetter(firstLetter);
									// The divider carries its letter as pinyin too, so the
									// comparator orders it among that letter's members by pinyin.
									divider.setFullPinYin(firstLetter);
									data.add(divider);
								}
							}
							size++;
							data.add(at);
						}
					}

					// The count covers every kept member; for example, 5 ids, one of them the
					// current user, put "(4)" after the label.
					all.setName(getString(com.hyphenate.easeui.R.string.all_members) + "(" + size + ")");
					Collections.sort(data, myComparator);
					// The HashSet has no order, so the letters are copied out and sorted; "#"
					// sorts before A–Z, matching where the comparator places "#" rows.
					sortArray = new String[sortLetters.size()];
					sortLetters.toArray(sortArray);
					//索引按字母表顺序排列
					Arrays.sort(sortArray, String.CASE_INSENSITIVE_ORDER);
					hideProgressDialog();
					// Views are touched only in refreshUI, reached through the handler.
					mHandler.sendEmptyMessage(REFRESH_UI);
				}
			}
		});
	}

	/**
	 * Rows filed under "#" go ahead of all others. Otherwise, rows with the same letter (ignoring
	 * case) compare by full pinyin, and different letters compare by letter. A null on either side
	 * counts as equal.
	 */
	class MyComparator implements Comparator<ImAtBean> {

		@Override
		public int compare(ImAtBean lhs, ImAtBean rhs) {

			if (lhs != null && rhs != null) {

				//是否比较的是"#"
				if (StringUtils.getNoneNullString(rhs.getFirstLetter()).equals("#") && !StringUtils.getNoneNullString(lhs.getFirstLetter()).equals("#")) {
					return 1;
				} else if (StringUtils.getNoneNullString(lhs.getFirstLetter()).equals("#") && !StringUtils.getNoneNullString(rhs.getFirstLetter()).equals("#")) {
					return -1;
				} else {

					//首字母相同，比拼音
					if (StringUtils.getNoneNullString(lhs.getFirstLetter()).equalsIgnoreCase(StringUtils.getNoneNullString(rhs.getFirstLetter()))) {
						return StringUtils.getNoneNullString(lhs.getFullPinYin()).compareTo(StringUtils.getNoneNullString(rhs.getFullPinYin()));
					} else {
						//首字母不同，比首字母
						return StringUtils.getNoneNullString(lhs.getFirstLetter()).compareTo(StringUtils.getNoneNullString(rhs.getFirstLetter()));
					}
				}
			}

			return 0;
		}
	}

	/**
	 * Any user-info change re-runs only the row rebuild from the member ids already held, without
	 * a new fetch.
	 */
	private ImUserInfoChangeObserver imUserInfoChangeObserver = new ImUserInfoChangeObserver(mHandler, new ImUserInfoChangeObserver
			.ImUserInfoChange() {

		@Override
		public void onChange(boolean isUserInfoChange) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					dealData();
				}
			});
		}
	});

	private ImAtAdapter.BindViewListener bindViewListener = new ImAtAdapter.BindViewListener() {

		@Override
		public void bindView(ImAtAdapter.Holder holder, int position, final ImAtBean imAtBean) {

			if (holder != null && imAtBean != null) {

				if (imAtBean.getType() == ImAtType.PERSON.value()) {

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
					// The divider line runs full width under the row the adapter marks as a
					// section bottom and is indented 57dp everywhere else.
					if (adapter.isSelectionBottom(position)) {
						params.leftMargin = 0;
					} else {
						params.leftMargin = DensityUtils.dip2px(57);
					}
					holder.divider.setLayoutParams(params);

					// The avatar is the remote image when a URL exists. Otherwise, it is a default
					// avatar over a pinyin-derived background when there is a name, or else the
					// error icon, as for rows built without user info.
					if (!TextUtils.isEmpty(imAtBean.getAvatar())) {
						MyAppUtil.displayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid, holder.avatar, imAtBean.getAvatar(), 0, false);
					} else if (!TextUtils.isEmpty(imAtBean.getName())) {

						holder.avatar.setImageResource(R.drawable.avatar_default);
						ViewUtil.setBackground(holder.avatar, DrawableUtil.getDefaultIconDrawable(imAtBean.getFullPinYin()));
					} else {
						holder.avatar.setImageResource(R.drawable.avatar_error);
					}
					holder.name.setText(imAtBean.getName());
				} else if (imAtBean.getType() == ImAtType.ALL.value()) {

					holder.divider.setVisibility(View.GONE);
					MyAppUtil.displayImageView(R.drawable.icon_im_at_all, R.drawable.icon_im_at_all, holder.avatar, imAtBean.getAvatar(), 0, false);
					holder.name.setText(imAtBean.getName());
				} else if (imAtBean.getType() == ImAtType.SEARCH.value()) {

					holder.search.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent(ImAtActivity.this, ImAtSearchActivity.class);
							// The search screen gets the whole row list, dividers and fixed rows
							// included, and filters it down to members itself.
							intent.putParcelableArrayListExtra("join", data);
							startActivityForResult(intent, SEARCH_JOIN_REQUEST_CODE);
						}
					});
				} else if (imAtBean.getType() == ImAtType.DIVIDER.value()) {

					holder.label.setText(imAtBean.getFirstLetter());
				}

				//点击操作
				if (imAtBean.getType() != ImAtType.DIVIDER.value() && imAtBean.getType() != ImAtType.SEARCH.value()) {

					holder.itemView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent();
							if (imAtBean.getType() == ImAtType.ALL.value()) {
								// The literal "ALL" tells the caller the whole group was chosen.
								intent.putExtra("imUserId", "ALL");
							} else {
								intent.putExtra("imUserId", imAtBean.getImUserId());
							}

							setResult(RESULT_OK, intent);
							finish();
						}
					});
				}
			}
		}
	};

	/**
	 * Fetches the group and its member ids off the main thread, then posts GET_DATA_FINISH. With
	 * no network it shows a toast and still posts, so rows are rebuilt from the ids already held;
	 * a thrown exception only hides the dialog and posts nothing.
	 */
	private void getGroupMembers(boolean isShowProgressDialog) {

		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {//判断网络
						ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
					} else {

						if (isShowProgressDialog) {
							showProgressDialog();
						}
						// The group is read here only for its owner id.
						group = EMClient.getInstance().groupManager().getGroupFromServer(sessionId, false);
						joinList = ImHelper.fetchGroupMembers(sessionId);
						//如果群聊成员中没有群主，则需要加群主
						if (group != null && !joinList.contains(group.getOwner())) {
							// The owner goes to index 0; when the group lookup returns null, no
							// owner is added.
							joinList.add(0, group.getOwner());
						}
					}
					mHandler.sendEmptyMessage(GET_DATA_FINISH);
				} catch (Exception e) {
					hideProgressDialog();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The search screen's pick comes back under the same extra key and is passed straight
		// through to this screen's caller.
		if (requestCode == SEARCH_JOIN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {

			Intent intent = new Intent();
			intent.putExtra("imUserId", data.getStringExtra("imUserId"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onMemberJoined(String s, String s1) {

		// Membership and owner changes refetch quietly, without the progress dialog.
		getGroupMembers(false);
	}

	@Override
	public void onMemberExited(String s, String s1) {

		getGroupMembers(false);
	}

	@Override
	public void onOwnerChanged(String s) {

		getGroupMembers(false);
	}

	@Override
	public void onGroupDestroyed(String s) {

	}

	@Override
	public void onGroupNameChange(String s, String s1) {

	}

	@Override
	public void onTopicChange(String s) {

	}

	@Override
	public void onClearRecord(String s) {

	}

	@Override
	public void onOperateChange(String s) {

	}

	@Override
	public void onSeekToMsg(String s) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (threadPool != null) {
			// shutdownNow interrupts pending fetches and rebuilds; the observer and listener
			// registered at startup are then released.
			threadPool.shutdownNow();
		}

		ImHelper.unregisterImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver);
		ImHelper.removeImEventListener(this);
	}
}
