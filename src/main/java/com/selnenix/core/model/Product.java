/*
 * Persisted menu product holding a category id, a base name and description with three further
 * variants of each, a photo URL, price, position, flags, and its allergy and option-group
 * collections. ProductAdapter picks the name and description variant that matches the menu
 * language and uses the base text when that variant is blank. As in OptionGroup, equality and
 * hashing depend on the id alone.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;
import java.util.Collection;

public class Product extends Persistable {
    /**
     * The category is referenced by an Integer id that may be null, not by an object.
     */
    private Integer categoryId;
    private String name;
    /**
     * Variant 1 is what ProductAdapter shows by default; variants 2 and 3 are used when the
     * activity language equals the menu's second or third language.
     */
    private String name1;
    private String name2;
    private String name3;
    private String description;
    private String description1;
    private String description2;
    private String description3;
    private String productPhotoUrl;
    /**
     * ProductAdapter calls signum on the price, so any product it displays needs a non-null price;
     * a zero price hides the price label.
     */
    private BigDecimal price;
    private Integer position;
    private boolean active;
    private boolean archive;
    /**
     * Set on its own; nothing here derives it from whether optionGroups is empty.
     */
    private boolean hasOptionGroups;
    private Collection<Allergy> allergies;
    private Collection<OptionGroup> optionGroups;

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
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

    public String getDescription1() {
        return description1;
    }

    public void setDescription1(String description1) {
        this.description1 = description1;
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

    public String getProductPhotoUrl() {
        return productPhotoUrl;
    }

    public void setProductPhotoUrl(String productPhotoUrl) {
        this.productPhotoUrl = productPhotoUrl;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean getHasOptionGroups() {
        return hasOptionGroups;
    }

    public void setHasOptionGroups(boolean hasOptionGroups) {
        this.hasOptionGroups = hasOptionGroups;
    }

    public Collection<Allergy> getAllergies() {
        return allergies;
    }

    public void setAllergies(Collection<Allergy> allergies) {
        this.allergies = allergies;
    }

    public Collection<OptionGroup> getOptionGroups() {
        return optionGroups;
    }

    public void setOptionGroups(Collection<OptionGroup> optionGroups) {
        this.optionGroups = optionGroups;
    }

    @Override
    public boolean equals(Object other) {
        // Both ids must be non-null and equal, so a product without an id matches no object.
        return (other instanceof Product) && (getId() != null) && getId().equals(((Product) other).getId());
    }

    @Override
    public int hashCode() {
        // For id 12 the hash is the class hash plus 12; a null id uses the identity hash.
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
