package com.cytetia.android.util;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

/**
 * Cursor wrapper that reports the load result and response count through its extras.
 */
public class VideoCursor extends CursorWrapper {
    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_RESPONSE_COUNT = "response_count";

    private final Bundle mExtras = new Bundle();

    /**
     * @param c The cursor retrieved.
     * @param success if the call was successful.
     * @param responseCount The response count can be used to determine if it is the end of the list.
     * If responseCount is 0 the list is at the end.
     */
    public VideoCursor(Cursor c, boolean success, int responseCount) {
        super(c);
        mExtras.putBoolean(EXTRA_SUCCESS, success);
        mExtras.putInt(EXTRA_RESPONSE_COUNT, responseCount);
    }

    @Override
    public Bundle getExtras() {
        // A copy is returned so that callers cannot change the stored flags.
        return new Bundle(mExtras);
    }

    public static boolean loadedSuccessfully(Cursor c) {
        return c.getExtras().getBoolean(EXTRA_SUCCESS, false);
    }

    public static boolean atEndOfList(Cursor c) {
        // The end is reached only after a successful load that returned 0 items. A failed load
        // with 0 items is not the end.
        return loadedSuccessfully(c) && (c.getExtras().getInt(EXTRA_RESPONSE_COUNT, 0) == 0);
    }
}
