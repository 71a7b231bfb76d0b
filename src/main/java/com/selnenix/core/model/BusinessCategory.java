/*
 * Persistable business category with a name and an icon URL, ordered alphabetically by name
 * without regard to case.
 */
package com.selnenix.core.model;

public class BusinessCategory extends Persistable implements Comparable<BusinessCategory> {
    private String name;
    private String iconUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Compares names in case-insensitive order, so "bakery" sorts before "Cafe". A null name on
     * either side, or a null argument, throws NullPointerException. Two categories whose names
     * differ only by case compare as 0.
     */
    @Override
    public int compareTo(BusinessCategory other) {
        return getName().compareToIgnoreCase(other.getName());
    }
}
