/*
 * A process-wide singleton loads images from URLs into ImageViews. download tags each view with
 * its URL and error resource, adds it to a subscriber set, and either shows a bitmap from the
 * memory cache or shows a placeholder color and queues a DownloadTask on a four-thread pool. The
 * task reads a disk copy (found through a url-to-path map in SharedPreferences, if under a week
 * old), or else fetches the image with a shared HttpClient, saves it and decodes it. It then posts
 * itself to DownloadWorker, a Handler, which caches the bitmap and updates every subscribed view
 * whose tag still holds that URL. Each download call restarts timers that clear the memory caches
 * after a minute and purge disk files after six hours without further calls.
 */
package com.cytetia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cytetia.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ImageDownloader {	
	
	private static final String TAG = "ImageDownloader";
	private static final boolean LOGGABLE = false;
	private static final String PREFS_NAME_CACHE = "com.cytetia.android.image_downloader.cache";
	
	/**
	 * Four pool threads, an 8 KiB socket buffer, a 5 s connect timeout and a 10 s read timeout.
	 */
	private static final int NETWORK_THREAD_COUNT = 4;
	private static final int SOCKET_BUFFER_SIZE = 1024 * 8;
	private static final int TIMEOUT_CONNECTION = 1000 * 5;
	private static final int TIMEOUT_SOCKET = 1000 * 10;
	
	private static final long DELAY_BEFORE_PURGE = 60 * 1000;		// 1 min
	private static final long DELAY_BEFORE_FILE_PURGE = 6 * 60 * 60 * 1000;	// 6 hrs
	private static final long MAX_FILE_AGE = 60 * 60 * 24 * 7 * 1000;		// 1 week
	
	/**
	 * Atomic counters keep cache and temp file names distinct even when pool threads create them
	 * at the same time.
	 */
	private static final AtomicInteger mFileNonce = new AtomicInteger();
	private static final Random sRandom = new Random();
	/**
	 * Built once at class load; its thread-safe connection manager lets all pool threads share it.
	 */
	private static final HttpClient sHttpClient = buildHttpClient();
	private static final AtomicInteger mTmpFileNonce = new AtomicInteger();
	
	///////////////////////////////////////////////////////////////////////////
	//
	//                             bitmap cache
	//
	///////////////////////////////////////////////////////////////////////////
	
	private static final int HARD_CACHE_CAPACITY = 10;
	
	// Hard cache, with a fixed maximum capacity and a life duration
	private static final HashMap<String, Bitmap> sHardBitmapCache =
	    new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		// The map is access-ordered (third constructor argument true), so get and put move an
		// entry to the end, and the eldest entry is the least recently used.
		private static final long serialVersionUID = 1L;
		@Override
	    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
	        // Runs after each put; with capacity 10, adding an 11th distinct URL moves the least
	        // recently used bitmap into the soft cache.
	        if (size() > HARD_CACHE_CAPACITY) {
	            // Entries push-out of hard reference cache are transferred to soft reference cache			
	        	sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
	            return true;
	        } else return false;
	    }
	};
	
	// Soft cache for bitmaps kicked out of hard cache
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
	    new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);
	
	///////////////////////////////////////////////////////////////////////////
	//
	//                          instance fields
	//
	///////////////////////////////////////////////////////////////////////////
	
	private File mCacheDir;
	private SharedPreferences mPrefs;
	/**
	 * Views waiting for a result; handleMessage removes each one once its URL completes.
	 */
	private final WeakSet<ImageView> mSubscribers = new WeakSet<ImageView>();

	private final DownloadWorker mDownloadWorker = new DownloadWorker();
	
	///////////////////////////////////////////////////////////////////////////
	//
	//                         public interface
	//
	///////////////////////////////////////////////////////////////////////////	
	
	public static ImageDownloader getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * The preferences and cache directory are taken from the first view that has a context and
	 * then kept for the singleton's lifetime.
	 */
	public void download(String url, ImageView imageView, int placeholderColor, int errorResId) {
		if (mPrefs == null) {
			Context c = imageView.getContext();
			if (c != null) {
				mPrefs = c.getSharedPreferences(PREFS_NAME_CACHE, Context.MODE_PRIVATE);
			}
		}
		if (mCacheDir == null) {
			Context c = imageView.getContext();
			if (c != null) {				
				mCacheDir = VersionedFileUtils.getInstance().getImageCacheDirectory(c);
				mCacheDir.mkdirs();
			}
		}
		resetPurgeTimer();

		if (TextUtils.isEmpty(url)) {
			imageView.setImageResource(errorResId);
			return;
		}
		
		// handleMessage matches finished URLs against this tag, so a view reused for another URL
		// is retagged and ignores the older result.
		imageView.setTag(R.id.viewtag_imagedownloader_url, url);
		imageView.setTag(R.id.viewtag_imagedownloader_error_resource_id, errorResId);
		mSubscribers.add(imageView);

		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap == null) {
			imageView.setImageDrawable(new ColorDrawable(placeholderColor));

			// Each cache miss queues its own task, even when the same URL is already pending.
			mDownloadWorker.download(url);	// (Spawn task in background thread)
		}
		else
		{
			// The bitmap was found in the cache
			imageView.setImageBitmap(bitmap);
		}
	}
	
	private void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			// The LinkedHashMap is not thread-safe, and a put here may also evict into the soft
			// cache, so access is serialized on the map.
			synchronized (sHardBitmapCache) {
		    	sHardBitmapCache.put(url, bitmap);
	    	}
	    }
	}

	private Bitmap getBitmapFromCache(String url) {
		// First try the hard reference cache
		synchronized (sHardBitmapCache) {
			Bitmap bitmap = sHardBitmapCache.get(url);
			if (bitmap != null) {
				// Bitmap found in hard cache
				// Move element to first position, so that it is removed last
				sHardBitmapCache.remove(url);
				sHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}
		
		// Then try the soft reference cache
		SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				// Soft reference has been Garbage Collected
				sSoftBitmapCache.remove(url);
			}
		}
		
		return null;
	}	

	/**
	 * Only the memory tiers are dropped; disk files and their preference entries remain, so later
	 * requests can be served from disk.
	 */
	public void clearCache() {
		sHardBitmapCache.clear();
		sSoftBitmapCache.clear();
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	//                        private implementation
	//
	///////////////////////////////////////////////////////////////////////////
	
	private ImageDownloader() {};
	
    //purge timer:
    private final Handler purgeHandler = new Handler();

    private final Runnable purger = new Runnable() {
    	public void run() {
    		clearCache();
    	}
    }; 
    
    /**
     * Stops a second purge thread from starting while one is running; filePurger clears it on
     * every exit path.
     */
    private boolean mFilePurgerRunning = false;
    /**
     * Runs on the handler's thread and moves the disk scan to a new thread.
     */
    private final Runnable filePurgerRunner = new Runnable() {
    	public void run() {
    		if (!mFilePurgerRunning) {
    			mFilePurgerRunning = true;
    			final Thread worker = new Thread(filePurger);
    			worker.start();
    		}
    	}
    };
    
    private final Runnable filePurger = new Runnable() {
		public void run() {
        	// Fields are read once; if no download has set them yet, there is nothing to purge.
        	final SharedPreferences prefs = mPrefs;
        	final File cacheDir = mCacheDir;
        	if (prefs == null || cacheDir == null) {
        		mFilePurgerRunning = false;
        		return;
        	}

        	final SharedPreferences.Editor editor = prefs.edit();
        	HashSet<String> delList = new HashSet<String>();
        	
        	// first prune the files that are old, judged by their modification time
        	File[] fileList = cacheDir.listFiles();
        	if (null != fileList) {
        		for (File file : fileList) {
        			final long now = System.currentTimeMillis();
        			final long then = file.lastModified();
            		// Deletes files with a future modification time or an age of at least
            		// MAX_FILE_AGE. A file written 8 days ago has then + 7 days <= now, so it is
            		// deleted.
            		if (then > now || then + MAX_FILE_AGE <= now) {
            			file.delete();
            			delList.add(file.getAbsolutePath());
            			continue;
            		}
            	}
        		
        		// now prune anything in the internal prefs that's old too
	        	Map<String,?> keys = prefs.getAll();
	        	// Values are absolute paths written by downloadAndStoreBitmap, so entries whose
	        	// file was just deleted are dropped from the url map.
	        	for (String url : keys.keySet()) {
	        		String path = prefs.getString(url, null);
	        		if (delList.contains(path)) {
	        			editor.remove(url);
	        		}
	        	}
	        		
	        	editor.commit();

        	}
        	
        	mFilePurgerRunning = false;
        }    	
    	
    };
    
    /**
     * Removing before posting means each call pushes both deadlines forward, so the memory purge
     * needs one idle minute and the file purge six idle hours.
     */
    private void resetPurgeTimer() {
    	purgeHandler.removeCallbacks(purger);
    	purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);

    	purgeHandler.removeCallbacks(filePurgerRunner);
        purgeHandler.postDelayed(filePurgerRunner, DELAY_BEFORE_FILE_PURGE);
	}
    
    private static final int KEEPALIVE_TIME = 10;
    private static final TimeUnit KEEPALIVE_UNIT = TimeUnit.SECONDS;
	
	/**
	 * INSTANCE is created on the first getInstance call, under the class initialization lock; both
	 * Handlers bind to that thread's Looper, so the first call must come from a thread that has
	 * one.
	 */
	private static class Holder {
		private static final ImageDownloader INSTANCE = new ImageDownloader();
	}

	/**
	 * Returns null for a non-200 status, a missing body, any exception, or bytes that do not
	 * decode. The bytes are saved before decoding, so an undecodable body is still written to
	 * disk.
	 */
	private static Bitmap downloadAndStoreBitmap(final SharedPreferences prefs,
	        final String url, final File cache) {
	        
	    final HttpUriRequest request = new HttpGet(url);
        // Redirects are followed, so a redirected image URL still yields the target's bytes.
        request.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
	    
	    Bitmap bitmap = null;
	    try {
	        final HttpResponse response = sHttpClient.execute(request);
	        final int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != HttpStatus.SC_OK) {
	            // The body is read to its end so the connection goes back to the shared pool.
	            if (response.getEntity() != null) {
	                response.getEntity().consumeContent();
	            }
	            return bitmap;
	        }
	        
	        final HttpEntity entity = response.getEntity();
	        if (entity != null) {
	            try {
	                final byte[] buf = EntityUtils.toByteArray(entity);
	               
	                // The url-to-path entry is committed only after the rename succeeds, so the
	                // map never points at a partly written file.
	                if (cache != null && prefs != null) {
	                    final boolean res = saveToFile(buf, cache);
	                    if (res) {
	                        SharedPreferences.Editor editor = prefs.edit();
	                        editor.putString(url, cache.getAbsolutePath());
	                        editor.commit();
	                    }
	                }
	                
	                bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);

	                return bitmap;
	            } finally {
	                entity.consumeContent();
	            }
	        }
	    } catch (Exception e) {
	        // If consumeContent in the finally block throws after decoding, this catch runs and
	        // the decoded bitmap is still returned below.
	        request.abort();
	    }
	    return bitmap;
	}

	private static HttpClient buildHttpClient() {
	    final HttpParams params = new BasicHttpParams();

	    // connection and socket timeouts
	    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
	    HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
	    HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

	    HttpProtocolParams.setUseExpectContinue(params, false);
	    HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
	    
	    // Use a static user agent
	    HttpProtocolParams.setUserAgent(params, "Cytetia Android");
			    
	    //sets up the scheme registry
	    final SchemeRegistry schemeRegistry = new SchemeRegistry();
	    // Registers HTTP and HTTPS on their default ports for the connection manager.
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    
	    //creates the client
	    final ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	    final HttpClient httpClient = new DefaultHttpClient(clientConnectionManager, params);

	    return httpClient;
	}

	/**
	 * Writes to tmpN.image in the same directory, then renames it over the target. On any failure
	 * the temp file is deleted and false is returned, leaving the target untouched.
	 */
	private static boolean saveToFile(final byte[] buf, final File file) {
	    // always write to a temp file first, then rename over
	    final String tmpName = String.format("tmp%d.image", mTmpFileNonce.getAndIncrement());
	    final File tmpFile = new File(file.getParent(), tmpName);

	    boolean success = false;
	    try {
	        tmpFile.createNewFile();
	        final FileOutputStream fos = new FileOutputStream(tmpFile);
	        try {
	            fos.write(buf);
	        } finally {
	            fos.close();
	        }
	        success = tmpFile.renameTo(file);
	    } catch (FileNotFoundException ex) {
	    } catch (IOException ex) {
	    }
	    if (!success) {
	        tmpFile.delete();
	    } 

	    return success;
	}
	
	/**
	 * Runs on the singleton's Looper thread and receives completion messages from pool threads.
	 * The pool has a fixed size of four low-priority threads, fed from a WorkStack queue.
	 */
	private class DownloadWorker extends Handler {
		
		/**
		 * The only message handled; any other what value throws.
		 */
		public static final int MSG_COMPLETE = 20000;
		private final BlockingQueue<Runnable> mQueue = new WorkStack();
		private final ThreadFactory mThreadFactory = new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "DownloadWorker #" + mCount.getAndIncrement());
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		};
		private final ExecutorService mExecutor = new ThreadPoolExecutor(
					NETWORK_THREAD_COUNT, NETWORK_THREAD_COUNT, KEEPALIVE_TIME, KEEPALIVE_UNIT, mQueue, mThreadFactory
				);
				
		public DownloadWorker() {}		
	
		public void download(String url) {
			// >>> 1 clears the sign bit, so every number is non-negative: a hashCode of -5 gives
			// 2147483645. The nonce makes each name unique within the process, so repeated
			// downloads of one URL write separate files, e.g. cache2147483645.123.0.image.
			String filename = String.format(
					"cache%d.%d.%d.image",
					url.hashCode() >>> 1,
					sRandom.nextInt() >>> 1,
					mFileNonce.getAndIncrement()
				);
			
			// With no cache directory, the task skips the disk write and only decodes.
			File destfile = (null != mCacheDir ? new File(mCacheDir, filename) : null);
			
			// Add task to queue
			mExecutor.execute(new DownloadTask(mPrefs, url, destfile));
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COMPLETE:
				// Runs on the Handler's thread, so views are updated there.
				final DownloadTask task = (DownloadTask)msg.obj;
				final String url = task.url;
				final Bitmap bitmap = task.mBitmap;
				
				// Save to cache
				addBitmapToCache(url, bitmap);
				
				// Matched views are removed as they are served; views tagged with other URLs keep
				// waiting. On failure, the error resource from the tag is used, or 0, which clears
				// the image.
				for (Iterator<ImageView> iterator = mSubscribers.iterator(); iterator.hasNext();) {
		    		final ImageView elt = iterator.next();
			        if (url.equals(elt.getTag(R.id.viewtag_imagedownloader_url))) {
			        	iterator.remove();
		    			if (null != bitmap) {
		    				elt.setImageBitmap(bitmap);
		    				
			        	} else {
			        		final Object resid = elt.getTag(R.id.viewtag_imagedownloader_error_resource_id);
			        		elt.setImageResource(resid != null ? (Integer)resid : 0);
			        	}
		    		}
		    	}
				break;
				
			default:
				throw new UnsupportedOperationException("Unknown message: " + msg.what);
			}
		}
	}	
	
	/**
	 * Holds the preferences through a WeakReference, so the task may find them gone and then skip
	 * both the disk read and the disk write.
	 */
	private class DownloadTask implements Runnable {

		private final String url;
		private final File cache;
		private final WeakReference<SharedPreferences> prefRef;

		private Bitmap mBitmap;
	        
		public DownloadTask(final SharedPreferences prefs, final String url, final File cache) {
			if (null == url) {
				throw new NullPointerException();
			}
			this.prefRef = new WeakReference<SharedPreferences>(prefs);
			this.url = url;
			this.cache = cache;
			this.mBitmap = null;
		}
		
		public void run() {
	
			SharedPreferences prefs = prefRef.get();
			if (prefs != null) {
				String path = prefs.getString(url, null);
				if (path != null) {
					// tentatively read the pref cache before hitting the network			
					final long now = System.currentTimeMillis();
					final long then = (new File(path)).lastModified();
					// Uses the same age window as filePurger: the file must not be dated in the
					// future and must be younger than MAX_FILE_AGE.
					if (then <= now && then + MAX_FILE_AGE > now) {
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						if (bitmap != null) {
							// only save it if the decoder succeeds. otherwise, probably a corrupt file
							this.mBitmap = bitmap;
						}
					}
				}
			}
			
			if (this.mBitmap == null) {
				// prefs may be null here, in which case downloadAndStoreBitmap skips the save.
				this.mBitmap = downloadAndStoreBitmap(prefs, url, cache);
			}			
	    
			// The task posts itself, so handleMessage reads the url and bitmap from it.
			mDownloadWorker.obtainMessage(DownloadWorker.MSG_COMPLETE, this).sendToTarget();
		}
		
		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (!(object instanceof DownloadTask)) {
				return false;
			}
			DownloadTask other = (DownloadTask)object;
				return this.url.equals(other.url);
		}
		
		@Override
		public int hashCode() {
			return this.url.hashCode();
		}
	}
}
