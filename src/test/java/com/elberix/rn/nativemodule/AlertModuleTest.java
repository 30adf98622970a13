/*
 * Drives the AlertModule and CustomToast modules through the test host and checks the dialogs and
 * toasts they show under Robolectric. Each test calls a module method by name with JSON arguments.
 * It then reads the shown dialog from ShadowDialog, finds its views by resource id, and counts the
 * replies the bridge recorded under names such as "AlertModule.alertOk callback 0". Countdowns and
 * timed picks are moved forward with host.advance, while the audio download is awaited by polling
 * with host.waitFor.
 */
package com.elberix.rn.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.elberix.HostTestBase;
import com.elberix.R;
import com.elberix.TestMedia;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class AlertModuleTest extends HostTestBase {

    /**
     * Returns the dialog shown most recently, which is the one this call opened when it opens one;
     * a call that shows nothing leaves an earlier dialog, or null, here.
     */
    private Dialog alert(String method, Object... args) throws Exception {
        host.call("AlertModule", method, new JSONArray(args));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Counts the earlier isShowing replies first, so get(before) reads this call's reply and not
     * one from an earlier check in the same test. The reply is "showing" while a dialog is up and
     * an empty string otherwise.
     */
    private String showing() throws Exception {
        int before = host.bridge.received("AlertModule.isShowing resolve").size();
        host.call("AlertModule", "isShowing", new JSONArray());
        return (String) host.bridge.received("AlertModule.isShowing resolve").get(before).args.get(0);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Callback names end in the callback index, so "callback 0" and "callback 1" are counted
     * apart, which is how the tests tell the cancel button from the ok button.
     */
    private int calls(String name) {
        return host.bridge.received(name).size();
    }

    @Test
    public void genericDialogsShowTheirTextsAndCallBackOnce() throws Exception {
        // With a leading true the button shows its label as given, without the countdown suffix
        // seen in the countdown test.
        Dialog ok = alert("alertOk", true, "上课啦", "知道了");
        assertEquals("上课啦", text(ok, R.id.msg));
        assertEquals("知道了", text(ok, R.id.btn_ok));
        assertEquals("showing", showing());
        // One press closes the dialog, fires callback 0 exactly once, and makes isShowing report
        // an empty string again.
        ok.findViewById(R.id.btn_ok).performClick();
        assertFalse(ok.isShowing());
        assertEquals(1, calls("AlertModule.alertOk callback 0"));
        assertEquals("", showing());

        assertEquals("提示", text(alert("alertOkWithTitle", true, "提示", "内容", "好"), R.id.title));
        // The number argument picks the picture: 0 gives force_quit_class here, and 3 gives
        // quit_app further down.
        Dialog img = alert("alertOkImg", false, 0, "强制退出", "好");
        assertEquals(R.drawable.force_quit_class, shadowOf(((ImageView) img.findViewById(R.id.pic)).getDrawable()).getCreatedFromResId());

        Dialog two = alert("alertCancelAndOk", true, "退出?", "取消", "确定");
        // Cancel fires callback 0 and nothing on callback 1; the titled variant below shows ok
        // firing callback 1.
        two.findViewById(R.id.btn_cancel).performClick();
        assertEquals(1, calls("AlertModule.alertCancelAndOk callback 0"));
        assertEquals(0, calls("AlertModule.alertCancelAndOk callback 1"));

        Dialog titled = alert("alertCancelAndOkWithTitle", true, "标题", "内容", "取消", "确定");
        titled.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, calls("AlertModule.alertCancelAndOkWithTitle callback 1"));

        Dialog pic = alert("alertCancelAndOkImg", true, 3, "退出应用?", "取消", "确定");
        assertEquals(R.drawable.quit_app, shadowOf(((ImageView) pic.findViewById(R.id.pic)).getDrawable()).getCreatedFromResId());
        // dismissDialog closes the generic dialog currently shown, without any button press.
        host.call("AlertModule", "dismissDialog", new JSONArray());
        assertFalse(pic.isShowing());
    }

    @Test
    public void buttonLabelsCountDownAndStopAtZero() throws Exception {
        // The label "下一题" counts down from 2 seconds. It shows 2 at once and 1 after one second,
        // then stays at 0 after five more seconds instead of going negative.
        Dialog next = alert("alertOk", false, "下一题", "下一题");
        assertEquals("下一题(2秒)", text(next, R.id.btn_ok));
        host.advance(1000);
        assertEquals("下一题(1秒)", text(next, R.id.btn_ok));
        host.advance(5000);
        assertEquals("下一题(0秒)", text(next, R.id.btn_ok));
        // Reaching zero neither closes the dialog nor presses the button, so no callback has
        // fired.
        assertTrue(next.isShowing());
        assertEquals(0, calls("AlertModule.alertOk callback 0"));

        // The countdown length depends on the label: "开始上课" starts at 5 seconds, and "好" gets no
        // countdown at all.
        assertEquals("开始上课(5秒)", text(alert("alertOk", false, "", "开始上课"), R.id.btn_ok));
        assertEquals("好", text(alert("alertOk", false, "", "好"), R.id.btn_ok));
    }

    /**
     * RecyclerView creates its child rows only during layout. The list is therefore measured at
     * exactly 800 pixels wide and at most 600 high, then laid out, before any rows are read.
     */
    private static RecyclerView laidOut(Dialog list) {
        RecyclerView rows = list.findViewById(R.id.recycleview);
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 800, 600);
        return rows;
    }

    @Test
    public void listDialogReportsTheRowPressed() throws Exception {
        // Rows are split from one string on "///", giving three rows here.
        Dialog list = alert("alertRecyclerView", "选择班级", "一班///二班///三班");
        RecyclerView rows = laidOut(list);
        assertEquals(3, rows.getChildCount());
        assertEquals("二班", ((TextView) rows.getChildAt(1).findViewById(R.id.content)).getText().toString());
        rows.getChildAt(1).performClick();
        // Advancing past the ten-second automatic pick shows that a pressed row ends the timer:
        // one callback is recorded, carrying index 1 as a JSON double.
        host.advance(11000);
        assertEquals(List.of(List.of(1.0)), host.bridge.received("AlertModule.alertRecyclerView callback 0").stream().map(r -> r.args).toList());
        assertFalse(list.isShowing());
    }

    @Test
    public void listDialogPicksTheFirstRowAfterTenSecondsOnce() throws Exception {
        Dialog list = alert("alertRecyclerView", "选择班级", "一班///二班");
        RecyclerView rows = laidOut(list);
        // After one second the first row shows 9 seconds left, so the automatic pick comes at ten
        // seconds.
        host.advance(1000);
        assertEquals("9秒后进入", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_timer)).getText().toString());
        // the first row bound again keeps the one countdown
        rows.getAdapter().notifyItemChanged(0);
        laidOut(list);
        // Nine seconds in, the dialog is still up; two more seconds pass the ten-second mark, and
        // exactly one pick of row 0 is recorded as the dialog closes.
        host.advance(8000);
        assertTrue(list.isShowing());
        host.advance(2000);
        assertEquals(List.of(List.of(0.0)), host.bridge.received("AlertModule.alertRecyclerView callback 0").stream().map(r -> r.args).toList());
        assertFalse(list.isShowing());

        // closed by dismissDialog, it picks nothing
        laidOut(alert("alertRecyclerView", "选择班级", "一班///二班"));
        host.advance(1000);
        host.call("AlertModule", "dismissDialog", new JSONArray());
        host.advance(11000);
        // The count stays at the one callback from the first dialog, so the dismissed list fires
        // no pending pick.
        assertEquals(1, calls("AlertModule.alertRecyclerView callback 0"));
    }

    @Test
    public void classDialogsShowAndEachDismissClosesItsOwn() throws Exception {
        Dialog lock = alert("showLock");
        Dialog next = alert("showCtlPg");
        assertEquals("正在准备进入下一题...", text(next, R.id.msg));
        Dialog wifi = alert("showWifiDialog", false, "请打开Wi-Fi", "取消", "设置");
        Dialog call = alert("alertTeacherCall", false, "老师在叫你", "好");
        Dialog score = alert("alertCorrectScore", false, "正在批改", "好");
        Dialog replay = alert("alertReplayVideo", false, "重新播放?", "好");
        Dialog remind = alert("alertTeacherRemind", false, "注意听讲", "好");
        // The arguments fill the summary cells: 10 becomes "10\n共", 8 becomes "8\n已完成", 80 becomes
        // "80%\n正确率", and 5 fills the second count. The exit button counts down from 20 seconds.
        Dialog over = alert("alertClassIsOver", 10, 8, 80, 5, 4, 80);
        assertEquals("10\n共", text(over, R.id.question_num));
        assertEquals("8\n已完成", text(over, R.id.done_num));
        assertEquals("80%\n正确率", text(over, R.id.accuracy));
        assertEquals("5\n共", text(over, R.id.question_num_1));
        assertEquals("退出课堂(20秒)", text(over, R.id.btn_ok));
        Dialog free = alert("alertFreeClassIsOver", 6, 3, 50);
        assertEquals("50%\n正确率", text(free, R.id.free_accuracy));
        Dialog homework = alert("showHwUpdated", false, "作业已更新", "好");

        // The two arrays are parallel: the dismiss method at index i must close the dialog at
        // index i, so reordering one array without the other breaks the check.
        String[] dismiss = {"dismissLock", "dismissCtlPg", "dismissWifiDialog", "dismissTeacherCall", "dismissCorrectScore",
                "dismissReplayVideo", "dismissTeacherRemind", "dismissClassIsOver", "dismissFreeClassIsOver", "dismissHwUpdated"};
        Dialog[] dialogs = {lock, next, wifi, call, score, replay, remind, over, free, homework};
        for (int i = 0; i < dismiss.length; i++) {
            assertTrue(dialogs[i].isShowing());
            // isShowing still reports a dialog before every dismissal, because the dialogs after
            // index i are still open.
            assertEquals("showing", showing());
            host.call("AlertModule", dismiss[i], new JSONArray());
            assertFalse(dismiss[i], dialogs[i].isShowing());
        }
        assertEquals("", showing());
    }

    @Test
    public void teacherRemindAudioDownloadsAndPlaysOnATap() throws Exception {
        // A 1500 ms clip (12000 data bytes) is written into the served folder, so the module
        // downloads it over HTTP.
        TestMedia.wav(new File(served.getRoot(), "remind.wav"), 1500);
        Dialog dialog = alert("alertTeacherRemindAudio", false, "听老师说", server.url("remind.wav"), "2\"", "好");
        assertEquals("2\"", text(dialog, R.id.play_time));
        // The download runs in the background, so the test polls up to 300 times at 10 ms while
        // the loading spinner is visible.
        for (int i = 0; i < 300 && dialog.findViewById(R.id.pb_loading).getVisibility() == View.VISIBLE; i++) host.waitFor(10);
        // Tapping the bubble starts playback and swaps the still image for the animation.
        dialog.findViewById(R.id.play_bubble).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.play_anim).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.play_img).getVisibility());
        host.advance(2000);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.play_img).getVisibility());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, calls("AlertModule.alertTeacherRemindAudio callback 0"));
    }

    @Test
    public void aFailedAudioDownloadShowsTheToast() throws Exception {
        // No file of that name is served, so the download fails, and the module reports it with a
        // toast that is polled for up to three seconds.
        alert("alertTeacherRemindAudio", false, "听老师说", server.url("missing.wav"), "2\"", "好");
        for (int i = 0; i < 300 && !"获取语音失败，稍后重试".equals(ShadowToast.getTextOfLatestToast()); i++) host.waitFor(10);
        assertEquals("获取语音失败，稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutACurrentActivityNothingShows() throws Exception {
        // After onHostDestroy there is no current activity, so neither a generic dialog nor a
        // class dialog is created, and isShowing reports an empty string.
        host.context.onHostDestroy();
        host.call("AlertModule", "alertOk", new JSONArray(new Object[]{true, "上课啦", "知道了"}));
        host.call("AlertModule", "showLock", new JSONArray());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals("", showing());
    }

    @Test
    public void toastsShowAtThePlaceAsked() throws Exception {
        // The boolean chooses the duration: true gives a short toast here, and false gives a long
        // one below.
        host.call("CustomToast", "showCenter", new JSONArray(new Object[]{"居中", true}));
        Toast center = ShadowToast.getLatestToast();
        assertEquals("居中", ((TextView) center.getView()).getText().toString());
        assertEquals(Gravity.CENTER, center.getGravity());
        assertEquals(Toast.LENGTH_SHORT, center.getDuration());

        host.call("CustomToast", "showBottom", new JSONArray(new Object[]{"底部", false}));
        Toast bottom = ShadowToast.getLatestToast();
        assertEquals("底部", ((TextView) bottom.getView()).getText().toString());
        assertEquals(Gravity.BOTTOM, bottom.getGravity());
        // The bottom toast is offset 100 pixels from the bottom edge.
        assertEquals(100, bottom.getYOffset());
        assertEquals(Toast.LENGTH_LONG, bottom.getDuration());

        int shown = ShadowToast.shownToastCount();
        // showError shows no toast at all, since the count of shown toasts is unchanged.
        host.call("CustomToast", "showError", new JSONArray(new Object[]{"错误"}));
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
