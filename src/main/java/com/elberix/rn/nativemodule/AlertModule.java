/*
 * Shows modal dialogs for React Native JavaScript on the current activity. Each bridge method
 * builds a CommonDialog, and its constructor inflates a layout, sizes the window and calls show(),
 * so creating one displays it. Button taps dismiss the dialog and then invoke the JavaScript
 * Callback that was passed in. Those callbacks take no arguments, except in the list dialog, which
 * reports a row index. Named dialogs are kept in fields so their show method can close the
 * previous instance first and isShowing can report whether any is open. Some buttons count seconds
 * down in their label through a per-dialog Handler, and the list adapter runs its own countdown
 * that picks the first row.
 */
package com.elberix.rn.nativemodule;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elberix.R;
import com.elberix.player.AudioPlayerUtil;
import com.elberix.utils.ScreenUtils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Each CommonDialog field holds the latest instance of one kind of dialog. The show method for
 * that kind replaces the instance, and its dismiss method closes it, so every kind is closed
 * independently of the others.
 */
public class AlertModule extends ReactContextBaseJavaModule {
    /**
     * Shared by the seven generic alert methods. Each one overwrites this field without closing
     * what it held, so dismissDialog and isShowing reach only the most recently created generic
     * alert.
     */
    private CommonDialog dialog;

    /**
     * Resolved by isShowing when any tracked dialog is open. The closed case resolves an empty
     * string, which is falsy in JavaScript while this value is not.
     */
    private static final String DIALOG_SHOWING = "showing";
    private CommonDialog lockDialog;
    private CommonDialog correctScoreDialog;
    private CommonDialog openWifiDialog;
    private CommonDialog teacherCallDialog;
    private CommonDialog replayVideoDialog;
    private CommonDialog teacherRemindDialog;
    private CommonDialog teacherCtlPgDialog;
    private CommonDialog classIsOverDialog;
    private CommonDialog freeClassIsOverDialog;
    private CommonDialog teacherUpdateHwDialog;

    /**
     * Player of the latest audio reminder dialog. Building a new audio dialog stops the player
     * held here before replacing it, so only one player is referenced at a time.
     */
    private AudioPlayerUtil mAudioPlayer;

    public AlertModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up under this name through NativeModules, so every caller
        // depends on the exact string.
        return "AlertModule";
    }

    /**
     * Resolves DIALOG_SHOWING if any of the eleven dialog fields holds a dialog that is still
     * showing, and an empty string otherwise; null fields count as closed. The nested ifs form one
     * AND of "null or not showing" across all eleven fields, and the first failing test falls
     * through to the final resolve. Example: with only lockDialog open, the second test fails and
     * the promise gets "showing".
     */
    @ReactMethod
    public void isShowing(Promise promise) {
        /**
         * 获取对话框显示状态
         */
        if (dialog == null || !dialog.isShowing()) {
            if (lockDialog == null || !lockDialog.isShowing()) {
                if (openWifiDialog == null || !openWifiDialog.isShowing()) {
                    if (teacherCallDialog == null || !teacherCallDialog.isShowing()) {
                        if (correctScoreDialog == null || !correctScoreDialog.isShowing()) {
                            if (replayVideoDialog == null || !replayVideoDialog.isShowing()) {
                                if (teacherRemindDialog == null || !teacherRemindDialog.isShowing()) {
                                    if (teacherCtlPgDialog == null || !teacherCtlPgDialog.isShowing()) {
                                        if (classIsOverDialog == null || !classIsOverDialog.isShowing()) {
                                            if (freeClassIsOverDialog == null || !freeClassIsOverDialog.isShowing()) {
                                                if (teacherUpdateHwDialog == null || !teacherUpdateHwDialog.isShowing()) {
                                                    // Reached only when every field passed its test. The
                                                    // return keeps the promise from being resolved a
                                                    // second time below.
                                                    promise.resolve("");
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        promise.resolve(DIALOG_SHOWING);
    }

    /**
     * 提示弹窗，有文字和一个按钮
     */
    @ReactMethod
    public void alertOk(boolean cancelable, String message, String btnTxt, Callback ok) {
        // With no foreground activity there is nothing to attach a window to. The call then does
        // nothing, and ok is never invoked.
        if (getCurrentActivity() == null) return;

        // The constructor shows the dialog itself, so no separate show call follows.
        dialog = new CommonDialog(getCurrentActivity(), message, btnTxt, ok, cancelable);
    }

    /**
     * 有标题的提示弹窗，文字和一个按钮
     */
    @ReactMethod
    public void alertOkWithTitle(boolean cancelable, String title, String message, String btnTxt, Callback ok) {
        if (getCurrentActivity() == null) {
            return;
        }
        // The extra leading title string selects the constructor that inflates the titled
        // single-button layout.
        dialog = new CommonDialog(getCurrentActivity(), title, message, btnTxt, ok, cancelable);
    }

    /**
     * 提示图片弹窗，有图片和一个按钮
     */
    @ReactMethod
    public void alertOkImg(boolean cancelable, int picType, String message, String btnTxt, Callback ok) {
        if (getCurrentActivity() == null) return;

        // The trailing int selects the picture overload. picType 0 sets one fixed image, and any
        // other value leaves the image defined by the layout.
        dialog = new CommonDialog(getCurrentActivity(), message, btnTxt, ok, cancelable, picType);
    }

    /**
     * 提示弹窗，有文字和两个按钮
     */
    @ReactMethod
    public void alertCancelAndOk(boolean cancelable, String message, String cancelBtnTxt, String okBtnTxt, Callback cancel, Callback ok) {
        if (getCurrentActivity() == null) return;

        // cancel runs after the left button closes the dialog, and ok after the right one. When
        // cancelable is true, closing with back or an outside touch invokes neither callback,
        // since no cancel listener is set.
        dialog = new CommonDialog(getCurrentActivity(), message, cancelBtnTxt, okBtnTxt, cancel, ok, cancelable);
    }

    /**
     * 有标题的两按钮提示弹窗
     */
    @ReactMethod
    public void alertCancelAndOkWithTitle(boolean cancelable, String title, String message, String cancelBtnTxt, String okBtnTxt, Callback cancel, Callback ok) {
        if (getCurrentActivity() == null) return;

        // Same two-button behaviour as alertCancelAndOk, but with a title line above the message.
        dialog = new CommonDialog(getCurrentActivity(), title, message, cancelBtnTxt, okBtnTxt, cancel, ok, cancelable);
    }

    /**
     * 提示图片弹窗，有图片和两个按钮
     */
    @ReactMethod
    public void alertCancelAndOkImg(boolean cancelable, int picType, String message, String cancelBtnTxt, String okBtnTxt, Callback cancel, Callback ok) {
        if (getCurrentActivity() == null) return;

        // The two-button picture layout maps picType 0 to 3 to four images; other values keep the
        // layout's image.
        dialog = new CommonDialog(getCurrentActivity(), message, cancelBtnTxt, okBtnTxt, cancel, ok, cancelable, picType);
    }

    /**
     * 提示弹窗，有标题和可滚动列表
     */
    @ReactMethod
    public void alertRecyclerView(String message, String itemsString, Callback click) {
        if (getCurrentActivity() == null) return;

        // split takes a regular expression, but "///" has no special characters, so it splits on
        // the literal separator, and trailing empty pieces are dropped. Example: "Math///Art"
        // gives two rows, while an empty string gives one empty row.
        String[] items = itemsString.split("///");
        // The list dialog ignores back and outside touches. Only a row tap or the adapter's
        // countdown closes it.
        dialog = new CommonDialog(getCurrentActivity(), message, Arrays.asList(items), click);
    }

    @ReactMethod
    public void dismissDialog() {
        // The null check covers calls made before any generic alert was created. Calling dismiss
        // on an already closed dialog is harmless.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 锁屏弹窗
     */
    @ReactMethod
    public void showLock() {
        if (getCurrentActivity() == null) return;
        /**
         * 显示锁屏
         */
        dismissLock();
        // The earlier lock dialog was closed just above, so at most one lock screen is shown. The
        // new one ignores back and outside touches and stays until dismissLock.
        lockDialog = new CommonDialog(getCurrentActivity());
    }

    /**
     * 停止显示锁屏
     */
    @ReactMethod
    public void dismissLock() {
        /**
         * 取消显示锁屏
         */
        if (lockDialog != null) {
            lockDialog.dismiss();
        }
    }

    /**
     * 学生进行下一题弹窗
     */
    @ReactMethod
    public void showCtlPg(Callback callback) {
        if (getCurrentActivity() == null) return;
        /**
         * 教师控制学生进入下一页
         */
        dismissCtlPg();
        // The fixed label "下一题" is one of the labels the single-button initView turns into a
        // countdown, here of two seconds. The label runs from "下一题(2秒)" to "下一题(0秒)" and then
        // stops; callback still waits for a tap, and the dialog cannot be cancelled.
        teacherCtlPgDialog = new CommonDialog(getCurrentActivity(), "正在准备进入下一题...", "下一题", callback, false);
    }

    /**
     * 停止学生进行下一题弹窗
     */
    @ReactMethod
    public void dismissCtlPg() {
        /**
         * 教师控制学生进入下一页
         */
        if (teacherCtlPgDialog != null) {
            teacherCtlPgDialog.dismiss();
        }
    }

    /**
     * 显示打开wifi提示弹窗
     */
    @ReactMethod
    public void showWifiDialog(boolean cancelable, String message, String cancelBtnTxt, String okBtnTxt, Callback cancel, Callback ok) {
        if (getCurrentActivity() == null) return;

        dismissWifiDialog();
        // The previous wifi prompt was closed by the line above, so two never stack. Its buttons
        // follow the plain two-button rules.
        openWifiDialog = new CommonDialog(getCurrentActivity(), message, cancelBtnTxt, okBtnTxt, cancel, ok, cancelable);
    }

    /**
     * 停止显示打开wifi提示弹窗
     */
    @ReactMethod
    public void dismissWifiDialog() {
        /**
         * 取消打开wifi提示弹窗
         */
        if (openWifiDialog != null) {
            openWifiDialog.dismiss();
        }
    }

    /**
     * 教师邀请弹窗
     */
    @ReactMethod
    public void alertTeacherCall(boolean cancelable, String message, String btnTxt, Callback ok) {
        if (getCurrentActivity() == null) return;
        /**
         * 显示教师邀请弹窗
         */
        dismissTeacherCall();
        // Uses the same single-button layout as alertOk, but keeps the dialog in its own field so
        // dismissTeacherCall closes it independently of the generic dialog.
        teacherCallDialog = new CommonDialog(getCurrentActivity(), message, btnTxt, ok, cancelable);
    }

    /**
     * 停止显示教师邀请弹窗
     */
    @ReactMethod
    public void dismissTeacherCall() {
        /**
         * 取消显示教师邀请弹窗
         */
        if (teacherCallDialog != null) {
            teacherCallDialog.dismiss();
        }
    }

    /**
     * 正在批改弹窗
     */
    @ReactMethod
    public void alertCorrectScore(boolean cancelable, String message, String btnTxt, Callback ok) {
        if (getCurrentActivity() == null) return;

        dismissCorrectScore();
        // The trailing true selects the overload that inflates the correct-score layout, with a
        // scrollable message.
        correctScoreDialog = new CommonDialog(getCurrentActivity(), message, btnTxt, ok, cancelable, true);
    }

    /**
     * 停止显示正在批改弹窗
     */
    @ReactMethod
    public void dismissCorrectScore() {
        /**
         * 取消正在批改弹窗
         */
        if (correctScoreDialog != null) {
            correctScoreDialog.dismiss();
        }
    }

    /**
     * 回放视频弹窗
     */
    @ReactMethod
    public void alertReplayVideo(boolean cancelable, String message, String btnTxt, Callback ok) {
        if (getCurrentActivity() == null) return;
        /**
         * 显示回放视频弹窗
         */
        dismissReplayVideo();
        // Single-button layout; a countdown appears only if btnTxt is one of the labels listed in
        // initView.
        replayVideoDialog = new CommonDialog(getCurrentActivity(), message, btnTxt, ok, cancelable);
    }

    /**
     * 停止显示回放视频弹窗
     */
    @ReactMethod
    public void dismissReplayVideo() {
        /**
         * 取消回放视频弹窗
         */
        if (replayVideoDialog != null) {
            replayVideoDialog.dismiss();
        }
    }

    /**
     * 教师提醒文本弹窗
     */
    @ReactMethod
    public void alertTeacherRemind(boolean cancelable, String message, String btnTxt, Callback ok) {
        if (getCurrentActivity() == null) return;
        /**
         * 老师提醒弹窗
         */
        dismissTeacherRemind();
        // Shares teacherRemindDialog with the audio variant below, so a text reminder closes a
        // pending audio reminder and the reverse.
        teacherRemindDialog = new CommonDialog(getCurrentActivity(), message, btnTxt, ok, cancelable);
    }

    /**
     * 教师提醒音频弹窗
     */
    @ReactMethod
    public void alertTeacherRemindAudio(boolean cancelable, String message, String audioPath, String playTime, String btnTxt, Callback ok) {
        if (getCurrentActivity() == null) return;
        /**
         * 老师提醒弹窗
         */
        dismissTeacherRemind();
        // audioPath goes to the audio player, and playTime is shown as plain text beside the play
        // bubble.
        teacherRemindDialog = new CommonDialog(getCurrentActivity(), message, btnTxt, ok, cancelable, audioPath, playTime);
    }

    /**
     * 停止显示教师提醒弹窗
     */
    @ReactMethod
    public void dismissTeacherRemind() {
        /**
         * 停止老师提醒
         */
        if (teacherRemindDialog != null) {
            teacherRemindDialog.dismiss();
        }
    }

    /**
     * 课程结束弹窗
     */
    @ReactMethod
    public void alertClassIsOver(int RExerciseNum, int RCorrectNum, int RCorrectRate, int EExerciseNum, int ECorrectNum, int ECorrectRate, Callback ok) {
        if (getCurrentActivity() == null) return;

        dismissClassIsOver();
        // The R values fill the first block of figures and the E values the second. Each rate gets
        // a percent sign appended, so 85 appears as "85%".
        classIsOverDialog = new CommonDialog(getCurrentActivity(), RExerciseNum, RCorrectNum, RCorrectRate, EExerciseNum, ECorrectNum, ECorrectRate, ok);
    }

    /**
     * 练习结束弹窗
     */
    @ReactMethod
    public void alertFreeClassIsOver(int ERexerciseNum, int ECorrectNum, int ECorrectRate, Callback ok) {
        if (getCurrentActivity() == null) return;
        /**
         * 自由作答课程结束
         */
        dismissFreeClassIsOver();
        // Fills a single block of figures instead of two. Its exit button carries the same
        // 20-second label countdown as the full end-of-class dialog.
        freeClassIsOverDialog = new CommonDialog(getCurrentActivity(), ERexerciseNum, ECorrectNum, ECorrectRate, ok);
    }

    /**
     * 停止显示课程结束弹窗
     */
    @ReactMethod
    public void dismissClassIsOver() {
        if (classIsOverDialog != null) {
            // Clicking the dialog's own exit button also clears its countdown. Closing it here
            // does not, but the countdown only relabels the button.
            classIsOverDialog.dismiss();
        }
    }

    /**
     * 停止显示练习结束弹窗
     */
    @ReactMethod
    public void dismissFreeClassIsOver() {
        if (freeClassIsOverDialog != null) {
            freeClassIsOverDialog.dismiss();
        }
    }

    /**
     * 作业更新弹窗
     */
    @ReactMethod
    public void showHwUpdated(boolean cancelable, String message, String btnTxt, Callback ok) {
        if (getCurrentActivity() == null) return;
        /**
         * 显示作业更新
         */
        dismissHwUpdated();
        // Uses the single-button layout; the label decides whether a countdown appears.
        teacherUpdateHwDialog = new CommonDialog(getCurrentActivity(), message, btnTxt, ok, cancelable);
    }

    /**
     * 停止显示作业更新弹窗
     */
    @ReactMethod
    public void dismissHwUpdated() {
        if (teacherUpdateHwDialog != null) {
            teacherUpdateHwDialog.dismiss();
        }
    }

    /**
     * Adapter for the list dialog. Each row shows one string, and a tap reports that row's index
     * to the Callback. The row at position 0 also drives a countdown that picks index 0 on its
     * own. The adapter holds the owning dialog so both paths can close it.
     */
    private class RecyclerviewAdapter extends RecyclerView.Adapter<RecyclerviewAdapter.ViewHolder> {
        private Context context;
        private List<String> data;
        private CommonDialog dialog;
        private int time = 10;
        /**
         * The JavaScript callback. It receives the tapped index, or 0 when the countdown runs out.
         */
        private Callback onClick;
        /**
         * Bound to the Looper of the thread that builds the adapter. It carries only the countdown
         * runnable, which is why clearing all of its callbacks is safe to do on a tap.
         */
        Handler handler = new Handler();

        RecyclerviewAdapter(Context context, List<String> data, Callback onClick, CommonDialog dialog) {
            this.context = context;
            this.data = data;
            this.onClick = onClick;
            this.dialog = dialog;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the XML layout parameters of the item root are not
            // applied, and the RecyclerView's layout manager supplies default ones.
            View view = LayoutInflater.from(context).inflate(R.layout.item_recyclerview, null, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            // The index is captured at bind time, and the click listener below reports this value.
            // Example: tapping the third row reports 2.
            final int curPos = holder.getAdapterPosition();
            holder.content.setText(data.get(curPos));
            // Only the row bound at position 0 shows the timer text. The runnable writes into this
            // holder's view.
            if (position == 0) {
                holder.tvTimer.setVisibility(View.VISIBLE);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // time belongs to the adapter, not to the row. It starts at 10, and the
                        // first tick after one second shows 9. When it reaches 0 the dialog closes
                        // and index 0 is reported, ten seconds after binding. A dialog closed
                        // another way stops the count.
                        if (!dialog.isShowing()) return;
                        time--;
                        holder.tvTimer.setText(time + "秒后进入");
                        if (time > 0) {
                            handler.postDelayed(this, 1000);
                        } else {
                            dialog.dismiss();
                            // Reports 0, the same value a tap on the first row would send, so
                            // JavaScript cannot tell a timeout from that tap.
                            onClick.invoke(0);
                        }
                    }
                };
                // A rebound first row carries on the one countdown.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(runnable, 1000);
            }
            // Any row tap closes the dialog, reports curPos and then removes pending callbacks.
            // Without that last step the countdown could still fire and report 0 after the user's
            // choice. Its own isShowing check also stops it once the dialog is closed.
            holder.rvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onClick.invoke(curPos);
                    handler.removeCallbacksAndMessages(null);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per piece of the split string; data is the fixed-size list from
            // Arrays.asList.
            return data.size();
        }

        /**
         * Caches the three child views by id, so binding does no lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView content;
            private TextView tvTimer;
            private RelativeLayout rvItem;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                content = itemView.findViewById(R.id.content);
                tvTimer = itemView.findViewById(R.id.tv_timer);
                rvItem = itemView.findViewById(R.id.item);
            }
        }
    }

    /**
     * Dialog that builds, sizes and shows itself inside its constructor. Each constructor calls an
     * initView overload that inflates and fills a layout into view, sets view as content and sizes
     * the window with init. It then applies cancelability and calls show() last. Overloads differ
     * only by parameter types, so the argument list alone selects the layout.
     */
    private class CommonDialog extends Dialog {
        /**
         * The inflated content. initView or the lock constructor assigns it, and setContentView
         * and checkKeyBoard read it, so it must be set before either runs.
         */
        private View view;
        /**
         * Null until setTextChangeTimer creates it. Click listeners test it because dialogs
         * without a countdown never get one.
         */
        private Handler handler;
        /**
         * Seconds left on the button countdown. setTextChangeTimer resets it to 5, 2 or 20
         * according to the label.
         */
        private int quitTime = 5;

        /**
         * 锁屏弹窗
         */
        CommonDialog(Context context) {
            super(context, R.style.customdialog);
            // The lock layout has no text or buttons, so it is inflated here directly instead of
            // through an initView.
            view = View.inflate(context.getApplicationContext(), R.layout.alert_view_lock, null);
            setContentView(view);
            // init needs the window, which exists once the dialog is constructed. It sets the
            // width before the first show.
            init(context);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            // Runs with view already set and before show(), as in every constructor that calls it.
            checkKeyBoard(context);
            show();
        }

        /**
         * 课程结束
         */
        CommonDialog(Context context, int RExerciseNum, int RCorrectNum, int RCorrectRate, int EExerciseNum, int ECorrectNum, int ECorrectRate, Callback ok) {
            super(context, R.style.customdialog);
            initView(context, RExerciseNum, RCorrectNum, RCorrectRate, EExerciseNum, ECorrectNum, ECorrectRate, ok);
            setContentView(view);
            init(context);
            // Neither end-of-class dialog calls checkKeyBoard or can be cancelled. Its only exit
            // is the button, which clears the countdown and invokes ok.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            show();
        }

        /**
         * 自由作答课程结束
         */
        CommonDialog(Context context, int ERExerciseNum, int ECorrectNum, int ECorrectRate, Callback ok) {
            super(context, R.style.customdialog);
            initView(context, ERExerciseNum, ECorrectNum, ECorrectRate, ok);
            setContentView(view);
            init(context);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            show();
        }

        /**
         * 单个按钮弹窗
         */
        CommonDialog(Context context, String message, String btnTxt, Callback ok, boolean cancelable) {
            super(context, R.style.customdialog);
            initView(context, message, btnTxt, ok);
            setContentView(view);
            init(context);
            setCancelable(cancelable);
            // One flag governs both back-key cancel and outside-touch cancel. A cancelled dialog
            // runs no callback.
            setCanceledOnTouchOutside(cancelable);
            checkKeyBoard(context);
            show();
        }

        /**
         * 单个按钮有图片弹窗
         */
        CommonDialog(Context context, String message, String btnTxt, Callback ok, boolean cancelable, int picType) {
            super(context, R.style.customdialog);
            initView(context, message, btnTxt, ok, picType);
            setContentView(view);
            init(context);
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);
            checkKeyBoard(context);
            show();
        }

        /**
         * 单个按钮有音频播放弹窗
         */
        CommonDialog(Context context, String message, String btnTxt, Callback ok, boolean cancelable, String audioUrl, String fileSize) {
            super(context, R.style.customdialog);
            initView(context, message, btnTxt, ok, audioUrl, fileSize);
            setContentView(view);
            init(context);
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);
            checkKeyBoard(context);
            show();
        }

        /**
         * 单个按钮正在批改弹窗
         */
        CommonDialog(Context context, String message, String btnTxt, Callback ok, boolean cancelable, boolean correctScore) {
            super(context, R.style.customdialog);
            initView(context, message, btnTxt, ok, correctScore);
            setContentView(view);
            init(context);
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);
            checkKeyBoard(context);
            show();
        }

        /**
         * 两个按钮弹窗
         */
        CommonDialog(Context context, String message, String cancelBtnTxt, String okBtnTxt, Callback cancel, Callback ok, boolean cancelable) {
            super(context, R.style.customdialog);
            initView(context, message, cancelBtnTxt, okBtnTxt, cancel, ok);
            setContentView(view);
            init(context);
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);
            checkKeyBoard(context);
            show();
        }

        /**
         * 两个按钮有图片弹窗
         */
        CommonDialog(Context context, String message, String cancelBtnTxt, String okBtnTxt, Callback cancel, Callback ok, boolean cancelable, int picType) {
            super(context, R.style.customdialog);
            initView(context, message, cancelBtnTxt, okBtnTxt, cancel, ok, picType);
            setContentView(view);
            init(context);
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);
            checkKeyBoard(context);
            show();
        }

        /**
         * 有标题的单按钮提示弹窗
         */
        CommonDialog(Context context, String title, String message, String btnTxt, Callback ok, boolean cancelable) {
            super(context, R.style.customdialog);
            initView(context, title, message, btnTxt, ok);
            setContentView(view);
            init(context);
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);
            checkKeyBoard(context);
            show();
        }

        /**
         * 有标题的两个按钮弹窗
         */
        CommonDialog(Context context, String title, String message, String cancelBtnTxt, String okBtnTxt, Callback cancel, Callback ok, boolean cancelable) {
            super(context, R.style.customdialog);
            initView(context, title, message, cancelBtnTxt, okBtnTxt, cancel, ok);
            setContentView(view);
            init(context);
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);
            checkKeyBoard(context);
            show();
        }

        /**
         * 可滚动的列表弹窗
         */
        CommonDialog(Context context, String message, List<String> items, Callback click) {
            super(context, R.style.customdialog);
            initView(context, message, items, click);
            setContentView(view);
            // The list dialog gets 40% of the longer screen side instead of 34%. On a 1920×1080
            // display that is 768 px instead of 652.
            init(context, 0.4d);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            checkKeyBoard(context);
            show();
        }


        private void initView(Context context, int RExerciseNum, int RCorrectNum, int RCorrectRate, int EExerciseNum, int ECorrectNum, int ECorrectRate, final Callback ok) {
            view = View.inflate(context.getApplicationContext(), R.layout.alert_class_is_over, null);

            TextView tv_title = view.findViewById(R.id.over_title_tv);
            // Text sizes throughout the initView methods are ScreenUtils.rate times a base size,
            // and heights go through dp2pxByRate.
            tv_title.setTextSize(ScreenUtils.rate * 18);

            TextView tv_certain = view.findViewById(R.id.over_certain_tv);
            tv_certain.setTextSize(ScreenUtils.rate * 14);

            TextView question_num = view.findViewById(R.id.question_num);
            // Each figure sits on the first line with its caption on the second. Example:
            // RExerciseNum 12 shows "12" above "共".
            question_num.setText(RExerciseNum + "\n" + "共");
            question_num.setTextSize(ScreenUtils.rate * 14);

            TextView done_num = view.findViewById(R.id.done_num);
            done_num.setText(RCorrectNum + "\n" + "已完成");
            done_num.setTextSize(ScreenUtils.rate * 14);

            TextView correct_rate = view.findViewById(R.id.accuracy);
            correct_rate.setText(RCorrectRate + "%" + "\n" + "正确率");
            correct_rate.setTextSize(ScreenUtils.rate * 14);

            TextView tv_extra = view.findViewById(R.id.over_extra_tv);
            tv_extra.setTextSize(ScreenUtils.rate * 14);

            TextView question_extra = view.findViewById(R.id.question_num_1);
            question_extra.setText(EExerciseNum + "\n" + "共");
            question_extra.setTextSize(ScreenUtils.rate * 14);

            TextView done_extra = view.findViewById(R.id.done_num_1);
            done_extra.setText(ECorrectNum + "\n" + "已完成");
            done_extra.setTextSize(ScreenUtils.rate * 14);

            TextView correct_extra = view.findViewById(R.id.accuracy_1);
            correct_extra.setText(ECorrectRate + "%" + "\n" + "正确率");
            correct_extra.setTextSize(ScreenUtils.rate * 14);

            TextView tv_tip = view.findViewById(R.id.over_tip_tv);
            tv_tip.setTextSize(ScreenUtils.rate * 14);


            TextView tv_ok = view.findViewById(R.id.btn_ok);
            LinearLayout.LayoutParams paramsOk = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            tv_ok.setLayoutParams(paramsOk);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            // The exit button gets no other text. setTextChangeTimer labels it "退出课堂(20秒)" and
            // counts down to "(0秒)", and nothing stops an earlier tap.
            setTextChangeTimer(tv_ok, "退出课堂");

            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pending countdown messages are removed before dismissing, so the handler
                    // stops relabeling the closed dialog's button.
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    dismiss();
                    ok.invoke();
                }
            });
        }

        private void initView(Context context, int ERExerciseNum, int ECorrectNum, int ECorrectRate, final Callback ok) {
            // Same structure as the end-of-class layout, with one block of figures and a
            // separately named exit button.
            view = View.inflate(context.getApplicationContext(), R.layout.alert_free_class_is_over, null);

            TextView tv_title = view.findViewById(R.id.free_title_tv);
            tv_title.setTextSize(ScreenUtils.rate * 18);

            TextView tv_certain = view.findViewById(R.id.free_certain_tv);
            tv_certain.setTextSize(ScreenUtils.rate * 14);

            TextView question_extra = view.findViewById(R.id.free_question_num);
            question_extra.setText(ERExerciseNum + "\n" + "共");
            question_extra.setTextSize(ScreenUtils.rate * 14);

            TextView done_extra = view.findViewById(R.id.free_done_num);
            done_extra.setText(ECorrectNum + "\n" + "已完成");
            done_extra.setTextSize(ScreenUtils.rate * 14);

            TextView correct_extra = view.findViewById(R.id.free_accuracy);
            correct_extra.setText(ECorrectRate + "%" + "\n" + "正确率");
            correct_extra.setTextSize(ScreenUtils.rate * 14);

            TextView tv_tip = view.findViewById(R.id.free_tip_tv);
            tv_tip.setTextSize(ScreenUtils.rate * 14);

            TextView tv_ok = view.findViewById(R.id.free_exit);
            LinearLayout.LayoutParams paramsOk = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            tv_ok.setLayoutParams(paramsOk);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            setTextChangeTimer(tv_ok, "退出课堂");

            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    dismiss();
                    ok.invoke();
                }
            });
        }

        private void initView(Context context, String message, String btnTxt, final Callback ok, String audioUrl, String fileSize) {
            // Inflated with the current activity's application context, so the activity must still
            // exist here. The module checked this just before constructing the dialog.
            view = View.inflate(getCurrentActivity().getApplicationContext(), R.layout.alert_view_single_btn_audio, null);
            if (mAudioPlayer != null) {
                // Any older reminder's audio stops before the field is replaced.
                mAudioPlayer.stop();
            }
            // The player receives the inflated view, the activity and the audio URL; playback
            // handling lives in AudioPlayerUtil.
            mAudioPlayer = new AudioPlayerUtil(view, getCurrentActivity(), audioUrl);
            // However the dialog closes, its audio stops.
            final AudioPlayerUtil audioPlayer = mAudioPlayer;
            setOnDismissListener(dialog -> audioPlayer.stop());
            TextView tv_msg = view.findViewById(R.id.msg);
            tv_msg.setText(message);
            tv_msg.setTextSize(ScreenUtils.rate * 18);

            TextView teacher_transmit = view.findViewById(R.id.audio_teacher_tv);
            teacher_transmit.setTextSize(ScreenUtils.rate * 16);

            LinearLayout sound_bg = view.findViewById(R.id.play_bubble);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ScreenUtils.dp2pxByRate(context, 100), ScreenUtils.dp2pxByRate(context, 35));
            sound_bg.setLayoutParams(params);
            ImageView anim = view.findViewById(R.id.play_anim);
            LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams(
                    ScreenUtils.dp2pxByRate(context, 14), ScreenUtils.dp2pxByRate(context, 18));
            anim.setLayoutParams(paramsImg);
            ImageView player = view.findViewById(R.id.play_img);
            player.setLayoutParams(new LinearLayout.LayoutParams(
                    ScreenUtils.dp2pxByRate(context, 14), ScreenUtils.dp2pxByRate(context, 18)));

            ProgressBar progressBar = view.findViewById(R.id.pb_loading);
            LinearLayout.LayoutParams paramsProgress = new LinearLayout.LayoutParams(
                    ScreenUtils.dp2pxByRate(context, 18), ScreenUtils.dp2pxByRate(context, 18));
            progressBar.setLayoutParams(paramsProgress);
            TextView tv_file_size = view.findViewById(R.id.play_time);
            // fileSize carries the playTime string passed to alertTeacherRemindAudio, shown as
            // text.
            tv_file_size.setText(fileSize);
            tv_file_size.setTextSize(ScreenUtils.rate * 14);

            TextView tv_ok = view.findViewById(R.id.btn_ok);
            LinearLayout.LayoutParams paramsOk = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            tv_ok.setLayoutParams(paramsOk);
            tv_ok.setText(btnTxt);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss fires the dismiss listener above, which stops this dialog's own
                    // player. The next line then stops whatever player mAudioPlayer holds at tap
                    // time.
                    dismiss();
                    mAudioPlayer.stop();
                    ok.invoke();
                }
            });
        }

        private void checkKeyBoard(Context context) {
            // context is the activity passed to the constructor.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService can return null, and the check skips the hide in that case.
            if (imm != null) {
                // Asks the input method to hide the soft keyboard for view's window.
                // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
                imm.hideSoftInputFromWindow(this.view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        private void initView(Context context, String message, String btnTxt, final Callback ok) {
            view = View.inflate(getCurrentActivity().getApplicationContext(), R.layout.alert_view_single_btn, null);

            TextView tv_msg = view.findViewById(R.id.msg);
            tv_msg.setTextSize(ScreenUtils.rate * 18);
            // The message box is fixed at 100 dp scaled. ScrollingMovementMethod lets longer text
            // scroll inside that height instead of growing the dialog.
            LinearLayout.LayoutParams paramsSingle = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 100));
            tv_msg.setLayoutParams(paramsSingle);
            tv_msg.setMovementMethod(ScrollingMovementMethod.getInstance());
            tv_msg.setText(message);

            TextView tv_ok = view.findViewById(R.id.btn_ok);
            tv_ok.setTextSize(ScreenUtils.rate * 20);
            tv_ok.setText(btnTxt);
            // Only these six exact labels get a countdown suffix. "下一题" counts two seconds and the
            // other five count five. Any other label is shown unchanged, and handler stays null.
            if ("开始上课".equals(btnTxt) || "下一题".equals(btnTxt) ||
                    "立即加入".equals(btnTxt) || "我的课程".equals(btnTxt) ||
                    "开始测试".equals(btnTxt) || "结束测试".equals(btnTxt)) {
                setTextChangeTimer(tv_ok, btnTxt);
            }
            LinearLayout.LayoutParams paramsOk = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            tv_ok.setLayoutParams(paramsOk);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the label countdown before closing. Later messages would otherwise
                    // keep editing a dismissed view until they reach zero.
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    dismiss();
                    ok.invoke();
                }
            });
        }

        private void initView(Context context, String message, String btnTxt, final Callback ok, boolean correctScore) {
            view = View.inflate(getCurrentActivity().getApplicationContext(), R.layout.alert_view_correct_btn, null);

            TextView tv_msg = view.findViewById(R.id.msg);
            // The message scrolls inside the layout's height when it is long.
            tv_msg.setMovementMethod(ScrollingMovementMethod.getInstance());
            tv_msg.setText(message);
            tv_msg.setTextSize(ScreenUtils.rate * 16);

            TextView tv_ok = view.findViewById(R.id.btn_ok);
            LinearLayout.LayoutParams paramsOk = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            tv_ok.setLayoutParams(paramsOk);
            tv_ok.setText(btnTxt);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            // Uses the same label check as the plain single-button dialog, so the same labels
            // count down.
            if ("开始上课".equals(btnTxt) || "下一题".equals(btnTxt) ||
                    "立即加入".equals(btnTxt) || "我的课程".equals(btnTxt) ||
                    "开始测试".equals(btnTxt) || "结束测试".equals(btnTxt)) {
                setTextChangeTimer(tv_ok, btnTxt);
            }
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    dismiss();
                    ok.invoke();
                }
            });
        }

        private void initView(Context context, String title, String message, String btnTxt, final Callback ok) {
            // Titled single-button layout. It has no countdown, so its click listener has no
            // handler to clear.
            view = View.inflate(getCurrentActivity().getApplicationContext(), R.layout.alert_view_single_btn_title, null);

            TextView tv_msg = view.findViewById(R.id.msg);
            tv_msg.setText(message);
            tv_msg.setTextSize(ScreenUtils.rate * 16);

            TextView tv_title = view.findViewById(R.id.title);
            tv_title.setText(title);
            tv_title.setTextSize(ScreenUtils.rate * 18);

            TextView tv_ok = view.findViewById(R.id.btn_ok);
            LinearLayout.LayoutParams paramsOk = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            tv_ok.setLayoutParams(paramsOk);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            tv_ok.setText(btnTxt);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ok.invoke();
                }
            });
        }

        private void initView(Context context, String message, String btnTxt, final Callback ok, int picType) {
            view = View.inflate(getCurrentActivity().getApplicationContext(), R.layout.alert_view_single_btn_pic, null);

            ImageView img_pic = view.findViewById(R.id.pic);
            LinearLayout.LayoutParams paramsPic = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 160));
            img_pic.setLayoutParams(paramsPic);
            // picType 0 sets one image; every other value keeps the layout's own picture.
            switch(picType) {
                case 0:
                    img_pic.setImageResource(R.drawable.force_quit_class);
                    break;
                default:
                    break;
            }

            TextView tv_msg = view.findViewById(R.id.msg);
            tv_msg.setTextSize(ScreenUtils.rate * 16);
            // TextUtils.isEmpty covers both null and "", hiding the message view so the picture
            // and button stand alone.
            if (TextUtils.isEmpty(message)) {
                tv_msg.setVisibility(View.GONE);
            } else {
                tv_msg.setVisibility(View.VISIBLE);
                tv_msg.setText(message);
            }


            TextView tv_ok = view.findViewById(R.id.btn_ok);
            LinearLayout.LayoutParams paramsOk = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            tv_ok.setLayoutParams(paramsOk);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            tv_ok.setText(btnTxt);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ok.invoke();
                }
            });
        }

        private void initView(Context context, String message, String btnCancelTxt, String btnOkTxt,
                              final Callback cancel, final Callback ok) {
            view = View.inflate(getCurrentActivity().getApplicationContext(), R.layout.alert_view_two_btn, null);

            TextView tv_msg = view.findViewById(R.id.msg);
            tv_msg.setTextSize(ScreenUtils.rate * 16);
            tv_msg.setText(message);

            final LinearLayout linearLayout = view.findViewById(R.id.two_btn_layout);
            LinearLayout.LayoutParams paramsTwo = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            // Fixes the height of the button row holding both buttons at 55 dp scaled.
            linearLayout.setLayoutParams(paramsTwo);
            TextView tv_cancel = view.findViewById(R.id.btn_cancel);
            tv_cancel.setTextSize(ScreenUtils.rate * 18);
            tv_cancel.setText(btnCancelTxt);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button follows the same order: dismiss first, then invoke, so the
                    // JavaScript callback runs after the dialog has closed.
                    dismiss();
                    cancel.invoke();
                }
            });

            TextView tv_ok = view.findViewById(R.id.btn_ok);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            tv_ok.setText(btnOkTxt);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ok.invoke();
                }
            });
        }

        private void initView(Context context, String message, List<String> items, Callback click) {
            // requireNonNull throws NullPointerException if the activity is gone by this point.
            // The bridge method checked it only just before.
            view = View.inflate(Objects.requireNonNull(getCurrentActivity()).getApplicationContext(), R.layout.alert_recyclerview, null);

            TextView tv_title = view.findViewById(R.id.title);
            tv_title.setTextSize(ScreenUtils.rate * 16);
            tv_title.setText(message);

            RecyclerView recyclerView = view.findViewById(R.id.recycleview);
            // A minimum height of 50 dp scaled keeps the list area visible even with a single
            // short row.
            recyclerView.setMinimumHeight(ScreenUtils.dp2pxByRate(context, 50));
            recyclerView.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getCurrentActivity()).getApplicationContext()));
            // Passing this lets the adapter close the dialog on a tap or timeout. Rows are
            // inflated with the application context.
            recyclerView.setAdapter(new RecyclerviewAdapter(Objects.requireNonNull(getCurrentActivity()).getApplicationContext(), items, click, this));
        }

        private void initView(Context context, String title, String message, String btnCancelTxt, String btnOkTxt,
                              final Callback cancel, final Callback ok) {
            view = View.inflate(getCurrentActivity().getApplicationContext(), R.layout.alert_view_two_btn_title, null);

            TextView tv_msg = view.findViewById(R.id.msg);
            tv_msg.setTextSize(ScreenUtils.rate * 16);
            tv_msg.setText(message);

            TextView tv_title = view.findViewById(R.id.title);
            tv_title.setTextSize(ScreenUtils.rate * 18);
            tv_title.setText(title);

            LinearLayout btnLayout = view.findViewById(R.id.btn_layout);
            LinearLayout.LayoutParams paramsTwo = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            // Button row height fixed like the untitled two-button layout.
            btnLayout.setLayoutParams(paramsTwo);

            TextView tv_cancel = view.findViewById(R.id.btn_cancel);
            tv_cancel.setTextSize(ScreenUtils.rate * 18);
            tv_cancel.setText(btnCancelTxt);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    cancel.invoke();
                }
            });

            TextView tv_ok = view.findViewById(R.id.btn_ok);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            tv_ok.setText(btnOkTxt);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ok.invoke();
                }
            });
        }

        private void initView(Context context, String message, String btnCancelTxt, String btnOkTxt,
                              final Callback cancel, final Callback ok, int picType) {
            view = View.inflate(getCurrentActivity().getApplicationContext(), R.layout.alert_view_two_btn_pic, null);

            ImageView img_pic = view.findViewById(R.id.pic);
            LinearLayout.LayoutParams paramsPic = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 160));
            img_pic.setLayoutParams(paramsPic);
            // Maps picType 0 to 3 to four images; any other value keeps the layout's picture.
            switch (picType) {
                case 0:
                    img_pic.setImageResource(R.drawable.quit_class);
                    break;
                case 1:
                    img_pic.setImageResource(R.drawable.upload_failure);
                    break;
                case 2:
                    img_pic.setImageResource(R.drawable.ask_question);
                    break;
                case 3:
                    img_pic.setImageResource(R.drawable.quit_app);
                    break;
                default:
                    break;
            }

            TextView tv_msg = view.findViewById(R.id.msg);
            tv_msg.setTextSize(ScreenUtils.rate * 16);
            // A null or empty message hides the text view.
            if (TextUtils.isEmpty(message)) {
                tv_msg.setVisibility(View.GONE);
            } else {
                tv_msg.setVisibility(View.VISIBLE);
                tv_msg.setText(message);
            }

            LinearLayout btnLayout = view.findViewById(R.id.pic_btn_layout);
            LinearLayout.LayoutParams paramsTwo = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2pxByRate(context, 55));
            btnLayout.setLayoutParams(paramsTwo);

            TextView tv_cancel = view.findViewById(R.id.btn_cancel);
            tv_cancel.setText(btnCancelTxt);
            tv_cancel.setTextSize(ScreenUtils.rate * 18);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    cancel.invoke();
                }
            });

            TextView tv_ok = view.findViewById(R.id.btn_ok);
            tv_ok.setText(btnOkTxt);
            tv_ok.setTextSize(ScreenUtils.rate * 18);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ok.invoke();
                }
            });
        }

        /**
         * 根据按键内容设置秒数时间
         */
        private void setTextChangeTimer(final TextView tv_ok, final String text) {
            // The handler is created once per dialog. It captures the tv_ok and text of this first
            // call, so a later call on the same dialog would keep relabeling the first button.
            // Each message decrements quitTime, rewrites the label and reposts itself one second
            // later until the count is zero.
            if (handler == null) {
                // new Handler() binds to the Looper of the thread building the dialog.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Example with "下一题": the label starts at "(2秒)". The first message sets 1
                        // and reposts; the second sets 0, shows "(0秒)" and clears the queue.
                        // Nothing is dismissed or invoked.
                        quitTime--;
                        tv_ok.setText(text + "(" + quitTime + "秒)");
                        if (quitTime == 0) {
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }
                        } else {
                            if (handler != null) {
                                // The what value -1 only marks the message;
                                // removeCallbacksAndMessages(null) clears it regardless of that
                                // value.
                                handler.sendEmptyMessageDelayed(-1, 1000);
                            }
                        }
                    }
                };
            }

            // The count is reset here so each call starts from its own duration: 5 by default, 2
            // for "下一题" and 20 for "退出课堂".
            quitTime = 5;
            if ("下一题".equals(text)) {
                quitTime = 2;
            }
            if ("退出课堂".equals(text)) {
                quitTime = 20;
            }
            tv_ok.setText(text + "(" + quitTime + "秒)");
            // The first tick comes after one second, because the label above already shows the
            // full count.
            handler.sendEmptyMessageDelayed(-1, 1000);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Sets the window width to 34% of the longer screen side, so the width is the same in
         * portrait and landscape; the height wraps the content. Example: on a 2560×1600 display
         * the width is 870 px.
         */
        private void init(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            // Takes the larger of the two display sizes as the base for the width.
            double standard = point.x > point.y ? point.x : point.y;
            attributes.width = (int) (standard * 0.34);
            getWindow().setAttributes(attributes);

            // The round_border drawable replaces the window's default background.
            getWindow().setBackgroundDrawableResource(R.drawable.round_border);
        }

        /**
         * Same sizing as init(Context), but with the caller's fraction; only the list dialog
         * passes one, 0.4.
         */
        private void init(Context context, double rate) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            double standard = point.x > point.y ? point.x : point.y;
            attributes.width = (int) (standard * rate);
            getWindow().setAttributes(attributes);

            getWindow().setBackgroundDrawableResource(R.drawable.round_border);
        }
    }
}
