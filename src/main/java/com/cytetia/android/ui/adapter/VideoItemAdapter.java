/*
 * Binds a cursor of videos to include_video_detail rows showing a title, the owner's name and
 * picture, a relative time and a thumbnail fetched separately. The adapter starts with no cursor
 * until the caller supplies one whose columns follow Query.PROJECTION. bindView shows the
 * thumbnail URL cached for the row's urlkey and, when none is cached, starts an async query
 * through NotifyingAsyncQueryHandler with the urlkey as cookie. onQueryComplete caches the result
 * and rebinds the thumbnail on each row in mViews whose tag still holds that urlkey. Matching by
 * tag matters because the row that asked may have been recycled for another video.
 */
package com.cytetia.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.ImageDownloader;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.util.WeakSet;

import java.util.HashMap;

public class VideoItemAdapter extends CursorAdapter
        implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Marks thumbnail queries for onQueryComplete, and is the only token this adapter starts.
     */
    private static final int QUERY_TOKEN_THUMBNAIL = 100;


    /**
     * Each bound row is added here so onQueryComplete can find the rows currently showing a given
     * urlkey.
     */
    private final WeakSet<View> mViews = new WeakSet<View>();
    /**
     * Maps urlkey to thumbnail URL. An entry is added after each completed query, with "" when the
     * query returns no row. Only a missing key starts a query, so a key stored with "" is not
     * asked for again.
     */
    private final HashMap<String, String> mThumbnails = new HashMap<String, String>();

    private final Activity mContext;
    private final NotifyingAsyncQueryHandler mHandler;
    private final ImageDownloader imageDownloader = ImageDownloader.getInstance();

    public interface Query {
        String[] PROJECTION = {
                "_id",
                "video_urlkey",
                "video_title",
                "video_length",
                "video_time",
                "video_owner_urlkey",
                "video_owner_name",
                "video_owner_picture_url"
        };

        int _ID = 0;
        int VIDEO_URLKEY = 1;
        int VIDEO_TITLE = 2;
        int VIDEO_LENGTH = 3;
        int VIDEO_TIME = 4;
        int VIDEO_OWNER_URLKEY = 5;
        int VIDEO_OWNER_NAME = 6;
        int VIDEO_OWNER_PICTURE = 7;
    }

    private interface ThumbnailQuery {
        String[] PROJECTION = {
                "_id",
                "thumbnail_media_url"
        };

        int _ID = 0;
        int THUMBNAIL_MEDIA_URL = 1;
    }

    public  VideoItemAdapter (Activity context) {
        super(context, null);
        mContext = context;
        // The adapter is its own listener, so query results come back to onQueryComplete.
        mHandler = new NotifyingAsyncQueryHandler(context.getContentResolver(), this);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = mContext.getLayoutInflater();
        final View view = inflater.inflate(R.layout.include_video_detail, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String urlkey = cursor.getString(Query.VIDEO_URLKEY);
        // onQueryComplete compares this tag with the query cookie to decide which rows get the
        // thumbnail.
        view.setTag(R.id.viewtag_video_urlkey, urlkey);
        mViews.add(view);

        String thumbnail_url = mThumbnails.get(urlkey);
        // Runs before the cache check, so every bind hands the image view to the downloader for
        // this video's URL, even when that URL is null.
        bindScreencaps(view, R.id.screencap, thumbnail_url);
        if (thumbnail_url == null) {
            // A urlkey bound again before its answer arrives starts another query, because the
            // cache holds nothing for it until then. The selection asks for thumbnails 150 wide.
            mHandler.startQuery(QUERY_TOKEN_THUMBNAIL, urlkey,
                    ApiContract.VideoThumbnails.buildVideoThumbnailUrl(urlkey),
                    ThumbnailQuery.PROJECTION, "thumbnail_width=150", null, null);

        }

        final TextView titleView = (TextView) view.findViewById(R.id.title);
        final TextView authorView = (TextView) view.findViewById(R.id.author);
        final TextView recencyView = (TextView) view.findViewById(R.id.recency);
        final ImageView ownerProfile = (ImageView) view.findViewById(R.id.image);

        String title = cursor.getString(Query.VIDEO_TITLE);
        long startTime = cursor.getLong(Query.VIDEO_TIME);
        String ownerName = cursor.getString(Query.VIDEO_OWNER_NAME);
        String ownerPictureUrl = cursor.getString(Query.VIDEO_OWNER_PICTURE);
        // Clamping to the current time shows a start time after now as now rather than as a time
        // to come.
        CharSequence relTime = DateUtils.getRelativeTimeSpanString(
                Math.min(startTime, System.currentTimeMillis()));

        // The displayed title comes from UIUtils.titleOrDefault rather than straight from the
        // column.
        titleView.setText(UIUtils.titleOrDefault(mContext, title));
        authorView.setText(ownerName);
        recencyView.setText(relTime);

        imageDownloader.download(ownerPictureUrl, ownerProfile, 0, R.drawable.img_person_thumb_missing);

    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor leaves no cache entry, so the next bind of that video queries again.
        if (cursor != null) {
            switch (token) {
                case QUERY_TOKEN_THUMBNAIL: {
                    final String urlkey = (String) cookie;
                    String media_url = "";
                    if (cursor.moveToFirst()) {
                        media_url = cursor.getString(ThumbnailQuery.THUMBNAIL_MEDIA_URL);
                    }
                    // Closed right after reading, since only the first row's URL is kept.
                    cursor.close();

                    mThumbnails.put(urlkey, media_url);

                    // Rows whose tag now holds another urlkey are skipped, so a recycled row never
                    // gets a thumbnail meant for its old video.
                    for (View v : mViews) {
                        if (urlkey.equals(v.getTag(R.id.viewtag_video_urlkey)))
                            bindScreencaps(v, R.id.screencap, media_url);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Only queries are started, so the update, insert and delete callbacks do nothing.
     */
    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
    }

    /**
     * Shared by bindView and onQueryComplete. It uses the video placeholder drawable rather than
     * the person one.
     */
    private void bindScreencaps(View root, int id, String url) {
        ImageView imageView = (ImageView) root.findViewById(id);
        imageDownloader.download(url, imageView, 0, R.drawable.img_thumb_missing);

    }



}
