/*
 * Gets a TransactionSequence by posting the literal body {} to the v2 transaction sequence
 * endpoint and reading the reply.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.TransactionSequence;
import com.selnenix.core.util.GenericRestTemplate;

public class TransactionSequenceService extends GenericRestTemplate {

    public TransactionSequence getTransactionSequence() {
        return getRestTemplate().postForObject("https://api.shopfront.example/api/v2/transactionsequences", "{}", TransactionSequence.class);
    }
}
