package com.cytetia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.cytetia.android.utils.ImageManager;

/**
 * Posts a push's notification once its image is there, with the image as the large icon; without
 * the image the notification is posted all the same.
 */
class NotificationImageCallback implements ImageManager.ImageCallback {
    private final long notificationId;
    private final String userKey;
    private final String videoKey;
    private final Context context;
    private final NotificationCompat.Builder notification;

    /**
     * service and image are those the image was asked for by; the notification needs the rest.
     */
    NotificationImageCallback(GCMIntentService service, String image, long notificationId,
            String userKey, String videoKey, Context context, NotificationCompat.Builder notification) {
        this.notificationId = notificationId;
        this.userKey = userKey;
        this.videoKey = videoKey;
        this.context = context;
        this.notification = notification;
    }

    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        if (bitmap != null) {
            notification.setLargeIcon(bitmap);
        }
        GCMIntentService.notifyUser(notificationId, userKey, videoKey, context, notification);
    }
}
