/*
 * Fetches a single option by id, always adding active=1 and excluding allergies, ingredients,
 * nutritions and dietaries.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Option;
import com.selnenix.core.util.GenericRestTemplate;

public class OptionService extends GenericRestTemplate {
    public Option findOptionByID(Integer cartItemOptionID) {
      // The argument is concatenated unencoded into the path, so a null id becomes the segment
      // "null".
      String url = "https://api.backend.example/api/v2/options/" + cartItemOptionID +
              "?active=" +
              1 +
              "&excludeFields=" +
              "allergies,ingredients,nutritions,dietaries";

        return getRestTemplate().getForObject(url, Option.class);
    }

}
