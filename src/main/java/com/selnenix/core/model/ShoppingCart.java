package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Serializable cart holding order items for one branch. It lets callers add, bump, drop or replace
 * items, and it totals their subtotals. Items are matched in two ways: by orderItemId string in
 * the increment, decrement and replace methods, and by OrderItem.equals in addOrderItem.
 */
public class ShoppingCart implements Serializable {

	private Collection<OrderItem> items;
	private Integer branchId;
	private BigDecimal value;

	public ShoppingCart() {
		this.items = new LinkedList<OrderItem>();
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public Collection<OrderItem> getItems() {
		return items;
	}

	public void setItems(Collection<OrderItem> items) {
		this.items = items;
	}

	@JsonIgnore
	public void decrementOrderItem(String orderItemId) {
		for (Iterator<OrderItem> iterator = items.iterator(); iterator.hasNext();) {
			OrderItem orderItem = (OrderItem) iterator.next();
			if (orderItem.getOrderItemId().equals(orderItemId)) {
				if (orderItem.getQuantity() == 1)
					items.remove(orderItem);
				else
					orderItem.setQuantity(orderItem.getQuantity() - 1);
				// Leaving the loop right after items.remove keeps the iterator from being used
				// again on the changed list, which would throw ConcurrentModificationException.
				break;
			}
		}
	}

	@JsonIgnore
	public void incrementOrderItem(String orderItemId) {
		for (Iterator<OrderItem> iterator = items.iterator(); iterator.hasNext();) {
			OrderItem orderItem = (OrderItem) iterator.next();
			if (orderItem.getOrderItemId().equals(orderItemId)) {
				orderItem.setQuantity(orderItem.getQuantity() + 1);
				break;
			}
		}
	}

	/**
	 * Builds a new list with the matching item swapped in, keeping the order and replacing every
	 * match. When no id matches, the contents are unchanged but items still becomes a fresh
	 * LinkedList.
	 */
	@JsonIgnore
	public void replaceOrderItem(OrderItem newOrderItem) {
		List list = new LinkedList();

		for (Iterator<OrderItem> iterator = items.iterator(); iterator.hasNext();) {
			OrderItem orderItem = (OrderItem) iterator.next();
			if (orderItem.getOrderItemId().equals(newOrderItem.getOrderItemId()))
				list.add(newOrderItem);
			else
				list.add(orderItem);
		}

		items = new LinkedList(list);
	}

	@JsonIgnore
	public void addOrderItem(OrderItem newOrderItem) {
		// An item equal to one already in the cart is merged by adding quantities, so adding 2 of
		// an item that already has 3 leaves one entry of 5; otherwise the new item is appended.
		boolean replaced = false;
		for (Iterator<OrderItem> iterator = items.iterator(); iterator.hasNext();) {
			OrderItem orderItem = (OrderItem) iterator.next();
			if (orderItem.equals(newOrderItem)) {
				orderItem.setQuantity(orderItem.getQuantity() + newOrderItem.getQuantity());
				replaced = true;
				break;
			}
		}
		if (!replaced)
			items.add(newOrderItem);
	}

	@JsonIgnore
	public void clear() {
		items.clear();
	}

	/**
	 * Counts entries, not quantities: one item with quantity 5 counts as 1. JsonIgnore keeps this
	 * out of the serialized JSON.
	 */
	@JsonIgnore
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Recomputes the total on each call by summing every item's subtotal from zero, so an empty
	 * cart gives 0. It has no JsonIgnore, so value does appear in serialized output.
	 */
	public BigDecimal getValue() {
		this.value = BigDecimal.ZERO;
		for (Iterator<OrderItem> iterator = items.iterator(); iterator.hasNext();) {
			OrderItem orderItem = (OrderItem) iterator.next();
			this.value = this.value.add(orderItem.getPurchaseSubTotal());
		}
		return this.value;
	}
}
