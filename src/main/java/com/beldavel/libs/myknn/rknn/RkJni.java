package com.beldavel.libs.myknn.rknn;

import com.beldavel.libs.myknn.common.MyknnLoader;

/**
 * An mPointer of 0 marks a handle that was never created or has been destroyed. close() calls
 * destroy.
 */
public abstract class RkJni<T extends RkJni<T>> implements AutoCloseable {

  static {
    MyknnLoader.loadNativeLibs();
  }

  protected long mPointer;
  protected RkModelMeta meta;

  protected void initMeta(RkModelMeta meta) {
    this.meta = meta;
  }

  public abstract void destroy();

  public abstract T dup();

  public String tag() {
    String addr = Long.toHexString(mPointer);
    // Keeps the hex digits from index 12 on, e.g. a 16-digit address keeps its last 4.
    String tag = addr.substring(12);
    return getClass().getSimpleName() + "-" + tag;
  }

  @Override
  public void close() throws Exception {
    destroy();
  }
}
