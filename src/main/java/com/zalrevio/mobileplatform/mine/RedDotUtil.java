/*
 * Decides whether red badge dots show for account protection, a new version, an HMS check and a
 * feedback entry, and combines them for the main screen. Account protection and the feedback click
 * are read from SpfUtil, and a GrayUtil key can hide the feedback entry. Three show flags are held
 * in memory on a lazily created singleton. setClickTuCao stores the click, and notifyUIChange
 * signals ContentUrl.MINE_RED_DOT_CHANGED so that observers can refresh.
 */
package com.zalrevio.mobileplatform.mine;

import android.content.Context;
import android.text.TextUtils;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.ThirdPartyServicesUtil;
import com.zalrevio.util.ContentUrl;

public class RedDotUtil {

    private RedDotUtil() {
    }

    private static RedDotUtil instance;

    /**
     * These flags live only in this instance and are never written to SpfUtil, so they return to
     * these defaults whenever the singleton is created again.
     */
    private boolean isBaseOnProtectFlag = true;
    private boolean isHaveNewVersion = false;
    private boolean isBaseOnNewVersionFlag = true;
    private boolean isBaseOnHMSFlag = true;

    public static RedDotUtil getInstance() {
        // Locking on the class for every call keeps creation to a single instance across threads.
        synchronized (RedDotUtil.class) {
            if (instance == null) {
                instance = new RedDotUtil();
            }
            return instance;
        }
    }

    public boolean isBaseOnProtectFlag() {
        return isBaseOnProtectFlag;
    }

    public void setBaseOnProtectFlag(boolean baseOnProtectFlag) {
        isBaseOnProtectFlag = baseOnProtectFlag;
    }

    public boolean isOpenAccountProtect() {
        boolean isProtect = (boolean) SpfUtil.getValue("protected", false);
        String phone = (String) SpfUtil.getValue("phone", "");
        // Protection counts as on only when the stored flag is true and a phone number is stored.
        if (!isProtect || TextUtils.isEmpty(phone)) {
            return false;
        }
        return true;
    }

    public boolean isShowOpenProtectDot() {
        // Once protection is on the dot never shows; otherwise the in-memory flag decides.
        if (isOpenAccountProtect()) {
            return false;
        } else {
            return isBaseOnProtectFlag();
        }
    }

    public boolean isShowHMSDot() {
        // The dot can show only when the first check passes and the second fails; after that the
        // flag decides.
        if (!ThirdPartyServicesUtil.isHwEM8Later()) {
            return false;
        } else if (ThirdPartyServicesUtil.isHMS253Later()) {
            return false;
        }
        return isBaseOnHMSFlag();
    }

    public boolean isBaseOnHMSFlag() {
        return isBaseOnHMSFlag;
    }

    public void setBaseOnHMSFlag(boolean baseOnHMSFlag) {
        isBaseOnHMSFlag = baseOnHMSFlag;
    }

    public boolean isMainActivityNeedShowRedDot() {
        // Any one of the four dots is enough to badge the main screen.
        if (isShowOpenProtectDot() || isNeedShowNewVersionDot() || isShowHMSDot()
            || isShowTuCaoDot()) {
            return true;
        }
        return false;
    }

    public boolean isHaveNewVersion() {
        return isHaveNewVersion;
    }

    public void setHaveNewVersion(boolean haveNewVersion) {
        isHaveNewVersion = haveNewVersion;
    }

    public boolean isNeedShowNewVersionDot() {
        if (!isHaveNewVersion()) {
            return false;
        }
        return isBaseOnNewVersionFlag();
    }

    public boolean isBaseOnNewVersionFlag() {
        return isBaseOnNewVersionFlag;
    }

    public void setBaseOnNewVersionFlag(boolean baseOnNewVersionFlag) {
        isBaseOnNewVersionFlag = baseOnNewVersionFlag;
    }

    public boolean isShowTuCaoDot() {
        boolean isTuCaoClicked = (boolean) SpfUtil.getValue("click_tu_cao", false);
        boolean isHideTuCao = GrayUtil.hasGray("HIDE-TUCAO");
        // The dot shows until the feedback entry is clicked, and never while the gray key hides
        // the entry.
        return !isTuCaoClicked && !isHideTuCao;
    }

    public void setClickTuCao(boolean clickTuCao) {
        boolean isHideTuCao = GrayUtil.hasGray("HIDE-TUCAO");
        // While the entry is hidden, the click is neither stored nor broadcast.
        if (isHideTuCao) {
            return;
        }
        SpfUtil.setValue("click_tu_cao", clickTuCao);
        notifyUIChange();
    }

    public void notifyUIChange() {
        Context context = MySoftDataManager.getInstance().getContext();
        // Without a context, no notification is sent.
        if (context == null) {
            return;
        }
        context.getContentResolver().notifyChange(ContentUrl.MINE_RED_DOT_CHANGED, null);
    }
}
