/*
 * Wraps a collection of ExternalAccount objects under a single data property, with no logic of its
 * own.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class ExternalAccountCollection {
    private Collection<ExternalAccount> data;

    public Collection<ExternalAccount> getData() {
        return data;
    }

    public void setData(Collection<ExternalAccount> data) {
        this.data = data;
    }
}
