/*
 * Shows pending video uploads in the same row layout as the video list, with the actions area
 * replaced by a progress bar. bindView tags each row with the upload's phone tag and records it in
 * mViews. updateProgress later finds rows by that tag and moves their progress bar, treating -1 as
 * unknown progress. Thumbnails are decoded from the local video file by a ThumbnailGetter picked
 * by SDK level, and the actor slots are always hidden.
 */
package com.cytetia.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.util.ImageDownloader;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.util.WeakSet;

/**
 * {@link CursorAdapter} for pending video uploads. Shows the upload progress
 * in place of the video actions and local thumbnails of the video file.
 */
public class VideoUploadAdapter extends CursorAdapter {
    /**
     * Each index constant is the position of its column in PROJECTION.
     */
    public interface Query {
        public final static String[] PROJECTION = new String[] {
                "_id",
                "videoupload_title",
                "videoupload_duration",
                "videoupload_start_time",
                "videoupload_phone_tag",
                "video_owner_name",
                "video_owner_picture_url",
                "videoupload_path"
        };

        final static int _ID = 0;
        final static int VIDEOUPLOAD_TITLE = 1;
        final static int VIDEOUPLOAD_DURATION = 2;
        final static int VIDEOUPLOAD_START_TIME = 3;
        final static int VIDEOUPLOAD_PHONE_TAG = 4;
        final static int VIDEO_OWNER_NAME = 5;
        final static int VIDEO_OWNER_PICTURE = 6;
        final static int VIDEOUPLOAD_PATH = 7;
    }

    private final Activity mContext;
    private final Resources mRes;
    /**
     * Rows bound so far; updateProgress scans it for rows tagged with a phone tag.
     */
    private final WeakSet<View> mViews = new WeakSet<View>();
    private final ImageDownloader imageDownloader = ImageDownloader.getInstance();

    public VideoUploadAdapter(Activity context, View.OnClickListener listener) {
        super(context, null);
        mContext = context;
        mRes = context.getResources();
    }

    /**
     * A null tag updates nothing, and every bound row tagged with the same phone tag is updated.
     */
    @SuppressWarnings("deprecation")
    public void updateProgress(String phone_tag, int progress) {
        if (phone_tag != null) {
            for (View v : mViews) {
                if (phone_tag.equals(v.getTag(R.id.viewtag_video_phone_tag))) {
                    updateProgress(v, progress);
                }
            }
        }
    }

    private static void updateProgress(View v, int progress) {
        final ProgressBar bar = (ProgressBar) v.findViewById(android.R.id.progress);
        // -1 means the progress is unknown
        if (progress == -1) {
            bar.setIndeterminate(true);
        } else {
            // Leaving indeterminate mode is needed because bindView starts every row in
            // indeterminate mode.
            bar.setIndeterminate(false);
            bar.setProgress(progress);
        }
    }

    /** {@inheritDoc} */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mContext.getLayoutInflater()
                .inflate(R.layout.list_item_video, parent, false);

        // The swap happens once per inflated view, so recycled rows keep the progress layout.
        view.findViewById(R.id.videolist_actions).setVisibility(View.GONE);
        view.findViewById(R.id.videolist_upload_progress).setVisibility(View.VISIBLE);
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String phone_tag = cursor.getString(Query.VIDEOUPLOAD_PHONE_TAG);
        view.setTag(R.id.viewtag_video_phone_tag, phone_tag);
        mViews.add(view);

        final TextView titleView = (TextView) view.findViewById(R.id.title);
        final TextView durationView = (TextView) view.findViewById(R.id.duration);
        final TextView authorView = (TextView) view.findViewById(R.id.author);
        final TextView recencyView = (TextView) view.findViewById(R.id.recency);

        final ProgressBar progressView = (ProgressBar) view.findViewById(android.R.id.progress);

        // Ensure the recency time is never in the future, avoid "in 0 minutes"
        // strings.
        final String title = cursor.getString(Query.VIDEOUPLOAD_TITLE);
        // The stored duration is divided by 1000, so 125000 becomes 125 and prints as "(2:05)".
        final int duration = (int) (cursor.getInt(Query.VIDEOUPLOAD_DURATION) / 1000L);
        final String author = cursor.getString(Query.VIDEO_OWNER_NAME);
        final String authorPicture = cursor.getString(Query.VIDEO_OWNER_PICTURE);
        final long createdTime = cursor.getLong(Query.VIDEOUPLOAD_START_TIME);
        // Clamping to now makes a start time in the future display as the present.
        final CharSequence relTime = DateUtils.getRelativeTimeSpanString(Math.min(createdTime,
                System.currentTimeMillis()));

        final String authorString = mRes.getString(R.string.video_list_author_format, author);
        final CharSequence authorText = Html.fromHtml(authorString);

        final ImageView authorPictureView = (ImageView) view.findViewById(R.id.author_picture)
                .findViewById(R.id.image);

        /*
         * Bind views to UI elements
         */

        bindActor(view, R.id.actor0, null);
        // Passing null hides each actor slot and clears its image, since upload rows show no
        // actors.
        bindActor(view, R.id.actor1, null);
        bindActor(view, R.id.actor2, null);

        titleView.setText(UIUtils.titleOrDefault(mContext, title));

        durationView.setText(printDuration(duration));
        // An empty or null owner name falls back to the default author string instead of the
        // formatted one.
        if (TextUtils.isEmpty(author)) {
            authorView.setText(R.string.default_display_author);
        } else {
            authorView.setText(authorText);
        }

        recencyView.setText(relTime);
        // The bar stays indeterminate until updateProgress reports a value for this row's tag.
        progressView.setIndeterminate(true);

        imageDownloader.download(authorPicture, authorPictureView, 0,
                R.drawable.img_person_thumb_missing);

        // The thumbnail is produced in this call, on whatever thread runs bindView.
        ThumbnailGetter.getInstance().getThumbnails(view, cursor);
    }

    private void bindActor(View root, int id, String url) {
        final View wrapper = root.findViewById(id);
        final ImageView imageView = (ImageView) wrapper.findViewById(R.id.image);
        if (url == null) {
            wrapper.setVisibility(View.GONE);
            imageView.setImageResource(0);
        } else {
            wrapper.setVisibility(View.VISIBLE);
            imageDownloader.download(url, imageView, 0, R.drawable.img_person_thumb_missing);
        }
    }

    private static String printDuration(int duration) {
        final int s = duration % 60;
        final int m = (duration / 60) % 60;
        final int h = (duration / 60) / 60;
        return h == 0 ? String.format("(%d:%02d)", m, s) : String.format("(%d:%02d:%02d)", h, m, s);
    }

    /**
     * Subclasses supply only bind(ImageView, String); getThumbnails reads the file path from the
     * cursor and sends it to all four slots, so they all show the same image.
     */
    public static abstract class ThumbnailGetter {
        public abstract void bind(ImageView iv, String filepath);

        private final void bind(View view, String filepath, int id) {
            bind((ImageView) view.findViewById(id), filepath);
        }

        private final void getThumbnails(View view, Cursor cursor) {
            final String filepath = cursor.getString(Query.VIDEOUPLOAD_PATH);
            bind(view, filepath, R.id.thumb0);
            bind(view, filepath, R.id.thumb1);
            bind(view, filepath, R.id.thumb2);
            bind(view, filepath, R.id.thumb3);
        }

        public static ThumbnailGetter getInstance() {
            final int v = Build.VERSION.SDK_INT;
            // SDK below 7 throws, SDK 7 gets the placeholder-only getter, SDK 8 gets the
            // ThumbnailUtils getter, and SDK 9 and up get its subclass.
            if (v < 7) {
                throw new IllegalStateException("SDK version " + v + " not supported");
            } else if (v < 8) {
                return ThumbnailGetterEclairMR1.INSTANCE;
            } else if (v < 9) {
                return ThumbnailGetterFroyo.INSTANCE;
            } else {
                return ThumbnailGetterGingerbread.INSTANCE;
            }
        }

        private static class ThumbnailGetterEclairMR1 extends ThumbnailGetter {
            public static ThumbnailGetterEclairMR1 INSTANCE = new ThumbnailGetterEclairMR1();

            public void bind(ImageView iv, String filepath) {
                iv.setImageResource(R.drawable.img_thumb_missing);
            }
        }

        private static class ThumbnailGetterFroyo extends ThumbnailGetter {
            public static ThumbnailGetterFroyo INSTANCE = new ThumbnailGetterFroyo();

            public void bind(ImageView iv, String filepath) {
                // MINI_KIND asks for the smaller video thumbnail size; if no bitmap comes back,
                // the missing-thumbnail drawable is shown.
                final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filepath,
                        MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                } else {
                    iv.setImageResource(R.drawable.img_thumb_missing);
                }
            }
        }

        /**
         * It inherits the SDK 8 binding unchanged and exists as its own class only to be returned
         * for SDK 9 and up.
         */
        private static class ThumbnailGetterGingerbread extends ThumbnailGetterFroyo {
            public static ThumbnailGetterGingerbread INSTANCE = new ThumbnailGetterGingerbread();

            private ThumbnailGetterGingerbread() {
                super();
            }
        }
    }
}
