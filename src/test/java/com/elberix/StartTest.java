/*
 * Starts the app through JsHost under Robolectric and checks its start-up: window flags,
 * orientation and ScreenUtils.rate, the hidden navigation bar once the clock advances, no extra
 * views after a pause and resume, and the package and manager counts. It also checks that denied
 * permissions are requested again until the camera is marked never-ask, and that the application's
 * crash handler swallows a "closed" IllegalStateException on an OkHttp dispatcher thread but
 * forwards other errors. Last, no native module may expose two methods with one name.
 */
package com.elberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elberix.host.JsHost;
import com.elberix.rn.reactpackage.MyReactPackage;
import com.elberix.utils.ScreenUtils;
import com.facebook.react.bridge.JavaModuleWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsFullScreenLandscapeWithOneEyeOverlay() {
        JsHost host = new JsHost();
        MainActivity activity = host.activity;
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // 1280 dp long side against 960
        assertEquals(1280f / 960, ScreenUtils.rate, 0.001);
        assertTrue(MainApplication.sActivities.contains(activity));

        // The navigation-bar flag is checked only after the clock has moved 1000 ms on, so any
        // delayed hide has run.
        host.advance(1000);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // Pausing and resuming must not add another overlay; the child count taken just before is
        // the reference.
        host.controller.pause().resume();
        assertEquals(children, content.getChildCount());
        // Nine packages in all, one of them MyReactPackage, with eleven view managers registered
        // on the host.
        assertEquals(9, host.packages.size());
        assertTrue(host.packages.stream().anyMatch(p -> p instanceof MyReactPackage));
        assertEquals(11, host.managers.size());
    }

    @Test
    public void deniedPermissionsAreAskedForAgainUnlessNeverToBeAsked() {
        JsHost host = new JsHost();
        ShadowActivity shadow = shadowOf(host.activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertTrue(List.of(first.requestedPermissions).contains(Manifest.permission.CAMERA));
        // One DENIED result for each of the five permissions the first request is expected to
        // hold.
        int[] denied = new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A rationale of true for every permission makes these ordinary denials that may be asked
        // again.
        for (String permission : first.requestedPermissions) {
            shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        host.activity.onRequestPermissionsResult(123, first.requestedPermissions, denied);
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        // A new request object means the activity asked again.
        assertTrue(second != first);
        // "don't ask again" on the camera: the system would deny at once
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        host.activity.onRequestPermissionsResult(123, second.requestedPermissions, denied);
        // The same request object as before means no new request followed once the camera was
        // marked never-ask.
        assertTrue(shadow.getLastRequestedPermission() == second);
    }

    @Test
    public void uncaughtExceptionsGoOnToTheDefaultHandlerButOkHttpsClosedOne() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> caught = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> caught.add(e));
        try {
            // onCreate installs the application's handler over the recording one set just above,
            // so anything it forwards lands in caught.
            RuntimeEnvironment.getApplication().onCreate();
            Thread okHttp = new Thread("OkHttp Dispatcher");
            // Called directly on a thread named like OkHttp's dispatcher. The "closed"
            // IllegalStateException must be swallowed, while the RuntimeException below must reach
            // caught, leaving only crash in the list.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(okHttp, new IllegalStateException("closed"));
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(okHttp, crash);
            assertEquals(List.of(crash), caught);
        } finally {
            // Restores the earlier handler so later tests in the same JVM are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void modulesRegisterWithReactNativesModuleWrapper() {
        JsHost host = new JsHost();
        // These are the names the modules report to JS, not their class names; NativeUtilsModule
        // appears as NativeUtils.
        assertEquals(Set.of("NativeUtils", "AlertModule", "CustomToast"), host.modules.keySet());
        for (JavaModuleWrapper wrapper : host.modules.values()) {
            Set<String> names = new HashSet<>();
            for (JavaModuleWrapper.MethodDescriptor descriptor : wrapper.getMethodDescriptors()) {
                // JS keeps one function a name: two methods of one name leave one unreachable
                assertTrue(wrapper.getName() + " " + descriptor, names.add(name(descriptor)));
            }
        }
    }

    private static String name(JavaModuleWrapper.MethodDescriptor descriptor) {
        try {
            // Reads the descriptor's private name field by reflection. If the field is missing,
            // the RuntimeException thrown below fails the test.
            java.lang.reflect.Field f = descriptor.getClass().getDeclaredField("name");
            f.setAccessible(true);
            return (String) f.get(descriptor);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
