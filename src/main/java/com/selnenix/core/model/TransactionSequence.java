/*
 * Carries one sequence identifier string, left null until set, since the constructor takes no
 * arguments and assigns nothing.
 */
package com.selnenix.core.model;

public class TransactionSequence {

    private String sequenceID;

    public TransactionSequence() {
    }

    public String getSequenceID() {
        return sequenceID;
    }

    public void setSequenceID(String sequenceID) {
        this.sequenceID = sequenceID;
    }
    
}
