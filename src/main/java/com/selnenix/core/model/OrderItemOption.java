/*
 * Holds one option chosen for an order item: the Option, how many, the option group and parent
 * option it belongs under, and the owning order item's id. The subtotal is computed from the
 * option's price each time it is read. Equality compares content rather than the persisted id.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class OrderItemOption extends Persistable {
	private int quantity;
	private BigDecimal purchaseSubTotal;
	private Option option;
	private OptionGroup parentOptionGroup;
	private Option parentOption;
	private Integer orderItemId;

	public OrderItemOption() {
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * Recomputes the subtotal on every call as option price times quantity and writes it back into
	 * the field, so a value given to setPurchaseSubTotal is replaced on the next read. For
	 * example, a price of 1.50 with quantity 3 gives 4.50. The option must be set first.
	 */
	public BigDecimal getPurchaseSubTotal() {
		purchaseSubTotal = option.getPrice();
		purchaseSubTotal = purchaseSubTotal.multiply(new BigDecimal(getQuantity()));
		return this.purchaseSubTotal;
	}

	public void setPurchaseSubTotal(BigDecimal purchaseSubTotal) {
		this.purchaseSubTotal = purchaseSubTotal;
	}

	public Option getOption() {
		return option;
	}

	public void setOption(Option option) {
		this.option = option;
	}

	public OptionGroup getParentOptionGroup() {
		return parentOptionGroup;
	}

	public void setParentOptionGroup(OptionGroup parentOptionGroup) {
		this.parentOptionGroup = parentOptionGroup;
	}

	public Option getParentOption() {
		return parentOption;
	}

	public void setParentOption(Option parentOption) {
		this.parentOption = parentOption;
	}

	public Integer getOrderItemId() {
		return orderItemId;
	}

	public void setOrderItemId(Integer orderItemId) {
		this.orderItemId = orderItemId;
	}
	
    /**
     * Two entries match when option, parent option group and quantity all match; parent option and
     * order item id are not compared. Option and parent group must be non-null on this instance,
     * because their equals is called on them directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OrderItemOption == false)
            return false;
        OrderItemOption other = (OrderItemOption) obj;
        if (!getOption().equals(other.getOption())) 
        	return false;
        if (!getParentOptionGroup().equals(other.getParentOptionGroup()))
        	return false;
        if (getQuantity() != other.getQuantity())
        	return false;
        return true;
    }

}
