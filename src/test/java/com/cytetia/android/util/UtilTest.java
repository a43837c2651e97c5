/*
 * Checks three utilities. WorkStack.take must keep waiting when another caller wins the task it
 * was woken for. VersionedFileUtils must list nothing when there is no external storage.
 * ImageDownloader's failed downloads must not keep the host's connections busy.
 */
package com.cytetia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.cytetia.android.Backend;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The utilities the screens and services rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test(timeout = 30000)
    public void workStackPollWithNoTimeLeftReturnsAndTakeWaitsForWorkAnotherTakerGot() throws Exception {
        WorkStack stack = new WorkStack();
        // A timeout of zero, or of 500 µs (under one millisecond), returns null without waiting
        // for work.
        assertNull(stack.poll(0, TimeUnit.MILLISECONDS));
        assertNull(stack.poll(500, TimeUnit.MICROSECONDS));

        AtomicReference<Runnable> taken = new AtomicReference<Runnable>();
        Thread taker = new Thread(() -> {
            try {
                taken.set(stack.take());
            } catch (InterruptedException e) {
            }
        });
        taker.start();
        // Spins until the taker is parked inside take, so the offer below has a waiter to wake.
        while (taker.getState() != Thread.State.WAITING) {
            Thread.yield();
        }
        // Another taker gets the first task before the woken one can look.
        Runnable first = () -> { };
        Runnable second = () -> { };
        // The private mLock is reached by reflection. Holding it means the woken taker cannot run
        // until first has already been polled away; monitors are reentrant, so offer and poll
        // still work inside the block.
        Field lock = WorkStack.class.getDeclaredField("mLock");
        lock.setAccessible(true);
        synchronized (lock.get(stack)) {
            stack.offer(first);
            assertSame(first, stack.poll());
        }
        // The woken taker finds nothing and waits on instead of handing back null.
        taker.join(500);
        // Half a second later the taker must still be alive, which shows take looped back to
        // waiting.
        assertTrue(taker.isAlive());
        stack.offer(second);
        taker.join();
        assertSame(second, taken.get());
    }

    @Test
    public void getFilesWithNoExternalStorageIsEmpty() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // MEDIA_UNKNOWN leaves no storage mounted; getFiles then gives an empty array.
        assertEquals(0, VersionedFileUtils.getInstance().getFiles(RuntimeEnvironment.getApplication(),
                VersionedFileUtils.getVideoFilter()).length);
    }

    @Test
    public void missingImagesLeaveConnectionsForTheNextDownload() throws Exception {
        Backend b = new Backend();
        try {
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            // The client keeps two connections per host.
            for (int i = 0; i < 2; i++) {
                ImageDownloader.getInstance().download(b.server.url() + "/media/thumbnails/none" + i + ".png",
                        view, Color.GRAY, 0);
                // Each missing image leaves the view with no drawable. If failed responses held
                // their connections, the two allowed per host would be used up and the third
                // download could not finish.
                Backend.await(() -> view.getDrawable() == null);
            }
            ImageDownloader.getInstance().download(b.server.url() + "/media/services/twitter.png", view, Color.GRAY, 0);
            Backend.await(() -> view.getDrawable() instanceof BitmapDrawable);
        } finally {
            b.stop();
        }
    }
}
