/*
 * Persistable allergy record that holds three numbered name slots, three numbered description
 * slots and an icon URL string, all stored as given with no validation.
 */
package com.selnenix.core.model;

public class Allergy extends Persistable {
    /**
     * The numbered names and descriptions are independent strings. Nothing here ties name slot 1
     * to description slot 1 or picks a slot for the caller, so a lookup by slot must choose the
     * number itself and handle null in unset slots.
     */
    private String name1;
    private String name2;
    private String name3;
    private String description1;
    private String description2;
    private String description3;
    /**
     * Kept as a plain string. It is not parsed, checked or resolved here, so callers that load the
     * image must handle null or malformed text.
     */
    private String foodAllergyIconPhotoUrl;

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

    public String getFoodAllergyIconPhotoUrl() {
        return foodAllergyIconPhotoUrl;
    }

    public void setFoodAllergyIconPhotoUrl(String foodAllergyIconPhotoUrl) {
        this.foodAllergyIconPhotoUrl = foodAllergyIconPhotoUrl;
    }
}
