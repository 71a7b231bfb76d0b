/*
 * Persistable menu tied to a branch by a boxed id. It holds a base name and description, numbered
 * name and description variants, two extra language strings, and its collection of categories. It
 * has no logic, and the category collection is held by reference.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Menu extends Persistable {
    /**
     * Null when no branch is set. This holds an id, not a Branch object, so getting the branch
     * requires a separate lookup.
     */
    private Integer branchId;
    private String name;
    /**
     * name1 to name3 sit beside the plain name, while descriptions have only the plain field plus
     * numbered 2 and 3, so the two sets of slots do not line up one to one.
     */
    private String name1;
    private String name2;
    private String name3;
    private String description;
    private String description2;
    private String description3;
    /**
     * language2 and language3 are plain strings stored apart from the numbered names and
     * descriptions, and nothing here links a language to a slot.
     */
    private String language2;
    private String language3;
    /**
     * Null until set. It is returned by reference, so changes made through the getter affect this
     * menu.
     */
    private Collection<Category> categories;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getDescription3() {
        return description3;
    }

    public void setDescription3(String description3) {
        this.description3 = description3;
    }

    public String getLanguage2() {
        return language2;
    }

    public void setLanguage2(String language2) {
        this.language2 = language2;
    }

    public String getLanguage3() {
        return language3;
    }

    public void setLanguage3(String language3) {
        this.language3 = language3;
    }

    public Collection<Category> getCategories() {
        return categories;
    }

    public void setCategories(Collection<Category> categories) {
        this.categories = categories;
    }
}
