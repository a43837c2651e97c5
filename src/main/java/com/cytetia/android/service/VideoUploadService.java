/*
 * Moves recorded videos through three upload stages, using the VideoUpload rows in the content
 * provider as the only hand-off between stages. onCreate starts three queries on the VideoUpload
 * table. Each result cursor goes to an ObserverAdapter, and each change it reports is posted to a
 * handler on one shared worker thread. TokenHandler fetches upload tokens for rows that lack them,
 * UploadHandler sends tokened files in 100 kB MD5-checked chunks, and FinishHandler tags actors,
 * tells the backend and moves the finished row into PublicVideos. Each handler reports its row
 * count to WorkTracker, which stops the service and the worker thread once all three counts have
 * been zero for a full second.
 */
package com.cytetia.android.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.PrivateUserResponse;
import com.cytetia.android.api.response.VideoResponse;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.ObserverAdapter;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.VersionedFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Serves as both the query listener and the cursor observer for all three VideoUpload queries. The
 * integer token of each callback tells which query it belongs to.
 */
public class VideoUploadService extends Service
        implements NotifyingAsyncQueryHandler.AsyncQueryListener, ObserverAdapter.CursorObserver {
    private static final String TAG = "VideoUploadService";

    /**
     * Cursors closed in onDestroy. It is guarded by its own lock because cursors are added both
     * from query-completion callbacks and from UploadHandler on the worker thread. Entries are
     * never removed before onDestroy, so cursors already closed elsewhere are skipped there by the
     * isClosed check.
     */
    private final ArrayList<Cursor> mManagedCursors = new ArrayList<Cursor>();
    private NotifyingAsyncQueryHandler mQueryHandler;
    private ObserverAdapter mTokenedAdapter;
    private ObserverAdapter mTokenlessAdapter;
    private ObserverAdapter mUploadedAdapter;
    private UploadHandler mUploader;
    private TokenHandler mTokenRequestor;
    private FinishHandler mFinishHandler;
    private MainHandler mHandler;
    private HandlerThread mWorkerThread;
    /**
     * Start ids recorded by onStartCommand and consumed by MainHandler.MSG_STOP. Both run on the
     * main thread, so the queue needs no lock.
     */
    private Queue<Integer> mStartIds;
    private WorkTracker mWorkTracker;

    /**
     * These tokens are passed both to startQuery and to the matching ObserverAdapter, and
     * onQueryComplete and onChanged switch on them to route a cursor to its adapter and its
     * worker.
     */
    private static final int QUERY_TOKEN_TOKENED_VIDEOS = 100;
    private static final int QUERY_TOKEN_TOKENLESS_VIDEOS = 101;
    private static final int QUERY_TOKEN_UPLOADED_VIDEOS = 102;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // One HandlerThread hosts UploadHandler, TokenHandler, FinishHandler and WorkTracker, so
        // their messages run one at a time in queue order. A blocking network call in any of them
        // delays all the others, including the vote tally.
        mWorkerThread = new HandlerThread("VideoUploadService worker");
        mWorkerThread.start();
        Looper workerLooper = mWorkerThread.getLooper();

        // Built with no looper argument, so it binds to the thread running onCreate, the main
        // thread, and stopSelfResult is called there.
        mHandler = new MainHandler();
        mWorkTracker = new WorkTracker(workerLooper);

        // Each adapter is registered before its query is started, and it gets the worker looper
        // plus the query token that later comes back as the token in onChanged.
        mTokenedAdapter = new ObserverAdapter(this, this, workerLooper, QUERY_TOKEN_TOKENED_VIDEOS);
        mTokenedAdapter.registerObserver();
        mTokenlessAdapter = new ObserverAdapter(this, this, workerLooper, QUERY_TOKEN_TOKENLESS_VIDEOS);
        mTokenlessAdapter.registerObserver();
        mUploadedAdapter = new ObserverAdapter(this, this, workerLooper, QUERY_TOKEN_UPLOADED_VIDEOS);
        mUploadedAdapter.registerObserver();

        // The workers exist before the first query result can reach onChanged().
        mUploader = new UploadHandler(workerLooper);
        mTokenRequestor = new TokenHandler(workerLooper);
        mFinishHandler = new FinishHandler(workerLooper);

        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        // TOKENED query: rows that have both an upload token and a video urlkey and are neither
        // uploaded nor deleted. This is UploadHandler's work list, newest recording first.
        mQueryHandler.startQuery(QUERY_TOKEN_TOKENED_VIDEOS, null, ApiContract.VideoUpload.buildUploadUri(),
                                 VideoUploadQuery.PROJECTION,
                                 "videoupload_upload_token IS NOT NULL AND "
                                         + "videoupload_video_urlkey IS NOT NULL AND "
                                         + "videoupload_file_uploaded=0 AND "
                                         + "videoupload_file_deleted=0", null,
                                 "videoupload_start_time DESC");
        Log.v(TAG, "query TOKENED started");
        // TOKENLESS query: every row without an upload token, whatever its other flags. This is
        // TokenHandler's work list. Storing a token together with a urlkey moves a row into the
        // TOKENED selection.
        mQueryHandler.startQuery(QUERY_TOKEN_TOKENLESS_VIDEOS, null, ApiContract.VideoUpload.buildUploadUri(),
                                 VideoUploadQuery.PROJECTION,
                                 "videoupload_upload_token IS NULL", null,
                                 "videoupload_start_time DESC");
        Log.v(TAG, "query TOKENLESS started");
        // UPLOADED query: rows whose metadata is complete, that are marked both uploaded and
        // released, and that are not deleted. This is FinishHandler's work list. A row that
        // UploadHandler marks uploaded stays out of it until videoupload_file_released is also 1.
        mQueryHandler.startQuery(QUERY_TOKEN_UPLOADED_VIDEOS, null, ApiContract.VideoUpload.buildUploadUri(),
                                 VideoUploadQuery.PROJECTION,
                                 "videoupload_upload_token IS NOT NULL AND "
                                         + "videoupload_video_urlkey IS NOT NULL AND "
                                         + "videoupload_duration IS NOT NULL AND "
                                         + "videoupload_title IS NOT NULL AND "
                                         + "videoupload_file_uploaded=1 AND "
                                         + "videoupload_file_released=1 AND "
                                         + "videoupload_file_deleted=0", null,
                                 "videoupload_start_time DESC");
        Log.v(TAG, "query UPLOADED started");

        // Android delivers onStartCommand only after onCreate returns, so the queue exists before
        // the first start id arrives.
        mStartIds = new LinkedList<Integer>();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Quitting the looper drops any queued or delayed worker messages, including pending
        // retries and the vote tally, before the observers are unregistered and the cursors
        // closed.
        mWorkerThread.quit();
        mTokenedAdapter.unregisterObserver();
        mTokenlessAdapter.unregisterObserver();
        mUploadedAdapter.unregisterObserver();
        // The hash-cursor observer only exists once UploadHandler has chosen a row. The hash
        // cursor itself is also in mManagedCursors and is closed in the loop below.
        if(mUploader.mHashCursorObserver != null) {
            mUploader.mHashCursorObserver.unregisterObserver();
        }
        synchronized (mManagedCursors) {
            for(Cursor c : mManagedCursors) {
                if(c != null && !c.isClosed()) {
                    c.close();
                }
            }
            mManagedCursors.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No work is started here, because the queries from onCreate drive everything. The id is
        // kept only so MSG_STOP can pass it to stopSelfResult. START_REDELIVER_INTENT asks the
        // system to recreate the service after its process is killed, which reruns onCreate and
        // its queries.
        mStartIds.add(Integer.valueOf(startId));

        return START_REDELIVER_INTENT;
    }

    /**
     * Registers a cursor to be closed in onDestroy. It is called for every query result and for
     * every hash cursor UploadHandler opens.
     */
    public void startManagingCursor(Cursor c) {
        synchronized(mManagedCursors) {
            mManagedCursors.add(c);
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A failed query yields no cursor, and the adapter keeps whatever cursor it already had.
        if(cursor == null) {
            return;
        }
        startManagingCursor(cursor);
        switch(token) {
            case QUERY_TOKEN_TOKENED_VIDEOS:
                Log.v(TAG, "query TOKENED complete");
                // Only the adapter gets the cursor here. The workers receive it later through
                // onChanged.
                mTokenedAdapter.changeCursor(cursor);
                break;

            case QUERY_TOKEN_TOKENLESS_VIDEOS:
                Log.v(TAG, "query TOKENLESS complete");
                mTokenlessAdapter.changeCursor(cursor);
                break;

            case QUERY_TOKEN_UPLOADED_VIDEOS:
                Log.v(TAG, "query UPLOADED complete");
                mUploadedAdapter.changeCursor(cursor);
                break;
        }
    }

    /**
     * This service only ever starts queries through mQueryHandler, so the update, insert and
     * delete callbacks have nothing to do.
     */
    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {}
    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {}
    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {}

    @Override
    public void onChanged(int token, Object cookie, Cursor cursor) {
        // The same Cursor object is posted to the worker, so from then on it is read on the worker
        // thread while onDestroy may close it on the main thread.
        if(cursor == null) {
            return;
        }
        // Hand each changed cursor to the worker that processes it
        switch(token) {
            case QUERY_TOKEN_TOKENED_VIDEOS:
                Log.v(TAG, "query TOKENED cursor passed to uploader");
                // Replaces the uploader's cursor and resets its backoff; see MSG_NEW_CURSOR.
                mUploader.obtainMessage(UploadHandler.MSG_NEW_CURSOR, cursor).sendToTarget();
                break;

            case QUERY_TOKEN_TOKENLESS_VIDEOS:
                Log.v(TAG, "query TOKENLESS cursor passed to token requestor");
                mTokenRequestor.obtainMessage(TokenHandler.MSG_NEW_CURSOR, cursor).sendToTarget();
                break;

            case QUERY_TOKEN_UPLOADED_VIDEOS:
                Log.v(TAG, "query UPLOADED cursor passed to video finalizer");
                mFinishHandler.obtainMessage(FinishHandler.MSG_NEW_CURSOR, cursor).sendToTarget();
                break;
        }
    }

    /**
     * Shared column layout for all three VideoUpload queries. Each index constant below must equal
     * the position of its column in PROJECTION, so reordering one requires reordering the other.
     */
    private interface VideoUploadQuery {
        String[] PROJECTION = {
            "_id",
            "videoupload_path",
            "videoupload_phone_tag",
            "videoupload_upload_token",
            "videoupload_duration",
            "videoupload_start_time",
            "videoupload_title",
            "videoupload_user_urlkey",
            "videoupload_video_urlkey",
            "videoupload_file_complete",
        };

        int _ID                     = 0;
        int VIDEOUPLOAD_PATH        = 1;
        int VIDEOUPLOAD_PHONE_TAG   = 2;
        int VIDEOUPLOAD_UPLOAD_TOKEN= 3;
        int VIDEOUPLOAD_DURATION    = 4;
        int VIDEOUPLOAD_START_TIME  = 5;
        int VIDEOUPLOAD_TITLE       = 6;
        int VIDEOUPLOAD_USER_URLKEY = 7;
        int VIDEOUPLOAD_VIDEO_URLKEY= 8;
        int VIDEOUPLOAD_FILE_COMPLETE=9;
    }

    /**
     * Columns of the deferred-tag rows that FinishHandler reads for a video's phone tag, one row
     * per actor to tag once the video is finished.
     */
    private interface DeferredTagQuery {
        String[] PROJECTION = {
            "_id",
            "deferredtag_videoupload_tag",
            "deferredtag_actor_urlkey",
            "deferredtag_actor_facebook_id",
            "deferredtag_actor_first_name",
            "deferredtag_actor_last_name",
        };

        int _ID                             = 0;
        int DEFERREDTAG_VIDEOUPLOAD_TAG     = 1;
        int DEFERREDTAG_ACTOR_URLKEY        = 2;
        int DEFERREDTAG_ACTOR_FACEBOOK_ID   = 3;
        int DEFERREDTAG_ACTOR_FIRST_NAME    = 4;
        int DEFERREDTAG_ACTOR_LAST_NAME     = 5;
    }

    /**
     * Columns of the per-chunk rows that UploadHandler keeps for each upload: the part number, the
     * MD5 hash of that chunk and whether it was saved while the file was complete.
     */
    private interface VideoUploadPartQuery {
        String[] PROJECTION = {
            "_id",
            "videouploadpart_videoupload_id",
            "videouploadpart_part_number",
            "videouploadpart_verified",
            "videouploadpart_hash",
        };

        int _ID                         = 0;
        int VIDEOUPLOADPART_VIDEOUPLOAD_ID = 1;
        int VIDEOUPLOADPART_PART_NUMBER    = 2;
        int VIDEOUPLOADPART_VERIFIED       = 3;
        int VIDEOUPLOADPART_HASH           = 4;
    }

    /**
     * MIME types chosen by mimeFromPath from the file suffix and sent with the finished upload.
     */
    private static final String VIDEO_MIME_TYPE_MPEG_4 = "video/mp4";
    private static final String VIDEO_MIME_TYPE_THREE_GPP = "video/3gpp";

    /**
     * Runs on the main thread. stopSelfResult stops the service only when the id given is the most
     * recent start id, so passing every queued id makes the newest one end the service, and the
     * older ids are ignored.
     */
    private class MainHandler extends Handler {
        public static final int MSG_STOP = 11000;

        @Override
        public void handleMessage (Message msg) {
            switch(msg.what) {
                case MSG_STOP:
                    Log.v(TAG, "MSG_STOP");
                    for(Integer i : mStartIds) {
                        stopSelfResult(i.intValue());
                    }
                    mStartIds.clear();
                    break;

                default:
                    throw new IllegalArgumentException(
                            String.format("bad message (%d)", msg.what));
            }
        }
    }

    /**
     * Debounces the decision to stop. Each worker reports how many rows it still sees, and one
     * tally, re-armed on every report, stops the service when all counts are zero.
     */
    private class WorkTracker extends Handler {
        public static final int MSG_TALLY_VOTES = 11503;

        private static final int MSG_COUNT_UPDATE_TOKENED = 11500;
        private static final int MSG_COUNT_UPDATE_TOKENLESS = 11501;
        private static final int MSG_COUNT_UPDATE_UPLOADED = 11502;
        private static final int DELAY_TALLY_VOTES = 1000;

        /**
         * Counts start at zero and a stage that never reports stays at zero. No tally is ever
         * scheduled until at least one worker calls updateCount.
         */
        private int mCountTokened = 0;
        private int mCountTokenless = 0;
        private int mCountUploaded = 0;

        public WorkTracker(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage (Message msg) {
            switch(msg.what) {
                case MSG_COUNT_UPDATE_TOKENED:
                    mCountTokened = msg.arg1;
                    break;

                case MSG_COUNT_UPDATE_TOKENLESS:
                    mCountTokenless = msg.arg1;
                    break;

                case MSG_COUNT_UPDATE_UPLOADED:
                    mCountUploaded = msg.arg1;
                    break;

                case MSG_TALLY_VOTES:
                    // Only when every stage reports an empty cursor does the service stop. The
                    // worker looper is also quit, so no handler runs after this message.
                    if( mCountTokened   == 0
                     && mCountTokenless == 0
                     && mCountUploaded  == 0) {
                        mHandler.sendEmptyMessage(MainHandler.MSG_STOP);
                        mWorkerThread.getLooper().quit();
                    }
                    break;

                default:
                    throw new IllegalArgumentException(
                            String.format("bad message (%d)", msg.what));
            }
        }

        /**
         * Cancels any pending tally, queues the new count, then re-arms the tally one second
         * later. The count message is queued first, so the tally always sees it. Example: if
         * tokened reports 0 at time t and tokenless reports 0 at t+0.5 s, the first tally is
         * cancelled and one tally runs at t+1.5 s.
         */
        private void updateCount(int what, int count) {
            removeMessages(MSG_TALLY_VOTES);
            obtainMessage(what, count, 0).sendToTarget();
            // Leave the "results" up for a second
            sendEmptyMessageDelayed(MSG_TALLY_VOTES, DELAY_TALLY_VOTES);
        }

        public void updateCountTokened(int count) {
            updateCount(MSG_COUNT_UPDATE_TOKENED, count);
        }

        public void updateCountTokenless(int count) {
            updateCount(MSG_COUNT_UPDATE_TOKENLESS, count);
        }

        public void updateCountUploaded(int count) {
            updateCount(MSG_COUNT_UPDATE_UPLOADED, count);
        }
    }

    /**
     * Finishes one uploaded row per check. It renames the file after its video urlkey, tags the
     * deferred actors, tells the backend and copies the row into PublicVideos before deleting it
     * from VideoUpload. It never steps to a second row itself. After a success it waits for the
     * next MSG_NEW_CURSOR, since the delete changes the UPLOADED query's result.
     */
    private class FinishHandler extends Handler {
        public static final int MSG_NEW_CURSOR   = 12700;
        public static final int MSG_CHECK_CURSOR = 12701;

        /**
         * Consecutive failures. Each retry waits 100 ms times this count (third failure: 300 ms),
         * and only a successful backend call resets it.
         */
        private int mErrors = 0;
        private Cursor mCursor;
        private long mId;
        private String mPhoneTag;
        private String mUploadToken;
        private String mVideoUrlkey;
        private String mUserUrlkey;
        private long mStartTime;
        private float mDuration;
        private String mTitle;

        public FinishHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage (Message msg) {
            switch(msg.what) {
                case MSG_NEW_CURSOR:
                    Log.v(TAG, "FinishHandler: MSG_NEW_CURSOR");
                    mCursor = (Cursor) msg.obj;
                    sendEmptyMessage(MSG_CHECK_CURSOR);
                    break;

                case MSG_CHECK_CURSOR:
                    // Drops any other pending check, so a retry scheduled earlier cannot run
                    // twice.
                    removeMessages(MSG_CHECK_CURSOR);
                    Log.v(TAG, "FinishHandler: MSG_CHECK_CURSOR");
                    Log.v(TAG, "FinishHandler: cursor has " + mCursor.getCount() + " items");
                    // The count includes the row about to be finished, so the service cannot stop
                    // until a later cursor shows zero.
                    mWorkTracker.updateCountUploaded(mCursor.getCount());
                    if(mCursor.moveToFirst()) {
                        mId              = mCursor.getLong(VideoUploadQuery._ID);
                        mPhoneTag        = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_PHONE_TAG);
                        mUploadToken     = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_UPLOAD_TOKEN);
                        mVideoUrlkey     = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_VIDEO_URLKEY);
                        mUserUrlkey      = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_USER_URLKEY);

                        // Move the file to the conventional location named after the video urlkey
                        // and store that location in the database
                        String path = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_PATH);
                        String videoUrlkey = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_VIDEO_URLKEY);
                        String suffix;
                        // The suffix includes the dot and is taken from the last dot in the whole
                        // path. Example: "/sdcard/clip.mp4" with urlkey "abc" becomes "abc.mp4" in
                        // the video directory.
                        int i = path.lastIndexOf(".");
                        if(i == -1) {
                            suffix = "";
                        } else {
                            suffix = path.substring(i);
                        }
                        File conventionFile = new File(
                                VersionedFileUtils.getInstance().getVideoDirectory(
                                    VideoUploadService.this),
                                videoUrlkey + suffix);
                        File file = new File(path);
                        // A file already at its conventional path is left alone. If renameTo
                        // fails, the row keeps its old path and finishing goes on with the file
                        // where it was.
                        if(!file.equals(conventionFile)) {
                            Log.v(TAG, "query UPLOADED file does not match conventionFile");
                            if(file.renameTo(conventionFile)) {
                                Log.v(TAG, "query UPLOADED move succeeded");
                                ContentValues vp = new ContentValues();
                                vp.put("videoupload_path", conventionFile.getAbsolutePath());
                                getContentResolver().update(
                                        ApiContract.VideoUpload.buildUploadUri(mId),
                                        vp, null, null);
                            }
                        }

                        Cursor c = getContentResolver().query(
                                ApiContract.DeferredTags.buildVideouploadUri(mPhoneTag),
                                DeferredTagQuery.PROJECTION,
                                null, null, null);
                        Log.v(TAG, "deferred tag count: " + c.getCount());
                        // All actors are tagged before the backend is told the video is finished.
                        // Any ApiException abandons the whole check: finally closes the tag
                        // cursor, then the break exits the switch. The retry restarts from the
                        // first actor, so actors already tagged in this pass are tagged again.
                        try {
                            if(c.moveToFirst()) {
                                // Tag the user(s)
                                do {
                                    String urlkey        = c.getString (DeferredTagQuery.DEFERREDTAG_ACTOR_URLKEY);
                                    String facebookId    = c.getString (DeferredTagQuery.DEFERREDTAG_ACTOR_FACEBOOK_ID);
                                    String firstName     = c.getString (DeferredTagQuery.DEFERREDTAG_ACTOR_FIRST_NAME);
                                    String lastName      = c.getString (DeferredTagQuery.DEFERREDTAG_ACTOR_LAST_NAME);
                                    RecommendedActor.Description actor =
                                        new RecommendedActor.Description(urlkey, facebookId, firstName, lastName, null, null);
                                    Api.tagActorWithUploadToken(mVideoUrlkey, mUploadToken, actor);
                                } while(c.moveToNext());
                            }
                        } catch (ApiException e) {
                            Log.v(TAG, "couldn't tag user", e);
                            mErrors++;
                            sendEmptyMessageDelayed(MSG_CHECK_CURSOR, 100 * mErrors);
                            // don't continue
                            break;
                        } finally {
                            c.close();
                        }

                        mStartTime       = mCursor.getLong (VideoUploadQuery.VIDEOUPLOAD_START_TIME);
                        mDuration        = mCursor.getFloat(VideoUploadQuery.VIDEOUPLOAD_DURATION);
                        mTitle           = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_TITLE);
                        try {
                            // mimeFromPath gets the path read before any rename. The rename keeps
                            // the suffix, so the MIME type is the same either way.
                            Api.callBackendVideoUploaded(mUploadToken,
                                    mVideoUrlkey,
                                    mimeFromPath(path),
                                    mStartTime,
                                    mDuration,
                                    mTitle);
                            // Only a successful backend call resets the error count; tagging
                            // successes alone do not.
                            mErrors = 0;

                            // Move file from VideoUpload to PublicVideos
                            ContentValues v = new ContentValues();
                            v.put("video_urlkey", mVideoUrlkey);
                            v.put("video_owner_urlkey", mUserUrlkey);
                            // The upload duration is in milliseconds; video_length is in seconds.
                            v.put("video_length", mDuration / 1000);
                            v.put("video_time", mStartTime);
                            v.put("video_title", mTitle);
                            v.put("video_comment_count", 0);
                            v.put("video_like_count", 0);
                            v.put("video_liked_by_you", 0);
                            // The largest ISO-8601 UTC timestamp, which compares as text after any
                            // real timestamp written in the same format.
                            v.put("video_sortkey", "9999-12-31T23:59:59Z");
                            v.put("video_new_content_for_you", 1);
                            Log.d("VV", String.format("inserting %s into Video", mVideoUrlkey));
                            // The PublicVideos insert comes before the VideoUpload delete.
                            getContentResolver().insert(ApiContract.PublicVideos.buildVideoUri(mVideoUrlkey), v);

                            Log.d("VV", String.format("deleting %s from VideoUpload", mVideoUrlkey));
                            getContentResolver().delete(ApiContract.VideoUpload.buildUploadUri(mId),
                                    null, null);

                            Log.v(TAG, "  finished this file");
                        } catch (ApiException e) {
                            Log.v(TAG, "couldn't mark video as uploaded", e);
                            mErrors++;
                            // Nothing changes in the database on failure, so the retried check
                            // picks the same first row and repeats the rename check and the
                            // tagging.
                            sendEmptyMessageDelayed(MSG_CHECK_CURSOR, 100 * mErrors);
                        }
                    }
                    break;

                default:
                    throw new IllegalArgumentException(
                            String.format("bad message (%d)", msg.what));
            }
        }

        /**
         * Matches case-sensitively on the path's ending, so ".MP4" or any other suffix yields an
         * empty MIME type.
         */
        private String mimeFromPath(String path) {
            if(path.endsWith(".3gp")) {
                return VIDEO_MIME_TYPE_THREE_GPP;
            } else if(path.endsWith(".mp4")) {
                return VIDEO_MIME_TYPE_MPEG_4;
            } else {
                return "";
            }
        }
    }

    /**
     * Gets upload tokens. For each TOKENLESS row owned by the signed-in user it looks up the video
     * by phone tag and stores the returned token and urlkey, which moves the row into
     * UploadHandler's query.
     */
    private class TokenHandler extends Handler {
        public static final int MSG_NEW_CURSOR   = 12000;
        public static final int MSG_CHECK_CURSOR = 12001;

        /**
         * mUserErrors counts consecutive credential failures, and mVideoErrors counts consecutive
         * passes with at least one token failure. retryCheckCursor adds 100 ms for each of both.
         */
        private int mUserErrors = 0;
        private int mVideoErrors = 0;
        private Cursor mCursor;
        /**
         * Cached user urlkey and the auth token it was fetched with. Both are cleared whenever a
         * pass finds no row for this user.
         */
        private String mUserUrlkey;
        private String mAuthToken;

        public TokenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage (Message msg) {
            switch(msg.what) {
                case MSG_NEW_CURSOR:
                    Log.v(TAG, "TokenHandler: MSG_NEW_CURSOR");
                    mCursor = (Cursor) msg.obj;
                    sendEmptyMessage(MSG_CHECK_CURSOR);
                    break;

                case MSG_CHECK_CURSOR:
                    removeMessages(MSG_CHECK_CURSOR);
                    Log.v(TAG, "TokenHandler: MSG_CHECK_CURSOR");
                    Log.v(TAG, "TokenHandler: cursor has " + mCursor.getCount() + " items");
                    // Rows owned by other users are skipped below but still counted, so while they
                    // exist the tokenless count never reaches zero.
                    mWorkTracker.updateCountTokenless(mCursor.getCount());
                    boolean stillNeedAuthToken = false;
                    boolean noErrors = true;
                    if(mCursor.moveToFirst()) {
                        // On failure the break exits the switch, skipping the cache clear and the
                        // mVideoErrors update. Any retry was already scheduled inside
                        // ensureCredentials with the count from before this increment. Example: on
                        // the first failure mUserErrors is 0, so the retry delay is only
                        // mVideoErrors times 100 ms.
                        if(!ensureCredentials()) {
                            mUserErrors++;
                            break;
                        }
                        mUserErrors = 0;
                        do {
                            long id              = mCursor.getLong(VideoUploadQuery._ID);
                            String userUrlkey    = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_USER_URLKEY);
                            String phoneTag      = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_PHONE_TAG);
                            if(userUrlkey.equals(mUserUrlkey)) {
                                stillNeedAuthToken = true;
                                // Java's &= on booleans always evaluates its right side, so every
                                // matching row is still tried after an earlier row fails.
                                noErrors &= getUploadToken(id, phoneTag);
                            }
                        } while(mCursor.moveToNext());
                    }
                    // With no row left for the cached user, the credentials are dropped, and the
                    // next pass with work fetches the user again.
                    if(!stillNeedAuthToken) {
                        mAuthToken = null;
                        mUserUrlkey = null;
                    }
                    // This update runs after the retries scheduled during the pass, so their
                    // delays used the old count.
                    mVideoErrors = noErrors ? 0 : mVideoErrors + 1;
                    break;

                default:
                    throw new IllegalArgumentException(
                            String.format("bad message (%d)", msg.what));
            }
        }

        /**
         * Compares the cached token with the one in Prefs, so a changed login forces a fresh user
         * lookup. On ApiException it schedules a retry only when there is no HTTP response or the
         * status is not 200, 400, 401 or 403. With those four statuses no retry is queued, and the
         * next attempt waits for a new cursor.
         */
        private boolean ensureCredentials () {
            // Don't trust our cached credentials are identical to prefs
            // Check token validity against prefs...
            String auth_token = Prefs.getAuthToken(VideoUploadService.this);
            if(mAuthToken != null && mAuthToken.equals(auth_token)) {
                return true;
            } else {
                // Get user from API
                try {
                    PrivateUserResponse response = Api.getPrivateUser(auth_token);
                    mAuthToken  = auth_token;
                    mUserUrlkey = response.user.urlkey;
                    Log.v(TAG, "got the user!");
                    return true;
                } catch (ApiException e) {
                    Log.v(TAG, "problem getting private user", e);
                    StringResponse r = e.response;
                    if(r == null) {
                        retryCheckCursor();
                    } else {
                        switch(r.status) {
                            case 200:
                            case 400:
                            case 401:
                            case 403:
                                break;
                            default:
                                retryCheckCursor();
                        }
                    }
                }
                return false;
            }
        }

        /**
         * Writes the token and urlkey returned for this phone tag into the row. It returns false
         * on any ApiException and retries with the same status rule as ensureCredentials.
         */
        private boolean getUploadToken(long id, String phoneTag) {
            try {
                VideoResponse response = Api.getVideoByPhoneTag(mAuthToken, phoneTag);
                ContentValues v = new ContentValues();
                v.put("_id", id);
                v.put("videoupload_upload_token", response.upload_token);
                v.put("videoupload_video_urlkey", response.urlkey);
                getContentResolver().update(ApiContract.VideoUpload.buildUploadUri(id), v, null, null);
                Log.v(TAG, "got an upload token!");
                return true;
            } catch (ApiException e) {
                Log.v(TAG, "problem getting private video", e);
                StringResponse r = e.response;
                if(r == null) {
                    retryCheckCursor();
                } else {
                    switch(r.status) {
                        case 200:
                        case 400:
                        case 401:
                        case 403:
                            break;
                        default:
                            retryCheckCursor();
                    }
                }
            }
            return false;
        }

        /**
         * Replaces any pending check with one delayed by 100 ms for each user error and each video
         * error. Example: two user errors and one video error give 300 ms. Several failing rows in
         * one pass leave only the last delay queued.
         */
        private void retryCheckCursor() {
            removeMessages(MSG_CHECK_CURSOR);
            // TODO: Somehow this might prevent thrashing more gracefully
            sendEmptyMessageDelayed(MSG_CHECK_CURSOR, (mUserErrors * 100) + (mVideoErrors * 100));
        }
    }

    /**
     * Uploads the TOKENED rows one at a time, rotating through the cursor on each check. It reads
     * the chosen file in BLOCK_SIZE blocks, skips any block whose MD5 matches a stored part row,
     * and uploads and records the rest. It marks the row uploaded once the final block is read and
     * every part row is verified. As the observer of the part rows, it also broadcasts progress.
     */
    private class UploadHandler extends Handler implements ObserverAdapter.CursorObserver {
        private static final int BLOCK_SIZE = 100 * 1024; // 100 kB

        public static final int MSG_NEW_CURSOR         = 12500;
        public static final int MSG_CHECK_CURSOR       = 12501;
        public static final int MSG_UPLOAD_CHOSEN_FILE = 12502;

        /**
         * Delay before rechecking after a file problem. It doubles each time the cursor wraps (1
         * s, 2 s, 4 s) and returns to 1 s on a new cursor or a successful setup.
         */
        private long mBackoff = 1000; // initial exponential backoff of 1 sec
        /**
         * Consecutive chunk failures and short reads. Each retry waits 100 ms times this count,
         * and only a full block that is read and uploaded resets it.
         */
        private int mUploadErrors = 0;
        private Cursor mCursor;
        private Cursor mHashCursor;
        private ObserverAdapter mHashCursorObserver;
        private File mFile;
        private String mPath;
        private String mVideoUrlkey;
        private String mUploadToken;
        private String mPhoneTag;
        private long mId;
        /**
         * Index of the block about to be read, whose data starts at byte mBlock times BLOCK_SIZE.
         */
        private int mBlock;
        private byte[] mBuf;
        private InputStream mInStream;
        // Whether the file is marked complete
        private boolean mFileComplete;

        public UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void onChanged(int queryToken, Object cookie, Cursor cursor) {
            // Runs whenever the part rows for the chosen upload change, on the worker looper given
            // to the hash observer.
            updateProgress();
        }

        @Override
        public void handleMessage (Message msg) {
            switch(msg.what) {
                case MSG_NEW_CURSOR:
                    Log.v(TAG, "UploadHandler: MSG_NEW_CURSOR");
                    mCursor = (Cursor) msg.obj;
                    // A new cursor starts before its first row, so the next moveToNext selects the
                    // newest recording.
                    mBackoff = 1000;
                    sendEmptyMessage(MSG_CHECK_CURSOR);
                    break;

                case MSG_CHECK_CURSOR:
                    removeMessages(MSG_CHECK_CURSOR);
                    Log.v(TAG, "UploadHandler: MSG_CHECK_CURSOR");
                    Log.v(TAG, "UploadHandler: cursor has " + mCursor.getCount() + " items");
                    mWorkTracker.updateCountTokened(mCursor.getCount());
                    // Advances one row per check. At the end it wraps to the first row and doubles
                    // the backoff. Example: with rows at positions 0, 1 and 2, the fourth check
                    // returns to 0 with mBackoff at 2000. On an empty cursor nothing is
                    // positioned, no message is queued, and the handler waits for the next cursor.
                    if(!mCursor.moveToNext()) {
                        // Start the cursor over
                        mCursor.moveToFirst();
                        mBackoff *= 2;
                    }

                    if(!(mCursor.isBeforeFirst() || mCursor.isAfterLast())) {
                        // TODO: This really needs some indirection
                        // Get the first id
                        long id = mCursor.getLong(VideoUploadQuery._ID);
                        // Get the first path
                        String path = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_PATH);
                        // Get the first video url key
                        String videourlkey = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_VIDEO_URLKEY);
                        // Get the first upload token
                        String uploadtoken = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_UPLOAD_TOKEN);
                        Log.v(TAG, "query TOKENED cursor changed, first id is: " + id);
                        Log.v(TAG, "query TOKENED cursor changed, first path is: " + path);
                        Log.v(TAG, "query TOKENED cursor changed, first upload_token is: " + uploadtoken);
                        // Closes the previous row's stream before this row's file is opened.
                        cleanup(false);
                        mPath        = path;
                        mFile        = new File(mPath);
                        mVideoUrlkey = videourlkey;
                        mUploadToken = uploadtoken;
                        mId          = id;
                        // The complete flag is read as text, so only the value "1" counts as
                        // complete.
                        mFileComplete = "1".equals(mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_FILE_COMPLETE));
                        mPhoneTag    = mCursor.getString(VideoUploadQuery.VIDEOUPLOAD_PHONE_TAG);

                        // Closes the previous row's part cursor and unregisters its observer
                        // before it is replaced.
                        if(mHashCursor != null) {
                            mHashCursorObserver.unregisterObserver();
                            mHashCursor.close();
                        }
                        // Cursor and ObserverAdapter are kept around for faster feedback
                        Uri uri = ApiContract.VideoUploadPart.buildUri();
                        // Part rows sorted by part number, the order moveHashCursorToPart depends
                        // on.
                        mHashCursor = getContentResolver().query(
                                uri,
                                VideoUploadPartQuery.PROJECTION,
                                "videouploadpart_videoupload_id=?",
                                new String[] {Long.toString(mId)},
                                "videouploadpart_videoupload_id ASC"
                                    + ",videouploadpart_part_number ASC");
                        mHashCursorObserver = new ObserverAdapter(VideoUploadService.this,
                                this, Looper.myLooper());
                        mHashCursorObserver.registerObserver();
                        mHashCursorObserver.changeCursor(mHashCursor);
                        startManagingCursor(mHashCursor);

                        // Reading always restarts at block 0, so blocks already sent are skipped
                        // by hash comparison rather than by seeking. If the file is missing or
                        // unreadable, the next check moves on to the next row after the backoff.
                        if(setup(0)) {
                            sendEmptyMessage(MSG_UPLOAD_CHOSEN_FILE);
                            mBackoff = 1000;
                        } else {
                            // I/O error retrieving/reading file
                            sendEmptyMessageDelayed(MSG_CHECK_CURSOR, mBackoff);
                        }
                    }
                    break;

                case MSG_UPLOAD_CHOSEN_FILE:
                    Log.v(TAG, "MSG_UPLOAD_CHOSEN_FILE");
                    // Removes duplicates, so each queued read reads only one block.
                    removeMessages(MSG_UPLOAD_CHOSEN_FILE);
                    int nread;
                    try {
                        nread = mInStream.read(mBuf);
                    } catch (IOException e) {
                        // something happened with the file
                        // recheck the files
                        // TODO: This is hacky and reliant on the size of the exponential backoff
                        sendEmptyMessageDelayed(MSG_CHECK_CURSOR, mBackoff);
                        break;
                    }
                    // A short read on an incomplete file is not uploaded. The stream is reopened
                    // at the same block and the read retried, so bytes still being written are
                    // picked up later, with delays growing by 100 ms each time. Example: a 250 kB
                    // file at block 2 reads 50 kB and is reopened 200 kB in. Once the file is
                    // complete, the short block falls through and is sent as the last one.
                    if(nread < mBuf.length) {
                        // we didn't get a full buffer on the read for a couple possible reasons
                        // 1. This is the end of the file
                        // 2. We have messed up the file location
                        // reseek the file to our current block's location
                        // and see what we get
                        Log.v(TAG, "didn't fill buffer: " + nread);
                        if(!mFileComplete) {
                            // cleanup clears mFile and zeroes mBlock, so both are saved first and
                            // handed back to setup.
                            int b = mBlock;
                            File f = mFile;
                            cleanup(false);
                            mFile = f;
                            if(!setup(b)) {
                                // The file is gone or unreadable: recheck the files
                                sendEmptyMessageDelayed(MSG_CHECK_CURSOR, mBackoff);
                                break;
                            }
                            mUploadErrors++;
                            sendEmptyMessageDelayed(MSG_UPLOAD_CHOSEN_FILE, 100 * mUploadErrors);
                            break;
                        }
                    }
                    // read returns -1 at end of file. That path is taken below only when the file
                    // is complete, because an incomplete file's short read branches off above.
                    if(nread > 0) {
                        // keep a record of all chunks (verified and submitted)
                        String hash = hash(mBuf, 0, nread);
                        byte[] buffer;
                        // A short final block is copied to its exact length, so no bytes left over
                        // from the previous block are uploaded.
                        if(nread < mBuf.length) {
                            buffer = new byte[nread];
                            System.arraycopy(mBuf, 0, buffer, 0, nread);
                        } else {
                            buffer = mBuf;
                        }
                        Log.v(TAG, String.format("part %d is %d bytes with hash %s", mBlock, nread, hash));
                        // Uploads when no part row is found for this block or the stored hash
                        // differs. The hash is compared only when the cursor was positioned on a
                        // row.
                        if(!moveHashCursorToPart(mBlock) || !hash.equals(mHashCursor.getString(VideoUploadPartQuery.VIDEOUPLOADPART_HASH))) {
                            try {
                                Api.callBackendUploadChunk(mUploadToken, buffer, mBlock, mVideoUrlkey);
                                // The part is recorded as verified only if the file was already
                                // complete when it was sent.
                                saveHash(mId, mBlock, hash, mFileComplete);
                            } catch (ApiException e) {
                                // Reopen the file at the current block and retry
                                int b = mBlock;
                                File f = mFile;
                                cleanup(false);
                                mFile = f;
                                if(!setup(b)) {
                                    // The file is gone or unreadable: recheck the files
                                    sendEmptyMessageDelayed(MSG_CHECK_CURSOR, mBackoff);
                                    break;
                                }
                                // TODO: also be sure to count these errors out at the end
                                mUploadErrors++;
                                sendEmptyMessageDelayed(MSG_UPLOAD_CHOSEN_FILE, 100 * mUploadErrors);
                                Log.v(TAG, "  trying to send that chunk again");
                                break;
                            }

                        } else {
                            Log.v(TAG, String.format("block %d hash matches", mBlock));
                            // We already know this one's good
                            saveHash(mId, mBlock, hash, mFileComplete);
                            mBlock++;
                            sendEmptyMessage(MSG_UPLOAD_CHOSEN_FILE);
                            break;
                        }

                        // A full block continues with the next block. A short final block ends the
                        // file: the row is marked uploaded if every part row is verified, and
                        // otherwise the cursor is checked again, which moves on to the next row.
                        if(nread == mBuf.length) {
                            mBlock++;
                            mUploadErrors = 0;
                            sendEmptyMessage(MSG_UPLOAD_CHOSEN_FILE);
                            Log.v(TAG, "  continuing on this file");
                        } else if(allHashesVerified()) {
                            ContentValues v = new ContentValues();
                            v.put("videoupload_file_uploaded", "1");
                            // Setting file_uploaded removes the row from the TOKENED query. No
                            // message is queued afterwards, so the handler waits for a new cursor.
                            getContentResolver().update(ApiContract.VideoUpload.buildUploadUri(mId), v, null, null);
                            // We'll get to call the backend somewhere else
                        } else {
                            sendEmptyMessage(MSG_CHECK_CURSOR);
                        }
                    } else if(allHashesVerified()) {
                        ContentValues v = new ContentValues();
                        v.put("videoupload_file_uploaded", "1");
                        getContentResolver().update(ApiContract.VideoUpload.buildUploadUri(mId), v, null, null);
                        // We'll get to call the backend somewhere else
                    } else {
                        sendEmptyMessage(MSG_CHECK_CURSOR);
                    }
                    break;

                default:
                    throw new IllegalArgumentException(
                            String.format("bad message (%d)", msg.what));
            }
        }

        /**
         * Inserts one part row for this upload and block with its hash. The verified column is "1"
         * only when the file was complete.
         */
        private void saveHash(long id, int block, String hash, boolean fileComplete) {
            Uri uri = ApiContract.VideoUploadPart.buildUri();
            ContentValues v = new ContentValues();
            v.put("videouploadpart_videoupload_id",   id);
            v.put("videouploadpart_part_number",      block);
            v.put("videouploadpart_verified",         fileComplete ? "1" : "0");
            v.put("videouploadpart_hash",             hash);
            getContentResolver().insert(uri, v);
        }

        /**
         * Starts at row index part, since in sorted order part n is normally row n, or at the last
         * row when there are fewer rows. It scans forward to the first part number at or above the
         * target, then back to the first at or below it. Example: parts 0 to 4 and target 3 give
         * true at once. Parts 0 to 2 and target 3 land past the last row and give false. Parts 0,
         * 1 and 3 with target 2 stop on part 1 and return true, so the hash comparison decides.
         */
        private boolean moveHashCursorToPart(int part) {
            if(mHashCursor.getCount() < part) {
                mHashCursor.moveToLast();
            } else {
                mHashCursor.moveToPosition(part);
            }
            if(mHashCursor.isAfterLast() || mHashCursor.isBeforeFirst()) {
                return false;
            }
            do {
                int curPart = mHashCursor.getInt(VideoUploadPartQuery.VIDEOUPLOADPART_PART_NUMBER);
                if(curPart >= part) {
                    // moving backward (rollback)
                    do {
                        curPart = mHashCursor.getInt(VideoUploadPartQuery.VIDEOUPLOADPART_PART_NUMBER);
                        if(curPart <= part) {
                            return true;
                        }
                    } while(mHashCursor.moveToPrevious());
                    // Didn't find a matching part number
                    return false;
                }
            } while(mHashCursor.moveToNext());
            // Didn't find a part number big enough
            return false;
        }

        /**
         * True only when every part row has verified "1", and also true when there are no part
         * rows. It moves the shared cursor, which moveHashCursorToPart repositions on its next
         * call.
         */
        private boolean allHashesVerified() {
            Log.v(TAG, "verifying hashes...");
            if(mHashCursor.moveToFirst()) {
                do {
                    boolean verified = "1".equals(mHashCursor.getString(VideoUploadPartQuery.VIDEOUPLOADPART_VERIFIED));
                    Log.v(TAG, "verified: " + verified);
                    if(!verified) {
                        return false;
                    }
                } while(mHashCursor.moveToNext());
            }
            return true;
        }

        /**
         * Counts a full BLOCK_SIZE for each verified part and scales the result to 0–10000 of the
         * file's current length. Example: a 256000-byte file with two verified parts gives 10000 ×
         * 204800 / 256000 = 8000. Three parts would give 12000, which is capped at 10000 because
         * the last part is shorter. A missing or empty file reports 0.
         */
        private void updateProgress() {
            if(mFile == null) {
                return;
            }
            long completed = 0;
            long size = mFile.length();
            if(mHashCursor.moveToFirst()) {
                do {
                    boolean verified = "1".equals(mHashCursor.getString(VideoUploadPartQuery.VIDEOUPLOADPART_VERIFIED));
                    if(verified) {
                        completed += BLOCK_SIZE;
                    }
                } while(mHashCursor.moveToNext());
            }
            int progress = (int) Math.min(10000,
                    (size == 0 ? 0 : 10000 * completed / size));
            Intent intent = new Intent("com.cytetia.android.intent.action.UPLOAD_PROGRESS", null);
            intent.putExtra("com.cytetia.android.intent.extra.PHONE_TAG", mPhoneTag);
            intent.putExtra("com.cytetia.android.intent.extra.PROGRESS", progress);
            VideoUploadService.this.sendBroadcast(intent);
        }

        /**
         * Opens mFile positioned at startBlock and resets mBlock and mBuf. The offset is computed
         * as a long so that large block numbers do not overflow int. skip may move fewer bytes
         * than asked, so it loops, giving up after ten consecutive zero-byte skips. Example:
         * startBlock 3 skips 307200 bytes.
         */
        private boolean setup(int startBlock) {
            if(!mFile.exists() || !mFile.canRead()) {
                return false;
            }
            try {
                mBlock = startBlock;
                mBuf = new byte[BLOCK_SIZE];
                mInStream = new BufferedInputStream(new FileInputStream(mFile), 1024);
                long nskipped = 0;
                long skip = (long) startBlock * BLOCK_SIZE;
                long n;
                int retries = 0;
                while(nskipped < skip) {
                    n = mInStream.skip(skip - nskipped);
                    if(n == 0) {
                        if(++retries >= 10) {
                            return false;
                        }
                    } else {
                        retries = 0;
                        nskipped += n;
                    }
                }
                return true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
            return false;
        }

        /**
         * Closes the stream, ignoring close errors, optionally deletes the file, and clears the
         * per-file state. It returns the delete result, or true when nothing was deleted. Callers
         * that reopen the same file must save mFile and mBlock first.
         */
        private boolean cleanup(boolean deleteFile) {
            try {
                if(mInStream != null) {
                    mInStream.close();
                    mInStream = null;
                }
            } catch (IOException e) {}
            boolean b = true;
            if(deleteFile) {
                b = mFile.delete();
            }
            mFile = null;
            mBlock = 0;
            mBuf = null;

            return b;
        }

        /**
         * MD5 of the given range as 32 uppercase hex digits. %032X restores the leading zeros that
         * BigInteger drops. MD5 is a digest every Java platform must provide, so the exception
         * branch is not expected to run.
         */
        private String hash(byte[] buf, int offset, int len) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(buf, offset, len);

                BigInteger bi = new BigInteger(1,md.digest());
                return String.format("%032X", bi);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
