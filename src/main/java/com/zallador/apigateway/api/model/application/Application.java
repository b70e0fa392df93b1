/*
 * Holds one gateway application record: identity, ownership, contact details, identifiers keyed by
 * type, access tokens, consumed APIs and subscription data. It also carries the state needed for
 * distributed storage, masking and visitor dispatch. The copy constructor gives the new object its
 * own collections, so adding or removing entries on a copy leaves the source untouched, while the
 * elements themselves stay shared. Several getters replace null with a default, so callers never
 * see null for owner type, subscription or suspension. Masking and secret writing pass straight
 * through to the held ApplicationToken, and the mask name is built from the current application
 * ID.
 */
package com.zallador.apigateway.api.model.application;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.ValidatorType;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.annotation.Validator;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "applications", numberOfShards = 2)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Application implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity.DistributedEntity, MaskableEntity {
	private static final long serialVersionUID = 1L;
	/**
	 * Owner type reported by getOwnerType when none has been set.
	 */
	private static final String USER = "user";

	@Id
	@ApiModelProperty(name = "applicationID", value = "unique identifier of an application")
	private String applicationID;

	@ApiModelProperty(name = "name", value = "name of the application")
	@Validator(type = ValidatorType.SAFE_TEXT)
	private String name;

	@ApiModelProperty(name = "description", value = "description of the application")
	private String description;

	@ApiModelProperty(name = "owner", value = "owner of the application")
	private String owner;

	@ApiModelProperty(name = "ownerType", value = "The application's owner type can be user or a team. By default, its the user who created the application.")
	private String ownerType;

	@ApiModelProperty(name = "identifiers", value = "list of all application identifiers")
	private HashMap<IdentifierType, ApplicationIdentifier> identifiers = new HashMap<>();

	@ApiModelProperty(name = "contactEmails", value = "list of email contacts")
	private List<String> contactEmails = null;

	@ApiModelProperty(name = "iconbyteArray", value = "application icon byte array")
	private String iconbyteArray;

	@ApiModelProperty(name = "accessTokens", value = "access tokens associated with the application")
	private ApplicationToken accessTokens = null;

	@ApiModelProperty(name = "creationDate", value = "application creation time")
	private String creationDate = null;

	@ApiModelProperty(name = "lastModified", value = "last modified time of the application")
	private String lastModified = null;

	@ApiModelProperty(name = "lastUpdated", value = "last modified time of the application in milliseconds")
	private long lastUpdated;
	
	@ApiModelProperty(name = "consumedAPIs", value = "list of all APIs consumed by the application")
	private Collection<String> consumedAPIs = new HashSet<>();

	@ApiModelProperty(name = "siteURLs", value = "list of all site URLs")
	private List<String> siteURLs = new ArrayList<>();

	@ApiModelProperty(name = "jsOrigins", value = "list of all javascript origins")
	private List<String> jsOrigins = new ArrayList<>();

	private String version;

	@ApiModelProperty(hidden=true)
	private String apiAccessKeyExpiration;
	
	@ApiModelProperty(hidden=true)
	private String apiAccessKeyExpirationDate;

	@ApiModelProperty(hidden=true)
	private String token_lifetime;

	@ApiModelProperty(hidden=true)
	private String token_refresh_count;

	@ApiModelProperty(hidden=true)
	private String[] redirectUris;

	@ApiModelProperty(hidden=true)
	private Boolean isSubscription = Boolean.FALSE;

	@ApiModelProperty(hidden=true)
	private String packageName = null;

	@ApiModelProperty(hidden=true)
	private String packageId = null;

	@ApiModelProperty(hidden=true)
	private String planName = null;

	@ApiModelProperty(hidden=true)
	private String planId = null;

	@ApiModelProperty(hidden=true)
	private Map<String, String> properties;

	@ApiModelProperty(hidden=true)
	private String partnerId = null;

	@ApiModelProperty(hidden=true)
	private ApplicationProvider provider = null;

	@ApiModelProperty(hidden=true)
	private String centraSiteURL = null;

	@ApiModelProperty(hidden=true)
	private String providerApplicationType = null;

	@ApiModelProperty(name = "isSuspended", value = "holds the suspended state of an application")
	private Boolean isSuspended = null;

	@ApiModelProperty(name = "teams", value = "holds the list of teams the application belongs")
	private List<Team> teams = new ArrayList<>();

	@ApiModelProperty(name = "customFields", value = "list of all custom fields")
	private Map<String,Object> customFields;
	
	@ApiModelProperty(name = "authStrategyIds", value = "Contains a list of JWT/Oauth/OpenID authentication strategy ids associated to the application")
	private Set<String> authStrategyIds = new HashSet<>();
	
	private boolean isShell = false;
	
	/**
	 * Returned and replaced through getPrimaryNode and setPrimaryNode; nothing else in this class
	 * reads it.
	 */
	private GatewayEntity.DistributedValue.Node primaryNode;
	
	public Application() {
		// do nothing
	}

	/**
	 * A null source leaves every field at its initializer value, so the result matches the
	 * no-argument constructor.
	 */
	public Application(Application oldApp) {
		if (oldApp == null) {
			return;
		}
		applicationID = oldApp.applicationID;
		name = oldApp.name;
		description = oldApp.description;
		owner = oldApp.owner;
		ownerType = oldApp.ownerType;
		identifiers = new HashMap<>();
		// The map is new but holds the same ApplicationIdentifier objects as the source.
		identifiers.putAll(oldApp.identifiers);
		if (oldApp.contactEmails != null) {
			contactEmails = new ArrayList<>(oldApp.contactEmails);
		}
		iconbyteArray = oldApp.iconbyteArray;
		// Never null afterwards. If the source has no tokens, the ApplicationToken copy
		// constructor returns early and leaves an empty token object rather than null.
		accessTokens = new ApplicationToken(oldApp.accessTokens);
		creationDate = oldApp.creationDate;
		lastModified = oldApp.lastModified;
		lastUpdated = oldApp.lastUpdated;
		consumedAPIs = new HashSet<>();
		consumedAPIs.addAll(oldApp.consumedAPIs);
		siteURLs = new ArrayList<>();
		siteURLs.addAll(oldApp.siteURLs);
		version = oldApp.version;
		apiAccessKeyExpiration = oldApp.apiAccessKeyExpiration;
		token_lifetime = oldApp.token_lifetime;
		token_refresh_count = oldApp.token_refresh_count;
		if (oldApp.redirectUris != null) {
			// Builds a new array with the same strings, so replacing an element in one array does
			// not affect the other.
			redirectUris = Arrays.asList(oldApp.redirectUris).toArray(new String[] {});
		}
		isSubscription = oldApp.isSubscription;
		packageName = oldApp.packageName;
		packageId = oldApp.packageId;
		planName = oldApp.planName;
		planId = oldApp.planId;
		partnerId = oldApp.partnerId;
		provider = oldApp.provider;
		providerApplicationType = oldApp.providerApplicationType;
		isSuspended = oldApp.isSuspended;
		// Appends into the empty list created by the field initializer and not into the source's
		// list.
		jsOrigins.addAll(oldApp.getJsOrigins());
		authStrategyIds = new HashSet<>();
		authStrategyIds.addAll(oldApp.authStrategyIds);
		// Passes the source's map reference, so both applications share the same custom-fields
		// map.
		setCustomFields(oldApp.getCustomFields());
		teams.clear();
		teams.addAll(oldApp.getTeams());
	}

	public String getOwnerType() {
		// A null owner type reads as "user".
		return ownerType == null ? USER : ownerType;
	}

	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public List<ApplicationIdentifier> getIdentifiers() {
		// Returns a snapshot in HashMap iteration order, so the order is not stable. Adding to or
		// removing from the returned list throws UnsupportedOperationException, but the identifier
		// objects in it are live.
		return Collections.unmodifiableList(new ArrayList<ApplicationIdentifier>(this.identifiers.values()));
	}
	
	public Set<String> getAuthStrategyIds() {
		return authStrategyIds;
	}

	public void setAuthStrategyIds(Set<String> authStrategyIds) {
		this.authStrategyIds = authStrategyIds;
	}

	public ApplicationIdentifier getIdentifier(IdentifierType type) {
		if (type == null) {
			return null;
		}
		return identifiers.get(type);
	}

	/**
	 * The list must be non-null with non-null elements. The first identifier of each type is
	 * stored as-is, and later ones of the same type append their named values to it. For example,
	 * two identifiers of one type carrying pairs A and B become one entry holding A then B. A
	 * later identifier's old-style name/value pair arrives as an ordinary named pair, because
	 * getNamedValues includes it.
	 */
	public void setIdentifiers(List<ApplicationIdentifier> identifiers) {
		this.identifiers.clear();
		identifiers.stream().forEach(x -> {
			ApplicationIdentifier identifier = this.identifiers.get(x.getType());
			if (identifier == null) {
				this.identifiers.put(x.getType(), x);
			} else {
				identifier.addNamedValues(x.getNamedValues());
			}
		});
	}

	public List<String> getContactEmails() {
		return contactEmails;
	}

	public void setContactEmails(List<String> contactEmails) {
		this.contactEmails = contactEmails;
	}

	public String getIconbyteArray() {
		return iconbyteArray;
	}

	public void setIconbyteArray(String iconbyteArray) {
		this.iconbyteArray = iconbyteArray;
	}

	public ApplicationToken getAccessTokens() {
		return accessTokens;
	}

	public void setAccessTokens(ApplicationToken accessTokens) {
		this.accessTokens = accessTokens;
		// The mask lambda reads applicationID each time it is invoked, so the application ID can
		// be set before or after this call. With null tokens, setMaskable does nothing.
		this.setMaskable(this.getAPIKeyMask());
	}

	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@JsonIgnore
	public void setConsumedAPIs(Collection<String> apis) {
		// Fills the existing HashSet, so duplicates collapse and iteration order is lost. A null
		// argument throws NullPointerException.
		consumedAPIs.clear();
		consumedAPIs.addAll(apis);
	}

	@JsonIgnore
	public Collection<String> getConsumedAPIs() {
		return consumedAPIs;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getSiteURLs() {
		return siteURLs;
	}

	public void setSiteURLs(List<String> siteURLs) {
		this.siteURLs = siteURLs;
	}

	public String getApiAccessKeyExpiration() {
		return apiAccessKeyExpiration;
	}

	public void setApiAccessKeyExpiration(String apiAccessKeyExpiration) {
		this.apiAccessKeyExpiration = apiAccessKeyExpiration;
	}
	
	public String getApiAccessKeyExpirationDate() {
		return apiAccessKeyExpirationDate;
	}

	public void setApiAccessKeyExpirationDate(String apiAccessKeyExpirationDate) {
		this.apiAccessKeyExpirationDate = apiAccessKeyExpirationDate;
	}
	
	public String getToken_lifetime() {
		return token_lifetime;
	}

	public void setToken_lifetime(String token_lifetime) {
		this.token_lifetime = token_lifetime;
	}

	public String getToken_refresh_count() {
		return token_refresh_count;
	}

	public void setToken_refresh_count(String token_refresh_count) {
		this.token_refresh_count = token_refresh_count;
	}

	public Boolean getSubscription() {
		// The getter and setter both turn null into FALSE, so a stored null cannot be observed.
		return isSubscription == null ? Boolean.FALSE : isSubscription;
	}

	public void setSubscription(Boolean subscription) {
		isSubscription = subscription == null ? Boolean.FALSE : subscription;
	}

	public void addIdentifier(ApplicationIdentifier appIdentifier) {
		// Replaces any identifier already held for this type, unlike setIdentifiers, which merges
		// them.
		this.identifiers.put(appIdentifier.type, appIdentifier);
	}

	@Override
	public String toString() {
		return "Name: " + name + " Id: " + applicationID + ", suspended: " + isSuspended + ", apis: " + consumedAPIs;
	}

	@Override
	public void accept(ModelVisitor v) throws Exception {
		// Double dispatch: the visitor's overload for Application is selected here.
		v.visit(this);
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}
	
	public String getPackageId() {
		return packageId;
	}
	
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getPartnerId() {
		// A partnerId identifier takes precedence over the plain field. Its first combined value
		// is returned, with the old-style values listed first: values p1 then p2 yield p1. If that
		// identifier is absent or empty, the field is used.
		ApplicationIdentifier identifier = getIdentifier(IdentifierType.partnerId);
		if(identifier != null) {
			List<String> values = identifier.getAllValues();
			if(!values.isEmpty()) {
				return values.get(0);
			}
		}
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public ApplicationProvider getProvider() {
		return provider;
	}

	public void setProvider(ApplicationProvider provider) {
		this.provider = provider;
	}

	public String getProviderApplicationType() {
		return providerApplicationType;
	}

	public void setProviderApplicationType(String providerApplicationType) {
		this.providerApplicationType = providerApplicationType;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public void setProperties(Map<String, String> properties ) {
		this.properties = properties;
	}
	
	public void setProperty(String key, String value) {
		// Creates the map on first use, so setProperty works on a fresh record even though
		// getProperties returns null until then.
		if (properties == null) {
			properties = new HashMap<String, String>();
		}
		this.properties.put(key,value);
	}

	public Boolean getIsSuspended() {
		// Null reads as FALSE here, but the setter stores null as given, and toString and
		// getShellObject use the raw field.
		return isSuspended == null ? Boolean.FALSE : isSuspended;
	}

	public void setIsSuspended(Boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	@JsonIgnore
	public String getEntityId() {
		return getApplicationID();
	}

	public List<String> getJsOrigins() {
		return jsOrigins;
	}

	public void setJsOrigins(List<String> jsOrigins) {
		this.jsOrigins = jsOrigins;
	}

	@JsonIgnore
	public List<Team> getTeams() {
		return teams;
	}

	public String getCentraSiteURL() {
		return centraSiteURL;
	}

	public void setCentraSiteURL(String centraSiteURL) {
		this.centraSiteURL = centraSiteURL;
	}

	public boolean isShell() {
		return isShell;
	}

	public GatewayEntity.DistributedValue.Node getPrimaryNode() {
		return primaryNode;
	}

	public void setPrimaryNode(GatewayEntity.DistributedValue.Node node) {
		primaryNode = node;
	}

	public void setShell(boolean shell) {
		this.isShell = shell;
	}

	public GatewayEntity.DistributedEntity getShellObject() {
		// Builds a reduced copy carrying only the ID, name, creation date and raw suspension flag,
		// marked as a shell. Every other field keeps its initializer default, so tokens and
		// identifiers are absent.
		Application shell = new Application();
		shell.setApplicationID(applicationID);
		shell.setName(name);
		shell.setCreationDate(creationDate);
		shell.setIsSuspended(isSuspended);
		shell.setShell(true);
		return shell;
	}
	
	@JsonIgnore
	public MaskableEntity.Maskable getAPIKeyMask() {
		// The handle name is the fixed prefix joined to the current application ID. A null ID
		// gives the prefix followed by "null".
		return () -> new MaskableEntity.Maskable.MaskHandle("API_ACCESS_KEY" + this.applicationID, false);
	}
	
	@Override
	public void setMaskable(MaskableEntity.Maskable maskable) {
		// Only the held token receives the mask; with no tokens the call has no effect.
		if(this.accessTokens != null) {
			this.accessTokens.setMaskable(maskable);
		}
	}
	
	@Override
	public void writeSecret(SecretsStore.Writer writer) {
		// Delegates to the token, which writes only its API key. Nothing is written when
		// accessTokens is null.
		if(this.accessTokens != null) {
			this.accessTokens.writeSecret(writer);
		}
	}

	public Map<String,Object> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(Map<String,Object> customFields) {
		this.customFields = customFields;
	}

}
