/*
 * Binds SignPadActivity to its layout by resource names. It sets the content view from the layout
 * named activity_sign_pad and assigns the host's signPad, submit and progressBar fields. It then
 * routes clicks on the back, submit, undo and clear views to host.onClick with the matching tag.
 * setContentView runs first so the views exist before they are looked up.
 */
package com.zalrevio.plugin.signpad;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

public class SignPadActivity$$Injector implements Injector<SignPadActivity> {

    @Override
    public void inject(final SignPadActivity host, Object source, Finder finder) {
        host.setContentView(finder.resourceId(source, "activity_sign_pad", "layout"));

        host.signPad = (SignPadView) finder.findView(source, "sign_pad");
        host.submit = (TextView) finder.findView(source, "submit");
        host.progressBar = (ProgressBar) finder.findView(source, "progress_bar");

        // One variable is reused for each clickable view; the submit view gets a click listener as
        // well as being kept in host.submit.
        View view = null;
        view = finder.findView(source, "back");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("back");
            }
        });

        view = finder.findView(source, "submit");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("submit");
            }
        });

        view = finder.findView(source, "undo");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("undo");
            }
        });

        view = finder.findView(source, "clear");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("clear");
            }
        });
    }
}
