/*
 * Looks up products through the v2 products endpoint, either a single product by ID or a list
 * filtered by branch, menu, category, paging and a name prefix. The list methods put each filter
 * that is given into an ordered query map and build the URI. They then pass it through
 * CommonUtil.getDecodeUrl and return the Product array reply as a fixed-size list. findProducts
 * and findProductsSearch call the same URL and differ in which filters they accept.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Product;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class ProductService extends GenericRestTemplate {

    public Product findProductByProductId(Integer productId) {
        // The ID is joined straight into the path, so a null productId gives the path
        // products/null. Fixed query values exclude option groups and ask only for active,
        // unarchived products.
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/products/"+productId+"?excludeFields=optionoptiongroups&active=1&archive=0");
        return getRestTemplate().getForObject(stringBuilder.toString(),Product.class);
    }

    public Collection<Product> findProducts(boolean noCache,Integer offset,Integer limit,Integer branchID,Integer menuID,Integer categoryID,String excludeFields,Integer active,Integer archive,String startsWith) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/products");

        MultiValueMap multiValueMap = new LinkedMultiValueMap();
        // noCache is a primitive, so it is always sent, as either true or false.
        multiValueMap.add("noCache",String.valueOf(noCache));
        if(offset != null){
            multiValueMap.add("offset",String.valueOf(offset));
        }

        if(limit!=null){
            multiValueMap.add("limit",String.valueOf(limit));
        }

        if(branchID!=null){
            multiValueMap.add("branchID",String.valueOf(branchID));
        }

        if(menuID!=null){
            multiValueMap.add("menuID",String.valueOf(menuID));
        }

        if(categoryID != null){
            multiValueMap.add("categoryID",String.valueOf(categoryID));
        }

        // excludeFields is checked with hasText, so blank text is skipped. startsWith below is
        // sent whenever it is non-null, even when it is empty.
        if(StringUtils.hasText(excludeFields)){
            multiValueMap.add("excludeFields",excludeFields);
        }

        if(active != null){
            multiValueMap.add("active","1");
        }

        if(archive != null){
            multiValueMap.add("archive",String.valueOf(archive));
        }

        if(startsWith != null){
            multiValueMap.add("startsWith",String.valueOf(startsWith));
        }

        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString()).queryParams(multiValueMap).build();
        CommonUtil.getDecodeUrl(uriComponents.toUri());
        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Product[].class));
    }

    /**
     * Uses the same endpoint as findProducts but has no noCache, category, excludeFields or
     * archive filters, so with every argument null the request carries no query string at all.
     */
    public Collection<Product> findProductsSearch(Integer offset, Integer limit, Integer branchID, Integer menuID, Integer active,String startsWith) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/products");
        MultiValueMap multiValueMap = new LinkedMultiValueMap();
        if(offset != null){
            multiValueMap.add("offset",String.valueOf(offset));
        }
        if(limit!=null){
            multiValueMap.add("limit",String.valueOf(limit));
        }
        if(branchID!=null){
            multiValueMap.add("branchID",String.valueOf(branchID));
        }
        if(menuID!=null){
            multiValueMap.add("menuID",String.valueOf(menuID));
        }

        if(active != null){
            multiValueMap.add("active",String.valueOf(active));
        }
        if(startsWith!=null){
            multiValueMap.add("startsWith",startsWith);
        }
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString()).queryParams(multiValueMap).build();
        CommonUtil.getDecodeUrl(uriComponents.toUri());
        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Product[].class));
    }
}
