/*
 * Adapts share menu items into icon-and-label cells, each a quarter of the screen wide. Clicking a
 * cell dismisses the owning panel and then calls the item's handler with the shared content. A
 * null or empty list shows no cells.
 */
package com.zalrevio.mobileplatform.share.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.share.util.ShareMenuItem;
import com.zalrevio.mobileplatform.share.util.ShareUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class HorizontalAdapter extends RecyclerView.Adapter<MyViewHolder> {

    private LayoutInflater inflater;

    private ArrayList<ShareMenuItem> data;
    private ShareUtil.ShareContent shareContent;
    private ISharePanel iSharePanel;

    public HorizontalAdapter(LayoutInflater inflater,
                             ArrayList<ShareMenuItem> data,
                             ShareUtil.ShareContent shareContent,
                             ISharePanel iSharePanel) {
        this.inflater = inflater;
        this.data = data;
        this.shareContent = shareContent;
        this.iSharePanel = iSharePanel;
    }

    @Override
    public int getItemCount() {
        if (ListUtil.isEmpty(data)) {
            return 0;
        }
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(
                R.layout.view_share_mune_item, viewGroup,
                false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        viewHolder.root = (LinearLayout) view
                .findViewById(R.id.root);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.root
                .getLayoutParams();
        // A quarter of the screen width, for example 270 px on a 1080 px screen, so four cells
        // fill one screen width and further cells need scrolling.
        params.width = DensityUtils.screenWidth / 4;
        params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        viewHolder.root.setLayoutParams(params);
        viewHolder.icon_share_menu = (ImageView) view
                .findViewById(R.id.icon_share_menu);
        viewHolder.menu_txt = (TextView) view.findViewById(R.id.menu_txt);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        // Positions out of range and null items bind nothing.
        if (!ListUtil.isEmpty(data) && ListUtil.isNotOutOfBounds(data, i)) {
            final ShareMenuItem shareMenuItem = data.get(i);
            if (shareMenuItem == null) return;
            myViewHolder.icon_share_menu.setBackgroundResource(shareMenuItem.iconResId);
            myViewHolder.menu_txt.setText(shareMenuItem.menueTxt);
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iSharePanel != null) {
                        iSharePanel.dismiss();
                    }
                    // Items without a handler only close the panel.
                    if (shareMenuItem.mShareHandler != null) {
                        shareMenuItem.mShareHandler.doAction(shareContent);
                    }
                }
            });
        }
    }
}
