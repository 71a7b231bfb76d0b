/*
 * Persisted type with only the inherited id and no fields of its own.
 */
package com.selnenix.core.model;

public class ThirdPartyIntegrationParam extends Persistable {
}
