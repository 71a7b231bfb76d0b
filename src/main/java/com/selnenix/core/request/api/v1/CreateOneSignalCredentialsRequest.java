package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.OneSignalCredentials;

/**
 * Same single-field shape as UpdateOneSignalCredentialsRequest; holds one OneSignalCredentials,
 * null until set.
 */
public class CreateOneSignalCredentialsRequest {
	
	private OneSignalCredentials oneSignalCredentials;

	public OneSignalCredentials getOneSignalCredentials() {
		return oneSignalCredentials;
	}

	public void setOneSignalCredentials(OneSignalCredentials oneSignalCredentials) {
		this.oneSignalCredentials = oneSignalCredentials;
	}

}
