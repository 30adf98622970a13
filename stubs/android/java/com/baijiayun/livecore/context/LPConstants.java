package com.baijiayun.livecore.context;

/**
 * Stand-in for the live-class SDK's constants: the values the app uses.
 */
public class LPConstants {
    public enum LPDeployType {Product}

    public enum LPUserType {Student}
}
