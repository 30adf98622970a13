package com.baijiayun.live.ui;

import android.content.Context;

import com.baijiayun.livecore.models.LPSignEnterRoomModel;

/**
 * Stand-in for the live-class SDK's room screen, a sign-in and live-video service that is not
 * rebuilt here: entering keeps the room it was given, exiting ends it.
 */
public class LiveSDKWithUI {
    /** The room entered and not yet exited, or null. */
    public static LPSignEnterRoomModel room;

    public static void enterRoom(Context context, LPSignEnterRoomModel model) {
        room = model;
    }

    public static void exitLive() {
        room = null;
    }
}
