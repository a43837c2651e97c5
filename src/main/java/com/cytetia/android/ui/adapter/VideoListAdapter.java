/*
 * Fills each video list row from a cursor row, then fills its four screenshot slots and up to
 * three actor pictures from two more asynchronous content queries. bindView tags the row with the
 * video urlkey, records it in mViews, and binds whatever the mThumbnails and mActors caches hold.
 * A cache miss starts a query whose token picks the branch in onQueryComplete and whose cookie is
 * the urlkey. onQueryComplete stores the result and rebinds only rows whose tag still equals that
 * urlkey, so a recycled row now showing another video is left alone. Click targets carry the video
 * and owner urlkeys as tags for the shared click listener.
 */
package com.cytetia.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.ImageDownloader;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.util.WeakSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * {@link CursorAdapter} for the video list. Thumbnails and actors of each
 * video are queried asynchronously and cached by video urlkey.
 */
public class VideoListAdapter extends CursorAdapter implements NotifyingAsyncQueryHandler.AsyncQueryListener {
    /**
     * The Activity is kept for its layout inflater and for UIUtils.titleOrDefault.
     */
    private final Activity mContext;
    private final View.OnClickListener mListener;
    private final NotifyingAsyncQueryHandler mHandler;
    private final Resources mRes;
    /**
     * Rows bound so far; onQueryComplete scans it to find the rows currently showing the urlkey
     * that a result belongs to.
     */
    private final WeakSet<View> mViews = new WeakSet<View>();
    /**
     * Per urlkey, an array of exactly four thumbnail URLs built in onQueryComplete, where short
     * results repeat the first URL or hold nulls.
     */
    private final HashMap<String, String[]> mThumbnails = new HashMap<String, String[]>();
    /**
     * Per urlkey, the actors found; an empty list is stored as well, and since it is not null,
     * bindView does not query that video again.
     */
    private final HashMap<String, ArrayList<ActorInfo>> mActors = new HashMap<String, ArrayList<ActorInfo>>();
    
    /**
     * The two tokens tell onQueryComplete which kind of query finished, while the cookie carries
     * the video urlkey.
     */
    private static final int QUERY_TOKEN_THUMBNAIL = 100;
    private static final int QUERY_TOKEN_ACTOR = 101;
    private final ImageDownloader imageDownloader = ImageDownloader.getInstance();

    public VideoListAdapter(Activity context, View.OnClickListener listener) {
        super(context, null);
        mContext = context;
        mListener = listener;
        // The handler is given this adapter as its listener, so finished queries come back through
        // onQueryComplete.
        mHandler = new NotifyingAsyncQueryHandler(context.getContentResolver(), this);
        mRes = context.getResources();
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor caches nothing, so the next bind of that video starts the query again.
        if (cursor == null) return;
        switch (token) {
            case QUERY_TOKEN_THUMBNAIL: {
                final String urlkey = (String) cookie;
                final ArrayList<String> urls = new ArrayList<String>();
                if (cursor.moveToFirst()) {
                    do {
                        urls.add(cursor.getString(ThumbnailQuery.THUMBNAIL_MEDIA_URL));
                    } while (cursor.moveToNext());
                }
                // The cursor is closed once its strings are copied, because only those strings are
                // kept.
                cursor.close();
                // Four or more rows fill the slots with the first four URLs. Fewer rows put the
                // first URL in every slot; for example, 2 rows give {a, a, a, a}, and 0 rows give
                // four nulls.
                final String url0 = urls.size() >= 1 ? urls.get(0) : null;
                final String url1 = urls.size() >= 4 ? urls.get(1) : url0;
                final String url2 = urls.size() >= 4 ? urls.get(2) : url0;
                final String url3 = urls.size() >= 4 ? urls.get(3) : url0;
                final String[] urlArray = new String[] { url0, url1, url2, url3 };
                mThumbnails.put(urlkey, urlArray);
                // The tag check skips rows that were recycled for another video after the query
                // started.
                for (View v : mViews) {
                    if (urlkey.equals(v.getTag(R.id.viewtag_video_urlkey)))
                        bindScreencaps(v, urlArray);
                }
                break;
            }
            case QUERY_TOKEN_ACTOR: {
                final String urlkey = (String) cookie;
                final ArrayList<ActorInfo> actors = new ArrayList<ActorInfo>();
                if (cursor.moveToFirst()) {
                    do {
                        actors.add(new ActorInfo(cursor.getString(ActorQuery.USER_URLKEY),
                                cursor.getString(ActorQuery.USER_PICTURE_URL)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                mActors.put(urlkey, actors);
                for (View v : mViews) {
                    if (urlkey.equals(v.getTag(R.id.viewtag_video_urlkey)))
                        bindActors(v, actors);
                }
                break;
            }
        }
    }

    public void onUpdateComplete(int token, Object cookie, int result) {
    }

    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    public void onDeleteComplete(int token, Object cookie, int result) {
    }

    /** {@inheritDoc} */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Only inflation happens here; bindView fills every field, so recycled views need nothing
        // from this step.
        return mContext.getLayoutInflater().inflate(R.layout.list_item_video, parent, false);
    }

    /** {@inheritDoc} */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String urlkey = cursor.getString(Query.VIDEO_URLKEY);
        // This tag is what onQueryComplete compares against to route async results to the right
        // row.
        view.setTag(R.id.viewtag_video_urlkey, urlkey);
        mViews.add(view);
        // Binding runs even on a cache miss, with null, so a recycled row drops the previous
        // video's images while the query runs.
        final String[] thumbnails = mThumbnails.get(urlkey);
        bindScreencaps(view, thumbnails);
        if (thumbnails == null) {
            // The selection asks only for thumbnails of width 150.
            mHandler.startQuery(QUERY_TOKEN_THUMBNAIL, urlkey,
                    ApiContract.VideoThumbnails.buildVideoThumbnailUrl(urlkey),
                    ThumbnailQuery.PROJECTION, "thumbnail_width=150", null, null);
        }
        final ArrayList<ActorInfo> actors = mActors.get(urlkey);
        bindActors(view, actors);
        if (actors == null) {
            mHandler.startQuery(QUERY_TOKEN_ACTOR, urlkey,
                    ApiContract.PublicUsers.buildVideoActorsUri(urlkey),
                    ActorQuery.PROJECTION, null, null, null);
        }

        final TextView titleView = (TextView) view.findViewById(R.id.title);
        final TextView durationView = (TextView) view.findViewById(R.id.duration);
        final TextView authorView = (TextView) view.findViewById(R.id.author);
        final TextView recencyView = (TextView) view.findViewById(R.id.recency);
        final ImageButton playButton = (ImageButton) view.findViewById(R.id.play);

        final TextView taggedCountView = (TextView) view.findViewById(R.id.tagged_count);
        final View taggedCountContainer = view.findViewById(R.id.tagged_count_container);

        final TextView likeCountView = (TextView) view.findViewById(R.id.like_count);
        final TextView commentCountView = (TextView) view.findViewById(R.id.comment_count);
        final View likecommentContainer = view.findViewById(R.id.likecomment_count_container);

        final View shareContainer = view.findViewById(R.id.share_container);

        // Ensure the recency time is never in the future, avoid "in 0 minutes"
        // strings.
        final String title = cursor.getString(Query.VIDEO_TITLE);
        final int duration = cursor.getInt(Query.VIDEO_LENGTH);
        final String author = cursor.getString(Query.VIDEO_OWNER_NAME);
        final String authorPicture = cursor.getString(Query.VIDEO_OWNER_PICTURE);
        final long createdTime = cursor.getLong(Query.VIDEO_TIME);
        // Clamping to now makes a creation time in the future display as the present.
        final CharSequence relTime = DateUtils.getRelativeTimeSpanString(Math.min(createdTime,
                System.currentTimeMillis()));

        final int taggedCount = cursor.getInt(Query.VIDEO_ACTOR_COUNT);
        final int commentCount = cursor.getInt(Query.VIDEO_COMMENT_COUNT);
        final int likeCount = cursor.getInt(Query.VIDEO_LIKE_COUNT);

        final String authorString = mRes.getString(R.string.video_list_author_format, author);
        final CharSequence authorText = Html.fromHtml(authorString);
        // Only the value 1 counts as new content, which switches the like/comment background to
        // the highlighted drawable.
        final boolean newContentForYou = cursor.getInt(Query.VIDEO_NEW_CONTENT_FOR_YOU) == 1;

        final String videoUrlkey = cursor.getString(Query.VIDEO_URLKEY);
        final String ownerUrlkey = cursor.getString(Query.VIDEO_OWNER_URLKEY);

        final ImageView authorPictureView = (ImageView) view.findViewById(R.id.author_picture)
                .findViewById(R.id.image);

        /*
         * Bind views to UI elements
         */

        titleView.setText(UIUtils.titleOrDefault(mContext, title));

        durationView.setText(printDuration(duration));
        authorView.setText(authorText);

        recencyView.setText(relTime);

        // Counts are formatted with "%d", so a null column shows as 0 through getInt.
        taggedCountView.setText(String.format("%d", taggedCount));
        commentCountView.setText(String.format("%d", commentCount));
        likeCountView.setText(String.format("%d", likeCount));

        imageDownloader.download(authorPicture, authorPictureView, 0,
                R.drawable.img_person_thumb_missing);

        likecommentContainer
                .setBackgroundResource(newContentForYou ? R.drawable.btn_list_comment_new
                        : R.drawable.btn_list_comment_default);

        /*
         * Tag all click targets with our ids
         */

        tagAndListen(playButton, videoUrlkey, ownerUrlkey);
        tagAndListen(taggedCountContainer, videoUrlkey, ownerUrlkey);
        tagAndListen(likecommentContainer, videoUrlkey, ownerUrlkey);
        tagAndListen(shareContainer, videoUrlkey, ownerUrlkey);
    }

    /**
     * Column indexes must stay in step with the PROJECTION order.
     */
    private interface ThumbnailQuery {
        final String[] PROJECTION = new String[] {
                "_id", "thumbnail_media_url"
        };

        final int _ID = 0;
        final int THUMBNAIL_MEDIA_URL = 1;
    }

    private void bindScreencaps(View root, int id, String url) {
        final ImageView imageView = (ImageView) root.findViewById(id);
        imageDownloader.download(url, imageView, 0, R.drawable.img_thumb_missing);
    }

    /**
     * A null array becomes four null URLs, so each slot is still passed to the downloader and
     * replaced.
     */
    private void bindScreencaps(View root, String[] urls) {
        if (urls == null) {
            urls = new String[4];
        }
        bindScreencaps(root, R.id.thumb0, urls[0]);
        bindScreencaps(root, R.id.thumb1, urls[1]);
        bindScreencaps(root, R.id.thumb2, urls[2]);
        bindScreencaps(root, R.id.thumb3, urls[3]);
    }

    /**
     * Only the picture URL is kept, because bindActors reads nothing else.
     */
    private static class ActorInfo {
        public final String picture_url;

        public ActorInfo(String urlkey, String picture_url) {
            this.picture_url = picture_url;
        }
    }

    private interface ActorQuery {
        final String[] PROJECTION = new String[] {
                "_id", "user_urlkey", "user_picture"
        };

        final int _ID = 0;
        final int USER_URLKEY = 1;
        final int USER_PICTURE_URL = 2;
    }

    private void bindActors(View root, ArrayList<ActorInfo> actors) {
        // Only the first three actors are shown; with fewer, the missing slots get null and are
        // hidden. For example, 1 actor leaves actor1 and actor2 gone.
        final String url0 = actors == null || actors.size() <= 0 ? null : actors.get(0).picture_url;
        final String url1 = actors == null || actors.size() <= 1 ? null : actors.get(1).picture_url;
        final String url2 = actors == null || actors.size() <= 2 ? null : actors.get(2).picture_url;
        bindActor(root, R.id.actor0, url0);
        bindActor(root, R.id.actor1, url1);
        bindActor(root, R.id.actor2, url2);
    }

    private void bindActor(View root, int id, String url) {
        final View wrapper = root.findViewById(id);
        final ImageView imageView = (ImageView) wrapper.findViewById(R.id.image);
        // Hiding the slot and clearing its image keeps a recycled row from showing the previous
        // video's actor.
        if (url == null) {
            wrapper.setVisibility(View.GONE);
            imageView.setImageResource(0);
        } else {
            wrapper.setVisibility(View.VISIBLE);
            imageDownloader.download(url, imageView, 0, R.drawable.img_person_thumb_missing);
        }
    }

    /**
     * The shared click listener reads these two tags to learn which video and owner were clicked.
     */
    private void tagAndListen(View view, String videoUrlkey, String ownerUrlkey) {
        view.setTag(R.id.viewtag_video_urlkey, videoUrlkey);
        view.setTag(R.id.viewtag_user_urlkey, ownerUrlkey);
        view.setOnClickListener(mListener);
    }

    /**
     * Seconds are split into hours, minutes and seconds; for example, 125 gives "(2:05)" and 3725
     * gives "(1:02:05)".
     */
    static String printDuration(int duration) {
        final int s = duration % 60;
        final int m = (duration / 60) % 60;
        final int h = (duration / 60) / 60;
        return h == 0 ? String.format("(%d:%02d)", m, s) : String.format("(%d:%02d:%02d)", h, m, s);
    }

    /**
     * Video list query parameters.
     */
    public interface Query {
        /**
         * The index constants below must match this column order, since bindView reads columns by
         * index.
         */
        final String[] PROJECTION = {
                "_id",
                "video_urlkey",
                "video_title",
                "video_length",
                "video_owner_name",
                "video_time",
                "video_owner_picture_url",
                "video_actor_count",
                "video_comment_count",
                "video_like_count",
                "video_owner_urlkey",
                "video_sortkey",
                "video_new_content_for_you"
        };

        final int _ID = 0;
        final int VIDEO_URLKEY = 1;
        final int VIDEO_TITLE = 2;
        final int VIDEO_LENGTH = 3;
        final int VIDEO_OWNER_NAME = 4;
        final int VIDEO_TIME = 5;
        final int VIDEO_OWNER_PICTURE = 6;
        final int VIDEO_ACTOR_COUNT = 7;
        final int VIDEO_COMMENT_COUNT = 8;
        final int VIDEO_LIKE_COUNT = 9;
        final int VIDEO_OWNER_URLKEY = 10;
        final int VIDEO_SORTKEY = 11;
        final int VIDEO_NEW_CONTENT_FOR_YOU = 12;
    }
}
