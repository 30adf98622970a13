package com.baijiayun.livecore.models;

/**
 * Stand-in for the live-class SDK's signed room entry: the room, the user and the sign.
 */
public class LPSignEnterRoomModel {
    public final long roomId;
    public final LPUserModel user;
    public final String sign;

    public LPSignEnterRoomModel(long roomId, LPUserModel user, String sign) {
        this.roomId = roomId;
        this.user = user;
        this.sign = sign;
    }
}
