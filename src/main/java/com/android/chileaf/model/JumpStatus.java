/*
 * Snapshot of the device state from a 0x40 packet, holding goal-mode, timed-mode and free-mode
 * figures plus running totals. Every field is filled whichever mode is active. The three per-mode
 * calorie fields are float although the decoder passes 2-byte integers, which widen without
 * scaling, so 300 becomes 300.0f. totalCalorie stays an int. writeToParcel and the Parcel
 * constructor use the same field order and the same types, and any new field must keep the two in
 * step.
 */
package com.android.chileaf.model;

import android.os.Parcel;
import android.os.Parcelable;

public class JumpStatus implements Parcelable {
    /**
     * 时间戳
     */
    public long stamp;
    /**
     * 跳绳模式
     */
    public int mode;
    /**
     * 目标模式的目标次数
     */
    public int goalCount;
    /**
     * 目标模式的已跳次数
     */
    public int goalJumped;
    /**
     * 目标模式的训练时间分钟
     */
    public int goalTrainMinute;
    /**
     * 目标模式的训练时间秒
     */
    public int goalTrainSecond;
    /**
     * 目标模式的消耗卡路里
     */
    public float goalCalorie;
    /**
     * 计时模式的计时设置分钟
     */
    public int timeSetMinute;
    /**
     * 计时模式的计时设置秒
     */
    public int timeSetSecond;
    /**
     * 计时模式的剩余时间分钟
     */
    public int timeMinute;
    /**
     * 计时模式的剩余时间秒
     */
    public int timeSecond;
    /**
     * 计时模式的已完成次数
     */
    public int timeJumped;
    /**
     * 计时模式的消耗卡路里
     */
    public float timeCalorie;
    /**
     * 自由模式的跳绳次数
     */
    public int freeJumped;
    /**
     * 自由模式的训练时间分钟
     */
    public int freeTrainMinute;
    /**
     * 自由模式的训练时间秒
     */
    public int freeTrainSecond;
    /**
     * 自由模式的消耗卡路里
     */
    public float freeCalorie;
    /**
     * 累计次数
     */
    public int totalJumped;
    /**
     * 累计训练时间
     */
    public int totalTrain;
    /**
     * 累计消耗卡路里
     */
    public int totalCalorie;

    /**
     * Twenty positional parameters, mostly int, in the same order the decoder reads them from the
     * packet. Swapping two of them still compiles and silently mislabels the values.
     */
    public JumpStatus(long stamp, int mode, int goalCount, int goalJumped, int goalTrainMinute, int goalTrainSecond, float goalCalorie, int timeSetMinute, int timeSetSecond, int timeMinute, int timeSecond, int timeJumped, float timeCalorie, int freeJumped, int freeTrainMinute, int freeTrainSecond, float freeCalorie, int totalJumped, int totalTrain, int totalCalorie) {
        // stamp comes from 4 unsigned bytes and is kept in a long, so values of 2^31 and above
        // stay positive; for example, all bits set reads as 4294967295.
        this.stamp = stamp;
        this.mode = mode;
        this.goalCount = goalCount;
        this.goalJumped = goalJumped;
        this.goalTrainMinute = goalTrainMinute;
        this.goalTrainSecond = goalTrainSecond;
        // goalCalorie, timeCalorie and freeCalorie hold whole numbers widened from int, so they
        // never carry a fractional part when built by the decoder.
        this.goalCalorie = goalCalorie;
        // timeSetMinute and timeSetSecond hold the configured timer length, while timeMinute and
        // timeSecond hold the time remaining in timed mode.
        this.timeSetMinute = timeSetMinute;
        this.timeSetSecond = timeSetSecond;
        this.timeMinute = timeMinute;
        this.timeSecond = timeSecond;
        this.timeJumped = timeJumped;
        this.timeCalorie = timeCalorie;
        this.freeJumped = freeJumped;
        this.freeTrainMinute = freeTrainMinute;
        this.freeTrainSecond = freeTrainSecond;
        this.freeCalorie = freeCalorie;
        this.totalJumped = totalJumped;
        this.totalTrain = totalTrain;
        // totalJumped, totalTrain and totalCalorie each come from 2 bytes, so each lies between 0
        // and 65535 when built by the decoder.
        this.totalCalorie = totalCalorie;
    }

    @Override
    public String toString() {
        return "JumpStatus{" +
                "stamp=" + stamp +
                ", mode=" + mode +
                ", goalCount=" + goalCount +
                ", goalJumped=" + goalJumped +
                ", goalTrainMinute=" + goalTrainMinute +
                ", goalTrainSecond=" + goalTrainSecond +
                ", goalCalorie=" + goalCalorie +
                ", timeSetMinute=" + timeSetMinute +
                ", timeSetSecond=" + timeSetSecond +
                ", timeMinute=" + timeMinute +
                ", timeSecond=" + timeSecond +
                ", timeJumped=" + timeJumped +
                ", timeCalorie=" + timeCalorie +
                ", freeJumped=" + freeJumped +
                ", freeTrainMinute=" + freeTrainMinute +
                ", freeTrainSecond=" + freeTrainSecond +
                ", freeCalorie=" + freeCalorie +
                ", totalJumped=" + totalJumped +
                ", totalTrain=" + totalTrain +
                ", totalCalorie=" + totalCalorie +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.stamp);
        dest.writeInt(this.mode);
        dest.writeInt(this.goalCount);
        dest.writeInt(this.goalJumped);
        dest.writeInt(this.goalTrainMinute);
        dest.writeInt(this.goalTrainSecond);
        // Each writeFloat must pair with a readFloat at the same position; mixing writeInt on one
        // side with readFloat on the other misreads that field and every field after it.
        dest.writeFloat(this.goalCalorie);
        dest.writeInt(this.timeSetMinute);
        dest.writeInt(this.timeSetSecond);
        dest.writeInt(this.timeMinute);
        dest.writeInt(this.timeSecond);
        dest.writeInt(this.timeJumped);
        dest.writeFloat(this.timeCalorie);
        dest.writeInt(this.freeJumped);
        dest.writeInt(this.freeTrainMinute);
        dest.writeInt(this.freeTrainSecond);
        dest.writeFloat(this.freeCalorie);
        dest.writeInt(this.totalJumped);
        dest.writeInt(this.totalTrain);
        dest.writeInt(this.totalCalorie);
    }

    /**
     * Reads the fields back in the exact order and types written by writeToParcel.
     */
    protected JumpStatus(Parcel in) {
        this.stamp = in.readLong();
        this.mode = in.readInt();
        this.goalCount = in.readInt();
        this.goalJumped = in.readInt();
        this.goalTrainMinute = in.readInt();
        this.goalTrainSecond = in.readInt();
        this.goalCalorie = in.readFloat();
        this.timeSetMinute = in.readInt();
        this.timeSetSecond = in.readInt();
        this.timeMinute = in.readInt();
        this.timeSecond = in.readInt();
        this.timeJumped = in.readInt();
        this.timeCalorie = in.readFloat();
        this.freeJumped = in.readInt();
        this.freeTrainMinute = in.readInt();
        this.freeTrainSecond = in.readInt();
        this.freeCalorie = in.readFloat();
        this.totalJumped = in.readInt();
        this.totalTrain = in.readInt();
        this.totalCalorie = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<JumpStatus> CREATOR = new Creator<JumpStatus>() {
        @Override
        public JumpStatus createFromParcel(Parcel source) {
            return new JumpStatus(source);
        }

        @Override
        public JumpStatus[] newArray(int size) {
            return new JumpStatus[size];
        }
    };
}
