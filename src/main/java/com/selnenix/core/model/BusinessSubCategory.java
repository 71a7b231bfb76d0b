/*
 * Persistable sub-category with a name, an icon URL and a boxed id that links it to a parent
 * category. Sub-categories sort case-insensitively by name.
 */
package com.selnenix.core.model;

public class BusinessSubCategory extends Persistable implements Comparable<BusinessSubCategory> {
    private String name;
    private String iconUrl;
    /**
     * This is boxed, so it is null when no parent category id is set.
     */
    private Integer businessCategoryId;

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

    public Integer getBusinessCategoryId() {
        return businessCategoryId;
    }

    public void setBusinessCategoryId(Integer businessCategoryId) {
        this.businessCategoryId = businessCategoryId;
    }

    /**
     * Compares names only, ignoring case and the parent id, so sub-categories from different
     * parents mix together in one sorted list. A null name on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(BusinessSubCategory other) {
        return getName().compareToIgnoreCase(other.getName());
    }
}
