/*
 * Builds and shows the share panel, a list of ShareMenuItems chosen from a ShareWay bit mask, the
 * panel type and the page state, with each item backed by a ShareHandler. One ShareUtil holds one
 * ShareContent and at most one open panel. Each open method dismisses a panel that is still
 * showing and rebuilds the items in initShareItem, which drops any whose registered() returns
 * false. It then shows a SharePanel, ScreenShotSharePanel or WorkBenchTipSharePanel on an activity
 * and hands it the same ShareContent.
 */
package com.zalrevio.mobileplatform.share.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.db.entity.CollectEntity;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.share.widget.ISharePanel;
import com.zalrevio.mobileplatform.share.widget.ScreenShotSharePanel;
import com.zalrevio.mobileplatform.share.widget.SharePanel;
import com.zalrevio.mobileplatform.share.widget.WorkBenchTipSharePanel;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.BrowserShareHandler;
import com.zalrevio.util.FeedbackShareHandler;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.RefreshShareHandler;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.yzs.PAGE_STATE;

public class ShareUtil {

	public static class ShareContent{
		private ShareContent() {
			
		}
		/**
		 * Both URLs pass through UriCodecUtil.dealUrl here, while fields assigned later, such as
		 * imagePath, are stored exactly as given.
		 */
		public ShareContent(String shareTitle, String shareContent,
				String shareUrl, int shareLogoId, String shareLogoUrl) {
			super();
			this.shareTitle = shareTitle;
			this.shareContent = shareContent;
			this.shareUrl = UriCodecUtil.dealUrl(shareUrl);
			this.shareLogoId = shareLogoId;
			this.shareLogoUrl = UriCodecUtil.dealUrl(shareLogoUrl);
		}
		public String shareTitle;
		public String shareContent;
		public String shareUrl;
		public int shareLogoId;
		public String shareLogoUrl = "";
		public String imagePath = "";
		public int contentType = ExtContentType.WEB.value();
		/**
		 * A non-null record whose collectId is not -1 makes the collect item show its cancel
		 * label.
		 */
		public CollectEntity collect = null;
	}
	
	/**
	 * Bit flags that are combined with | into the shareWay mask. ALL is 0x1FF, which is all nine
	 * flags from 1 to 256 set together. For example, WEIXIN | QQ gives 5, so only those two share
	 * targets pass their mask checks.
	 */
	public enum ShareWay {
		WEIXIN(1),
		WEIXINPYQ(2),
		QQ(4),
		BROWSER(8),
		COPY(16),
		REFRESH(32),
		CHANGE_FONT(64),
		FEEDBACK(128),
		YZS(256),
		ALL(0x000001FF);

		public int value = 0;

		ShareWay(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

	}
	
	private ArrayList<ShareMenuItem> shareMenuItems;
	private int shareWay;
	private ShareContent shareContent;
	/**
	 * Kept across open calls so that a second open dismisses the panel already showing.
	 */
	private ISharePanel sharePanel;
	private PanelType panelType;
	private DisplayImageOptions options;

	public enum PanelType{
		SHARE,
		RECOMMEND,
        SCREEN_SHOT_SHARE,
        WORK_REPORT_SHARE
	}

	public ShareUtil(ShareContent shareContent, int shareWay,PanelType type) {
		this.shareContent = shareContent;
		this.shareWay = shareWay;
		this.panelType=type;
		options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true).build();
	}

	/**
	 * Loads the logo with no listener, so it only fills the loader's memory and disc caches. Null
	 * content or an empty URL skips the load.
	 */
	private void initShareLogoUrlImg(ShareContent shareContent){
		if(shareContent != null && !TextUtils.isEmpty(shareContent.shareLogoUrl)){
			MyApplication.getInstance().imageLoader.loadImage(shareContent.shareLogoUrl, options, null);
		}
	}

	/**
	 * Treats the page as fully loaded, which allows every item that is gated on page state.
	 */
	public void openShare(Context context){
		openShare(context, PAGE_STATE.ON_PAGE_FINISHED.value());
	}
	
	/**
	 * Only ON_PAGE_FINISHED and ON_RECEIVED_ERROR allow the items from collect through copy. If
	 * the stack has no activity or no item survives, a failure toast appears instead of a panel.
	 */
	public void openShare(Context context, int pageState) {
		initShareLogoUrlImg(shareContent);
		if (null != sharePanel && sharePanel.isShowing()) {
			sharePanel.dismiss();
			sharePanel = null;
		}
		initShareItem(context, shareWay, pageState);
		Activity topActivity = (Activity) MyActivityManager
				.getActivityManager().getActivities().peek();
		if (null != topActivity  && !ListUtil.isEmpty(shareMenuItems)) {
			sharePanel = new SharePanel(topActivity,shareContent);
			sharePanel.showPanel(shareMenuItems);
			// RECOMMEND and WORK_REPORT_SHARE get fixed titles. Other types get a title that
			// includes the host only when the top activity is a WebAppActivity; otherwise no title
			// is set.
			if(panelType==PanelType.RECOMMEND){
				sharePanel.setTitle(R.string.share_panel_recommend);
			}else if(panelType==PanelType.WORK_REPORT_SHARE){
				sharePanel.setTitle(R.string.wr_share_report_panel_title);
			}else{
				Activity activity = MyActivityManager.getActivityManager().getTopActivity();
				if(activity != null && activity instanceof WebAppActivity){
					sharePanel.setTitle(activity.getResources().getString(R.string.share_panel_share,((WebAppActivity) activity).getHost()));
				}
			}
		} else {
			ToastUtil.showToastDefault(context, R.string.share_init_fail);
		}
	}

    /**
     * Unlike openShare, this uses the given activity, sets no title and shows no toast when there
     * are no items. The activity must be non-null because its base context is read first.
     */
    public void openScreenShotShare(Activity activity){
		if (null != sharePanel && sharePanel.isShowing()) {
			sharePanel.dismiss();
			sharePanel = null;
        }

		Context context = activity.getBaseContext();
        initShareItem(context, shareWay, PAGE_STATE.ON_PAGE_FINISHED.value());

        if (null != activity  && !ListUtil.isEmpty(shareMenuItems)) {
			sharePanel = new ScreenShotSharePanel(activity, shareContent);
			sharePanel.showPanel(shareMenuItems);
        }
    }

	/**
	 * Follows the same flow as openScreenShotShare with a WorkBenchTipSharePanel, and the same
	 * non-null activity rule applies.
	 */
	public void openWorkBenchTipShare(Activity activity){
		if (sharePanel != null && sharePanel.isShowing()) {
			sharePanel.dismiss();
			sharePanel = null;
		}
		Context context = activity.getBaseContext();
		initShareItem(context, shareWay, PAGE_STATE.ON_PAGE_FINISHED.value());
		if (null != activity  && !ListUtil.isEmpty(shareMenuItems)) {
			sharePanel = new WorkBenchTipSharePanel(activity, shareContent);
			sharePanel.showPanel(shareMenuItems);
		}
	}
	
	/**
	 * Items are removed through the iterator so the loop stays valid. registered() can also do
	 * setup, as QQShareHandler does when it creates its SDK instance.
	 */
	private void registered(ArrayList<ShareMenuItem> shareMenuItems){
		if(!ListUtil.isEmpty(shareMenuItems)){
			Iterator<ShareMenuItem> iterator = shareMenuItems.iterator();
			while(iterator.hasNext()){
				boolean rs = iterator.next().mShareHandler.registered();
				if(!rs){
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the list from scratch in display order: collect, YZS, WEIXIN, WEIXINPYQ, QQ and
	 * browser in row 0, then copy, font, feedback and refresh in row 1.
	 */
	private void initShareItem(Context context, int shareWay, int pageState) {
		shareMenuItems = new ArrayList<ShareMenuItem>();
		String shareText = "";

		// The collect item ignores the mask and is skipped on RECOMMEND, WORK_REPORT_SHARE and
		// SCREEN_SHOT_SHARE panels. It reads shareContent.collect, so shareContent must be
		// non-null on this path.
		if((pageState == PAGE_STATE.ON_PAGE_FINISHED.value() || pageState == PAGE_STATE.ON_RECEIVED_ERROR.value())
				&& panelType != PanelType.RECOMMEND && panelType != PanelType.WORK_REPORT_SHARE && panelType != PanelType.SCREEN_SHOT_SHARE){
			String collect = context.getString(R.string.collect);
			shareText = (shareContent.collect != null && shareContent.collect.collectId != -1) ? context.getString(R.string.collect_cancel) : collect;
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_panel_collect, shareText, 0, new CollectHandler(shareContent.collect)));
		}

		// YZS also needs the main page to have been shown and IM to be enabled. It is still
		// allowed on screenshot and work report panels.
		if((pageState == PAGE_STATE.ON_PAGE_FINISHED.value() || pageState == PAGE_STATE.ON_RECEIVED_ERROR.value())
				&& panelType != PanelType.RECOMMEND && ( (ShareWay.YZS.value() & shareWay) != 0 )
				&& MySoftCommonDataManager.getInstance().isMainPageShowed()				
				&& ImHelper.enableIM()){
			shareText = context.getString(R.string.share_yzs);
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_yzs_share, shareText, 0, new YzsShareHandler()));
		}

		if((pageState == PAGE_STATE.ON_PAGE_FINISHED.value() || pageState == PAGE_STATE.ON_RECEIVED_ERROR.value())
				&& ((ShareWay.WEIXIN.value() & shareWay) != 0 )){
			shareText = context.getString(R.string.share_wx_f);
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_weixin, shareText, 0, new WXShareHandler(context, 0,panelType)));
		}

		if((pageState == PAGE_STATE.ON_PAGE_FINISHED.value() || pageState == PAGE_STATE.ON_RECEIVED_ERROR.value())
				&& (ShareWay.WEIXINPYQ.value() & shareWay) != 0 ){
			shareText = context.getString(R.string.share_wx_q);
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_weixin_friend, shareText, 0, new WXShareHandler(context, 1,panelType)));
		}

		if((pageState == PAGE_STATE.ON_PAGE_FINISHED.value() || pageState == PAGE_STATE.ON_RECEIVED_ERROR.value())
				&& ((ShareWay.QQ.value() & shareWay) != 0)){
			shareText = context.getString(R.string.share_qq_f);
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_qq, shareText, 0, new QQShareHandler(context,panelType)));
		}

		if((pageState == PAGE_STATE.ON_PAGE_FINISHED.value() || pageState == PAGE_STATE.ON_RECEIVED_ERROR.value())
				&& (ShareWay.BROWSER.value() & shareWay) != 0 && panelType != PanelType.SCREEN_SHOT_SHARE){
			shareText = context.getString(R.string.share_open_in_browser);
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_browser, shareText, 0, new BrowserShareHandler()));
		}

		if((pageState == PAGE_STATE.ON_PAGE_FINISHED.value() || pageState == PAGE_STATE.ON_RECEIVED_ERROR.value())
				&& (ShareWay.COPY.value() & shareWay) != 0 && panelType != PanelType.SCREEN_SHOT_SHARE){
			shareText = context.getString(R.string.share_copy_link);
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_copy_stick, shareText, 1, new CopyShareHandler(context,panelType)));
		}

		// From this item on, pageState is ignored and the items are hidden only on screenshot
		// panels.
		if(((ShareWay.CHANGE_FONT.value() & shareWay) != 0) && panelType != PanelType.SCREEN_SHOT_SHARE){
			shareText = context.getString(R.string.share_set_text_size);
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_change_font, shareText, 1, new ChangeFontHandler()));
		}

		if(((ShareWay.FEEDBACK.value() & shareWay) != 0) && panelType != PanelType.SCREEN_SHOT_SHARE){
			// The HIDE-TUCAO gray flag swaps the TuCaoHandler item for a FeedbackShareHandler item
			// with a different label but the same icon.
			if(!GrayUtil.hasGray("HIDE-TUCAO")) {
				shareText = context.getString(R.string.mine_tu_cao);
				shareMenuItems.add(new ShareMenuItem(R.drawable.icon_feedback, shareText, 1, new TuCaoHandler()));
			}else {
				shareText = context.getString(R.string.share_feed);
				shareMenuItems.add(new ShareMenuItem(R.drawable.icon_feedback, shareText, 1, new FeedbackShareHandler()));
			}
		}

		if(((ShareWay.REFRESH.value() & shareWay) != 0) && panelType != PanelType.SCREEN_SHOT_SHARE){
			shareText = context.getString(R.string.share_refresh);
			shareMenuItems.add(new ShareMenuItem(R.drawable.icon_refresh, shareText, 1, new RefreshShareHandler()));
		}

		registered(shareMenuItems);
	}
}
