package com.zallador.apigateway.runtime.provider.service.odata;

import com.zallador.apigateway.api.model.odata.ActionImport;
import com.zallador.apigateway.api.model.odata.EntitySet;
import com.zallador.apigateway.api.model.odata.EntityType;
import com.zallador.apigateway.api.model.odata.FunctionImport;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.runtime.provider.service.soap.PGService;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.rest.RestMessageContext;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Evaluates the incoming REST request resource path against the ODataAPI and
 * returns the corresponding EntityType. Further, it checks if the whole path is
 * valid and stores the resolved resource path in the RestMessageContext.
 * 
 *
 */
public class ODataResourceResolver {
	/**
	 * One URL path segment split into its name and the text inside its first pair of parentheses.
	 */
	private static class PathParamElement {
		private String pathElement;
		private String pathParameter;

		/**
		 * Constructor of PathParamElement: Splits path element and parameter
		 * part of one pathElement
		 * 
		 * @param pathWithParameter
		 */
		public PathParamElement(String pathWithParameter) {
			this.pathElement = pathWithParameter;
			// For example "Orders(1)" gives element "Orders" and parameter "1". "Orders()" gives
			// parameter "" rather than null, and "F(a(b))" gives "a(b".
			this.pathParameter = StringUtils.substringBetween(pathWithParameter, "(", ")");

			if (pathParameter != null) {
				// When there are no parentheses, the parameter stays null and the element is the
				// whole segment.
				this.pathElement = pathWithParameter.substring(0, pathWithParameter.indexOf('('));
			}
		}

		public String getPathElement() {
			return pathElement;
		}

		public String getPathParameter() {
			return pathParameter;
		}

		@Override
		public String toString() {
			return "PathParamElement: " + this.pathElement + " / " + this.pathParameter;
		}
	}

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGService.class,
			ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	protected static final PGLogger logger = LOG_RES.logger();
	private static final String CLNAME = ODataResourceResolver.class.getSimpleName();
	// reserved keywords as Entity or Property Name

	/**
	 * Special handling is done for Requests containing $ref,$count or $value
	 * keyword. - $ref : Use its association/ navigation property - $count : The
	 * associated collection's Entity Type - $value: Property name
	 */
	private static final Set<String> extendedRequestPathSet = new HashSet<String>(Arrays.asList("$ref", "$count", "$value"));

	private ODataAPI oDataAPI;
	private List<PathParamElement> pathParamElementList = new ArrayList<PathParamElement>();
	private RestMessageContext context;

	public ODataResourceResolver(ODataAPI oDataAPI, RestMessageContext context) {
		this.oDataAPI = oDataAPI;
		this.context = context;
	}

	/**
	 * Validates an incoming resource path and returns the corresponding
	 * EntityType.
	 * 
	 * @param resourcePath
	 *            Represents the incoming requested resource path
	 * @return EntityType found for the requested resourcePath or null
	 */
	public EntityType validateResourcePath(final String resourcePath) {

		// Replaced on every call; validatePathElement reads the segments from this field, not from
		// its arguments.
		pathParamElementList = getDecodedPathArrayList(resourcePath);
		trace("validateResourcePath: " + resourcePath);
		if (pathParamElementList.isEmpty()) {
			return null;
		}
		// Segment 0 picks the root; later segments are walked by validatePathElement.
		trace("validateResourcePath: first elem: " + pathParamElementList.get(0));
		String firstPathElement = pathParamElementList.get(0).getPathElement();
		String firstPathParam = pathParamElementList.get(0).getPathParameter();

		// search entity sets
		if (oDataAPI.getEntitySets() != null) {
			// Lookup order is entity sets, singletons, function imports, action imports, then the
			// batch map. The first match ends the search, even when its later segments fail.
			String entityId = getEntityId(firstPathElement, firstPathParam);
			if (entityId != null) {
				return validatePathElement(oDataAPI.getEntityTypes().get(entityId), entityId);

			}
		}
		// search singletons
		if (oDataAPI.getSingletons() != null) {
			for (Map.Entry<String, EntitySet> entity : oDataAPI.getSingletons().entrySet()) {
				String key = entity.getKey();
				EntitySet value = entity.getValue();
				key = removeParameterFromKey(key, value);

				if (key.equals(firstPathElement)) {
					// A singleton only matches a segment that has no key in parentheses.
					if (firstPathParam == null) {
						return validatePathElement(oDataAPI.getEntityTypes().get(value.getEntityType()),
								value.getEntityType());
					}
				}
			}
		}
		// search functionImports
		if (oDataAPI.getFunctionImports() != null) {
			for (Map.Entry<String, FunctionImport> entity : oDataAPI.getFunctionImports().entrySet()) {
				String key = entity.getKey();
				FunctionImport value = entity.getValue();

				if (key.equals(firstPathElement)) {
					// A function import resolves through its function name, which is also the ID
					// passed on.
					EntityType entityType = oDataAPI.getFunctions().get(value.getFunction());
					return validatePathElement(entityType, value.getFunction());
				}
			}
		}
		// search actionImport
		if (oDataAPI.getActionImports() != null) {
			for (Map.Entry<String, ActionImport> entity : oDataAPI.getActionImports().entrySet()) {
				String key = entity.getKey();
				ActionImport value = entity.getValue();

				if (key.equals(firstPathElement)) {
					EntityType entityType = oDataAPI.getActions().get(value.getAction());
					return validatePathElement(entityType, value.getAction());
				}
			}
		}
		// search batchMap
		if (oDataAPI.getBatchMap() != null) {
			for (Map.Entry<String, EntityType> entity : oDataAPI.getBatchMap().entrySet()) {
				String key = entity.getKey();
				if (key.equals(firstPathElement)) {
					EntityType value = entity.getValue();
					return validatePathElement(value, key);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the entityId from the entitySets found for pathElement with the
	 * pathParams.
	 * 
	 * @param firstPathElement
	 * @param firstPathParam
	 * @return ID of the corresponding EntityType or null
	 */
	private String getEntityId(String firstPathElement, String firstPathParam) {

		trace("getEntity with:" + firstPathElement + " / " + firstPathParam);
		if (oDataAPI.getEntitySets() == null) {
			return null;
		}
		for (Map.Entry<String, EntitySet> entity : oDataAPI.getEntitySets().entrySet()) {
			String key = entity.getKey();
			EntitySet value = entity.getValue();
			key = removeParameterFromKey(key, value);
			trace("getEntity: next key: " + key + ", value: " + value);
			// Matches only when both sides agree on parameters: "Orders(1)" needs an entity set
			// that declares parameters, while plain "Orders" needs one that declares none.
			if (key.equals(firstPathElement) //
					&& (((firstPathParam == null) && (value.getParameters() == null)) //
							|| ((firstPathParam != null) && (value.getParameters() != null)))) {
				return value.getEntityType();
			}
		}
		return null;
	}

	/**
	 * Returns the URL decoded path elements
	 * 
	 * @param resourcePath
	 * @return Array of PathParamElements
	 */
	private List<PathParamElement> getDecodedPathArrayList(String resourcePath) {
		// split drops trailing empty strings, so "Orders/" gives one segment, while a leading "/"
		// gives an empty first segment.
		String[] pathSegs = resourcePath.split("/");
		List<PathParamElement> pathParamArrayList = new ArrayList<PathParamElement>();
		List<String> pathArrayList = new ArrayList<String>(Arrays.asList(pathSegs));

		for (String arrayPath : pathArrayList) {
			try {
				// URLDecoder also turns '+' into a space. A segment that fails to decode makes
				// the whole path invalid, so an empty list is returned.
				pathParamArrayList.add(new PathParamElement(URLDecoder.decode(arrayPath, "UTF-8")));
			} catch (Exception e) {
				return new ArrayList<PathParamElement>();
			}
		}
		return pathParamArrayList;
	}

	/**
	 * Returns the Actions available under ODataAPI.
	 * 
	 * @param pathElement
	 * @return EntityType corresponding for pathElement or null if not found.
	 */
	private EntityType getActionEntityType(String pathElement) {
		if (oDataAPI.getActions() != null) {
			return oDataAPI.getActions().get(pathElement);
		}
		return null;
	}

	/**
	 * Returns the Functions available under ODataAPI.
	 * 
	 * @param pathElement
	 * @return EntityType corresponding for pathElement or null if not found.
	 */
	private EntityType getFunctionEntityType(String pathElement) {
		if (oDataAPI.getFunctions() != null) {
			return oDataAPI.getFunctions().get(pathElement);
		}
		return null;
	}

	/**
	 * Returns the corresponding EntityType of the resourcePath for the
	 * ODataAPI. It handles nested path's. This is done by
	 * 
	 * - determining if the last path element is a function or an action or a
	 * property 0 else:
	 * 
	 * - find navigation
	 * 
	 * - if so the found EntityType is used for the next getNavigationElement -
	 * else: analyze if it is an entity and find the corresponding EntityType
	 * 
	 * - if it was the last pathElement (= now EntityType is found) return
	 * EntityType to indicate valid resourcePath
	 * 
	 * This is done as long as there are path elements to proceed and no invalid
	 * resource path or navigation is found.
	 * 
	 * Additionally, the context.resourcePath is modified to update the Request
	 * URI.
	 * 
	 * @param entityType
	 * @param entityTypeStr
	 * @return EntityType or null
	 */
	private EntityType validatePathElement(EntityType entityType, String entityTypeStr) {
		trace("validatePathElement: " + entityTypeStr + ", entityType: " + entityType);

		// Starts at 1 because segment 0 was already resolved by the caller.
		int pathDepth = 1;

		while (pathParamElementList.size() > pathDepth) {
			PathParamElement pathParamEl = pathParamElementList.get(pathDepth++);
			trace("validatePathElement: next PathParam: " + pathParamEl);
			String nextPathElement = pathParamEl.getPathElement();
			EntityType lastEntityType = entityType;
			String lastEntityTypeStr = entityTypeStr;

			// first check if it is a navigation property (incl. $ref)
			entityTypeStr = getNextNavigationElement(entityType, nextPathElement, pathParamEl.getPathParameter());
			if (entityTypeStr != null) {
				// The type looked up here becomes the context for the next segment.
				entityType = oDataAPI.getEntityTypes().get(entityTypeStr);
				continue;
			}

			// then for function, action or other entities
			EntityType actionEntityType = getActionEntityType(nextPathElement);
			EntityType functionEntityType = getFunctionEntityType(nextPathElement);

			trace("validatePathElement: actionEntityType: " + actionEntityType + ", functionEntityType: "
					+ functionEntityType);

			if (actionEntityType != null) {// action found

				// The context resource path becomes the action name, and segments after it are not
				// checked.
				this.context.setResourcePath(nextPathElement);
				return actionEntityType;
			} else if (functionEntityType != null) {// funtion found

				this.context.setResourcePath(nextPathElement);
				return functionEntityType;
			} else if ((lastEntityType.getProperties() != null) //
					&& (lastEntityType.getProperties().containsKey(nextPathElement))) {// no
																						// function/
																						// action,
																						// but
																						// a
																						// property
																						// found

				// (e.g. property found - only allowed for $value)
				this.context.setResourcePath(lastEntityTypeStr);
				return lastEntityType;
			} else if (extendedRequestPathSet.contains(nextPathElement)) {

				// no function/ action, but for $ref, $count or $value
				this.context.setResourcePath(lastEntityTypeStr);
				return lastEntityType;
			}

			// check if it is an entity set
			entityTypeStr = getEntityId(pathParamEl.getPathElement(), pathParamEl.getPathParameter());
			// A segment that matches nothing makes the whole path invalid.
			if (entityTypeStr == null) {
				return null;
			}
			
			entityType = oDataAPI.getEntityTypes().get(entityTypeStr);

			// pathElement has no function or action or other entities (e.g.
			// entitysets)
			trace("validatePathElement: intermediate path element with entity: " + entityType);
		}

		// Reached only after every segment resolved as a navigation or an entity set; the resource
		// path becomes the ID of the last type.
		if (pathParamElementList.size() == pathDepth) {
			this.context.setResourcePath(entityTypeStr);
		}
		return entityType;
	}

	/**
	 * Determines next Navigation based on current EntityType and depending
	 * pathParam
	 * 
	 * @param entityType
	 * @param pathElement
	 * @param pathParam
	 * @return ID of Next Entity Type or null
	 */
	private String getNextNavigationElement(EntityType entityType, String pathElement, String pathParam) {

		trace("getNextNavigationElement: pathElemParam: " + pathElement + " / " + pathParam + " - EntityType: "
				+ entityType);
		String entityTypeStr = null;
		if ((entityType != null) && (entityType.getNavigationProperties() != null)) {
			for (Map.Entry<String, EntitySet> navProp : entityType.getNavigationProperties().entrySet()) {
				trace("getNextNavigationElement: next navprop" + navProp.getKey() + ", value: " + navProp.getValue());
				// Parameterised navigation keys look like "Items({id})"; only the part before "({"
				// is compared with the segment.
				int endIdx = navProp.getKey().indexOf("({");
				String key = navProp.getKey();
				if (endIdx > 0) {
					key = navProp.getKey().substring(0, navProp.getKey().indexOf("({"));
				}

				if (key.equals(pathElement)) {
					// As with entity sets, a parameterised key needs a segment with parentheses,
					// and a plain key needs one without. The first matching key wins.
					if (((endIdx == -1) && (pathParam == null)) || ((endIdx != -1) && (pathParam != null))) {
						entityTypeStr = navProp.getValue().getEntityType();
						break;
					}
				}
			}
		}

		trace("getNextNavigationElement: return with: " + entityTypeStr);
		return entityTypeStr;
	}

	private String removeParameterFromKey(String key, EntitySet value) {
		if (value.getParameters() != null) {
			Map<String, List<String>> param = value.getParameters();
			Iterator<String> it = param.keySet().iterator();
			String paramVal;
			while (it.hasNext()) {
				paramVal = it.next();
				// For example "Sales({year})" with a declared parameter "year" becomes "Sales".
				if (key.contains(paramVal) && key.contains("({")) {
					key = key.substring(0, key.indexOf("({"));
				}
			}

		}
		return key;
	}

	private void trace(String txt) {
		logger.traceString(CLNAME + ": " + txt);
	}
}
