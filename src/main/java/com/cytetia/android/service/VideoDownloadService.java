/*
 * Returns a playback URI for a video key: the path of a finished local file, a remote media URL
 * for one device model, or a URL on an HTTP server bound to the loopback address that streams a
 * cache file while a download fills it. A GET to the loopback server runs queueDownload on a
 * connection thread. That method picks a file row by bitrate, then either reuses a complete cache
 * file or sends this service a DOWNLOAD intent, and the resulting FileState is stored in
 * mCurrentFileState. onStartCommand records the newest requested URI and keys at once, so
 * onHandleIntent downloads only the newest request, and both the download loop and the response
 * writer stop when those fields or the current state change. The downloader reports bytes written
 * through FileState.mProgress, and the response writer polls it so it only sends bytes already on
 * disk. Listening runs on a HandlerThread between binding and unbinding, and mBitrates holds the
 * bitrates of the last lookup for the quality comparisons.
 */
package com.cytetia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.VersionedFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

/**
 * IntentService that is also bound: downloads run one at a time on the IntentService thread, the
 * loopback server runs on its own HandlerThread with one thread per connection, and the volatile
 * mCurrent fields are how these threads agree on which request is current.
 */
public class VideoDownloadService extends IntentService {

    private static final String TAG = "VideoDownloadService";

    /**
     * Compile-time switch for the logs wrapped in "if (LOGGABLE)"; the other Log.d calls log
     * regardless of it.
     */
    private static final boolean LOGGABLE = true;

    private static final int MATCH_VIDEO = 100;

    /**
     * Matches request URIs after their authority is replaced with "", so "video/<key>" maps to
     * MATCH_VIDEO whatever host the request named.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static final int BUFFER_SIZE = 8*1024;

    /**
     * Minimum gap between progress reports from the downloader; the response writer sleeps half of
     * it, 100 ms, when it must wait for data.
     */
    private static final int PROGRESS_UPDATE_TIME_RESOLUTION = 200; // ms

    /**
     * Cache files last modified this long ago, 259,200,000 ms, or later than now are deleted
     * before a download; the product still fits in an int.
     */
    private static final long MAX_FILE_AGE = 3 * 24 * 3600 * 1000; // 3 days

    /**
     * Milliseconds: the connect timeout is for the outgoing client, the socket read timeout is
     * used by both the client and the loopback server.
     */
    private static final int TIMEOUT_CONNECTION = 5000;
    private static final int TIMEOUT_SOCKET = 10000;

    private static final int SOCKET_BUFFER_SIZE = 8 * 1024;

    /**
     * One client shared by every download; its thread-safe connection manager allows use from any
     * thread.
     */
    private static final HttpClient sHttpClient = buildHttpClient();

    /**
     * The current download target: set on the main thread in onStartCommand and cleared by a
     * cancel, then read by the download loop and updateProgress to tell whether their work is
     * still wanted.
     */
    private volatile String mCurrentFileUrlkey;
    /**
     * State of the file the loopback server is currently streaming; each new proxied request
     * replaces it, which ends older response writers holding another state.
     */
    private volatile FileState mCurrentFileState;
    private volatile String mCurrentVideoUrlkey;
    private volatile Uri mCurrentUri;

    /**
     * Bitrates from the latest lookup, compared by hasHigherQuality and hasLowerQuality; a
     * copy-on-write list because request threads write it while other threads read it.
     */
    private final List<Integer> mBitrates = new CopyOnWriteArrayList<Integer>();

    public VideoDownloadService() {
        super("Video downloader");
        // With redelivery on, the system restarts the service with the last undelivered intent if
        // the process dies during onHandleIntent.
        setIntentRedelivery(true);
    }

    /**
     * Created in onCreate and quit in onDestroy; its looper runs the listener's messages.
     */
    private HandlerThread mWorkerThread;
    private RequestListenWorker mListenWorker;

    @Override
    public void onCreate() {
        super.onCreate();
        mWorkerThread = new HandlerThread("VideoDownloadService worker");
        mWorkerThread.start();
        Looper looper = mWorkerThread.getLooper();
        try {
            // The constructor binds the server socket at once, so the port is known before any
            // client binds; a bind failure aborts creation as IllegalStateException.
            mListenWorker = new RequestListenWorker(looper);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the socket ends a pending accept, and quitting drops the queued listen.
        try {
            mListenWorker.mServerSocket.close();
        } catch (IOException e) {
            // we don't care
        }
        mWorkerThread.quit();
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Listening starts with the first bind and runs until unbind.
        mListenWorker.start();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // in case we want to rebind, an activity rotation, for example
        mListenWorker.stop();
        // Returning true makes the system call onRebind, not onBind, for the next client, and
        // onRebind restarts the listener.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mListenWorker.start();
    }

    public class LocalBinder extends Binder {
        public VideoDownloadService getService() {
            return VideoDownloadService.this;
        }
    }

    /**
     * Picks one of three sources. A readable local file yields its path, and mBitrates becomes
     * [Integer.MAX_VALUE], so both quality checks then return false. The model matched by
     * Build.MODEL gets a remote media URL from buildEvoUri, and every other device gets a loopback
     * URL that queueDownload resolves when the player requests it.
     */
    public Uri getDownloadUri(final String video_urlkey, final int targetQuality) {
        Uri result;
        final FileState local = getLocalVideo(video_urlkey);
        
        if (local != null) {
            mBitrates.clear();
            mBitrates.add(Integer.MAX_VALUE);
            result = Uri.parse(local.mFile.getAbsolutePath().toString());
        } else if("PC36100".equals(Build.MODEL)) {
        	result = buildEvoUri(video_urlkey, targetQuality);
        } else {
            result = Contract.Video.buildVideoUri(getLocalPort(), video_urlkey, targetQuality);
        }
        
        return result;
    }

    /**
     * Returns the media URL of the first row, in descending bitrate order, whose bitrate is under
     * targetQuality, or of the last row if none is. Example: bitrates 3000, 1500, 800 with a
     * target of 2000 give the 1500 row; a target of 500 runs to the end and gives 800. No rows, or
     * a null cursor, give null and an empty mBitrates.
     */
    private Uri buildEvoUri(final String video_urlkey, final int targetQuality) {
        final Uri videoUri = ApiContract.VideoFiles.buildVideoFileUri(video_urlkey, 0);
        final Cursor cursor = getContentResolver().query(videoUri, QueryOpenFileVideoFile.PROJECTION, null, null, "file_total_bits_per_second DESC");

        final Uri result;
        if (cursor == null) {
            Log.d(TAG, "didn't find video file");
            mBitrates.clear();
            result = null;
        } else if (!cursor.moveToFirst()) {
            Log.d(TAG, "didn't find video file");
            cursor.close();
            mBitrates.clear();
            result = null;
        } else {
            List<Integer> bitrates = new ArrayList<Integer>();

            // collect the available bitrates
            do {
                String url = cursor.getString(QueryOpenFileVideoFile.FILE_MEDIA_URL);
                int bitrate = cursor.getInt(QueryOpenFileVideoFile.FILE_TOTAL_BITS_PER_SECOND);
                bitrates.add(bitrate);
            } while (cursor.moveToNext());
            // Every row's bitrate is kept, so later quality checks compare against all files of
            // the video.
            mBitrates.clear();
            mBitrates.addAll(bitrates);
            
            // find the bitrate for the requested target quality
            cursor.moveToFirst();
            String mediaUrl;
            do {
                mediaUrl = cursor.getString(QueryOpenFileVideoFile.FILE_MEDIA_URL);
                int bitrate = cursor.getInt(QueryOpenFileVideoFile.FILE_TOTAL_BITS_PER_SECOND);
                if (bitrate < targetQuality) {
                    break;
                }
            } while (cursor.moveToNext());
            
            cursor.close();
            result = Uri.parse(mediaUrl);
        }
        
        return result;
	}

	/**
	 * Both qualities are first mapped onto known bitrates by chooseBitrate, so two qualities that
	 * land on the same file compare equal and neither check reports a change.
	 */
	public boolean hasHigherQuality(int oldQuality, int newQuality) {
        int oldTarget = chooseBitrate(mBitrates, oldQuality);
        int newTarget = chooseBitrate(mBitrates, newQuality);

        return newTarget > oldTarget;
    }

    public boolean hasLowerQuality(int oldQuality, int newQuality) {
        int oldTarget = chooseBitrate(mBitrates, oldQuality);
        int newTarget = chooseBitrate(mBitrates, newQuality);

        return newTarget < oldTarget;
    }

    /**
     * While result is above target it drops to any smaller bitrate; once it is at or under target
     * it only climbs to bitrates still strictly under target. Example: [3000, 1500, 800] with
     * target 2000 goes MAX, 3000, 1500 and stays there, since 800 is not larger; with target 500
     * it ends at 800; [3000, 2500] with target 2000 ends at 2500. An empty list returns
     * Integer.MAX_VALUE.
     */
    private int chooseBitrate(List<Integer> bitrates, int target) {
        int result = Integer.MAX_VALUE;
        for (int bitrate : bitrates) {
            if (result > target) {
                if (bitrate < result) {
                    result = bitrate;
                }
            } else {
                if (bitrate < target && bitrate > result) {
                    result = bitrate;
                }
            }
        }

        return result;
    }

    /**
     * Looks for a finished download named after the key in the video directory, preferring .mp4
     * over .3gp. Progress is set to the full length so the response writer never waits on it, and
     * a valid existing state for the same key, file and length is reused.
     */
    private FileState getLocalVideo(final String video_urlkey) {
        File file;
        File fileMp4 = new File(VersionedFileUtils.getInstance().getVideoDirectory(this), video_urlkey + ".mp4");
        File file3gp = new File(VersionedFileUtils.getInstance().getVideoDirectory(this), video_urlkey + ".3gp");

        if (fileMp4.exists() && fileMp4.canRead()) {
            file = fileMp4;
        } else if (file3gp.exists() && file3gp.canRead()) {
            file = file3gp;
        } else {
            file = null;
        }

        if (file != null) {
            Log.d(TAG, "have file locally!");
            FileState fileState = FileState.create(mCurrentFileState, video_urlkey, file, file.length());
            fileState.mProgress = fileState.mLength;
            return fileState;
        }

        return null;
    }

    /**
     * Runs on a connection thread for each proxied GET. The first pass collects bitrates in
     * descending order until it meets a row whose cache file already has the expected size. The
     * second pass picks the first row whose bitrate is under the target or whose cache file is
     * complete, else the last row. Example: rows 3000, 1500, 800, target 2000 and nothing cached
     * pick 1500; a complete 3000 file would be picked first. No rows give null.
     */
    private FileState queueDownload(final Uri httpUri) {
        final String video_urlkey = Contract.Video.getVideoUrlkey(httpUri);
        final int targetQuality = Contract.Video.getTargetQuality(httpUri);

        final Uri videoUri = ApiContract.VideoFiles.buildVideoFileUri(video_urlkey, 1);
        final Cursor cursor = getContentResolver().query(videoUri, QueryOpenFileVideoFile.PROJECTION, null, null, "file_total_bits_per_second DESC");

        FileState fileState;

        if (cursor == null) {
            Log.d(TAG, "didn't find video file");
            mBitrates.clear();
            return null;
        } else if (!cursor.moveToFirst()) {
            Log.d(TAG, "didn't find video file");
            cursor.close();
            mBitrates.clear();
            return null;
        }

        final File directory = VersionedFileUtils.getInstance().getVideoCacheDirectory(this);
        // File.length reports 0 for a missing directory or file, so such a file never counts as
        // complete.
        directory.mkdirs();

        String mediaUrl, file_video_urlkey, filename, file_urlkey;
        long length;
        int bitrate;
        File file;

        List<Integer> bitrates = new ArrayList<Integer>();

        do {
            mediaUrl = cursor.getString(QueryOpenFileVideoFile.FILE_MEDIA_URL);
            file_video_urlkey = cursor.getString(QueryOpenFileVideoFile.FILE_VIDEO_URLKEY);
            file_urlkey = cursor.getString(QueryOpenFileVideoFile.FILE_URLKEY);
            filename = String.format("%1$s.%2$s.%3$s", file_video_urlkey, file_urlkey, cursor.getString(QueryOpenFileVideoFile.FILE_CONTAINER_FORMAT));
            length = cursor.getInt(QueryOpenFileVideoFile.FILE_BYTES);
            bitrate = cursor.getInt(QueryOpenFileVideoFile.FILE_TOTAL_BITS_PER_SECOND);
            file = new File(directory, filename);

            bitrates.add(bitrate);

            // A file whose size equals the expected byte count counts as complete; stopping here
            // means bitrates of lower rows are not added to the list.
            if (file.length() == length) {
                break;
            }

        } while (cursor.moveToNext());

        mBitrates.clear();
        mBitrates.addAll(bitrates);

        cursor.moveToFirst();

        do {
            mediaUrl = cursor.getString(QueryOpenFileVideoFile.FILE_MEDIA_URL);
            file_video_urlkey = cursor.getString(QueryOpenFileVideoFile.FILE_VIDEO_URLKEY);
            file_urlkey = cursor.getString(QueryOpenFileVideoFile.FILE_URLKEY);
            filename = String.format("%1$s.%2$s.%3$s", file_video_urlkey, file_urlkey, cursor.getString(QueryOpenFileVideoFile.FILE_CONTAINER_FORMAT));
            length = cursor.getInt(QueryOpenFileVideoFile.FILE_BYTES);
            bitrate = cursor.getInt(QueryOpenFileVideoFile.FILE_TOTAL_BITS_PER_SECOND);
            file = new File(directory, filename);

            if (bitrate < targetQuality) {
                break;
            }

            if (file.length() == length) {
                break;
            }

        } while (cursor.moveToNext());

        cursor.close();

        // After the loop the variables hold the row where a break fired, or the last row if
        // neither did.
        if (file.length() == length) {
            Log.d(TAG, "we've already got the file");
            fileState = FileState.create(mCurrentFileState, video_urlkey, file, length);
            fileState.mProgress = fileState.mLength;
            return fileState;
        }

        Log.d(TAG, "downloading file");

        // creates the cache file if it doesn't exist yet
        RandomAccessFile fout = null;
        try {
            // Mode "rw" creates the file when absent and keeps any existing bytes, so the response
            // writer can open it before the download writes anything.
            fout = new RandomAccessFile(file, "rw");
            fout.close();
        } catch (IOException e) {
        }

        // The intent carries everything onHandleIntent needs, so it does not query again.
        // startService leads to onStartCommand on the main thread, which makes this the current
        // target, so any older DOWNLOAD intent still queued is skipped when its turn comes.
        final Intent intent = new Intent("com.cytetia.android.intent.action.DOWNLOAD", videoUri, this, VideoDownloadService.class);
        intent.putExtra("com.cytetia.android.intent.extra.VIDEO_URLKEY", file_video_urlkey);
        intent.putExtra("com.cytetia.android.intent.extra.FILE_URLKEY", file_urlkey);
        intent.putExtra("com.cytetia.android.intent.extra.MEDIA_URL", mediaUrl);
        intent.putExtra("com.cytetia.android.intent.extra.PATH", file.getAbsolutePath());
        intent.putExtra("com.cytetia.android.intent.extra.LENGTH", length);

        startService(intent);


        // A new state starts with progress 0, so the writer waits for the download; a reused state
        // keeps the progress already reported.
        fileState = FileState.create(mCurrentFileState, video_urlkey, file, length);

        return fileState;
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
     * the current fields always name the newest request rather than the one being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        
        if(intent == null) {
            // A null intent, as on a restart, goes straight to the base class.
            result = super.onStartCommand(intent, flags, startId);
        } else {
    		if ("com.cytetia.android.intent.action.CANCEL_DOWNLOAD".equals(intent.getAction())) {
                // Clearing these fields makes the running download loop see a mismatch and stop,
                // and invalidating the state ends any response writer streaming it.
                mCurrentUri = null;
                mCurrentVideoUrlkey = null;
                mCurrentFileUrlkey = null;
                final FileState fileState = mCurrentFileState;
                if (fileState != null) {
                    fileState.invalidate();
                }
                mCurrentFileState = null;

                Log.d(TAG, "download cancelled... mCurrentFileState = " + mCurrentFileState);
    		} else if ("com.cytetia.android.intent.action.DOWNLOAD".equals(intent.getAction())) {
    			mCurrentUri = intent.getData();
    			mCurrentVideoUrlkey = intent.getStringExtra("com.cytetia.android.intent.extra.VIDEO_URLKEY");
    			mCurrentFileUrlkey = intent.getStringExtra("com.cytetia.android.intent.extra.FILE_URLKEY");
    		}
    		
    		result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    /**
     * Runs on the IntentService thread, one intent at a time. It skips any intent that is no
     * longer current, reports an already complete file at once, deletes stale cache files, then
     * downloads the whole body from byte 0 into the file, reporting progress as it goes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        if (intent == null) {
            return;
        }
        
        final Uri uri = intent.getData();

        final String action = intent.getAction();
        
        Log.d(TAG, "action " + action);
        Log.d(TAG, "uri " + uri);

        // download the file
        if ("com.cytetia.android.intent.action.CANCEL_DOWNLOAD".equals(action)) {
            return;
        } else if (!"com.cytetia.android.intent.action.DOWNLOAD".equals(action)) {
            return;
        }

        if (uri == null) {
            return;
        }

        final String inVideoUrlkey = intent.getStringExtra("com.cytetia.android.intent.extra.VIDEO_URLKEY");
        final String inFileUrlkey = intent.getStringExtra("com.cytetia.android.intent.extra.FILE_URLKEY");

        // Compared against the fields onStartCommand set for the newest intent, so queued older
        // downloads and cancelled ones return here without any network work.
        final boolean uriOk = uri.equals(mCurrentUri);
        final boolean filesOk = (TextUtils.equals(inVideoUrlkey, mCurrentVideoUrlkey) && TextUtils.equals(inFileUrlkey, mCurrentFileUrlkey));

        if (!uriOk || !filesOk) {
            return;
        }

        final String mediaUrl = intent.getStringExtra("com.cytetia.android.intent.extra.MEDIA_URL");
        final String path = intent.getStringExtra("com.cytetia.android.intent.extra.PATH");
        final long length = intent.getLongExtra("com.cytetia.android.intent.extra.LENGTH", 0);

        File file = new File(path);

        // The file already has the expected size, so progress is pushed to the full length and no
        // request is made.
        if (length == file.length()) {
            updateProgress(uri, inVideoUrlkey, inFileUrlkey, length, length);
            return;
        }

        if (LOGGABLE) Log.d(TAG, "media url " + mediaUrl);
        if (LOGGABLE) Log.d(TAG, "length " + length);

        final File parent = file.getParentFile();
        if (parent != null) {
            final long now = System.currentTimeMillis();
            // Selects files modified in the future or at least MAX_FILE_AGE ago; a file last
            // touched four days ago is selected. The target file is kept even when it matches.
            final File[] files = parent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    long time = pathname.lastModified();
                    return (time > now || time + MAX_FILE_AGE <= now);
                }
            });

            // listFiles gives null when the directory cannot be listed; the download is then
            // skipped.
            if (files == null) {
                return;
            }

            for (File existingFile : files) {
                if (!file.equals(existingFile)) {
                    existingFile.delete();
                }
            }
        }

        RandomAccessFile fout;

        try {
            fout = new RandomAccessFile(file, "rw");
            Log.d(TAG, "opened file");
            // A file longer than expected is emptied; otherwise old bytes stay and are overwritten
            // from offset 0.
            if (fout.length() > length) {
                fout.setLength(0);
            }
            fout.length();
        } catch (IOException e) {
            return;
        }

        HttpResponse response;
        HttpUriRequest httpGet = new HttpGet(mediaUrl);
        // Redirects are followed. No Range header is sent, so each download fetches the full body.
        HttpClientParams.setRedirecting(httpGet.getParams(), true);
        try {
            response = sHttpClient.execute(httpGet);

            if (response == null) {
                return;
            }

        } catch (Exception e) {
            httpGet.abort();
            return;
        }

        StatusLine statusLine = response.getStatusLine();
        // Only 200 counts as success; any other status aborts the request.
        if (statusLine == null || statusLine.getStatusCode() != HttpStatus.SC_OK) {
            httpGet.abort();
            return;
        }

        final HttpEntity entity = response.getEntity();
        if (null != entity) {
            Log.d(TAG, "length " + entity.getContentLength());

            try {
                BufferedInputStream in = new BufferedInputStream(entity.getContent(), BUFFER_SIZE);

                long read = 0;
                long lastUpdate = 0;

                // Writing starts at 0 because the body is the whole file.
                fout.seek(0);

                byte[] buffer = new byte[BUFFER_SIZE];
                int len;

                boolean currentUriHasntChanged = true;

                while ((len = in.read(buffer)) != -1) {

                    fout.write(buffer, 0, len);
                    read += len;

                    // lastUpdate starts at 0, so the first chunk always reports; later reports
                    // come at most once per 200 ms of uptime.
                    if (lastUpdate + PROGRESS_UPDATE_TIME_RESOLUTION < SystemClock.uptimeMillis()) {
                        lastUpdate = SystemClock.uptimeMillis();
                        Log.d(TAG, "read " + read);
                        updateProgress(uri, inVideoUrlkey, inFileUrlkey, length, read);
                    }

                    // Checked after every chunk: a cancel, or a newer request for another file,
                    // changes mCurrentUri or mCurrentFileUrlkey, and then the partial file is
                    // deleted.
                    currentUriHasntChanged = uri.equals(mCurrentUri) && TextUtils.equals(inFileUrlkey, mCurrentFileUrlkey);
                    if (!currentUriHasntChanged) {
                        httpGet.abort();
                        file.delete();
                        break;
                    }
                }

                if (currentUriHasntChanged) {
                    // A longer body is cut to the expected length. A short one leaves the file
                    // short, so it is never taken as cached.
                    try {
                        if (read >= length) {
                            fout.setLength(length);
                        }
                        fout.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    // The final report matters to a waiting writer: once progress reaches the
                    // length it stops holding back a tail smaller than BUFFER_SIZE.
                    updateProgress(uri, inVideoUrlkey, inFileUrlkey, length, read);
                    Log.d(TAG, "file is now of size " + file.length());
                }
            } catch (IOException e) {
                Log.d(TAG, "error", e);
            } finally {
                // Consuming the entity lets the shared client release or reuse its connection.
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    Log.d(TAG, "error", e);
                }
                try {
                    fout.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Publishes read as the progress of the current state, but only when that state is for the
     * current video key; after a cancel the key is null and nothing is published. The response
     * writer polls the volatile mProgress instead of waiting on the monitor.
     */
    private void updateProgress(final Uri uri, final String inVideoUrlkey, final String inFileUrlkey, final long length, final long read) {
    	final FileState fileState = mCurrentFileState;
        if (fileState != null) {
            synchronized (fileState) {
                if (fileState.mVideoUrlkey.equals(mCurrentVideoUrlkey)) {
                    fileState.mProgress = read;
                    fileState.notify();
                }
            }
        }
    }

    /**
     * The server binds only here, and buildVideoUri uses the same address, so proxied URLs reach
     * only this device.
     */
    private static String getLocalHost() {
        return "127.0.0.1";
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "";

        // The "*" matches exactly one path segment, the video key.
        uriMatcher.addURI(authority, "video/*", MATCH_VIDEO);
        return uriMatcher;
    }

    /**
     * Handler on the worker HandlerThread that owns the server socket and drives accept through
     * messages: MSG_START and MSG_STOP add or drop the queued MSG_LISTEN, and each MSG_LISTEN
     * blocks in accept and hands the connection to a new thread.
     */
    private class RequestListenWorker extends Handler {

        private static final int MSG_START = 23000;
        private static final int MSG_STOP = 23001;
        private static final int MSG_LISTEN = 23002;

        private final ServerSocket mServerSocket;
        private final BasicHttpProcessor mProcessor;
        private final HttpService mHttpService;
        private final HttpParams mParams;
        private final HttpRequestHandlerRegistry mHandlerRegistry;
        private final HttpRequestHandler mRequestHandler;

        public RequestListenWorker(Looper looper) throws IOException {
            super(looper);

            mServerSocket = new ServerSocket();
            // Port 0 lets the system choose a free port, which getLocalPort reads later.
            mServerSocket.bind(new InetSocketAddress(getLocalHost(), 0));

            // Set up the HTTP protocol processor
            mProcessor = new BasicHttpProcessor();

            mHttpService = new HttpService(mProcessor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());

            mParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(mParams, TIMEOUT_SOCKET);
            HttpConnectionParams.setSocketBufferSize(mParams, SOCKET_BUFFER_SIZE);
            HttpConnectionParams.setStaleCheckingEnabled(mParams, false);
            HttpConnectionParams.setTcpNoDelay(mParams, true);

            mParams.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "Cytetia/1.1");

            // Set up request handlers
            mHandlerRegistry = new HttpRequestHandlerRegistry();

            // One handler serves every path; RequestHandler itself rejects paths other than
            // video/<key>.
            mRequestHandler = new RequestHandler();

            mHandlerRegistry.register("*", mRequestHandler);
            mHttpService.setHandlerResolver(mHandlerRegistry);
        }

        public void start() {
            sendEmptyMessage(MSG_START);
        }

        public void stop() {
            sendEmptyMessage(MSG_STOP);
            // Besides queueing MSG_STOP, it interrupts the worker thread.
            getLooper().getThread().interrupt();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START: {
                    if (LOGGABLE) Log.d(TAG, "MSG_START");
                    // Removing before posting keeps at most one MSG_LISTEN queued even if start is
                    // called twice.
                    removeMessages(MSG_LISTEN);
                    sendEmptyMessage(MSG_LISTEN);
                    break;
                }
                case MSG_STOP: {
                    if (LOGGABLE) Log.d(TAG, "MSG_STOP");
                    removeMessages(MSG_LISTEN);
                    break;
                }
                case MSG_LISTEN: {
                    if (LOGGABLE) Log.d(TAG, "MSG_LISTEN");
                    removeMessages(MSG_LISTEN);
                    // Re-posted before the blocking accept so the next connection is taken once
                    // this one is handed off; the cycle ends when MSG_STOP removes the pending
                    // message or the looper quits.
                    sendEmptyMessage(MSG_LISTEN);

                    // Set up the HTTP service
                    DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                    try {
                        Socket socket = mServerSocket.accept();
                        if (LOGGABLE) Log.d(TAG, "got connection from " + socket.getInetAddress());
                        conn.bind(socket, mParams);
                        // Start worker thread
                        Thread t = new RequestWorkerThread(mHttpService, conn);
                        t.setDaemon(true);
                        t.start();
                    } catch (InterruptedIOException ex) {
                        // nothing to do here
                    } catch (IOException e) {
                        if (LOGGABLE) Log.d(TAG, "I/O error", e);
                    }
                    break;
                }
                default:
                    throw new UnsupportedOperationException("Unknown message: " + msg.what);
            }
        }

    }

    /**
     * Serves one keep-alive connection, handling its requests in order until the client closes it
     * or the thread is interrupted, and shuts the connection down at the end in every case.
     */
    private static class RequestWorkerThread extends Thread {

        private final HttpService mService;
        private final HttpServerConnection mConnection;

        public RequestWorkerThread(final HttpService httpService, final HttpServerConnection conn) {
            mService = httpService;
            mConnection = conn;
        }

        @Override
        public void run() {
            try {
                HttpContext context = new BasicHttpContext();
                // Keep processing requests until the connection is closed
                while (!Thread.interrupted() && mConnection.isOpen()) {
                    mService.handleRequest(mConnection, context);
                }
            } catch (ConnectionClosedException ex) {
                if (LOGGABLE) Log.d(TAG, "Client closed connection");
            } catch (IOException ex) {
                if (LOGGABLE) Log.d(TAG, "I/O error", ex);
            } catch (HttpException ex) {
                if (LOGGABLE) Log.d(TAG, "Unrecoverable HTTP protocol violation", ex);
            } finally {
                try {
                    mConnection.shutdown();
                } catch (IOException e) {
                    // we don't care
                }
            }
        }

    }
    
    /**
     * Answers GET /video/<key>?target_quality=<n> by resolving a file with queueDownload and
     * streaming it from the Range start while the download may still be filling it.
     */
    private class RequestHandler implements HttpRequestHandler {

        @Override
        public void handle(HttpRequest request, HttpResponse response, final HttpContext context) throws HttpException, IOException {

            final RequestLine requestLine = request.getRequestLine();
            final String method = requestLine.getMethod().toUpperCase(Locale.ENGLISH);
            final String url = requestLine.getUri();

            Log.d(TAG, "request: " + method + " " + url);

            // The request line carries only a path, so the authority is set to "" to fit the
            // matcher built with that authority.
            final Uri uri = Uri.parse(url).buildUpon().authority("").build();
            final int match = sUriMatcher.match(uri);

            // Any method but GET throws here, and HttpService turns that into an error response.
            if (!method.equals("GET")) {
                throw new MethodNotSupportedException(method + " method not supported");
            }

            switch (match) {
                case MATCH_VIDEO: {
                    Header[] headers = request.getAllHeaders();
                    for (Header header : headers) {
                        Log.d(TAG, "header: " + header);
                    }
                    Header rangeHeader = request.getFirstHeader("Range");
                    final long vi_startByte = getRangeStart(rangeHeader);

                    final FileState fileState = queueDownload(uri);
                    if (fileState == null) {
                        stringResponse(response, HttpStatus.SC_NOT_FOUND, "file not found");
                        return;
                    }

                    // Publishing this state makes any earlier writer with another state stop at
                    // its next loop check, since its fileState no longer equals mCurrentFileState.
                    mCurrentFileState = fileState;
                    Log.d(TAG, "setting mCurrentFileState = " + mCurrentFileState);

                    EntityTemplate entity = new EntityTemplate(new ContentProducer() {

                        @Override
                        public void writeTo(OutputStream outstream) throws IOException {
                            BufferedInputStream fin = new BufferedInputStream(new FileInputStream(fileState.mFile), BUFFER_SIZE);
                            BufferedOutputStream out = new BufferedOutputStream(outstream, BUFFER_SIZE);

                            try {
                                final long length = fileState.mLength;
                                final long vo_startByte = vi_startByte;
                                long read = 0;

                                byte[] buffer = new byte[BUFFER_SIZE];
                                long available;

                                // skip may return fewer bytes than asked, so it loops; a skip of
                                // 0, as at end of file, fails the response with IOException.
                                while (read < vo_startByte) {
                                    long skipped = fin.skip(vo_startByte - read);
                                    if (skipped == 0) {
                                        throw new IOException();
                                    }
                                    read += skipped;
                                }

                                // Stops when the range is sent, when a newer request replaced this
                                // state, or when a cancel invalidated it; in the last two cases
                                // fewer bytes than Content-Length go out.
                                while (read < length && fileState == mCurrentFileState && fileState.isValid()) {

                                    long progress = fileState.mProgress;
                                    // Example: progress 20,000 and read 15,000 leave 5,000 bytes
                                    // ready, under 8,192, so it sleeps 100 ms; once progress
                                    // equals length the tail is sent whatever its size.
                                    available = progress - read;

                                    // wait until enough of the download is on disk
                                    if (progress < length && available < BUFFER_SIZE) {
                                        SystemClock.sleep(PROGRESS_UPDATE_TIME_RESOLUTION / 2);
                                        continue;
                                    }

                                    int len = fin.read(buffer);
                                    // A result of -1 means the file ended before length, which
                                    // fails the response.
                                    if (len == -1) {
                                        throw new IOException();
                                    }

                                    out.write(buffer, 0, len);
                                    read += len;
                                }

                                out.flush();
                                out.close();
                            } finally {
                                fin.close();
                            }
                        }
                    }) {
                        @Override
                        public long getContentLength() {
                            // Body size from the Range start, e.g. 1,000,000 - 1,000 = 999,000
                            // bytes.
                            return fileState.mLength - vi_startByte;
                        }
                    };

                    // A Range request is answered with 206 and the range it gets: the body starts
                    // at the requested offset and runs to the end of the file.
                    if (rangeHeader == null) {
                        response.setStatusCode(HttpStatus.SC_OK);
                    } else {
                        response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                        response.setHeader("Content-Range", "bytes " + vi_startByte + "-"
                                + (fileState.mLength - 1) + "/" + fileState.mLength);
                    }
                    response.setEntity(entity);
                    // Set from the expected file size, so for a full request it is the whole
                    // length even while the download is still running.
                    long length = entity.getContentLength();
                    if (length >= 0) {
                        response.setHeader(HTTP.CONTENT_LEN, Long.toString(length));
                    }

                    break;
                }
                default:
                    throw new MethodNotSupportedException("invalid uri " + uri);
            }
        }
    }

    /**
     * Returns only the start offset of a "bytes=" range, and the end is ignored. Example:
     * "bytes=1000-" splits into ["1000", ""] and gives 1000. No Range header, another unit, or no
     * "-" gives 0, and so does a suffix range such as "bytes=-500", which is answered from 0.
     */
    private static long getRangeStart(Header rangeHeader) {
        if (rangeHeader == null) {
            return 0;
        }

        final String rangeValue = rangeHeader.getValue();
        String prefix = "bytes=";
        if (!rangeValue.startsWith(prefix)) {
            return 0;
        }

        String[] parts = rangeValue.substring(prefix.length()).split("-", 2);
        if (parts.length != 2 || parts[0].length() == 0) {
            return 0;
        }

        // A non-numeric start such as "bytes=x-" makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(parts[0]);
    }

    /**
     * Sets the status and a UTF-8 text body; the catch absorbs the checked encoding exception
     * StringEntity declares.
     */
    private static void stringResponse(HttpResponse response, final int status, final String message) {
        try {
            response.setStatusCode(status);
            response.setEntity(new StringEntity(message, HTTP.UTF_8));
        } catch (Exception e) {
            // won't happen
        }
    }

    /**
     * The port the system chose when the listener was created in onCreate; it stays fixed for the
     * service's life.
     */
    public int getLocalPort() {
        return mListenWorker.mServerSocket.getLocalPort();
    }

    /**
     * Progress of one file, shared between the download thread, which raises mProgress, and
     * response writers, which poll it. mLength is the expected size, so mProgress equal to mLength
     * marks the file complete.
     */
    private static class FileState {

        public final String mVideoUrlkey;
        public final File mFile;
        public final long mLength;

        /**
         * Cleared only by a cancel; an invalid state is never returned again by create.
         */
        private volatile boolean mValid;

        public volatile long mProgress;

        private FileState(String video_urlkey, File file, long length) {
            mVideoUrlkey = video_urlkey;
            mFile = file;
            mLength = length;
            mProgress = 0;
            mValid = true;
        }

        public boolean isValid() {
            return mValid;
        }

        public void invalidate() {
            mValid = false;
        }

        /**
         * Returns old when it is valid and names the same key, file and length, so a repeated
         * request keeps the progress already reported; otherwise a fresh state starts at progress
         * 0.
         */
        public static FileState create(FileState old, String video_urlkey, File file, long length) {
            if (old != null) {
                if (old.mVideoUrlkey.equals(video_urlkey) && old.mFile.equals(file) && old.mLength == length) {
                    if (old.isValid()) {
                        return old;
                    }
                }
            }

            return new FileState(video_urlkey, file, length);
        }
    }

    /**
     * Builds the shared download client: 5 s connect and 10 s read timeouts, no Expect:
     * 100-continue, plain sockets on port 80 and TLS on 443.
     */
    private static HttpClient buildHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUserAgent(params, "Cytetia Android");

        // Set up the ThreadSafeClientConnManager.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        final HttpClient httpClient = new DefaultHttpClient(manager, params);
        return httpClient;
    }

    public static class Contract {

        public static class Video {

            /**
             * Relative URI with the single path segment "video"; buildVideoUri adds scheme, host
             * and port to it.
             */
            public static final Uri BASE_URI = Uri.EMPTY.buildUpon().appendPath("video").build();

            public static Uri buildVideoUri(int port, final String video_urlkey, final int targetQuality) {
                Uri.Builder builder = BASE_URI.buildUpon();
                builder.scheme("http");
                builder.encodedAuthority(String.format("%s:%d", getLocalHost(), port));
                builder.appendPath(video_urlkey);
                builder.appendQueryParameter("target_quality", Integer.toString(targetQuality));
                return builder.build();
            }

            public static String getVideoUrlkey(Uri uri) {
                // Segment 0 is "video", so segment 1 is the key.
                return uri.getPathSegments().get(1);
            }

            public static int getTargetQuality(Uri uri) {
                String quality = uri.getQueryParameter("target_quality");
                // A missing parameter gives 0; then no bitrate is under the target, and
                // queueDownload picks a complete file or else the last, lowest row.
                return quality == null ? 0 : Integer.valueOf(quality);
            }
        }
    }
    
    /**
     * Columns queried by both lookups; each index constant is its column's position in PROJECTION.
     */
    private interface QueryOpenFileVideoFile {

        String[] PROJECTION = {
                "_id",
                "file_urlkey", "file_video_urlkey", "file_total_bits_per_second", "file_media_url", "file_bytes", "file_container_format"
        };

        int _ID = 0;
        int FILE_URLKEY = 1;
        int FILE_VIDEO_URLKEY = 2;
        int FILE_TOTAL_BITS_PER_SECOND = 3;
        int FILE_MEDIA_URL = 4;
        int FILE_BYTES = 5;
        int FILE_CONTAINER_FORMAT = 6;
    }
}
