package com.zallador.apigateway.api.model.soap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.mock.MockedConditionsBasedCustomResponse;
import com.zallador.apigateway.api.model.mock.MockedResponse;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Models a SOAP operation that has a binding associated with it.
 * SOAP Operations could be enabled to be invoked over
 * REST, if REST-enabled flag is set to true, then the custom REST representation of the same
 * details are formulated in #restEnabledPath variable
 */
public class SOAPOperation extends AbstractSOAPObject implements Serializable, Comparable<SOAPOperation> {

	/**
	 * Fixed so serialized instances stay readable. Changing it breaks deserialization of stored
	 * operations.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * visibility / status of the SOAP Operation.
	 */
	private Boolean enabled = Boolean.TRUE;

	/**
	 * Basic Binding details include Action URL, Input/Output and Transport details
	 */
	private List<SOAPBinding> bindings;
	private Map<String, MockedResponse> mockedResponses;
	private List<MockedConditionsBasedCustomResponse> mockedConditionsBasedCustomResponsesList;

	/**
	 * namespace of the operation
	 */
	private String namespace;

	/**
	 * The operation in the Wsdl is defined or not.
	 */
	private boolean defined;

	/**
	 * What is the soap action of this operation.
	 */
	private String soapAction;

	/**
	 * Whether the SOAP Operation can be invoked over REST.
	 */
	private boolean isRESTInvokeEnabled = false;

	/**
	 * REST Representation of SOAP Operation values includes Path, Query Parameters and Operation (Method / Mock / Headers etc.)
	 */
	private RestEnabledPath restEnabledPath;

	/**
	 * Stores a list of scopes associated with this operation.
	 */
	private List<String> scopes;

	/**
	 * Stores a list of tags associated with this operation.
	 */
	private List<String> tags;

	/**
	 * #headers store the list of headers of this operation
	 */
	private List<String> headers = new ArrayList<>();

	public Map<String, MockedResponse> getMockedResponses() {
		return mockedResponses;
	}

	/**
	 * The map is created on first use. A repeated key replaces the earlier response.
	 */
	public void addMockedResponse(String key, MockedResponse mockedResponse) {
		if ( this.mockedResponses == null ) {
			this.mockedResponses = new HashMap<>();
		}

		this.mockedResponses.put( key, mockedResponse );
	}

	public void setMockedResponses(Map<String, MockedResponse> mockedResponses) {
		this.mockedResponses = mockedResponses;
	}

	public List<MockedConditionsBasedCustomResponse> getMockedConditionsBasedCustomResponsesList() {
		return mockedConditionsBasedCustomResponsesList;
	}

	public void setMockedConditionsBasedCustomResponsesList(
			List<MockedConditionsBasedCustomResponse> mockedConditionsBasedCustomResponsesList) {
		this.mockedConditionsBasedCustomResponsesList = mockedConditionsBasedCustomResponsesList;
	}

	public List<SOAPBinding> getBindings() {
		return bindings;
	}

	public void setBindings(List<SOAPBinding> bindings) {
		this.bindings = bindings;
	}

	public boolean getIsRESTInvokeEnabled() {
		return isRESTInvokeEnabled;
	}

	public RestEnabledPath getRestEnabledPath() {
		return restEnabledPath;
	}

	public void setIsRESTInvokeEnabled(boolean isRESTInvokeEnabled) {
		this.isRESTInvokeEnabled = isRESTInvokeEnabled;
	}

	public void setRestEnabledPath( RestEnabledPath restEnabledPath ) {
		this.restEnabledPath = restEnabledPath;
	}

	/**
	 * Creates a SOAP operation with the specified name.
	 *
	 * @param name The operation's name.
	 * @param defined Specifies whether the operation has a definition in the WSDL.
	 */
	public SOAPOperation(String name, boolean defined) {
		super(name);
		this.defined = defined;
	}

	/**
	 * Creates a SOAP Operation with the specified name, assuming the definition
	 * of the operation exists in the WSDL.
	 *
	 * @param name The operation's name.
	 */
	public SOAPOperation(String name) {
		this(name, true);
	}

	public SOAPOperation() {

	}

	/**
	 * A null flag, e.g. from setEnabled(null) or deserialization, counts as enabled.
	 */
	public Boolean getEnabled() {
		if ( enabled == null ) {
			return Boolean.TRUE;
		}
		return enabled;
	}

	public void setEnabled(Boolean isVisible) {
		this.enabled = isVisible;
	}

	/**
	 * Returns whether the operation has a definition in the WSDL.
	 *
	 * @return Whether the operation has a definition in the WSDL.
	 */
	public boolean isDefined() {
		return defined;
	}

	/**
	 * Set whether the operation is defined in the WSDL.
	 *
	 * @param defined If <code>true</code>, indicates that the operation is defined in the WSDL.
	 */
	public void setDefined(boolean defined) {
		this.defined = defined;
	}

	/**
	 * Returns the operation's soap action.
	 *
	 * @return The SOAP Action, or <code>null</code> if not set.
	 */
	public String getSoapAction() {
		return soapAction;
	}

	/**
	 * Sets the operation's Soap action.
	 *
	 * @param soapAction The SOAP Action; <code>null</code> is stored as an empty string.
	 */
	public void setSoapAction(String soapAction) {
		// A null argument becomes "", so getSoapAction returns null only while the action has
		// never been set.
		this.soapAction = (soapAction != null ? soapAction : "");
	}

	@Override
	public String toString() {
		return "SOAPOperation " + getName() + ", defined: " + defined;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * The scopes associated with this operation.
	 *
	 * @return The scopes.
	 */
	public List<String> getScopes() {
		return scopes;
	}

	/**
	 * Sets the scopes assigned to this operation.
	 *
	 * @param scopes The scopes.
	 */
	public void setScopes(List<String> scopes) {
		this.scopes = scopes;
	}

	/**
	 * The tags associated with this operation.
	 *
	 * @return The tags.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Sets the tags assigned to this operation.
	 *
	 * @param tags The tags.
	 */
	public void setTags( List<String> tags ) {
		this.tags = tags;
	}

	/**
	 * Orders by name using case-sensitive String.compareTo, ascending for this versus o. A null
	 * name on either side throws.
	 */
	@Override
	public int compareTo(SOAPOperation o) {
		String operation1 = o.getName();
        String operation2 = this.getName();
		return operation2.compareTo(operation1);
	}

	/**
	 * The list is created on first use. It keeps insertion order and accepts duplicates.
	 */
	public void addSoapBinding(SOAPBinding eachBinding) {
		if ( bindings == null ) {
			bindings = new LinkedList<>();
		}
		bindings.add( eachBinding );
	}

	/**
	 * Fetches the input message for respective Soap Version (Soap 1.1 or Soap 1.2)
	 *
	 * @param soapVersion
	 *            version to be searched for
	 * @return SOAP Message and additional details
	 */
	public String fetchSoapInputMessage(String soapVersion) {
		if ( bindings == null ) {
			return "";
		}
		// Returns "" both when there are no bindings and when none has the given type. When
		// several bindings share the type, findAny does not say which one is chosen.
		return bindings.stream().filter(x -> soapVersion.equals(x.getType())).map(SOAPBinding::getInputMessage).findAny().orElse("");
	}

	/**
	 * Method returns custom response based on the conditions at each header,
	 * query param, body level. First conditioned response that satisfies the
	 * corresponding conditions is returned
	 *
	 * @param httpHeaders
	 *            headers passed by the user while calling the api
	 * @param queryParams
	 *            query parameters passed by the user while calling the api
	 * @param requestBody
	 *            request body passed by the user while calling the api
	 * @return conditional response that satisfies the requirements
	 */
	@JsonIgnore
	public MockedResponse getConditionBasedCustomResponse(Map<String, String> httpHeaders, Map<String, String> queryParams, String requestBody ) {

		// The list order decides priority: the first condition that yields a non-null response
		// wins. Null means no condition matched.
		if ( mockedConditionsBasedCustomResponsesList == null || mockedConditionsBasedCustomResponsesList.isEmpty() ) {
			return null;
		}

		for (MockedConditionsBasedCustomResponse eachCondition : mockedConditionsBasedCustomResponsesList) {
			MockedResponse response = eachCondition.getConditionMatchedResponse( httpHeaders, queryParams, requestBody );
			if ( response == null ) continue;
			return response;
		}

		return null;
	}

	/**
	 * Copies the current path's examples into the old operation's request and response media
	 * types, matched by media type key. Only keys present on both sides change. oldOperation must
	 * have a REST path with at least one operation, and the current path must have a POST
	 * operation.
	 */
	public void retainRestEnabledPath(SOAPOperation oldOperation) {
		RestEnabledPath currentRestEnabledPath = getRestEnabledPath();
		if (currentRestEnabledPath == null) {
			return;
		}

		RestEnabledPath oldOperationRestEnabledPath = oldOperation.getRestEnabledPath();
		// Only the first operation the map yields is updated, so this relies on the old path
		// holding one operation.
		Operation restOperation = oldOperationRestEnabledPath.fetchOperationMap().values().iterator().next();

		RequestBody requestBody = restOperation.getRequestBody();
		Operation currentPostOperation = currentRestEnabledPath.getPost();
		RequestBody currentRequestBody = currentPostOperation.getRequestBody();
		if (requestBody != null && currentRequestBody != null) {
			Map<String, MediaType> currentRequestBodyContent = currentRequestBody.getContent();
			Map<String, MediaType> requestContent = requestBody.getContent();
			if (requestContent != null && currentRequestBodyContent != null) {
				for (Entry<String, MediaType> mediaTypeEntry : requestContent.entrySet()) {
					MediaType mediaType = currentRequestBodyContent.get(mediaTypeEntry.getKey());
					if (mediaType == null) {
						continue;
					}
					mediaTypeEntry.getValue().setExample(mediaType.getExample());
				}
			}
		}

		// A call in this block declares IOException. If it is thrown, response examples stay
		// unchanged, while request examples copied above are kept.
		try {
			Map<String, MediaType> oldResponseContent = currentPostOperation.getResponse("200").getContent();
			Map<String, Response> responses = restOperation.getResponses();
			Map<String, MediaType> responseContent = null;
			// A single response is used whatever its status code. With several responses, only
			// "200" is used, and nothing is copied if it is absent.
			if (responses.size() == 1) {
				responseContent = responses.values().iterator().next().getContent();
			} else if (responses.size() > 1) {
				Response response = responses.get("200");
				if (response != null) {
					responseContent = response.getContent();
				}
			}
			if (responseContent == null) {
				return;
			}

			if (oldResponseContent == null) {
				return;
			}
			for (Entry<String, MediaType> mediaTypeEntry : responseContent.entrySet()) {
				MediaType mediaType = oldResponseContent.get(mediaTypeEntry.getKey());
				if (mediaType == null) {
					continue;
				}
				mediaTypeEntry.getValue().setExample(mediaType.getExample());
			}
			// Writes back the same map whose examples were just updated in place.
			restOperation.setResponses(responses);
		} catch (IOException ex) {

		}

	}

	public List<String> getHeaders() {
		return headers;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

}
