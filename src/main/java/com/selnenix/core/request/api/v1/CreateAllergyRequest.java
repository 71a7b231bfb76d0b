package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Allergy;

/**
 * Wrapper holding one Allergy; the field stays null until set.
 */
public class CreateAllergyRequest {
	
	private Allergy allergy;

	public Allergy getAllergy() {
		return allergy;
	}

	public void setAllergy(Allergy allergy) {
		this.allergy = allergy;
	}

}
