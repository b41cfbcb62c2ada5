/*
 * Base class for one media browser page. The arguments built by toBundle are read back in
 * onCreate, onCreateView inflates layoutId(), and onViewCreated calls bindView and then init. The
 * listener is taken on attach and dropped on detach.
 */
package com.zalrevio.media_browser.base;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;

/**
 * One page of the media browser: inflates layoutId(), then bindView and init. The browser that
 * hosts the page (parent fragment or activity) listens through OnFragmentInteractionListener.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * toBundle and onCreate share these argument keys, so each value is written and read under the
     * same key.
     */
    private static final String EXTRA_SOURCE = "extra_source";
    private static final String EXTRA_CONFIG = "extra_config";
    private static final String EXTRA_INDEX = "extra_index";

    /**
     * Filled in onCreate. With no arguments it stays null and index stays 0.
     */
    public MediaBrowserSource browserSource;
    protected MediaBrowserConfig browserConfig;
    protected int index;
    protected OnFragmentInteractionListener mListener;

    protected static Bundle toBundle(MediaBrowserSource source, MediaBrowserConfig config, int index) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SOURCE, source);
        bundle.putParcelable(EXTRA_CONFIG, config);
        bundle.putInt(EXTRA_INDEX, index);
        return bundle;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent fragment that implements the interface wins over the activity. If neither
        // implements it, mListener stays null, so callers must check it.
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } else if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to its host after detach.
        mListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            browserSource = args.getParcelable(EXTRA_SOURCE);
            browserConfig = args.getParcelable(EXTRA_CONFIG);
            index = args.getInt(EXTRA_INDEX);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindView runs before init, so init can use the views bindView has found.
        bindView(view);
        init();
    }

    /**
     * Bottom menu of a page (long press): save the media to the phone.
     */
    protected void showBottomDialog() {
        // Without an activity the dialog cannot be built, so nothing is shown.
        if (getActivity() == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(new String[]{"保存到手机", "取消"}, (d, which) -> {
                    if (which == 0) {
                        onSave();
                    }
                })
                .create();
        // getWindow can be null, so the gravity is set only when a window exists, and before show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        dialog.show();
    }

    protected abstract int layoutId();

    protected abstract void bindView(View view);

    protected abstract void init();

    public abstract void onSave();

    public interface OnFragmentInteractionListener {
        void onImageSingleTapConfirmed();

        void onVideoControllerChange();

        void onSaveBegin(int index);

        void onSaveEnd(int index);
    }
}
