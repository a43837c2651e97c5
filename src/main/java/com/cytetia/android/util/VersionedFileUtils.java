package com.cytetia.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Utility methods for encapsulating differences between filesystem structure
 * on different versions of the Android OS.
 *
 *
 */
public abstract class VersionedFileUtils {

    private static final String PKG_NAME = "com.cytetia.android";

    /**
     * Get the directory on the filesystem where we save images which have been
     * taken or downloaded.
     */
    public abstract File getPicturesDirectory(Context context);

    /**
     * Get the cache directory for our copies of images downloaded to the filesystem.
     *
     */
    public abstract File getImageCacheDirectory(Context context);

    /**
     * Get the directory where we save videos which have been recorded or downloaded.
     */
    public abstract File getVideoDirectory(Context context);

    /**
     * Get the cache directory used for our copies of videos downloaded to the
     * filesystem.
     */
    public abstract File getVideoCacheDirectory(Context context);

    /**
     * Get an array of all the files matching the given filter.
     */
    public File[] getFiles(Context context, FilenameFilter filter) {
        // The base version finds nothing. joinFiles treats this null as an empty array.
        return null;
    }

    /**
     * A null array counts as empty. Entries from one come first, then other: 2 and 3 files give 5.
     */
    private static File[] joinFiles(File[] one, File[] other) {
        int oneCount = one == null ? 0 : one.length;
        int otherCount = other == null ? 0 : other.length;
        File[] result = new File[oneCount + otherCount];
        if (one != null) System.arraycopy(one, 0, result, 0, oneCount);
        if (other != null) System.arraycopy(other, 0, result, oneCount, otherCount);
        return result;
    }

    /**
     * @return a {@link FilenameFilter} used to find video files which can
     * be published.
     */
    public static FilenameFilter getVideoFilter() {
        return FilterHolder.VIDEO_FILTER;
    }

    /**
     * @return An instance of {@link VersionedFileUtils} for the current platform.
     */
    public static VersionedFileUtils getInstance() {
        // SDK 7 gives EclairMR1, 8 gives Froyo, and 9 and up gives Gingerbread. Anything lower
        // throws.
        int v = android.os.Build.VERSION.SDK_INT;
        if (v < 7) {
            throw new IllegalStateException("SDK version " + v + " not supported");
        }
        return (v < 8) ? VersionedFileUtilsEclairMR1.INSTANCE :
            (v < 9) ? VersionedFileUtilsFroyo.INSTANCE :
                VersionedFileUtilsGingerbread.INSTANCE;
    }

    /**
     * Private, so only the nested classes can extend this one.
     */
    private VersionedFileUtils() {}

    private static class VersionedFileUtilsEclairMR1 extends VersionedFileUtils {

        public static final VersionedFileUtils INSTANCE = new VersionedFileUtilsEclairMR1();

        private VersionedFileUtilsEclairMR1() {
            super();
        }

        @Override
        public File getPicturesDirectory(Context context) {
            // getExternalFilesDir exists only from SDK 8, so the path is built by hand here.
            // Pictures and videos share this directory.
            return new File(
                    Environment.getExternalStorageDirectory(),
                    "/Android/data/" + PKG_NAME + "/files/");
        }

        @Override
        public File getImageCacheDirectory(Context context) {
            return new File(
                    Environment.getExternalStorageDirectory(),
                    "/Android/data/" + PKG_NAME + "/files/image_cache/");
        }

        @Override
        public File getVideoDirectory(Context context) {
            return new File(
                    Environment.getExternalStorageDirectory(),
                    "/Android/data/" + PKG_NAME + "/files/");
        }

        @Override
        public File getVideoCacheDirectory(Context context) {
            return new File(
                    Environment.getExternalStorageDirectory(),
                    "/Android/data/" + PKG_NAME + "/files/video_cache");
        }

        @Override
        public File[] getFiles(Context context, FilenameFilter filter) {
            // super returns null, so the result is just the filtered video directory. If there is
            // no directory (external storage unavailable) or listFiles returns null (for example,
            // the directory is missing), the result is an empty array.
            final File dir = getVideoDirectory(context);
            return joinFiles(super.getFiles(context, filter),
                    dir == null ? null : dir.listFiles(filter));
        }
    }

    private static class VersionedFileUtilsFroyo extends VersionedFileUtilsEclairMR1 {

        public static final VersionedFileUtils INSTANCE = new VersionedFileUtilsFroyo();

        private VersionedFileUtilsFroyo() {
            super();
        }

        @Override
        public File getPicturesDirectory(Context context) {
            return context.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES);
        }

        @Override
        public File getImageCacheDirectory(Context context) {
            return new File(
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "image_cache");
        }

        @Override
        public File getVideoDirectory(Context context) {
            return context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        }

        @Override
        public File getVideoCacheDirectory(Context context) {
            return new File(
                    context.getExternalFilesDir(Environment.DIRECTORY_DCIM),
                    "video_cache");
        }
    }

    /**
     * This class declares no INSTANCE, so the reference in getInstance resolves to the inherited
     * Froyo instance, and this class is never instantiated.
     */
    private static class VersionedFileUtilsGingerbread extends VersionedFileUtilsFroyo {

        private VersionedFileUtilsGingerbread() {
            super();
        }
    }

    /**
     * Holder class, so the filter is created only on the first getVideoFilter call.
     */
    private static class FilterHolder {
        public static final FilenameFilter VIDEO_FILTER = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Both the prefix and the extension are required, and the check is case-sensitive:
                // "complete_1.mp4" passes, while "1.mp4" and "complete_1.MP4" do not.
                return (filename.endsWith(".mp4") || filename.endsWith(".3gp"))
                        && filename.startsWith("complete_");
            }
        };
    }
}
