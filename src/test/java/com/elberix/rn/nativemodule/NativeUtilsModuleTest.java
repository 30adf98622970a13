/*
 * Exercises the NativeUtils module through the test host. It covers constants and device facts,
 * shared preferences, cache measuring and cleanup, audio fetching from the local test server,
 * plugin state, the eye-protection overlay and process exit. Replies are read straight from
 * host.bridge when they arrive within the call, or with host.await when the work runs in the
 * background. The last test shows that, without a current activity, the calls it makes reject
 * before doing any work.
 */
package com.elberix.rn.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.elberix.HostTestBase;
import com.elberix.MainActivity;
import com.elberix.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class NativeUtilsModuleTest extends HostTestBase {

    private void call(String method, Object... args) throws Exception {
        host.call("NativeUtils", method, new JSONArray(args));
    }

    /**
     * Creates the parent folders and writes a zero-filled file of the given length, which is
     * enough for size and deletion checks.
     */
    private static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    @Test
    public void constantsAndDeviceInfoComeFromTheApp() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // A total of 2147483648 bytes comes back as that number followed by a space.
        memory.totalMem = 2147483648L;
        shadowOf((ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        call("getConstants");
        call("getBootTime");
        call("getRamMem");
        call("getAppInfo");
        Map<?, ?> constants = (Map<?, ?>) host.bridge.received("NativeUtils.getConstants").get(0).args.get(0);
        assertEquals(1.0, constants.get("APP_VERSION"));
        assertEquals("1.0", constants.get("APP_VERSION_NAME"));
        assertEquals("2.9", constants.get("JS_VERSION"));
        assertEquals(Constant.PLAY_VIDEO_CACHE_PATH, constants.get("play_cache_path"));
        // This equality holds because the Robolectric clock does not move between the call and the
        // check.
        assertEquals(List.of(String.valueOf(SystemClock.elapsedRealtime())), host.await("NativeUtils.getBootTime resolve"));
        assertEquals(List.of("2147483648 "), host.await("NativeUtils.getRamMem resolve"));
        assertEquals(List.of(Map.of("versionName", "1.0", "versionCode", 1.0)), host.await("NativeUtils.getAppInfo resolve"));
    }

    @Test
    public void saveToSpWritesTheFileTheVideoViewsRead() throws Exception {
        call("saveToSp", "userName", "student1");
        assertEquals("student1", host.activity.getSharedPreferences("global_et", Context.MODE_PRIVATE).getString("userName", ""));
    }

    @Test
    public void cacheIsMeasuredAndCleaned() throws Exception {
        File cache = new File(Constant.PLAY_VIDEO_CACHE_PATH);
        // 1048576 plus 524288 bytes is 1.5 MiB, and the nested file in lesson/ is counted too, so
        // the size covers the whole tree in megabytes.
        write(new File(cache, "lesson/a.ts"), 1048576);
        write(new File(cache, "b.ts"), 524288);
        call("getCacheSize");
        assertEquals(List.of(1.5), host.await("NativeUtils.getCacheSize resolve"));

        // deleteFile removes the directory together with everything under it.
        call("deleteFile", cache.getPath());
        host.await("NativeUtils.deleteFile resolve");
        assertFalse(cache.exists());

        File external = host.activity.getExternalCacheDir();
        // Only the .amr file lying directly in the external cache is removed; the one in a
        // subfolder survives.
        File audio = write(new File(external, "a.amr"), 10);
        File kept = write(new File(external, "dir/b.amr"), 10);
        call("deleteAudioCache");
        assertFalse(audio.exists());
        assertTrue(kept.exists());

        // Deletion needs both the name prefix the updater saves under and the .apk extension, so
        // the other apk and the same-named .txt stay.
        File apk = write(new File(Constant.SAVE_PATH, "JianErYou12.apk"), 10);
        File otherApk = write(new File(Constant.SAVE_PATH, "other.apk"), 10);
        File notApk = write(new File(Constant.SAVE_PATH, "JianErYou12.txt"), 10);
        call("deleteApkFiles");
        assertFalse(apk.exists());
        assertTrue(otherApk.exists() && notApk.exists());
    }

    @Test
    public void deletingAMissingFileRejects() throws Exception {
        call("deleteFile", "/no/such/file");
        // A missing path rejects rather than resolving, and carries this message.
        assertEquals("File does not exist", ((Map<?, ?>) host.await("NativeUtils.deleteFile reject").get(0)).get("message"));
    }

    @Test
    public void systemScreensOpen() throws Exception {
        call("goToSystemSetting");
        call("skipDateSetting");
        // The two settings intents are the last two activities started, in call order.
        int n = host.started.size();
        assertEquals(Settings.ACTION_SETTINGS, host.started.get(n - 2).getAction());
        assertEquals(Settings.ACTION_DATE_SETTINGS, host.started.get(n - 1).getAction());
    }

    @Test
    public void audioIsFetchedOnceForEachName() throws Exception {
        Files.write(new File(served.getRoot(), "q1.amr").toPath(), "voice".getBytes());
        call("fetchAudio", server.url("q1.amr"));
        String path = (String) ((Map<?, ?>) host.await("NativeUtils.fetchAudio resolve").get(0)).get("audioPath");
        assertEquals(new File(host.activity.getExternalCacheDir(), "tempAudioFile.amr").getPath(), path);
        assertEquals("voice", new String(Files.readAllBytes(new File(path).toPath())));

        // Both named fetches of the same name resolve, yet the server sees two requests in all:
        // one from fetchAudio and one from the first named fetch. The second named fetch therefore
        // reuses the saved file.
        call("fetchAudioWithName", server.url("q1.amr"), "q1.amr");
        host.await("NativeUtils.fetchAudioWithName resolve");
        call("fetchAudioWithName", server.url("q1.amr"), "q1.amr");
        assertEquals(2, host.bridge.received("NativeUtils.fetchAudioWithName resolve").size());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void aNewFetchCancelsTheOldOne() throws Exception {
        Files.write(new File(served.getRoot(), "q1.amr").toPath(), "voice".getBytes());
        // A one-second server delay keeps the first download in flight when the second one starts.
        server.delay = 1000;
        call("fetchAudio", server.url("q1.amr"));
        call("fetchAudioWithName", server.url("q1.amr"), "q2.amr");
        // The cancelled fetch still resolves, with audioPath set to "cancelled", while the newer
        // fetch resolves with its own file.
        assertEquals(Map.of("audioPath", "cancelled"), host.await("NativeUtils.fetchAudio resolve").get(0));
        assertTrue(((String) ((Map<?, ?>) host.await("NativeUtils.fetchAudioWithName resolve").get(0)).get("audioPath")).endsWith("q2.amr"));
    }

    @Test
    public void aFailedFetchRejects() throws Exception {
        call("fetchAudio", server.url("missing.amr"));
        host.await("NativeUtils.fetchAudio reject");
    }

    @Test
    public void tbsStateIsReportedAndItsConfigDeleted() throws Exception {
        call("startDownLoadTbs");
        // getDir returns a folder inside the app data directory, so its parent is that data
        // directory, where the plugin files are planted.
        File dataDir = host.activity.getDir("shared_prefs", Context.MODE_PRIVATE).getParentFile();
        File config = write(new File(dataDir, "shared_prefs/tbs_download_config.xml"), 10);
        File core = write(new File(dataDir, "app_tbs/core"), 10);
        File other = write(new File(dataDir, "files/x"), 10);
        // deleteTbsConfig removes the config in shared_prefs and the file under app_tbs, but
        // leaves unrelated files.
        call("deleteTbsConfig");
        assertFalse(config.exists());
        assertFalse(core.exists());
        assertTrue(other.exists());
        call("getPluginState");
        Map<?, ?> state = (Map<?, ?>) host.await("NativeUtils.getPluginState resolve").get(0);
        assertEquals(-1.0, state.get("pluginDownloadProgress"));
        // The reported state has four entries, with pluginDownloadProgress at -1.
        assertEquals(4, state.size());
    }

    @Test
    public void eyeProtectionTintsTheOverlay() throws Exception {
        MainActivity activity = host.activity;
        call("protectEye", true);
        // Turning protection on uses level 30, and setting progress 80 tints the overlay with
        // alpha 180; turning it off leaves the overlay transparent.
        assertEquals(activity.getFilterColor(30), overlayColor());
        call("setProtectEyeProgress", 80);
        assertEquals(Color.argb(180, 10, 10, 0), overlayColor());
        call("protectEye", false);
        assertEquals(Color.TRANSPARENT, overlayColor());
        // Each call resolves once: the two protectEye calls give two replies and the progress call
        // gives one.
        assertEquals(2, host.bridge.received("NativeUtils.protectEye resolve").size());
        assertEquals(1, host.bridge.received("NativeUtils.setProtectEyeProgress resolve").size());
    }

    @Test
    public void exitAppKillsTheProcess() throws Exception {
        call("exitApp");
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void withoutACurrentActivityCallsReject() throws Exception {
        host.context.onHostDestroy();
        call("getAppInfo");
        call("protectEye", true);
        call("fetchAudio", server.url("q1.amr"));
        assertEquals("currentActivity is null", ((Map<?, ?>) host.await("NativeUtils.getAppInfo reject").get(0)).get("message"));
        host.await("NativeUtils.protectEye reject");
        host.await("NativeUtils.fetchAudio reject");
        // No request reaches the server, so fetchAudio rejects before downloading.
        assertTrue(server.requests.isEmpty());
    }

    /**
     * Reads MainActivity's private field view by reflection; its background must be a
     * ColorDrawable for the cast to hold.
     */
    private int overlayColor() throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField("view");
        field.setAccessible(true);
        return ((ColorDrawable) ((View) field.get(host.activity)).getBackground()).getColor();
    }
}
