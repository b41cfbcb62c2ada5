/*
 * Hosts a paged viewer over the static list mBrowserSources, building one child page per source (a
 * video page or an image page) behind a top bar with a page counter, close and save controls, and
 * an optional bottom bar with two configurable text buttons. Callers must fill mBrowserSources
 * before the view is created, and onDestroy clears it. Child pages call back through the listener
 * interface to toggle the bars and to flip a per-page saving flag, which updatePageSelected reads
 * to swap the save button for a spinner. Page changes and button presses go out as numbered
 * MediaEvent posts on EventBus, and an incoming event with code 9 replaces one image's path.
 */
package com.zalrevio.media_browser;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.base.PreviewViewPager;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.bean.TextPropertyConfig;
import com.zalrevio.media_browser.event.MediaEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class MediaBrowserFragment extends Fragment implements BaseFragment.OnFragmentInteractionListener {

    private static final String EXTRA_CURRENT_INDEX = "extra_current_index";
    private static final String EXTRA_BROWSER_CONFIG = "extra_browser_config";
    private static final String EXTRA_SAVE_STATE = "extra_save_state";

    /**
     * Shared static list read by toBundle, initView, updatePageSelected and setNewPathPhoto;
     * onDestroy sets it to null, so every new instance needs it filled again first.
     */
    public static ArrayList<MediaBrowserSource> mBrowserSources;

    private PreviewViewPager viewPager;
    private FragmentStatePagerAdapter browserAdapter;

    private List<BaseFragment> browserFragments = new ArrayList<>();

    private FrameLayout topBar;
    private ImageView closeBtn;
    private TextView pageNumber;
    private TextView saveBtn;
    private ProgressBar saveProgress;//保存时旋转进度

    private LinearLayout bottomBar;
    private TextView bottomLeft;
    private TextView bottomRight;

    private int currentIndex;
    /**
     * Indexed by page position; sized from mBrowserSources on a fresh start and restored from the
     * saved bundle otherwise.
     */
    private boolean[] saveState; //保存状态：true保存中，false保存结束
    /**
     * One flag shared by image taps and video taps, so a tap on either kind of page flips the same
     * visibility state.
     */
    private boolean isShowBar = true;

    private MediaBrowserConfig browserConfig;

    /**
     * Clamps the index into 0..size-1; with 3 sources, 5 becomes 2 and -1 becomes 0. It reads
     * mBrowserSources.size(), so the list must be set before this is called; with an empty list an
     * index of 0 ends up as -1.
     */
    protected static Bundle toBundle(int currentIndex, MediaBrowserConfig browserConfig) {
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (currentIndex >= mBrowserSources.size()) {
            currentIndex = mBrowserSources.size() - 1;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_CURRENT_INDEX, currentIndex);
        bundle.putParcelable(EXTRA_BROWSER_CONFIG, browserConfig);
        return bundle;
    }

    public static MediaBrowserFragment newInstance(int currentIndex, MediaBrowserConfig browserConfig) {
        MediaBrowserFragment browserFragment = new MediaBrowserFragment();
        Bundle bundle = toBundle(currentIndex, browserConfig);
        browserFragment.setArguments(bundle);
        return browserFragment;
    }

    /**
     * Assigned once when the class loads; View.generateViewId returns an id that does not clash
     * with other generated ids.
     */
    public static final int  mFragmentId  = View.generateViewId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_media_browser, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter reads browserFragments live, so the list has to be filled before
        // notifyDataSetChanged is called.
        browserAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return browserFragments.get(position);
            }

            @Override
            public int getCount() {
                return browserFragments.size();
            }
            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes every notifyDataSetChanged drop and recreate all
                // pages instead of keeping existing ones.
                return POSITION_NONE; //每次都刷新布局
            }
        };
        // EventBus throws if an object registers twice, and onViewCreated can run again for the
        // same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        MediaEvent.post(1);
        // A fresh start reads the arguments from newInstance; a recreated fragment takes index,
        // config and saving flags from what onSaveInstanceState stored.
        if (savedInstanceState == null) {
            currentIndex = getArguments().getInt(EXTRA_CURRENT_INDEX, 0);
            browserConfig = getArguments().getParcelable(EXTRA_BROWSER_CONFIG);
            if (mBrowserSources != null) {
                saveState = new boolean[mBrowserSources.size()];
            }
        } else {
            currentIndex = savedInstanceState.getInt(EXTRA_CURRENT_INDEX, 0);
            browserConfig = savedInstanceState.getParcelable(EXTRA_BROWSER_CONFIG);
            saveState = savedInstanceState.getBooleanArray(EXTRA_SAVE_STATE);
        }
        // initView must come first because addListener attaches to the views it looks up.
        initView(view);
        addListener();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(EXTRA_CURRENT_INDEX, currentIndex);
        outState.putParcelable(EXTRA_BROWSER_CONFIG, browserConfig);
        outState.putBooleanArray(EXTRA_SAVE_STATE, saveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBrowserSources = null;
        EventBus.getDefault().unregister(this);
    }

    private void initView(View view) {
        viewPager = view.findViewById(R.id.view_pager);
        topBar = view.findViewById(R.id.top_bar);
        closeBtn = view.findViewById(R.id.close_btn);
        pageNumber = view.findViewById(R.id.page_number);
        saveBtn = view.findViewById(R.id.save_btn);
        saveProgress = view.findViewById(R.id.save_progress);
        bottomBar = view.findViewById(R.id.bottom_bar);
        bottomLeft = view.findViewById(R.id.tv_bottom_left);
        bottomRight = view.findViewById(R.id.tv_bottom_right);
        viewPager.setAdapter(browserAdapter);

        // With no sources the pager stays empty, and neither the bottom bar nor the buttons are
        // set up.
        if(mBrowserSources==null) return;
        browserFragments.clear();
        for (int i = 0; i < mBrowserSources.size(); i++) {
            MediaBrowserSource mediaBrowserSource = mBrowserSources.get(i);
            if (mediaBrowserSource.isVideo()) {
                browserFragments.add(VideoFragment.newInstance(mediaBrowserSource, i));
            } else {
                browserFragments.add(ImageFragment.newInstance(mediaBrowserSource, browserConfig, i));
            }
        }
        browserAdapter.notifyDataSetChanged();
        if(browserConfig.isShowBottomBar()){
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        // Clamps again against the real page count, since a restored index may no longer fit.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (currentIndex >= browserAdapter.getCount()) {
            currentIndex = browserAdapter.getCount() - 1;
        }
        // The page listener is added only later in addListener, so this jump does not reach
        // onPageSelected and the bars are refreshed by the explicit call below.
        viewPager.setCurrentItem(currentIndex, false);
        updatePageSelected(currentIndex);
        //初始化底部按钮
        if(browserConfig != null && browserConfig.getLeftBtn() != null){
            TextPropertyConfig leftTextConfig = browserConfig.getLeftBtn();
            bottomLeft.setText(leftTextConfig.getText());
            try{
                // Turns a value such as "0xFF112233" into "#FF112233" for Color.parseColor; a null
                // or unparsable color lands in the catch and falls back to white.
                int leftColorInt = Color.parseColor(leftTextConfig.getColor().replace("0x", "#"));
                bottomLeft.setTextColor(leftColorInt);
            }catch (Exception e){
                e.printStackTrace();
                bottomLeft.setTextColor(Color.WHITE);
            }
            bottomLeft.setTextSize(leftTextConfig.getSize());
        }
        if(browserConfig != null && browserConfig.getRightBtn() != null){
            TextPropertyConfig rightTextConfig = browserConfig.getRightBtn();
            bottomRight.setText(rightTextConfig.getText());
            try{
                int rightColorInt = Color.parseColor(rightTextConfig.getColor().replace("0x", "#"));
                bottomRight.setTextColor(rightColorInt);
            }catch (Exception e){
                e.printStackTrace();
                bottomRight.setTextColor(Color.WHITE);
            }
            bottomRight.setTextSize(rightTextConfig.getSize());
        }
    }

    private void addListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int position) {
                // Posts code 8 with the new position, then refreshes the counter, bottom bar and
                // save button for that page.
                MediaEvent.post(8, position);
                updatePageSelected(position);
            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaEvent.post(4);
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current child page runs the save and reports progress back through
                // onSaveBegin and onSaveEnd.
                browserFragments.get(viewPager.getCurrentItem()).onSave();
            }
        });
        bottomLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaEvent.post(12);
            }
        });
        bottomRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaEvent.post(13);
            }
        });
    }

    /**
     * Expects a JSONArray of [path, index]. Only an image page at a valid index is changed: the
     * shared source and the live page both get the new path, and code 10 is posted; any other case
     * or a JSON error posts code 11 with an error body.
     */
    public void setNewPathPhoto(Object obj){
        JSONArray jSONArray = (JSONArray) obj;
        try {
            String newPath = jSONArray.getString(0);
            int index = jSONArray.getInt(1);
            if(index >= 0 && index < browserFragments.size() && newPath != null){
                if(browserFragments.get(index) instanceof ImageFragment){
                    ImageFragment currentFragment = (ImageFragment)browserFragments.get(index);
                    MediaBrowserSource source = mBrowserSources.get(index);
                    source.setImageSource(newPath);
                    if(currentFragment.browserSource != null){
                        currentFragment.browserSource.setImageSource(newPath);
                        currentFragment.tag = System.currentTimeMillis();
                        currentFragment.setImageSource(newPath);
                    }else{
                        currentFragment = ImageFragment.newInstance(source, browserConfig, index);
                    }
                    MediaEvent.post(10);
                } else {
                    MediaEvent.post(11, MediaEvent.errorJSON(1001, "替换位置入参错误，android目前只支持图片替换"));
                }
            } else {
                MediaEvent.post(11, MediaEvent.errorJSON(1001, "入参错误"));
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            MediaEvent.post(11, MediaEvent.errorJSON(1001, "入参错误"));
        }
    }
    @Override
    public void onImageSingleTapConfirmed() {
        // The bottom bar returns only if the config enables it, while hiding always hides both
        // bars.
        isShowBar = !isShowBar;
        if(isShowBar){
            topBar.setVisibility(View.VISIBLE);
            if(browserConfig.isShowBottomBar()) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        }else{
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoControllerChange() {
        // Video taps affect only the top bar.
        isShowBar = !isShowBar;
        topBar.setVisibility(isShowBar ? View.VISIBLE : View.GONE);
    }

    @Override
    public synchronized void onSaveBegin(int index) {
        saveState[index] = true;
        if (index == viewPager.getCurrentItem()) {
            updatePageSelected(index);
        }
    }

    @Override
    public synchronized void onSaveEnd(int index) {
        saveState[index] = false;
        if (index == viewPager.getCurrentItem()) {
            updatePageSelected(index);
        }
    }

    /**
     * The counter is 1-based: index 2 of 5 shows "3/5". The bottom bar appears only for image
     * pages when the config enables it and the bars are shown, and a non-empty image description
     * replaces the right button's text.
     */
    private void updatePageSelected(int index) {
        if(mBrowserSources == null || index < 0) return;
        pageNumber.setText((index + 1) + "/" + mBrowserSources.size());
        MediaBrowserSource source = mBrowserSources.get(index);
        if(browserConfig.isShowBottomBar() && isShowBar && !source.isVideo()){ //只需要控制图片的
            bottomBar.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(source.getImageDesc())) {
                bottomRight.setText(source.getImageDesc());
            }
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        if (saveState[index]) { //正在保存中
            saveBtn.setVisibility(View.INVISIBLE);
            saveProgress.setVisibility(View.VISIBLE);
        } else { //保存结束
            saveBtn.setVisibility(View.VISIBLE);
            saveProgress.setVisibility(View.GONE);
        }
    }
    /**
     * Delivered on the main thread because handling it touches views; only code 9 is acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(MediaEvent event) {
        switch (event.code) {
            case 9:
                setNewPathPhoto(event.obj);
                break;
        }
    }
}
