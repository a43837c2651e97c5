package com.cytetia.android.util;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ViewSwitcher;

public class VideoListState {
  public final String tag;
  public final int token;
  public final int listview_id;
  
  public ViewSwitcher loadingSwitcher;
  
  public ListView list;
  public CursorAdapter adapter;
  public DataSetObserver observer;
  
  public VideoListState(String tag, int token, int listviewId) {
    this.tag = tag;
    this.token = token;
    listview_id = listviewId;
  }
  
  // True if there is a request in flight
  public boolean requestInFlight = false;
  
  // Whether there was a failure in a recent request
  public boolean recentFailure = false;
  
  // True if there's a listview scroll index to restore
  public boolean haveStoredIndex = false;
  public int storedIndex;
  
  /**
   * Returns 0 when no list is attached.
   */
  public int getIndex() {
    int index;
    if (list == null) {
      index = 0;
    } else {
      index = list.getFirstVisiblePosition();
      View v = list.getChildAt(0);
      if (v != null) {
        // Example: a 50px row with top -30 gives 60 > 50, so the position after the first visible
        // one is returned.
        int top = v.getTop();
        int height = v.getHeight();
        // more than half of the first row is scrolled off: count the next one
        if (height < top * -2) index++;
      }
    }
    return index;
  }
  
  public void storeIndex(int index) {
    storedIndex = index;
    haveStoredIndex = true;
  }
  
  /**
   * The stored index is kept until the adapter has a non-empty cursor, so a call made before data
   * arrives leaves it for a later call.
   */
  public void restoreIndex() {
    if (haveStoredIndex
        && adapter != null && adapter.getCursor() != null
        && adapter.getCursor().getCount() > 0) {
      list.setSelection(storedIndex);
      storedIndex = 0;
      haveStoredIndex = false;
    }
  }
}
