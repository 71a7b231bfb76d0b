/*
 * Bundles a TimeHolder, a DayTimeSlot and a time zone name into one mutable object so the three
 * can be passed around together. Every field starts as null, and each setter stores the value
 * exactly as given.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.DayTimeSlot;
import com.selnenix.core.model.TimeHolder;

public class IsInRangeDayTimeSlotDTO {
    private TimeHolder timeHolder;
    private DayTimeSlot dayTimeSlot;
    /**
     * Kept as a plain string, and nothing here checks that it names a real zone.
     */
    private String timeZone;

    public TimeHolder getTimeHolder() {
        return timeHolder;
    }

    public void setTimeHolder(TimeHolder timeHolder) {
        this.timeHolder = timeHolder;
    }

    public DayTimeSlot getDayTimeSlot() {
        return dayTimeSlot;
    }

    public void setDayTimeSlot(DayTimeSlot dayTimeSlot) {
        this.dayTimeSlot = dayTimeSlot;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
