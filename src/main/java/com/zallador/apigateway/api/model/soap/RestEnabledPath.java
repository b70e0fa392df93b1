/*
 * Holds a resource path used only by SOAP services that are REST enabled, adding a name, an invoke
 * path and tags to the inherited path. getParametersList turns the inherited parameters into
 * mapped parameters for one location. Each parameter is first made into a map: a map is copied and
 * any other object is converted with Jackson. Keys starting with "x-" are moved into a
 * vendorExtensions entry, and an "xpath" sub-map is converted to an Xpath. Then only parameters
 * whose own "in" matches the requested location become typed path, query or header parameters,
 * each carrying its Xpath.
 */
package com.zallador.apigateway.api.model.soap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rest.HeaderParameter;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.PathParameter;
import com.zallador.apigateway.api.model.rest.QueryParameter;
import com.zallador.apigateway.api.model.rest.maping.MappedHeaderParameter;
import com.zallador.apigateway.api.model.rest.maping.MappedParameters;
import com.zallador.apigateway.api.model.rest.maping.MappedPathParameter;
import com.zallador.apigateway.api.model.rest.maping.MappedQueryParameter;
import com.zallador.apigateway.api.model.rest.maping.Xpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Hold information for a resource path which is exclusively used for REST enabled SOAP services.
 */
public class RestEnabledPath extends Path {

	private static final long serialVersionUID = -4706690873766390285L;

	private static final String PATH = "path";
	private static final String QUERY = "query";
	private static final String HEADER = "header";

	private String name;
	private String invokePath;
	private List<String> tags;


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the invokePath
	 */
	public String getInvokePath() {
		return invokePath;
	}

	/**
	 * @param invokePath the invokePath to set
	 */
	public void setInvokePath(String invokePath) {
		this.invokePath = invokePath;
	}

	@Override
	public List<String> getTags() {
		return tags;
	}

	@Override
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	/**
	 * Returns an empty list when there are no parameters, or when in is not "path", "query" or
	 * "header". For example, with in = "query" and parameters in path and query, only one
	 * MappedQueryParameter is returned.
	 */
	public List<MappedParameters> getParametersList(String in) {

		List<Parameter> params = this.getParameters();
		List<MappedParameters> destParams = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();

		if (params == null) {
			return destParams;
		}

		// Every parameter
		for (Object parameter : params) {

			// Map, name and its values
			Map<String, Object> map = null;

			if (parameter instanceof Map) {

				// Copying the map keeps the removal of "x-" keys below from changing the caller's
				// parameter map.
				map = new HashMap<>((Map<String, Object>) parameter);
			} else {
				// An OpenAPI V3 parameter, or any other, is first converted to a map
				map = mapper.convertValue(parameter, Map.class);
			}

			// Move the "x-" entries into the vendor extensions
			Map<String, Object> vendorExtensions = new HashMap<>();
			if (map != null && !map.isEmpty()) {

				// Looping over a copy of the keys lets entries be removed without a
				// ConcurrentModificationException.
				for (String key : new ArrayList<>(map.keySet())) {

					if (key.startsWith("x-")) {

						Object value = map.remove(key);
						vendorExtensions.put(key, value);
					}
				}
			}

			// The entry is stored even when it is empty, so each converted map has a
			// vendorExtensions key.
			map.put("vendorExtensions", vendorExtensions);
			// Convert object to custom object
			Map object = (Map) map.get("xpath");

			Xpath xpath = null;
			if(object != null) {
				xpath = mapper.convertValue(object, Xpath.class);
			}

			String name = (String)map.get("in");

			// With this off, map keys that have no matching property in the target class are
			// ignored instead of making the conversion fail.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// Both the requested location and the parameter's own "in" value must be equal to the
			// same constant.
			if (PATH.equals(in) && PATH.equals(name)) {

				PathParameter param = mapper.convertValue(map, PathParameter.class);
				MappedPathParameter pathParameter = new MappedPathParameter(param);
				pathParameter.setXpath(xpath);
				destParams.add(pathParameter);

			} else if (QUERY.equals(in) && QUERY.equals(name)) {

				QueryParameter param = mapper.convertValue(map, QueryParameter.class);
				MappedQueryParameter queryParam = new MappedQueryParameter(param);
				queryParam.setXpath(xpath);
				destParams.add(queryParam);

			} else if (HEADER.equals(in) && HEADER.equals(name)) {

				HeaderParameter param = mapper.convertValue(map, HeaderParameter.class);
				MappedHeaderParameter headerParameter = new MappedHeaderParameter(param);
				headerParameter.setXpath(xpath);
				destParams.add(headerParameter);
			}
		}
		return destParams;
	}

}
