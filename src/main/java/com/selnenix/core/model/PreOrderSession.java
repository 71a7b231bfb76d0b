/*
 * Persisted session that pairs a date and a day, both held as plain strings, with its collection
 * of PreOrderTimeSlot entries. The collection is stored and returned as the same reference and
 * stays null until setPreOrderTimeSlots is called; equals is not overridden.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class PreOrderSession extends Persistable {
    private String date;
    private String day;
    private Collection<PreOrderTimeSlot> preOrderTimeSlots;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public Collection<PreOrderTimeSlot> getPreOrderTimeSlots() {
        return preOrderTimeSlots;
    }

    public void setPreOrderTimeSlots(Collection<PreOrderTimeSlot> preOrderTimeSlots) {
        this.preOrderTimeSlots = preOrderTimeSlots;
    }
}
