/*
 * One realtime snapshot built from a 0x41 packet. Every field copies a packet field except two:
 * speed, which the decoder computes from the previous snapshot, and isRestart, which is derived
 * from the flag byte. The Parcel round trip keeps all ten fields in one order and stores the
 * boolean as a byte.
 */
package com.android.chileaf.model;

import android.os.Parcel;
import android.os.Parcelable;

public class JumpRealTime implements Parcelable {
    /**
     * 跳绳模式
     */
    public int mode;
    /**
     * 跳绳次数
     */
    public int count;
    /**
     * 跳绳持续时间
     */
    public int trainTime;
    /**
     * 跳绳卡路里
     */
    public int calorie;
    /**
     * 跳绳时间分钟
     */
    public int countUpMinute;
    /**
     * 跳绳时间秒
     */
    public int countUpSecond;
    /**
     * 剩余时间分钟
     */
    public int countDownMinute;
    /**
     * 剩余时间秒
     */
    public int countDownSecond;
    /**
     * 跳绳速度
     */
    public int speed;
    /**
     * 是否重新计数
     */
    public boolean isRestart;

    /**
     * All parameters are positional and most are int, so passing two of them in swapped order
     * still compiles and gives wrong fields without any error.
     */
    public JumpRealTime(int mode, int count, int trainTime, int calorie, int countUpMinute, int countUpSecond, int countDownMinute, int countDownSecond, int speed, boolean isRestart) {

        this.mode = mode;
        this.count = count;
        this.trainTime = trainTime;
        this.calorie = calorie;
        this.countUpMinute = countUpMinute;
        this.countUpSecond = countUpSecond;
        this.countDownMinute = countDownMinute;
        this.countDownSecond = countDownSecond;
        // speed is jumps per minute in whole numbers. For the first packet, or the first after a
        // new baseline, it is measured against the stored previous time and count, which start at
        // zero.
        this.speed = speed;
        // true only when the packet's flag byte was exactly 0x01.
        this.isRestart = isRestart;
    }

    @Override
    public String toString() {
        return "JumpRealTime{" +
                "mode=" + mode +
                ", count=" + count +
                ", trainTime=" + trainTime +
                ", calorie=" + calorie +
                ", countUpMinute=" + countUpMinute +
                ", countUpSecond=" + countUpSecond +
                ", countDownMinute=" + countDownMinute +
                ", countDownSecond=" + countDownSecond +
                ", speed=" + speed +
                ", isRestart=" + isRestart +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeInt(this.count);
        dest.writeInt(this.trainTime);
        dest.writeInt(this.calorie);
        dest.writeInt(this.countUpMinute);
        dest.writeInt(this.countUpSecond);
        dest.writeInt(this.countDownMinute);
        dest.writeInt(this.countDownSecond);
        dest.writeInt(this.speed);
        // The boolean goes out as 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(this.isRestart ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirrors writeToParcel's order, so any change to one must be matched in the other.
     */
    protected JumpRealTime(Parcel in) {
        this.mode = in.readInt();
        this.count = in.readInt();
        this.trainTime = in.readInt();
        this.calorie = in.readInt();
        this.countUpMinute = in.readInt();
        this.countUpSecond = in.readInt();
        this.countDownMinute = in.readInt();
        this.countDownSecond = in.readInt();
        this.speed = in.readInt();
        this.isRestart = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<JumpRealTime> CREATOR = new Creator<JumpRealTime>() {
        @Override
        public JumpRealTime createFromParcel(Parcel source) {
            return new JumpRealTime(source);
        }

        @Override
        public JumpRealTime[] newArray(int size) {
            return new JumpRealTime[size];
        }
    };
}
