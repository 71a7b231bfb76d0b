/*
 * Persistable product option with a base name, numbered names, a BigDecimal price, active and
 * archive flags, a flag and a collection for option groups, and a boxed option-group id. Equality
 * and hashing depend only on the inherited id, in the same way as in Branch.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;
import java.util.Collection;

public class Option extends Persistable {
    private String name;
    private String name1;
    private String name2;
    private String name3;
    /**
     * Null when unset. Compare prices with compareTo, because BigDecimal equals also checks scale,
     * so 1.5 and 1.50 differ under equals.
     */
    private BigDecimal price;
    private boolean active;
    private boolean archive;
    /**
     * This flag is set separately from the optionGroups collection, and nothing here keeps it in
     * line with whether that collection is null or empty.
     */
    private boolean hasOptionGroups;
    /**
     * A single boxed group id sits next to a collection of groups, and the two are independent
     * fields with no link kept between them.
     */
    private Integer optionGroupId;
    private Collection<OptionGroup> optionGroups;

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

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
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

    public Integer getOptionGroupId() {
        return optionGroupId;
    }

    public void setOptionGroupId(Integer optionGroupId) {
        this.optionGroupId = optionGroupId;
    }

    public Collection<OptionGroup> getOptionGroups() {
        return optionGroups;
    }

    public void setOptionGroups(Collection<OptionGroup> optionGroups) {
        this.optionGroups = optionGroups;
    }

    /**
     * Two options are equal only when this one has a non-null id and the other object is an Option
     * with the same id. Names, price and flags are ignored, so two options with id 4 are equal
     * even if their prices differ.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof Option) && (getId() != null) && getId().equals(((Option) other).getId());
    }

    /**
     * When an id exists, the hash is the runtime class's hash plus the id's hash; otherwise it
     * falls back to the inherited hash. An option placed in a hash set before it gets an id stays
     * filed under its old hash afterwards.
     */
    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
