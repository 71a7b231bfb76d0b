package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.CompanyLocale;

/**
 * Wrapper holding one CompanyLocale; the field stays null until set.
 */
public class CreateCompanyLocaleRequest {
	
	private CompanyLocale companyLocale;

	public CompanyLocale getCompanyLocale() {
		return companyLocale;
	}

	public void setCompanyLocale(CompanyLocale companyLocale) {
		this.companyLocale = companyLocale;
	}

}
