/*
 * Describes a payment processor setup for a company: an identifier name, a processor name and a
 * collection of key/value parameters. Equality and hashing use the persisted id only, as in the
 * other model classes.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class PaymentMethodIntegration extends Persistable {
	private String identifierName;
	private String processorName;
	private Integer companyId;
	/**
	 * Parameter entries of this integration; each PaymentMethodIntegrationParam carries a
	 * paymentMethodIntegrationId field that refers back to an integration.
	 */
	private Collection<PaymentMethodIntegrationParam> paymentMethodIntegrationParams;
	
	
	public String getIdentifierName() {
		return identifierName;
	}

	public void setIdentifierName(String identifierName) {
		this.identifierName = identifierName;
	}
	
	public String getProcessorName() {
		return processorName;
	}

	public void setProcessorName(String processorName) {
		this.processorName = processorName;
	}
	
	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}
	
	public Collection<PaymentMethodIntegrationParam> getPaymentMethodIntegrationParams() {
		return paymentMethodIntegrationParams;
	}

	public void setPaymentMethodIntegrationParams(Collection<PaymentMethodIntegrationParam> paymentMethodIntegrationParams) {
		this.paymentMethodIntegrationParams = paymentMethodIntegrationParams;
	}

	@Override
	public boolean equals(Object obj) {
		// An instance with a null id never compares equal, so unsaved integrations are all treated
		// as distinct.
		if (obj instanceof PaymentMethodIntegration == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		PaymentMethodIntegration other = (PaymentMethodIntegration) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}
}
