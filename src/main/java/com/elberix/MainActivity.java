/*
 * React Native host activity that runs fullscreen and landscape and keeps the screen on. At
 * creation it asks for camera, audio and storage permissions, and sets ScreenUtils.rate from the
 * screen's longer side in dp. On every resume it hides the navigation bar after a one-second
 * delay. It also listens to the content frame's layout and hides the bar again whenever the
 * frame's height changes. The first resume adds a transparent overlay to the content frame.
 * openEye, closeEye and setProtectEyeProgress recolor that overlay on the UI thread, so they
 * depend on initEye having run. The activity is listed in MainApplication.sActivities from
 * onCreate to onDestroy.
 */
package com.elberix;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.elberix.utils.ScreenUtils;
import com.facebook.react.ReactActivity;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends ReactActivity implements EasyPermissions.PermissionCallbacks,EasyPermissions.RationaleCallbacks{


    /**
     * Last non-zero height seen for the content frame; 0 means no baseline has been recorded yet.
     */
    private int mPreHeight = 0;
    private FrameLayout content;
    private FrameLayout view;
    /**
     * Strength of the eye-protection tint; getFilterColor clamps it to 10..80 before use.
     */
    private int mProtectEyeProgress = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listed so that MainApplication.exitForceWithService can finish it; onDestroy removes it
        // again.
        MainApplication.sActivities.add(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestPermission();

        DisplayMetrics dm = new DisplayMetrics();
        //取得窗口属性
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //窗口的宽度
        int screenWidth = dm.widthPixels;

        //窗口高度
        int screenHeight = dm.heightPixels;

        float density  = dm.density;        // 屏幕密度（0.75 / 1.0 / 1.5）

        // Takes the longer side whatever the current orientation, then rounds to the nearest dp by
        // adding 0.5 before the int cast, e.g. 1920 px at density 2.0 gives 960.5, truncated to
        // 960.
        int screenDpWidth  = (int) ((screenHeight > screenWidth ? screenHeight : screenWidth) / density + 0.5f);
        // 960 dp is the base width, so the 1920 px at 2.0 example gives a rate of 1.0, and a 1280
        // px screen at 1.0 gives 1.333.
        ScreenUtils.rate = (float)screenDpWidth /960;
    }

    private void requestPermission(){
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Results for request code 123 arrive in onRequestPermissionsResult, which hands them on
        // to EasyPermissions.
        ActivityCompat.requestPermissions(MainActivity.this,
               perms,
                123);
    }

    @Override
    protected String getMainComponentName() {
        // Must match the component name the JavaScript bundle registers, or React Native has
        // nothing to mount.
        return "elberix";
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }
    @Override
    public void onRationaleAccepted(int requestCode) {
        // 该方法对应的是用户拒绝授权，但没有勾选"不再询问"，被拒绝之后 重新请求权限的回调
        //你可以在这里提示权限对你的功能是非常重要的
    }
    @Override
    public void onRationaleDenied(int requestCode) {
        // 这个方法是用户拒绝授权              勾选了"不再询问"
        // 你可以在这里提示如果拒绝该权限可能会导致部分功能不可用或别的一些问题
        //同时还可以 跳转到系统权限设置界面,引导用户手动给授权
    }
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Asks for the whole set again on a denial, unless one was denied with "don't ask again",
        // which the system would deny again at once.
        if (!EasyPermissions.somePermissionPermanentlyDenied(this, perms)) requestPermission();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Lets EasyPermissions sort the results and call onPermissionsGranted or
        // onPermissionsDenied on this activity; the denied path may request the set again.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApplication.sActivities.remove(this);
    }
    @Override
    protected void onResume() {
        //隐藏底导航
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )  //不是横屏
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        hideNavigationBar();
        addLayoutListener();
        super.onResume();
    }

    private void addLayoutListener() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        rootView.setKeepScreenOn(true);

        // Assumes the decor view's first child has at least two children and that the second is a
        // FrameLayout; a different window layout makes this cast fail.
        content = (FrameLayout) ((ViewGroup) rootView.getChildAt(0)).getChildAt(1);
        initEye();
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = content.getHeight();
                // A height of 0 means the frame is not laid out yet; skipping it keeps 0 from
                // being stored as the baseline.
                if(h == 0) {
                    return;
                }
                boolean isChanged = false;
                // The first non-zero height only sets the baseline. Later, a different height
                // (e.g. 1080 then 1000) counts as a change, and the new height becomes the
                // baseline.
                if(mPreHeight == 0) {
                    mPreHeight = h;
                } else if(mPreHeight != h){
                    isChanged = true;
                    mPreHeight = h;
                }

                if(isChanged ) {
                    // hideNavigationBar adds its own one-second delay, so the bar is hidden about
                    // two seconds after the height change.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideNavigationBar();
                        }
                    },1000);

                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            hideNavigationBar();
        }
    }

    private void hideNavigationBar() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sticky immersive mode lets a swipe show the bars for a moment, then hides them
                // again without clearing these flags.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }, 1000);
    }

    /* 初始化工作 */
    protected void initEye() {
        // Guards against adding a second overlay, since addLayoutListener calls this on every
        // resume.
        if (view != null) {
            return;
        }

        //初始化ui，把挡板添加到content中
        view = new FrameLayout(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Added as the last child and sized to match the content frame, so the FrameLayout draws
        // it above everything else and the tint covers the whole frame.
        content.addView(view, lp);
    }

    /* 设置色彩比例  */
    public void setProtectEyeProgress(int progress) {
        // Storing the value first means a later openEye reuses it.
        mProtectEyeProgress = progress;
        openEye();
    }

    /* 打开护眼模式 */
    public void openEye() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Needs view to exist, which only holds after initEye has run from onResume.
                view.setBackgroundColor(getFilterColor(mProtectEyeProgress));
            }
        });
    }

    /* 关闭护眼模式 */
    public void closeEye() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    public int getFilterColor(int progress) {
        // 算出透明度
        if (progress < 10) {
            progress = 10;
        } else if (progress > 80) {
            progress = 80;
        }

        int alpha;
        int red;
        int green;
        int blue;
        // Example for progress 30: f = 0.375, so alpha 67, red 128, green 116, blue 37. At 80, f =
        // 1, giving alpha 180, red 10, green 10, blue 0. Higher values are more opaque and darker.
        float f = progress / 80.00F;
        alpha = (int) (f * 180);
        red = (int) (200 - f * 190);
        green = (int) (180 - f * 170);
        blue = (int) (60 - f * 60);
        return Color.argb(alpha,
                red,
                green, blue);
    }
}
