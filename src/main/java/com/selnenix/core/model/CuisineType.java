/*
 * Persistable cuisine entry with a name, an int number and a selected flag. The two primitives
 * default to 0 and false.
 */
package com.selnenix.core.model;

public class CuisineType extends Persistable {
    private String name;
    /**
     * This is a primitive, so an unset number reads as 0 and cannot be told apart from an explicit
     * 0.
     */
    private int number;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
