/*
 * Stores a company's on/off switches for driver tips, one-time-password phone verification and
 * guest checkout, plus the id of the company it belongs to. Equality and hashing follow the
 * inherited id.
 */
package com.selnenix.core.model;

public class CompanySetting extends Persistable
{
    /**
     * Primitive flags, so each reads false until set and can never be null.
     */
    private boolean enableDriverTip;
    private boolean enableOTPPhoneVerification;
    private boolean enableGuestCheckout;
    /**
     * Boxed, so null until set; Company points to this object through its companySetting field,
     * and nothing here keeps the two ids in step.
     */
    private Integer companyId;


    public boolean isEnableDriverTip() {
        return enableDriverTip;
    }

    public void setEnableDriverTip(boolean enableDriverTip) {
        this.enableDriverTip = enableDriverTip;
    }

    public boolean isEnableOTPPhoneVerification() {
        return enableOTPPhoneVerification;
    }

    public void setEnableOTPPhoneVerification(boolean enableOTPPhoneVerification) {
        this.enableOTPPhoneVerification = enableOTPPhoneVerification;
    }

    public boolean isEnableGuestCheckout() {
        return enableGuestCheckout;
    }

    public void setEnableGuestCheckout(boolean enableGuestCheckout) {
        this.enableGuestCheckout = enableGuestCheckout;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof CompanySetting && getId() != null && getId().equals(((CompanySetting)other).getId());
    }

    // Same business semantics as equals: two CompanySetting objects are equal if they have the same id.
    @Override
    public int hashCode()
    {
        return (getId() != null) ? (this.getClass().hashCode() + getId().hashCode()) : (super.hashCode());
    }


}
