// Stand-in for android-upload-service's UploadRequest: the URL, files and notification texts of one multipart upload.
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UploadRequest {
    final Context context;
    final String uploadId;
    final String url;
    final List<String[]> files = new ArrayList<>(); // path, parameter name, file name, content type
    int icon = android.R.drawable.ic_menu_upload;
    String title;
    String message;
    String completed;
    String error;
    boolean autoClearOnSuccess;

    public UploadRequest(Context context, String uploadId, String url) {
        this.context = context;
        this.uploadId = uploadId;
        this.url = url;
    }

    public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
        files.add(new String[] {path, parameterName, fileName, contentType});
    }

    public void setNotificationConfig(int iconResourceID, String title, String message, String completed,
            String error, boolean autoClearOnSuccess) {
        this.icon = iconResourceID;
        this.title = title;
        this.message = message;
        this.completed = completed;
        this.error = error;
        this.autoClearOnSuccess = autoClearOnSuccess;
    }
}
