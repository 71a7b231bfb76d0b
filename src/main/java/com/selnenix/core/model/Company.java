/*
 * Holds one company's data as a plain persistable record. It covers names and type, registered
 * address, data controller contact, registration numbers and plan, and mobile app links. It also
 * keeps flags such as active, archive and offline, and references to the company's related
 * collections and settings. Every accessor just reads or writes one field, with no checks,
 * defaults or copying, so nulls and empty strings pass through unchanged and collection setters
 * keep the caller's own object. Equality comes from the id inherited from Persistable, so a
 * company can only be compared once it has an id.
 */
package com.selnenix.core.model;

import com.selnenix.core.rule.AddressFieldRule;

import java.util.Collection;
import java.util.List;

/**
 * Reference fields left unset stay null, including every collection, so callers must check for
 * null before iterating any of them.
 */
public class Company extends Persistable {

    private String name;
    private String companyType;
    /**
     * Kept as free text; no setter in this class limits which values are accepted, so any string
     * or null is stored as given.
     */
    private String deliveryZoneType;

    /**
     * Additional information
     */
    private String registeredCountry;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String postalCode;
    /**
     * A Country object held separately from the registeredCountry string; nothing in this class
     * keeps the two consistent when either one changes.
     */
    private Country country;
    private String dataControllerFirstName;
    private String dataControllerLastName;
    private String dataControllerPhone;
    private String dataControllerEmail;
    private String corporateNumber;
    private String taxNumber;
    private String packagePlan;
    /**
     * Registration and expiry dates are plain strings, so no format is checked on the way in and
     * any date comparison must parse them first.
     */
    private String registrationDate;
    private String expiryDate;
    private boolean signedDPA;
    private String tradingName;

    private String locationWebLogoUrl;
    /**
     * Boxed Integer, so it is null when no value has been set; a caller that unboxes it straight
     * into an int will throw a NullPointerException in that case.
     */
    private Integer maxLocation;
    /**
     * A single locale kept apart from the companyLocales collection; no code here requires it to
     * be one of that collection's members or updates one when the other changes.
     */
    private CompanyLocale companyLocale;
    private String salesCompanyName;
    private String salesCompanyWebsite;

    private String primaryWebHost;
    private String description;

    private Collection<Website> websites;
    private Collection<LanguageLocale> languageLocales;
    private Collection<CompanyTemplate> companyTemplates;
    /**
     * The only List among the related collections, so these rules keep an order that the fields
     * declared as plain Collection do not promise.
     */
    private List<AddressFieldRule> addressFieldRules;
    private Collection<CompanyIntegration> companyIntegrations;
    private Collection<DeliveryZoneSetting> deliveryZoneSettings;
    private Collection<CompanyLocale> companyLocales;
    private Collection<WorkFlowSetting> workFlowSettings;
    private Collection<CMSSetting> cmsSettings;
    private Collection<BusinessCategory> businessCategories;

    private Collection<PaymentMethodIntegration> paymentMethodIntegrations;



    /**
     * Primitive flags like these cannot be null and read false on a new object until a setter
     * changes them.
     */
    private boolean active;
    private boolean archive;

    //user control
    private boolean clientSendPushNotification;

    //Mobile application set up
    private String iOSAppURL;
    private String androidAppURL;
    /**
     * Stored independently of offlineMessage; the class does not require a message when offline is
     * true, nor clear it when offline is set back to false.
     */
    private boolean offline;
    private String offlineMessage;

    /**
     * A single settings object; its own companyId field is never compared with this company's id
     * anywhere in this class.
     */
    private CompanySetting companySetting;


    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of a company property.
     * @param name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getLocationWebLogoUrl()
    {
        return locationWebLogoUrl;
    }

    public void setLocationWebLogoUrl(String locationWebLogoUrl)
    {
        this.locationWebLogoUrl = locationWebLogoUrl;
    }

    public String getCompanyType()
    {
        return companyType;
    }

    public void setCompanyType(String companyType)
    {
        this.companyType = companyType;
    }

    public String getDeliveryZoneType() {
        return deliveryZoneType;
    }

    public void setDeliveryZoneType(String deliveryZoneType) {
        this.deliveryZoneType = deliveryZoneType;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isArchive()
    {
        return archive;
    }

    public void setArchive(boolean archive)
    {
        this.archive = archive;
    }

    public boolean isClientSendPushNotification()
    {
        return clientSendPushNotification;
    }

    public void setClientSendPushNotification(boolean clientSendPushNotification)
    {
        this.clientSendPushNotification = clientSendPushNotification;
    }

    public String getiOSAppURL()
    {
        return iOSAppURL;
    }

    public void setiOSAppURL(String iOSAppURL)
    {
        this.iOSAppURL = iOSAppURL;
    }

    public String getAndroidAppURL()
    {
        return androidAppURL;
    }

    public void setAndroidAppURL(String androidAppURL)
    {
        this.androidAppURL = androidAppURL;
    }

    public String getSalesCompanyName() {
        return salesCompanyName;
    }

    public void setSalesCompanyName(String salesCompanyName) {
        this.salesCompanyName = salesCompanyName;
    }

    public String getSalesCompanyWebsite() {
        return salesCompanyWebsite;
    }

    public void setSalesCompanyWebsite(String salesCompanyWebsite) {
        this.salesCompanyWebsite = salesCompanyWebsite;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getTradingName() {
        return tradingName;
    }

    public void setTradingName(String tradingName) {
        this.tradingName = tradingName;
    }

    public String getRegisteredCountry() {
        return registeredCountry;
    }

    public void setRegisteredCountry(String registeredCountry) {
        this.registeredCountry = registeredCountry;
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

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getDataControllerFirstName() {
        return dataControllerFirstName;
    }

    public void setDataControllerFirstName(String dataControllerFirstName) {
        this.dataControllerFirstName = dataControllerFirstName;
    }

    public String getDataControllerLastName() {
        return dataControllerLastName;
    }

    public void setDataControllerLastName(String dataControllerLastName) {
        this.dataControllerLastName = dataControllerLastName;
    }

    public String getDataControllerPhone() {
        return dataControllerPhone;
    }

    public void setDataControllerPhone(String dataControllerPhone) {
        this.dataControllerPhone = dataControllerPhone;
    }

    public String getDataControllerEmail() {
        return dataControllerEmail;
    }

    public void setDataControllerEmail(String dataControllerEmail) {
        this.dataControllerEmail = dataControllerEmail;
    }

    public String getCorporateNumber() {
        return corporateNumber;
    }

    public void setCorporateNumber(String corporateNumber) {
        this.corporateNumber = corporateNumber;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getPackagePlan() {
        return packagePlan;
    }

    public void setPackagePlan(String packagePlan) {
        this.packagePlan = packagePlan;
    }

    public boolean isSignedDPA() {
        return signedDPA;
    }

    public void setSignedDPA(boolean signedDPA) {
        this.signedDPA = signedDPA;
    }

    /**
     * Returns null when setMaxLocation has never been called or was last called with null.
     */
    public Integer getMaxLocation() {
        return maxLocation;
    }

    public String getPrimaryWebHost() {
        return primaryWebHost;
    }

    public void setPrimaryWebHost(String primaryWebHost) {
        this.primaryWebHost = primaryWebHost;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String getOfflineMessage() {
        return offlineMessage;
    }

    public void setOfflineMessage(String offlineMessage) {
        this.offlineMessage = offlineMessage;
    }

    /**
     * Accepts null as well as any number, including zero or negatives, with no range check.
     */
    public void setMaxLocation(Integer maxLocation) {
        this.maxLocation = maxLocation;
    }

    public Collection<PaymentMethodIntegration> getPaymentMethodIntegrations() {
        return paymentMethodIntegrations;
    }

    /**
     * Stores the caller's collection itself rather than a copy, so later changes made through
     * either reference are seen by both; each collection setter below works the same way.
     */
    public void setPaymentMethodIntegrations(Collection<PaymentMethodIntegration> paymentMethodIntegrations) {
        this.paymentMethodIntegrations = paymentMethodIntegrations;
    }

    public Collection<CompanyLocale> getCompanyLocales() {
        return companyLocales;
    }

    public void setCompanyLocales(Collection<CompanyLocale> companyLocales) {
        this.companyLocales = companyLocales;
    }

    public Collection<LanguageLocale> getLanguageLocales()
    {
        return languageLocales;
    }

    public void setLanguageLocales(Collection<LanguageLocale> languageLocales)
    {
        this.languageLocales = languageLocales;
    }

    public Collection<Website> getWebsites() {
        return websites;
    }

    public void setWebsites(Collection<Website> websites) {
        this.websites = websites;
    }

    public Collection<CompanyTemplate> getCompanyTemplates() {
        return companyTemplates;
    }

    public void setCompanyTemplates(Collection<CompanyTemplate> companyTemplates) {
        this.companyTemplates = companyTemplates;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes rules changes this
     * company's list directly.
     */
    public List<AddressFieldRule> getAddressFieldRules() {
        return addressFieldRules;
    }

    public void setAddressFieldRules(List<AddressFieldRule> addressFieldRules) {
        this.addressFieldRules = addressFieldRules;
    }

    public Collection<CompanyIntegration> getCompanyIntegrations() {
        return companyIntegrations;
    }

    public void setCompanyIntegrations(Collection<CompanyIntegration> companyIntegrations) {
        this.companyIntegrations = companyIntegrations;
    }

    public Collection<BusinessCategory> getBusinessCategories() {
        return businessCategories;
    }

    public void setBusinessCategories(Collection<BusinessCategory> businessCategories) {
        this.businessCategories = businessCategories;
    }

    public Collection<DeliveryZoneSetting> getDeliveryZoneSettings() {
        return deliveryZoneSettings;
    }

    public void setDeliveryZoneSettings(Collection<DeliveryZoneSetting> deliveryZoneSettings) {
        this.deliveryZoneSettings = deliveryZoneSettings;
    }

    public Collection<WorkFlowSetting> getWorkFlowSettings() {
        return workFlowSettings;
    }

    public void setWorkFlowSettings(Collection<WorkFlowSetting> workFlowSetting) {
        this.workFlowSettings = workFlowSetting;
    }

    public Country getCountry()
    {
        return country;
    }

    public void setCountry(Country country)
    {
        this.country = country;
    }

    public CompanyLocale getCompanyLocale()
    {
        return companyLocale;
    }

    public void setCompanyLocale(CompanyLocale companyLocale)
    {
        this.companyLocale = companyLocale;
    }

    public Collection<CMSSetting> getCmsSettings() {
        return cmsSettings;
    }

    public void setCmsSettings(Collection<CMSSetting> cmsSettings) {
        this.cmsSettings = cmsSettings;
    }

    public CompanySetting getCompanySetting() {
        return companySetting;
    }

    public void setCompanySetting(CompanySetting companySetting) {
        this.companySetting = companySetting;
    }

    // Two Company objects are equal if they have the same id.
    @Override
    public boolean equals(Object other)
    {
        // The instanceof test also rejects null, so equals(null) is false, and when this company's
        // id is null the result is false for every argument. Ids are compared with their own
        // equals, so two separate objects carrying the same id value count as equal.
        return other instanceof Company && getId() != null && getId().equals(((Company)other).getId());
    }

    // Same business semantics as equals: two Company objects are equal if they have the same id.
    @Override
    public int hashCode()
    {
        // Adds the class hash to the id hash, so any two Company objects with the same id get the
        // same value; with no id it falls back to the inherited hashCode. The value changes when
        // the id is first assigned, so a company added to a hash-based set or map before it has an
        // id may not be found there afterwards.
        return (getId() != null) ? (this.getClass().hashCode() + getId().hashCode()) : (super.hashCode());
    }

}
