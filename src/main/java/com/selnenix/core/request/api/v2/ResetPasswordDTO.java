/*
 * Mutable pair of email and company id, both null until set; the email is not trimmed or
 * validated.
 */
package com.selnenix.core.request.api.v2;

public class ResetPasswordDTO {
    private String email;
    private Integer companyId;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }
}
