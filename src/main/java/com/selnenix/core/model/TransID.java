/*
 * Holds a transaction date as text alongside the inherited id, which alone drives equality and
 * hashing.
 */
package com.selnenix.core.model;

public class TransID extends Persistable {

    private String transDate;

    public String getTransDate() {
        return transDate;
    }
    
    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    @Override
    public boolean equals(Object other){
        // Equal only when this id is non-null and matches the other TransID's id.
        return (other instanceof TransID) && (getId() != null)
                && getId().equals(((TransID) other).getId());
    }

    @Override
    public int hashCode(){
        return (getId() != null)
                ? (getClass().hashCode() + getId().hashCode())
                : super.hashCode();
    }
}
