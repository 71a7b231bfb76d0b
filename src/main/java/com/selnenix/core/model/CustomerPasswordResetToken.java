/*
 * Persistable type that declares no members beyond those it inherits.
 */
package com.selnenix.core.model;

public class CustomerPasswordResetToken extends Persistable {
}
