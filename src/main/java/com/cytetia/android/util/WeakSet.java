/*
 * Keeps a set of objects through weak references, so being in the set does not keep an element
 * reachable. Cleared references stay in the list, and iteration skips them.
 */
package com.cytetia.android.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class WeakSet<E> implements Iterable<E> {
  private final LinkedList<WeakReference<E>> mElements;

  public WeakSet() {
    this.mElements = new LinkedList<WeakReference<E>>();
  }

  /**
   * Duplicates are found by equals against each live referent; a null argument or an object
   * already present returns false and changes nothing.
   */
  public boolean add(E object) {
    if (object != null) {
      Iterator<WeakReference<E>> it = mElements.iterator();

      while (it.hasNext()) {
        WeakReference<E> elt = it.next();
        if (object.equals(elt.get())) {
          return false;
        }
      }

      mElements.add( new WeakReference<E>(object) );

      return true;
    } else {
      return false;
    }
  }

  public Iterator<E> iterator() {
    final Iterator<WeakReference<E>> it = this.mElements.iterator();

    return new Iterator<E>() {
      private E mNext;

      // Looks ahead and caches the next live referent in mNext, so a later next() returns it
      // without advancing the list.
      public boolean hasNext() {
        E e;
        if (this.mNext == null) {
          // skip references whose referents have been collected
          while (it.hasNext()) {
            e = it.next().get();
            if (e != null) {
              this.mNext = e;
              return true;
            }
          }
          return false;
        }
        return true;
      }

      public E next() {
        E e = this.mNext;
        this.mNext = null;
        while (e == null) {
          e = it.next().get();
        }
        return e;
      }

      public void remove() {
        it.remove();
      }
    };
  }
}
