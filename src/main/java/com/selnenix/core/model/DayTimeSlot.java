/*
 * A time slot built on AbstractTimeSlot that carries an Integer dayOpeningTimeId, with equality
 * and hashing by its own inherited id only.
 */
package com.selnenix.core.model;

public class DayTimeSlot extends AbstractTimeSlot {
    /**
     * Nullable Integer key; nothing here checks that it refers to an existing record.
     */
    private Integer dayOpeningTimeId;
    
    public Integer getDayOpeningTimeId() {
	return dayOpeningTimeId;
    }

    public void setDayOpeningTimeId(Integer dayOpeningTimeId) {
	this.dayOpeningTimeId = dayOpeningTimeId;
    }
    
    @Override
    public boolean equals(Object other) {
        return !((!(other instanceof DayTimeSlot)) || getId() == null || (!getId().equals(((DayTimeSlot) other).getId())));
    }

    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }        
}
