/*
 * Holds one jump session decoded from a 16-byte entry of a 0x44 packet and round-trips through a
 * Parcel field by field. getStartDate and getEndDate pass the raw device stamps through
 * DateUtil.restoreZoneUTC and leave the fields unchanged.
 */
package com.android.chileaf.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.chileaf.util.DateUtil;

/**
 * 跳绳运动详情
 */
public class JumpDetail implements Parcelable {
    /**
     * 起始时间戳
     */
    public long start;
    /**
     * 跳跃次数
     */
    public long count;
    /**
     * 卡路里
     */
    public int calorie;
    /**
     * 分钟
     */
    public int trainMinute;
    /**
     * 秒
     */
    public int trainSecond;
    /**
     * 速度
     */
    public int speed;
    /**
     * 结束时间戳
     */
    public long end;

    /**
     * count is a long, though the decoder fills it from a 2-byte value.
     */
    public JumpDetail(long start, long count, int calorie, int trainMinute, int trainSecond, int speed, long end) {
        this.start = start;
        this.count = count;
        this.calorie = calorie;
        this.trainMinute = trainMinute;
        this.trainSecond = trainSecond;
        // speed is taken as sent by the device, whereas JumpRealTime.speed is computed on the
        // phone.
        this.speed = speed;
        this.end = end;
    }

    public long getStartDate() {
        return DateUtil.restoreZoneUTC(this.start);
    }

    public long getEndDate() {
        return DateUtil.restoreZoneUTC(this.end);
    }

    @Override
    public String toString() {
        return "JumpDetail{" +
                "start=" + start +
                ", count=" + count +
                ", calorie=" + calorie +
                ", trainMinute=" + trainMinute +
                ", trainSecond=" + trainSecond +
                ", speed=" + speed +
                ", end=" + end +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; a new field has to
        // go in the same position in both, or every later field is misread.
        dest.writeLong(this.start);
        dest.writeLong(this.count);
        dest.writeInt(this.calorie);
        dest.writeInt(this.trainMinute);
        dest.writeInt(this.trainSecond);
        dest.writeInt(this.speed);
        dest.writeLong(this.end);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, with count read as a long.
     */
    protected JumpDetail(Parcel in) {
        this.start = in.readLong();
        this.count = in.readLong();
        this.calorie = in.readInt();
        this.trainMinute = in.readInt();
        this.trainSecond = in.readInt();
        this.speed = in.readInt();
        this.end = in.readLong();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<JumpDetail> CREATOR = new Creator<JumpDetail>() {
        @Override
        public JumpDetail createFromParcel(Parcel source) {
            return new JumpDetail(source);
        }

        @Override
        public JumpDetail[] newArray(int size) {
            return new JumpDetail[size];
        }
    };
}
