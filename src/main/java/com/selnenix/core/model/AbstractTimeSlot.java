/*
 * Abstract persistable base that stores a start time and a closing time, each as separate hour and
 * minute ints.
 */
package com.selnenix.core.model;

public abstract class AbstractTimeSlot extends Persistable {
    /**
     * These are primitive ints that default to 0, so an unset slot reads as 00:00 to 00:00. The
     * setters do no range checks, so values such as hour 25 or minute -1 are stored as given.
     */
    private int startHour;
    private int startMinute;
    private int closingHour;
    private int closingMinute;

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(int closingHour) {
        this.closingHour = closingHour;
    }

    public int getClosingMinute() {
        return closingMinute;
    }

    public void setClosingMinute(int closingMinute) {
        this.closingMinute = closingMinute;
    }
}
