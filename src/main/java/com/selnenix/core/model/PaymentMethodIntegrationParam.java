/*
 * One key/value setting belonging to a PaymentMethodIntegration, referenced through
 * paymentMethodIntegrationId. Equality and hashing go by the persisted id, so two params with the
 * same key and value but different ids are not equal.
 */
package com.selnenix.core.model;

public class PaymentMethodIntegrationParam extends Persistable {
	private String key;
	private String value;
	private Integer paymentMethodIntegrationId;
	
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}


	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getPaymentMethodIntegrationId() {
		return paymentMethodIntegrationId;
	}

	public void setPaymentMethodIntegrationId(Integer paymentMethodIntegrationId) {
		this.paymentMethodIntegrationId = paymentMethodIntegrationId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PaymentMethodIntegrationParam == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		PaymentMethodIntegrationParam other = (PaymentMethodIntegrationParam) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}
}
