/*
 * Defines fixed content URIs, one per named event type, all under the app's own package authority.
 */
package com.zalrevio.util;

import android.net.Uri;

import com.zalrevio.mobileplatform.MySoftDataManager;

public class ContentUrl {

    /**
     * These fields are built during class initialization. The data manager must therefore already
     * hold a context the first time ContentUrl is used, because URI reads the package name from
     * it.
     */
    public final static Uri ADDRESSBOOK_RECENTLY_LIST_CHANGED_URI = URI("recently");
    public final static Uri ADDRESSBOOK_COLLECT__LIST_CHANGED = URI("collect");
    public final static Uri SYSTEM_CONTACT__LIST_CHANGED = URI("system_contact");
    public final static Uri BUSSINESS_STATUS_CHANGED = URI("bussiness_status_changed");
    public final static Uri BUSSINESS_PROCESS_REMOVED = URI("bussiness_process_removed");
    public final static Uri BADGE_CHANGED = URI("badge_changed");
    public final static Uri PUSH_CHANGED = URI("push_changed");
    public final static Uri MINE_RED_DOT_CHANGED = URI("mine_red_dot");
    public final static Uri QUICK_ENTRY_DATA_CHANGED = URI("quick_entry_data_change");
    public final static Uri MAIN_PAGE_LOCATION_CHANGE = URI("main_page_location_change");
    public final static Uri IM_USER_INFO_CHANGE = URI("im_user_info_change");
    public final static Uri REFRESH_WEBVIEW = URI("refresh_webview");
    public final static Uri SHAKE_ENVENT_HAPPEN = URI("shake_envent_HAPPEN");
    public final static Uri CHOOSE_PER_CHANGE = URI("choose_per_change");

    public static Uri URI(String type) {
        String packageName = MySoftDataManager.getInstance().getContext().getPackageName();
        String baseUri = "content://" + packageName + "/";
        Uri uri = Uri.parse(baseUri + type);
        return uri;
    }

}
