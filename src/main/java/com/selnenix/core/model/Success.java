package com.selnenix.core.model;

/**
 * Wraps a single Boolean success flag, set through the method named Successful.
 */
public class Success extends Persistable {

	private Boolean successful;
	
	public Boolean getSuccessful() {
		return successful;
	}
	
	public void Successful(Boolean successful) {
		this.successful = successful;
	}

}
