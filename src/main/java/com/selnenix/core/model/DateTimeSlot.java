/*
 * A time slot built on AbstractTimeSlot that carries an Integer dateOpeningTimeId, with equality
 * and hashing by its own inherited id only.
 */
package com.selnenix.core.model;

public class DateTimeSlot extends AbstractTimeSlot {
    /**
     * Nullable Integer key; nothing here checks that it refers to an existing record.
     */
    private Integer dateOpeningTimeId;
    
    public Integer getDateOpeningTimeId() {
	return dateOpeningTimeId;
    }

    public void setDateOpeningTimeId(Integer dateOpeningTimeId) {
	this.dateOpeningTimeId = dateOpeningTimeId;
    }

    @Override
    public boolean equals(Object other) {
        return !((!(other instanceof DateTimeSlot)) || getId() == null || (!getId().equals(((DateTimeSlot) other).getId())));
    }

    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
        
}
