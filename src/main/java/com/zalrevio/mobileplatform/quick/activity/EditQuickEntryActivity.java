/*
 * Lets the user pick which quick entries are often used. It loads all entries through
 * QuickEntryHttpService and shows them in a MultiStateListView; taps toggle selection or expand a
 * collapsed group. Results arrive as Handler messages: what 1 and 2 end loading, and 3 and 4 end
 * saving. The chosen entries are captured in pendingEntries when the save request is built. They
 * are copied into MySoftDataManager's list only after a successful save, which then broadcasts a
 * change and closes the screen.
 */
package com.zalrevio.mobileplatform.quick.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.quick.adapter.DraggableGridAdapter;
import com.zalrevio.mobileplatform.quick.adapter.EditQuickEntryAdapter;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean;
import com.zalrevio.mobileplatform.quick.http.QuickEntryHttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

public class EditQuickEntryActivity extends SoftBaseActivity {

    public static final int GET_ALL_QUICK_ENTRY_DATA_SUCCESS = 1;
    public static final int GET_ALL_QUICK_ENTRY_DATA_FAIL = 2;
    private MultiStateListView editListView;
    private EditQuickEntryAdapter adapter;
    /**
     * Null until loading succeeds; it is then the same list passed to adapter.setData.
     */
    private ArrayList<QuickEntryBean> serverData;
    /**
     * Set by collectEditData for each save attempt and consumed only on save success.
     */
    private ArrayList<QuickEntryBean> pendingEntries;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case GET_ALL_QUICK_ENTRY_DATA_SUCCESS:
                setListData();
                break;
            case GET_ALL_QUICK_ENTRY_DATA_FAIL:
                setErrorUI();
                break;
            // Save succeeded: the local list is updated before notifyDataChange so anything
            // reacting to the change sees the new entries.
            case 3:
                // 保存常用应用成功
                hideProgressDialog();
                applyPendingEntries();
                notifyDataChange();
                break;
            // Save failed: the local list is left as it was, and the user can try again.
            case 4:
                // 保存常用应用失败
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.often_use_set_fail);
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // The list must be set up before loading, since getListDataFromServer calls
        // adapter.setState; the adapter starts with a null list.
        setContentView(R.layout.activity_eidt_quick_entry);
        initHeadView();
        initListView();
        getListDataFromServer();
    }

    private void initHeadView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.often_use_choose);
        // The save button stays hidden until checkEmptyUI finds data.
        setRightTwoVisibility(View.INVISIBLE);
        setRightTwoContent(R.string.save);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(20f));
        params.rightMargin = DensityUtils.dip2px(12f);
        setRightTwoLayoutParams(params);
        // Building the array also refreshes pendingEntries. A false return means no request was
        // sent, so no dialog is shown; otherwise the dialog stays until message 3 or 4.
        setRightTwoLayoutClickListener(v -> {
            JSONArray array = collectEditData();
            if (!QuickEntryHttpService.setMyOftenUsed(EditQuickEntryActivity.this, array, mHandler)) {
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            } else {
                showProgressDialog();
            }
        });
    }

    private void initListView() {
        editListView = (MultiStateListView) findViewById(R.id.editListView);
        adapter = new EditQuickEntryAdapter(this, serverData);
        adapter.setIbinderViewListener(mIbinderViewListener);
        editListView.setAdapter(adapter);
        editListView.setOnItemClickListener((parent, view, position, id) -> {
            // Taps are ignored while the list shows loading, empty or error.
            if (adapter == null || adapter.getState() != MultiStateListView.State.NORMAL) {
                return;
            }
            if (adapter.getMSItemViewType(position) == DraggableGridAdapter.ItemType.REAL_DATA.value()) {
                QuickEntryBean bean = (QuickEntryBean) adapter.getMSItem(position);
                if (bean != null) {
                    // Only flips the flag in memory; nothing is sent until save.
                    bean.setSelect(!bean.isSelect());
                    adapter.notifyDataSetChanged();
                }
            } else if (adapter.getMSItemViewType(position) == DraggableGridAdapter.ItemType.ALL_OFTEN_USE_MORE.value()) {
                QuickEntryBean bean = (QuickEntryBean) adapter.getMSItem(position);
                if (bean != null && !ListUtil.isEmpty(bean.getExtraList())) {
                    // Collapsing removes the extras; expanding inserts them before the MORE item.
                    // With MORE at 5 and three extras, the extras take 5 to 7 and MORE moves to 8.
                    if (bean.isExpand()) {
                        adapter.getData().removeAll(bean.getExtraList());
                    } else {
                        adapter.getData().addAll(position, bean.getExtraList());
                    }
                    bean.setExpand(!bean.isExpand());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void displayImageView(int defaultId, int errorId, ImageView view, String imgUrl, boolean isAvatar) {
        MyAppUtil.displayImageView(defaultId, errorId, view, imgUrl, 0, isAvatar);
    }

    private EditQuickEntryAdapter.IbinderViewListener<QuickEntryBean> mIbinderViewListener = (position, convertView, parent, viewHolder, item) -> {
        if (viewHolder == null || item == null) {
            return;
        }
        // Header text is the name plus the count, such as "Name (12)", with a null name shown
        // empty.
        if (item.getViewType() == DraggableGridAdapter.ItemType.ALL_OFTEN_USE_CATEGORY.value()) {
            //常用应用说明
            viewHolder.catgory.setText(StringUtils.getNoneNullString(item.getModuleName()) + " (" + item.getAllCount() + ")");
            return;
        }
        // The same placeholder is used while loading and on error.
        if (item.getViewType() == DraggableGridAdapter.ItemType.REAL_DATA.value()) {
            //常用应用
            displayImageView(R.drawable.img_placeholder_4, R.drawable.img_placeholder_4, viewHolder.icon, item.getIconUrl(), false);
            viewHolder.name.setText(StringUtils.getNoneNullString(item.getModuleName()));
            if (item.isSelect()) {
                viewHolder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_favorites_checked));
            } else {
                viewHolder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_favorites_uncheck));
            }
            return;
        }
        if (item.getViewType() == DraggableGridAdapter.ItemType.ALL_OFTEN_USE_MORE.value()) {
            //展开或者收起其他应用
            viewHolder.name.setText(item.isExpand() ? R.string.often_use_collapse : R.string.often_use_expand);
        }
    };

    private void getListDataFromServer() {
        // A false return means the request did not start, so the error state shows at once;
        // otherwise loading shows until message 1 or 2.
        if (!QuickEntryHttpService.getAllOftenUsed(this, mHandler)) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            setErrorUI();
        } else {
            adapter.setState(MultiStateListView.State.LOADING);
        }
    }

    private void setListData() {
        // The data comes from MySoftDataManager rather than the message, and checkEmptyUI then
        // picks the empty or normal state.
        serverData = MySoftDataManager.getInstance().getAllQuickEntry();
        adapter.setData(serverData);
        checkEmptyUI();
    }

    /*收集选中的常用应用id*/
    private JSONArray collectEditData() {
        JSONArray array = new JSONArray();
        ArrayList<QuickEntryBean> myEntrys = new ArrayList<>();

        if (serverData != null) {
            for (int i = 0; i < serverData.size(); i++) {
                QuickEntryBean item = serverData.get(i);
                if (item != null && item.getViewType() == DraggableGridAdapter.ItemType.REAL_DATA.value() && item.isSelect()) {
                    myEntrys.add(item);
                }

                if (item != null && item.getViewType() == DraggableGridAdapter.ItemType.ALL_OFTEN_USE_MORE.value()
                        && !item.isExpand() && !ListUtil.isEmpty(item.getExtraList())) {
                    for (int j = 0; j < item.getExtraList().size(); j++) {
                        QuickEntryBean extraItem = item.getExtraList().get(j);
                        if (extraItem != null && extraItem.getViewType() == DraggableGridAdapter.ItemType.REAL_DATA.value() && extraItem.isSelect()) {
                            myEntrys.add(extraItem);
                        }
                    }
                }
            }
        }
        // Ids are sent in ascending sortIndex order.
        Collections.sort(myEntrys, new MyComparator());
        // The selection is kept aside until the save succeeds.
        pendingEntries = myEntrys;
        for (int i = 0; i < myEntrys.size(); i++) {
            array.put(myEntrys.get(i).getId());
        }
        return array;
    }

    private void applyPendingEntries() {
        if (pendingEntries == null) {
            return;
        }
        // Refills the shared list in place, so holders of that list see the new contents.
        MySoftDataManager.getInstance().getMyQuickEntry().clear();
        MySoftDataManager.getInstance().getMyQuickEntry().addAll(pendingEntries);
        // 排序值重置为默认值
        for (int i = 0; i < MySoftDataManager.getInstance().getMyQuickEntry().size(); i++) {
            MySoftDataManager.getInstance().getMyQuickEntry().get(i).setSortIndex(Integer.MAX_VALUE);
        }
    }

    private void checkEmptyUI() {
        // A null or empty list shows the empty state and hides save.
        if (ListUtil.isEmpty(serverData)) {
            setRightTwoVisibility(View.INVISIBLE);
            adapter.setState(MultiStateListView.State.EMPTY);
        } else {
            setRightTwoVisibility(View.VISIBLE);
            adapter.setState(MultiStateListView.State.NORMAL);
        }
    }

    private void setErrorUI() {
        setRightTwoVisibility(View.INVISIBLE);
        adapter.setState(MultiStateListView.State.ERROR);
    }

    class MyComparator implements Comparator<QuickEntryBean> {
        @Override
        public int compare(QuickEntryBean lhs, QuickEntryBean rhs) {
            LogUtil.i(this.getClass(), lhs.getModuleName() + " sortIndex:" + lhs.getSortIndex() + " 比较" + rhs.getModuleName() + " sortIndex:" + rhs.getSortIndex() + " 结果" + (lhs.getSortIndex() - rhs.getSortIndex()));
            // Subtraction gives ascending order: sortIndex 2 against 5 yields -3, so 2 comes
            // first. Each comparison is also logged.
            return lhs.getSortIndex() - rhs.getSortIndex();
        }
    }

    private void notifyDataChange() {
        // Broadcasts on ContentUrl.QUICK_ENTRY_DATA_CHANGED so registered observers can refresh,
        // then closes the screen.
        getContentResolver().notifyChange(ContentUrl.QUICK_ENTRY_DATA_CHANGED, null);
        finish();
    }
}
