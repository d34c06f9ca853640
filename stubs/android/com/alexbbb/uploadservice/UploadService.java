// Stand-in for android-upload-service's UploadService: POSTs the files as multipart/form-data on a background thread, with a notification.
package com.alexbbb.uploadservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UploadService {
    private UploadService() {}

    /** Throws on a bad URL or no readable file; else shows "title / message" and uploads on a new thread. */
    public static void startUpload(UploadRequest r) throws MalformedURLException {
        URL url = new URL(r.url);
        if (!url.getProtocol().startsWith("http") || r.files.isEmpty()) {
            throw new IllegalArgumentException("Bad upload request: " + r.url + ", " + r.files.size() + " files");
        }
        for (String[] f : r.files) {
            if (f[0] == null || !new File(f[0]).canRead()) {
                throw new IllegalArgumentException("Cannot read file to upload: " + f[0]);
            }
        }
        Context context = r.context.getApplicationContext() != null ? r.context.getApplicationContext() : r.context;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = r.uploadId.hashCode();
        notify(context, nm, id, r, r.message, true);
        // Unlike the library, whose UploadService is an Android service that reports progress and
        // results through broadcasts, this stub uploads on a plain thread of the calling process.
        // It reports only through its notification and the log.
        new Thread(() -> {
            int code = -1;
            try {
                code = post(url, r);
            } catch (IOException e) {
                Log.e("UploadService", "Upload " + r.uploadId + " failed", e);
            }
            boolean ok = code >= 200 && code < 300;
            Log.println(ok ? Log.INFO : Log.ERROR, "UploadService", "Upload " + r.uploadId + ": HTTP " + code);
            if (ok && r.autoClearOnSuccess) {
                nm.cancel(id);
            } else {
                notify(context, nm, id, r, ok ? r.completed : r.error, false);
            }
        }, "UploadService-" + r.uploadId).start();
    }

    /** One part per file, named by its parameter name, with its file name and content type. */
    private static int post(URL url, UploadRequest r) throws IOException {
        String boundary = "----UploadServiceBoundary" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] f : r.files) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[1] + "\"; filename=\"" + f[2]
                    + "\"\r\nContent-Type: " + (f[3] != null ? f[3] : "application/octet-stream") + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(new File(f[0]).toPath()));
            body.write('\r');
            body.write('\n');
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setFixedLengthStreamingMode(body.size());
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = conn.getOutputStream()) {
                body.writeTo(out);
            }
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    private static void notify(Context context, NotificationManager nm, int id, UploadRequest r, String text, boolean ongoing) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("uploads", "Uploads", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(context, "uploads");
        } else {
            b = new Notification.Builder(context);
        }
        b.setSmallIcon(r.icon).setContentTitle(r.title).setContentText(text).setOngoing(ongoing).setAutoCancel(!ongoing);
        nm.notify(id, ongoing ? b.setProgress(0, 0, true).build() : b.build());
    }
}
