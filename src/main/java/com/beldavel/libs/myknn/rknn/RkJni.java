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
    // Keeps the last 4 hex digits, or all when there are fewer, e.g. a destroyed handle keeps "0".
    String tag = addr.substring(Math.max(0, addr.length() - 4));
    return getClass().getSimpleName() + "-" + tag;
  }

  @Override
  public void close() throws Exception {
    destroy();
  }
}
