/*
 * Declares an empty public class with no fields or methods.
 */
package com.selnenix.core.service.api.v1;

public class BusinessCategoryService {
}
