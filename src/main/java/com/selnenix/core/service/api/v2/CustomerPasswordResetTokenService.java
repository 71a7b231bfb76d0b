/*
 * Asks the backend for a password-reset token by posting an email and company id to the v2
 * reset-token endpoint, and returns the token object from the reply.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.CustomerPasswordResetToken;
import com.selnenix.core.request.api.v2.ResetPasswordDTO;
import com.selnenix.core.util.GenericRestTemplate;

public class CustomerPasswordResetTokenService extends GenericRestTemplate {

    /**
     * The email and company id are copied into the request unchecked, so null values are sent as
     * they are.
     */
    public CustomerPasswordResetToken createCustomerPasswordResetToken(String email, Integer companyId) throws Exception {
        // prepare request
        ResetPasswordDTO resetPasswordDTO = new ResetPasswordDTO();
        resetPasswordDTO.setEmail(email);

        resetPasswordDTO.setCompanyId(companyId);

        // create reset token
        return getRestTemplate().postForObject("https://api.backend.example/api/v2/customerpasswordresettokens",
                resetPasswordDTO, CustomerPasswordResetToken.class);
    }
}
