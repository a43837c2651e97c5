package com.cytetia.android.utils;

import android.content.Context;

import com.cytetia.android.util.ServiceUtils;

/**
 * The newer version's face of the uploader; the uploading is VideoUploadService's.
 */
public class SCVideoUploader {

    public static void startUploader(Context context) {
        ServiceUtils.startUploader(context);
    }
}
