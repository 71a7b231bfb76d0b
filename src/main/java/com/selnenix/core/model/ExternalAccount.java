package com.selnenix.core.model;

/**
 * Persistable type that declares nothing beyond its inherited members.
 */
public class ExternalAccount extends Persistable {
}
