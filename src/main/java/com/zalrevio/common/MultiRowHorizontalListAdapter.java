/*
 * Adapter for one row of items. The data list and the row index are fixed when the adapter is
 * constructed. Each item view is sized in onCreateViewHolder and filled in onBindViewHolder. The
 * click listener set there passes the row index and the holder's adapter position at click time to
 * the listener given through setOnItemClickLitener.
 */
package com.zalrevio.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.share.util.ShareMenuItem;
import com.zalrevio.mobileplatform.share.widget.MyViewHolder;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

/**
 * One row of MultiRowHorizontalList: icon and label per item, a quarter of the screen wide each.
 * A click reports the row index and the item's column index.
 */
public class MultiRowHorizontalListAdapter extends RecyclerView.Adapter<MyViewHolder> {

    public interface OnItemClickLitener {
        void onItemClick(View view, int rowIndex, int columnIndex);
    }

    private final LayoutInflater inflater;
    private final ArrayList<ShareMenuItem> data;
    private final int rowIndex;
    /**
     * May stay null, in which case taps are ignored.
     */
    private OnItemClickLitener onItemClickLitener;

    public MultiRowHorizontalListAdapter(LayoutInflater inflater, ArrayList<ShareMenuItem> data, int rowIndex) {
        this.inflater = inflater;
        this.data = data;
        this.rowIndex = rowIndex;
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.onItemClickLitener = onItemClickLitener;
    }

    @Override
    public int getItemCount() {
        // A null data list shows an empty row.
        return data == null ? 0 : data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_share_mune_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        holder.root = view.findViewById(R.id.root);
        // The cast holds only when root's layout params come from the RecyclerView parent, for
        // example when root is the inflated view itself.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.root.getLayoutParams();
        // Each item gets a quarter of the screen width; on a 1080 px screen that is 270 px, so
        // four items fill the row and any more scroll.
        params.width = DensityUtils.screenWidth / 4;
        params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        holder.root.setLayoutParams(params);
        holder.icon_share_menu = view.findViewById(R.id.icon_share_menu);
        holder.menu_txt = view.findViewById(R.id.menu_txt);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        ShareMenuItem item = data.get(position);
        holder.icon_share_menu.setBackgroundResource(item.iconResId);
        holder.menu_txt.setText(item.menueTxt);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickLitener != null) {
                // The position is read at click time, so it stays correct after items shift; it
                // can be NO_POSITION (-1) while the holder is being removed.
                onItemClickLitener.onItemClick(v, rowIndex, holder.getAdapterPosition());
            }
        });
    }
}
