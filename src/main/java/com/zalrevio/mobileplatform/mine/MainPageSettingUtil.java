/*
 * Builds the list of pages a user can choose as the app's main page and stores it in
 * MySoftDataManager's main page settings. Fixed entries are built first, then micro apps are added
 * either from the cached workbench JSON file or from the workbench data already held in memory,
 * and the stored page code decides which entry is marked selected. When the stored code matches
 * nothing, the stored value is reset to the messages page. A one-button prompt can then be shown,
 * and its confirm posts a message to the caller's handler. The static selectItem holds the result
 * of the last build, and two local broadcasts tell listeners that the settings or the app list
 * changed.
 */
package com.zalrevio.mobileplatform.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.entity.OnlineBean;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.OneBtnPromptDialog;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.mine.activity.MainPageSettingActivity;
import com.zalrevio.mobileplatform.mine.adapter.MainPageSettingAdapter;
import com.zalrevio.mobileplatform.mine.entity.MainPageSettingItem;
import com.zalrevio.mobileplatform.workbench.entity.GridBean;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.mobileplatform.workbench.entity.ItemType;
import com.zalrevio.mobileplatform.workbench.entity.WBBean;
import com.zalrevio.mobileplatform.workbench.entity.WBType;
import com.zalrevio.mobileplatform.workbench.http.MicroAppHttpService;
import com.zalrevio.mobileplatform.workbench.util.WorkBenchUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainPageSettingUtil
{
	private static final String TAG = MainPageSettingUtil.class.getSimpleName();

    /**
     * Callback for the single button of the prompt built by showAlertDialog; buildData uses it to
     * turn the user's confirm into a handler message.
     */
    public interface OnAlertDialogListener
    {
        void onConfirmClicked();
    }

    /**
     * Public and static, so it holds the item chosen by the most recent buildData call for every
     * caller; it stays null until buildData has run once.
     */
    public static MainPageSettingItem selectItem = null;

    /**
     * Builds the list of selectable main pages and marks the stored one as selected.
     * Returns false only when the stored page is no longer available and an error dialog is shown;
     * the handler is notified once the dialog is confirmed.
     */
    public static boolean buildData(final Context mContext, final boolean dataFromCache, final boolean isShowErrorToastMsg, final Handler handler)
    {
        // Code of the page the user chose earlier; the empty default is replaced by NEWS further
        // down.
        String pageCode = (String)SpfUtil.getValue("page_code", "");

        ArrayList<MainPageSettingItem> list = new ArrayList<>();

        // The fixed entries set the display order: the messages category, the often-used single
        // entry, then the micro app category header, with the apps added right after that header.
        MainPageSettingItem item = new MainPageSettingItem();
        item.setIconUrl("");
        item.setTitle(mContext.getString(R.string.tab_message));
        item.setSelect(false);
        item.setType(MainPageSettingAdapter.ItemType.CATEGORY.value());
        item.setCode(MainPageSettingActivity.SettingItemCode.NEWS.value());
        list.add(item);

        MainPageSettingItem oftenUsedItem = new MainPageSettingItem();
        oftenUsedItem.setIconUrl("");
        oftenUsedItem.setTitle(mContext.getString(R.string.often_use));
        oftenUsedItem.setSelect(false);
        oftenUsedItem.setType(MainPageSettingAdapter.ItemType.SINGLE.value());
        oftenUsedItem.setCode(MainPageSettingActivity.SettingItemCode.OFTEN_USE.value());
        list.add(oftenUsedItem);

        MainPageSettingItem item2 = new MainPageSettingItem();
        item2.setIconUrl("");
        item2.setTitle(mContext.getString(R.string.micro_app));
        item2.setSelect(false);
        item2.setType(MainPageSettingAdapter.ItemType.CATEGORY.value());
        item2.setCode(MainPageSettingActivity.SettingItemCode.MICRO_APP.value());
        list.add(item2);

        // dataFromCache chooses the source of micro apps: the workbench JSON file on storage, or
        // the WBBean list already loaded in memory. Both append to list in place, so the apps land
        // between the micro app header and the contacts or mine entries.
        if(dataFromCache)
        {
            buildMicroAppDataFromCache(list);
        }
        else
        {
            buildMicroAppDataFromServer(list);
        }

        // The contacts entry exists only while the address feature is enabled, so a stored ADDRESS
        // code stops matching once it is turned off.
        if(AddressUtil.enableAddress())
        {
            MainPageSettingItem item3 = new MainPageSettingItem();
            item3.setIconUrl("");
            item3.setTitle(mContext.getString(R.string.contact_list));
            item3.setSelect(false);
            item3.setType(MainPageSettingAdapter.ItemType.CATEGORY.value());
            item3.setCode(MainPageSettingActivity.SettingItemCode.ADDRESS.value());
            list.add(item3);
        }

        MainPageSettingItem item4 = new MainPageSettingItem();
        item4.setIconUrl("");
        item4.setTitle(mContext.getString(R.string.tab_mine));
        item4.setSelect(false);
        item4.setType(MainPageSettingAdapter.ItemType.CATEGORY.value());
        item4.setCode(MainPageSettingActivity.SettingItemCode.MINE.value());
        list.add(item4);

        // Becomes the return value: true lets the caller apply the page at once, false means a
        // prompt is open and the caller must wait for the handler message.
        boolean needDirectlyUseCall=true;
        // An empty stored code is treated as NEWS, which is the first entry, so a first run
        // selects messages without taking the error path.
        if(TextUtils.isEmpty(pageCode))
        {
            pageCode = MainPageSettingActivity.SettingItemCode.NEWS.value();
        }
        int index = -1;
        // The first entry whose code matches ignoring case wins; index stays -1 when none matches,
        // for example when a chosen micro app is no longer in the workbench data.
        for(int i = 0; i < list.size(); i++)
        {
            MainPageSettingItem itemTemp = list.get(i);
            String codeTemp = StringUtils.getNoneNullString(itemTemp.getCode());
            if(codeTemp.equalsIgnoreCase(pageCode))
            {
                index = i;
                break;
            }
        }

        // Fall back to the first entry when the stored page is not found
        if(ListUtil.isNotOutOfBounds(list, index))
        {
            // The flag on the item drives the adapter's check mark, and selectItem gives other
            // code the same choice without the list.
            list.get(index).setSelect(true);
            selectItem = list.get(index);
        }
        else
        {
            // Index 0 is the messages entry because it is added first, so the fallback and the
            // stored NEWS code agree.
            list.get(0).setSelect(true);
            selectItem = list.get(0);

            // Saving NEWS makes the next build find a match, so the prompt does not reappear on
            // every call.
            SpfUtil.setValue("page_code", MainPageSettingActivity.SettingItemCode.NEWS.value());
            needDirectlyUseCall=false;
            // With isShowErrorToastMsg false the fallback is silent and the method still returns
            // true.
            if( isShowErrorToastMsg)
            {
                showAlertDialog(MySoftCommonDataManager.getInstance().getContext().getResources().getString(R.string.main_page_error_tips), new OnAlertDialogListener()
                {
                    @Override
                    public void onConfirmClicked()
                    {
                        // The handler gets ALERT_DIALOG_CONFIRM_CLICKED only after the user taps,
                        // so handler must not be null whenever the prompt is requested.
                        handler.sendEmptyMessage(MainPageSettingActivity.ALERT_DIALOG_CONFIRM_CLICKED);
                    }
                });
            }
            else
            {
                needDirectlyUseCall=true;
            }
        }
        // Clearing and refilling the same list object, instead of replacing it, lets code holding
        // a reference to it see the new entries, and clearing first keeps repeated builds from
        // stacking duplicates.
        MySoftDataManager.getInstance().getMainPageSettings().clear();
        MySoftDataManager.getInstance().getMainPageSettings().addAll(list);
        return needDirectlyUseCall;
    }

    /**
     * Shows a one-button prompt on the activity returned by peek on the activity manager's list;
     * the button closes the dialog before running the listener, which may be null.
     */
    public static void showAlertDialog(final String title, final OnAlertDialogListener listener)
    {
        Activity activity = MyActivityManager.getActivityManager().getActivities().peek();
        OneBtnPromptDialog whetherDelDlg = new OneBtnPromptDialog(activity);
        whetherDelDlg.setPromptBtnText(R.string.captcha_know);
        whetherDelDlg.setPromptBtnClick(v -> {
            whetherDelDlg.closePromptDialog();
            if(listener != null)
            {
                listener.onConfirmClicked();
            }
        });
        whetherDelDlg.showPromptDialog(title);
    }

    public static void notifySettingActivity()
    {
        // Local broadcast through the data manager's context; only receivers registered in this
        // process for the same action string get it.
        Intent intent = new Intent("MAIN_PAGE_SETTING_CHANGED_ACTION");
        LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).sendBroadcast(intent);
    }

    public static void notifyMicroAppFragment()
    {
        LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).sendBroadcast(new Intent("APP_LIST_CHANGED_ACTION"));
    }

    /**
     * Exceptions are swallowed here, so an unreadable cache leaves only the fixed entries plus any
     * apps added before the failure.
     */
    private static void buildMicroAppDataFromCache(ArrayList<MainPageSettingItem> list)
    {
        try
        {
            parseAppListFromCache(MySoftDataManager.getInstance().getContext(), list);
        }
        catch(Exception e)
        {
        }
    }

	/**
	 * Returns the currently selected main page item.
	 */
	public static MainPageSettingItem getSelectItem() {
		return selectItem;
	}

    /**
     * Walks in-memory workbench beans of type GRID and turns each H5_APP grid item whose
     * OnlineBean has item type APP into a SINGLE entry; null beans, null data and empty lists are
     * skipped, and null strings become empty strings.
     */
    private static void buildMicroAppDataFromServer(ArrayList<MainPageSettingItem> list)
    {
        if(!ListUtil.isEmpty(MySoftDataManager.getInstance().getWorkBenchData()))
        {
            for(WBBean wbBean : MySoftDataManager.getInstance().getWorkBenchData())
            {
                if(wbBean == null)
                {
                    continue;
                }
                if(wbBean.type != WBType.GRID.value())
                {
                    continue;
                }
                // The cast assumes GRID beans carry a list of GridBean as their data.
                ArrayList<GridBean> gridBeans = (ArrayList<GridBean>)wbBean.data;
                if(ListUtil.isEmpty(gridBeans))
                {
                    continue;
                }

                for(GridBean gridBean : gridBeans)
                {
                    if(gridBean == null)
                    {
                        continue;
                    }
                    if(gridBean.type == GridType.H5_APP.value())
                    {
                        // H5_APP grid items are expected to carry an OnlineBean; other data types
                        // would fail this cast.
                        OnlineBean onlineBean = (OnlineBean)gridBean.data;
                        if(onlineBean == null)
                        {
                            continue;
                        }
                        if(onlineBean.getItemType() != ItemType.APP.value())
                        {
                            continue;
                        }
                        MainPageSettingItem item = new MainPageSettingItem();
                        item.setIconUrl(UriCodecUtil.dealUrl(StringUtils.getNoneNullString(onlineBean.getAppIconUrl())));
                        item.setTitle(StringUtils.getNoneNullString(onlineBean.getAppName()));
                        item.setSelect(false);
                        item.setType(MainPageSettingAdapter.ItemType.SINGLE.value());
                        item.setCode(StringUtils.getNoneNullString(onlineBean.getAppCode()));
                        list.add(item);
                    }
                }
            }
        }
    }

    /**
     * JSON keys of the cached workbench file: a top-level "group" array whose objects have a
     * "group_type" and an "items" array.
     */
    private static final String KEY_GROUP = "group";
    private static final String KEY_GROUP_TYPE = "group_type";
    private static final String KEY_ITEMS = "items";
    /**
     * Reads the cached workbench data and returns the app entries of all grid groups.
     *
     * @param context
     * @return
     */
    public static ArrayList<GridBean> parseAppListFromCacheForJumpPage(Context context) throws Exception
    {
        // Exceptions are caught below, so a missing file, bad JSON or a parse failure returns what
        // was collected so far, possibly an empty list.
        ArrayList<GridBean> result = new ArrayList<>();
        try
        {
            byte[] cacheData = FileUtil.readFileFromStorage(context, WorkBenchUtil.workBenchRelativePath());
            if(cacheData != null && cacheData.length > 0)
            {
                // The cached bytes are decoded as UTF-8 before being parsed as one JSON object.
                String data = new String(cacheData, "utf-8");

                JSONObject json = new JSONObject(data);
                JSONArray groups = json.optJSONArray(KEY_GROUP);
                if(!PluginUtils.isJsonArrayEmpty(groups))
                {
                    for(int i = 0; i < groups.length(); i++)
                    {
                        JSONObject group = groups.optJSONObject(i);
                        if(group == null)
                        {
                            continue;
                        }
                        String groupType = StringUtils.optString(group, KEY_GROUP_TYPE);
                        // Only groups whose type equals the GRID server value, ignoring case,
                        // contribute items; other group types are skipped.
                        if(MicroAppHttpService.ServerGroupType.GRID.value().equalsIgnoreCase(groupType))
                        {
                            JSONArray jsonArray = group.optJSONArray(KEY_ITEMS);
                            if(!PluginUtils.isJsonArrayEmpty(jsonArray))
                            {
                                for(int j = 0; j < jsonArray.length(); j++)
                                {
                                    JSONObject jsonObject = jsonArray.optJSONObject(j);
                                    if(jsonObject == null)
                                    {
                                        continue;
                                    }

                                    // parseAppBean decides how each item becomes a GridBean and
                                    // null results are dropped; unlike parseAppListFromCache there
                                    // is no app_type or item_type filter here.
                                    GridBean bean = MicroAppHttpService.parseAppBean(jsonObject);
                                    if(bean != null)
                                    {
                                        result.add(bean);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
        return result;
    }

    /**
     * Reads the cached workbench data and adds its H5 apps as selectable main page items.
     *
     * @param context
     * @param list
     * @throws Exception
     */
    public static void parseAppListFromCache(Context context, ArrayList<MainPageSettingItem> list) throws Exception
    {
        // Same traversal of the cached file as parseAppListFromCacheForJumpPage, but each accepted
        // item becomes a SINGLE setting entry appended to the caller's list.
        try
        {
            byte[] cacheData = FileUtil.readFileFromStorage(context, WorkBenchUtil.workBenchRelativePath());
            if(cacheData != null && cacheData.length > 0)
            {
                String data = new String(cacheData, "utf-8");

                JSONObject json = new JSONObject(data);
                JSONArray groups = json.optJSONArray(KEY_GROUP);
                if(!PluginUtils.isJsonArrayEmpty(groups))
                {
                    for(int i = 0; i < groups.length(); i++)
                    {
                        JSONObject group = groups.optJSONObject(i);
                        if(group == null)
                        {
                            continue;
                        }
                        String groupType = StringUtils.optString(group, KEY_GROUP_TYPE);
                        if(MicroAppHttpService.ServerGroupType.GRID.value().equalsIgnoreCase(groupType))
                        {
                            JSONArray jsonArray = group.optJSONArray(KEY_ITEMS);
                            if(!PluginUtils.isJsonArrayEmpty(jsonArray))
                            {
                                for(int j = 0; j < jsonArray.length(); j++)
                                {
                                    JSONObject jsonObject = jsonArray.optJSONObject(j);
                                    if(jsonObject == null)
                                    {
                                        continue;
                                    }
                                    // Missing app_type or item_type default to H5_APP and APP, so
                                    // an item with neither key is still accepted.
                                    int appType = jsonObject.optInt("app_type", GridType.H5_APP.value());
                                    int itemType = jsonObject.optInt("item_type", ItemType.APP.value());
                                    // Only H5 apps of item type APP are selectable
                                    if(appType == GridType.H5_APP.value() && itemType == ItemType.APP.value())
                                    {
                                        MainPageSettingItem item = new MainPageSettingItem();
                                        // The raw icon URL goes through dealUrl before use,
                                        // matching the in-memory path.
                                        item.setIconUrl(UriCodecUtil.dealUrl(StringUtils.optString(jsonObject, "app_icon_url")));
                                        item.setTitle(StringUtils.optString(jsonObject, "app_name"));
                                        item.setSelect(false);
                                        item.setType(MainPageSettingAdapter.ItemType.SINGLE.value());
                                        // app_code becomes the code that buildData compares,
                                        // ignoring case, with the stored page_code.
                                        item.setCode(StringUtils.optString(jsonObject, "app_code"));
                                        list.add(item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
    }
}
