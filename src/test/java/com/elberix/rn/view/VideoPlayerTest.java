/*
 * Plays a lesson section through the two video views, RCTVideo and VlcVideoTextureView, and checks
 * the events each sends to JS. The section is made of WAV parts served by the test server. Props
 * are built by section, which the video and vlc helpers wrap under the key each view reads (src or
 * source). Tests await preparation events, advance the clock and count onVideoProgress ticks to
 * see whether playback runs. Network loss, pause, seek, errors and frame capture are each checked
 * through those events.
 */
package com.elberix.rn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elberix.HostTestBase;
import com.elberix.R;
import com.elberix.TestMedia;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class VideoPlayerTest extends HostTestBase {

    @Before
    public void start() throws Exception {
        // The parts last 3000 ms and 1000 ms, and the duration assertions below expect those
        // lengths.
        TestMedia.wav(new File(served.getRoot(), "s1/part1.wav"), 3000);
        TestMedia.wav(new File(served.getRoot(), "s1/part2.wav"), 1000);
        host.call("NativeUtils", "saveToSp", new JSONArray(new Object[]{"userName", "student1"}));
    }

    private JSONObject section(String path) throws Exception {
        // Only the path differs between tests. The id, lesson, course and key stay fixed.
        return new JSONObject().put("id", "s1").put("lessonId", "l1").put("courseId", "c1").put("path", path).put("key", "k1");
    }

    private JSONObject video(String path) throws Exception {
        return new JSONObject().put("src", new JSONObject().put("sectionData", section(path)));
    }

    private JSONObject vlc(String path) throws Exception {
        return new JSONObject().put("source", new JSONObject().put("sectionData", section(path)));
    }

    @Test
    public void rctVideoPlaysASectionThroughTheDecoder() throws Exception {
        host.create(30, "RCTVideo", 800, 450, video(server.url("s1/part1.wav")));
        Map<?, ?> available = host.awaitEvent(30, "onVideoAvailableProgress");
        // Once the whole source is available, totalBytes and playableDuration carry the same
        // value.
        assertEquals(available.get("totalBytes"), available.get("playableDuration"));
        assertEquals(3000.0, host.awaitEvent(30, "onPrepared").get("duration"));
        host.advance(1000);
        assertFalse(host.events(30, "onVideoProgress").isEmpty());
        // a removed resizeMode goes back to the default
        host.props(30, new JSONObject().put("resizeMode", "1"));
        // Setting resizeMode and then clearing it with JSON null checks that a removed prop is
        // accepted.
        host.props(30, new JSONObject().put("resizeMode", JSONObject.NULL));

        // the network lost, playback pauses
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // The short advance lets the connectivity broadcast reach the player before the tick count
        // is taken. After that, a full second must add no progress events.
        host.advance(10);
        int ticks = host.events(30, "onVideoProgress").size();
        host.advance(1000);
        assertEquals(ticks, host.events(30, "onVideoProgress").size());

        host.props(30, new JSONObject().put("paused", true));
        ticks = host.events(30, "onVideoProgress").size();
        host.advance(1000);
        assertEquals(ticks, host.events(30, "onVideoProgress").size());

        // Seeking to 2500 in a 3000 ms clip leaves 500 ms to play, so one more second of clock
        // reaches onVideoEnd.
        host.props(30, new JSONObject().put("seek", 2500).put("paused", false));
        assertEquals(2500.0, host.events(30, "onVideoSeek").get(0).get("seekTime"));
        host.advance(1000);
        host.awaitEvent(30, "onVideoEnd");

        host.command(30, "saveCurrFrame", new JSONArray());
        assertEquals(1.0, host.events(30, "onSaveCurrFrameResult").get(0).get("msg"));
        // The frame capture is written as currVideoFrame.jpg in the external cache directory.
        assertTrue(new File(host.activity.getExternalCacheDir(), "currVideoFrame.jpg").isFile());
    }

    @Test
    public void aDecoderErrorReachesJsWithItsText() throws Exception {
        host.create(31, "RCTVideo", 800, 450, video(server.url("s1/missing.wav")));
        // A source that fails to load is reported with the text of the server_net_error string
        // resource.
        assertEquals(host.activity.getString(R.string.server_net_error), host.awaitEvent(31, "onVideoError").get("failDesc"));
        // a new source that fails too is reported again
        host.props(31, video(server.url("s1/missing2.wav")));
        // The second failure arrives asynchronously, so the loop polls up to 300 times at 10 ms
        // each.
        for (int i = 0; i < 300 && host.events(31, "onVideoError").size() < 2; i++) host.waitFor(10);
        assertEquals(2, host.events(31, "onVideoError").size());
    }

    @Test
    public void pausedBeforeItIsPreparedTheVideoDoesNotStart() throws Exception {
        // The view is paused from its first props, so it prepares but never sends a progress tick
        // even after two seconds.
        JSONObject props = video(server.url("s1/part1.wav")).put("paused", true);
        host.create(32, "RCTVideo", 800, 450, props);
        host.awaitEvent(32, "onPrepared");
        host.advance(2000);
        assertTrue(host.events(32, "onVideoProgress").isEmpty());
    }

    @Test
    public void vlcPlaysAPlainPathDirectly() throws Exception {
        host.create(33, "VlcVideoTextureView", 800, 450, vlc(server.url("s1/part2.wav")));
        host.awaitEvent(33, "videoPrepared");
        assertEquals(1000.0, host.awaitEvent(33, "onVideoDuration").get("duration"));
        // A single path plays without any downloadInfo event.
        assertTrue(host.events(33, "downloadInfo").isEmpty());
    }

    @Test
    public void vlcPlaysJoinedPartsThroughTheDecoder() throws Exception {
        // Two URLs joined by "|" produce a downloadInfo event before videoPrepared.
        host.create(34, "VlcVideoTextureView", 800, 450, vlc(server.url("s1/part1.wav") + "|" + server.url("s1/part2.wav")));
        host.awaitEvent(34, "downloadInfo");
        host.awaitEvent(34, "videoPrepared");
        assertEquals(3000.0, host.awaitEvent(34, "onVideoDuration").get("duration"));
        host.advance(1000);
        double played = (Double) host.awaitEvent(34, "onVideoProgress").get("currentTime");
        assertTrue(played > 0);

        host.props(34, new JSONObject().put("paused", true));
        // These commands run while the view is paused, and only the frame capture's success is
        // asserted.
        host.command(34, "seekVideo", new JSONArray().put(0));
        host.command(34, "setPlayRate", new JSONArray().put(1.5));
        host.command(34, "saveCurrFrame", new JSONArray());
        assertEquals(1.0, host.events(34, "onSaveCurrFrameResult").get(0).get("msg"));
    }

    @Test
    public void vlcSeekToZeroSeeksToOne() throws Exception {
        host.create(35, "VlcVideoTextureView", 800, 450, vlc(server.url("s1/part1.wav")));
        host.awaitEvent(35, "videoPrepared");
        host.advance(1000);
        host.props(35, new JSONObject().put("paused", true));
        host.command(35, "seekVideo", new JSONArray().put(0));
        host.advance(600);
        List<Map<?, ?>> progress = host.events(35, "onVideoProgress");
        // A seek to 0 is reported as a currentTime of 1.
        assertEquals(1.0, progress.get(progress.size() - 1).get("currentTime"));
    }

    @Test
    public void vlcWithoutANetworkSendsError101() throws Exception {
        for (NetworkInfo network : ((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            // Every network Robolectric reports is marked disconnected before the view exists, so
            // the view sees no connection from the start.
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        host.create(36, "VlcVideoTextureView", 800, 450, vlc(server.url("s1/part2.wav")));
        assertTrue(((String) host.awaitEvent(36, "onVideoErr").get("failDesc")).startsWith("101"));
    }
}
