package com.selnenix.core.model;

import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Links a product to an option group under a group key, with an active flag and an archive flag.
 * The ApiModelProperty annotations on the getters supply the field descriptions that Swagger shows
 * in the API docs. Equality and hashing use the persisted id only, so two links between the same
 * product and group with different ids are not equal.
 */
public class ProductOptionGroup extends Persistable {
	private String groupKey;
	private Integer productId;
	private Integer optionGroupId;
	/**
	 * active and archive are independent flags; nothing here stops an archived link from still
	 * being marked active.
	 */
	private boolean active;
	private boolean archive;

	@ApiModelProperty(value = "group key value")
	public String getGroupKey() {
		return this.groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	@ApiModelProperty(value = "product id")
	public Integer getProductId() {
		return this.productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	@ApiModelProperty(value = "option group id")
	public Integer getOptionGroupId() {
		return this.optionGroupId;
	}

	public void setOptionGroupId(Integer optionGroupId) {
		this.optionGroupId = optionGroupId;
	}

	@ApiModelProperty(value = "is product option group active? provide true or false")
	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@ApiModelProperty(value = "is product option deleted? provide true or false")
	public boolean isArchive() {
		return this.archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProductOptionGroup == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		ProductOptionGroup other = (ProductOptionGroup) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}
}
