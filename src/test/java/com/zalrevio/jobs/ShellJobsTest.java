package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.mmkv.MMKV;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.GuideActivity;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.mine.AboutYzsActivity;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;
import com.zalrevio.mobileplatform.mine.activity.MultiLangActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10-14: app shell. */
@RunWith(AppTestRunner.class)
public class ShellJobsTest {

    @Before
    public void reset() {
        MMKV.mmkvWithID("mysoft", MMKV.MULTI_PROCESS_MODE).clearAll();
        LoginUtil.setTipPrivacyPolicy(true);
    }

    @Test
    public void job10_guideFromAboutShowsPagesAndClosesOnGo() {
        LoginJobsTest.loginZhangsan();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class).putExtra("fromAbout", true);
        Activity g = Host.launch(GuideActivity.class, i);
        ViewPager pager = g.findViewById(R.id.poi_fragments_viewpager);
        assertTrue(pager.getAdapter().getCount() > 1);
        g.findViewById(R.id.let_go).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void job13_switchToChineseRestartsIntoMain() {
        LoginJobsTest.loginZhangsan();
        MultiLangUtil.setSelectLang(MultiLangUtil.ENUM_LANGUAGE.ENGLISH);
        SoftBaseActivity m = Host.launch(MultiLangActivity.class, new Intent(RuntimeEnvironment.getApplication(), MultiLangActivity.class));
        RecyclerView rv = m.findViewById(com.zalrevio.common.R.id.recyclerView);
        rv.getChildAt(0).performClick();
        m.getHeadView().getRightTwoLayout().performClick();
        Activity main = Host.follow(m, 5000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("zh", SpfUtil.getValue(MultiLangUtil.LANG, ""));
        assertEquals("中文", main.getResources().getConfiguration().getLocales().get(0).getDisplayLanguage(java.util.Locale.CHINESE));
    }

    @Test
    public void job14_versionCheckDownloadsCheckedApkAndOpensInstaller() {
        LoginJobsTest.loginZhangsan();
        Activity about = Host.launch(AboutYzsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutYzsActivity.class));
        ListView lv = about.findViewById(R.id.listView);
        lv.performItemClick(null, 1, 1);
        Host.idle(3000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.version)).getText().toString().contains("9.9.9"));
        while (shadowOf(about).getNextStartedActivity() != null) { }
        d.findViewById(R.id.btn_right).performClick();
        Host.idle(6000);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertTrue(install + " " + MineJobsTest.toast(), install != null && String.valueOf(install.getType()).contains("package-archive"));
    }
}
