package com.photoselector.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.photoselector.model.AlbumModel;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through photos and videos (local paths or urls). Extras: "photos" (ArrayList of
 * PhotoModel), "position" (first page shown), "autoPlayVideo"; "showMode" and "previewMode" as in
 * BasePhotoPreviewActivity.
 */
public class PhotoPreviewActivity extends BasePhotoPreviewActivity {

    private List<PhotoModel> photos = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        boolean autoPlayVideo = false;
        int position = 0;
        if (extras != null) {
            Object list = extras.getSerializable("photos");
            if (list instanceof List) {
                photos = (List<PhotoModel>) list;
            }
            position = extras.getInt("position", 0);
            autoPlayVideo = extras.getBoolean("autoPlayVideo", false);
        }
        final boolean autoPlay = autoPlayVideo;
        ViewPager pager = getViewPager();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int index) {
                PhotoModel photo = photos.get(index);
                View page;
                if (photo.getType() == AlbumModel.Type.VIDEO.value()) {
                    page = new VideoPreview(PhotoPreviewActivity.this, index, photo, autoPlay);
                } else {
                    ImageView imageView = new ImageView(PhotoPreviewActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    Glide.with(PhotoPreviewActivity.this).load(photo.getImagePath()).into(imageView);
                    imageView.setOnClickListener(v -> changeTopBottomLayout());
                    page = imageView;
                }
                container.addView(page, new ViewGroup.LayoutParams(-1, -1));
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int index, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                showIndex(index);
            }
        });
        position = Math.max(0, Math.min(position, photos.size() - 1));
        pager.setCurrentItem(position, false);
        showIndex(position);
    }

    private void showIndex(int index) {
        titleView.setText(photos.isEmpty() ? "" : (index + 1) + "/" + photos.size());
    }
}
