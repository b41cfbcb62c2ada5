/*
 * Shows quick-entry tiles from a QuickEntryDataProvider in a RecyclerView grid and lets the user
 * drag, reorder and delete them. Each item's view type decides its layout, whether it can be
 * dragged or dropped on, and what bindView draws. The provider's list is the one shared state:
 * onMoveItem moves or swaps entries in it, and removeItem deletes one. After a delete,
 * switchDeleteMode strips the trailing non-data entries and has QuickEntryActivity.dealData
 * rebuild them using the canDelete flag, then redraws everything. Stable ids come from a key map,
 * so a data tile keeps its id while it moves.
 */
package com.zalrevio.mobileplatform.quick.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.zalrevio.mobileplatform.quick.activity.QuickEntryActivity;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryDataProvider;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class DraggableGridAdapter extends RecyclerView.Adapter<DraggableGridAdapter.MyViewHolder>
        implements DraggableItemAdapter<DraggableGridAdapter.MyViewHolder> {

    private QuickEntryDataProvider mProvider;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * Read by onMoveItem: the default mode moves one entry, and any other mode swaps two entries
     * and redraws the whole grid.
     */
    private int mItemMoveMode = RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT;
    /**
     * When true, data tiles show their delete button and the ADD tile is hidden. resetData also
     * passes it on when the list is rebuilt.
     */
    private boolean canDelete = false;
    /**
     * Maps an item key to its id. The map only grows, and each new key gets the map's size as its
     * id, so ids run 0, 1, 2 and never repeat.
     */
    private final HashMap<String, Long> mStableIds = new HashMap<>();

    public DraggableGridAdapter(QuickEntryDataProvider dataProvider) {
        mProvider = dataProvider;
        // Makes RecyclerView ask getItemId for each row, so the key map's ids follow items through
        // moves.
        setHasStableIds(true);
    }

    public void setItemMoveMode(int itemMoveMode) {
        mItemMoveMode = itemMoveMode;
    }

    public interface OnItemClickListener {
        void onItemClick(View item, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public long getItemId(int position) {
        // A REAL_DATA item is keyed by its own id, so it keeps its stable id while it moves. Other
        // items are keyed by view type and position. Each distinct key gets its own unique id.
        String key;
        if (getItemViewType(position) == ItemType.REAL_DATA.value() && getItem(position) != null) {
            key = "d:" + getItem(position).getId();
        } else {
            key = "t:" + getItemViewType(position) + ":" + position;
        }
        // Example: the first key seen, say "d:7", finds no entry and gets id 0. A later "t:1:5"
        // gets id 1. Seeing "d:7" again returns 0.
        Long id = mStableIds.get(key);
        if (id == null) {
            id = (long) mStableIds.size();
            mStableIds.put(key, id);
        }
        return id;
    }

    @Override
    public int getItemViewType(int position) {
        // A null provider entry is treated as REAL_DATA. getItemId and the drag checks rely on
        // that fallback too.
        if (mProvider.getItem(position) != null) {
            return mProvider.getItem(position).getViewType();
        }
        return ItemType.REAL_DATA.value();
    }

    public void setProviderData(ArrayList<QuickEntryBean> data) {
        // Does nothing when no provider is set. Otherwise the new list replaces the old one and
        // every row is redrawn.
        if (mProvider != null) {
            mProvider.setProviderData(data);
            notifyDataSetChanged();
        }
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Three view types have their own layout. MyViewHolder looks up child views only for
        // REAL_DATA.
        if (viewType == ItemType.REAL_DATA.value()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_quick_entry_real_grid_item, parent, false);
        } else if (viewType == ItemType.ADD.value()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_quick_entry_add_grid_item, parent, false);
        } else if (viewType == ItemType.MY_OFTEN_USE_CATEGORY.value()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_quick_entry_my_often_category, parent, false);
        }
        return new MyViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        bindView(holder, position);
        bindViewEventListener(holder, position);
    }

    public QuickEntryBean getItem(int position) {
        return (QuickEntryBean) mProvider.getItem(position);
    }

    private void bindView(final MyViewHolder holder, final int position) {
        // A null holder or a position with no entry is left unbound.
        final QuickEntryBean item = getItem(position);
        if (holder == null || item == null) {
            return;
        }
        if (item.getViewType() == ItemType.REAL_DATA.value()) {
            // INVISIBLE rather than GONE keeps the button's space, so tiles look the same size in
            // both modes.
            if (isCanDelete()) {
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.INVISIBLE);
            }
            // Removes by the holder's current position; removeItem ignores it if it is out of range.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeItem(holder.getAdapterPosition());
                }
            });
            holder.item_title.setText(item.getModuleName());
            displayImageView(R.drawable.img_placeholder_8, R.drawable.img_placeholder_8, holder.item_img, item.getIconUrl(), false);
        } else if (item.getViewType() == ItemType.ADD.value()) {
            // While deleting, the ADD tile stays in the grid as an empty cell instead of
            // collapsing.
            if (isCanDelete()) {
                holder.itemView.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Listeners are attached only when one has been set.
     */
    private void bindViewEventListener(final MyViewHolder holder, final int position) {
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not taken from the bound position,
                    // because drags and deletes shift items after binding. NO_POSITION means the
                    // holder no longer maps to an item, so the click is dropped.
                    int current = holder.getAdapterPosition();
                    if (current != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(view, current);
                    }
                }
            });
        }
        if (onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int current = holder.getAdapterPosition();
                    if (current != RecyclerView.NO_POSITION) {
                        onItemLongClickListener.onItemLongClick(view, current);
                    }
                    // Returns true even when the position is gone, so the long press is always
                    // consumed.
                    return true;
                }
            });
        }
    }

    private void displayImageView(int placeHolderId, int errorId, ImageView img, String path, boolean large) {
        MyAppUtil.displayImageView(placeHolderId, errorId, img, path, 0, large);
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // The drag manager can report a move onto the same slot; that would change nothing, so it
        // returns early.
        if (fromPosition == toPosition) {
            return;
        }
        if (mItemMoveMode == RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT) {
            // Only this branch animates a single move. The swap branch redraws every row.
            mProvider.moveItem(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        } else {
            mProvider.swapItem(fromPosition, toPosition);
            notifyDataSetChanged();
        }
    }

    /**
     * The bounds check catches NO_POSITION from a holder that has already been removed.
     */
    private void removeItem(int position) {
        if (ListUtil.isNotOutOfBounds(mProvider.getItems(), position)) {
            mProvider.removeItem(position);
            // Rebuilds the trailing items with the current delete flag and redraws.
            switchDeleteMode();
        }
    }

    /**
     * Walks back from the end and removes entries until it reaches the first REAL_DATA. For
     * example, [R, R, ADD, CAT] becomes [R, R]. If no entry is REAL_DATA, the list ends up empty.
     * The trimmed provider list itself, not a copy, then goes to QuickEntryActivity.dealData.
     */
    private void resetData(boolean canDelete) {
        // drop the trailing non-data items before rebuilding them
        ListIterator<QuickEntryBean> listIterator = mProvider.getItems().listIterator(mProvider.getCount());
        while (listIterator.hasPrevious()) {
            QuickEntryBean model = listIterator.previous();
            if (model.getViewType() == ItemType.REAL_DATA.value()) {
                break;
            }
            listIterator.remove();
        }
        QuickEntryActivity.dealData(mProvider.getItems(), canDelete);
    }

    /**
     * Does not flip canDelete. It rebuilds using the value already set, so callers change it with
     * setCanDelete first.
     */
    public void switchDeleteMode() {
        boolean switchCan = isCanDelete();
        resetData(switchCan);
        notifyDataSetChanged();
    }

    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        return getItemViewType(position) == ItemType.REAL_DATA.value();
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Drops are allowed only onto data tiles, so ADD and category cells keep their places.
        return getItemViewType(dropPosition) == ItemType.REAL_DATA.value();
    }

    @Override
    public void onItemDragStarted(int position) {

    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {

    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        // No ItemDraggableRange is given; drop targets are filtered only by onCheckCanDrop.
        return null;
    }

    public enum ItemType {

        REAL_DATA(0),
        ADD(1),
        MY_OFTEN_USE_CATEGORY(2),
        ALL_OFTEN_USE_CATEGORY(3),
        ALL_OFTEN_USE_MORE(4);

        public int value = 0;

        ItemType(int value) {
            this.value = value;
        }

        /**
         * Maps a stored int back to its constant. Any unknown number becomes REAL_DATA, matching
         * the fallback in getItemViewType.
         */
        public static ItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return REAL_DATA;
                case 1:
                    return ADD;
                case 2:
                    return MY_OFTEN_USE_CATEGORY;
                case 3:
                    return ALL_OFTEN_USE_CATEGORY;
                case 4:
                    return ALL_OFTEN_USE_MORE;
                default:
                    return REAL_DATA;
            }
        }

        public int value() {
            return value;
        }
    }

    public static class MyViewHolder extends AbstractDraggableItemViewHolder {

        public int viewType;
        public ImageView item_img;
        public TextView item_title;
        public ImageView delete;

        public MyViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            initView(view);
        }

        /**
         * Only the REAL_DATA layout's views are looked up. Other holders leave item_img,
         * item_title and delete null, which bindView never touches for those types.
         */
        private void initView(View view) {
            if (viewType == ItemType.REAL_DATA.value()) {
                item_img = (ImageView) view.findViewById(R.id.item_img);
                item_title = view.findViewById(R.id.item_title);
                delete = view.findViewById(R.id.delete);
            }
        }
    }

    private interface Draggable extends DraggableItemConstants {
    }

}
