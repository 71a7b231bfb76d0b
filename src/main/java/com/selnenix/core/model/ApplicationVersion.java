/*
 * Persistable pair of a version identifier string and a force-update flag. The flag is a primitive
 * boolean, so it reads false until it is set.
 */
package com.selnenix.core.model;

public class ApplicationVersion extends Persistable {
    private String versionId;
    private boolean forceUpdate;

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
