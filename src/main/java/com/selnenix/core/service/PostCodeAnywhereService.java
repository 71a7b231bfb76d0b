package com.selnenix.core.service;

import com.selnenix.core.util.GenericRestTemplate;

/**
 * Adds nothing to GenericRestTemplate; all behaviour comes from the parent.
 */
public class PostCodeAnywhereService extends GenericRestTemplate {

}
