package com.selnenix.core.service;

/**
 * Declares no fields or methods, so it adds nothing beyond Object.
 */
public class OrderDiscountService {

}
