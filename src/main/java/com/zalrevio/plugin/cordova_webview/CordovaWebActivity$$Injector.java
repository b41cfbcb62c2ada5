/*
 * Wires a CordovaWebActivity to its layout by resource name through the Finder. It sets the
 * content view, assigns each view field, and then routes clicks on five views to the activity's
 * onClick by tag.
 */
package com.zalrevio.plugin.cordova_webview;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

/**
 * Binds the layout and views by resource name. The names must match the ids in activity_cordova_web.
 */
public class CordovaWebActivity$$Injector implements Injector<CordovaWebActivity> {

    @Override
    public void inject(final CordovaWebActivity host, Object source, Finder finder) {
        // The layout is set first so the views looked up below exist.
        host.setContentView(finder.resourceId(source, "activity_cordova_web", "layout"));

        host.mFloatBack = (ImageView) finder.findView(source, "float_back");
        host.mTitle = (TextView) finder.findView(source, "title");
        host.mBack = (ImageView) finder.findView(source, "back");
        host.mClose = (ImageView) finder.findView(source, "close");
        host.mProgressBar = (ProgressBar) finder.findView(source, "progress_bar");
        host.mProgressView = (ProgressView) finder.findView(source, "progress_view");
        host.mErrorPage = (LinearLayout) finder.findView(source, "error_page");
        host.mNavBar = (FrameLayout) finder.findView(source, "nav_bar");
        host.mWebViewContainer = (FrameLayout) finder.findView(source, "web_view_container");

        // Each click is passed to onClick as its view's id name, the tags of its cases.
        for (final String tag : new String[]{"back", "float_back", "close", "error_check_network", "error_refresh_page"}) {
            // The loop variable is final, so each listener keeps its own tag.
            finder.findView(source, tag).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.onClick(tag);
                }
            });
        }
    }
}
