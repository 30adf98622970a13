/*
 * Drives an in-app update. onCreate reads the VersionBean from the "bean" extra and shows its name
 * and notes. The update button starts an xUtils download into Constant.SAVE_PATH. On success the
 * file's MD5 is checked against the bean before the installer is launched through a FileProvider
 * URI. A mismatch deletes the file, and both failures go through failed, which shows a message and
 * re-enables the button so the user can try again. When forcedUpdate is set, Cancel is hidden and
 * Back is ignored.
 */
package com.elberix.rn.versionUpdate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elberix.R;
import com.elberix.utils.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Shows the new version and its notes, downloads the APK, checks its MD5 and hands it to the
 * installer. A forced update cannot be left.
 */
public class VersionUpdateActivity extends Activity {
    private VersionBean bean;
    private ProgressBar pbDownload;
    private TextView tvStatus;
    private Button btnUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_update);
        // The extra must be present: later steps read bean without a null check.
        bean = (VersionBean) getIntent().getSerializableExtra("bean");
        ((TextView) findViewById(R.id.tv_version)).setText(bean.getVersionName());
        ((TextView) findViewById(R.id.tv_update_info)).setText(bean.getUpdateInfo());
        pbDownload = findViewById(R.id.pb_download);
        tvStatus = findViewById(R.id.tv_status);
        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(v -> download());
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(bean.isForcedUpdate() ? View.GONE : View.VISIBLE);
        btnCancel.setOnClickListener(v -> finish());
    }

    @Override
    public void onBackPressed() {
        if (!bean.isForcedUpdate()) {
            super.onBackPressed();
        }
    }

    // The name starts with JianErYou and ends with .apk, so deleteApkFiles cleans it up later.
    private void download() {
        // Disabled first so a second tap cannot start a parallel request. Only failed turns it
        // back on; after a successful check the installer takes over.
        btnUpdate.setEnabled(false);
        tvStatus.setText(R.string.update_downloading);
        RequestParams params = new RequestParams(bean.getApkUrl());
        // With versionCode 42 the file is SAVE_PATH + "/JianErYou42.apk".
        params.setSaveFilePath(Constant.SAVE_PATH + "/JianErYou" + bean.getVersionCode() + ".apk");
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // total is not positive when no length is known, and then the bar is left as it is
                // rather than dividing by zero. current is multiplied by 100 before dividing, in
                // long arithmetic: 3 MB of 12 MB gives 25, whereas 3/12 first would give 0.
                if (total > 0) {
                    pbDownload.setProgress((int) (current * 100 / total));
                }
            }

            @Override
            public void onSuccess(File apk) {
                // md5 returns an empty string when the file cannot be read. That fails against any
                // non-empty expected hash, so an unreadable file is deleted like a mismatching
                // one.
                if (bean.getMd5().equalsIgnoreCase(md5(apk))) {
                    tvStatus.setText(R.string.update_install);
                    install(apk);
                } else {
                    apk.delete();
                    failed(R.string.update_md5_error);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                failed(R.string.update_download_error);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void failed(int message) {
        tvStatus.setText(message);
        btnUpdate.setEnabled(true);
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", and the file must lie under one of its configured paths; otherwise
        // getUriForFile throws IllegalArgumentException.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK launches the installer
        // in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Feeds the digest 8 KB at a time, so the APK never has to fit in memory; read returns
            // -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            // Signum 1 makes BigInteger treat the 16 digest bytes as unsigned. %032x pads with
            // leading zeros, so a digest that begins with a zero byte still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
