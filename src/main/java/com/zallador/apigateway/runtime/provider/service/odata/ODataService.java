package com.zallador.apigateway.runtime.provider.service.odata;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.odata.EntityType;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.service.AbstractService;
import com.zallador.apigateway.runtime.provider.service.Protocols;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.utils.AxisFreeUtil;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.springframework.http.MediaType;

/**
 * A service representation of OData APIs.
 *
 *
 */
public class ODataService extends AbstractService {
	private static final String HTTP = "http";
	private Map<String, ODataResource> oDataResources;

	public ODataService(String apiID, GatewayAPI gatewayAPI) {
		super(ServiceType.ODATA, apiID, gatewayAPI);
		oDataResources = new HashMap<String, ODataResource>();
	}

	protected ODataService(ServiceType serviceType, String apiID, GatewayAPI gatewayAPI) {
		super(serviceType, apiID, gatewayAPI);
		oDataResources = new HashMap<String, ODataResource>();
	}

	public IEndpointHandler getEndPointHandler() {
		return (IEndpointHandler) BeanConfigUtil.getInstance().getBean("pgHttpEndpointHandler");
	}

	public String[] getGatewayEndpoints() throws Exception {
		ArrayList<String> endpoint = new ArrayList<>();
		// An empty transport list is filled with "http" here, which changes the service's own
		// list.
		if (this.getTransports().isEmpty()) {
			this.getTransports().add(HTTP);
		}
		Exception e = null;
		for (String transport : this.getTransports()) {
			Protocols protocol = Protocols.getEnum(transport);
			try {
				String[] endPoints = protocol.getEndpoints(ServiceType.ODATA);
				for (String ep : endPoints) {
					endpoint.add(determineEndpoint(ep));
				}
			} catch (Exception e1) {
				// A failing transport does not stop the others; only the last failure is kept.
				e = e1;
			}
		}
		// Fails only when no transport gave any endpoint.
		if (endpoint.isEmpty() && e != null) {
			throw e;
		}
		// Sorted so the endpoint order does not depend on the order of the transports.
		Collections.sort(endpoint);
		return CollectionUtils.getAsStringArray(endpoint);
	}

	@Override
	public PolicyScope getDefaultPolicyScope() {
		return null;
	}

	/**
	 * Gets the run time scope e.g. API/Resource/Action based on the request
	 * routing
	 *
	 * @param ctx
	 * @return the scope for current invoke
	 * @See {@link PolicyScope}
	 */
	public RuntimeScope getScopeForCurrentInvoke(MessageContext ctx) {
		ODataMethod oDataMethod = getODataMethodFromCurrentInvoke(ctx);
		if (oDataMethod != null) {
			return oDataMethod.getScope();
		}
		return null;
	}

	/**
	 * Gets the OData method from current invoke.
	 *
	 * @param context
	 *            the context
	 * @return the OData method from current invoke
	 */
	public ODataMethod getODataMethodFromCurrentInvoke(MessageContext context) {

		RestMessageContext restMessageContext = (RestMessageContext) context;
		// After ODataResourceResolver has run, this holds the type, action or function ID it
		// stored, which is the key into the resources map.
		String resourcePath = restMessageContext.getResourcePath();
		MethodType type = (MethodType) restMessageContext.getProperty("HTTP_METHOD_OBJECT");

		if (restMessageContext.isPreflightRequest()) {
			Map<String, String> headers = RuntimeHttpUtils.getRequestHeaders(restMessageContext);
			// For a CORS preflight, the method is taken from Access-Control-Request-Method,
			// upper-cased as the service factory does; a name that is no MethodType constant becomes
			// CUSTOM. A missing header still throws.
			type = ODataServiceFactory.getMethodTypeFromString(RuntimeHttpUtils.getHeaderIgnoreCase(headers, "Access-Control-Request-Method"));
		}

		ODataResource oDataResource = getODataResources().get(resourcePath);
		if (oDataResource != null) {
			return oDataResource.getMethod(type);
		}
		return null;
	}

	private ODataMethod getODataMethodBeforeTransformation(MessageContext context) {

		RestMessageContext restMessageContext = (RestMessageContext) context;

		// Preflight requests have no pre-transformation method; the caller then falls back to the
		// current method.
		if (restMessageContext.isPreflightRequest()) {
			return null;
		}

		String resourcePath = restMessageContext.getResourcePath();
		MethodType type = (MethodType) restMessageContext.getProperty("HTTP_METHOD_BEFORE_TRANSFORMATION");

		if (type == null) {
			return null;
		}

		ODataResource restResource = getODataResources().get(resourcePath);
		if (restResource != null) {
			return restResource.getMethod(type);
		}
		return null;
	}

	/**
	 * Gets the OData resources.
	 *
	 * @return the OData resources
	 */
	public Map<String, ODataResource> getODataResources() {
		return oDataResources;
	}

	/**
	 * Gets the OData resource for path.
	 *
	 * @param path
	 *            the path
	 * @return the OData resource for path
	 */
	public ODataResource getODataResourceForPath(String path) {
		return oDataResources.get(path);
	}

	/**
	 * Gets the source in sequence for current invoke.
	 *
	 * @param ctx
	 *            the ctx
	 * @return the source in sequence for current invoke
	 */
	public IPolicySequence getInsequenceForCurrentInvoke(MessageContext ctx) {
		ODataMethod oDataMethodFromCurrentInvoke = getODataMethodFromCurrentInvoke(ctx);
		if (oDataMethodFromCurrentInvoke == null) {
			return null;
		}
		return oDataMethodFromCurrentInvoke.getTargetInLineInSequence();
	}

	/**
	 * Gets the source out sequence for current invoke.
	 *
	 * @param ctx
	 *            the ctx
	 * @return the source out sequence for current invoke
	 */
	public IPolicySequence getOutsequenceForCurrentInvoke(MessageContext ctx) {
		ODataMethod oDataMethodFromCurrentInvoke = getODataMethodBeforeTransformation(ctx);
		// Prefers the method as it was before transformation, so the out sequence belongs to the
		// method the client called.
		if (oDataMethodFromCurrentInvoke == null) {
			oDataMethodFromCurrentInvoke = getODataMethodFromCurrentInvoke(ctx);
		}
		if (oDataMethodFromCurrentInvoke == null) {
			return null;
		} else {
			return oDataMethodFromCurrentInvoke.getTargetInLineOutSequence();
		}
	}

	/**
	 * Gets the source fault sequence for current invoke.
	 *
	 * @param ctx
	 *            the ctx
	 * @return the source fault sequence for current invoke
	 */
	public IPolicySequence getFaultsequenceForCurrentInvoke(MessageContext ctx) {
		ODataMethod oDataMethodFromCurrentInvoke = getODataMethodFromCurrentInvoke(ctx);
		if (oDataMethodFromCurrentInvoke != null) {
			return oDataMethodFromCurrentInvoke.getTargetInLineFaultSequence();
		} else {
			// Falls back to the service-level fault sequence when no method matches.
			return this.getTargetInLineFaultSequence();
		}

	}

	/**
	 * Sets the OData resources.
	 *
	 * @param oDataResources
	 *            the OData resources
	 */
	public void setODataResources(Map<String, ODataResource> oDataResources) {
		this.oDataResources = oDataResources;
	}

	/**
	 * Adds the OData resource.
	 *
	 * @param key
	 *            of type {@link String}
	 * @param resource
	 *            of type {@link ODataResource}
	 */
	public void addODataResource(String key, ODataResource resource) {
		oDataResources.put(key, resource);
	}

	public String getResourceID() {
		return null;
	}

	/**
	 * validate if resource exist
	 *
	 * @param context
	 *            {@link MessageContext}
	 * @throws Exception
	 */
	public void validateResource(MessageContext context, ServiceFinderMatch finderMatch, String incomingOperation)
			throws Exception {
		EntityType entityType = getResourceEntityType(context, finderMatch);
		if (entityType != null) {
			// Lower-cased because the keys of the entity type's methods are looked up in lower
			// case.
			checkOperationExists(context, entityType, incomingOperation.toLowerCase());
		}
	}

	/**
	 * validate if a resource exists. The resource path identifies the resource
	 * but is not equivalent to the request URI. Methods are not checked.
	 *
	 * @param context
	 *            {@link MessageContext}
	 * @throws Exception
	 */
	public void validateResourcePath(MessageContext context, ServiceFinderMatch finderMatch) throws Exception {
		getResourceEntityType(context, finderMatch);
	}

	private EntityType getResourceEntityType(MessageContext context, ServiceFinderMatch finderMatch) throws Exception {
		ODataAPI oDataAPI = (ODataAPI) getGatewayAPI().getApiDefinition();
		ODataResourceResolver resolver = new ODataResourceResolver(oDataAPI, (RestMessageContext) context);
		String resource = getResourcePath(finderMatch);
		EntityType entityType = resolver.validateResourcePath(resource);
		if (entityType == null) {
			// Unresolved paths report 404 with the canonical path.
			throwException(context, 404, "Resource " + resource + " not found");
		}
		return entityType;
	}

	/**
	 * Get the resource path in a canonical form
	 *
	 * @param finderMatch
	 *            {@link ServiceFinderMatch}
	 * @return
	 */
	private String getResourcePath(ServiceFinderMatch finderMatch) {
		String resource = finderMatch.getResourcePath(false);
		// remove all trailing slashes
		while (resource.endsWith("/")) {
			resource = resource.substring(0, resource.length() - 1);
		}
		// remove all leading slashes
		while (resource.startsWith("/")) {
			resource = resource.substring(1);
		}
		// compress '//' to '/'
		while (resource.contains("//")) {
			// replaceAll takes a regex, but "//" has no special characters; the loop handles runs
			// of three or more slashes.
			resource = resource.replaceAll("//", "/");
		}
		return resource;
	}

	/**
	 * If the request is a GET for the service document or the $metadata document
	 * then add it as response and return true. If it is any other request then
	 * return false.
	 *
	 * @param message
	 *            {@link MessageContext}
	 * @param incomingOperation
	 *            Servicefinder match method
	 * @return boolean
	 * @throws Exception
	 */
	public boolean serviceDocumentAdded(MessageContext message, ServiceFinderMatch finderMatch, String incomingOperation)
			throws Exception {

		// Only GET can return the service document or $metadata; other methods always go on to
		// normal handling.
		if (!"GET".equalsIgnoreCase(incomingOperation)) {
			return false;
		}

		RestMessageContext restMessageContext = (RestMessageContext) message;
		String resourcePath = getResourcePath(finderMatch);
		ODataAPI oDataAPI = (ODataAPI) getGatewayAPI().getApiDefinition();

		String response = getServiceDocumentOrMediadata(restMessageContext, resourcePath, oDataAPI);
		if (response == null) {
			return false;
		}

		String serviceRoot = oDataAPI.getServiceRoot();
		// Removes every occurrence of the service root from the document. commons-lang returns the
		// text unchanged when the root is null or empty.
		response = StringUtils.replace(response, serviceRoot, "");

		IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
		IContent responseContent = contentFactory.createContent(restMessageContext.getResponseContentType(),
				response.getBytes(Utils.getAPIGatewayCharsetEncoding()));

		restMessageContext.setResponseContent(responseContent);
		return true;
	}

	private String getServiceDocumentOrMediadata(RestMessageContext restMessageContext, String resourcePath,
			ODataAPI oDataAPI) throws Exception {
		String response = null;

		List<MediaType> acceptHeaderList = AxisFreeUtil.determineIncomingAcceptHeaderValue(restMessageContext);

		// A prefix match, so any path beginning with "$metadata" is answered with the metadata
		// document.
		if (resourcePath.startsWith("$metadata")) {
			response = oDataAPI.getMetaDataDocumentWithXmlHeader();
			if (!AxisFreeUtil.acceptsXmlAtomMediaType(acceptHeaderList)) {
				// Responds 406 when the Accept header allows no XML or Atom type.
				this.throwException(restMessageContext, 406, "Not acceptable");
			}
			restMessageContext.setResponseContentType(MediaType.APPLICATION_XML.toString());
		} else if (resourcePath.isEmpty()) {
			response = oDataAPI.getServiceDocument();
			// The format is sniffed from the content. JSON is tried first, then a leading '<'. If
			// neither fits, the content type is left as it was.
			if (isJSONString(response)) {
				// Response is in json
				if (!AxisFreeUtil.acceptsMediaType(acceptHeaderList, MediaType.APPLICATION_JSON)) {
					this.throwException(restMessageContext, 406, "Not acceptable");
				}
				restMessageContext.setResponseContentType(MediaType.APPLICATION_JSON.toString());
			} else if (isXMLString(response)) {
				// Response is in XML
				if (!AxisFreeUtil.acceptsXmlAtomMediaType(acceptHeaderList)) {
					this.throwException(restMessageContext, 406, "Not acceptable");
				}
				restMessageContext.setResponseContentType(MediaType.APPLICATION_ATOM_XML.toString());
			}

			// else response is not in xml or json, don't set the response content
			// type header
		}

		return response;

	}

	private boolean isJSONString(String text) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// Any text Jackson can parse counts as JSON, including a bare number or a quoted
			// string.
			objectMapper.readTree(text);
		} catch (IOException e) {
			// NOOP
			return false;
		}
		return true;
	}

	private boolean isXMLString(String text) {
		// Only the first character is checked, so leading whitespace makes a document fail this
		// test.
		return text.startsWith("<");
	}

	/**
	 * check if the associated operation exists for the service resource
	 *
	 * @param context
	 *            {@link MessageContext}
	 * @param entType
	 *            {@link EntityType}
	 * @param incomingOperation
	 *            incoming operation
	 * @throws Exception
	 */
	private void checkOperationExists(MessageContext context, EntityType entType, String incomingOperation)
			throws Exception {
		// A method that is missing or disabled on the entity type gives 405.
		if ((entType.getEntityMethods().get(incomingOperation) == null)
				|| !entType.getEntityMethods().get(incomingOperation).isEnabled()) {
			throwException(context, 405, "Method not allowed : " + incomingOperation);
		}
	}
}
