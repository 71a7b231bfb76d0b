/*
 * Same shape as CreateServiceRequest, holding a single Service by reference.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Service;

public class UpdateServiceRequest {

	private Service service;

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}
}
