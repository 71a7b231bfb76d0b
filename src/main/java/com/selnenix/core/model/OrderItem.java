/*
 * Models one line of a customer order: a product, a quantity, optional recipient and instructions,
 * and the chosen options. Its subtotal is recomputed from the product price and option subtotals
 * on each read, not taken from the stored field. The customerOrder field is the back side of the
 * Jackson link from CustomerOrder, so it is left out when an item is written to JSON. Equality
 * compares content, not id.
 */
package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.math.BigDecimal;
import java.util.Collection;

public class OrderItem extends Persistable {
    private String orderItemId;
    private String forWho;
    private String instructions;
    private int quantity;
    private BigDecimal purchaseSubTotal;
    private Product product;
    @JsonBackReference
    private CustomerOrder customerOrder;
    private Collection<OrderItemOption> orderItemOptions;

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }        
        
    public String getForWho() {
        return forWho;
    }

    public void setForWho(String forWho) {
        this.forWho = forWho;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Needs a non-null product and option collection, or a NullPointerException is thrown.
     * Example: price 5.00, options with subtotals 1.00 and 0.50, quantity 2 gives (5.00 + 1.00 +
     * 0.50) × 2 = 13.00; an empty option list gives price × quantity, and quantity 0 gives zero.
     */
    public BigDecimal getPurchaseSubTotal() {
        //purchaseSubTotal == computedPrice         
        purchaseSubTotal = getProduct().getPrice();
        // Overwrites the field on every call, so a value passed to setPurchaseSubTotal is replaced
        // at the next read.
        for (OrderItemOption orderItemOption: getOrderItemOptions())
        {
            purchaseSubTotal = purchaseSubTotal.add(orderItemOption.getPurchaseSubTotal());
        }
        // Multiplying after the options are added charges each option once per unit ordered.
        purchaseSubTotal = purchaseSubTotal.multiply(new BigDecimal(getQuantity()));     
        return purchaseSubTotal;
    }

    /**
     * The stored value lasts only until getPurchaseSubTotal next runs.
     */
    public void setPurchaseSubTotal(BigDecimal purchaseSubTotal) {
        this.purchaseSubTotal = purchaseSubTotal;
    }
    
    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public CustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
    }

    public Collection<OrderItemOption> getOrderItemOptions() {
        return orderItemOptions;
    }

    public void setOrderItemOptions(Collection<OrderItemOption> orderItemOptions) {
        this.orderItemOptions = orderItemOptions;
    }
    
    /**
     * forWho and instructions are compared only when the other item's value is non-null, so an
     * other item with null there matches any value here; quantity and id are never compared.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OrderItem)) {
            return false;
        }
        OrderItem otherCartItem = (OrderItem) other;
        // Calls getProduct on the other item, so a null product on it throws a
        // NullPointerException.
        if (!otherCartItem.getProduct().equals(getProduct())) {
            return false;
        }
        if (otherCartItem.getForWho() != null) {
            if (!otherCartItem.getForWho().equals(getForWho())) {
                return false;
            }
        }
        if (otherCartItem.getInstructions() != null) {
            if (!otherCartItem.getInstructions().equals(getInstructions())) {
                return false;
            }
        }
        // Mutual containsAll treats the options as sets, so order and repeated entries do not
        // matter, and it relies on OrderItemOption's equals.
        return otherCartItem.getOrderItemOptions().containsAll(getOrderItemOptions()) && getOrderItemOptions().containsAll(otherCartItem.getOrderItemOptions());
    }

    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
        
}
