/*
 * Tests the update screen opened by NativeUtils.startActivity. The screen downloads an apk from
 * the test server, checks its MD5 against the given digest, and on a match hands the file to the
 * installer. Setup serves known bytes and computes their digest. open passes the options and
 * returns the new screen, and update presses the button and waits for either an installer intent
 * or the button being enabled again.
 */
package com.elberix.rn.versionUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elberix.HostTestBase;
import com.elberix.R;
import com.elberix.utils.Constant;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class VersionUpdateActivityTest extends HostTestBase {
    private String md5;

    @Before
    public void start() throws Exception {
        byte[] apk = "a new app".getBytes();
        Files.write(new File(served.getRoot(), "app.apk").toPath(), apk);
        // %032x pads to 32 lowercase hex digits, keeping the leading zeros that BigInteger drops;
        // signum 1 keeps the digest positive.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
    }

    private VersionUpdateActivity open(String md5, boolean forced) throws Exception {
        JSONObject options = new JSONObject().put("apkUrl", server.url("app.apk")).put("md5", md5)
                .put("updateInfo", "修复了问题").put("forceUpdate", forced).put("versionName", "2.0").put("versionCode", 20);
        host.call("NativeUtils", "startActivity", new JSONArray().put(options));
        return (VersionUpdateActivity) host.screen;
    }

    /**
     * Polls up to three seconds until either the button is enabled again, as after a failed check,
     * or a new activity starts. It returns the first intent started after the click, or null.
     */
    private Intent update(VersionUpdateActivity activity) {
        int before = host.started.size();
        host.click("btn_update");
        for (int i = 0; i < 300 && !activity.findViewById(R.id.btn_update).isEnabled() && host.started.size() == before; i++) {
            host.waitFor(10);
        }
        return host.started.size() > before ? host.started.get(before) : null;
    }

    private static String text(VersionUpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theApkIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        VersionUpdateActivity activity = open(md5, false);
        assertEquals(1, host.bridge.received("NativeUtils.startActivity resolve").size());
        assertEquals("2.0", text(activity, R.id.tv_version));
        assertEquals("修复了问题", text(activity, R.id.tv_update_info));
        Intent install = update(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file name is built from versionCode, which is 20 here.
        File apk = new File(Constant.SAVE_PATH, "JianErYou20.apk");
        assertEquals("a new app", new String(Files.readAllBytes(apk.toPath())));
        host.call("NativeUtils", "deleteApkFiles", new JSONArray());
        assertFalse(apk.exists());
    }

    @Test
    public void aWrongMd5IsShownAndTheUpdateCanStartAgain() throws Exception {
        // "0123" never matches the served digest, so no installer starts and the status shows the
        // MD5 error.
        VersionUpdateActivity activity = open("0123", false);
        assertNull(update(activity));
        assertEquals(activity.getString(R.string.update_md5_error), text(activity, R.id.tv_status));
        assertTrue(activity.findViewById(R.id.btn_update).isEnabled());
    }

    @Test
    public void aForcedUpdateCannotBeLeft() throws Exception {
        VersionUpdateActivity activity = open(md5, true);
        // A forced update hides cancel and ignores back, while an optional update finishes on
        // cancel.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_cancel).getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        VersionUpdateActivity optional = open(md5, false);
        host.click("btn_cancel");
        assertTrue(optional.isFinishing());
    }

    @Test
    public void optionsWithoutAKeyRejectAndOpenNoScreen() throws Exception {
        // Options holding only apkUrl make the call reject, and no screen opens.
        host.call("NativeUtils", "startActivity", new JSONArray().put(new JSONObject().put("apkUrl", server.url("app.apk"))));
        host.await("NativeUtils.startActivity reject");
        assertNull(host.screen);
    }
}
