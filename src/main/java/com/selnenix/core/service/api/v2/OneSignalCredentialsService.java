/*
 * Posts a OneSignal credentials object to the v2 endpoint and returns the object the server sends
 * back.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.OneSignalCredentials;
import com.selnenix.core.util.GenericRestTemplate;

public class OneSignalCredentialsService extends GenericRestTemplate {

    public OneSignalCredentials createOneSignalCredentials(OneSignalCredentials onesignalCredentials) {
        return  getRestTemplate().postForObject("https://api.backend.example/api/v2/onesignalcredentials", onesignalCredentials,
                OneSignalCredentials.class);

    }
}
