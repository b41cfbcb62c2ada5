/*
 * Shows the image messages of one chat conversation as a grid, grouped under month headers and a
 * single this-week header. onCreateView runs initData, then initView, then searchImageFromDB. The
 * search runs on a background thread and posts a flat list of header and image beans to the
 * handler, where handleMessage copies it into data and refreshes the adapter. While building that
 * list, the same thread also fills photos in message order. When an image is tapped, its grid
 * position is turned into an index into photos, and the photos are opened in PhotoPreviewActivity.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.ImSearchBean;
import com.zalrevio.mobileplatform.im.entity.ImSearchType;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.BasePhotoPreviewActivity;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 聊天内搜索：图片
 */
public class ImImageSearchActivity extends SoftBaseActivity {

    /**
     * The Message.what value the search thread posts and handleMessage checks for.
     */
    private final int SEARCH_IMG_FINISH = 1;
    /**
     * Passed to ImHelper.searchImageMsg as the number of messages to fetch.
     */
    private final int PAGE_COUNT = 20;

    /**
     * Used as the grid's span count: headers span all of it, and each image cell is screenWidth
     * divided by it.
     */
    private final int ROW_COUNT = 4;



    private DiscussGroupInfo discussGroupInfo;
    private EMConversation conversation;
    private TextView emptyView;
    private RecyclerView recyclerView;

    /**
     * Flat adapter list in which SELECTION beans carry a String label and CONTENT beans carry the
     * EMMessage, in display order.
     */
    private ArrayList<ImSearchBean> data;
    private MyAdapter adapter;
    /**
     * Set once in initData to the moment the screen opens; every message's week and year are
     * compared against it.
     */
    private Calendar curCalendar;
    /**
     * Preview list built alongside data, one PhotoModel per image message that has a body; handed
     * whole to the preview screen.
     */
    ArrayList<PhotoModel> photos;



    @Override
    public void handleMessage(Message msg) {
        // The dialog is hidden for every message, before what is checked.
        hideProgressDialog();
        if (msg.what == SEARCH_IMG_FINISH) {
            if (msg != null && msg.obj != null && adapter != null) {
                data.clear();
                // The posted list replaces the current contents instead of being appended.
                data.addAll((ArrayList<ImSearchBean>) msg.obj);
                if (!ListUtil.isEmpty(data)) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    // Jumps to the last item once data is filled.
                    recyclerView.scrollToPosition(data.size() - 1);
                } else {
                    // An empty result hides the grid and shows the empty view instead.
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_im_image_search);
        // The order is required: initData creates data, photos and curCalendar before the search
        // thread uses them, and initView creates the adapter, without which handleMessage drops
        // the result.
        initData();
        initView();
        searchImageFromDB();
    }




    private void searchImageFromDB() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
                photos.clear();
                // The query runs off the UI thread; the finished list reaches the UI only through
                // mHandler.
                List<EMMessage> msgs = ImHelper.searchImageMsg(conversation, PAGE_COUNT);
                ArrayList<ImSearchBean> dataList = new ArrayList<>();
                for (EMMessage msg : msgs) {
                    // The body is cast on the assumption that searchImageMsg returns only image
                    // messages.
                    EMImageMessageBody body = (EMImageMessageBody) msg.getBody();
                    if (body != null) {
                        String urlStr;
                        // Received images are referenced by their remote URL, and sent ones by
                        // their local path.
                        if (msg.direct() == EMMessage.Direct.RECEIVE) {
                            urlStr = body.getRemoteUrl();
                        } else {
                            urlStr = body.getLocalUrl();
                        }
                        PhotoModel model = new PhotoModel(urlStr);
                        photos.add(model);
                    }
                    Date date = new Date(msg.getMsgTime());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int year = cal.get(Calendar.YEAR);
                    // Calendar.MONTH counts from 0, so a March message gives 2 + 1 = 3 and a label
                    // ending in "/3".
                    int month = cal.get(Calendar.MONTH) + 1;


                    ImSearchBean monthSelection = new ImSearchBean(ImSearchType.SELECTION, year + "/" + month);
                    // A month header is added once per month, and only for messages outside the
                    // current week of the current year. contains relies on ImSearchBean equality.
                    if (!dataList.contains(monthSelection) && (cal.get(Calendar.WEEK_OF_YEAR) != curCalendar.get(Calendar.WEEK_OF_YEAR) || year != curCalendar.get(Calendar.YEAR))) {
                        dataList.add(monthSelection);
                    }

                    // Messages in the current week get one shared this-week header instead of a
                    // month header.
                    if (cal.get(Calendar.WEEK_OF_YEAR) == curCalendar.get(Calendar.WEEK_OF_YEAR) && year == curCalendar.get(Calendar.YEAR)) {   //本周
                        ImSearchBean weekSelection = new ImSearchBean(ImSearchType.SELECTION, getString(R.string.this_week));
                        if (!dataList.contains(weekSelection)) {
                            dataList.add(weekSelection);
                        }
                    }

                    ImSearchBean imgBean = new ImSearchBean(ImSearchType.CONTENT, msg);
                    if (!dataList.contains(imgBean)) {
                        dataList.add(imgBean);
                    }
                }
                // obtainMessage carries dataList as obj, which handleMessage casts back to a list.
                mHandler.sendMessage(mHandler.obtainMessage(SEARCH_IMG_FINISH, dataList));
            }
        }).start();
    }

    private void initData() {
        photos = new ArrayList<>();
        data = new ArrayList<>();
        Date curDate = new Date(System.currentTimeMillis());
        curCalendar = Calendar.getInstance();
        // Captures the current time as the reference for the this-week test.
        curCalendar.setTime(curDate);


        Intent startIntent = getIntent();
        if (startIntent != null) {
            discussGroupInfo = startIntent.getParcelableExtra("discussGroupInfo");
            if (ImHelper.checkApiAvailable()) {
                // conversation stays null if the start intent is missing or the API check fails.
                conversation = EMClient.getInstance().chatManager().getConversation(discussGroupInfo.getDiscussionId());
            }
        }
    }

    private void initView() {
        setLeftLableText(R.string.attach_picture);
        setLeftLabelVisibility(View.VISIBLE);

        emptyView = findViewById(R.id.emptyView);
        recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, ROW_COUNT);
        // Header rows take all ROW_COUNT spans, so each header sits on its own line; image cells
        // take one span each.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null && adapter.getItemViewType(position) == ImSearchType.SELECTION.value()) {
                    return ROW_COUNT;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only the view for the given type is looked up: label for headers and pic for images. The
     * other field stays null.
     */
    class Holder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView pic;


        public Holder(View itemView, int viewType) {
            super(itemView);
            initView(itemView, viewType);
        }

        private void initView(View itemView, int viewType) {
            if (viewType == ImSearchType.SELECTION.value()) {
                label = itemView.findViewById(R.id.label);
            } else if (viewType == ImSearchType.CONTENT.value()) {
                pic = itemView.findViewById(R.id.pic);
            }
        }
    }

    class MyAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemViewType(int position) {
            // A position outside data falls back to the header type.
            if (ListUtil.isNotOutOfBounds(data, position)) {
                return data.get(position).itemType.value();
            }
            return ImSearchType.SELECTION.value();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == ImSearchType.SELECTION.value()) {
                view = LayoutInflater.from(ImImageSearchActivity.this).inflate(R.layout.view_im_image_search_selection, parent, false);
            } else if (viewType == ImSearchType.CONTENT.value()) {
                view = LayoutInflater.from(ImImageSearchActivity.this).inflate(R.layout.view_im_image_search_img, parent, false);
            }
            return new Holder(view, viewType);
        }




        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            if (holder != null && ListUtil.isNotOutOfBounds(data, position)) {
                ImSearchBean bean = data.get(position);
                // Header beans hold their label text in data.
                if (getItemViewType(position) == ImSearchType.SELECTION.value()) {
                    holder.label.setText((String) bean.data);
                } else if (getItemViewType(position) == ImSearchType.CONTENT.value()) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pic.getLayoutParams();
                    // Forces square cells: with four columns, each image is a quarter of the
                    // screen width on both sides.
                    params.width = DensityUtils.screenWidth / ROW_COUNT;
                    params.height = params.width;
                    holder.pic.setLayoutParams(params);
                    if (bean.data != null && bean.data instanceof EMMessage) {
                        EMMessage msg = (EMMessage) bean.data;
                        EMImageMessageBody body = (EMImageMessageBody) msg.getBody();
                        if (body == null) {
                            return;
                        }
                        String urlStr;
                        if (msg.direct() == EMMessage.Direct.RECEIVE) {
                            urlStr = body.getRemoteUrl();
                        } else {
                            urlStr = body.getLocalUrl();
                            if (!urlStr.startsWith("file://")) {
                                urlStr = "file://" + urlStr;
                            }
                        }

                        MyAppUtil.displayImageView(R.drawable.ease_default_image, R.drawable.ease_default_image, holder.pic, urlStr, 0.0f, false);
                    }
                    // Counts the headers at or before this position so the grid index can be
                    // mapped to an index in photos.
                    int currentPosition = 0;
                    for (int i = 0; i <= position; i++) {
                        if (ListUtil.isNotOutOfBounds(data, i)) {
                            ImSearchBean temp = data.get(i);
                            if (temp.itemType == ImSearchType.SELECTION) {
                                currentPosition++;
                            }
                        }
                    }
                    // For example, with data [header, img, img, header, img], position 4 has two
                    // headers before it and maps to photos index 2.
                    currentPosition = position - currentPosition;
                    final int finalCurrentPosition = currentPosition;
                    // A tap opens the full photos list at the mapped index, in CHECK show mode and
                    // PLUGIN preview mode.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("photos", photos);
                            bundle.putInt("position", finalCurrentPosition);
                            bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value());
                            bundle.putInt("previewMode", BasePhotoPreviewActivity.PreviewMode.PLUGIN.value());
                            CommonUtils.launchActivity(ImImageSearchActivity.this, PhotoPreviewActivity.class, bundle);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty data list reports zero items.
            if (ListUtil.isEmpty(data)) {
                return 0;
            }
            return data.size();
        }
    }
}
