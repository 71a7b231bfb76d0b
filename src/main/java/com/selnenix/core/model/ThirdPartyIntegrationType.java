package com.selnenix.core.model;

/**
 * Categories of outside service that a ThirdPartyIntegration can connect to.
 */
public enum ThirdPartyIntegrationType {
	PAYMENTGATEWAY, PAYMENTGATEWAYVAULT, EPOS, FAX_API, SMS_API, EMAIL_MARKETING_API
}
