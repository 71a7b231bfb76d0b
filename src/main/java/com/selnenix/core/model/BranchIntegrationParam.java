package com.selnenix.core.model;

/**
 * Declares no fields or methods beyond those of Persistable.
 */
public class BranchIntegrationParam extends Persistable {
}
