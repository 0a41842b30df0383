/*
 * Decodes notification packets from a jump-rope device and passes each result to one of four
 * abstract callbacks, chosen by the type byte at index 2. Type 0x40 becomes a JumpStatus. Type
 * 0x41 becomes a JumpRealTime whose speed is worked out against the previous realtime packet,
 * using mStamp and mCount. Type 0x43 becomes a list of WeekRecord entries read from 10-byte slots.
 * Type 0x44 packets are buffered in mPackages until one arrives with index byte 0, then all are
 * decoded into JumpDetail entries. Every multi-byte field is read big-endian, and the lists handed
 * to subclasses are cleared as soon as each callback returns.
 */
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.android.chileaf.bluetooth.connect.callback.profile.ProfileReadResponse;
import com.android.chileaf.bluetooth.connect.data.Data;
import com.android.chileaf.model.JumpDetail;
import com.android.chileaf.model.JumpRealTime;
import com.android.chileaf.model.JumpStatus;
import com.android.chileaf.model.WeekRecord;
import com.android.chileaf.util.LogUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Jump接收数据回调
 */
public abstract class JumpReceivedDataCallback extends ProfileReadResponse implements JumpStatusCallback,
        JumpRealTimeCallback,
        WeekRecordCallback,
        JumpDetailCallback {
    /**
     * 七天记录数据类型
     */
    public static final int TYPE_RECORD = 0x04;
    /**
     * 跳绳详情数据类型
     */
    public static final int TYPE_DETAILS = 0x06;
    /**
     * Elapsed seconds (count-up minutes * 60 + seconds) of the previous realtime packet; with
     * mCount it forms the baseline for calculateSpeed, and both start at 0.
     */
    private int mStamp = 0;
    private int mCount = 0;
    private JumpStatus mJumpStatus = null;
    private JumpRealTime mJumpRealTime = null;
    /**
     * Created on the first 0x43 packet, reused for later ones and emptied after each callback, so
     * a receiver that keeps this reference later finds it empty.
     */
    private List<WeekRecord> mWeekRecords;
    private List<JumpDetail> mJumpDetails;
    /**
     * Holds every 0x44 packet since the last one whose index byte was 0, including that final one;
     * it is emptied only after decoding.
     */
    private List<Data> mPackages = new ArrayList<>();
    /**
     * A 4-byte record timestamp with all bits set marks an unused slot, and such slots are
     * skipped.
     */
    private static final long EMPTY_TAG = 0xFFFFFFFFL;

    /**
     * 计算得出跳绳速度
     */
    private int calculateSpeed(int count, int min, int sec) {
        // Jumps since the previous packet are divided by the seconds since it, then multiplied by
        // 60. The division is integer and happens before the multiply: baseline (0 s, 0 jumps) and
        // now 0:10 with 25 jumps gives 25 / 10 = 2, then 2 * 60 = 120.
        int total = min * 60 + sec;
        int sub = total - mStamp;
        int speed = 0;
        if (sub != 0) {
            speed = (count - mCount) / sub * 60;
        }
        // The baseline moves on every call, even when sub is 0, so the next packet is always
        // measured against this one.
        mStamp = total;
        mCount = count;
        return speed;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        byte[] bytes = data.getValue();
        // Bytes 0 and 1 are not read here; byte 2 selects the layout, and other type values fall
        // through with no callback.
        int type = data.getIntValue(Data.FORMAT_UINT8, 2);
        // A packet shorter than the offsets read throws inside this block, and the catch below
        // swallows the exception, so that packet yields no callback.
        try {
            if (type == 0x40) {
                // Status layout: 4-byte stamp at offset 3, mode at 7, then goal, timed and free
                // fields and three totals. The last field ends at byte 35, so the packet needs at
                // least 36 bytes.
                long stamp = getLongParse(bytes, 3, 4);
                int mode = getIntParse(bytes, 7, 1);
                int goalCount = getIntParse(bytes, 8, 2);
                int goalJumped = getIntParse(bytes, 10, 2);

                int goalTrainMinute = getIntParse(bytes, 12, 1);
                int goalTrainSecond = getIntParse(bytes, 13, 1);

                int goalCalorie = getIntParse(bytes, 14, 2);
                int timeSetMinute = getIntParse(bytes, 16, 1);
                int timeSetSecond = getIntParse(bytes, 17, 1);
                int timeMinute = getIntParse(bytes, 18, 1);
                int timeSecond = getIntParse(bytes, 19, 1);
                int timeJumped = getIntParse(bytes, 20, 2);
                int timeCalorie = getIntParse(bytes, 22, 2);
                int freeJumped = getIntParse(bytes, 24, 2);

                int freeTrainMinute = getIntParse(bytes, 26, 1);
                int freeTrainSecond = getIntParse(bytes, 27, 1);

                int freeCalorie = getIntParse(bytes, 28, 2);
                int totalJumped = getIntParse(bytes, 30, 2);
                int totalTrain = getIntParse(bytes, 32, 2);
                int totalCalorie = getIntParse(bytes, 34, 2);
                // The status is kept in mJumpStatus as well as being passed to the callback.
                onJumpStatusReceived(device, mJumpStatus = new JumpStatus(stamp, mode, goalCount, goalJumped, goalTrainMinute, goalTrainSecond, goalCalorie, timeSetMinute, timeSetSecond, timeMinute, timeSecond, timeJumped, timeCalorie, freeJumped, freeTrainMinute, freeTrainSecond, freeCalorie, totalJumped, totalTrain, totalCalorie));
                LogUtil.d("onJumpStatusReceived mJumpStatus:%s", mJumpStatus.toString());
            } else if (type == 0x41) {
                // Realtime layout runs from offset 3 to the flag byte at 14, so the packet needs
                // at least 15 bytes.
                int mode = getIntParse(bytes, 3, 1);
                int count = getIntParse(bytes, 4, 2);
                int trainTime = getIntParse(bytes, 6, 2);
                int calorie = getIntParse(bytes, 8, 2);
                int countUpMin = getIntParse(bytes, 10, 1);
                int countUpSec = getIntParse(bytes, 11, 1);
                int countDownMin = getIntParse(bytes, 12, 1);
                int countDownSec = getIntParse(bytes, 13, 1);
                // Only 0x01 sets isRestart; every other flag value gives false.
                int flag = getIntParse(bytes, 14, 1);
                int speed = calculateSpeed(count, countUpMin, countUpSec);
                JumpRealTime jumpRealTime = new JumpRealTime(mode, count, trainTime, calorie, countUpMin, countUpSec, countDownMin, countDownSec, speed, flag == 0x01);
                onJumpRealTimeReceived(device, mJumpRealTime = jumpRealTime);
                LogUtil.d("onJumpRealTimeReceived JumpRealTime:%s", mJumpRealTime.toString());
            } else if (type == 0x43) {
                if (mWeekRecords == null) {
                    mWeekRecords = new ArrayList<>();
                }
                // Slots start at byte 3, and subByte also drops the final byte. A 74-byte packet
                // leaves 70 bytes, which is 7 slots of 10 (stamp 4, count 2, train 2, calorie 2);
                // fewer than 10 leftover bytes are ignored.
                byte[] contents = subByte(bytes, 3);
                for (int i = 0; i < contents.length / 10; i++) {
                    int offset = i * 10;
                    long stamp = getLongParse(contents, offset, 4);
                    if (stamp != EMPTY_TAG) {
                        int count = getIntParse(contents, offset + 4, 2);
                        int train = getIntParse(contents, offset + 6, 2);
                        int calorie = getIntParse(contents, offset + 8, 2);
                        mWeekRecords.add(new WeekRecord(stamp, count, train, calorie));
                    }
                }
                LogUtil.d("mWeekRecords %s:", mWeekRecords.toString());
                onWeekRecordReceived(device, mWeekRecords);
                // Cleared right after the callback so the next packet starts from an empty list;
                // receivers must copy the records during the call.
                mWeekRecords.clear();
            } else if (type == 0x44) {
                if (mJumpDetails == null) {
                    mJumpDetails = new ArrayList<>();
                }
                // Byte 3 is the packet index; 0 marks the last packet of a transfer and starts
                // decoding of every buffered packet.
                int idx = getIntParse(bytes, 3, 1);
                // The packet is added before the index check so that the final packet's own
                // entries are decoded too.
                mPackages.add(data);
                if (idx == 0x00) {
                    for (int i = 0; i < mPackages.size(); i++) {
                        Data packet = mPackages.get(i);
                        // Entries start at byte 4, after the index byte, and the final byte is
                        // dropped. Each 16-byte entry holds start 4, count 2, calorie 2, minutes
                        // 1, seconds 1, speed 2 and end 4.
                        byte[] contents = subByte(packet.getValue(), 4);
                        for (int j = 0; j < contents.length / 16; j++) {
                            int offset = j * 16;
                            long start = getLongParse(contents, offset, 4);
                            int count = getIntParse(contents, offset + 4, 2);
                            int calorie = getIntParse(contents, offset + 6, 2);
                            int trainMin = getIntParse(contents, offset + 8, 1);
                            int trainSec = getIntParse(contents, offset + 9, 1);
                            int speed = getIntParse(contents, offset + 10, 2);
                            long end = getLongParse(contents, offset + 12, 4);
                            mJumpDetails.add(new JumpDetail(start, count, calorie, trainMin, trainSec, speed, end));
                        }
                        // Logged once per packet, so each line shows the list built up so far.
                        LogUtil.d("mJumpDetails %s:", mJumpDetails.toString());
                    }

                    onJumpDetailReceived(device, mJumpDetails);
                    mJumpDetails.clear();
                    // Both buffers are reset for the next transfer; packets with a non-zero index
                    // keep piling up until one with index 0 arrives.
                    mPackages.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bytes from off up to but excluding the last byte. For example, 20 bytes with off
     * 3 gives 16 bytes (indices 3 to 18), and off equal to length minus 1 gives an empty array.
     */
    public synchronized byte[] subByte(final byte[] b, final int off) {
        int len = b.length - 1 - off;
        byte[] b1 = new byte[len];
        System.arraycopy(b, off, b1, 0, len);
        return b1;
    }

    /**
     * 按大端序解析指定位置和长度的字节
     */
    private long getLongParse(byte[] data, int offset, int length) {
        long result = 0;

        // Reads length bytes starting at index offset, most significant byte first. For
        // example, 0x01 0x2C gives 300.
        for (int i = offset; i < length + offset; i++) {
            result = result << 8 | (0xFF & data[i]);
        }

        return result;
    }

    /**
     * 按大端序解析指定位置和长度的字节
     */
    private int getIntParse(byte[] data, int offset, int length) {
        // Same big-endian loop as getLongParse, but into an int. The callers read at most 2 bytes,
        // so 0xFF 0xFF gives 65535 and the result is never negative.
        int result = 0;

        for (int i = offset; i < length + offset; i++) {
            result = result << 8 | (0xFF & data[i]);
        }

        return result;
    }

    /**
     * Copies basic profile data from given parcel.
     *
     * @param in the parcel containing the profile data.
     */
    protected JumpReceivedDataCallback(final Parcel in) {
        // Only the base class reads the parcel; mStamp, mCount and the buffers start from their
        // initial values.
        super(in);
    }

    /**
     * Empty constructor.
     */
    public JumpReceivedDataCallback() {
    }

    /**
     * Limits annotated int parameters to TYPE_RECORD or TYPE_DETAILS for lint checks; SOURCE
     * retention keeps it out of the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_RECORD, TYPE_DETAILS})
    public @interface DataType {

    }
}
