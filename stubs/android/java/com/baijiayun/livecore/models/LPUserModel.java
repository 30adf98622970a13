package com.baijiayun.livecore.models;

import com.baijiayun.livecore.context.LPConstants;

/**
 * Stand-in for the live-class SDK's user: the fields the app fills.
 */
public class LPUserModel {
    public String name;
    public String avatar;
    public String number;
    public LPConstants.LPUserType type;
}
