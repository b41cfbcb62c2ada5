/*
 * Turns the server's workbench JSON into the shared list of WBBean groups held by
 * MySoftDataManager, then signals the UI handler. parseWorkBenchData reads each entry of "group"
 * and picks a parser by its case-insensitive group_type. It keeps whatever groups those parsers
 * return. Every parser first builds the group header through parseGroup. Banner, card and grid
 * parsers then turn "items" into a typed list on WBBean.data, while the often parser fills the
 * shared quick-entry list instead. App entries go through parseAppBean, which may also write a
 * preference or start an offline-app download while parsing.
 */
package com.zalrevio.mobileplatform.workbench.http;

import android.os.Handler;
import android.text.TextUtils;

import com.zalrevio.common.entity.OnlineBean;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.quick.adapter.DraggableGridAdapter;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean;
import com.zalrevio.mobileplatform.quick.http.QuickEntryHttpService;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.workbench.entity.BannerBean;
import com.zalrevio.mobileplatform.workbench.entity.CardBean;
import com.zalrevio.mobileplatform.workbench.entity.CardType;
import com.zalrevio.mobileplatform.workbench.entity.GridBean;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.mobileplatform.workbench.entity.IsAppType;
import com.zalrevio.mobileplatform.workbench.entity.ItemType;
import com.zalrevio.mobileplatform.workbench.entity.WBBean;
import com.zalrevio.mobileplatform.workbench.entity.WBType;
import com.zalrevio.mobileplatform.workbench.util.OfflineUtil;
import com.zalrevio.mobileplatform.workbench.util.WorkBenchUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.UriCodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicroAppHttpService {
    public static final String TAG = "MicroAppHttpService";

    /**
     * 解析工作台数据
     *
     * @param obj 服务器返回的数据
     */
    public static void parseWorkBenchData(Handler handler, JSONObject obj) {
        // The shared list is emptied first, so a null or malformed response leaves the workbench
        // with no groups rather than the previous ones.
        MySoftDataManager.getInstance().getWorkBenchData().clear();
        if (obj != null) {
            JSONArray groupArr = obj.optJSONArray("group");
            if (!PluginUtils.isJsonArrayEmpty(groupArr)) {
                for (int i = 0; i < groupArr.length(); i++) {
                    JSONObject groupObj = groupArr.optJSONObject(i);
                    if (groupObj != null) {
                        WBBean bean = null;
                        // Types outside the four ServerGroupType keys match no branch and are
                        // dropped, even though serverType2ClientType would map them to GRID. Every
                        // call passes isMock false, so banner, card and grid groups without usable
                        // items are left out.
                        String groupType = StringUtils.optString(groupObj, "group_type");
                        if (ServerGroupType.BANNER.value().equalsIgnoreCase(groupType)) {
                            bean = parseBanner(groupObj, false);
                        } else if (ServerGroupType.OFTEN.value().equalsIgnoreCase(groupType)) {
                            bean = parseOften(groupObj);
                        } else if (ServerGroupType.CARD.value().equalsIgnoreCase(groupType)) {
                            bean = parseCard(groupObj, false);
                        } else if (ServerGroupType.GRID.value().equalsIgnoreCase(groupType)) {
                            bean = parseGrid(groupObj, false);
                        }
                        // Null means the parser found the group empty; the often group is kept
                        // even when it has no entries.
                        if (bean != null) {
                            MySoftDataManager.getInstance().getWorkBenchData().add(bean);
                        }
                    }
                }
            }
        }
        // The success message is sent whether or not anything was parsed, including for a null
        // response.
        if (handler != null) {
            handler.sendEmptyMessage(WorkBenchUtil.UPDATE_DATA_SUCCESS);
        }
    }

    /**
     * 解析广告Banner
     *
     * @param isMock true时即使没有数据也返回分组
     */
    private static WBBean parseBanner(JSONObject groupObj, boolean isMock) {
        WBBean bean = parseGroup(groupObj);
        // dataList stays null when "items" is missing or empty, which drives the return check at
        // the end.
        List dataList = null;
        if (groupObj != null && bean != null) {
            JSONArray itemsArr = groupObj.optJSONArray("items");
            if (!PluginUtils.isJsonArrayEmpty(itemsArr)) {
                dataList = new ArrayList<BannerBean>();
                for (int i = 0; i < itemsArr.length(); i++) {
                    JSONObject itemObj = itemsArr.optJSONObject(i);
                    if (itemObj != null) {
                        BannerBean bItem = new BannerBean();
                        bItem.id = itemObj.optString("id", "");
                        bItem.picUrl = itemObj.optString("pic_url", "");
                        bItem.openUrl = itemObj.optString("open_url", "");
                        bItem.picTitle = itemObj.optString("pic_title", "");
                        bItem.shareType = itemObj.optInt("share_type", ShareType.LIMIT.value());
                        dataList.add(bItem);
                    }
                }
                // data is only replaced when items exist. It can be an empty list if no entry was
                // a JSON object, and the group is then still dropped below.
                bean.data = dataList;
            }
        }
        // Example: three valid items give a three-element list and the group is returned; no items
        // with isMock false give null.
        if (isMock || !ListUtil.isEmpty(dataList)) {
            return bean;
        }
        return null;
    }

    /**
     * 解析『常用』
     */
    private static WBBean parseOften(JSONObject groupObj) {
        WBBean bean = parseGroup(groupObj);
        //解析“我的工作”数据
        MySoftDataManager.getInstance().getMyQuickEntry().clear();
        // The shared quick-entry list was cleared just above, even if parseGroup failed. It ends
        // up holding only this response's entries. Without an often group in the response, the
        // list keeps its old contents.
        if (groupObj != null && bean != null) {
            JSONArray itemsArr = groupObj.optJSONArray("items");
            if (!PluginUtils.isJsonArrayEmpty(itemsArr)) {
                for (int i = 0; i < itemsArr.length(); i++) {
                    JSONObject itemObj = itemsArr.optJSONObject(i);
                    if (itemObj != null) {
                        QuickEntryBean bItem = QuickEntryHttpService.parseQuickEntryBean(itemObj);
                        if (bItem != null) {
                            // Each parsed entry is marked as a real data cell and as selected
                            // before it joins the shared list.
                            bItem.setViewType(DraggableGridAdapter.ItemType.REAL_DATA.value());
                            bItem.setSelect(true);
                            MySoftDataManager.getInstance().getMyQuickEntry().add(bItem);
                        }
                    }
                }
            }
            // With no entries the group becomes ADD_OFTEN. bean.data is never set here because the
            // entries live in the shared list.
            if (ListUtil.isEmpty(MySoftDataManager.getInstance().getMyQuickEntry())) {
                bean.type = WBType.ADD_OFTEN.value();
            }
        }
        // Unlike the other parsers, this one does not drop an empty group; it returns null only
        // when parseGroup does.
        return bean;
    }

    /**
     * 解析卡券轮播
     *
     * @param isMock true时即使没有数据也返回分组
     */
    private static WBBean parseCard(JSONObject groupObj, boolean isMock) {
        WBBean bean = parseGroup(groupObj);
        List dataList = null;
        if (groupObj != null && bean != null) {
            // The layout type decides the form. One of the seven CardType layouts gives a CARD
            // group of CardBean items; any other layout gives a CARD_GRID group of GridBean cells.
            // A missing layout_type defaults to CardType.FOUR in parseGroup, so it lands on CARD.
            if (isSupportCard(bean)) {
                bean.type = WBType.CARD.value();
                dataList = new ArrayList<CardBean>();
            } else {
                bean.type = WBType.CARD_GRID.value();
                dataList = new ArrayList<GridBean>();
            }
            // The list already exists here, so with no items it stays empty rather than null, and
            // the final check still drops the group.
            JSONArray itemsArr = groupObj.optJSONArray("items");
            if (!PluginUtils.isJsonArrayEmpty(itemsArr)) {
                for (int i = 0; i < itemsArr.length(); i++) {
                    JSONObject itemObj = itemsArr.optJSONObject(i);
                    if (itemObj != null) {
                        CardBean bItem = new CardBean();
                        bItem.id = itemObj.optString("id", "");
                        bItem.picUrl = itemObj.optString("pic_url", "");
                        bItem.openUrl = itemObj.optString("open_url", "");
                        bItem.picTitle = itemObj.optString("pic_title", "");
                        bItem.shareType = itemObj.optInt("share_type", ShareType.LIMIT.value());

                        bItem.appCode = itemObj.optString("app_code", "");
                        bItem.moduleId = itemObj.optString("module_id", "");
                        // A missing item_type becomes 0 here, not the -1 the field starts with.
                        bItem.itemType = itemObj.optInt("item_type", 0);
                        if (isSupportCard(bean)) {
                            dataList.add(bItem);
                        } else {
                            // In grid mode each card is wrapped as an H5_APP cell carrying the
                            // CardBean, not the OnlineBean that parseAppBean produces.
                            GridBean gBean = new GridBean(GridType.H5_APP.value(), bItem);
                            dataList.add(gBean);
                        }
                    }
                }
                // A CATEGORY header with null data goes to index 0 only in grid mode and only when
                // at least one card was added; for example, two cards give three cells.
                if (!isSupportCard(bean) && !ListUtil.isEmpty(dataList)) {
                    GridBean gBean = new GridBean(GridType.CATEGORY.value(), null);
                    dataList.add(0, gBean);
                }
                bean.data = dataList;
            }
        }

        if (isMock || !ListUtil.isEmpty(dataList)) {
            return bean;
        }
        return null;
    }

    private static boolean isSupportCard(WBBean bean) {
        // False for a null bean; otherwise true only when layoutType equals one of the CardType
        // values ONE through SEVEN.
        return (bean != null) &&
                (bean.layoutType == CardType.ONE.value() ||
                        bean.layoutType == CardType.TWO.value() ||
                        bean.layoutType == CardType.THREE.value() ||
                        bean.layoutType == CardType.FOUR.value() ||
                        bean.layoutType == CardType.FIVE.value() ||
                        bean.layoutType == CardType.SIX.value() ||
                        bean.layoutType == CardType.SEVEN.value());
    }

    /**
     * 解析9宫格数据
     *
     * @param isMock true时即使没有数据也返回分组
     */
    private static WBBean parseGrid(JSONObject groupObj, boolean isMock) {
        WBBean bean = parseGroup(groupObj);
        List dataList = null;
        if (groupObj != null && bean != null) {
            JSONArray itemsArr = groupObj.optJSONArray("items");
            if (!PluginUtils.isJsonArrayEmpty(itemsArr)) {
                dataList = new ArrayList<GridBean>();
                for (int i = 0; i < itemsArr.length(); i++) {
                    JSONObject itemObj = itemsArr.optJSONObject(i);
                    if (itemObj != null) {
                        // parseAppBean is reached only with a non-null item, because it reads the
                        // object without a check.
                        GridBean gBean = parseAppBean(itemObj);
                        if (gBean != null) {
                            dataList.add(gBean);
                        }
                    }
                }
                //添加“工作分组”标记项
                if (!ListUtil.isEmpty(dataList) && !TextUtils.isEmpty(bean.groupName)) {
                    // The header needs both cells and a non-empty group name. For example, an
                    // unnamed group with three apps gives three cells, while a named one gives
                    // four with the CATEGORY header at index 0.
                    GridBean gBean = new GridBean(GridType.CATEGORY.value(), null);
                    dataList.add(0, gBean);
                }
                bean.data = dataList;
            }
        }
        // As in parseBanner, an empty grid is dropped unless isMock is set.
        if (isMock || !ListUtil.isEmpty(dataList)) {
            return bean;
        }
        return null;
    }

    /**
     * 解析分组数据
     */
    private static WBBean parseGroup(JSONObject groupObj) {
        // Null only for a null input. The client type comes from serverType2ClientType, so an
        // unknown group_type still yields a GRID bean.
        WBBean bean = null;
        if (groupObj != null) {
            try {
                String groupType = StringUtils.optString(groupObj, "group_type");
                int clientType = serverType2ClientType(groupType);
                bean = new WBBean(clientType, null);
                bean.groupName = groupObj.optString("group_name", "");
                bean.groupIconUrl = groupObj.optString("group_icon", "");
                // A missing layout_type defaults to CardType.FOUR and a missing height_rate to 0.
                bean.layoutType = groupObj.optInt("layout_type", CardType.FOUR.value());
                bean.heightRate = groupObj.optDouble("height_rate", 0);
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }
        return bean;
    }

    /**
     * 将服务器分组类型转换成客户端分组类型
     */
    public static int serverType2ClientType(String serverType) {
        // Matching ignores case, so "Banner" and "BANNER" both map to BANNER (4).
        if (ServerGroupType.BANNER.value().equalsIgnoreCase(serverType)) {//广告Banner
            return WBType.BANNER.value();
        } else if (ServerGroupType.OFTEN.value().equalsIgnoreCase(serverType)) {//常用
            return WBType.OFTEN.value();
        } else if (ServerGroupType.CARD.value().equalsIgnoreCase(serverType)) {//卡券
            return WBType.CARD.value();
        } else if (ServerGroupType.GRID.value().equalsIgnoreCase(serverType)) {//9宫格
            return WBType.GRID.value();
        }
        // Unknown and null types fall back to GRID (3), since equalsIgnoreCase with null returns
        // false.
        return WBType.GRID.value();
    }

    /**
     * 微应用/微模块
     */
    public static GridBean parseAppBean(JSONObject obj) {
        // obj must not be null, as its methods are called directly. Every normal path returns a
        // new GridBean, so callers' null checks do not filter anything from here.
        GridBean gBean = new GridBean();
        OnlineBean bItem = new OnlineBean();
        bItem.setSuiteId(StringUtils.optString(obj, "suite_id"));
        bItem.setSuiteName(StringUtils.optString(obj, "suite_name"));

        bItem.setAppCode(StringUtils.optString(obj, "app_code"));
        // Defaults: is_app to IsAppType.MSG's ordinal, app_type to H5_APP (0), item_type to APP
        // (1), force_update to 0.
        bItem.setIsApp(obj.optInt("is_app", IsAppType.MSG.ordinal()));
        bItem.setAppSecret(StringUtils.optString(obj, "app_secret"));
        bItem.setAppName(StringUtils.optString(obj, "app_name"));
        bItem.setAppDescription(StringUtils.optString(obj, "app_description"));
        bItem.setOpenUrl(UriCodecUtil.dealUrl(StringUtils.optString(obj, "open_url")));
        bItem.setAppIconUrl(UriCodecUtil.dealUrl(StringUtils.optString(obj, "app_icon_url")));
        bItem.setAppType(obj.optInt("app_type", GridType.H5_APP.value()));
        bItem.setItemType(obj.optInt("item_type", ItemType.APP.value()));
        bItem.setModuleId(obj.optString("module_id", ""));
        bItem.setDownloadUrl(obj.optString("download_url", ""));
        bItem.setAppVersion(obj.optString("app_version", ""));
        bItem.setForceUpdate(obj.optInt("force_update", 0));

        // The native sub-object is optional; without it the bundle, scheme, version and store
        // fields keep whatever OnlineBean starts with.
        JSONObject nativeObj = obj.optJSONObject("native");
        if (nativeObj != null) {
            bItem.setBundleId(StringUtils.optString(nativeObj, "bundle_id"));
            bItem.setScheme(StringUtils.optString(nativeObj, "scheme"));
            bItem.setVersionName(StringUtils.optString(nativeObj, "version_name"));
            bItem.setAppStoreUrl(StringUtils.optString(nativeObj, "app_store_url"));
        }

        // The cell type is the app type itself, so app_type values are read as GridType codes; 2
        // marks an offline app.
        gBean.type = bItem.getAppType();
        gBean.data = bItem;

        //保存“日报”应用名称
        //日报的appCode是20007
        if ("20007".equalsIgnoreCase(bItem.getAppCode()) && bItem.getItemType() == ItemType.APP.value()) {
            // The name is written each time such an entry is parsed, so the latest response wins;
            // module entries with that code are skipped.
            SpfUtil.setValue("work_report_app_name", bItem.getAppName());
        }

        //下载“离线应用”
        if (gBean.type == GridType.OFFLINE_APP.value()) {
            // The download request is made during parsing, once per offline app in every response,
            // passing the app's version and force_update flag.
            OfflineUtil.getInstance().downloadOfflineApp(bItem.getAppCode(), bItem.getDownloadUrl(),
                    bItem.getAppVersion(), bItem.getForceUpdate());
        }
        return gBean;
    }

    /**
     * Group type strings sent by the server; parseWorkBenchData and serverType2ClientType compare
     * them ignoring case.
     */
    public enum ServerGroupType {
        BANNER("banner"),//广告Banner
        OFTEN("often"),//常用
        CARD("card"),//卡券
        GRID("grid")//9宫格
        ;

        private String value = "";

        private ServerGroupType(String value) {
            this.value = value;
        }

        public String value() {
            return this.value;
        }
    }
}
