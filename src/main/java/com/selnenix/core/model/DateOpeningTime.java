/*
 * Opening hours tied to one specific date, kept as an unparsed String, together with that date's
 * time slots. It adds these to AbstractOpeningTime and compares instances by inherited id only.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class DateOpeningTime extends AbstractOpeningTime {
    private String specificDate;
    private Collection<DateTimeSlot> dateTimeSlots;

    public String getSpecificDate() {
        return specificDate;
    }

    public void setSpecificDate(String specificDate) {
        this.specificDate = specificDate;
    }

    public Collection<DateTimeSlot> getDateTimeSlots() {
        return dateTimeSlots;
    }

    public void setDateTimeSlots(Collection<DateTimeSlot> dateTimeSlots) {
        this.dateTimeSlots = dateTimeSlots;
    }

    /**
     * The date and slots take no part in equality; only a matching non-null id does.
     */
    @Override
    public boolean equals(Object other) {
        return !((!(other instanceof DateOpeningTime)) || getId() == null || (!getId().equals(((DateOpeningTime) other).getId())));
    }

    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
