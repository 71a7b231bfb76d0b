/*
 * Persistable type that declares no fields or methods of its own.
 */
package com.selnenix.core.model;

public class CompanyTemplate extends Persistable {
}
