/*
 * Caches the signed-in user's profile in the local database and reads it back. The profile is
 * keyed by lowercase tenant and account codes, by phone, and by product environment.
 * `updateUserInfo` copies the current login values from `SpfUtil` into a new `UserInfo` row on a
 * worker thread. The two select methods query those rows on their own threads and return them,
 * newest first, wrapped with the caller's timestamp. `refreshLogo` runs on the caller's thread and
 * picks the avatar and welcome text for a login screen from one such row.
 */
package com.zalrevio.db;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.MyExtendsKt;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.UserInfo;
import com.zalrevio.mobileplatform.CountryAreaUtil;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ViewUtil;
import com.orm.query.Select;
import com.zhihu.matisse.R;

import java.util.List;
import java.util.Locale;

/**
 * description：数据库用户信息操作类
 */
public class UserInfoUtil {

    /**
     * 插入/更新用户信息 异步接口
     */
    public static void updateUserInfo() {
        // Runs off the main thread and has no completion signal. A failed delete or save is
        // swallowed, so callers cannot tell whether the snapshot was written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tenantId = (String) SpfUtil.getValue("tenant_id", "");
                String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
                String tenantCode = (String) SpfUtil.getValue("tenant_code", "");
                String erpUserCode = (String) SpfUtil.getValue("erp_user_code", "");
                String tenantName = (String) SpfUtil.getValue("name", "");
                String phone = (String) SpfUtil.getValue("phone", "");
                String pageCode = (String) SpfUtil.getValue("page_code", "");
                String avatar = (String) SpfUtil.getValue("avatar", "");
                int productMode = Constants.productMode.value();
                String tenantLogoUrl = (String) SpfUtil.getValue("tenant_logo_url", "");
                UserInfo user = new UserInfo();
                user.tenantId = tenantId;
                user.wzsUserId = wzsUserId;
                user.time = System.currentTimeMillis();
                user.environment = productMode;
                // Both codes are stored lowercased with the default locale. The code-based lookup
                // binds its arguments unchanged, so it matches only when callers pass the
                // lowercased form.
                user.tenantCode = tenantCode.toLowerCase(Locale.getDefault());
                user.erpUserCode = erpUserCode.toLowerCase(Locale.getDefault());
                user.tenantLogoUrl = tenantLogoUrl;
                // A non-empty phone without a recognised area code gets the China code value
                // prepended. An empty phone, or one that already starts with an area code, is
                // stored as read.
                if (!TextUtils.isEmpty(phone) && !CountryAreaUtil.startWithAreaCode(phone)) {
                    user.phone = CountryAreaUtil.CodeEnum.China.value() + phone;
                } else {
                    user.phone = phone;
                }
                user.pageCode = pageCode;
                user.avatar = avatar;
                user.name = tenantName;
                try {
                    // Removing earlier rows for this user and environment makes the save replace
                    // the previous snapshot rather than pile up copies.
                    UserInfo.deleteAll(UserInfo.class, "WZS_USER_ID=? AND ENVIRONMENT=?", wzsUserId, productMode + "");
                    user.save();
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * 用户信息查询回调
     */
    public interface DbUserInfoSelectInterface {
        /**
         * Invoked on the worker thread that ran the query.
         */
        void onResult(QueryResultUserInfo queryResultUserInfo);
    }

    /**
     * 根据公司编号和账号查询
     */
    public static void selectByTenantCodeAndErpUserCode(final String tenantCode, final String erpUserCode, final int environment, final long queryTimestamp, final DbUserInfoSelectInterface dbinterface) {
        // When either code is null or empty by `StringUtils.isNull`, no thread starts and the
        // callback is never invoked, so callers must not wait on it.
        if (!StringUtils.isNull(tenantCode) && !StringUtils.isNull(erpUserCode)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ordering by TIME descending puts the latest saved snapshot at index 0. The
                    // list can be empty when nothing matches.
                    List<UserInfo> results = Select.from(UserInfo.class).where("TENANT_CODE=? AND ERP_USER_CODE=? AND ENVIRONMENT=?", new String[]{tenantCode, erpUserCode, environment + ""}).orderBy("TIME DESC").list();
                    if (dbinterface != null) {
                        QueryResultUserInfo resultUserInfo = new QueryResultUserInfo();
                        // The caller's timestamp is echoed back so it can tell which request this
                        // result answers when several queries overlap.
                        resultUserInfo.queryTimestamp = queryTimestamp;
                        resultUserInfo.results = results;
                        dbinterface.onResult(resultUserInfo);
                    }
                }
            }).start();
        }
    }

    /**
     * 手机号查找
     */
    public static void selectByPhone(final String phone, final int environment, final long queryTimestamp, final DbUserInfoSelectInterface dbinterface) {
        // A null or empty phone starts no query, and the callback never fires.
        if (!StringUtils.isNull(phone)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Matching is exact. Numbers saved by `updateUserInfo` may carry a prepended
                    // area code, so the caller must pass the same form.
                    List<UserInfo> results = Select.from(UserInfo.class).where("PHONE=? AND ENVIRONMENT=?", new String[]{phone, environment + ""}).orderBy("TIME DESC").list();
                    if (dbinterface != null) {
                        QueryResultUserInfo resultUserInfo = new QueryResultUserInfo();
                        resultUserInfo.queryTimestamp = queryTimestamp;
                        resultUserInfo.results = results;
                        dbinterface.onResult(resultUserInfo);
                    }
                }
            }).start();
        }
    }

    /**
     * Pairs a query's rows with the timestamp the caller supplied when it started the query.
     */
    public static class QueryResultUserInfo {
        /**
         * 查询时的时间戳
         */
        public long queryTimestamp;
        /**
         * 查询结果
         */
        public List<UserInfo> results;
    }


    /**
     * Touches views, so it must run on the main thread. A stored avatar URL loads that thumbnail.
     * Otherwise a name yields a round background built from the name's pinyin under the default
     * avatar image. Otherwise the launcher-icon placeholder and the first welcome string are
     * shown.
     */
    public static void refreshLogo(UserInfo userInfo, ImageView imageView, TextView tvLoginWelcom) {
        if (userInfo != null) {
            MyExtendsKt.loge(userInfo.avatar, "");
            MyExtendsKt.loge(SpfUtil.getValue("tenant_id", ""), "");
            if (!StringUtils.isNull(userInfo.avatar)) {
                MyExtendsKt.loge("个人头像", "");
                // The background is cleared so a pinyin drawable left over from an earlier call
                // does not show behind the loaded avatar.
                ViewUtil.setBackground(imageView, null);
                ContactManager.showThumbnail(userInfo.avatar, imageView, R.mipmap.ic_launcher);
                tvLoginWelcom.setText(com.zalrevio.weizhushou.R.string.login_welcome_2);
            } else if (!StringUtils.isNull(userInfo.name)) {
                MyExtendsKt.loge("个人默认头像", "");
                ViewUtil.setBackground(imageView, DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(userInfo.name)));
                imageView.setImageResource(com.zalrevio.weizhushou.R.drawable.avatar_default);
                tvLoginWelcom.setText(com.zalrevio.weizhushou.R.string.login_welcome_2);
            } else {
                ViewUtil.setBackground(imageView, null);
                ContactManager.showThumbnail("", imageView, R.mipmap.ic_launcher);
                tvLoginWelcom.setText(com.zalrevio.weizhushou.R.string.login_welcome_1);
            }
        } else {
            ViewUtil.setBackground(imageView, null);
            ContactManager.showThumbnail("", imageView, R.mipmap.ic_launcher);
            tvLoginWelcom.setText(com.zalrevio.weizhushou.R.string.login_welcome_1);
        }
    }

}
