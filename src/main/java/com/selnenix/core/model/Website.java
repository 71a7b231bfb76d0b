/*
 * Describes a site's scheme, standard and mobile URLs and folder paths, and its owning Company,
 * with equality keyed on the inherited id. The two static root URLs are derived from the folder
 * paths on each read rather than kept from their setters.
 */
package com.selnenix.core.model;

public class Website extends Persistable {
    
    private String scheme;
    private String standardWebsiteURL;
    private String mobileWebsiteURL;
    private String standardFolderPath;
    private String mobileFolderPath;
    private String rootStaticUrl;
    private String rootStaticMobileUrl;
    private Company company;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getStandardWebsiteURL() {
        return standardWebsiteURL;
    }

    public void setStandardWebsiteURL(String standardWebsiteURL) {
        this.standardWebsiteURL = standardWebsiteURL;
    }

    public String getMobileWebsiteURL() {
        return mobileWebsiteURL;
    }

    public void setMobileWebsiteURL(String mobileWebsiteURL) {
        this.mobileWebsiteURL = mobileWebsiteURL;
    }

    public String getStandardFolderPath() {
        return standardFolderPath;
    }

    public void setStandardFolderPath(String standardFolderPath) {
        this.standardFolderPath = standardFolderPath;
    }
    
    public String getMobileFolderPath() {
        return mobileFolderPath;
    }
    
    public void setMobileFolderPath(String mobileFolderPath) {
        this.mobileFolderPath = mobileFolderPath;
    }
    
    public String getRootStaticUrl() {
        // Rebuilt from the standard folder path on every call, overwriting any value from
        // setRootStaticUrl; for example a path of "/shop" yields "/static/shop".
        rootStaticUrl = "/static" + getStandardFolderPath();
        return rootStaticUrl;
    }
    
    /**
     * A value stored here lasts only until the next getRootStaticUrl call replaces it.
     */
    public void setRootStaticUrl(String rootStaticUrl) {
        this.rootStaticUrl = rootStaticUrl;
    }
    
    public String getRootStaticMobileUrl() {
        // Same rule as the standard root: a mobile folder of "/m" yields "/static/m", replacing
        // any value set earlier.
        rootStaticMobileUrl = "/static" + getMobileFolderPath();
        return rootStaticMobileUrl;
    }
    
    public void setRootStaticMobileUrl(String rootStaticMobileUrl) {
        this.rootStaticMobileUrl = rootStaticMobileUrl;
    }
    
    public Company getCompany() {
        return company;
    }
    
    public void setCompany(Company company) {
        this.company = company;
    }

    @Override
    public boolean equals(Object other){
        // Equal only for another Website whose id matches this one's non-null id.
        return (other instanceof Website) && (getId() != null)
                && getId().equals(((Website) other).getId());
    }

    @Override
    public int hashCode(){
        return (getId() != null)
                ? (getClass().hashCode() + getId().hashCode())
                : super.hashCode();
    }
}
