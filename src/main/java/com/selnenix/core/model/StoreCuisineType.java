package com.selnenix.core.model;

/**
 * Assigns one cuisine type to a branch. Equality and hashing use the persisted id only, so two
 * assignments of the same cuisine to the same branch with different ids are distinct.
 */
public class StoreCuisineType extends Persistable {
	private Integer branchId;
	private CuisineType cuisineType;
	
	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}
	
	public CuisineType getCuisineType() {
		return cuisineType;
	}
	
	public void setCuisineType(CuisineType cuisineType) {
		this.cuisineType = cuisineType;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StoreCuisineType == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		StoreCuisineType other = (StoreCuisineType) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}
}
