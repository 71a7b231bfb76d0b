/*
 * Opening hours for a day held as a plain int, plus an ordered list of that day's slots, on top of
 * AbstractOpeningTime. Equality and hashing use only the inherited id.
 */
package com.selnenix.core.model;

import java.util.List;

public class DayOpeningTime extends AbstractOpeningTime {
    /**
     * Defaults to 0 and has no range check in this class.
     */
    private int day;
    private List<DayTimeSlot> dayTimeSlots;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public List<DayTimeSlot> getDayTimeSlots() {
        return dayTimeSlots;
    }

    public void setDayTimeSlots(List<DayTimeSlot> dayTimeSlots) {
        this.dayTimeSlots = dayTimeSlots;
    }

    @Override
    public boolean equals(Object other) {
        return !((!(other instanceof DayOpeningTime)) || getId() == null || (!getId().equals(((DayOpeningTime) other).getId())));
    }

    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
