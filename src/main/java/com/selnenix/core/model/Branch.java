/*
 * Persistable branch record. It holds address, contact, geolocation and display strings, several
 * notification and status flags, and collections of related services, delivery zones, payment
 * methods, taxes, discount rules, opening times, categories, cuisine types and metadata. The
 * getters return the stored collection references directly, so a caller that changes a returned
 * collection changes the branch's own state. Identity follows the inherited id: equals and
 * hashCode below ignore every other field.
 */
package com.selnenix.core.model;

import com.selnenix.core.rule.OrderDiscountRule;

import java.util.Collection;

public class Branch extends Persistable {
    /**
     * This is a boxed Integer that refers to a company by id rather than holding the object
     * itself, and it is null when unset.
     */
    private Integer companyId;
    private String name;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String country;
    private String postCode;
    private String phone;
    /**
     * Latitude and longitude are kept as strings, so any numeric use must parse them and deal with
     * null or malformed text, such as a value with a comma as the decimal separator.
     */
    private String latitude;
    private String longitude;
    /**
     * The time-zone identifier is a plain string and is not checked against known zones here, so a
     * misspelt identifier is stored without error.
     */
    private String timeZone;
    private String locationWebLogoUrl;
    /**
     * Free-form string, and this class defines no set of allowed values for it.
     */
    private String orderConfirmationSetting;
    /**
     * These five flags are primitive booleans that default to false. Their getters use the get
     * prefix, unlike active, offline and archive, which use is. Tools that find accessors by
     * naming convention see both forms as boolean properties.
     */
    private boolean hasReviews;
    private boolean orderTracking;
    private boolean clientSendSms;
    private boolean clientSendFax;
    private boolean clientPhoneNotify;
    /**
     * active, offline and archive are independent flags, and no method here keeps them consistent
     * with one another.
     */
    private boolean active;
    private boolean offline;
    private boolean archive;
    /**
     * Every collection starts null and is replaced as a whole by its setter, so code that reads
     * one must handle null before iterating.
     */
    private Collection<Service> services;
    private Collection<DeliveryZone> deliveryZones;
    private Collection<PaymentMethod> paymentMethods;
    private Collection<Tax> taxes;
    private Collection<OrderDiscountRule> orderDiscountRules;
    private Collection<DayOpeningTime> dayOpeningTimes;
    private Collection<BusinessSubCategory> businessSubCategories;
    private Collection<CuisineType> cuisineTypes;
    private Collection<LocationMetaData> locationMetaDatas;

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getLocationWebLogoUrl() {
        return locationWebLogoUrl;
    }

    public void setLocationWebLogoUrl(String locationWebLogoUrl) {
        this.locationWebLogoUrl = locationWebLogoUrl;
    }

    public String getOrderConfirmationSetting() {
        return orderConfirmationSetting;
    }

    public void setOrderConfirmationSetting(String orderConfirmationSetting) {
        this.orderConfirmationSetting = orderConfirmationSetting;
    }

    public boolean getHasReviews() {
        return hasReviews;
    }

    public void setHasReviews(boolean hasReviews) {
        this.hasReviews = hasReviews;
    }

    public boolean getOrderTracking() {
        return orderTracking;
    }

    public void setOrderTracking(boolean orderTracking) {
        this.orderTracking = orderTracking;
    }

    public boolean getClientSendSms() {
        return clientSendSms;
    }

    public void setClientSendSms(boolean clientSendSms) {
        this.clientSendSms = clientSendSms;
    }

    public boolean getClientSendFax() {
        return clientSendFax;
    }

    public void setClientSendFax(boolean clientSendFax) {
        this.clientSendFax = clientSendFax;
    }

    public boolean getClientPhoneNotify() {
        return clientPhoneNotify;
    }

    public void setClientPhoneNotify(boolean clientPhoneNotify) {
        this.clientPhoneNotify = clientPhoneNotify;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    /**
     * Returns the stored collection itself rather than a copy, so adding or removing through the
     * result changes this branch.
     */
    public Collection<Service> getServices() {
        return services;
    }

    /**
     * Keeps the caller's reference, so later changes the caller makes to that collection also
     * appear through this branch.
     */
    public void setServices(Collection<Service> services) {
        this.services = services;
    }

    public Collection<DeliveryZone> getDeliveryZones() {
        return deliveryZones;
    }

    public void setDeliveryZones(Collection<DeliveryZone> deliveryZones) {
        this.deliveryZones = deliveryZones;
    }

    public Collection<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(Collection<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public Collection<Tax> getTaxes() {
        return taxes;
    }

    public void setTaxes(Collection<Tax> taxes) {
        this.taxes = taxes;
    }

    public Collection<OrderDiscountRule> getOrderDiscountRules() {
        return orderDiscountRules;
    }

    public void setOrderDiscountRules(Collection<OrderDiscountRule> orderDiscountRules) {
        this.orderDiscountRules = orderDiscountRules;
    }

    public Collection<DayOpeningTime> getDayOpeningTimes() {
        return dayOpeningTimes;
    }

    public void setDayOpeningTimes(Collection<DayOpeningTime> dayOpeningTimes) {
        this.dayOpeningTimes = dayOpeningTimes;
    }

    public Collection<BusinessSubCategory> getBusinessSubCategories() {
        return businessSubCategories;
    }

    public void setBusinessSubCategories(Collection<BusinessSubCategory> businessSubCategories) {
        this.businessSubCategories = businessSubCategories;
    }

    public Collection<CuisineType> getCuisineTypes() {
        return cuisineTypes;
    }

    public void setCuisineTypes(Collection<CuisineType> cuisineTypes) {
        this.cuisineTypes = cuisineTypes;
    }

    public Collection<LocationMetaData> getLocationMetaDatas() {
        return locationMetaDatas;
    }

    public void setLocationMetaDatas(Collection<LocationMetaData> locationMetaDatas) {
        this.locationMetaDatas = locationMetaDatas;
    }

    /**
     * Equality is based on id. Two branches are equal only when this one has a non-null id and the
     * other object is a Branch whose id equals it. Names, flags and collections are ignored. For
     * example, two instances with id 7 are equal, but one with id 7 and one with a null id are
     * not. While this branch's id is null, the method returns false for every argument.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof Branch) && (getId() != null) && getId().equals(((Branch) other).getId());
    }

    /**
     * When an id is present, the hash is the runtime class's hash plus the id's hash, so two
     * branches of the same class with equal ids hash alike. For an Integer id of 7 on a Branch,
     * the result is Branch.class.hashCode() + 7. Without an id, the method falls back to the
     * inherited hashCode. Assigning an id after the branch is stored in a hash-based collection
     * changes its hash, so it must be removed and added again.
     */
    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
