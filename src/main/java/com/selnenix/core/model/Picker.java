/*
 * Mutable bean pairing a name with a selected flag; they start as null and false until set.
 */
package com.selnenix.core.model;

public class Picker {
    private String name;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
