/*
 * UI tests of the report feature, run through Robolectric: the received and sent lists, the time
 * filter, writing a report, and reading, paging and deleting one. Methods run in name order, and
 * all of them use the same backend data. job33 expects the sent report that job35 later deletes,
 * and job34 adds a report that the later lists also hold. openReports reaches the list from a
 * workbench card, page returns the RecyclerView of the pager's current tab, and root gives a
 * window's decor view for text searches.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.iflytek.cloud.SpeechRecognizer;
import com.photoselector.ui.PhotoSelectorActivity;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.contact.activity.ChooseUserActivity;
import com.zalrevio.mobileplatform.report.activity.ReportDetailActivity;
import com.zalrevio.mobileplatform.report.activity.WriteReportActivity;
import com.zalrevio.mobileplatform.report.adapter.ReportListAdapterNew;
import com.zalrevio.mobileplatform.report.entity.ReportBean;
import com.zalrevio.mobileplatform.report.activity.ReportFilterActivity;
import com.zalrevio.mobileplatform.report.activity.ReportFilterResultActivity;
import com.zalrevio.mobileplatform.report.activity.ReportListActivity;
import com.zalrevio.mobileplatform.workbench.entity.CardBean;
import com.zalrevio.mobileplatform.workbench.util.WorkbenchJumpUtils;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.apache.cordova.YzsCamera.FileUploadUtil;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Jobs 33-35: report lists and filter, write a report, read / page / delete a report. */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportJobsTest {

    /** Opens the report list the way the workbench card of app 20007 does. */
    static ReportListActivity openReports(String user) {
        // Logs in, then hands a card that carries only app code 20007 to the workbench jump;
        // Host.follow waits up to 5000 ms for the activity it starts.
        MainActivity main = LoggedIn.as(user);
        CardBean card = new CardBean();
        card.appCode = "20007";
        WorkbenchJumpUtils.INSTANCE.cardJumpPage(main, card);
        Activity a = Host.follow(main, 5000);
        assertTrue(String.valueOf(a), a instanceof ReportListActivity);
        // Gives the first list load 3000 ms.
        Views.settle(3000);
        return (ReportListActivity) a;
    }

    /** The list of the pager's current page. */
    static RecyclerView page(Activity a) {
        ViewPager pager = a.findViewById(R.id.pager);
        // The adapter must be a FragmentPagerAdapter; the fragment's view is read directly, and
        // the list id comes from the common module's resources.
        Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return f.getView().findViewById(com.zalrevio.common.R.id.recyclerView);
    }

    static View root(Activity a) {
        // The whole decor view is returned, so text searches also reach the title bar and the tab
        // labels.
        return a.getWindow().getDecorView();
    }

    /** Job 33: received list shows a colleague's report; the time filter narrows it. */
    @Test
    public void job33_listsAndFilter() throws Exception {
        ReportListActivity list = openReports("zhangsan");
        // The colleague's report must be a row on the received tab, which is shown first.
        Views.clickRow(page(list), "完成登录模块联调；修复两个崩溃问题。");
        Host.save(list, "job33-received");
        // Switches to the sent tab by its label, where the user's own report must be listed.
        Views.click(root(list), list.getString(R.string.wr_work_send));
        Views.settle(2000);
        Views.clickRow(page(list), "整理需求文档；评审工作汇报改版方案。");

        list.findViewById(R.id.filter).performClick();
        Activity filter = Host.follow(list, 5000);
        assertTrue(filter instanceof ReportFilterActivity);
        // With only a start time picked, confirming must be refused with the first time-error tip.
        filter.findViewById(R.id.startTimeLayout).performClick();
        Views.clickInDialog("确定");
        filter.findViewById(R.id.confirm).performClick();
        assertEquals(filter.getString(R.string.wr_filter_time_error_tip1), Views.toast());
        // Once an end time is picked with the dialog's default, confirming opens the result page.
        filter.findViewById(R.id.endTimeLayout).performClick();
        Views.clickInDialog("确定");
        filter.findViewById(R.id.confirm).performClick();
        Activity result = Host.follow(filter, 5000);
        assertTrue(String.valueOf(result), result instanceof ReportFilterResultActivity);
        Views.settle(3000);
        Host.save(result, "job33-filter-today");
        // assertNull means the colleague's report text appears nowhere in the filtered result.
        assertNull(Views.text(root(result), "完成登录模块联调；修复两个崩溃问题。"));
    }

    /** Job 34: a report with text, a photo (uploaded to the object store) and a department as recipient is saved and listed. */
    @Test
    public void job34_writeReport() throws Exception {
        ReportListActivity list = openReports("zhangsan");
        list.findViewById(R.id.layout_right_two).performClick();
        Activity write = Host.follow(list, 5000);
        assertTrue(String.valueOf(write), write instanceof WriteReportActivity);
        // Committing with no content must show the empty-content toast and not leave the page.
        write.findViewById(R.id.commit).performClick();
        assertEquals(write.getString(R.string.wr_write_content_empty_tip), Views.toast());
        // the text is spoken: hold the microphone, let go, and the recogniser's text stands at the cursor
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechRecognizer.setStubText("完成汇报图片上传联调");
        Views.holdAndRelease(write.findViewById(R.id.tv_mic));
        Host.idle(1500);
        // Clears the stub text once recognition has had 1500 ms.
        SpeechRecognizer.setStubText(null);
        assertEquals("完成汇报图片上传联调", ((EditText) write.findViewById(R.id.contentView)).getText().toString());

        // a photo shot from the picker's camera cell
        write.findViewById(R.id.toSelectImg).performClick();
        // Captures the picker intent, so it can be launched by hand and its result matched back to
        // the write page.
        Intent pick = shadowOf(write).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        // Media permissions and a fresh file provider are set up first, because the camera shot is
        // saved through that provider.
        MediaPluginJobsTest.freshFileProvider();
        Activity selector = Host.launch(PhotoSelectorActivity.class, pick);
        Views.settle(500);
        // The first cell of the first RecyclerView is the camera cell; the shot that follows
        // becomes the one selected photo.
        Views.all(selector.getWindow().getDecorView(), RecyclerView.class).get(0).getChildAt(0).performClick();
        MediaPluginJobsTest.shoot(selector);
        // The done button's label counts 1 of 10 selected, so it must read exactly "完成(1/10)".
        Views.click(selector.getWindow().getDecorView(), "完成(1/10)");
        // Hands the selector's result back to the write page under the same request intent.
        shadowOf(write).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

        // recipients: the add tile opens the shared picker, where a department is chosen
        RecyclerView targets = write.findViewById(R.id.rv_target);
        // The last child of the recipient list is the add tile.
        targets.getChildAt(targets.getChildCount() - 1).performClick();
        Intent choose = shadowOf(write).getNextStartedActivity();
        Activity chooser = Host.launch(ChooseUserActivity.class, choose);
        Activity explorer = ContactJobsTest.pickInOrg(chooser, "研发部");
        explorer.findViewById(R.id.choosePerConfirm).performClick();
        // Returns OK with no data; the recipient row is then checked for 研发部 on screen.
        shadowOf(write).receiveResult(choose, Activity.RESULT_OK, null);
        Views.settle(500);
        assertNotNull(Views.text(root(write), "研发部"));

        // Allows 4000 ms for the photo upload and the save, then confirms the success dialog's
        // right button; the page must finish.
        write.findViewById(R.id.commit).performClick();
        Views.settle(4000);
        Views.clickInDialog(write.getString(R.string.wr_write_success_right_label));
        assertTrue(write.isFinishing());

        // Opens a new list from the old list's context, so the new report is loaded fresh.
        ReportListActivity again = Host.launch(ReportListActivity.class, new Intent(list, ReportListActivity.class));
        Views.settle(2000);
        Views.click(root(again), again.getString(R.string.wr_work_send));
        Views.settle(2000);
        Views.clickRow(page(again), "完成汇报图片上传联调");
        ReportBean saved = null;
        // Searches the adapter data for the report by content; if several match, the last one is
        // kept.
        for (Object o : ((ReportListAdapterNew) page(again).getAdapter()).getData())
            if ("完成汇报图片上传联调".equals(((ReportBean) o).content)) saved = (ReportBean) o;
        assertNotNull(saved);
        // The stored image address must start with the remote URL built for an empty key, that is
        // the object store's base.
        assertTrue(saved.images, saved.images.startsWith(FileUploadUtil.getRemoteUrl("")));
        // Fetching that address must return at least one byte.
        assertTrue(MediaPluginJobsTest.get(saved.images).length > 0);
    }

    /** Job 35: the detail of a sent report pages to the end, then the report is deleted. */
    @Test
    public void job35_detailPageDelete() throws Exception {
        ReportListActivity list = openReports("zhangsan");
        Views.click(root(list), list.getString(R.string.wr_work_send));
        Views.settle(2000);
        // The row is clicked on its clickLayout child, which opens the detail.
        Views.clickRow(page(list), "整理需求文档；评审工作汇报改版方案。", R.id.clickLayout);
        Activity detail = Host.follow(list, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ReportDetailActivity);
        Views.settle(1000);
        Host.save(detail, "job35-detail");
        // On the last report, "next" shows the already-at-end tip, which is clicked; the dialog is
        // then dismissed by hand.
        detail.findViewById(R.id.nextLayout).performClick();
        Views.settle(2000);
        Views.clickInDialog(detail.getString(R.string.wr_next_already_tip));
        ShadowDialog.getLatestDialog().dismiss();

        detail.findViewById(R.id.layout_right_two).performClick();
        // The more menu is a PopupWindow, taken as the latest one the application shadow saw.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.delete).performClick();
        Views.clickInDialog(detail.getString(R.string.wr_confirm));
        Views.settle(2000);
        // The detail must finish after deletion is confirmed.
        assertTrue(detail.isFinishing());
        // The list page left behind must no longer show the deleted report's text.
        assertNull(Views.text(page(list), "整理需求文档；评审工作汇报改版方案。"));
    }
}
