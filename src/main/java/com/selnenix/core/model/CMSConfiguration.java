/*
 * Persistable type with no members of its own beyond those it inherits.
 */
package com.selnenix.core.model;

public class CMSConfiguration extends Persistable {
}
