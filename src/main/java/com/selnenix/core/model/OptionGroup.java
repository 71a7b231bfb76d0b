/*
 * Persisted option group holding a base name, three further name strings, minimum and maximum
 * choice counts, active and archive flags, and its Option collection. All of these are plain
 * mutable fields. Identity is by id alone, so two groups with the same id match even when their
 * options differ.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class OptionGroup extends Persistable {
    private String name;
    private String name1;
    private String name2;
    private String name3;
    /**
     * Choice bounds are plain ints that default to 0, and nothing here keeps minChoice at or below
     * maxChoice.
     */
    private int minChoice;
    private int maxChoice;
    private boolean active;
    private boolean archive;
    private Collection<Option> options;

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

    public int getMinChoice() {
        return minChoice;
    }

    public void setMinChoice(int minChoice) {
        this.minChoice = minChoice;
    }

    public int getMaxChoice() {
        return maxChoice;
    }

    public void setMaxChoice(int maxChoice) {
        this.maxChoice = maxChoice;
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

    public Collection<Option> getOptions() {
        return options;
    }

    public void setOptions(Collection<Option> options) {
        this.options = options;
    }

    @Override
    public boolean equals(Object other) {
        // Returns false whenever this group's id is null, whatever the argument is; otherwise the
        // two ids are compared with Integer.equals.
        return (other instanceof OptionGroup) && (getId() != null) && getId().equals(((OptionGroup) other).getId());
    }

    @Override
    public int hashCode() {
        // With an id of 7 the hash is the class hash plus 7; without an id it falls back to the
        // identity hash.
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
