/*
 * Persistable customer record. It holds personal and contact strings, password and salt strings,
 * registration details, locale strings, optional company and branch ids, three opt-in flags, and
 * collections of addresses and push-notification credentials. Every field is read and written
 * directly with no validation or conversion, so whatever a caller stores, including null, is
 * exactly what later reads return. The two collections are held and returned by reference.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Customer extends Persistable {
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    /**
     * Stored exactly as passed. This class applies no hashing and does not combine it with the
     * salt, so the value read back is the value set.
     */
    private String password;
    /**
     * Kept beside the password as an independent string, and nothing here generates or applies it.
     */
    private String salt;
    /**
     * Stored as text with no format check, so any string is accepted as given.
     */
    private String ipAddress;
    /**
     * Kept as text rather than a date type, so comparing or sorting dates requires parsing the
     * string first, in whatever format it was written.
     */
    private String registrationDate;
    private String customerType;
    private String country;
    private String language;
    /**
     * These boxed ids are null when the customer has no company or branch set, and they are ids
     * rather than objects.
     */
    private Integer companyId;
    private Integer branchId;
    /**
     * The opt-in flags are primitive and default to false, so a new customer counts as opted out
     * until a setter is called. Their getters use the get prefix rather than is.
     */
    private boolean promotionEmail;
    private boolean promotionSms;
    private boolean receivePushNotification;
    /**
     * Both collections are null until set, so code reading them must check for null before
     * iterating.
     */
    private Collection<Address> addresses;
    private Collection<OneSignalCredentials> oneSignalCredentials;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public boolean getPromotionEmail() {
        return promotionEmail;
    }

    public void setPromotionEmail(boolean promotionEmail) {
        this.promotionEmail = promotionEmail;
    }

    public boolean getPromotionSms() {
        return promotionSms;
    }

    public void setPromotionSms(boolean promotionSms) {
        this.promotionSms = promotionSms;
    }

    public boolean getReceivePushNotification() {
        return receivePushNotification;
    }

    public void setReceivePushNotification(boolean receivePushNotification) {
        this.receivePushNotification = receivePushNotification;
    }

    /**
     * Returns the held collection itself, so adding or removing addresses through it changes this
     * customer.
     */
    public Collection<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(Collection<Address> addresses) {
        this.addresses = addresses;
    }

    /**
     * Each OneSignalCredentials element also carries its own customer id, and nothing here checks
     * that it matches this customer's id.
     */
    public Collection<OneSignalCredentials> getOneSignalCredentials() {
        return oneSignalCredentials;
    }

    public void setOneSignalCredentials(Collection<OneSignalCredentials> oneSignalCredentials) {
        this.oneSignalCredentials = oneSignalCredentials;
    }
}
