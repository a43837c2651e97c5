/*
 * Serves as a last-in-first-out BlockingQueue of Runnables: the most recently pushed task is taken
 * first, and pushing a task already queued moves it to the top instead of adding a copy. mStack
 * holds the order and mSet answers membership, and both change together under mLock. Every insert
 * path goes through _push and neither blocks nor rejects. take, poll and drainTo go through _pop,
 * with take and poll(timeout) waiting on mLock for a push to notify.
 */
package com.cytetia.android.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class WorkStack implements BlockingQueue<Runnable> {
  /**
   * Guards mStack and mSet. take() and poll(timeout) wait on it for a push, so no push can fall
   * between their failed pop and their wait.
   */
  private final Object mLock;
  private final HashSet<Runnable> mSet;
  private final Stack<Runnable> mStack;

  public WorkStack() {
    this.mLock = new Object();
    this.mSet = new HashSet<Runnable>();
    this.mStack = new Stack<Runnable>();
  }

  /**
   * Null throws NullPointerException, as BlockingQueue requires; returns false only when the task
   * was already on top.
   */
  private boolean _push(Runnable e) {
    if (e == null) {
      throw new NullPointerException();
    }
    
    synchronized (this.mLock) {
      if (!this.mSet.contains(e)) {
        this.mSet.add(e);
        this.mStack.push(e);

        // Wakes one waiter in take or poll(timeout); a move does not notify, since it adds no
        // element.
        this.mLock.notify();

        return true;
      }

      // already on top of the stack: nothing to change
      if (this.mStack.lastIndexOf(e) == this.mStack.size() - 1) {
        return false;
      }

      // already queued: move it to the top
      this.mStack.remove(e);
      this.mStack.push(e);
    }

    return true;
  }

  /**
   * An empty stack gives null instead of an exception, which take, poll and drainTo treat as
   * empty.
   */
  private Runnable _pop() {
    synchronized (this.mLock) {
      try {
        Runnable elt = this.mStack.pop();
        this.mSet.remove(elt);
        return elt;
      } catch (EmptyStackException ex) {
        return null;
      }
    }
  }

  private Runnable _peek() {
    synchronized (this.mLock) {
      try {
        Runnable elt = this.mStack.peek();
        return elt;
      } catch (EmptyStackException ex) {
      }
    }
    
    return null;
  }

  /**
   * Reports success even for a task already queued, since the stack has no capacity limit.
   */
  public boolean add(Runnable e) {
    _push(e);

    return true;
  }

  public boolean offer(Runnable e) {
    _push(e);

    return true;
  }

  public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
    _push(e);

    return true;
  }

  public void put(Runnable e) throws InterruptedException {
    _push(e);
  }

  /**
   * When empty, waits for a push and pops again until it gets an element.
   */
  public Runnable take() throws InterruptedException {
    Runnable elt;

    synchronized (this.mLock) {
      // Calling _pop here re-enters mLock, which Java monitors allow; wait releases it so pushers
      // can run.
      while ((elt = _pop()) == null) {
        this.mLock.wait();
      }
    }

    return elt;
  }

  public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
    Runnable elt;
    // E.g. a two-second timeout gives nanos of 2,000,000,000; after each wakeup, spurious or not,
    // nanos is recomputed from the fixed deadline so the total wait does not stretch.
    long nanos = unit.toNanos(timeout);
    final long deadline = System.nanoTime() + nanos;

    synchronized (this.mLock) {
      // No time left returns null at once; a timeout under one millisecond still waits that long.
      while ((elt = _pop()) == null && nanos > 0) {
        TimeUnit.NANOSECONDS.timedWait(this.mLock, nanos);
        nanos = deadline - System.nanoTime();
      }
    }

    return elt;
  }

  public int remainingCapacity() {
    // The queue is unbounded.
    return Integer.MAX_VALUE;
  }

  public boolean contains(Object o) {
    if (o == null) return false;

    synchronized (this.mLock) {
      return this.mSet.contains(o);
    }
  }

  /**
   * Each _pop takes the lock on its own, so tasks pushed during the drain are drained too, newest
   * first.
   */
  public int drainTo(Collection<? super Runnable> c) {
    int count = 0;
    Runnable elt;
    while ((elt = _pop()) != null) {
      c.add(elt);
      count++;
    }

    return count;
  }

  public int drainTo(Collection<? super Runnable> c, int maxElements) {
    int count = 0;
    Runnable elt;

    while (count < maxElements && (elt = _pop()) != null) {
      c.add(elt);
      count++;
    }

    return count;
  }

  /**
   * Removes from both structures so they stay in step; the result comes from mSet.
   */
  public boolean remove(Object o) {
    synchronized (this.mLock) {
      this.mStack.remove(o);
      return this.mSet.remove(o);
    }
  }

  public Runnable element() {
    Runnable elt = _peek();
    if (elt == null) {
      throw new NoSuchElementException();
    }
    return elt;
  }

  public Runnable peek() {
    return _peek();
  }

  public Runnable poll() {
    return _pop();
  }

  public Runnable remove() {
    Runnable elt = _pop();
    if (elt == null) {
      throw new NoSuchElementException();
    }
    return elt;
  }

  public boolean addAll(Collection<? extends Runnable> c) {
    boolean modified = false;
    
    Iterator<? extends Runnable> iterator = c.iterator();
    
    while (iterator.hasNext()) {
      Runnable elt = iterator.next();
      modified |= _push(elt);
    }
    
    return modified;
  }

  public void clear() {
    synchronized (this.mLock) {
      this.mStack.clear();
      this.mSet.clear();
    }
  }

  public boolean containsAll(Collection<?> c) {
    synchronized (this.mLock) {
      return this.mSet.containsAll(c);
    }
  }

  public boolean isEmpty() {
    synchronized (this.mLock) {
      return this.mSet.isEmpty();
    }
  }

  /**
   * Iterates a copy taken under the lock, oldest to newest, the reverse of the take order. Removing
   * through it leaves the stack as it is.
   */
  public Iterator<Runnable> iterator() {
    synchronized (this.mLock) {
      return new ArrayList<Runnable>(this.mStack).iterator();
    }
  }

  public boolean removeAll(Collection<?> c) {
    synchronized (this.mLock) {
      this.mStack.removeAll(c);
      return this.mSet.removeAll(c);
    }
  }

  public boolean retainAll(Collection<?> c) {
    synchronized (this.mLock) {
      this.mStack.retainAll(c);
      return this.mSet.retainAll(c);
    }
  }

  /**
   * mSet's size equals the stack's, since each task is held once.
   */
  public int size() {
    synchronized (this.mLock) {
      return this.mSet.size();
    }
  }

  public Object[] toArray() {
    synchronized (this.mLock) {
      return this.mStack.toArray();
    }
  }

  public <T> T[] toArray(T[] a) {
    synchronized (this.mLock) {
      return this.mStack.toArray(a);
    }
  }
}
