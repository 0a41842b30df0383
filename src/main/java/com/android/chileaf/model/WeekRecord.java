/*
 * One daily summary slot from a 0x43 packet: stamp, count, train time and calorie, each read
 * big-endian from a 10-byte slot. Slots whose stamp has all bits set are never turned into
 * records. getDate passes the raw stamp through DateUtil.restoreZoneUTC, and the Parcel round trip
 * keeps the four fields in one order.
 */
package com.android.chileaf.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.chileaf.util.DateUtil;

public class WeekRecord implements Parcelable {
    /**
     * 时间戳
     */
    public long stamp;
    /**
     * 次数
     */
    public int count;
    /**
     * 跳绳时间
     */
    public int train;
    /**
     * 卡路里
     */
    public int calorie;

    /**
     * count, train and calorie each come from 2 bytes, so each lies between 0 and 65535 when built
     * by the decoder.
     */
    public WeekRecord(long stamp, int count, int train, int calorie) {
        this.stamp = stamp;
        this.count = count;
        this.train = train;
        this.calorie = calorie;
    }

    public long getDate() {
        return DateUtil.restoreZoneUTC(this.stamp);
    }


    @Override
    public String toString() {
        // Prints under the label JumpHistory, so log lines show that name rather than the class
        // name.
        return "JumpHistory{" +
                "stamp=" + stamp +
                ", count=" + count +
                ", train=" + train +
                ", calorie=" + calorie +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeLong(this.stamp);
        dest.writeInt(this.count);
        dest.writeInt(this.train);
        dest.writeInt(this.calorie);
    }

    protected WeekRecord(Parcel in) {
        this.stamp = in.readLong();
        this.count = in.readInt();
        this.train = in.readInt();
        this.calorie = in.readInt();
    }

    public static final Creator<WeekRecord> CREATOR = new Creator<WeekRecord>() {
        @Override
        public WeekRecord createFromParcel(Parcel source) {
            return new WeekRecord(source);
        }

        @Override
        public WeekRecord[] newArray(int size) {
            return new WeekRecord[size];
        }
    };
}
