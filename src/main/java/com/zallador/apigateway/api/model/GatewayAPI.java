/*
 * Models one API held by the gateway: its id, name and version, definition, type, policies,
 * scopes, publication and deployment data. Jackson writes it without null fields, and @JsonIgnore
 * hides computed getters such as the default endpoint and the type checks. Some getters create
 * empty collections on first use, and getApiVersion falls back to the definition's version. Helper
 * methods copy metadata from an older instance, build trimmed or JSON round-trip copies, replace
 * scope policy ids, and pick activated versions from a list. Equality and hashing use only the id,
 * so getId must be non-null before either one is used.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.annotation.Validator;
import com.zallador.apigateway.api.model.microgateway.EndpointInfo;
import com.zallador.apigateway.api.model.rest.ScopableObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "apis", numberOfShards = 2)
@ApiModel("GatewayAPI")
public class GatewayAPI implements GatewayEntity, ModelAcceptVisitor<ModelVisitor>, Serializable, ScopableObject {

    private static final long serialVersionUID = -3185071149203831924L;

    public static final String SORT_FIELD = "apiName";

    /**
     * These type names are matched against the type field, ignoring case, by isRestAPI and the
     * other checks below, so "REST" also counts as a REST API.
     */
    public static final String REST_API = "rest";

    public static final String SOAP_API = "soap";

    public static final String WEBSOCKET_API = "websocket";

    public static final String GRAPHQL_API = "graphql";

    public static final String ODATA_API = "odata";

    public static final String CENTRASITE_PROVIDER = "CentraSite";

    public static final String PROP_K8S_CLUSTERNAME = "k8sClusterName";

    public static final String PROP_K8S_SERVICENAME = "k8sServiceName";

    public static final String PROP_K8S_NAMESPACE = "k8sNamespace";

    @Id
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String apiId;

    // Holds the API definition
    private API apiDefinition = null;

    /**
     * This annotation applies to nativeEndpoint below; the comment between them does not separate
     * it from that field.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)

    // set of endpoints of native REST apis
    private Set<Endpoint> nativeEndpoint = null;

    @ApiModelProperty(hidden = true)
    private String apiGroupName = null;

    // value specified by the user for 'apiName'.
    @Validator(type = ValidatorType.SAFE_TEXT)
    private String apiName = null;

    // api version specified by the user, if any
    private String apiVersion = null;

    // api end point prefix; an empty value is stored as null
    private String apiEndpointPrefix = null;

    @Validator(type = ValidatorType.SAFE_TEXT)
    private String apiDescription = null;
    @ApiModelProperty(hidden = true)
    private String apiIcon = null;

    private String maturityState = null;

    private List<String> apiGroups = null;
    /**
     * Null means the state was never set; getIsActive reads null as false.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean isActive = null;

    private String type;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String owner = null;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<String> policies = null;

    @ApiModelProperty(hidden = true)
    private Map<String, String> referencedFiles = null;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String rootFileName;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String oAuth2ScopeName;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean tracingEnabled = false;
    private List<Scope> scopes;

    /**
     * Starts as an empty list rather than null, so getPublishedPortals returns a usable list until
     * a caller passes null to the setter.
     */
    private List<String> publishedPortals = new ArrayList<String>();
    private Boolean publishedToRegistry = null;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String creationDate = null; //date as string

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String lastModified = null; //date as string

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String prevVersion = null;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String nextVersion = null;

    /**
     * New instances start at 1; API_NAME_AND_SYSTEM_VERSION_COMPARATOR sorts APIs that share a
     * name by this number.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private int systemVersion = 1;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String provider = null;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String centraSiteURL = null;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String portalApiItemIdentifier = null;

    private MockService mockService;

    private List<String> apiDocuments;

    @ApiModelProperty(readOnly = true)
    private Map<String, String> gatewayEndpoints = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<APIDeploymentTypes> deployments;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<EndpointInfo> microgatewayEndpoints;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<String> appMeshEndpoints;

    private Map<String, String> k8sIdentifiers;

    @JsonIgnore
    private boolean takeResourcePathAsName = false;

    /*
     * indicates whether the default apiName is taken from the resource path or not. 
     **/
    @JsonIgnore
    public boolean isTakeResourcePathAsName() {
        return this.takeResourcePathAsName;
    }

    /*
     * sets whether the default apiName is taken from the resource path or not. 
     **/
    @JsonIgnore
    public void setTakeResourcePathAsName(boolean takeResourcePathAsName) {
        this.takeResourcePathAsName = takeResourcePathAsName;
    }

    /**
     * The no-argument constructor is what the ObjectMapper in skipAttribute uses to build the
     * copy.
     */
    public GatewayAPI() {
    }

    public Map<String, String> getGatewayEndpoints() {
        // Creates the map on first read, so this getter never returns null. Jackson reads through
        // it when writing, so the property comes out as an empty object instead of being left out.
        if (this.gatewayEndpoints == null) {
            this.gatewayEndpoints = new HashMap<>();
        }
        return this.gatewayEndpoints;
    }

    public void setGatewayEndpoints(Map<String, String> gatewayEndpoints) {
        this.gatewayEndpoints = gatewayEndpoints;
    }

    public List<String> getApiDocuments() {
        return apiDocuments;
    }

    public void setApiDocuments(List<String> apiDocuments) {
        this.apiDocuments = apiDocuments;
    }

    public MockService getMockService() {
        return mockService;
    }

    public void setMockService(MockService mockService) {
        this.mockService = mockService;
    }

    public String getPrevVersion() {
        return prevVersion;
    }

    public void setPrevVersion(String prevVersion) {
        this.prevVersion = prevVersion;
    }

    public String getNextVersion() {
        return nextVersion;
    }

    public void setNextVersion(String nextVersion) {
        this.nextVersion = nextVersion;
    }

    public int getSystemVersion() {
        return this.systemVersion;
    }

    public void setSystemVersion(int systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getLastModified() { return lastModified; } 

    public void setLastModified(String lastModified) { this.lastModified = lastModified; }

    public String getRootFileName() {
        return rootFileName;
    }

    public void setRootFileName(String rootFileName) {
        this.rootFileName = rootFileName;
    }

    public Map<String, String> getReferencedFiles() {
        return this.referencedFiles;
    }

    public void setReferencedFiles(Map<String, String> referencedFiles) {
        this.referencedFiles = referencedFiles;
    }

    public void addReferencedFiles(String fileName, String fileContent) {
        // Creates the map on first use; adding the same file name again replaces its earlier
        // content.
        if (null == this.referencedFiles) {
            this.referencedFiles = new HashMap<String, String>();
        }
        this.referencedFiles.put(fileName, fileContent);
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String name) {
        this.apiName = name;
    }

    public String getApiGroupName() {
        return apiGroupName;
    }

    public void setApiGroupName(String apiGroupName) {
        this.apiGroupName = apiGroupName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getApiIcon() {
        return apiIcon;
    }

    public void setApiIcon(String apiIcon) {
        this.apiIcon = apiIcon;
    }

    public String getMaturityState() {
        return maturityState;
    }

    public void setMaturityState(String maturityState) {
        this.maturityState = maturityState;
    }

    public List<String> getApiGroups() {
        return apiGroups;
    }

    public void setApiGroups(List<String> apiGroups) {
        this.apiGroups = apiGroups;
    }

    public String getApiDescription() {
        return this.apiDescription;
    }

    public void setApiDescription(String description) {
        this.apiDescription = description;
    }

    public boolean getIsActive() {
        // A null state counts as inactive, so callers always get a plain true or false.
        return (this.isActive != null && this.isActive) ? true : false;
    }

    /**
     * The parameter is a primitive, so once this setter has been called the field cannot go back
     * to null through it.
     */
    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setTracingEnabled(boolean tracingEnabled) {
        this.tracingEnabled = tracingEnabled;

    }

    public boolean isTracingEnabled() {
        return this.tracingEnabled;
    }

    public String getApiVersion() {
        // A version the user set wins. Otherwise the definition's version is used, and the result
        // is null only when both are missing. For example, with apiVersion null and a definition
        // at "2.0", the result is "2.0".
        if (this.apiVersion == null && null != this.apiDefinition) {
            return this.apiDefinition.getVersion();
        } else {
            return this.apiVersion;
        }
    }

    public void setApiVersion(String userVersion) {
        this.apiVersion = userVersion;
    }

    public String getApiEndpointPrefix() {
        return apiEndpointPrefix;
    }

    public void setApiEndpointPrefix(String apiEndpointPrefix) {
        // An empty prefix is stored as null, so setting "" and then reading gives null; a blank
        // value such as " " is kept as it is.
        this.apiEndpointPrefix = (apiEndpointPrefix != null && apiEndpointPrefix.isEmpty()) ? null : apiEndpointPrefix;
    }

    public String getId() {
        return this.apiId;
    }

    public void setId(String apiId) {
        this.apiId = apiId;
    }

    public API getApiDefinition() {
        return apiDefinition;
    }

    public void setApiDefinition(API apiDefinition) {
        this.apiDefinition = apiDefinition;
    }

    public void setNativeEndpoint(Set<Endpoint> nativeEndpoint) {
        this.nativeEndpoint = nativeEndpoint;
    }

    public Set<Endpoint> getNativeEndpoint() {
        return this.nativeEndpoint;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public List<String> getPolicies() {
        // Creates the list on first read, so callers can add to the returned list directly and the
        // JSON shows [] instead of leaving the key out.
        if (null == this.policies) {
            this.policies = new ArrayList<String>();
        }
        return this.policies;
    }

    public void setPolicies(List<String> policies) {
        this.policies = policies;
    }

    public void addPolicy(String policy) {
        if (null == this.policies) {
            this.policies = new ArrayList<String>();
        }
        // Does not check for duplicates, so adding the same policy id twice stores it twice.
        this.policies.add(policy);
    }

    @JsonIgnore
    public String getDefaultGatewayEndpointPrefix() {
        // Stays empty when no type is set. Otherwise it is the service type's URL for an empty
        // path with its first character cut off, so a URL of "/x" gives "x".
        String defaultEndpointPrefix = "";
        // Default endpoint prefix is the service type's URL without the leading character
        if (null != this.getType()) {
            ServiceType serviceType = ServiceType.fromString(this.getType());
            defaultEndpointPrefix = serviceType.getURL("").substring(1);
        }
        return defaultEndpointPrefix;
    }

    @JsonIgnore
    public String getDefaultGatewayEndpoint() {
        // Reads the apiVersion field directly rather than getApiVersion, so the definition's
        // version is not used here. With prefix "rest", name "Orders" and no version set, the
        // result is "rest/Orders/".
        return this.getDefaultGatewayEndpointPrefix() + "/" + this.apiName + "/" + ( (this.apiVersion == null) ? "" : this.apiVersion );
    }

    /**
     * Orders by name ignoring case, then by ascending systemVersion, so "orders" at version 2
     * sorts after "Orders" at version 1.
     */
    public static final Comparator<GatewayAPI> API_NAME_AND_SYSTEM_VERSION_COMPARATOR = 
            Comparator.comparing(GatewayAPI::getApiName, String.CASE_INSENSITIVE_ORDER).thenComparingInt(GatewayAPI::getSystemVersion);
    
    public String getOAuth2ScopeName() {
        return this.oAuth2ScopeName;
    }

    public void setOAuth2ScopeName(String scopeName) {
        this.oAuth2ScopeName = scopeName;
    }

    public List<String> getPublishedPortals() {
        return publishedPortals;
    }

    public void setPublishedPortals(List<String> publishedPortals) {
        this.publishedPortals = publishedPortals;
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        // Hands this instance to the visitor, so the visitor's GatewayAPI overload decides what to
        // do with it.
        v.visit(this);
    }

    @Override
    public String toString() {
        // Shows the raw apiVersion field, so it prints null even when the definition supplies a
        // version.
        return "API Id [" + this.apiId + "], Name [" + this.apiName + "], Version [" + this.apiVersion + "]";
    }

    /* Two APIs are assumed to be the same if their ids are the same */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Only ids are compared. The call is made on the other object's id, so that id must not be
        // null.
        return (((GatewayAPI)obj).getId().equals(getId()));
    }

    @Override
    public int hashCode() {
        // Derived from the id alone, to stay consistent with equals.
        return getId().hashCode();
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    public void setScopes(List<Scope> scopes) {
        this.scopes = scopes;
    }


    /**
     * Method to retain metadata fields
     * @param oldAPI
     * @param overwriteTags
     */
    public void retainMetadata(GatewayAPI oldAPI, boolean overwriteTags) {
        //retain tag metadata of the API operations
        this.getApiDefinition().retainOperationsInfo(this, oldAPI, overwriteTags);
        // These assignments run after the operation metadata step above, which needs apiDefinition
        // to be non-null. The scopes and groups lists are taken by reference from oldAPI, not
        // copied.
        this.setScopes(oldAPI.getScopes());
        this.setMaturityState(oldAPI.getMaturityState());
        this.setApiGroups(oldAPI.getApiGroups());
        // getGatewayEndpoints creates an empty map on oldAPI if it had none, and both APIs then
        // share that same map instance.
        this.setGatewayEndpoints(oldAPI.getGatewayEndpoints());


    }

    /**
     * retain only name, active state, description, version, system version, type and id of the given api
     */
    public GatewayAPI fetchRequiredAPIAttributes() {
        // Builds a new API that carries only the listed fields. Everything else, including the
        // definition and policies, keeps its default value.
        GatewayAPI destApi = new GatewayAPI();

        destApi.setApiName(this.getApiName());
        // getIsActive turns a null state into false, so the copy always holds an explicit active
        // value.
        destApi.setIsActive(this.getIsActive());
        destApi.setApiDescription(this.getApiDescription());
        // The version may come from the definition through getApiVersion. Because the copy has no
        // definition, that value is stored in its apiVersion field.
        destApi.setApiVersion(this.getApiVersion());
        destApi.setSystemVersion(this.getSystemVersion());
        destApi.setType(this.getType());
        destApi.setId(this.getId());

        return destApi;
    }

    /** change the policies applied at scope to the policy Ids given by the map */
    public void replaceScopePolicies(Map<String,String> policiesMap) {
        // The scopes are changed in place; getScopes returns this object's own list, so every
        // holder of those Scope objects sees the new ids.
        List<Scope> clonedScopes = this.getScopes();

        for (Scope scope : clonedScopes) {
            List<String> policies = scope.getPolicies();
            if (policies != null) {
                // Each policy id is replaced by its value in the map, and ids missing from the map
                // become null. For example, ["p1","p2"] with {p1→n1} gives ["n1", null]. The list
                // must support replaceAll.
                policies.replaceAll(policyId -> policiesMap.get(policyId));
            }
        }
    }

    /**
     * check if api is rest api
     */
    @JsonIgnore
    public boolean isRestAPI() {
        // A null type gives false, because equalsIgnoreCase returns false for null; the same holds
        // for the other type checks.
        return REST_API.equalsIgnoreCase(this.getType());
    }

    /**
     * check if api is soap api
     */
    @JsonIgnore
    public boolean isSoapAPI() {
        return SOAP_API.equalsIgnoreCase(this.getType());
    }

    /**
     * check if api is websocket api
     */
    @JsonIgnore
    public boolean isWebsocketAPI() {
        return WEBSOCKET_API.equalsIgnoreCase(this.getType());
    }
    
    /**
     * check if api is GraphQl api
     */
    @JsonIgnore
    public boolean isGraphQLAPI() {
        return GRAPHQL_API.equalsIgnoreCase(this.getType());
    }
    
    /**
     * check if api is OData api
     */
    @JsonIgnore
    public boolean isODataAPI() {
        return ODATA_API.equalsIgnoreCase(this.getType());
    }

    /**
     * get a copied API details excluding referencedFiles attribute
     */
    public GatewayAPI skipAttribute() throws IOException {
        //use readValue method to deep copy the API object
        ObjectMapper mapper = new ObjectMapper();
        // Copies by writing to JSON and reading back. Null fields and ignored ones such as
        // takeResourcePathAsName come back at their defaults. Values are read through the getters,
        // so lazily created collections arrive as empty ones.
        String apiString = mapper.writeValueAsString(this);

        GatewayAPI clonedApi = mapper.readValue(apiString, GatewayAPI.class);

        // Only the copy loses its referenced files; this object's map stays as it was.
        clonedApi.setReferencedFiles(null);

        return clonedApi;
    }

    @JsonIgnore
    public String getLatestActivatedVersion(List<GatewayAPI> versionAPIs, boolean considerCurrentAPI) {
        // Returns the id of the first entry in list order that is active, or that is this API when
        // considerCurrentAPI is true, because && binds tighter than ||. For example, [inactive A,
        // active B, active C] gives B. If nothing matches, this API's own id is returned.
        String latestVersionKey = this.apiId;

        for (GatewayAPI x : versionAPIs) {
            if (x.getIsActive() || this.apiId.equals(x.getId()) && considerCurrentAPI) {
                latestVersionKey = x.getId();
                break;
            }
        }

        return latestVersionKey;
    }

    @JsonIgnore
    public String getFirstActivatedVersion(List<GatewayAPI> versionAPIs, boolean considerCurrentAPI) {
        // Uses the same test as getLatestActivatedVersion but has no break, so the last match in
        // list order wins: [active A, inactive B, active C] gives C.
        String firstVersionKey = this.apiId;

        for (GatewayAPI x : versionAPIs) {
            if (x.getIsActive() || this.apiId.equals(x.getId()) && considerCurrentAPI) {
                firstVersionKey = x.getId();
            }
        }

        return firstVersionKey;
    }

    @JsonIgnore
    public String getEntityId() {
        // Hidden from JSON so the id is not written twice under another name.
        return this.getId();
    }

    /**
     * Returns the boxed value, so null means it was never set, unlike false.
     */
    public Boolean isPublishedToRegistry() {
        return this.publishedToRegistry;
    }

    public void setPublishedToRegistry(Boolean publishedToRegistry) {
        this.publishedToRegistry = publishedToRegistry;
    }

    @JsonIgnore
    public boolean isCentraSiteProvider() {
        // The comparison is exact and case-sensitive, and a null provider gives false.
        return CENTRASITE_PROVIDER.equals(this.provider);
    }

    public String getCentraSiteURL() {
        return centraSiteURL;
    }

    public void setCentraSiteURL(String centraSiteURL) {
        this.centraSiteURL = centraSiteURL;
    }

    public String getPortalApiItemIdentifier() {
        return portalApiItemIdentifier;
    }

    public void setPortalApiItemIdentifier(String portalApiItemIdentifier) {
        this.portalApiItemIdentifier = portalApiItemIdentifier;
    }

    /**
     * Returns the names of the api tags
     */
    @JsonIgnore
    public List<String> getApiTags() {
        // Without a definition the result is an immutable empty list, so callers must not add to
        // it.
        if (apiDefinition != null) {
            return (apiDefinition.getApiTags());
        }
        return Collections.emptyList();
    }

    public List<APIDeploymentTypes> getDeployments() {
        return deployments;
    }

    public void setDeployments(List<APIDeploymentTypes> deployments) {
        this.deployments = deployments;
    }

    public List<EndpointInfo> getMicrogatewayEndpoints() {
        return microgatewayEndpoints;
    }

    public void setMicrogatewayEndpoints(List<EndpointInfo> microgatewayEndpoints) {
        this.microgatewayEndpoints = microgatewayEndpoints;
    }

    public List<String> getAppMeshEndpoints() {
        return appMeshEndpoints;
    }

    public void setAppMeshEndpoints(List<String> appMeshEndpoints) {
        this.appMeshEndpoints = appMeshEndpoints;
    }

    public Map<String, String> getK8sIdentifiers() {
        return k8sIdentifiers;
    }

    public void setK8sIdentifiers(Map<String, String> k8sIdentifiers) {
        this.k8sIdentifiers = k8sIdentifiers;
    }
}
