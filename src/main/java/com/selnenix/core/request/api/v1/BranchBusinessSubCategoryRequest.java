package com.selnenix.core.request.api.v1;

/**
 * Request body linking a branch and a business sub-category by id; neither id is checked here.
 */
public class BranchBusinessSubCategoryRequest {
	
	private Integer branchId;
	
	private Integer businessSubCategoryId;

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public Integer getBusinessSubCategoryId() {
		return businessSubCategoryId;
	}

	public void setBusinessSubCategoryId(Integer businessSubCategoryId) {
		this.businessSubCategoryId = businessSubCategoryId;
	}

}
