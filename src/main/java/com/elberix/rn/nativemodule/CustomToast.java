/*
 * Shows short or long toast messages for JavaScript, either centered or near the bottom. The first
 * call builds one Toast and inflates one TextView. Later calls reuse both, so each new message
 * replaces the text, size, position and duration of the same toast.
 */
package com.elberix.rn.nativemodule;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elberix.R;
import com.elberix.utils.ScreenUtils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CustomToast extends ReactContextBaseJavaModule {

    private Toast toast;

    private TextView toastTv;

    private boolean isShowError = false;

    private ReactApplicationContext context;

    public CustomToast(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void showCenter(String message, boolean isShort) {
        showToast(message, isShort, true);
    }

    @ReactMethod
    public void showError(String message) {
        // Shows a short bottom toast only while isShowError is true; otherwise the message is
        // dropped.
        if(isShowError){
            showToast(message, true, false);
        }
    }

    @ReactMethod
    public void showBottom(String message, boolean isShort) {
        showToast(message, isShort, false);
    }

    private void showToast(String message, boolean isShort, boolean isCenter) {
        if (context == null) {
            return;
        }
        if (toast == null) {
            toast = new Toast(context.getApplicationContext());
        }
        if (toastTv == null) {
            toastTv = (TextView) View.inflate(context.getApplicationContext(),
                    R.layout.custom_toast, null);
            toast.setView(toastTv);
        }
        // The text size is scaled by ScreenUtils.rate and reset on each call.
        toastTv.setTextSize(16 * ScreenUtils.rate);
        toastTv.setText(message);
        // Bottom toasts are raised 100 pixels from the edge; centered toasts get no offset.
        toast.setGravity(isCenter ? Gravity.CENTER : Gravity.BOTTOM, 0,
                isCenter ? 0 : 100);
        toast.setDuration(isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public String getName() {
        return "CustomToast";
    }
}
