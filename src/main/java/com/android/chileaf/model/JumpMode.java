/*
 * Lists the mode codes accepted where an int is annotated @JumpMode. SOURCE retention means lint
 * checks the values only at build time.
 */
package com.android.chileaf.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
        JumpMode.MODE_FREE,
        JumpMode.MODE_GOAL,
        JumpMode.MODE_TIME,
        JumpMode.MODE_EXAM
})
@Retention(RetentionPolicy.SOURCE)
public @interface JumpMode {
    /**
     * 自由模式
     */
    int MODE_FREE = 0x00;
    /**
     * 计数目标模式
     */
    int MODE_GOAL = 0x01;
    /**
     * 计时模式
     */
    int MODE_TIME = 0x02;
    /**
     * 考试模式
     */
    int MODE_EXAM = 0x03;
}
