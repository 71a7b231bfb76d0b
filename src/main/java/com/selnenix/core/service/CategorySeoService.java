package com.selnenix.core.service;

import org.springframework.web.client.RestTemplate;

/**
 * Has no behaviour of its own; it only declares a RestTemplate field.
 */
public class CategorySeoService {

    private RestTemplate restTemplate;

}
