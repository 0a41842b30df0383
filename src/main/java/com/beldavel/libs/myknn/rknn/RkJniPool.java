package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.mykcv.util.IOUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the original plus dup native copies. Every acquired instance must be released back.
 */
public class RkJniPool<T extends RkJni<T>> implements AutoCloseable {
  private ExecutorService executor = Executors.newCachedThreadPool();
  final BlockingQueue<T> queue;
  final AtomicBoolean closed;

  public RkJniPool(T jni, int dup) {
    if (dup <= 0) {
      throw new IllegalArgumentException("invalid duplicates: " + dup);
    }
    // Capacity dup + 1 fits the original and all copies exactly, e.g. dup 3 gives 4 slots.
    ArrayBlockingQueue<T> jniQ = new ArrayBlockingQueue<>(dup + 1);
    jniQ.add(jni);
    for (int i = 0; i < dup; i++) {
      jniQ.add(jni.dup());
    }
    this.queue = jniQ;
    this.closed = new AtomicBoolean(false);
  }

  public RkJniPool(T jni) {
    this(jni, 3);
  }

  /**
   * Blocks until an instance is free. Returns null once the pool is closed or if the wait fails.
   */
  public T acquire() {
    if (closed.get()) {
      return null;
    }
    try {
      T jni;
      // Waits in steps, so that a close during the wait ends it with null.
      while ((jni = queue.poll(100, TimeUnit.MILLISECONDS)) == null) {
        if (closed.get()) {
          return null;
        }
      }
      return jni;
    } catch (Throwable e) {
      return null;
    }
  }

  public void release(T jni) {
    if (closed.get()) {
      IOUtils.closeQuietly(jni);
      return;
    }
    // The instance is put back on an executor thread, so release never blocks the caller.
    executor.submit(new Returner<>(queue, jni, closed));
  }

  @Override
  public void close() throws Exception {
    // Only idle instances are closed here. Instances still out are closed when released.
    closed.set(true);
    while (!queue.isEmpty()) {
      T jni = queue.poll();
      IOUtils.closeQuietly(jni);
    }
  }

  private static class Returner<E extends AutoCloseable> implements Runnable {
    private BlockingQueue<E> queue;
    private E item;
    private AtomicBoolean closed;

    Returner(BlockingQueue<E> queue, E item, AtomicBoolean closed) {
      this.queue = queue;
      this.item = item;
      this.closed = closed;
    }

    @Override
    public void run() {
      while (true) {
        try {
          queue.put(item);
          // A close that ran meanwhile may have drained the queue already: the item is closed
          // here unless close or a taker got it first.
          if (closed.get() && queue.remove(item)) {
            IOUtils.closeQuietly(item);
          }
          break;
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }
}
