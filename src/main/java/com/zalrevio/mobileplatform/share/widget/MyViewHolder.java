/*
 * Holds the root, icon and label views of one share menu cell; HorizontalAdapter fills these
 * fields at creation and reads them when binding.
 */
package com.zalrevio.mobileplatform.share.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class MyViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout root;
    public ImageView icon_share_menu;
    public TextView menu_txt;

    public MyViewHolder(View view) {
        super(view);
    }
}
