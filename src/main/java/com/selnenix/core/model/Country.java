/*
 * Persistable type with no members beyond those it inherits.
 */
package com.selnenix.core.model;

public class Country extends Persistable {
}
