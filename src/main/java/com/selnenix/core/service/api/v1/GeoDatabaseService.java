/*
 * Fetches geographic records (countries, cities, areas, zip codes and a second zip-code resource)
 * from one remote HTTP API through a shared RestTemplate. Each kind has a pair of methods. One
 * appends a numeric ID to the resource path and deserializes a single object. The other builds the
 * collection URL from caller-supplied query parameters, deserializes the response body into an
 * array and returns it wrapped as a list. The zipcodes2 list call reads plain strings rather than
 * model objects, and setRestTemplate must run before any lookup because every method dereferences
 * that field.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Country;
import com.selnenix.core.model.ZipCode;
import com.selnenix.core.model.ZipCode2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class GeoDatabaseService {

	/**
	 * Every lookup shares this field; it stays null until setRestTemplate is called, so any call
	 * made before that fails with a NullPointerException.
	 */
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * find country by id
	 */
	public Country findCountryByID(Integer countryID) {
		// The ID is concatenated as text, so countryID 7 gives .../countries/7 and a null ID gives
		// .../countries/null.
		String findCountryByIDURL = "https://live.mealhub.example/api/v1/countries/"
				+ countryID;
		Country country = restTemplate.getForObject(findCountryByIDURL,
				Country.class);
		return country;
	}

	/**
	 * find countries
	 */
	public Collection<Country> findCountries(
			MultiValueMap<String, String> multiValueMap) {

		// Each map entry becomes a query parameter repeated once per value, so {name:[a,b]} gives
		// ?name=a&name=b, and an empty map sends the bare collection URL.
		UriComponents uriComponents = UriComponentsBuilder
				.fromHttpUrl(
						"https://live.mealhub.example/api/v1/countries")
				.queryParams(multiValueMap).build();
		Country[] countries = restTemplate.getForObject(
				uriComponents.toUri(), Country[].class);
		// Arrays.asList returns a fixed-size view backed by the array, so callers cannot add or
		// remove elements.
		return Arrays.asList(countries);
	}

	/**
	 * find city by id
	 */
	public City findCityByID(Integer cityID) {
		String findCityByIDURL = "https://live.mealhub.example/api/v1/cities/"
				+ cityID;
		City city = restTemplate.getForObject(findCityByIDURL, City.class);
		return city;
	}

	/**
	 * find cities
	 */
	public Collection<City> findCities(MultiValueMap<String, String> multiValueMap) {
		UriComponents uriComponents = UriComponentsBuilder
				.fromHttpUrl("https://live.mealhub.example/api/v1/cities")
				.queryParams(multiValueMap).build();
		City[] cities = restTemplate.getForObject(uriComponents.toUri(),
				City[].class);
		return Arrays.asList(cities);
	}

	/**
	 * find area by id
	 */
	public Area findAreaByID(Integer areaID) {
		String findAreaByIDURL = "https://live.mealhub.example/api/v1/areas/"
				+ areaID;
		Area area = restTemplate.getForObject(findAreaByIDURL, Area.class);
		return area;
	}

	/**
	 * find areas
	 */
	public Collection<Area> findAreas(MultiValueMap<String, String> multiValueMap) {
		UriComponents uriComponents = UriComponentsBuilder
				.fromHttpUrl("https://live.mealhub.example/api/v1/areas")
				.queryParams(multiValueMap).build();
		Area[] areas = restTemplate.getForObject(uriComponents.toUri(),
				Area[].class);
		return Arrays.asList(areas);
	}

	/**
	 * find zipcode by id
	 */
	public ZipCode findZipCodeByID(Integer zipcodeID) {
		String findZipCodeByIDURL = "https://live.mealhub.example/api/v1/zipcodes/"
				+ zipcodeID;
		ZipCode zipCode = restTemplate.getForObject(findZipCodeByIDURL,
				ZipCode.class);
		return zipCode;
	}

	/**
	 * find zipcodes
	 */
	public Collection<ZipCode> findZipCodes(MultiValueMap<String, String> multiValueMap) {
		UriComponents uriComponents = UriComponentsBuilder
				.fromHttpUrl("https://live.mealhub.example/api/v1/zipcodes")
				.queryParams(multiValueMap).build();
		ZipCode[] zipCodes = restTemplate.getForObject(
				uriComponents.toUri(), ZipCode[].class);
		return Arrays.asList(zipCodes);
	}

	/**
	 * find zipcode2 by id
	 */
	public ZipCode2 findZipCode2ByID(Integer zipcode2ID) {
		String findZipCode2ByIDURL = "https://live.mealhub.example/api/v1/zipcodes2/"
				+ zipcode2ID;
		ZipCode2 zipCode2 = restTemplate.getForObject(findZipCode2ByIDURL,
				ZipCode2.class);
		return zipCode2;
	}

	/**
	 * find zipcodes2
	 */
	public List<String> findZipCodes2(MultiValueMap<String, String> multiValueMap) {

		UriComponents uriComponents= UriComponentsBuilder
				.fromHttpUrl("https://live.mealhub.example/api/v1/zipcodes2")
				.queryParams(multiValueMap).build();

		// Unlike the other list lookups, this one reads the body as an array of strings instead of
		// model objects.
		String[] result = restTemplate.getForObject(uriComponents.toUri(), String[].class);
		List<String> zipCodes = Arrays.asList(result);
		return zipCodes;
	}

}
