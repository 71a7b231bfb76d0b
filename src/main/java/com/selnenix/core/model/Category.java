/*
 * Persistable category record. It holds a base name and description, numbered name and description
 * variants, a URL string, an optional position, active and archive flags, and its collection of
 * products. It performs no logic: values go in and come out unchanged, and the product collection
 * is stored and returned by reference.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Category extends Persistable {
    private String name;
    /**
     * name1 to name3 sit beside the plain name. Descriptions have only the plain field plus
     * numbered 2 and 3, with no description1, so code that loops over slot numbers cannot treat
     * names and descriptions the same way.
     */
    private String name1;
    private String name2;
    private String name3;
    private String description;
    private String description2;
    private String description3;
    /**
     * Stored exactly as given, with no checking or encoding.
     */
    private String categoryUrl;
    /**
     * This is a boxed Integer, so null means no position was set. Sorting on it must handle null
     * before unboxing.
     */
    private Integer position;
    /**
     * Both flags default to false, and nothing here stops a category from being marked active and
     * archived at the same time.
     */
    private boolean active;
    private boolean archive;
    /**
     * Null until set. The getter returns this same reference, so edits made through it change the
     * category.
     */
    private Collection<Product> products;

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

    public String getCategoryUrl() {
        return categoryUrl;
    }

    public void setCategoryUrl(String categoryUrl) {
        this.categoryUrl = categoryUrl;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public Collection<Product> getProducts() {
        return products;
    }

    public void setProducts(Collection<Product> products) {
        this.products = products;
    }
}
