/*
 * Holds the details of one available release: where to download the APK, the MD5 it should have,
 * the release notes, whether the update is forced, and its version name and code. It is a plain
 * Serializable bean, so it can ride whole in an Intent extra to VersionUpdateActivity.
 */
package com.elberix.rn.versionUpdate;

import java.io.Serializable;

/**
 * A new app version as JS describes it; travels to VersionUpdateActivity as the extra "bean".
 */
public class VersionBean implements Serializable {
    private String apkUrl;
    /**
     * VersionUpdateActivity compares this case-insensitively with the lowercase hex digest of the
     * downloaded file, so it must be set before a download completes.
     */
    private String md5;
    private String updateInfo;
    /**
     * When true, VersionUpdateActivity hides Cancel and ignores Back.
     */
    private boolean forcedUpdate;
    private String versionName;
    /**
     * Used in the saved APK's file name, so two downloads of the same code write to the same path.
     */
    private int versionCode;

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    public boolean isForcedUpdate() {
        return forcedUpdate;
    }

    public void setForcedUpdate(boolean forcedUpdate) {
        this.forcedUpdate = forcedUpdate;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
