/*
 * Holds the runtime state of one REST API: RestResources keyed by defined resource path, each
 * holding RestMethods by method type, plus a lazily created resource tree. On each request,
 * validateResource matches the incoming path against the API definition's paths, trying an exact
 * match first and then path-parameter templates. It stores the chosen defined path on the
 * RestMessageContext and then checks the operation. The in, out and fault sequence getters and the
 * scope getter later read that stored path and the HTTP method property to find the RestMethod
 * whose policies apply.
 */
package com.zallador.apigateway.runtime.provider.service.rest;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.runtime.provider.service.AbstractService;
import com.zallador.apigateway.runtime.provider.service.Protocols;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.dispatch.RestResourceTree;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.ApiUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.EncodingUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * Rest service implementation
 */

public class RestService extends AbstractService {

	/**
	 * Context property holding a Boolean; when true, checkResourceExists lets the request path
	 * carry extra segments beyond the defined path. A null value counts as false.
	 */
	public static final String STR_IS_CALLBACK_REQUEST = "isCallbackRequest";

	/**
	 * Token marking the method type inside a callback resource path.
	 */
	public static final String STR_METHOD_TYPE_TOKEN = "__MethodType__";
	/**
	 * Transport added through getTransports() when none is configured, so endpoints are built for
	 * at least one transport.
	 */
	private static final String HTTP = "http";

	private Map<String, Mediator> mediatorMap = new HashMap<>();

	private static final String EMPTY_STRING = "";

	private static final String STR_SLASH = "/";

	/**
	 * How a defined segment relates to a request segment: no usable template, a template with a
	 * literal prefix or suffix that matched, or a segment that is wholly a template.
	 */
	private enum PathParamStatus {
		NOT_MATCHED, PARTIAL_MATCHED, FULLY_MATCHED
	};

	/**
	 * Keyed by defined resource path such as "/orders/{id}", as registered by RestServiceFactory;
	 * the invoke lookups use the path stored on the message context as the key.
	 */
	private Map<String, RestResource> restResources;
	private RestResourceTree resourceTree;
	/**
	 * Greedy, so in a segment like "a{x}b{y}" the span runs from the first '{' to the last '}' and
	 * is treated as a single template.
	 */
	private static final Pattern pathParamPattern = Pattern.compile("\\{.+\\}");

	public RestService(String apiID, GatewayAPI gatewayAPI) {
		super(ServiceType.REST, apiID, gatewayAPI);
		restResources = new HashMap<String, RestResource>();
	}

	protected RestService(ServiceType serviceType, String name, GatewayAPI gatewayAPI) {
		super(serviceType, name, gatewayAPI);
		restResources = new HashMap<String, RestResource>();
	}

	/**
	 * Builds endpoint strings per transport: "jms" maps to a fixed AMQP address, and every other
	 * transport is resolved through Protocols and determineEndpoint.
	 */
	public String[] getGatewayEndpoints() throws Exception {
		ArrayList<String> endpoint = new ArrayList<String>();
		if (getTransports().isEmpty()) {
			getTransports().add(HTTP);
		}
		// Only the last transport failure is kept, and it is rethrown only when no endpoint was
		// produced, so one working transport hides failures of the others.
		Exception e = null;
		for (String transports : getTransports()) {

			if ("jms".equals(transports)) {
				endpoint.add("amqp:///");
				continue;
			}

			Protocols protocol = Protocols.getEnum(transports);
			try {
				String[] endPoints = protocol.getEndpoints(ServiceType.REST);
				for (String ep : endPoints) {
					endpoint.add(determineEndpoint(ep));
				}
			} catch (Exception e1) {
				e = e1;
			}
		}

		if (endpoint.isEmpty()) {
			if( e!=null ){
				throw e;
			}
		}		


		// Sorting gives an order that does not depend on transport iteration order.
		Collections.sort(endpoint);

		return CollectionUtils.getAsStringArray(endpoint);
	}

	/**
	 * Return the RestResource, containing all customized RestMethod
	 */
	public RestResource getRestResourceForPath(String path) {
		// Exact key lookup only; a request path that matched a template must be passed as the
		// defined template path, else null.
		return restResources.get(path);
	}

	public RestResourceTree getResourceTree() {
		// Created on first access; RestServiceFactory fills it through this getter.
		if (resourceTree == null) {
			resourceTree = new RestResourceTree();
		}
		return resourceTree;
	}

	/**
	 * @param resourceTree
	 *            the resourceTree to set
	 */
	public void setResourceTree(RestResourceTree resourceTree) {
		this.resourceTree = resourceTree;
	}

	public IEndpointHandler getEndPointHandler() {
		return (IEndpointHandler) ConfigProvider.getInstance().getBeanProvider().getBean("pgHttpEndpointHandler");
	}

	@Override
	public String getApiNameForDeployment() {
		// When the API is flagged to use its resource path as its name, the base path from
		// ApiUtils replaces the default deployment name.
		if (getGatewayAPI().isTakeResourcePathAsName()) {
			return ApiUtils.getBasePathFromAPI(getGatewayAPI());
		}

		return super.getApiNameForDeployment();
	}

	public String getApiGroupName() {
		// A null group name becomes an empty string.
		return getGatewayAPI().getApiGroupName() != null ? getGatewayAPI().getApiGroupName() : EMPTY_STRING;
	}

	public PolicyScope getDefaultPolicyScope() {
		return null;
	}

	public Map<String, RestResource> getRestResources() {
		return restResources;
	}

	public Map<String, Mediator> getMediatorMap() {
		return mediatorMap;
	}

	public void setMediatorMap(Map<String, Mediator> mediatorMap) {
		this.mediatorMap = mediatorMap;
	}

	public void setRestResources(Map<String, RestResource> restResources) {
		this.restResources = restResources;
	}

	public void addRestResource(String key, RestResource resource) {
		restResources.put(key, resource);
	}

	public IPolicySequence getInsequenceForCurrentInvoke(MessageContext ctx) {

		// With the "PGService" parameter set, the service-level sequence applies to every
		// resource; otherwise the matched RestMethod's sequence is used, or null if none matched.
		if (getParameter("PGService") != null) {
			return getTargetInLineInSequence();
		}

		
		RestMethod restMethod = getRestMethodFromCurrentInvoke(ctx);
		
		if (restMethod != null) {
			return restMethod.getTargetInLineInSequence();
		}
		return null; // Ideally this shouldn't occur
	}

	public IPolicySequence getOutsequenceForCurrentInvoke(MessageContext ctx) {
		if (getParameter("PGService") != null) {
			return getTargetInLineOutSequence();
		}
		
		// The method recorded before a transformation takes precedence, so the response runs the
		// policies of the method that was originally invoked; the current method is the fallback.
		RestMethod restMethodFromCurrentInvoke = getRestMethodBeforeTransformation(ctx);
		if(restMethodFromCurrentInvoke == null){
			restMethodFromCurrentInvoke = getRestMethodFromCurrentInvoke(ctx);
		}
		// With no matched method on a CORS preflight, the first out sequence on the resource that
		// contains a policy named "cors" (any case) is returned; which method is first depends on
		// map iteration order.
		if (restMethodFromCurrentInvoke == null) {
			RestMessageContext restMessageContext = (RestMessageContext) ctx;
			if(restMessageContext.isPreflightRequest()){
				String resourcePath = restMessageContext.getResourcePath();
				RestResource restResource = getRestResources().get(resourcePath);
				if (restResource == null || restResource.getMethods() == null) {
					return null;
				}
				Collection<RestMethod> methods = restResource.getMethods().values();
				for (RestMethod method : methods) {
					IPolicySequence targetInLineOutSequence = method.getTargetInLineOutSequence();
					if (targetInLineOutSequence == null) {
						continue;
					}
					for (IPolicy iPolicy : targetInLineOutSequence.getList()) {
						if("cors".equalsIgnoreCase(iPolicy.getName())){
							return targetInLineOutSequence;
						}
					}
				}

			}
			return null;
		}

		return restMethodFromCurrentInvoke.getTargetInLineOutSequence();
	}

	public IPolicySequence getFaultsequenceForCurrentInvoke(MessageContext ctx) {
		// Unlike the in and out lookups, this falls back to the service-level fault sequence
		// instead of null and does not consult the "PGService" parameter.
		RestMethod restMethodFromCurrentInvoke = getRestMethodFromCurrentInvoke(ctx);
		if (restMethodFromCurrentInvoke != null) {
			return restMethodFromCurrentInvoke.getTargetInLineFaultSequence();
		}

		return getTargetInLineFaultSequence();
	}

	/**
	 * Fetch RestMethod from RestResource for Method in current Invoke.
	 * 
	 * @param context
	 *            pseudo|real context. Assuming it is Rest context.
	 */
	private RestMethod getRestMethodFromCurrentInvoke(MessageContext context) {
		// The cast fails with ClassCastException for any other context type; the resource path
		// read here is the key that checkResourceExists stored.
		RestMessageContext restMessageContext = (RestMessageContext) context;
		String resourcePath = restMessageContext.getResourcePath();
		MethodType method = (MethodType) restMessageContext.getProperty("HTTP_METHOD_OBJECT");

		// For a CORS preflight, the method looked up is the one named in
		// Access-Control-Request-Method, not the preflight's own method. The header value is
		// upper-cased as the service factory does, and a name that is no MethodType constant
		// becomes CUSTOM.
		if (restMessageContext.isPreflightRequest()) {
			Map<String, String> requestHeaders = RuntimeHttpUtils.getRequestHeaders(restMessageContext);
			String methodType = RuntimeHttpUtils.getHeaderIgnoreCase(requestHeaders, "Access-Control-Request-Method");
			if (!CollectionUtils.isBlank(methodType)) {
				method = RestServiceFactory.getMethodTypeFromString(methodType);
			}
		}

		// An unknown resource path yields null.
		RestResource restResource = getRestResources().get(resourcePath);
		if (restResource != null) {
			return restResource.getMethod(method);
		}

		return null;
	}

	/**
	 * Fetch RestMethod from RestResource for the Method recorded before transformation.
	 * 
	 * @param context
	 *            pseudo|real context. Assuming it is Rest context.
	 */
	private RestMethod getRestMethodBeforeTransformation(MessageContext context) {
		RestMessageContext restMessageContext = (RestMessageContext) context;
		
		// Preflights return null here, so the caller falls through to
		// getRestMethodFromCurrentInvoke, which uses the Access-Control-Request-Method header.
		if(restMessageContext.isPreflightRequest()){
			return null;
		}
		
		String resourcePath = restMessageContext.getResourcePath();
		MethodType method = (MethodType) restMessageContext.getProperty("HTTP_METHOD_BEFORE_TRANSFORMATION");

		// No recorded pre-transformation method means the caller falls back to the current method.
		if (method == null) {
			return null;
		}

		RestResource restResource = getRestResources().get(resourcePath);
		if (restResource != null) {
			return restResource.getMethod(method);
		}

		return null;
	}

	/**
	 * Get runtime scope from RestMethod
	 */
	public RuntimeScope getScopeForCurrentInvoke(MessageContext ctx) {
		// Null when no RestMethod matches the context's path and method.
		RestMethod m = getRestMethodFromCurrentInvoke(ctx);
		if (m != null) {
			return m.getScope();
		}
		return null;
	}

	@Override
	public String getResourceID() {
		return null;
	}

	@Override
	public void validateResource(MessageContext context, ServiceFinderMatch finderMatch, String incomingOperation)
			throws Exception {
		// The resource is checked first and the operation is looked up on the Path it returns; the
		// name is lower-cased, e.g. "GET" becomes "get".
		Path matchedResource = checkResourceExists(context, finderMatch);
		checkOperationExists(context, matchedResource, incomingOperation.toLowerCase());
	}

	@Override
	public void validateResourcePath(MessageContext context, ServiceFinderMatch finderMatch) throws Exception {
		checkResourceExists(context, finderMatch);
	}

	@Override
	public void checkOperationExists(MessageContext context, Path matchedResource, String incomingOperation)
			throws Exception {
		// An operation counts as absent when undefined or when its enabled flag is explicitly
		// false; a null flag means enabled.
		if (matchedResource.getOperation(incomingOperation) == null
				|| (matchedResource.getOperation(incomingOperation).getEnabled() != null && !matchedResource.getOperation(incomingOperation).getEnabled())) {
			// operation not defined or disabled for the service
			throwException(context, 405,
					"Method not allowed : " + incomingOperation);
		}
		((RestMessageContext) context).setMethodType(incomingOperation.toLowerCase());
	}

	private Path checkResourceExists(MessageContext context, ServiceFinderMatch finderMatch) throws Exception{
		// Normalizes the request path, e.g. "orders/12/" becomes "/orders/12", then tries an exact
		// key and, failing that, template matching.
		RestAPI restApi = (RestAPI) getGatewayAPI().getApiDefinition();		
		Map<String, Path> paths = null;
		String resource = "";
		Path restPath = null;
		int prevMatchedPathParams = 0;
		int prevPartialMatched = 0;
		paths = restApi.getPaths();
		if (paths != null) {

			resource = finderMatch.getResourcePath(false);

			// Only one trailing slash is removed; a request for "/" becomes "" here and is
			// restored to "/" by the leading-slash step.
			if (resource.endsWith(STR_SLASH)) {
				resource = resource.substring(0, resource.length() - 1);
			}

			if (!resource.startsWith(STR_SLASH)) {
				resource = STR_SLASH + resource;
			}

			if (resource.isEmpty()) {
				resource = STR_SLASH;
			}

			if (paths.containsKey(resource)) {
				((RestMessageContext) context).setResourcePath(resource);
				restPath = restApi.getPath(resource);
			}

			if (restPath == null) {
				// no resource with the exact request URL, try with path Params
				String[] resourceArray = resource.split(STR_SLASH);
				for (String eachPath : paths.keySet()) {
					boolean isMatchedPath = true;
					String[] pathArray = eachPath.split(STR_SLASH);

					Boolean isCallBackRequest = (Boolean) context.getProperty(STR_IS_CALLBACK_REQUEST);
					if (isCallBackRequest == null) {
						isCallBackRequest = false;
					}

					// Ordinary requests need equal segment counts. For callbacks, if the method
					// type token is present, the defined path must have three fewer segments than
					// the text before it, else two fewer than the whole path; e.g. defined
					// "/a/{id}" splits to 3, so a token-free callback path must split to 5.
					if (pathArray.length != resourceArray.length && (!isCallBackRequest.booleanValue())) {
						continue;
					} else if (isCallBackRequest.booleanValue()) {
						int index = resource.indexOf(STR_METHOD_TYPE_TOKEN);
						if (index > -1) {
							String tempResource = resource.substring(0, index);
							String[] tempArray = tempResource.split(STR_SLASH);
							if (pathArray.length != (tempArray.length - 3)) {
								continue;
							}
						} else if (pathArray.length != (resourceArray.length - 2)) {
							continue;
						}
					}

					int index = 0;
					int numPathParams = 0;
					int numPartialMatched = 0;
					// Each defined segment is compared with the URL-decoded request segment: a
					// template match counts as a path param (also partial if it had a literal
					// prefix or suffix), otherwise the literal must be equal or the path is
					// rejected.
					for (; index < pathArray.length; index++) {
						String eachPart = pathArray[index];
						String invokedPathPart = EncodingUtils.decodeUTF8String(resourceArray[index]);
						PathParamStatus matchedStatus = isPathParam(eachPart, invokedPathPart);
						if (matchedStatus != PathParamStatus.NOT_MATCHED) {
							numPathParams++;
							if(matchedStatus == PathParamStatus.PARTIAL_MATCHED){
								numPartialMatched++;
							}
						} else if (eachPart.equals(invokedPathPart)) {
							continue;
						} else {
							isMatchedPath = false;
							break;
						}
					}
					if (isMatchedPath) {
						// A candidate replaces the current match if it has fewer path params, or
						// the same count and at least as many partial matches; e.g. for
						// "/orders/12", "/orders/{id}" (1 param) wins over "/{type}/{id}" (2) in
						// either order, while full ties go to the later path in iteration.
						if (restPath == null || numPathParams < prevMatchedPathParams || 
								(numPathParams == prevMatchedPathParams && numPartialMatched >= prevPartialMatched)) {
							((RestMessageContext) context).setResourcePath(eachPath);
							restPath = restApi.getPath(eachPath);
							prevMatchedPathParams = numPathParams;
							prevPartialMatched = numPartialMatched;
						}
					}
				}
			}

		}
		// A path whose enabled flag is explicitly false is reported as 404, the same as a missing
		// one.
		if (restPath == null || (restPath.getEnabled() != null && !(restPath.getEnabled()))) {
			// resource doesn't exist in REST API or is disabled
			throwException(context, 404, "Resource " + resource + " not found");
			return null;
		}
		return restPath;
		
		
	}

	private PathParamStatus isPathParam(String definedPathPart, String invokedPathPart){
		// Example: defined "v{ver}.json" and request "v2.json" give span 1..6, prefix "v" and
		// suffix ".json" both match, so PARTIAL_MATCHED; "{id}" is FULLY_MATCHED for any request
		// segment, even an empty one.
		Matcher matcher = pathParamPattern.matcher(definedPathPart);
		if(!matcher.find()){
			return PathParamStatus.NOT_MATCHED; //no path param
		}
		int start = matcher.start();
		int end = matcher.end();
		if (end - start == definedPathPart.length()) {
			return PathParamStatus.FULLY_MATCHED;
		}
		
		boolean startsWith = start == 0 || invokedPathPart.startsWith(definedPathPart.substring(0, start));
		if(!startsWith){
			// A NOT_MATCHED template segment is then compared literally by the caller.
			return PathParamStatus.NOT_MATCHED;
		}
		
		boolean endsWith = end == definedPathPart.length() || invokedPathPart.endsWith(definedPathPart.substring(end));
		
		return endsWith ? PathParamStatus.PARTIAL_MATCHED : PathParamStatus.NOT_MATCHED;
	}

}
