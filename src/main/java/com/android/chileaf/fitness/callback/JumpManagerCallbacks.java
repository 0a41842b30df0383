package com.android.chileaf.fitness.callback;

import com.android.chileaf.fitness.FitnessManagerCallbacks;

/**
 * 跳绳回调
 */
public interface JumpManagerCallbacks extends FitnessManagerCallbacks {
}
