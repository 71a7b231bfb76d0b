/*
 * Abstract serializable base that gives each persisted model an Integer id, which is null until
 * setId is called.
 */
package com.selnenix.core.model;

import java.io.Serializable;

public abstract class Persistable implements Serializable {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
