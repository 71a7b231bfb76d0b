/*
 * Persisted type with only the inherited id and no fields of its own.
 */
package com.selnenix.core.model;

public class ZipCode2 extends Persistable {
}
