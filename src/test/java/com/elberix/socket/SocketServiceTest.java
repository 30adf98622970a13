/*
 * Checks entering and leaving a live class through NativeUtils.enterLiveRoom against a local
 * LiveServer that logs each request. The checks cover the socket's connect, the join and leave
 * requests, the class-end rules driven by socket events carrying an endDate, and the polling that
 * runs while the socket cannot connect. LiveSDKWithUI.room is the state every test observes: it is
 * non-null while in class and null once the class has ended. enter runs before each test and waits
 * for /joinRoom. stop closes the SocketService singleton and the server so that no socket carries
 * over into the next test.
 */
package com.elberix.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.baijiayun.live.ui.LiveSDKWithUI;
import com.elberix.host.JsHost;
import com.elberix.host.LiveServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    private JsHost host;
    private LiveServer live;

    @Before
    public void enter() throws Exception {
        host = new JsHost();
        live = new LiveServer();
        // The session cookie is set before entering, because the connect entry is expected to
        // carry it.
        host.setCookie(live.url(), "et:sess=abc123");
        enterLiveRoom();
        awaitLog("/joinRoom");
    }

    private void enterLiveRoom() throws Exception {
        // The assertions map these arguments as follows: "12345" becomes the room id, "sign1" the
        // sign, "ac1" the join roomId and attendClassId, "sk1" the join username, "l1" the liveId,
        // and 0 the asRole.
        host.call("NativeUtils", "enterLiveRoom", new JSONArray(new Object[]{"12345", "sign1", "小明", "a.png", "n1",
                "ac1", "l1", live.url(), "sk1", 0}));
    }

    private int count(String what) throws Exception {
        JSONArray log = live.log();
        int n = 0;
        // An entry counts only when it has what as a top-level key. awaitLog instead matches what
        // anywhere in the entry's text.
        for (int j = 0; j < log.length(); j++) if (log.getJSONObject(j).has(what)) n++;
        return n;
    }

    /** Waits up to six seconds for the server to have logged n entries of this kind; returns how many it has. */
    private int awaitCount(String what, int n) throws Exception {
        for (int i = 0; i < 600 && count(what) < n; i++) host.waitFor(10);
        return count(what);
    }

    @After
    public void stop() {
        SocketService.getInstance().close();
        live.stop();
    }

    private JSONObject awaitLog(String what) throws Exception {
        // Polls up to 500 times at 10 ms each, about five seconds, and returns the first entry
        // whose JSON text contains what. On timeout it fails with the whole log.
        for (int i = 0; i < 500; i++) {
            JSONArray log = live.log();
            for (int j = 0; j < log.length(); j++) {
                if (log.getJSONObject(j).toString().contains(what)) return log.getJSONObject(j);
            }
            host.waitFor(10);
        }
        throw new AssertionError("the server received no " + what + ": " + live.log());
    }

    private static String inMinutes(int minutes) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The 60000L literal keeps the product in long arithmetic. For example, 10 minutes adds
        // 600000 ms to now, and the result is formatted as UTC with milliseconds and a Z.
        return utc.format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    private void event(String name, String liveStatus, int minutes) throws Exception {
        JSONObject data = new JSONObject().put("endDate", inMinutes(minutes))
                .put("livingInfo", new JSONObject().put("liveStatus", liveStatus));
        // The event sent is {evtName, evtData: {endDate, livingInfo: {liveStatus}}}. The 300 ms
        // wait gives the socket time to deliver it.
        live.emit(new JSONObject().put("evtName", name).put("evtData", data).toString());
        host.waitFor(300);
    }

    private boolean ended() {
        return LiveSDKWithUI.room == null;
    }

    @Test
    public void theClassIsEnteredJoinedAndEndedAtItsEndDate() throws Exception {
        assertEquals(12345, LiveSDKWithUI.room.roomId);
        assertEquals("小明", LiveSDKWithUI.room.user.name);
        assertEquals("sign1", LiveSDKWithUI.room.sign);
        assertTrue(awaitLog("connect").getString("connect").contains("et:sess=abc123"));
        assertEquals(1, host.bridge.received("NativeUtils.enterLiveRoom resolve").size());
        // A null room id makes enterLiveRoom reject.
        host.call("NativeUtils", "enterLiveRoom", new JSONArray(new Object[]{null, "sign1", "小明", "a.png", "n1",
                "ac1", "l1", live.url(), "sk1", 0}));
        host.await("NativeUtils.enterLiveRoom reject");
        // the session cookie goes to the server's host alone
        assertTrue(new RetrofitConfig().createOkHttpClient("abc123", live.url()).cookieJar()
                .loadForRequest(HttpUrl.get("http://localhost/")).isEmpty());
        JSONObject join = awaitLog("/joinRoom").getJSONObject("body");
        assertEquals("studentClassroom", join.getString("page"));
        assertEquals("ac1", join.getString("roomId"));
        assertEquals("sk1", join.getString("username"));
        assertEquals(0, join.getInt("asRole"));

        event("class:status", "live", 10);
        // The class ends 10 minutes out. The room is still held at 9 minutes and gone at 11.
        host.advance(9 * 60000);
        assertNotNull(LiveSDKWithUI.room);
        host.advance(2 * 60000);
        assertTrue(ended());
        // Ending the class shows this toast, and the audio mode is expected in communication mode
        // afterwards.
        assertEquals("远程直播已经结束", ShadowToast.getTextOfLatestToast());
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void exitLiveRoomLeavesTheRoomAndTheSdk() throws Exception {
        host.call("NativeUtils", "exitLiveRoom", new JSONArray(new Object[]{"ac1", "sk1"}));
        assertEquals("ac1", awaitLog("/leaveRoom").getJSONObject("body").getString("roomId"));
        assertTrue(ended());
    }

    @Test
    public void aStatusOtherThanLiveEndsTheClassAtOnce() throws Exception {
        event("class:status", "end", 10);
        assertTrue(ended());
    }

    @Test
    public void aLaterStatusOrAnExtendedEndMovesTheEnd() throws Exception {
        event("class:status", "live", 10);
        // The later status moves the end to 20 minutes, so the room is still held at 15. The
        // extension at t = 15 sets the end to 35. The room is still held at 30 and ended by 36.
        event("class:status", "live", 20);
        host.advance(15 * 60000);
        assertNotNull(LiveSDKWithUI.room);
        event("class:extendEndDate", "live", 20);
        host.advance(15 * 60000);
        assertNotNull(LiveSDKWithUI.room);
        host.advance(6 * 60000);
        assertTrue(ended());
    }

    @Test
    public void enteringAgainWhileDisconnectedClosesTheOldSocket() throws Exception {
        live.refuse();
        // The wait lets the socket notice the refused connection before entering again.
        host.waitFor(500);
        enterLiveRoom();
        live.accept();
        // Three connects are awaited, but only two must arrive: the first and the new one. The old
        // socket must not reconnect, so awaitCount runs out its six seconds and returns 2.
        assertEquals(2, awaitCount("connect", 3));
    }

    @Test
    public void liveEndEndsTheClassAtOnce() throws Exception {
        event("class:liveEnd", "live", 10);
        assertTrue(ended());
    }

    @Test
    public void whileDisconnectedTheServerIsPolledUntilItSaysTheClassIsOver() throws Exception {
        live.refuse();
        host.waitFor(500);
        // After a minute without a connection, the server's liveDataSign endpoint is polled with
        // the room, live and attend-class ids in its query.
        host.advance(60000);
        JSONObject poll = awaitLog("liveDataSign");
        assertTrue(poll.getString("liveDataSign").contains("roomId=12345"));
        assertTrue(poll.getString("liveDataSign").contains("liveId=l1"));
        assertTrue(poll.getString("liveDataSign").contains("attendClassId=ac1"));
        host.waitFor(300);
        assertNotNull(LiveSDKWithUI.room);

        // a server error or a failed request keeps the polling going
        live.sign("error");
        host.advance(60000);
        awaitCount("liveDataSign", 2);
        host.waitFor(300);
        assertNotNull(LiveSDKWithUI.room);
        live.sign("drop");
        host.advance(60000);
        awaitCount("liveDataSign", 3);
        host.waitFor(300);
        assertNotNull(LiveSDKWithUI.room);

        // Only a false reply ends the class.
        live.sign(false);
        host.advance(60000);
        for (int i = 0; i < 300 && !ended(); i++) host.waitFor(10);
        assertTrue(ended());

        // the next class, still disconnected, is polled again
        int polls = count("liveDataSign");
        // Entering again while the server still refuses starts a fresh minute of waiting, after
        // which a new poll arrives.
        enterLiveRoom();
        host.waitFor(500);
        host.advance(60000);
        assertTrue(awaitCount("liveDataSign", polls + 1) > polls);
    }
}
