/*
 * Lists DetailUserInfo rows in one layout holding a select icon, a round avatar and a name.
 * Binding is delegated to IbinderViewListener, which receives the holder, the whole list and the
 * position, so it can read neighbouring users too. setData swaps in a new list reference and
 * redraws every row.
 */
package com.zalrevio.mobileplatform.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;

public class RemoveUserAdapter extends RecyclerView.Adapter<RemoveUserAdapter.UsersChooseHolder> {
    /**
     * Public as well as settable, so the listener can be replaced directly; a null listener leaves
     * rows unbound.
     */
    public IbinderViewListener mIbinderViewListener;
    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<DetailUserInfo> datas;

    public interface IbinderViewListener {
        void onBinderView(RemoveUserAdapter.UsersChooseHolder holderView, ArrayList<DetailUserInfo> datas, int position);
    }

    public RemoveUserAdapter(Context mContext, ArrayList<DetailUserInfo> datas) {
        this.context = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        // The caller's list is kept by reference, so edits to it show after the next notify; null
        // becomes an empty list.
        this.datas = datas != null ? datas : new ArrayList<DetailUserInfo>();
    }

    public void setData(ArrayList<DetailUserInfo> datas) {
        this.datas = datas != null ? datas : new ArrayList<DetailUserInfo>();
        notifyDataSetChanged();
    }

    public void setIbinderViewListener(IbinderViewListener mIbinderViewListener) {
        this.mIbinderViewListener = mIbinderViewListener;
    }


    @Override
    public UsersChooseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.view_conversation_users_choose_item, parent, false);
        UsersChooseHolder holder = new UsersChooseHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(UsersChooseHolder holder, int position) {
        bindView(holder, datas, position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a row's id changes whenever rows shift.
        return position;
    }

    @Override
    public int getItemCount() {
        return ListUtil.isEmpty(datas) ? 0 : datas.size();
    }

    private void bindView(UsersChooseHolder holderView, ArrayList<DetailUserInfo> users, int position) {
        if (mIbinderViewListener != null)
            mIbinderViewListener.onBinderView(holderView, users, position);
    }

    public static class UsersChooseHolder extends RecyclerView.ViewHolder {
        public UsersChooseHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        public ImageView select;
        public CircularImageView icon;
        public TextView name;

        private void initView(View itemView) {
            select = (ImageView) itemView.findViewById(R.id.select);
            icon = (CircularImageView) itemView.findViewById(R.id.icon);

            // The name id is taken from the app's R here, not the easeui R used by the other
            // adapters.
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
