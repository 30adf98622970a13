package com.elberix.rn.view;

/**
 * How the video fills the view; JS gets each value's ordinal as a view constant.
 */
public enum ScalableType {
    LEFT_TOP,
    FIT_XY,
    FIT_CENTER,
    CENTER_CROP
}
