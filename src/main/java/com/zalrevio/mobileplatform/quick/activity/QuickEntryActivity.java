/*
 * Shows the user's quick-entry shortcuts in a four-column grid that can be reordered by dragging,
 * and saves the new order. On start, and whenever the content observer fires, it asks the server
 * for the list through WorkBenchUtil and hands over mHandler. handleMessage then rebuilds the grid
 * from the list held by MySoftDataManager. A long press switches the adapter into edit mode and
 * shows the header's save button. Saving sends the ordered ids to the server and copies the
 * adapter order back into the shared local list. The adapter's canDelete flag decides whether the
 * grid gets an add tile and whether taps open anything.
 */
package com.zalrevio.mobileplatform.quick.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.analysis.EventIdConstant;
import com.zalrevio.mobileplatform.mine.MainPageSettingUtil;
import com.zalrevio.mobileplatform.quick.QuickEntryObserver;
import com.zalrevio.mobileplatform.quick.adapter.DraggableGridAdapter;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryDataProvider;
import com.zalrevio.mobileplatform.quick.http.QuickEntryHttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.util.WorkBenchUtil;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * 快捷入口管理界面
 */
public class QuickEntryActivity extends SoftBaseActivity{

    /**
     * These codes are matched against msg.what in handleMessage.
     */
    public static final int GET_QUICK_ENTRY_DATA_SUCCESS = 1;//获取快捷列表数据成功
    public static final int GET_QUICK_ENTRY_DATA_FAIL = 2;//获取快捷列表数据失败
    public static final int SET_QUICK_ENTRY_DATA_SUCCESS = 3;//设置快捷列表数据成功
    public static final int SET_QUICK_ENTRY_DATA_FAIL = 4;//设置快捷列表数据失败

    /**
     * Used both as the grid's span count and as the span of the category header, so the header
     * always fills exactly one row.
     */
    public static final int COLUMN_COUNT = 4;
    private RecyclerView dynamicGrid;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerView.Adapter wrappedAdapter;
    private DraggableGridAdapter adapter;
    private ArrayList<QuickEntryBean> serverDatas;
    private GridLayoutManager layoutManager;
    private View loadingLayout;
    private View emptyLayout;
    /**
     * Counts calls to getDataFromServer, so that the loading panel appears only for the first
     * request; onDestroy resets it to 0.
     */
    private AtomicInteger callHttpInterface;
    private QuickEntryObserver dataObserver;
    private Button btn_add_quick_entry;//添加快捷入口按钮

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // The init order matters: initData creates the counter and observer, initStateView finds
        // the panels, and initGridView builds the adapter, and getDataFromServer and setGridData
        // read all of these.
        setContentView(R.layout.activity_quick_entry);
        initData();
        initHeadView();
        initStateView();
        initGridView();
        getDataFromServer();//刷新数据
    }

    private void initStateView() {
        loadingLayout = findViewById(R.id.loadingLayout);
        emptyLayout = findViewById(R.id.emptyLayout);
        btn_add_quick_entry = (Button) emptyLayout.findViewById(R.id.btn_add_quick_entry);
        ThemeUtils.getInstance().setButton(btn_add_quick_entry);
        btn_add_quick_entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button in the empty panel leads to the same editing screen as the grid's
                // add tile.
                goToEditQuickEntryActivity();
            }
        });
    }

    /**
     * 收集界面排序得到的数据，并保存到本地
     */
    private void collectGridDataToLocal(){
        if(null == adapter){
            return;
        }

        // The shared list is cleared first, so it ends up holding exactly the adapter's current
        // order, with no leftovers from earlier.
        MySoftDataManager.getInstance().getMyQuickEntry().clear();
        for(int i = 0; i < adapter.getItemCount(); i++){
            QuickEntryBean data = adapter.getItem(i);
            //过滤添加按钮和分类展示文字
            if(null != data && data.getViewType() == DraggableGridAdapter.ItemType.REAL_DATA.value()){
                MySoftDataManager.getInstance().getMyQuickEntry().add(data);
            }

        }
    }
    /**
     * 收集界面排序得到的数据，提交到服务端
     * @return
     */
    private JSONArray collectGridDataToServer(){
        JSONArray data = new JSONArray();
        // With no adapter, an empty array is returned rather than null.
        if(null == adapter){
            return data;
        }

        for(int i = 0; i < adapter.getItemCount(); i++){
            QuickEntryBean itemData = adapter.getItem(i);
            //过滤添加按钮和分类展示文字
            if(null != itemData && itemData.getViewType() == DraggableGridAdapter.ItemType.REAL_DATA.value()){
                // Only ids are sent, in on-screen order, so the position in the array carries the
                // sort order.
                data.put(itemData.getId());
            }
        }
        return data;
    }

    private void initData() {
        serverDatas = new ArrayList<>();
        callHttpInterface = new AtomicInteger(0);
        // When the observed content changes, the grid is first redrawn from local data, and then a
        // fresh copy is requested from the server.
        dataObserver = new QuickEntryObserver(mHandler, new QuickEntryObserver.ActionListener() {
            @Override
            public void doAction(){
                setGridData();
                getDataFromServer();
            }
        });
        // The second argument is true, so changes to URIs below QUICK_ENTRY_DATA_CHANGED also
        // trigger the observer. The observer is unregistered in onDestroy.
        getContentResolver().registerContentObserver(ContentUrl.QUICK_ENTRY_DATA_CHANGED, true, dataObserver);
    }

    private void initHeadView() {
        setLeftLabelVisibility(View.VISIBLE);//显示左边文字
        setLeftLableText(R.string.often_use_manage);//设置左边文字

        setRightTwoVisibility(View.INVISIBLE);//右边有两个布局。为了右边布局不偏移，需要Invisivle
        setRightTwoContent(R.string.save);//设置“保存”

        // The save label gets a fixed height of 20dp and a right margin of 12dp.
        LinearLayout.LayoutParams mLayoutParamsRightTwo = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                DensityUtils.dip2px(20)
        );
        mLayoutParamsRightTwo.rightMargin = DensityUtils.dip2px(12);
        setRightTwoLayoutParams(mLayoutParamsRightTwo);//设置布局样式

        setRightTwoLayoutClickListener(new View.OnClickListener() {//保存
            @Override
            public void onClick(View view) {
                //收集界面数据
                JSONArray sortData = collectGridDataToServer();
                // Local data is updated only when setMyOftenUsed returns true. A false return only
                // shows the no-network toast, and the grid stays in edit mode.
                if(!QuickEntryHttpService.setMyOftenUsed(QuickEntryActivity.this, sortData, mHandler)){
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                }else{
                    // This order is required. The local list must be refreshed before setGridData
                    // rebuilds from it, and switchViewMode(false) must come before setGridData so
                    // that dealData sees canDelete false and appends the add tile.
                    collectGridDataToLocal();//收集数据到本地
                    switchViewMode(false);//切换编辑模式（false普通模式，true编辑模式）
                    setGridData();//设置----界面数据
                }
            }
        });
    }

    private void getDataFromServer() {
        // First call: the counter becomes 1 and the spinner shows. A later call from the observer
        // makes it 2, so no spinner. A first call made offline still uses up the 1.
        callHttpInterface.incrementAndGet();
        // The empty panel is hidden before any request. An offline call therefore hides both
        // panels and leaves the grid as it is.
        emptyLayout.setVisibility(View.GONE);
        if(NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet){
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            loadingLayout.setVisibility(View.GONE);
        }
        else{
            if(callHttpInterface.get() == 1){
                loadingLayout.setVisibility(View.VISIBLE);
            }
            WorkBenchUtil.getMyOftenUsed(this, mHandler);
        }
    }

    private void initGridView() {
        dynamicGrid = (RecyclerView)findViewById(R.id.dynamicGrid);
        layoutManager = new GridLayoutManager(this, COLUMN_COUNT);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // With 3 shortcuts in normal mode, the header takes all 4 spans on its own row, and a, b,
        // c and the add tile share the next row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //分类标题占满一整行，其余每项占一列
                if(null != adapter
                        && adapter.getItemViewType(position) == DraggableGridAdapter.ItemType.MY_OFTEN_USE_CATEGORY.value() ){
                    return COLUMN_COUNT;
                }
                return 1;
            }
        });
        // drag & drop manager
        dragDropManager = new RecyclerViewDragDropManager();
        // initNinePatchDrawable can return null, in which case the drag manager gets no shadow
        // drawable.
        dragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) initNinePatchDrawable());
        // Dragging starts only after a 750 ms long press, never on a plain move. The can-drop
        // check is enabled, so the adapter gets a say in which targets are valid.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setLongPressTimeout(750);
        dragDropManager.setCheckCanDropEnabled(true);

        adapter = initAdapter();
        // The drag manager wraps the plain adapter. Item lookups elsewhere still go through the
        // unwrapped adapter field.
        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);

        final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

        dynamicGrid.setLayoutManager(layoutManager);
        dynamicGrid.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        dynamicGrid.setItemAnimator(animator);
        dragDropManager.attachRecyclerView(dynamicGrid);
    }

    private NinePatchDrawable initNinePatchDrawable() {
        try
        {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.material_shadow);
            byte[] chunk = bitmap.getNinePatchChunk();
            // Each side gets 5 pixels of padding. Any failure while decoding or building the
            // drawable is caught and turns into null.
            Rect mPadding = new Rect(5, 5, 5, 5);//Rect(int left, int top, int right, int bottom)
            return new NinePatchDrawable(getResources(), bitmap, chunk, mPadding, "material_shadow_z3_xxhdpi");
        } catch (Exception e)
        {
            return null;
        }
    }

    private DraggableGridAdapter initAdapter() {
        final DraggableGridAdapter myAdapter = new DraggableGridAdapter(getDataProvider());
        myAdapter.setOnItemClickListener(new DraggableGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                QuickEntryBean data = myAdapter.getItem(position);
                if(null != data){
                    if(data.getViewType() == DraggableGridAdapter.ItemType.REAL_DATA.value()){
                        // In edit mode, taps on real items are ignored so they don't get in the
                        // way of reordering.
                        if(!myAdapter.isCanDelete()){
                            // The usage event is counted for every normal-mode tap on a shortcut,
                            // even one without an open URL.
                            AnalysisUtil.eventTriggered("20000_00_06", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            if(!TextUtils.isEmpty(data.getOpenUrl())){//进入微应用
                                // The timed event id is built from the app code. The web page
                                // opens only when openUrl is non-empty.
                                AnalysisUtil.eventTriggeredStart(EventIdConstant.appendEventId("20000_02_03_", data.getAppCode())//带上微应用的编码
                                        , AnalysisUtil.EventType.EVENT_TYPE_VALUE, EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE);
                                JumpParam jumpParam = new JumpParam(QuickEntryActivity.this, data.getOpenUrl());
                                jumpParam.setSource(data.getModuleName());//模块名称
                                WebAppActivity.jumpToWebPage(jumpParam);
                            }
                        }
                    }
                    else if(data.getViewType() == DraggableGridAdapter.ItemType.ADD.value()
                            && !myAdapter.isCanDelete()){
                        goToEditQuickEntryActivity();
                    }
                }
            }
        });
        myAdapter.setOnItemLongClickListener(new DraggableGridAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, int position) {
                QuickEntryBean data = myAdapter.getItem(position);
                if(null == data){
                    return;
                }
                else
                {
                    // Only real shortcuts start edit mode. setGridData is not called here, so the
                    // add tile stays in the list, but its taps are ignored while canDelete is
                    // true.
                    if(data.getViewType() == DraggableGridAdapter.ItemType.REAL_DATA.value()){
                        switchViewMode(true);//切换编辑模式（false普通模式，true编辑模式）
                        myAdapter.switchDeleteMode();
                    }
                }
            }
        });
        return myAdapter;
    }

    private QuickEntryDataProvider getDataProvider() {
        return new QuickEntryDataProvider();
    }

    private void goToEditQuickEntryActivity(){
        Intent i = new Intent(this, EditQuickEntryActivity.class);
        startActivity(i);
    }

    //处理数据-增加添加按钮
    public static void dealData(List<QuickEntryBean> dragItems, boolean canDelete){
        // An empty or absent list is left untouched, with no header and no add tile.
        if(ListUtil.isEmpty(dragItems)) return;

        //添加一个事项分类
        QuickEntryBean allData = new QuickEntryBean("", "", "", "", "", DraggableGridAdapter.ItemType.MY_OFTEN_USE_CATEGORY.value());
        // The header is inserted at index 0 unless an equal bean is already in the list, which
        // prevents a second header.
        if(!dragItems.contains(allData)){
            dragItems.add(0, allData);
        }
        if(!canDelete){//普通模式需要添加一个“添加按钮”
            //添加一个+号
            QuickEntryBean addData = new QuickEntryBean("", "", "", "", "", DraggableGridAdapter.ItemType.ADD.value());
            // The add tile is appended without any duplicate check. setGridData clears serverDatas
            // before each call, so only one is added per rebuild. In edit mode the list gets the
            // header only.
            dragItems.add(addData);
        }
    }

    private void setGridData(){//设置----界面数据
        // The grid is always rebuilt from the shared local list, not from the adapter. Any order
        // that has not been saved is therefore dropped.
        serverDatas.clear();
        serverDatas.addAll(MySoftDataManager.getInstance().getMyQuickEntry());
        //再手动添加一个“事项分类”
        if(null != adapter){
            dealData(serverDatas, adapter.isCanDelete());//处理数据-增加事项分类和添加按钮
            adapter.setProviderData(serverDatas);//设置数据源
        }
        checkEmpty();

        // Other screens are notified after every rebuild, whether or not the data changed.
        MainPageSettingUtil.notifyMicroAppFragment();
    }

    private void checkEmpty(){
        if(null == adapter
                || adapter.getItemCount() <= 0){
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void switchViewMode(boolean canDelete){//切换编辑模式（false普通模式，true编辑模式）
        // The adapter's flag is what dealData and the click listeners read, so this keeps them in
        // step with the visible save button.
        adapter.setCanDelete(canDelete);//同步adapter的状态
        if(canDelete){
            setRightTwoVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the right-hand header layout from shifting.
            setRightTwoVisibility(View.INVISIBLE);//右边有两个布局。为了右边布局不偏移，需要Invisivle
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case GET_QUICK_ENTRY_DATA_SUCCESS:
                // On success both panels are hidden, and then setGridData's checkEmpty decides
                // whether the empty panel should show.
                loadingLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                setGridData();//设置----界面数据
                break;
            case GET_QUICK_ENTRY_DATA_FAIL:
                // On failure the empty panel stays hidden even if the grid has no data, and only a
                // toast is shown.
                loadingLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                ToastUtil.showToastDefault(getBaseContext(), R.string.often_use_get_data_exception);
                break;
            case SET_QUICK_ENTRY_DATA_FAIL:
                ToastUtil.showToastDefault(getBaseContext(), R.string.often_use_set_fail);
                break;
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back in edit mode leaves edit mode without saving. setGridData restores the last saved
        // order and the add tile.
        if(adapter != null && adapter.isCanDelete()){//编辑模式下，返回就关闭编辑模式
            switchViewMode(false);//切换编辑模式（false普通模式，true编辑模式）
            setGridData();//设置----界面数据
        }
        else{
            super.onBackPressedSupport();
        }
    }

    @Override
    public void onPause() {
        // A drag in progress is cancelled so it does not continue while the screen is paused.
        if (dragDropManager != null) {
            dragDropManager.cancelDrag();
        }
        super.onPause();
    }

    private void destoryGridConfig() {
        if(null != dragDropManager){
            // The drag manager is released before the RecyclerView's adapter and animator are
            // cleared.
            dragDropManager.release();
            dragDropManager = null;
        }
        if(null != dynamicGrid){
            dynamicGrid.setItemAnimator(null);
            dynamicGrid.setAdapter(null);
            dynamicGrid = null;
        }
        if(null != wrappedAdapter){
            // Releases the whole chain of wrapper adapters created by the drag manager.
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        // With adapter null, the span lookup falls back to 1, and the collect methods return early
        // or return an empty result.
        adapter = null;
        layoutManager = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The counter is reset and the observer unregistered, so no further redraws reach the grid
        // after it has been torn down.
        callHttpInterface.set(0);
        destoryGridConfig();
        if(null != dataObserver){
            getContentResolver().unregisterContentObserver(dataObserver);
            dataObserver = null;
        }
    }
}
