/*
 * Keeps one socket.io connection to the class server and ends the live class when the server
 * reports it is over. checkAndConnectSocket stores the class ids and builds the socket. Disconnect
 * and error events start a polling loop that POSTs to /api/liveDataSign every minute, and a
 * successful connect joins the room and stops that loop. "ecEvent" messages schedule or fire a
 * class-end message, which runs quitLive. Socket callbacks, OkHttp callbacks and queued messages
 * all share the singleton's fields and its one Handler.
 */
package com.elberix.socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baijiayun.live.ui.LiveSDKWithUI;
import com.elberix.MainApplication;
import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketService {
    private static final SocketService ourInstance = new SocketService();
    private String roomId;
    private String liveId;
    private String attendClassId;
    private String serverURL;
    private OkHttpClient okHttpClient;

    public static SocketService getInstance() {
        return ourInstance;
    }

    private SocketService() {

    }

    private Socket mSocket;

    /**
     * These are message ids for the handler; any message whose what is not CHECKSTATUS is handled
     * as class end. CHECKSTATUSDELAY is 60,000 ms between checks.
     */
    private final int CHECKSTATUS = 777;
    private final int CLASSEND = 666;
    private final int CHECKSTATUSDELAY = 60 * 1000;
    private boolean looping;
    /**
     * Handler(Callback) binds to the looper of the thread that builds the singleton when the class
     * loads, so every delayed check and class end runs there. Returning true marks the message
     * handled.
     */
    public Handler handler = new Handler(message -> {
        if (message.what == CHECKSTATUS) {
            debugToast("CHECKSTATUS");
            checkStatus();
        } else {
            quitLive();
        }
        return true;
    });


    /**
     * If the response body contains "true" anywhere, or the request fails or gets an error
     * status, another check is queued in 60 s. Any other body ends the class at once.
     */
    private void checkStatus() {
        // The ids come from the last checkAndConnectSocket call. okHttpClient is the one from
        // initWebSocket, so this request carries the et:sess cookie.
        FormBody requestBody = new FormBody.Builder()
                .add("roomId", roomId)
                .add("liveId", liveId)
                .add("attendClassId", attendClassId)
                .build();
        Request request = new Request.Builder()
                .url(this.serverURL + "/api/liveDataSign")
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is treated like a still-live answer, and the check is retried
                // in a minute.
                handler.sendEmptyMessageDelayed(CHECKSTATUS, CHECKSTATUSDELAY);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This callback runs on an OkHttp thread, so later work goes back through the
                // handler to run on its looper.
                String str = response.body().string();
                debugToast(str);
                if (str.contains("true") || !response.isSuccessful()) {
                    Message message = Message.obtain();
                    message.what = CHECKSTATUS;
                    handler.sendMessageDelayed(message, CHECKSTATUSDELAY);
                } else {
                    // Any queued class end is replaced by one sent at once, and pending checks are
                    // dropped so the loop stops.
                    handler.removeMessages(CLASSEND);
                    handler.sendEmptyMessageDelayed(CLASSEND, 0);
                    handler.removeMessages(CHECKSTATUS);
                }
            }
        });
    }

    /**
     * 退出课堂
     */
    private void quitLive() {
        this.close();
        LiveSDKWithUI.exitLive();
        AudioManager audioManager = (AudioManager) MainApplication.getApplication().getSystemService(
                Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
        Toast.makeText(MainApplication.getApplication(), "远程直播已经结束", Toast.LENGTH_LONG).show();
        // Clears every pending check and class-end message. Resetting looping lets a later
        // disconnect start a fresh loop.
        handler.removeCallbacksAndMessages(null);
        looping = false;
    }

    /**
     * The looping flag keeps a single check chain alive while disconnected. EVENT_CONNECT resets
     * the flag and cancels the pending check; quitLive resets it too.
     */
    private void enterLoop() {
        if(looping) return;
        looping = true;
        Message message = Message.obtain();
        message.what = CHECKSTATUS;
        handler.sendMessageDelayed(message, CHECKSTATUSDELAY);
    }

    /**
     * serverURL must be an http or https base URL, because it serves as the socket URI, the source
     * of the cookie's domain and the prefix of /api/liveDataSign.
     */
    public void checkAndConnectSocket(String attendClassId, String roomId, String userNo, String liveId, String sess, String serverURL, final int asRole) {
        this.roomId = roomId;
        this.liveId = liveId;
        this.serverURL = serverURL;
        this.attendClassId = attendClassId;
        // The ids are updated on every call, but a new socket is built only when none exists or
        // the current one is not connected, which is closed first.
        if (mSocket == null || !mSocket.connected()) {
            close();
            initWebSocket(userNo, sess, serverURL, asRole);
        }
    }

    public void initWebSocket(String userNo, String sess, String serverURL, final int asRole) {
        IO.Options options = new IO.Options();
        // Only the websocket transport is used, at path /socket.io/web, with up to 1000
        // reconnection attempts.
        options.transports = new String[]{"websocket"};
        options.reconnectionAttempts = 1000;
        options.path = "/socket.io/web";
        options.reconnection = true;

        // One client serves both the socket and the status checks, so both send the session
        // cookie. Each call replaces okHttpClient.
        okHttpClient = new RetrofitConfig().createOkHttpClient(sess, serverURL);
        options.callFactory = okHttpClient;
        options.webSocketFactory = okHttpClient;
        try {
            mSocket = IO.socket(URI.create(serverURL), options);
            mSocket.on("connecting", args -> {
                enterLoop();
                debugToast("socket-io 连接中");
            });
            mSocket.on("reconnect", args -> {
                debugToast("socket-io 重试中");
                enterLoop();
            });
            mSocket.on(Socket.EVENT_CONNECT, args -> {
                debugToast("socket-io 链接成功");
                // The room joined is attendClassId, not the stored roomId; getInstance() returns
                // this same object.
                getInstance().joinRoom(attendClassId, userNo);
                looping = false;
                handler.removeMessages(CHECKSTATUS);
            });
            mSocket.on(Socket.EVENT_DISCONNECT, args -> {
                debugToast("socket-io 链接断开");
                enterLoop();
            });
            mSocket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                enterLoop();
                debugToast("socket-io 链接失败");
            });
            //ecEvent
            mSocket.on("ecEvent", args -> {
                JSONObject evtData = (JSONObject) args[0];
                if (evtData == null) return;
                debugToast(evtData.toString());
                handleEvent(liveId, evtData, asRole);
            });

            mSocket.on("kick", args -> {
            });

            mSocket.on("kicked", args -> {
                JSONObject evtData = (JSONObject) args[0];
            });

            // class:status
            mSocket.on("class:status", args -> {
                JSONObject evtData = (JSONObject) args[0];
            });
            // 开始连接
            mSocket.connect();
        } catch (Exception e) {
            debugToast("socket-io 异常" + e);
        }
    }

    /**
     * Events arrive as {evtName, evtData}, and only class:status, class:liveEnd and
     * class:extendEndDate act. A missing key throws JSONException, which is logged and ends
     * handling.
     */
    private void handleEvent(String liveId, JSONObject jo, int asRole) {
        try {
            String evtName = jo.getString("evtName");
            long end;
            switch (evtName) {
                //课堂信息变更时触发
                case "class:status":
                    JSONObject evtData = jo.getJSONObject("evtData");
                    // The end of an earlier status is dropped; this one's end replaces it.
                    handler.removeMessages(CLASSEND);
                    // If livingInfo reports a status other than live or singleLive, an immediate
                    // class end is already queued and no end date is read.
                    if (reCheckStatus(evtData.getJSONObject("livingInfo"))) return;

                    // The delay is the time from now to endDate in ms, e.g. 1,800,000 for an end
                    // 30 minutes ahead. Handler treats a past end's negative delay as 0, so the
                    // class ends at once.
                    end = utcToLocalLong(evtData.getString("endDate"));
                    handler.sendEmptyMessageDelayed(CLASSEND, end);
                    checkEnd(asRole, evtData);
                    break;
                //直播结束时触发
                case "class:liveEnd":
                    debugToast("shoudaole class:liveEnd");
                    handler.removeMessages(CLASSEND);
                    handler.sendEmptyMessageDelayed(CLASSEND, 0);
                    break;
                //延长结束时间时触发
                case "class:extendEndDate":
                    JSONObject extendData = jo.getJSONObject("evtData");
                    end = utcToLocalLong(extendData.getString("endDate"));
                    handler.removeMessages(CLASSEND);
                    handler.sendEmptyMessageDelayed(CLASSEND, end);
                    Log.e("initWebSocket1: ", end + "");
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when liveStatus is read and is neither live nor singleLive, after queueing
     * an immediate end. If reading liveStatus throws, an immediate end is queued but false is
     * returned, so the caller also queues the endDate end. A null livingInfo returns false.
     */
    private boolean reCheckStatus(JSONObject livingInfo) {
        if (livingInfo != null) {
            try {
                String liveStatus = livingInfo.getString("liveStatus");
                if (!("live".equals(liveStatus) || "singleLive".equals(liveStatus))) {
                    handler.removeMessages(CLASSEND);
                    handler.sendEmptyMessageDelayed(CLASSEND, 0);
                    return true;
                }
            } catch (Exception e) {
                handler.removeMessages(CLASSEND);
                handler.sendEmptyMessageDelayed(CLASSEND, 0);
            }
        }
        return false;
    }

    /**
     * Queues an immediate class end when jsonObject has no livingInfo object; otherwise it changes
     * nothing.
     */
    private void checkEnd(int asRole, JSONObject jsonObject) {
        try {
            JSONObject livingInfo = jsonObject.getJSONObject("livingInfo");
        } catch (Exception e) {
            handler.removeMessages(CLASSEND);
            handler.sendEmptyMessageDelayed(CLASSEND, 0);
        }
    }

    @SuppressLint("CheckResult")
    private void debugToast(String str) {
        Log.e("debugToast: ", str);
    }

    /**
     * 通用方法
     */
    public void wsPutAsync(String key, String value) {
        // Emits key, a null query and the value, and sends nothing when there is no socket.
        // wsGetAsync below sends the query and a null value instead.
        if (mSocket != null) mSocket.emit("wsPUT", key, null, value);
    }

    /**
     * 通用方法
     */
    public void wsGetAsync(String key, String query) {
        if (mSocket != null) mSocket.emit("wsGET", key, query, null);
    }

    public void joinRoom(String roomId, String userNo) {
        joinOrLeaveRoom(roomId, userNo, true);
    }

    public void leaveRoom(String roomId, String userNo) {
        joinOrLeaveRoom(roomId, userNo, false);
    }

    /**
     * Sends a JSON object through wsPUT to /joinRoom or /leaveRoom. It holds page
     * studentClassroom, the room id, username userNo and asRole fixed at 0.
     */
    public void joinOrLeaveRoom(String roomId, String userNo, boolean isJoin) {
        Map<String, Object> map = new HashMap<>();
        map.put("page", "studentClassroom");
        map.put("roomId", roomId);
        map.put("username", userNo);
        map.put("asRole", 0);
        wsPutAsync(isJoin ? "/joinRoom" : "/leaveRoom", new Gson().toJson(map));
    }

    public void close() {
        // Setting the field to null is what makes checkAndConnectSocket build a new socket; a
        // second close call does nothing.
        if (mSocket != null) mSocket.close();
        mSocket = null;
    }

    /**
     * Returns the milliseconds from now until utcTime, read as UTC in yyyy-MM-dd'T'HH:mm:ss.SSS
     * form; parse ignores trailing text such as a Z. Formatting in the default zone and parsing
     * back in that zone gives the same instant, so an end 90 s ahead yields 90000.
     */
    public static Long utcToLocalLong(String utcTime) {
        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//按 UTC 时区解析
        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormater.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat localFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        localFormater.setTimeZone(TimeZone.getDefault());
        String localTimeStr = localFormater.format(gpsUTCDate.getTime());//格式化成本地时间
        try {
            gpsUTCDate = localFormater.parse(localTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date date = new Date();
        return gpsUTCDate.getTime() - date.getTime();
    }
}
