/*
 * Declares a class holding only a private RestTemplate field, without methods.
 */
package com.selnenix.core.service.api.v1;

import org.springframework.web.client.RestTemplate;

public class TransactionSequenceService {
	private RestTemplate restTemplate;
	

}
