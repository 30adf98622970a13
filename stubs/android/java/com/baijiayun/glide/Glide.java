package com.baijiayun.glide;

import android.content.Context;

import com.bumptech.glide.RequestManager;

/**
 * Stand-in for the live-class SDK's copy of Glide (the SDK is not served): hands on to the served
 * Glide.
 */
public class Glide {
    public static RequestManager with(Context context) {
        return com.bumptech.glide.Glide.with(context);
    }
}
