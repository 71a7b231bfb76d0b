/*
 * Provides create, read, update and delete calls for Service records against the remote services
 * endpoint, all through one injected RestTemplate. Lookup by ID and deletion put the ID in the
 * path. The list call builds optional paging, branch, order-type and time-zone query parameters.
 * Creation and update each wrap the Service in a request object and send it by POST or PUT to the
 * collection URL, returning the Service deserialized from the reply. setRestTemplate has to run
 * before any of these calls.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Service;
import com.selnenix.core.request.api.v1.CreateServiceRequest;
import com.selnenix.core.request.api.v1.UpdateServiceRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class ServiceService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * find service by id
	 */
	public Service findServiceByID(Integer serviceID) {
		String findServiceByID = "https://live.mealhub.example/api/v1/services/"
				+ serviceID;
		Service service = restTemplate.getForObject(findServiceByID,
				Service.class);
		return service;
	}

	/**
	 * find services
	 * 
	 * @throws Exception
	 */
	public Collection<Service> findServices(Integer offset, Integer limit,
			Integer branchID, String orderType, String timeZone) throws Exception {

		String url = "https://live.mealhub.example/api/v1/services";
		UriComponents uriComponents;
		StringBuilder stringBuilder = new StringBuilder(url);

		// Only non-null arguments become parameters, kept in this order, so offset 20, limit 10
		// and timeZone "UTC" give ?offset=20&limit=10&timeZone=UTC.
		MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap();

		if (offset != null) {
			multiValueMap.add("offset", String.valueOf(offset));
		}
		if (limit != null) {
			multiValueMap.add("limit", String.valueOf(limit));
		}
		if (branchID != null) {
			multiValueMap.add("branchID", String.valueOf(branchID));
		}
		if (orderType != null) {
			multiValueMap.add("orderType", orderType);
		}
		if (timeZone != null) {
			multiValueMap.add("timeZone", timeZone);
		}
		uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString())
				.queryParams(multiValueMap).build();

		Service[] services = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()),
				Service[].class);

		return Arrays.asList(services);
	}

	/**
	 * create service by param
	 */
	public Service createService(Service service) {
		CreateServiceRequest createServiceRequest = new CreateServiceRequest();
		createServiceRequest.setService(service);
		String url = "https://live.mealhub.example/api/v1/services";
		Service responseValue = restTemplate.postForObject(url,
				createServiceRequest, Service.class);
		return responseValue;
	}

	/**
	 * update service by param
	 */
	public Service updateService(Service service) {
		String url = "https://live.mealhub.example/api/v1/services";
		UpdateServiceRequest updateServiceRequest = new UpdateServiceRequest();
		updateServiceRequest.setService(service);

		HttpEntity<UpdateServiceRequest> requestUpdate = new HttpEntity<UpdateServiceRequest>(
				updateServiceRequest);

		// RestTemplate.put returns nothing, so exchange with HttpMethod.PUT is used to read the
		// updated Service from the response body.
		ResponseEntity<Service> responseValue = restTemplate.exchange(url,
				HttpMethod.PUT, requestUpdate, Service.class);

		return responseValue.getBody();
	}

	/**
	 * delete service by id
	 */
	public void deleteServiceByID(Integer serviceID) {
		// A null serviceID puts the text null into the path, giving .../services/null.
		String url = "https://live.mealhub.example/api/v1/services/" + serviceID;
		// Nothing is returned; with RestTemplate's default error handler, an error status from the
		// server is raised as an exception instead.
		restTemplate.delete(url);
	}

}
