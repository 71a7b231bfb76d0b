package com.selnenix.core.service;

import org.springframework.web.client.RestTemplate;

/**
 * Holds a RestTemplate supplied through the setter; it declares nothing else.
 */
public class EmailSenderService {

    private RestTemplate restTemplate;

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

}
