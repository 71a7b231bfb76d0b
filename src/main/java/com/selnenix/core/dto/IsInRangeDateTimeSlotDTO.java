/*
 * Bundles a TimeHolder, a DateTimeSlot and a time zone name into one mutable object so the three
 * can be passed around together. Every field starts as null, and each setter stores the value
 * exactly as given.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.DateTimeSlot;
import com.selnenix.core.model.TimeHolder;

public class IsInRangeDateTimeSlotDTO {
    private TimeHolder timeHolder;
    private DateTimeSlot dateTimeSlot;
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

    public DateTimeSlot getDateTimeSlot() {
        return dateTimeSlot;
    }

    public void setDateTimeSlot(DateTimeSlot dateTimeSlot) {
        this.dateTimeSlot = dateTimeSlot;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
