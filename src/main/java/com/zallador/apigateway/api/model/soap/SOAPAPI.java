package com.zallador.apigateway.api.model.soap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.rest.Tag;
import com.zallador.apigateway.api.util.CommonUtils;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

/**
 * Null fields are left out of the JSON. "primaryEndpoint" is ignored both when reading and when
 * writing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("primaryEndpoint")
public class SOAPAPI implements API {

	private static final long serialVersionUID = 253060714406957791L;

	private String wsdl = null;
	/**
	 * Native (un-fixed) URL of the WSDL's <code>SOAPAddress</code>.
	 * Example valid values are:
	 * <ul>
	 *   <li><code>http://localhost:9082/aa/bb</code></li>
	 *   <li><code>http://${env.mycs.host}:9082/{path}</code></li>
	 *   <li><code>http://${var.address}:${env.mycs.port}/{path}</code></li>
	 * </ul>
	 */
	private String baseWsdlUri;
	/**
	 * Native (un-fixed) URLs of the WSDL's <code>SOAPAddresses</code>.
	 * Example valid values are:
	 * <ul>
	 *   <li><code>http://localhost:9082/aa/bb</code></li>
	 *   <li><code>http://${env.mycs.host}:9082/{path}</code></li>
	 *   <li><code>http://${var.address}:${env.mycs.port}/{path}</code></li>
	 * </ul>
	 */
	private Set<String> nativeUri;
	private String rootFileFolder;
	private String serviceName;
	private Set<SOAPOperation> operationsInfo;
	/**
	 * Defaults to "soap"; getType() returns this value.
	 */
	private String type = "soap";
	private SOAPModel model = null;
	@ApiModelProperty(value = "The name of the API in service registry when the API is published to a service registry.")
	private String serviceRegistryDisplayName;
	private Map<String, String> operationPolicies = null;
	private boolean isRESTInvokeEnabled = false;

	/**
	 * A list of tags with additional metadata
	 */
	@ApiModelProperty(value = "A list of tags with additional metadata")
	private List<Tag> tags;

	@ApiModelProperty(value = "A list of API level tags for API documentation control. Tags can be used for logical grouping of operations by resources or any other qualifier")
	private List<String> apiTags;

	private SOAPToRestConfigurations soapToRestConfigurations;

	private String algorithmSuite;

	public SOAPAPI(final SOAPModel model) {
		super();
		this.model = model;
	}

	public SOAPAPI() {

	}

	/**
	 * Adds an operation to the <code>operationsInfo</code> set.
	 *
	 * @param operationInfo
	 */
	public void addOperationsInfo (final SOAPOperation operationInfo) {
		// The set is created on first add. Operations that are equal by SOAPOperation's
		// equals/hashCode collapse into one entry.
		if(this.operationsInfo == null) {
			this.operationsInfo = new HashSet<SOAPOperation>();
		}
		this.operationsInfo.add(operationInfo);
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.api.model.API#getTags()
	 */
	@Override
	public List<Tag> getTags() {
		return this.tags;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.api.model.API#setTags(java.util.List)
	 */
	@Override
	public void setTags(final List<Tag> tags) {
		this.tags = tags;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.api.model.API#getApiTags()
	 */
	@Override
	public List<String> getApiTags() {
		return this.apiTags;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.api.model.API#setApiTags(java.util.List)
	 */
	@Override
	public void setApiTags(final List<String> apiTags) {
		this.apiTags = apiTags;
	}

	public Set<SOAPOperation> getOperationsInfo() {
		return operationsInfo;
	}

	public void setOperationsInfo(final Set<SOAPOperation> operationsInfo) {
		this.operationsInfo = operationsInfo;
	}

	@JsonIgnore
	public SOAPOperation getOperationByName(final String operationName) {
		if (this.operationsInfo == null || this.operationsInfo.isEmpty()) {
			return null;
		}
		if (operationName == null) {
			return null;
		}
		// The first match in iteration order is returned. That order is unspecified for a HashSet
		// and only fixed once sortPathOperations() has run.
		return this.operationsInfo.stream().filter(operation -> operationName.equals(operation.getName())).findFirst()
				.orElse(null);
	}

	/**
	 * Identify the internal SOAP operation by the <code>SOAPAction</code> HTTP header.
	 *
	 * @param soapAction the value of the <code>SOAPAction</code> HTTP header.
	 *
	 * @return the identified SOAP operation instance or <code>null</code> if no match was found.
	 */
	@JsonIgnore
	public SOAPOperation getOperationBySOAPAction (final String soapAction) {
		if (this.operationsInfo == null || this.operationsInfo.isEmpty()) {
			return null;
		}
		// An empty SOAPAction header never matches, even if an operation has an empty soapAction.
		if ((soapAction == null) || soapAction.isEmpty()) {
			return null;
		}
		return operationsInfo.stream()
				.filter(operation -> soapAction.equals(operation.getSoapAction()))
				.findFirst().orElse(null);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName (final String serviceName) {
		this.serviceName = serviceName;
	}

	public String getRootFileFolder() {
		return rootFileFolder;
	}

	public void setRootFileFolder (final String rootFileFolder) {
		this.rootFileFolder = rootFileFolder;
	}

	/**
	 * Get the un-fixed (native) access URL of the WSDL's <code>SOAPAddresses</code>.
	 * Example valid values are:
	 * <ul>
	 *   <li><code>http://localhost:9082/aa/bb</code></li>
	 *   <li><code>http://${env.mycs.host}:9082/{path}</code></li>
	 *   <li><code>http://${var.address}:${env.mycs.port}/{path}</code></li>
	 * </ul>
	 *
	 * @return the native <code>SOAPAddress</code> URLs or <code>null</code> if none are set.
	 */
	public Set<String> getNativeUri() {
		return nativeUri;
	}

	/**
	 * Set the un-fixed (native) access URL of the WSDL's <code>SOAPAddress</code>.
	 * Example valid values are:
	 * <ul>
	 *   <li><code>http://localhost:9082/aa/bb</code></li>
	 *   <li><code>http://${env.mycs.host}:9082/{path}</code></li>
	 *   <li><code>http://${var.address}:${env.mycs.port}/{path}</code></li>
	 * </ul>
	 *
	 * @param nativeUri the native <code>SOAPAddress</code> URLs
	 */
	public void setNativeUri (final Set<String> nativeUri) {
		this.nativeUri = nativeUri;
	}

	public void addNativeUri (final String nativeUri) {
		if (this.nativeUri == null) {
			// The set is created on first add, and duplicate URIs are kept once.
			this.nativeUri = new HashSet<>();
		}
		this.nativeUri.add(nativeUri);
	}

	/**
	 * Get the un-fixed (native) base URL of the WSDL's <code>SOAPAddress</code>.
	 * Example valid values are:
	 * <ul>
	 *   <li><code>http://localhost:9082/aa/bb</code></li>
	 *   <li><code>http://${env.mycs.host}:9082/{path}</code></li>
	 *   <li><code>http://${var.address}:${env.mycs.port}/{path}</code></li>
	 * </ul>
	 *
	 * @return the native <code>SOAPAddress</code> URL or <code>null</code> if none is set.
	 */
	public String getBaseWsdlUri () {
		return baseWsdlUri;
	}

	/**
	 * Set the un-fixed (native) base URL of the WSDL's <code>SOAPAddress</code>.
	 * Example valid values are:
	 * <ul>
	 *   <li><code>http://localhost:9082/aa/bb</code></li>
	 *   <li><code>http://${env.mycs.host}:9082/{path}</code></li>
	 *   <li><code>http://${var.address}:${env.mycs.port}/{path}</code></li>
	 * </ul>
	 *
	 * @param baseWsdlUri the native <code>SOAPAddress</code> URL
	 */
	public void setBaseWsdlUri (final String baseWsdlUri) {
		this.baseWsdlUri = baseWsdlUri;
	}

	public String getWsdl() {
		return wsdl;
	}

	public void setWsdl(final String wsdl) {
		this.wsdl = wsdl;
	}

	/**
	 * Convert the WSDL to an AXIOM OMElement.
	 *
	 * @return the WSDL converted to an OMElement or <code>null</code> if no WSDL is set
	 */
	public OMElement convertToOMElement() throws XMLStreamException {
		// A wsdl that is not well-formed XML makes stringToOM throw XMLStreamException.
		if (this.wsdl == null)
			return null;
		return AXIOMUtil.stringToOM(this.wsdl);
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.api.model.API#getTitle()
	 */
	@Override
	@JsonIgnore
	public String getTitle() {
		// The title is the service name. Version and description are always null for SOAP APIs.
		return this.getServiceName();
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.api.model.API#getVersion()
	 */
	@Override
	public String getVersion() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.api.model.API#getDescription()
	 */
	@Override
	public String getDescription() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.api.model.API#getType()
	 */
	@Override
	public String getType() {
		return this.type;
	}

	/**
	 * Get the access URLs for the imported SOAP service.
	 * Example valid values are:
	 * <ul>
	 *   <li><code>http://localhost:9082/aa/bb</code></li>
	 *   <li><code>http://${env.mycs.host}:9082/{path}</code></li>
	 *   <li><code>http://${var.address}:${env.mycs.port}/{path}</code></li>
	 * </ul>
	 *
	 * @return the access URL set or <code>null</code> if none are set.
	 */
	@Override
	@JsonIgnore
	public Set<String> getUri() {
		// This returns the same set instance as nativeUri. It is @JsonIgnore so the URIs are not
		// serialized twice.
		return this.getNativeUri();
	}

	/**
	 * Note that there is <b>no</b> visitor <code>endVisit()</code> operation.
	 */
	@Override
	public void accept(final ModelVisitor v) throws Exception {
		v.visit(this);
	}

	@JsonIgnore
	public void setSOAPModel(final SOAPModel model) {
		this.model = model;
	}

	@JsonIgnore
	public Collection<SOAPService> getSOAPServices() throws Exception {
		// A model is needed as well as a WSDL. It comes only from the model constructor or
		// setSOAPModel.
		if (this.model == null || this.wsdl == null)
			return null;
		// The WSDL is passed as a new StringBuilder, so the StringBuilder overload of generate is
		// called. The stored wsdl string is not changed by that call.
		return this.model.generate(new StringBuilder(this.wsdl));
	}

	public Map<String, String> getOperationPolicies() {
		return this.operationPolicies;
	}

	public void setOperationPolicies(final Map<String, String> operationPolicies) {
		this.operationPolicies = operationPolicies;
	}

	/**
	 * Either create a new <code>SOAPOperation</code> instance or return an existing SOAP operation from <code>this.operationsInfo</code>.
	 *
	 * @param operationName the name of the newly defined {@link SOAPOperation} (if it not exists, yet)
	 *
	 * @return the newly created SOAP operation or an existing operation identified by <code>operationName</code>.
	 */
	public SOAPOperation createOrGetSOAPOperation (final String operationName) {
		// A newly created operation is not added to operationsInfo; the caller must add it.
		if (this.operationsInfo == null) {
			return new SOAPOperation(operationName);
		}

		// The fallback operation is constructed even when a match exists, because orElse evaluates
		// its argument eagerly. operationName must be non-null when the set is non-empty.
		return this.operationsInfo.stream()
				.filter(x -> operationName.equals(x.getName()))
				.findAny().orElse(new SOAPOperation(operationName));
	}



	public boolean getIsRESTInvokeEnabled() {
		return isRESTInvokeEnabled;
	}

	public void setIsRESTInvokeEnabled(boolean isRESTInvokeEnabled) {
		this.isRESTInvokeEnabled = isRESTInvokeEnabled;
	}

	@Override
	public void retainOperationsInfo(final GatewayAPI api, final GatewayAPI oldAPI, final boolean overwriteTags) {

		// Both the old and the new API definitions must be SOAPAPI instances, otherwise the cast
		// throws ClassCastException.
		SOAPAPI oldApiDef = (SOAPAPI) oldAPI.getApiDefinition();
		SOAPAPI apiDef = (SOAPAPI) api.getApiDefinition();

		// The API-level retention runs first, before the operation-level values are copied below.
		API.super.retainOperationsInfo(api, oldAPI, overwriteTags);

		// Operation-level state is carried over only when both definitions have operations.
		if(apiDef.getOperationsInfo() == null || oldApiDef.getOperationsInfo() == null) {
			return;
		}

		for(SOAPOperation operation : apiDef.getOperationsInfo()) {

			for(SOAPOperation oldOperation : oldApiDef.getOperationsInfo()) {

				// Check both Operation names are same or not. If not simply continue
				if(!operation.getName().equals(oldOperation.getName())) {
					continue;
				}


				/* Retain the operation level scopes, status and REST enabled path information.
				 * Unless tags are overwritten, retain the old operation level tags.*/

				operation.setScopes(oldOperation.getScopes());
				operation.setEnabled(oldOperation.getEnabled());

				// Rest enabled Path and invoke path information
				operation.retainRestEnabledPath(oldOperation);
				// Call order matters: retainRestEnabledPath() runs first, then the old operation's
				// REST path and REST-invoke flag are set on the new one.
				operation.setRestEnabledPath(oldOperation.getRestEnabledPath());
				operation.setIsRESTInvokeEnabled(oldOperation.getIsRESTInvokeEnabled());

				if (!overwriteTags) {
					operation.setTags(oldOperation.getTags());
				}
			}
		}
	}

	public boolean isSoapOperationVisible(String operationName) {

		Set<SOAPOperation> operations = this.getOperationsInfo();

		// no operations ? return visible
		if(operations == null) {
			// An operation is hidden only if it exists and is disabled. Unknown names and APIs
			// without operations count as visible.
			return true;
		}


		for(SOAPOperation eachOperation : operations) {

			// operationName must be non-null whenever the operation set is non-empty.
			if(operationName.equals(eachOperation.getName())) {

				return eachOperation.getEnabled();
			}
		}

		return true;
	}

	@Override
	public void sortPathOperations() {

		Set<SOAPOperation> operations = this.getOperationsInfo();

		if(operations == null) {
			return;
		}

		// Sorting uses SOAPOperation's natural order. The result goes into a LinkedHashSet so that
		// later iteration keeps that order; the field is replaced with a new set.
		List<SOAPOperation> operationsList = new ArrayList<>(operations);
		Collections.sort(operationsList);
		this.setOperationsInfo(new LinkedHashSet<>(operationsList));
	}

	@Override
	public void validateScopes(List<Scope> scopes) {

		if(this.getOperationsInfo() == null || this.getOperationsInfo().isEmpty()) {
			return;
		}

		// Every operation level scope must be defined at API level.
		// If operation level scope is null or empty...nothing to verify

		//Collect all valid scopes from API LEVEL
		List<String> apiScopes = CommonUtils.getScopeAsList(scopes);

		// For each operation get the scope and match it with API Level.
		// if all of them available then return. Otherwise throw error.
		for(SOAPOperation soapOperation : this.getOperationsInfo()) {

			// Null operations, and operations without scopes, need no check.
			if(soapOperation == null || soapOperation.getScopes() == null || soapOperation.getScopes().isEmpty()) {
				continue;
			}

			// Whatever remains after removing the API-level scopes is reported as invalid. For
			// example, API scopes [a, b] and operation scopes [b, c] leave [c], which throws.
			List<String> operationScopeList = CommonUtils.removeExistingScopes(apiScopes, soapOperation.getScopes());
			if(! operationScopeList.isEmpty()) {
				throw new IllegalArgumentException("Operation - " + soapOperation.getName() + " contains invalid scopes - " + operationScopeList);
			}
		}
	}

	@Override
	public String getServiceRegistryDisplayName() {
		return serviceRegistryDisplayName;
	}

	@Override
	public void setServiceRegistryDisplayName(String serviceRegistryDisplayName) {
		this.serviceRegistryDisplayName = serviceRegistryDisplayName;
	}

	public SOAPToRestConfigurations getSoapToRestConfigurations() {
		return soapToRestConfigurations;
	}

	public void setSoapToRestConfigurations(SOAPToRestConfigurations soapToRestConfigurations) {
		this.soapToRestConfigurations = soapToRestConfigurations;
	}

	public String getAlgorithmSuite() {
		return algorithmSuite;
	}

	public void setAlgorithmSuite(String algorithmSuite) {
		this.algorithmSuite = algorithmSuite;
	}
}
