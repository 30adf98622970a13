package com.baijiayun.livecore;

import com.baijiayun.livecore.context.LPConstants;

/**
 * Stand-in for the live-class SDK's settings (a sign-in and live-video service that is not served
 * here): only the two fields the app sets.
 */
public class LiveSDK {
    public static LPConstants.LPDeployType deployType;
    public static String customEnvironmentPrefix;
}
