/*
 * Asks the remote API whether a branch is serving right now. It POSTs the branch ID, order type,
 * minutes-before-close margin and time-zone ID as one request object and returns the Boolean from
 * the reply. The RestTemplate must be injected through setRestTemplate first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.dto.IsBranchServingNowDTO;

import org.springframework.web.client.RestTemplate;

public class OpeningTimeService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	/**
	 * is branch serving now
	 * @throws Exception
	 */
	public Boolean isBranchServingNow(Integer branchId,String orderType,Integer minsBeforeClose,String timeZoneId) throws Exception{
		String url = "https://live.mealhub.example/api/v1/openingtimes/serving-now";
		IsBranchServingNowDTO isBranchServingNowDTO = new IsBranchServingNowDTO();
		isBranchServingNowDTO.setBranchId(branchId);
    isBranchServingNowDTO.setOrderType(orderType);
    isBranchServingNowDTO.setMinsBeforeClose(minsBeforeClose);
    isBranchServingNowDTO.setTimeZoneId(timeZoneId);
		Boolean response=restTemplate.postForObject(url,isBranchServingNowDTO,Boolean.class);
		return response;
  }
}
