package com.elberix.utils;

import android.os.Environment;

public class Constant {

    private static final String ROOT = Environment.getExternalStorageDirectory() + "/Android/data/com.elberix/";

    /**
     * Media that the decoder fetches; its size is the play cache that getCacheSize reports.
     */
    public static final String PLAY_VIDEO_CACHE_PATH = ROOT + "playcache";

    /**
     * The decoder's local output.
     */
    public static final String PLAY_VIDEO_LOCAL_PATH = ROOT + "playlocal";

    /**
     * Where the version update saves its APK.
     */
    public static final String SAVE_PATH = ROOT + "download";
}
