/*
 * Carries one Review and returns the same object that was passed to setReview.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Review;

public class UpdateReviewRequest {

	private Review review;

	public Review getReview() {
		return review;
	}

	public void setReview(Review review) {
		this.review = review;
	}
}
