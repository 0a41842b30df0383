/*
 * Stand-in for the app-update library's DownloadManager (not rebuilt here): the builder calls that the app
 * makes; download() fetches the APK for real into the app's cache, checks its MD5 and then starts the
 * install intent on the main thread. A failure is logged and nothing is installed. No notification, no
 * dialog.
 */
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private final Builder builder;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    private DownloadManager(Builder builder) {
        this.builder = builder;
    }

    /**
     * The download always runs here, with nothing checked first and apkVersionCode never read; the
     * library first checks its parameters and skips the update unless that version code is newer
     * than the installed app's.
     */
    public void download() {
        new Thread(this::run, TAG).start();
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void run() {
        File apk = new File(builder.activity.getCacheDir(), builder.apkName);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            HttpURLConnection conn = (HttpURLConnection) new URL(builder.apkUrl).openConnection();
            connection = conn;
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Http response code = " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    md5.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            String sum = String.format("%032x", new BigInteger(1, md5.digest()));
            if (builder.apkMD5 != null && !builder.apkMD5.isEmpty() && !builder.apkMD5.equalsIgnoreCase(sum)) {
                throw new IOException("md5 mismatch: " + sum);
            }
            Log.i(TAG, "downloaded " + apk + " version " + builder.apkVersionName + " forced " + builder.forcedUpgrade);
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.activity.startActivity(intent);
            });
        } catch (Exception e) {
            apk.delete();
            Log.e(TAG, "download error: " + e);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String apkUrl = "";
        private String apkName = "appupdate.apk";
        private int apkVersionCode = Integer.MIN_VALUE;
        private String apkVersionName = "";
        private int smallIcon = -1;
        private boolean forcedUpgrade;
        private String apkSize = "";
        private String apkMD5 = "";
        private String apkDescription = "";

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder apkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
            return this;
        }

        public Builder apkName(String apkName) {
            this.apkName = apkName;
            return this;
        }

        public Builder apkVersionCode(int apkVersionCode) {
            this.apkVersionCode = apkVersionCode;
            return this;
        }

        public Builder apkVersionName(String apkVersionName) {
            this.apkVersionName = apkVersionName;
            return this;
        }

        public Builder smallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder forcedUpgrade(boolean forcedUpgrade) {
            this.forcedUpgrade = forcedUpgrade;
            return this;
        }

        public Builder apkSize(String apkSize) {
            this.apkSize = apkSize;
            return this;
        }

        public Builder apkMD5(String apkMD5) {
            this.apkMD5 = apkMD5;
            return this;
        }

        public Builder apkDescription(String apkDescription) {
            this.apkDescription = apkDescription;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
