/*
 * A schedule entry that is stored through SugarRecord and passed between Android components as a
 * `Parcelable`. Equality and hashing treat one occurrence of a repeating schedule as unique by its
 * id plus start and end text, compared ignoring case. `writeToParcel` and `CREATOR` must read and
 * write the same fields in the same order, because a parcel carries no field names. `copy`
 * duplicates every declared field into a new instance.
 */
package com.zalrevio.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.schedule.entity.ALL_DAY_STATUS;
import com.zalrevio.mobileplatform.schedule.entity.NoticeType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatLimitType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatType;
import com.zalrevio.mobileplatform.schedule.entity.ViewType;
import com.orm.SugarRecord;

/**
 * description：日程
 */
public class ScheduleV2 extends SugarRecord<ScheduleV2> implements Parcelable {
    public int scheduleId;
    /**
     * Taken from `SpfUtil` at construction. `createFromParcel` and `copy` then overwrite it with
     * the source's value.
     */
    public String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
    public String content = "";//日程内容
    public String startTime = "";
    public String endTime = "";
    public String originalStartTime = "";
    public String originalEndTime = "";

    /**
     * 开始、结束时间的时间戳
     */
    public long startTimeMillis = 0;
    /**
     * Pairs with `startTimeMillis`. Both stay 0 until set, independent of the text times.
     */
    public long endTimeMillis = 0;

    public int noticeType = NoticeType.START.value();
    public String crossDate = "";//跨天
    public String appCode = "20005";
    public int repeatType = RepeatType.NONE.value();    // 重复类型 默认 不重复
    /**
     * `repeatLimitType` stores an ordinal while `repeatType` stores `value()`, so the two need
     * different conversions when read back.
     */
    public int repeatLimitType = RepeatLimitType.ALWAYS.ordinal();       // 循环结束类型 默认永不
    public String repeatFreq = "";// 循环频率 默认空
    public int repeatInterval = 0;// 循环间隔 默认 0

    public String openUrl = "";
    public int viewType = ViewType.SCHEDULE.value();

    /**
     * 日程设置（全天开关）
     */
    public int allDay = ALL_DAY_STATUS.CLOSE.ordinal();

    public String description = "";//描述

    public String repeatDelete = "";// 已删除的重复日程起始时间
    public String repeatUntilTime = "";// 重复截止时间
    public int repeatCount = 0;// 重复次数
    /**
     * Zero for a parent schedule. A child added for a repeating schedule records its position in
     * the loop.
     */
    public int loopStep = 0;// 当循环日程是添加子日程时 标记添加的子日程是第几个，父日程无该字段

    /**
     * Copies all declared fields but not the SugarRecord row id. Unlike `clone` in
     * `HistoryMessage`, this method does not override anything, so callers must call `copy` by
     * name.
     */
    public ScheduleV2 copy() {
        ScheduleV2 newSchedule = new ScheduleV2();
        newSchedule.scheduleId = this.scheduleId;
        newSchedule.wzsUserId = this.wzsUserId;
        newSchedule.content = this.content;
        newSchedule.startTime = this.startTime;
        newSchedule.endTime = this.endTime;
        newSchedule.originalStartTime = this.originalStartTime;
        newSchedule.originalEndTime = this.originalEndTime;
        newSchedule.startTimeMillis = this.startTimeMillis;
        newSchedule.endTimeMillis = this.endTimeMillis;
        newSchedule.noticeType = this.noticeType;
        newSchedule.crossDate = this.crossDate;
        newSchedule.appCode = this.appCode;
        newSchedule.repeatType = this.repeatType;
        newSchedule.repeatLimitType = this.repeatLimitType;
        newSchedule.repeatFreq = this.repeatFreq;
        newSchedule.repeatInterval = this.repeatInterval;

        newSchedule.openUrl = this.openUrl;
        newSchedule.viewType = this.viewType;
        newSchedule.allDay = this.allDay;
        newSchedule.description = this.description;
        newSchedule.repeatDelete = this.repeatDelete;
        newSchedule.repeatUntilTime = this.repeatUntilTime;
        newSchedule.repeatCount = this.repeatCount;
        newSchedule.loopStep = this.loopStep;
        return newSchedule;
    }

    //本地关于具体某一个重复日程的指定唯一字段： ScheduleId + startTime + endTime
    @Override
    public boolean equals(Object obj) {
        // Two occurrences of one repeating schedule share `scheduleId` but differ in `startTime`,
        // so they compare unequal. "10:00" and "10:00" with any letter-case difference compare
        // equal.
        if (obj != null && obj instanceof ScheduleV2) {
            ScheduleV2 scheduleV2 = (ScheduleV2) obj;
            if ((scheduleV2.scheduleId == this.scheduleId
                    && StringUtils.getNoneNullString(scheduleV2.startTime).equalsIgnoreCase(this.startTime)
                    && StringUtils.getNoneNullString(scheduleV2.endTime).equalsIgnoreCase(this.endTime))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For id 7 the result is (7·31 + h(start))·31 + h(end), that is 6727 + 31·h(start) +
        // h(end). It stays consistent with `equals` only if `ignoreCaseHash` ignores case the same
        // way `equalsIgnoreCase` does.
        int result = scheduleId;
        result = 31 * result + StringUtils.ignoreCaseHash(startTime);
        result = 31 * result + StringUtils.ignoreCaseHash(endTime);
        return result;
    }

    /**
     * Reads fields in exactly the order `writeToParcel` writes them. A mismatch in one position
     * shifts every later value into the wrong field.
     */
    public static Creator<ScheduleV2> CREATOR = new Creator<ScheduleV2>() {
        @Override
        public ScheduleV2 createFromParcel(Parcel source) {
            ScheduleV2 scheduleV2 = new ScheduleV2();
            scheduleV2.scheduleId = source.readInt();
            scheduleV2.wzsUserId = source.readString();
            scheduleV2.content = source.readString();
            scheduleV2.startTime = source.readString();
            scheduleV2.endTime = source.readString();
            scheduleV2.originalStartTime = source.readString();
            scheduleV2.originalEndTime = source.readString();
            scheduleV2.startTimeMillis = source.readLong();
            scheduleV2.endTimeMillis = source.readLong();
            scheduleV2.noticeType = source.readInt();
            scheduleV2.crossDate = source.readString();

            // `viewType` comes before `appCode` here, matching the write side, even though the
            // declarations are ordered the other way.
            scheduleV2.viewType = source.readInt();
            scheduleV2.appCode = source.readString();
            scheduleV2.repeatType = source.readInt();
            scheduleV2.repeatLimitType = source.readInt();
            scheduleV2.repeatFreq = source.readString();
            scheduleV2.repeatInterval = source.readInt();
            scheduleV2.openUrl = source.readString();
            scheduleV2.allDay = source.readInt();
            scheduleV2.description = source.readString();
            scheduleV2.repeatDelete = source.readString();
            scheduleV2.repeatUntilTime = source.readString();
            scheduleV2.repeatCount = source.readInt();
            scheduleV2.loopStep = source.readInt();
            return scheduleV2;
        }

        @Override
        public ScheduleV2[] newArray(int size) {
            return new ScheduleV2[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order is the contract `CREATOR` reads by. Any field added must be appended at
        // the same position on both sides.
        parcel.writeInt(scheduleId);
        parcel.writeString(wzsUserId);
        parcel.writeString(content);
        parcel.writeString(startTime);
        parcel.writeString(endTime);
        parcel.writeString(originalStartTime);
        parcel.writeString(originalEndTime);
        parcel.writeLong(startTimeMillis);
        parcel.writeLong(endTimeMillis);
        parcel.writeInt(noticeType);
        parcel.writeString(crossDate);

        parcel.writeInt(viewType);
        parcel.writeString(appCode);
        parcel.writeInt(repeatType);
        parcel.writeInt(repeatLimitType);
        parcel.writeString(repeatFreq);
        parcel.writeInt(repeatInterval);

        parcel.writeString(openUrl);
        // `allDay` follows `openUrl` and precedes `description`, mirroring the reader.
        parcel.writeInt(allDay);
        parcel.writeString(description);

        parcel.writeString(repeatDelete);
        parcel.writeString(repeatUntilTime);
        parcel.writeInt(repeatCount);
        parcel.writeInt(loopStep);
    }
}
