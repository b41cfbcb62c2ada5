/*
 * Lets the user pick people to add to an existing discussion group, then submits the chosen IM
 * user IDs and closes the screen on success. The group comes from the launching intent, its joined
 * members are copied into CHHelper, and the candidate rows are built asynchronously and delivered
 * through mHandler. The current selection lives in CHHelper. Selection or user-info changes are
 * announced on ContentUrl.CHOOSE_PER_CHANGE, and onChoosePerChange then recomputes each row's
 * select flags bottom-up and rebinds the whole list. initData must run before initView, because
 * the header reads discussGroupInfo.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.entity.CHListener;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TypeContact;
import com.zalrevio.mobileplatform.im.adapter.MultiAdapter;
import com.zalrevio.mobileplatform.im.entity.DataType;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.ItemBean;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.im.receiver.ImUserInfoChangeObserver;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.search.SearchActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import org.apache.cordova.MContact.CHHelper;

/**
 * 添加人员到讨论组
 */
public class AddUserActivity extends SoftBaseActivity {

    /**
     * Message code that carries the built candidate list from buildDataAsync to handleMessage.
     */
    public static final int BUILD_DATA = 289;

    private RecyclerView recyclerView;
    private MultiAdapter adapter;
    /**
     * The adapter holds this same list instance, so updates must clear and refill it rather than
     * assign a new list.
     */
    private ArrayList<ItemBean> viewData = new ArrayList<>();
    private DiscussGroupInfo discussGroupInfo;

    /**
     * Picker parameters for the add-to-discussion mode, created once in initData and forwarded to
     * the search screen.
     */
    private CHParam chParam ;

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other code are ignored.
        switch ( msg.what ){
            case BUILD_DATA: {
                try{
                    if(msg.obj != null){
                        // The list comes from the ImHelper.buildOptionalMemberAsync callback. A
                        // failing cast or build step is caught by the empty catch below.
                        ArrayList<ItemBean> array = (ArrayList<ItemBean>) msg.obj;
                        // The contact-category entry is put first, so the bottom-up refresh
                        // reaches it last.
                        ItemBean item = ImHelper.contactCategory( discussGroupInfo );
                        if(item != null){
                            array.add(0,item);
                        }
                        // Clear and refill in place, because the adapter keeps a reference to
                        // viewData.
                        viewData.clear();
                        viewData.addAll(array);
                        // The refresh is routed through the CHOOSE_PER_CHANGE URI, which this
                        // activity registers choosePerChange for, instead of calling the adapter
                        // here. Select flags are therefore computed before rows are drawn.
                        getContentResolver().notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
                    }
                }catch (Throwable e){

                }
            }
            break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_user);

        // initData must run first: initHeadView reads discussGroupInfo to decide whether to show
        // the search button.
        initData();
        initView();
        buildDataAsync();
    }

    /**
     * Does nothing without a group, so the list stays empty.
     */
    private void buildDataAsync(){
        if(discussGroupInfo != null){
            // The callback hands its result to mHandler rather than touching viewData directly, so
            // the list is changed only inside handleMessage.
            ImHelper.buildOptionalMemberAsync(discussGroupInfo.getOptionalMember(), true, new ImHelper.OptionalMemberBuild() {
                @Override
                public void onResult(ArrayList<ItemBean> obj) {
                    Message msg = mHandler.obtainMessage(BUILD_DATA);
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                }
            });
        }
    }

    private void initData() {
        // CHHelper is reset and initialized for this mode before the joined members are copied
        // into it.
        chParam = CHHelper.createCHParam(CH_TYPE.ADD_USER_TO_DISCUSS);
        CHHelper.releaseSource();
        CHHelper.init( this, chParam, chListener);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("data");
            if( bundle != null){
                discussGroupInfo = bundle.getParcelable("discussGroupInfo");
                if(discussGroupInfo != null){
                    // Clear before adding so only this group's joined members remain in CHHelper's
                    // join list.
                    CHHelper.getJoinMember().clear();
                    CHHelper.getJoinMember().addAll( discussGroupInfo.getJoinedMember() );
                }
            }
        }
    }

    private void initView() {
        initHeadView();

        recyclerView = (RecyclerView) findViewById(com.zalrevio.common.R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        adapter = new MultiAdapter( this, viewData);
        adapter.setBindViewListener(bindViewListener);
        recyclerView.setAdapter(adapter);

        // The bottom confirmation bar is shown for this screen.
        choosePerLayout.setVisibility(View.VISIBLE);
        choosePerConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(discussGroupInfo != null) {
                    // The array is sized by the whole selection, and slots whose contact is null
                    // or has no IM user ID stay null. For example, three contacts where the second
                    // lacks an ID give [a, null, c].
                    String[] actionIds = new String[CHHelper.getContact().size()];
                    for (int i = 0; i < CHHelper.getContact().size(); i++) {
                        SubContact subContact = CHHelper.getContact().get(i);
                        if (subContact != null && !TextUtils.isEmpty(subContact.getImUserId())) {
                            actionIds[i] = subContact.getImUserId();
                        }
                    }
                    // The dialog is dismissed on the UI thread inside the callback, whatever the
                    // result.
                    showProgressDialog();
                    ImHelper.addMemberToGroup(discussGroupInfo.getDiscussionId(), actionIds, new ImHttpService.DiscussGroupCallBack() {
                        @Override
                        public void onResult(boolean isSucc, String errorMessage, String imMessage) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                }
                            });
                            // On success the screen closes. On failure the server's imMessage is
                            // appended to the generic failure text in a toast.
                            if(isSucc){
                                finish();
                            }else{
                                ToastUtil.showToastDefault(getBaseContext(), getString(R.string.im_add_person_fail) + " " + imMessage);
                            }
                        }
                    });
                }
            }
        });

        // Both observers registered here are unregistered in onDestroy.
        getContentResolver().registerContentObserver(ContentUrl.CHOOSE_PER_CHANGE, true, choosePerChange);
        ImHelper.registerImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(),imUserInfoChangeObserver);
    }

    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLabelVisibility( View.VISIBLE );
        setLeftLableText(R.string.im_add_person );

        // The search button appears only when the group's memberFrom equals MemberFrom.any's
        // value, ignoring case. Otherwise it is hidden.
        final boolean isAdmin = discussGroupInfo != null && DiscussGroupInfo.MemberFrom.any.value().equalsIgnoreCase(discussGroupInfo.getMemberFrom());
        if(isAdmin){
            setRightTwoVisibility(View.VISIBLE);
            setRightTwoBackground(R.drawable.icon_headview_serarch);
            setRightTwoLayoutClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AddUserActivity.this, SearchActivity.class);
                    // The same chParam goes to the search screen, and its result comes back under
                    // CHHelper.REQUEST_CODE_CHOOSE_CONTACT.
                    intent.putExtra("choose_param", chParam);
                    startActivityForResult( intent, CHHelper.REQUEST_CODE_CHOOSE_CONTACT);
                }
            } );
        }else {
            setRightTwoVisibility(View.GONE);
        }
    }

    /**
     * Posts to the UI thread and ignores a null holder or user.
     */
    private void setUserInfo(final MultiAdapter.Holder holder, final DetailUserInfo conversationUserInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder != null && conversationUserInfo != null) {
                    // Avatar fallback chain: load the URL if there is one. Otherwise use a
                    // name-derived background from the full pinyin of the name under the default
                    // image. Otherwise use the error image.
                    if (!TextUtils.isEmpty(conversationUserInfo.avatar)) {
                        MyAppUtil.displayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid, holder.icon, conversationUserInfo.avatar, 0, false);
                    } else {
                        if (!TextUtils.isEmpty(conversationUserInfo.name)) {
                            ViewUtil.setBackground(holder.icon, DrawableUtil.getDefaultIconDrawable(PinYinUtil.getInstance().getFullPinYin(conversationUserInfo.name)));
                            holder.icon.setImageResource(R.drawable.avatar_default);
                        } else {
                            holder.icon.setImageResource(R.drawable.avatar_error);
                        }
                    }
                    holder.name.setText(conversationUserInfo.name);
                }
            }
        });
    }

    /**
     * Every callback is a no-op, and onSelect returns false.
     */
    private CHListener chListener = new CHListener() {
        @Override
        public void onCancel() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public boolean onSelect(TypeContact typeContact) {
            return false;
        }
    };

    /**
     * Recomputes select flags and each group header's state from CHHelper. The walk runs from the
     * last row upward: person rows accumulate flags until an ALL_SELECT header is reached, the
     * header stores them, and the flags reset for the group above. A row of any other type ends
     * the walk. Example: [header A, P1 joined, P2 unjoined and chosen, header B, P3 unjoined and
     * not chosen]. P3 makes B false and not all-joined. After the reset, P2 keeps isAllSelect true
     * and P1 joined does not change it, so A is selected but not all-joined.
     */
    private void refreshOptionalMemberState( ArrayList<ItemBean> data ){
        if(!ListUtil.isEmpty(data)){
            boolean isAllSelect = true;
            boolean isAllJoined = true;
            //从下至上刷新数据
            for( int index = data.size()-1; index >= 0; index-- ){
                ItemBean item = data.get(index);
                if(item != null){
                    if(item.type == DataType.PERSON.value()){
                        DetailUserInfo userInfo = (DetailUserInfo) item.data;
                        if(userInfo != null ){
                            // Joined members keep their state and do not affect isAllSelect. They
                            // only count toward isAllJoined.
                            if(!userInfo.joined){
                                // Unjoined members take their select flag from CHHelper, so the
                                // flag always mirrors the current selection.
                                userInfo.select = CHHelper.containInCreateDiscuss(userInfo);
                                if(isAllSelect && userInfo.select){
                                    isAllSelect = true;
                                }else{
                                    isAllSelect = false;
                                }
                            }
                            if(isAllJoined && userInfo.joined){
                                isAllJoined = true;
                            }else{
                                isAllJoined = false;
                            }
                        }
                    }else if(item.type == DataType.ALL_SELECT.value()){
                        // A header stores a Boolean in data, which bindView later casts back.
                        item.data = isAllSelect;
                        item.allJoined = isAllJoined;
                        isAllSelect = true;
                        isAllJoined = true;
                    }else {
                        return;
                    }
                }
            }
        }
    }

    private MultiAdapter.BindViewListener bindViewListener = new MultiAdapter.BindViewListener(){
        @Override
        public void bindView( MultiAdapter.Holder vh, int position ) {
            // Guards against a null holder and stale positions after the list was refilled.
            if(vh == null || !ListUtil.isNotOutOfBounds( viewData, position  ) ) return;
            final int pos = position;
            final ItemBean itemBean = viewData.get(position);
            if(itemBean == null ) return;
            // Group header row with three looks: every member joined shows the checked icon as an
            // image and is not clickable; all unjoined members chosen shows the checked icon as a
            // background; anything else shows the gray unchecked icon.
            if(itemBean.type == DataType.ALL_SELECT.value()){
                final boolean isSelect = (boolean) itemBean.data;
                // Holders are recycled, so the background and image left from a previous binding
                // are cleared first.
                ViewUtil.setBackground(vh.allSelectIcon, null);
                vh.allSelectIcon.setImageBitmap(null);
                if(itemBean.allJoined){
                    vh.allSelectIcon.setImageDrawable(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                }else if(isSelect){
                    vh.allSelectIcon.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                }else{
                    Drawable drawable = ThemeUtils.getInstance()
                            .getSvgDrawable(R.drawable.ic_svg_right_uncheck);
                    drawable.setTint(Color.GRAY);
                    vh.allSelectIcon.setBackground( drawable );
                }
                if(itemBean.allJoined){
                    // A recycled holder may still carry a listener from an earlier binding, so it
                    // is removed.
                    vh.allSelectIcon.setOnClickListener(null);
                }else {
                    ViewUtil.enlargeClickRect(vh.allSelectIcon);
                    vh.allSelectIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // isSelect is the value captured at bind time, and clicking inverts
                            // it.
                            boolean currentSelect = !isSelect;
                            itemBean.data = currentSelect;
                            ItemBean item;
                            DetailUserInfo userInfo;
                            // Applies the new state to the consecutive person rows that follow
                            // this header. Null rows are skipped and the first non-person row ends
                            // the group.
                            for (int i = pos + 1; i < viewData.size(); i++) {
                                item = viewData.get(i);
                                if (item == null) {
                                    continue;
                                }
                                //滤除非用户列表数据
                                if (item.type != DataType.PERSON.value()) {
                                    break;
                                }
                                userInfo = (DetailUserInfo) item.data;
                                // Joined members are never added to or removed from the selection.
                                if(!userInfo.joined){
                                    SubContact subContact = CHHelper.containSubContact( userInfo );
                                    if (currentSelect) {
                                        // These calls pass false, unlike the per-row click. One
                                        // notification is sent after the loop instead.
                                        CHHelper.addChoose( ImHelper.generateSubContact(userInfo), false);
                                    }else {
                                        CHHelper.removeChoose( subContact, false);
                                    }
                                }
                            }
                            AddUserActivity.this.getContentResolver().notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
                        }
                    });
                }
                vh.allSelectText.setText( StringUtils.getNoneNullString(itemBean.groupName));
            }else if( itemBean.type == DataType.PERSON.value() ){
                // Reset the recycled holder's avatar background, name and check mark before
                // binding.
                ViewUtil.setBackground(vh.icon, null);
                vh.name.setText("");
                ViewUtil.setBackground(vh.select, null);
                vh.select.setImageBitmap(null);

                final DetailUserInfo user = (DetailUserInfo) itemBean.data;
                if(user == null){
                    return;
                }
                // When the EaseUI user cache has this IM user, the cached ID, nickname, avatar and
                // user ID overwrite the fields of the object held in viewData.
                EaseUser easeUser = EaseUserUtils.getUserInfo( user.imUserId );
                if(easeUser != null){
                    user.imUserId = easeUser.getUsername();
                    user.name = easeUser.getNickname();
                    user.avatar = easeUser.getAvatar();
                    user.wzsUserId = easeUser.getWzsUserId();
                }

                setUserInfo(vh, user);
                // Joined members show the checked icon as an image. Chosen ones show it as a
                // background. Others show the gray unchecked icon.
                if(user.joined){
                    vh.select.setImageDrawable(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                }
                else if(user.select){
                    vh.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                }else{
                    Drawable drawable = ThemeUtils.getInstance()
                                                  .getSvgDrawable(R.drawable.ic_svg_right_uncheck);
                    drawable.setTint(Color.GRAY);
                    vh.select.setBackground( drawable );
                }

                if(!user.joined) {
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Toggles this member in CHHelper from the row's select flag. The row
                            // itself is redrawn later, when onChoosePerChange recomputes the
                            // flags.
                            SubContact subContact = CHHelper.containSubContact( user );
                            if(user.select){
                                CHHelper.removeChoose( subContact );
                            }else{
                                CHHelper.addChoose( ImHelper.generateSubContact(user) );
                            }
                        }
                    });
                }else {
                    // Joined rows cannot be toggled, and any listener left on the recycled view is
                    // removed.
                    vh.itemView.setOnClickListener(null);
                }
            }else if( itemBean.type == DataType.CONTACT.value() ){
                // The contact-category row opens CHHelper's contact chooser.
                vh.contactCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CHHelper.jumpToChoose();
                    }
                });
            }
        }
    };

    /**
     * Turns IM user-info changes into a CHOOSE_PER_CHANGE notification on the UI thread. The next
     * bind then reads the updated names and avatars from the cache.
     */
    private ImUserInfoChangeObserver imUserInfoChangeObserver = new ImUserInfoChangeObserver(mHandler,new ImUserInfoChangeObserver.ImUserInfoChange() {
        @Override
        public void onChange(boolean selfChange) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getContentResolver().notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
                }
            });
        }
    });

    @Override
    public void onChoosePerChange(  ) {
        // Flags are recomputed before the full rebind, so headers and rows match the selection.
        refreshOptionalMemberState(viewData);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in initView, using the same context for the IM observer.
        getContentResolver().unregisterContentObserver(choosePerChange);
        ImHelper.unregisterImUserInfoChangeObserver( MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver );
    }
}
