/*
 * Counts, lists, inserts and updates reviews through the v2 reviews endpoints, using the inherited
 * rest template. The count and list methods add optional branch and company filters to the query
 * string. insert posts the review unchanged and reads a Review back. update wraps the review in an
 * UpdateReviewRequest and sends it with a PUT. Unlike the list services in the other files, these
 * URIs are used directly, without CommonUtil.getDecodeUrl.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Review;
import com.selnenix.core.request.api.v1.UpdateReviewRequest;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class ReviewService extends GenericRestTemplate {

    public Integer countReviews(Integer branchID) {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/reviews/count");
        MultiValueMap multiValueMap = new LinkedMultiValueMap();
        if(branchID!=null){
            multiValueMap.add("branchID",String.valueOf(branchID));
        }
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString()).queryParams(multiValueMap).build();
        return getRestTemplate().getForObject(uriComponents.toUri(), Integer.class);
    }

    public Collection<Review> findReviews(Integer offset, Integer limit, Integer companyID, Integer branchID) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/reviews");
        MultiValueMap multiValueMap = new LinkedMultiValueMap();
        // offset and limit are always added, unlike the optional filters. String.valueOf turns a
        // null Integer into "null", so a missing value is sent as the text null.
        multiValueMap.add("offset",String.valueOf(offset));
        multiValueMap.add("limit", String.valueOf(limit));
        if(companyID != null){
            multiValueMap.add("companyID",String.valueOf(companyID));
        }
        if(branchID!=null){
            multiValueMap.add("branchID",String.valueOf(branchID));
        }
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString()).queryParams(multiValueMap).build();
        return Arrays.asList(getRestTemplate().getForObject(uriComponents.toUri(), Review[].class));
    }

    public Review insert(Review review) {
        return getRestTemplate().postForObject("https://api.shopfront.example/api/v2/reviews", review, Review.class);
    }

    public void update(Review review) {
        UpdateReviewRequest updateReviewRequest = new UpdateReviewRequest();
        updateReviewRequest.setReview(review);
        // RestTemplate.put returns nothing, so any reply body is dropped and the caller does not
        // get an updated review back.
        getRestTemplate().put("https://api.shopfront.example/api/v2/reviews",updateReviewRequest,Review.class);
    }
}
