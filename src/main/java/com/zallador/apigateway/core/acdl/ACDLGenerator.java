/*
 * Packs gateway assets into a zip archive for transfer to another gateway. The archive holds one
 * JSON entry per asset, an XML descriptor of a composite asset that lists every exported asset and
 * its dependencies, and an export report. generate builds the composite asset and the zip, then
 * passes each requested model object to the inner visitor. The visitor follows references such as
 * policies, aliases, applications, key and trust stores, stored passwords and teams, as far as
 * IncludeOptions allows. It adds each reached asset once and records dependency links, and when a
 * step fails it asks an AssetImporter to undo the partial export. The visitor shares
 * compositeAsset, zipFile, assetMap and exportLog with the outer class, and it keeps a parentPath
 * that sets the zip folder each entry lands in; each visit saves that path and restores it in a
 * finally block.
 */
package com.zallador.apigateway.core.acdl;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.zallador.apigateway.api.model.APIDocument;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.administration.ISPackages;
import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.api.model.administration.ProxyBypass;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.alias.SAMLIssuerAlias;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.alias.SignAndEncryptConfig;
import com.zallador.apigateway.api.model.alias.ThirdPartyOAuth2Alias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.api.model.jms.JMSConsumerAlias;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.api.model.ldap.LDAPConfiguration;
import com.zallador.apigateway.api.model.ldap.LDAPDirectory;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleType;
import com.zallador.apigateway.api.model.rule.TeamAssignmentRule;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.team.AccessControl;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.api.model.websocket.WebsocketAPI;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.archiveimport.acdl.ArchiveLog;
import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.ExtACDLManager;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.manager.APIDocumentManager;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.AccessControlListManager;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.AssertionManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.JMSSettingsManager;
import com.zallador.apigateway.core.manager.JMSTriggerManager;
import com.zallador.apigateway.core.manager.JNDISettingsManager;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.core.manager.PassmanManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.manager.StrategyManager;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.apigateway.core.policy.GlobalPolicyUtils;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.Quota;
import com.zallador.apigateway.packages.Subscriptions;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeConstants;
import com.zallador.pg.utils.Utils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlAssetImplementation;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * One generator holds the state of the export in progress, so generate must run before getZipFile,
 * getAcdlCompositeAsset or getArchiveLog return anything useful. Concurrent generate calls on one
 * instance would overwrite each other's composite asset and zip.
 */
public class ACDLGenerator{

	/**
	 * Build-datum key under which generate records the export time on the composite asset.
	 */
	public static final String BUILD_TIMESTAMP = "BuildTimestamp";
	public static final String COMPOSITE_ASSET_DISPLAY_NAME = "Assets for API Gateway";
	public static final String COMPOSITE_ASSET_NAME = "APIGatewayAssets";
	/**
	 * Pattern for the build timestamp: local time to the second, with a literal T and no time
	 * zone. generate formats it with Locale.US so that the digits and separators do not depend on
	 * the server locale.
	 */
	public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Fixed names of the archive and of the two entries that generate writes after every asset has
	 * been visited.
	 */
	public static final String ZIP_FILE_NAME = "APIGatewayAssets.zip";
	public static final String ACDL_FILE_NAME = "APIGatewayAssets.acdl";
	public static final String EXPORT_REPORT_JSON = "ExportReport.json";
	/**
	 * Placeholder application id. includeApplications uses it when an API has no registered
	 * applications but registered applications were requested, giving the entity id
	 * "EmptyRegisteredApplication_<apiId>". visit(RegisteredApplication) recognises it and does
	 * not look up an application.
	 */
	public static final String EMPTY_REGISTERED_APPLICATION = "EmptyRegisteredApplication";
	/**
	 * Template keys that visit(PolicyAction) looks for among policy action parameters to find
	 * assertions, keystores and truststores that the action refers to.
	 */
	private final static String BINDING_ASSERTION = "bindingAssertion";
	private final static String CUSTOM_TOKEN = "customToken";
	private final static String TOKEN_ASSERTION = "tokenAssertion";
	private final static String MESSAGE_SECURITY = "messageSecurity";
	private final static String TRUSTSTORE_ALIAS = "truststoreAlias";
	private final static String KEY_STORE_ALIAS = "keyStoreAlias";
	private final static String SIGN_AND_ENCRYPT_CONFIG = "signAndEncryptConfig";
	/**
	 * Configuration ids that computeConfigurationPassmanHandles maps to fixed password handles.
	 * The email one is also matched in visit(Configuration) to export its truststore.
	 */
	private static final String STR_EMAIL_DEST_CONFIG_ID = "emailDestinationConfig";
	private static final String STR_ES_DEST_CONFIG_ID = "elasticsearchDestinationConfig";
	private static final String STR_CENTRASITE_COMM_DEST_CONFIG_ID = "centraSiteDestinationCommunicationConfig";
	private static final String STR_CENTRASITE_SNMP_DEST_CONFIG_ID =
			"centraSiteDestinationSNMPConfig";

	private static final String STR_ANALYTICS_DS_DEST_CONFIG_ID = "analyticsDataStoreDestinationConfig";

	/**
	 * Collects one success or failure entry per asset. It is serialized into ExportReport.json and
	 * given to each AssetImporter used for undo. It is created once per generator instance, not
	 * per generate call.
	 */
	private ArchiveLog exportLog = new ArchiveLog();
	
	/**
	 * Logger tied to the archive export/import facility. The visitor uses debugString and
	 * traceString with lambdas or preformatted strings for per-asset tracing.
	 */
	private static final PGLoggingResources logRes = new PGLoggingResources(ACDLGenerator.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
	private static final PGLogger logger = logRes.logger();
	
	/**
	 * Replaced by a new instance on every generate call. Besides holding the entries, it keeps the
	 * asset-id-to-entry-path map that the visitor uses to relocate entries already written.
	 */
	protected ACDLZipFile zipFile;
	/**
	 * Descriptor that receives every exported asset and its dependency links. It is marshalled to
	 * XML at the end of generate.
	 */
	protected AcdlCompositeAsset compositeAsset;
	/**
	 * Maps the name given to getACDLAsset, normally the asset id, to the descriptor asset.
	 * handleUndoFailedAsset uses it to decide between undoing an exported asset and logging one
	 * that never got exported.
	 */
	Map<String, AcdlAsset> assetMap = new HashMap<>();
	protected PolicyManager policyManager;
	/**
	 * Optional stage name. visit(PolicyAction) first looks aliases up for this stage and falls
	 * back to the stage-less alias when a stage is set but nothing matches.
	 */
	private String stage;
	
	/**
	 * Pending gateway-scope exports read by commitGatewayScopeExports. That method merges their
	 * API scopes and hangs all resulting gateway scopes on the first entry's asset.
	 */
	private List<GatewayScopeExport> scopeExports = new ArrayList<>();
	
	/**
	 * Resolves API documents by id for visitAPIDocuments.
	 */
	protected APIDocumentManager documentManager;

	
	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	/**
	 * Looks the two managers up in the bean registry once, at construction. The version utility is
	 * fetched lazily instead.
	 */
	public ACDLGenerator() {
		policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		documentManager = (APIDocumentManager) BeanConfigUtil.getInstance().getBean("apiDocumentManager");
	}
	
	/**
	 * Public so that a value assigned before generate is used; otherwise getVersionUtils fetches
	 * the bean on first use and caches it.
	 */
	public APIGatewayVersionUtils versionUtils;
	private APIGatewayVersionUtils getVersionUtils() {
		if (versionUtils == null) {
			versionUtils = (APIGatewayVersionUtils) BeanConfigUtil.getInstance().getBean("apiGatewayVersionUtils");
		}
		return versionUtils;
	}

	/**
	 * Default options: applications off, APIs on, active global policies on, subscriptions on.
	 * Every other IncludeOptions flag stays false.
	 */
	public void generate(Collection<? extends ModelAcceptVisitor> objs) throws Exception {
		generate(objs, new IncludeOptions(false, true, true, true));
	}

	/**
	 * Same defaults as the single-argument form, except that the caller chooses whether
	 * applications and APIs are followed.
	 */
	public void generate(Collection<? extends ModelAcceptVisitor> objs
		, boolean includeApplications, boolean includeApis) throws Exception {
		generate(objs, new IncludeOptions(includeApplications, includeApis, true, true));
	}

	/**
	 * Order matters: the composite asset and zip must exist before any visit, because getACDLAsset
	 * writes into both. The descriptor and report are written only after every object has been
	 * visited, so they reflect all successes and failures.
	 */
	public void generate(Collection<? extends ModelAcceptVisitor> objs, IncludeOptions includeOptions)
		throws Exception {
		
		logger.debugString( "generate()" );

		// Create the composite asset
		compositeAsset = new AcdlCompositeAsset();
		// The name, namespace and runtime version identify the archive as gateway assets of the
		// running version; the version comes from getVersionUtils.
		compositeAsset.setName(COMPOSITE_ASSET_NAME);
		compositeAsset.setDisplayName(COMPOSITE_ASSET_DISPLAY_NAME);
		compositeAsset.setTargetNamespace(AcdlConstants.SAGApplicationNs.APIGateway);
		compositeAsset.setRuntimeVersion(getVersionUtils().getCurrentVersion().getVersionAsString());
		// Add the build timestamp
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, java.util.Locale.US);
		// The timestamp is taken once per generate call and applies to the whole archive.
		String date = dateFormat.format(new Date(System.currentTimeMillis()));
		compositeAsset.applyBuildDatum(BUILD_TIMESTAMP, date);
		
		// A new zip per call, so entries from an earlier generate do not leak into this archive.
		zipFile = new ACDLZipFile();
		zipFile.setFileName(ZIP_FILE_NAME);
		
		// A new visitor per call gives each export an empty visitedObjects set, so an asset
		// exported in a previous call is written again.
		ACDLGeneratingVisitor visitor = new ACDLGeneratingVisitor();
		visitor.setIncludeOptions(includeOptions);

		// First pass: collect every Application in the input before anything is visited.
		// includeApplications can then check isApplicationPromoted even for applications that
		// appear later in the list.
		for(ModelAcceptVisitor obj : objs) {
			if( obj instanceof Application ) {
				visitor.addPromotedApplications( ((Application)obj).getApplicationID() );
			}
		}

		// Second pass: visit each object in input order. Assets reached through an earlier object
		// are skipped later by the visited check.
		for(ModelAcceptVisitor obj : objs) {
			try {
				// Reset to null so each top-level object starts at the root. Several visits treat
				// a null parent path as "top level" when choosing a folder.
				visitor.setParentPath(null);
				// The visit methods log the failure into exportLog and undo partial entries before
				// rethrowing, so the exception needs no further handling here.
				obj.accept(visitor);
			} catch(Exception e) {
				// A failing asset does not abort the export of the remaining assets.
			}
		}

		// Serializes the composite asset, with all assets and dependencies gathered above, to XML
		// in memory.
		ExtACDLManager acdlMgr = new ExtACDLManager();
		StringWriter writer = new StringWriter();

		acdlMgr.marshal(compositeAsset, writer);

		// Serialize the export report before adding the ACDL so that a failure
		// here still aborts the archive.
		ObjectMapper mapper = new ObjectMapper();
		// NON_NULL keeps absent fields out of the report.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// A failure writing the report aborts generate before the descriptor entry is added.
		String archiveResult = mapper.writeValueAsString(exportLog.getArchiveResult());
		zipFile.addToZip(EXPORT_REPORT_JSON, "application/json", archiveResult);

		// The descriptor is encoded as UTF-8 bytes so that non-ASCII asset names survive
		// independent of the platform charset.
		zipFile.addToZip(ACDL_FILE_NAME, "application/xml", new ByteArrayInputStream(writer.toString().getBytes("UTF-8")));

	}
	
	public ArchiveLog getArchiveLog() {
		return exportLog;
	}
	
	/**
	 * Looks up an importer by asset-type label and wires it to this export's log, composite asset,
	 * zip and cause, so undoExport acts on the current archive. Returns null for a label with no
	 * importer; every caller checks for null or passes the result to handleUndoFailedAsset, which
	 * skips the undo step when it is null.
	 */
	private AssetImporter getAssetImporter(String type, Throwable cause) {
		AssetImporter assetImporter = AssetImportHelper.getAssetImporter(type);
		if( assetImporter == null ) {
			return null;
		}
		assetImporter.setImportLog(exportLog);
		assetImporter.setCompositeAsset(compositeAsset);
		assetImporter.setCause(cause);
		assetImporter.setZipFile(zipFile);
		return assetImporter;
	}

	public ACDLZipFile getZipFile() {
		return zipFile;
	}
	
	public AcdlCompositeAsset getAcdlCompositeAsset() {
		return compositeAsset;
	}
	
	/**
	 * Jackson serializer that wraps a default one to mask secure policy action parameters. For a
	 * PolicyActionParameter that policyManager flags as a secure string it writes only templateKey
	 * and a values array holding one empty string. A flagged {templateKey:"pwd", values:["s3"],
	 * parameters:[...]} becomes {"templateKey":"pwd","values":[""]}, dropping nested parameters
	 * too. Anything else goes to the default serializer. It is an inner class so that it can use
	 * the outer policyManager.
	 */
	public class PasswordSanitizer extends JsonSerializer<Object> {
		private JsonSerializer<Object> defaultSerializer;
		private PolicyAction policyAction;	
		
		public PasswordSanitizer(JsonSerializer<Object> serializer, PolicyAction policyAction) {
			defaultSerializer = serializer;
			this.policyAction = policyAction;
		}
		
		@Override
		public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) 
				throws IOException, JsonProcessingException {

			// The policy action given at construction is what isSecureStringParameter checks
			// against, so one sanitizer instance belongs to one action.
			if (value instanceof PolicyActionParameter){
				PolicyActionParameter param = (PolicyActionParameter) value; 
				if (policyManager.isSecureStringParameter(policyAction, param)){
					jgen.writeStartObject();
					jgen.writeStringField("templateKey", param.getTemplateKey());
					jgen.writeArrayFieldStart("values");
					jgen.writeString("");
					jgen.writeEndArray();
					jgen.writeEndObject();
					return;
				}
			}
			defaultSerializer.serialize(value, jgen, provider);
		}
				
	}

	/**
	 * Request options that decide which dependent assets the visitor follows. Most getters OR
	 * their flag with includeAll. The flags for active global policy, access profiles, gateway
	 * scopes and promotion ignore includeAll and must be set on their own.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@ApiModel(value = "IncludeOptions",description = "It is used to specify the inclusion of dependent assets")
	public static class IncludeOptions {
		/**
		 * When true, every getter that consults isIncludeAll returns true regardless of its own
		 * flag.
		 */
		@ApiModelProperty(name = "includeAll", value = "Include all dependent assets for all asset type specified")
		private boolean includeAll = false;
		@ApiModelProperty(name = "includeApplications", value = "Include application as dependent asset for asset type specified if applicable")
		private boolean includeApplications = false;
		@ApiModelProperty(name = "includeRegisteredApplications", value = "Include registered application "
				+ "as dependent asset for asset type specified if applicable")
		private boolean includeRegisteredApplications = false;
		@ApiModelProperty(name = "includeApis", value = "Include API as dependent asset for asset type specified if applicable")
		private boolean includeApis = false;
		@ApiModelProperty(name = "includeDocuments", value = "Include documents as dependent asset for asset type specified if applicable")
		private boolean includeDocuments = false;
		@ApiModelProperty(name = "includeUsers", value = "Include users as dependent asset for asset type specified if applicable")
		private boolean includeUsers = false;
		
		@ApiModelProperty(name = "includeGroups", value = "Include groups as dependent asset for asset type specified if applicable")
		private boolean includeGroups = false;
		
		/**
		 * Not bound from JSON because of JsonIgnore. Only the four-argument constructor or the
		 * setter can turn it on, so REST callers cannot request global policies directly.
		 */
		@JsonIgnore
		private boolean includeActiveGlobalPolicy = false;

		@ApiModelProperty(name = "includeSubscriptions", value = "Include subscriptions for the asset type specified if applicable")
		private boolean includeSubscriptions = false;



		/**
		 * The accessors are named isIncludeTruststores and setIncludeTruststores, so the JSON
		 * property Jackson binds is "includeTruststores", not the field name.
		 */
		private boolean includeTruststore = false;

		/**
		 * The getter makes the JSON property "includeAccessProfiles". The setter's JsonAlias also
		 * accepts "isIncludeAccessProfiles" on input. visit(Rule) reads it to export teams
		 * assigned by team-assignment rules.
		 */
		@ApiModelProperty(name = "isIncludeAccessProfiles", value = "Include Teams as dependent asset for asset type specified if applicable")
		private boolean isIncludeAccessProfiles = false;

		/**
		 * Lets visit(GatewayAPI) export the gateway scopes that reference the API. includeAll does
		 * not affect it.
		 */
		private boolean includeGatewayScopes = false;
		public boolean isIncludeGatewayScopes() {
			return includeGatewayScopes;
		}
		public void setIncludeGatewayScopes(boolean includeGatewayScopes) {
			this.includeGatewayScopes = includeGatewayScopes;
		}

		/**
		 * Field to identify Promotion
		 */
		public boolean isPromotion() {
			return isPromotion;
		}

		public void setPromotion(boolean promotion) {
			isPromotion = promotion;
		}

		/**
		 * In promotion mode, users, groups and applications are filtered to explicitly promoted
		 * ids: includeApplications skips applications that are not promoted, and assetsToPromote
		 * keeps only listed users and groups.
		 */
		private boolean isPromotion = false;
		private List<String> promotedUsersList;
		private List<String> promotedGroupsList;

		/**
		 * Returns an empty list instead of null, because assetsToPromote streams the promoted list
		 * unconditionally in promotion mode.
		 */
		public List<String> getPromotedUsersList() {
			return promotedUsersList == null ? Collections.emptyList(): promotedUsersList;
		}

		public void setPromotedUsersList(List<String> promotedUsersList) {
			this.promotedUsersList = promotedUsersList;
		}

		public List<String> getPromotedGroupsList() {
			return promotedGroupsList == null ? Collections.emptyList(): promotedGroupsList;
		}

		public void setPromotedGroupsList(List<String> promotedGroupsList) {
			this.promotedGroupsList = promotedGroupsList;
		}

		/**
		 * The no-argument constructor leaves every flag false; Jackson uses it before calling the
		 * setters.
		 */
		public IncludeOptions() {
		}

		/**
		 * Sets only these four flags. includeAll, documents, users, groups, truststores,
		 * registered applications, access profiles, gateway scopes and promotion stay false.
		 */
		public IncludeOptions(boolean includeApplications, boolean includeApis
				, boolean includeActiveGlobalPolicy, boolean includeSubscriptions) {
			super();
			this.includeApplications = includeApplications;
			this.includeApis = includeApis;
			this.includeActiveGlobalPolicy = includeActiveGlobalPolicy;
			this.includeSubscriptions = includeSubscriptions;
		}

		public boolean isIncludeAccessProfiles() {
			return isIncludeAccessProfiles;
		}

		@JsonAlias("isIncludeAccessProfiles")
		public void setIncludeAccessProfiles(boolean includeAccessProfiles) {
			isIncludeAccessProfiles = includeAccessProfiles;
		}

		public boolean isIncludeAll() {
			return includeAll;
		}

		public void setIncludeAll(boolean includeAll) {
			this.includeAll = includeAll;
		}

		/**
		 * Example: includeAll true and includeApplications false still returns true; both false
		 * returns false.
		 */
		public boolean isIncludeApplications() {
			return isIncludeAll() || includeApplications;
		}

		public boolean isIncludeDocuments() {
			return isIncludeAll() || includeDocuments;
		}

		public boolean isIncludeUsers() {
			return isIncludeAll() || includeUsers;
		}

		public void setIncludeUsers(boolean includeUsers) {
			this.includeUsers = includeUsers;
		}
		
		public boolean isIncludeGroups() {
			return isIncludeAll() || includeGroups;
		}

		public void setIncludeGroups(boolean includeGroups) {
			this.includeGroups = includeGroups;
		}

		public void setIncludeApplications(boolean includeApplications) {
			this.includeApplications = includeApplications;
		}

		public void setIncludeDocuments(boolean includeDocuments) {
			this.includeDocuments = includeDocuments;
		}

		public boolean isIncludeApis() {
			return isIncludeAll() || includeApis;
		}

		public void setIncludeApis(boolean includeApis) {
			this.includeApis = includeApis;
		}

		/**
		 * Ignored on both getter and setter, so the flag takes no part in JSON in either
		 * direction.
		 */
		@JsonIgnore
		public boolean isIncludeActiveGlobalPolicy() {
			return includeActiveGlobalPolicy;
		}

		@JsonIgnore
		public void setIncludeActiveGlobalPolicy(boolean includeActiveGlobalPolicy) {
			this.includeActiveGlobalPolicy = includeActiveGlobalPolicy;
		}

		public boolean isIncludeSubscriptions() {
			return isIncludeAll() || includeSubscriptions;
		}

		public void setIncludeSubscriptions(boolean includeSubscriptions) {
			this.includeSubscriptions = includeSubscriptions;
		}

		public boolean isIncludeTruststores() {
			return isIncludeAll() || includeTruststore;
		}

		public void setIncludeTruststores(boolean includeTruststores) {
			this.includeTruststore = includeTruststores;
		}

		public boolean isIncludeRegisteredApplications() {
			return isIncludeAll() || includeRegisteredApplications;
		}

		public void setIncludeRegisteredApplications(boolean includeRegisteredApplications) {
			this.includeRegisteredApplications = includeRegisteredApplications;
		}

	}

	/**
	 * Recursive walker that turns model objects into archive entries. Each visit checks
	 * visitedObjects, saves parentPath, computes its folder, and calls getACDLAsset to write the
	 * entry, add the descriptor asset and mark it visited. It then records dependencies with
	 * createAssetDependency and visits them. On an exception it calls handleUndoFailedAsset and
	 * rethrows, restoring parentPath in finally. Marking happens inside getACDLAsset, before
	 * dependencies are followed, so reference cycles such as an API reached again through its own
	 * mashup policy action stop at the visited check.
	 */
	class ACDLGeneratingVisitor implements ModelVisitor {
		public static final String THREAT_PROTECTION = "Threat Protection";
		public static final String GLOBAL_POLICY = "Global Policy";
		public static final String POLICY_TEMPLATE = "Policy Template";
		/**
		 * Keys inside a Configuration's properties: the first names the child entity kind ("alias"
		 * or "assertion"), the second lists the child entity ids.
		 */
		public static final String DATA_TYPE = "_dataType";
		public static final String ENTITY_IDS = "_entityIds";
		public static final String PATH_SEPARATOR = "/";
		public static final String ALIAS = "alias";
		public static final String ESBALIAS = "esbAlias";
		public static final String XSLTALIAS = "xsltAlias";
		public static final String ASSERTION = "assertion";
		public static final String CONSUMER_IDS = "consumerIds";
		public static final String CONTEXT_BASED_ROUTING = "contextBasedRouting";
		public static final String CONTEXT_RULES = "contextRules";
		public static final String CONTEXT_CONDITION = "contextCondition";
		public static final String CONDITION_VARIABLE = "conditionVariable";
		public static final String CONSUMER = "Consumer";
		public static final String CONDITION_VALUE = "conditionValue";
		public static final String ADMINISTRATION = "Administration";

		/**
		 * Matches placeholders of the form ${name}; group aliasGroupNumber (1) captures the text
		 * between the braces.
		 */
		protected Pattern aliasPattern;
		protected int aliasGroupNumber;
		/**
		 * Fetched from the bean registry at field initialisation, which runs when the visitor is
		 * constructed, before the constructor body.
		 */
		protected AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		protected ApplicationManager applicationManager = (ApplicationManager)BeanConfigUtil.getInstance().getBean("applicationManager");
		protected UserManager userManager;
		protected GroupManager groupManager;
		protected AccessProfileManager accessProfileManager;
		protected JNDISettingsManager jndiSettingsManager;
		protected JMSSettingsManager jmsSettingsManager;
		protected JMSTriggerManager jmsTriggerManager;
		protected KeyStoreManager keyStoreManager;
		protected TrustStoreManager trustStoreManager;
		protected PassmanManager passmanManager;
		protected String parentPath;
		protected APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
		private IncludeOptions includeOptions;
		/**
		 * Keys are "<asset type>_<name>", written by getACDLAsset and read by entityVisited. A
		 * visit must use the same id form for both, or an asset can be exported twice.
		 */
		protected Set<String> visitedObjects;
		/**
		 * Store applications already targeted for promotion
		 */
		protected Set<String> promotedApplications;


		/**
		 * Managers are resolved once per visitor, which means once per generate call.
		 * promotedApplications is left null until addPromotedApplications is called.
		 */
		ACDLGeneratingVisitor()
		{
			passmanManager = (PassmanManager) BeanConfigUtil.getInstance().getBean("passmanManager");
			userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
			groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
			accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
			jndiSettingsManager = (JNDISettingsManager) BeanConfigUtil.getInstance().getBean("jndiSettingsManager");
			jmsSettingsManager = (JMSSettingsManager) BeanConfigUtil.getInstance().getBean("jmsSettingsManager");
			jmsTriggerManager = (JMSTriggerManager) BeanConfigUtil.getInstance().getBean("jmsTriggerManager");
			keyStoreManager = (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
			trustStoreManager = (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");
			aliasPattern = Pattern.compile("\\$\\{([^}]*)\\}");
			aliasGroupNumber = 1;
			visitedObjects = new HashSet<>();
		}

		public String getParentPath() {
			return parentPath;
		}

		public void setParentPath(String parentPath) {
			this.parentPath = parentPath;
		}
		
		public IncludeOptions getIncludeOptions() {
			return includeOptions;
		}

		/**
		 * Returns the name inside every ${...} in the value, in order. Example:
		 * "${host}:${port}/x" gives [host, port]. Empty braces "${}" yield an empty string, which
		 * is added as well. A value with no placeholder gives an empty list.
		 */
		public Collection<String> getAliasNames(String value) {
			Collection<String> aliasNames = new ArrayList<String>();
			Matcher m = aliasPattern.matcher(value);
			while (m.find())
			{
				String aliasName = m.group(aliasGroupNumber);
				if( aliasName != null ) {
					aliasNames.add(aliasName);
				}
				logger.debugString( aliasName );
			}
			return aliasNames;
		}
		
		public void setIncludeOptions(IncludeOptions includeOptions) {
			this.includeOptions = includeOptions;
		}

		/**
		 * Exports one API under "<implType>/<implType>.<id>", with display name "name[version]".
		 * Before serialization it clears the API's published portals on the object passed in. It
		 * then follows, in order, the policies of the API and of each scope, documents,
		 * applications or registered applications, active global policies, gateway scopes and the
		 * team ACL. A failed mandatory step undoes the API entry and rethrows to the caller.
		 */
		public void visit(GatewayAPI api) throws Exception {
			String parentPath = getParentPath();
			try {
				String id = api.getId();
				// Checked inside the try, so the finally still restores the parent path when the
				// API was already exported.
				if( entityVisited("GatewayAPI", id, SAGAssetType.APIGateway_API.getType()) ) {
					return;
				}

				// Published portals are not exported
				api.setPublishedPortals(new ArrayList<String>());

				// Every policy, document and other relative child written below uses this API
				// folder as its parent path.
				String implType = SAGAssetType.APIGateway_API.getImplType();
				String path = implType +"/"+implType+"."+id;
				setParentPath(path);
				AcdlAsset asset = getACDLAsset(api, id, api.getApiName()+"["+api.getApiVersion()+"]"
					,  SAGAssetType.APIGateway_API, path);
				// visitPolicies without the global flag rethrows the first failing policy, which
				// aborts the API export. Policies already exported elsewhere are moved under this
				// API's folder.
				visitPolicies(asset, api.getPolicies(), path);

				// Scope-level policies go into the same API folder; an API without scopes skips
				// this loop.
				List<Scope> scopes = api.getScopes();
				if (scopes != null)
				{
					for(Scope scope: scopes) {
						visitPolicies(asset, scope.getPolicies(), path);
					}
				}

				// Document failures are logged per document inside visitAPIDocuments and do not
				// abort the API.
				if( getIncludeOptions().isIncludeDocuments() ) {
					visitAPIDocuments(asset, api.getApiDocuments(), path);
				}

				// Either flag is enough to enter; includeApplications then applies each flag
				// separately for every application.
				IncludeOptions includeOptions = getIncludeOptions();
				if( includeOptions.isIncludeApplications() || includeOptions.isIncludeRegisteredApplications() ) {
					includeApplications(asset, id);
				}

				// Global policies that currently apply to this API are passed with
				// globalPolicies=true, so a failing global policy is logged and undone but does
				// not abort the API.
				if(getIncludeOptions().isIncludeActiveGlobalPolicy()) {
					List<Policy> globalPoliciesForAPI = GlobalPolicyUtils.getGlobalPoliciesForAPI(id, true);
					if (CollectionUtils.neitherNullNorEmpty(globalPoliciesForAPI)) {
						visitPolicies(asset,
							globalPoliciesForAPI.stream().map(Policy::getId).collect(Collectors.toList()), path, true);
					}
				}

				// The reverse index maps an API id to the ids of gateway scopes that reference it.
				// Each scope is loaded through the gateway scope manager and visited while the
				// parent path is still this API's folder, which visit(GatewayScope) inspects to
				// avoid walking back into APIs.
				if( getIncludeOptions().isIncludeGatewayScopes() ) {
					IReverseMapFactory reverseMapFactory = (IReverseMapFactory)BeanConfigUtil.getInstance().getBean("reverseMapFactory");
					IReverseMap<GatewayScope> apiToGatewayScope = reverseMapFactory.getReverseMap(ReverseIndexType.oAuth2Scopes);
					Collection<String> gatewayScopeIds = apiToGatewayScope.get(api.getId());

					if( CollectionUtils.neitherNullNorEmpty(gatewayScopeIds) ) {
						Collection<GatewayScope> gatewayScopes = gatewayScopeIds.stream()
						.map(
							gatewayScopeId -> AssetImportHelper.getGatewayScopeManager().get(gatewayScopeId)
						).collect(
							Collectors.toList()
						);

						for( GatewayScope gatewayScope : gatewayScopes ) {
							visit( gatewayScope );
						}
					}
				}

				// Runs last, so the ACL is exported only when everything before it succeeded.
				exportTeams(api.getId(), asset);
			}catch( Exception ex) {
				// Undo is keyed by API id with the "API" importer. The exception is rethrown so
				// callers such as visitPlanAndAPIs can log it or, at top level, generate can drop
				// it.
				handleUndoFailedAsset(api.getId(),ex, SAGAssetType.APIGateway_API, getAssetImporter("API", ex));
				throw ex;
			}finally {
				// Restores the caller's parent path even after a failure, so sibling visits keep
				// their own folders.
				setParentPath(parentPath);
			}
		}

		/**
		 * For each application registered to the API, exports the application, a
		 * RegisteredApplication linking it to this API, or both, depending on the flags. In
		 * promotion mode, applications not named in the generate input are skipped. A null list
		 * from the manager exports nothing, not even the placeholder.
		 */
		private void includeApplications(AcdlAsset asset, String apiId) throws AssetNotFoundException, Exception {
			List<Application> applications = applicationManager.getRegisteredApplications(apiId);
			if (applications == null) return;
			for (Application application : applications) {
				// Promotion filter: only applications passed directly to generate take part.
				if( getIncludeOptions().isPromotion() && !isApplicationPromoted(application.getApplicationID()) ) {
					continue;
				}

				if( getIncludeOptions().isIncludeApplications() ) {
					createApplicationDependency(asset, application);
				}

				if( getIncludeOptions().isIncludeRegisteredApplications() ) {
					// The entity id joins the application and API ids with an underscore:
					// application "a1" and API "p9" give "a1_p9".
					RegisteredApplication registeredApplication =
							new RegisteredApplication(application.getApplicationID(),
									Arrays.asList(apiId), application.getApplicationID()+"_"+apiId);
					createRegisteredApplicationDependency(asset, registeredApplication);
				}
			}

			// With no registered applications, a placeholder RegisteredApplication is still
			// exported so the archive records the empty registration set for this API.
			if( applications.isEmpty() && getIncludeOptions().isIncludeRegisteredApplications() ) {
				RegisteredApplication registeredApplication =
						new RegisteredApplication(EMPTY_REGISTERED_APPLICATION,
								Arrays.asList(apiId), EMPTY_REGISTERED_APPLICATION + "_" + apiId);
				createRegisteredApplicationDependency(asset, registeredApplication);
			}
		}
		
		/**
		 * Only when teamwork is enabled. The access control list of the asset, if any, becomes a
		 * dependency and is visited; a missing ACL adds nothing.
		 */
		private void exportTeams(String assetId, AcdlAsset asset) throws Exception {
			if(TeamUtils.isTeamWorkEnabled()) {
				AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
				AccessControlList accessControlList = accessControlListManager.getAccessControlListForAssetId(assetId);
				if(accessControlList != null) {
					createAssetDependency(asset, SAGAssetType.APIGateway_AccessControlList, accessControlList.getId());
					visit(accessControlList);
				}
			}
		}
		
		/**
		 * Convenience overload with no path: addToZip then files the entry under the asset type's
		 * implementation folder.
		 */
		private AcdlAsset getACDLAsset(ModelAcceptVisitor gatewayAsset, String assetName, String assetDisplayName, SAGAssetType assetType) throws Exception {
			return getACDLAsset(gatewayAsset, assetName, assetDisplayName, assetType, null);
		}

		/**
		 * Central step of every export. It builds the descriptor asset, adds it to the composite
		 * asset, writes the JSON entry, then records it in assetMap, visitedObjects and exportLog.
		 * The display name falls back to the asset name when null. The order matters: if addToZip
		 * throws, the asset is already in compositeAsset but not in assetMap or visitedObjects and
		 * has no success entry, which is the state handleUndoFailedAsset expects for an asset that
		 * never got exported.
		 */
		private AcdlAsset getACDLAsset(ModelAcceptVisitor gatewayAsset, String assetName, String assetDisplayName, SAGAssetType assetType, String path) throws Exception {
			AcdlAsset asset = new AcdlAsset();
			asset.setName(assetName);
			String displayName = assetName;
			if(assetDisplayName != null) { 
				displayName = assetDisplayName;
			}
			asset.setDisplayName(displayName);

			if(assetType != null) {
				asset.setType(assetType);
			}

			// The implementation type comes from the asset type set just above; with a null
			// assetType the AcdlAsset's own default type is used.
			AcdlAssetImplementation implementation = new AcdlAssetImplementation(asset.getType().getImplType());
			asset.setImplementation(implementation);

			compositeAsset.addAsset(asset);
			// While the entry is serialized, model secrets are read through a PassmanStore backed
			// by GatewaySecretArchiveSerializer. Each secret handle read during serialization
			// becomes a PassmanData dependency of this asset and is written as a mask. The setter
			// is scoped to this try-with-resources block, so other serialization is not affected.
			try(PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter(
					new PassmanStore(new GatewaySecretArchiveSerializer(this, asset),
							PassmanStore.maskedStore.getWriter(),
							PassmanStore.maskedStore.getCleaner()))){
				addToZip(asset, gatewayAsset, path);
			}
			// Keyed by assetName, the same value used in the visited key two lines below.
			assetMap.put(assetName, asset);
			String type = (assetType!=null)?assetType.getType():"";
			// A null assetType gives the key prefix "" and so "_<name>".
			visitedObjects.add(type+"_"+assetName);
			exportLog.addArchiveResultSuccess(asset, displayName, null);
			return asset;
		}

		/**
		 * Maps each API scope's OAuth2 scope name to the gateway-scope ids that reference it and
		 * merges them. Example: names read and write, where read maps to {g1} and write has no
		 * entry, give {g1}. A null collection or a missing reverse-map factory gives an empty set.
		 */
		private Set<String> getGatewayScopes(Collection<Scope> apiScopes) {
			if( apiScopes != null ) {
				IReverseMapFactory factory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean(
						"reverseMapFactory");
				if(factory == null) {
					return Collections.emptySet();
				}
				
				IReverseMap<GatewayScope> gatewayScopeMap = factory.getReverseMap(ReverseIndexType.oAuth2Scopes);
				// Names with no entry in the reverse index map to null and are filtered out before
				// flattening; the set removes duplicates shared by several scopes.
				return apiScopes.stream()
						.map(s -> s.getoAuth2ScopeName())
					    .map(s -> gatewayScopeMap.get(s))
					    .filter(Objects::nonNull)
					    .flatMap(ids -> ids.stream())
						.collect(Collectors.toSet());
			}
			return Collections.emptySet();
		}


		/**
		 * Merges all pending gateway-scope exports. It collects every pending API scope, finds
		 * gateway scopes referencing those scope names or any pending API id, and loads them. It
		 * trims each to the API scopes being exported and adds it as a dependency of the first
		 * pending export's asset. Precondition: scopeExports must be non-empty, since the asset is
		 * taken from entry 0.
		 */
		public void commitGatewayScopeExports() throws Exception {
			List<Scope> apiScopes = new ArrayList<>();
			for(GatewayScopeExport export : scopeExports) {
				if( export.apiScopes != null ) {
					apiScopes.addAll(export.apiScopes);
				}
			}

			// Copied into a HashSet because the set from getGatewayScopes may be the immutable
			// empty set, and ids found by API id are added to it below.
			Set<String> gatewayScopesIds = new HashSet<>(getGatewayScopes(apiScopes));

			IReverseMapFactory factory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
			GatewayScopeManager scopeManager =
					(GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
			// Without the scope manager bean nothing is exported, although the gateway-scope ids
			// above were already computed.
			if(scopeManager == null) {
				return;
			}

			List<String> apiIds = new ArrayList<>();

			// Adds gateway scopes that reference an exported API by id, as well as those found
			// through scope names above.
			if(factory != null) {
				IReverseMap<GatewayScope> gatewayScopeMap = factory.getReverseMap(ReverseIndexType.oAuth2Scopes);

				for (GatewayScopeExport export : scopeExports) {
					apiIds.add(export.apiId);
					Collection<String> fullApiGatewayScopes = gatewayScopeMap.get(export.apiId);
					if (fullApiGatewayScopes != null)
						gatewayScopesIds.addAll(fullApiGatewayScopes);
				}
			}

			// Ids that no longer resolve to a gateway scope are dropped.
			List<GatewayScope> gatewayScopes =
					gatewayScopesIds.stream().map(
						id -> scopeManager.getGatewayScope(id)
					).filter(
							Objects::nonNull
					).collect(
							Collectors.toList()
					);

			// Allowed entries are the exported API ids and the OAuth2 scope names of the exported
			// API scopes; gateway scopes reference APIs by either form.
			List<String> oauth2Scopes = new ArrayList<>();
			oauth2Scopes.addAll(apiIds);
			oauth2Scopes.addAll(apiScopes.stream().map(s -> s.getoAuth2ScopeName()).collect(Collectors.toList()));

			// Make sure to only add the API scopes that are being exported
			// Case : Scopes of an API are defined as part of GatewayScope,
			//        but not all scopes are selected during export
			gatewayScopes = gatewayScopes.stream()
					.map(
							gatewayScope -> {
								// Copied into a new list before retainAll, so the stored gateway
								// scope's list is not changed. The copy is rebuilt through the
								// Builder. Example: apiScopes [api1, read, other] with exported
								// ids [api1] and names [read] leaves [api1, read].
								List<String> applicableApiScopes = new ArrayList<>(gatewayScope.getApiScopes());
								applicableApiScopes.retainAll(oauth2Scopes);
								return new GatewayScope.Builder(gatewayScope).withApiScopes(applicableApiScopes).build();
							}
					).collect(Collectors.toList());

			// Every resulting gateway scope hangs off the asset of the first pending export,
			// whichever API actually referenced it.
			GatewayScopeExport export = scopeExports.get(0);

			for(GatewayScope gatewayScope : gatewayScopes) {
				createGatewayScopeDependency(export.asset, gatewayScope);
			}
		}

		/**
		 * Adds a dependency for each policy id, then exports or relocates it. The dependency is
		 * recorded before the lookup, so a missing id is still referenced by the parent.
		 * Non-global policies rethrow the first failure and skip the remaining ids. Global
		 * policies are logged and undone one by one and the loop continues. A null collection does
		 * nothing.
		 */
		private void visitPolicies(AcdlAsset asset, Collection<String> policyIds, String parentPath, boolean globalPolicies) throws Exception {
			if (policyIds != null) {
				for(String policyId : policyIds) {
					try {
						createAssetDependency(asset, SAGAssetType.APIGateway_Policy, policyId);
						Policy policy = policyManager.getPolicy(policyId);
						if(policy == null) {
							throw new AssetNotFoundException(
								SAGAssetType.APIGateway_Policy + " [ "
								+ policyId + " ] Not Found ", asset);
						}
						// Moves an already exported policy under this parent, or exports it fresh
						// if it has not been seen.
						replacePolicyEntry(policy, parentPath);
					} catch(Exception ex) {
						// With globalPolicies false the exception propagates and the caller's own
						// undo handles the parent asset.
						if( globalPolicies ) {
							handleUndoFailedAsset(policyId, ex, SAGAssetType.APIGateway_Policy
								, getAssetImporter("Policy", ex));
						} else {
							throw ex;
						}
					}
				}
			}
		}

		/**
		 * Exports each document id under the given parent, or relocates it if already exported.
		 * Unlike visitPolicies, the dependency is added only after the document is found, and
		 * every failure, including a missing document, is logged per document without reaching the
		 * caller.
		 */
		private void visitAPIDocuments(AcdlAsset asset, Collection<String> documentIds, String parentPath) throws
				Exception {
			if(documentIds != null) {
				for(String documentId: documentIds) {
					try {
						// Looked up before adding the dependency, so a missing document leaves no
						// dangling reference.
						APIDocument doc = documentManager.get(documentId);
						if (doc == null) {
							throw new AssetNotFoundException(
									SAGAssetType.APIPORTAL_FILE + " [ "
											+ documentId + " ] Not Found ", asset);
						}
						createAssetDependency(asset, SAGAssetType.APIPORTAL_FILE, documentId);
						replaceDocEntry(doc, parentPath);
					} catch(Exception ex) {
						// The failure stays at document level: the API that asked for it still
						// exports.
						handleUndoFailedAsset(documentId, ex, SAGAssetType.APIPORTAL_FILE, getAssetImporter("File", ex));
					}
				}
			}
		}

		private void handleUndoFailedAsset(String assetId, Exception ex,
			SAGAssetType assetType, AssetImporter assetImporter) throws AssetNotFoundException {
			handleUndoFailedAsset(assetId, ex, assetType, assetImporter, true);
		}			
			
		/**
		 * Decides how to report a failed asset. A null id is ignored; several callers pass ids
		 * that are null when the step never ran. If the asset never reached assetMap and
		 * addToFailedAsset is true, a failure entry is logged. Otherwise, if an importer was
		 * found, undoExport gets the mapped asset, which is null when nothing was mapped. Callers
		 * pass false with a null type for dependencies they only want rolled back.
		 */
		private void handleUndoFailedAsset(String assetId, Exception ex,
			SAGAssetType assetType, AssetImporter assetImporter, boolean addToFailedAsset) throws AssetNotFoundException {
			// Lets the web service endpoint visit pass every tracked id unconditionally, including
			// ones it never reached.
			if( assetId == null ) return;
			AcdlAsset failedAsset = assetMap.get(assetId);
			// Not in assetMap means getACDLAsset did not finish for this id, so there is nothing
			// to undo, only a failure to report.
			if( failedAsset == null && addToFailedAsset ) {
				addToFailedAsset(assetId, assetType, ex);

			} else if( assetImporter != null ) {
				// The importer was wired by getAssetImporter to this export's zip, composite asset
				// and log, so the undo applies to the current archive.
				assetImporter.undoExport(failedAsset );
			}			
		}

		/**
		 * Builds a stub descriptor asset, never added to the composite asset, only so the log
		 * entry carries type, implementation and name. The failure text is the exception's
		 * localized message, or "Internal Error" when that is null or empty.
		 */
		private void addToFailedAsset(String assetId, SAGAssetType assetType, Exception ex) {
			AcdlAsset failedAsset = new AcdlAsset();
			failedAsset.setType(assetType);
			failedAsset.setImplementation( assetType.getImplType() );
			failedAsset.setName(assetId);
			String exceptionMessage = ex.getLocalizedMessage();
			// StringUtils.isEmpty treats null and "" alike, so exceptions without a message still
			// produce a readable report line.
			if(StringUtils.isEmpty(exceptionMessage)){
				exceptionMessage = "Internal Error";
			}
			exportLog.addArchiveResultFailed(failedAsset, failedAsset.getName(), exceptionMessage);
		}

		private void visitPolicies(AcdlAsset asset, Collection<String> policyIds, String parentPath) throws Exception {
			visitPolicies(asset, policyIds, parentPath, false);
		}

		/**
		 * When the policy was already exported, its zip entry is moved beneath the new parent:
		 * parent "A/A.1" and stored path "P/P.9/x" give "A/A.1/P/P.9/x". The path map is updated
		 * to match, and its action entries move the same way. A policy reached from a third parent
		 * is nested again under that parent's path. A policy not yet exported is visited normally.
		 */
		private void replacePolicyEntry(Policy policy, String parentPath) throws Exception {
			String id = policy.getId();
			// Policy ids are checked under the policy asset type, matching the key getACDLAsset
			// stored.
			if(entityVisited("Policy", id, SAGAssetType.APIGateway_Policy.getType())) {
				String policyPath = zipFile.getAssetIdEntryPathMap().get(id);
				if (policyPath != null)	{
					// Prefixes the full stored entry path, so the old folder structure is kept
					// underneath the new parent.
					String newPath = parentPath + PATH_SEPARATOR + policyPath;
					zipFile.getAssetIdEntryPathMap().put(id, newPath);
					moveEntry(policyPath, newPath);
					// Action entries are moved one by one with the same prefix, because the zip
					// has no folder-level move here.
					List<String> policyActionIds = policy.getPolicyActions();

					if(policyActionIds != null) {
						for(String policyActionId : policyActionIds) {
							replacePolicyActionEntry(policyActionId, parentPath);
						}
					}
				}
			} else {
				// First visit: visit(Policy) computes its own folder from the current parent path.
				policy.accept(this);
			}
		}

		/**
		 * Document counterpart of replacePolicyEntry: prefixes the stored entry path of an already
		 * exported document with the new parent, or visits the document the first time. Documents
		 * have no child entries to move.
		 */
		private void replaceDocEntry(APIDocument doc, String parentPath) throws Exception {
			String id = doc.getId();
			if(entityVisited("File", id, SAGAssetType.APIPORTAL_FILE.getType())) {
				String docPath = zipFile.getAssetIdEntryPathMap().get(id);
				if (docPath != null)	{
					String newPath = parentPath + PATH_SEPARATOR + docPath;
					zipFile.getAssetIdEntryPathMap().put(id, newPath);
					moveEntry(docPath, newPath);
				}
			} else {
				doc.accept(this);
			}
		}

		/**
		 * These typed API visits only log; exporting an API goes through visit(GatewayAPI).
		 */
		public void visit(RestAPI restApi) {
			logger.debugString( String.format( "visit(RestAPI: %s)", restApi.getInfo().getTitle() ) );
		}

		public void visit(SOAPAPI soapApi) {
			logger.debugString( String.format( "visit(SOAPAPI: %s)", soapApi.getServiceName() ) );
		}

		public void visit(ODataAPI oDataApi) throws Exception {
			logger.debugString( String.format( "visit(ODataAPI: %s)", oDataApi.getTitle() ) );
		}

		public void visit(WebsocketAPI api) throws Exception {
			logger.debugString( String.format( "visit(WEBSOCKETAPI: %s)", api.getTitle() ) );
		}
		
		/**
		 * Exports one policy into a folder chosen by its kind, then its actions. Global policies
		 * other than threat-protection ones go to "Global Policy", threat-protection ones to
		 * "Threat Protection", templates to "Policy Template", and others to the policy impl type.
		 * Each of the first three also suffixes the display name with "[kind]". Example: global
		 * policy g1 with no parent gives folder "Global Policy/Global Policy.g1" and name
		 * "<name>[Global Policy]".
		 */
		public void visit(Policy policy) throws Exception {
			String id = policy.getId();
			String parentPath = getParentPath();
			if(entityVisited("Policy", id, SAGAssetType.APIGateway_Policy.getType())) {
				return;
			}
			try {
				String displayName = getPolicyName(policy);
				String policyType = SAGAssetType.APIGateway_Policy.getImplType();
				// The threat-protection check comes first in effect: a global threat-protection
				// policy takes the Threat Protection branch, not Global Policy.
				boolean egPolicy = AssetImportHelper.getPolicyManager().isEGPolicy(policy);

				if( policy.getPolicyScope() == PolicyScope.GLOBAL && !egPolicy ) {
					policyType = GLOBAL_POLICY;
					displayName = displayName + "[" + policyType + "]";
                } else if (egPolicy) {
					policyType = THREAT_PROTECTION;
					displayName = displayName + "[" + policyType + "]";
				} else if (policy.getPolicyScope() == PolicyScope.TEMPLATE) {
					policyType = POLICY_TEMPLATE;
					displayName = displayName + "[" + policyType + "]";
				}

				// A null parent path means top level, so no leading separator is added.
				String policyParentPath =  (parentPath == null ? "" : parentPath + PATH_SEPARATOR) + policyType+ PATH_SEPARATOR + policyType + "." + id;
				setParentPath(policyParentPath);
				AcdlAsset asset = getACDLAsset(policy, id, displayName, SAGAssetType.APIGateway_Policy, policyParentPath);

				List<String> policyActionIds = policy.getPolicyActions();
				if(policyActionIds != null) {
					for(String policyActionId : policyActionIds) {
						createAssetDependency(asset, SAGAssetType.APIGateway_PolicyAction, policyActionId);
						// An action shared with a policy exported earlier is moved under this
						// policy's folder instead of being exported twice.
						if(entityVisited("PolicyAction", policyActionId, SAGAssetType.APIGateway_PolicyAction.getType()) ) {
							replacePolicyActionEntry(policyActionId, policyParentPath);
						} else {
							PolicyAction policyAction = policyManager.getPolicyAction(policyActionId);
							policyAction.accept(this);
						}
					}
				}
			} catch(Exception ex) {
				logger.errorStackTrace(ex.getMessage(), ex);
				handleUndoFailedAsset(policy.getId(), ex, SAGAssetType.APIGateway_Policy, getAssetImporter("Policy", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * Builds the display name of a policy from the first API that references it. Service-level
		 * policies give "Policy For API name[version]", and scope-level ones add " Scope
		 * [scopeName]" from the first scope listing the policy. Any lookup failure, including a
		 * policy with no referencing API, is logged and falls back to the first localized name, or
		 * else the policy id. A null policy gives "".
		 */
		private String getPolicyName(Policy policy) {
			IAPIPolicyAssociationStore apiPolicyAssociationStore = (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
			if(policy == null) {
				return "";
			}
			try {
				// The association index lists ids of APIs referencing the policy; each is loaded
				// through the API manager.
				PolicyAPIIndex policyAPIIndex = apiPolicyAssociationStore.getPolicyAPIIndex(policy.getId());
				List<GatewayAPI> apis = policyAPIIndex.getReferences().stream().map(AssetImportHelper.getApiManager()::getApi).collect(Collectors.toList());
				// Only the first referencing API names the policy. An empty list throws here and
				// drops to the fallback name in the catch.
				GatewayAPI gatewayAPI = apis.get(0);

				// A scope-level policy whose scope cannot be found falls through to the fallback
				// name below.
				if(policy.getPolicyScope() == PolicyScope.SERVICE) {
					return "Policy For API " + gatewayAPI.getApiName() + "[" + gatewayAPI.getApiVersion() + "]";
				}

				if(policy.getPolicyScope() == PolicyScope.SCOPE) {
					Scope policyScope = gatewayAPI.getScopes().stream().filter(scope -> scope.getPolicies()
						.contains(policy.getId())).findFirst().orElse(null);

					if(policyScope != null) {
						return "Policy For API " + gatewayAPI.getApiName() + "[" + gatewayAPI.getApiVersion() + "] Scope [" + policyScope.getName() + "]";
					}
				}
			} catch(Exception ex) {
				// The policy name is just used for exported display purposes, just create our own if the APIs lookup fails for any reason
				logger.error("0600.9999", new Object[]{"Not able to map api for policy - " + policy.getId() + " message - " + ex.getMessage()});
			}

			// Uses the first entry of the policy's localized names when present, otherwise the raw
			// id.
			return CollectionUtils.neitherNullNorEmpty(policy.getNames()) ? policy.getNames().get(0).getValue() : policy.getId();
		}


		/**
		 * Relocates one already written policy action entry beneath parentPath and updates the
		 * path map. If no path is recorded for the id, nothing is moved.
		 */
		private void replacePolicyActionEntry(String policyActionId, String parentPath) {
			String policyActionPath = zipFile.getAssetIdEntryPathMap().get(policyActionId);
			if (policyActionPath != null)	{
				String newPath = parentPath + PATH_SEPARATOR + policyActionPath;
				zipFile.getAssetIdEntryPathMap().put(policyActionId, newPath);
				moveEntry(policyActionPath, newPath);
			}
		}
		
		
		/**
		 * Exports one policy action into "<parent>/<implType>", with no per-id subfolder, then
		 * follows what its template key and parameters refer to. Mashup routing pulls in the
		 * participating API, composition pulls in nested actions, mobile app protection pulls in
		 * the mobileApp setting, and AMQP routing pulls in the JMS connection alias. Parameters
		 * then add aliases, applications, assertions, key and trust stores, and stored passwords
		 * as dependencies.
		 */
		public void visit(PolicyAction policyAction) throws Exception {
			String parentPath = getParentPath();
			String id = policyAction.getId();
			if(entityVisited("PolicyAction", id, SAGAssetType.APIGateway_PolicyAction.getType())) {
				return;
			}
			try {
				String policyActionType = SAGAssetType.APIGateway_PolicyAction.getImplType();
				// The action folder sits directly in the parent's folder, e.g. parent
				// "Policy/Policy.7" gives "Policy/Policy.7/<implType>".
				String policyActionParentPath = (parentPath == null ? "" : parentPath + PATH_SEPARATOR) + policyActionType;
				String displayName = policyAction.getName(Locale.getDefault());
				PolicyAction cachePolicyAction = policyManager.getPolicyAction(policyAction.getId());
				// A threat-protection action visited without a parent path is filed under the
				// top-level Threat Protection folder; any other action gets its display name
				// prefixed with the name of its parent policy.
				if( policyManager.isEGPolicyAction(policyAction) && CollectionUtils.eitherNullOrEmpty(getParentPath()) ) {
					policyActionParentPath = THREAT_PROTECTION;
				} else {
					// The parent policy is resolved from the manager's copy of the action, not the
					// object being visited.
					Policy parentPolicy = PolicyUtil.getParentPolicy(cachePolicyAction);
					if(parentPolicy != null) {
						displayName = "Policy Action [" + displayName + "] -> " + getPolicyName(parentPolicy);
					}
				}
			    setParentPath(policyActionParentPath);
			    AcdlAsset asset = getACDLAsset(policyAction, id, displayName, SAGAssetType.APIGateway_PolicyAction, policyActionParentPath);
				String policyActionTemplateKey = policyAction.getTemplateKey();
				// Template keys are compared case-insensitively, so "MashupRouting" takes this
				// branch too.
				if("mashupRouting".equalsIgnoreCase(policyActionTemplateKey)) {
					String participatingAPIId = null;
					if (CollectionUtils.neitherNullNorEmpty(policyAction.getParameters())) {
						for(PolicyActionParameter param : policyAction.getParameters()) {
							if("mashupEndpointDetails".equalsIgnoreCase(param.getTemplateKey())) {
								// Only the first mashupEndpointDetails parameter is inspected, and
								// within it the first gatewayAPIKey value is taken as the
								// participating API id.
								for(PolicyActionParameter endpointParams : param.getParameters()) {
									if("gatewayAPIKey".equalsIgnoreCase(endpointParams.getTemplateKey())) {
										participatingAPIId = endpointParams.getValues().get(0);
										break;
									}
								}
								break;
							}
						}
					}

					// No participating API id means nothing more to export for this mashup; the
					// action itself is already written.
					if(CollectionUtils.eitherNullOrEmpty(participatingAPIId)) {
						logger.debugString(() -> "No Pariticapting API foung for mashup policy action - " + policyAction.getId());
					} else {
						GatewayAPI participatingAPI = AssetImportHelper.getApiManager().getApi(participatingAPIId);
						String paParentPath = getParentPath();
						try {
							// The parent path is cleared while the participating API is visited
							// and restored afterwards. visit(GatewayAPI) sets an absolute folder
							// of its own.
							setParentPath("");
							createAssetDependency(asset, SAGAssetType.APIGateway_API, participatingAPIId);
							participatingAPI.accept(this);
						} finally {
							setParentPath(paParentPath);
						}
					}
				} else if("mashupComposition".equalsIgnoreCase(policyActionTemplateKey)) {
					// Each id in the first policyActionList parameter is loaded and visited under
					// the current parent path, which is this action's folder.
					if (CollectionUtils.neitherNullNorEmpty(policyAction.getParameters())) {
						for(PolicyActionParameter param : policyAction.getParameters()) {
							if("policyActionList".equalsIgnoreCase(param.getTemplateKey())) {
								for(String entry : param.getValues()) {
									PolicyAction compositePolicyAction = policyManager.getPolicyAction(entry);
									compositePolicyAction.accept(this);
								}
								break;
							}
						}
					}
				} else if("mobileAppProtectionFilter".equalsIgnoreCase(policyActionTemplateKey)) {
					// The mobileApp administration setting is exported only when a filterCondition
					// names both an application and a device type. The loop stops at the first
					// such condition.
					if (CollectionUtils.neitherNullNorEmpty(policyAction.getParameters())) {
						for(PolicyActionParameter param : policyAction.getParameters()) {
							if("filterCondition".equalsIgnoreCase(param.getTemplateKey())) {
								String mobileApp = null;
								String mobileDev = null;
								for(PolicyActionParameter endpointParams : param.getParameters()) {
									if("applicationName".equalsIgnoreCase(endpointParams.getTemplateKey())) {
										mobileApp = endpointParams.getValues().get(0);
									} else if("deviceType".equalsIgnoreCase(endpointParams.getTemplateKey())) {
										mobileDev = endpointParams.getValues().get(0);
									}
								}
								// Both values are needed, since a filter with only one of them
								// references no mobile app setting.
								if(mobileApp != null && mobileDev != null) {
									Configuration mobileAppAndDev = AssetImportHelper.getConfigurationManager().getConfiguration("mobileApp");
									String paParentPath = getParentPath();
									try {
										createAssetDependency(asset, SAGAssetType.APIGateway_AdministratorSetting, "mobileApp");
										mobileAppAndDev.accept(this);
									} finally {
										setParentPath(paParentPath);
									}
									break;
								}

							}
						}
					}
					
				} else if("amqpRouting".equalsIgnoreCase(policyActionTemplateKey)) {
					// Every connectionAlias parameter is followed, using its first value as the
					// JMS connection alias name. An alias that cannot be found is skipped without
					// error.
					if (CollectionUtils.neitherNullNorEmpty(policyAction.getParameters())) {
						for(PolicyActionParameter param : policyAction.getParameters()) {
							if("connectionAlias".equalsIgnoreCase(param.getTemplateKey())) {
								String jmsConnectionName = param.getValues().get(0);
								JMSConnectionAlias jmsConnectionAlias =AssetImportHelper.getJMSManager().get(jmsConnectionName) ;
								if (jmsConnectionAlias != null) {
									createAssetDependency(
										asset,SAGAssetType.APIGateway_JMS_Connection_Alias,jmsConnectionName);
									jmsConnectionAlias.accept(this);
								}
							}
						}
					}
				}

				// One pass over the top-level parameters collects referenced ids into sets, so
				// duplicates export once. Key and trust stores under message security are visited
				// immediately instead.
				List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
				if(policyActionParameters != null) {
					Set<String> aliasNames = new HashSet<>();
					Set<String> applicationIds = new HashSet<>();
					List<String> passmanDataIds = new ArrayList<>();
					Set<String> assertions = new HashSet<>();
					

					// findAliasNames and findPasswords recurse into nested parameters themselves;
					// the other checks below look only at this top-level parameter.
					for(PolicyActionParameter policyActionParameter : policyActionParameters) {
						findAliasNames(policyActionParameter, aliasNames);
						findPasswords(policyAction, policyActionParameter, passmanDataIds);
						String policyActionParameterTemplateKey = policyActionParameter.getTemplateKey();
						// Values of consumerIds parameters are application ids.
						if(CONSUMER_IDS.equalsIgnoreCase(policyActionParameterTemplateKey)) {
							applicationIds.addAll(policyActionParameter.getValues());
						}
						//Send Assertions
						else if( BINDING_ASSERTION.equalsIgnoreCase(policyActionParameterTemplateKey) ) {
							assertions.addAll(policyActionParameter.getValues());
						}
						//Validate token assertions
						else if( TOKEN_ASSERTION.equalsIgnoreCase( policyActionParameterTemplateKey ) ) {
							// Only the first customToken child of a tokenAssertion parameter
							// contributes assertion ids.
							policyActionParameter.getParameters().stream()
									.filter(tokenAssertionPolicyActionParameter ->
											CUSTOM_TOKEN.equals(tokenAssertionPolicyActionParameter.getTemplateKey()))
									.findFirst()
									.ifPresent(tokenAssertionParameter ->
											assertions.addAll(tokenAssertionParameter.getValues()));
						}
						// Message Security
						else if( MESSAGE_SECURITY.equalsIgnoreCase( policyActionParameterTemplateKey ) ) {
							// Under messageSecurity, each signAndEncryptConfig child names a
							// keystore and truststore by the first value of its keyStoreAlias or
							// truststoreAlias sub-parameter. A missing store throws and aborts the
							// action export.
							List<PolicyActionParameter> parameters = policyActionParameter.getParameters();

							for(PolicyActionParameter param : parameters) {
								String templateKey = param.getTemplateKey();
								if( SIGN_AND_ENCRYPT_CONFIG.equals(templateKey) ) {
									for(PolicyActionParameter subParam : param.getParameters()) {
										if(KEY_STORE_ALIAS.equals(subParam.getTemplateKey() )) {
											visitKeystore(subParam.getValues().get(0), asset);
										}
										else if( TRUSTSTORE_ALIAS.equals(subParam.getTemplateKey() )) {
											visitTruststore(subParam.getValues().get(0), asset);
										}
									}
								}
							}

						}
						
						// Adds applications matched by context-based routing conditions to the
						// same applicationIds set.
						addContextBasedRoutingConsumer(policyActionTemplateKey, applicationIds,
							policyActionParameter);
					}
					// The stage-specific alias is preferred; with a stage set and no match, the
					// stage-less alias is used.
					for(String aliasName : aliasNames) {
						Alias alias = aliasManager.getAlias(aliasName, stage);
						if (stage != null && alias == null) {
							alias = aliasManager.getAlias(aliasName);
						}
						if(alias != null) {
							// Cloned before clearing the stage, so the exported copy is
							// stage-neutral and the alias held by the manager is left as it was.
							alias = (Alias) alias.clone();
							alias.setStage( null );
							createAssetDependency(asset, SAGAssetType.APIGateway_Alias, alias.getId());
							String policyActionParent = getParentPath();
							try {
								setParentPath("Alias");
								alias.accept(this);
							}finally {
								setParentPath(policyActionParent);
							}
						}
					}
					// Application ids that no longer resolve are skipped without a dependency.
					for(String applicationId : applicationIds) {
						Application application = applicationManager.getApplication(applicationId);
						if( application == null ) { continue; }
						createAssetDependency(asset, SAGAssetType.APIGateway_Application, application.getApplicationID());
						application.accept(this);
					}
					// Assertions are filed under the "Assertion" folder; ids that do not resolve
					// are skipped.
					for(String assertionId: assertions) {
						AssertionManager assertionManager = AssetImportHelper.getAssertionManager();
						AssertionConfiguration assertionConfiguration = assertionManager.getAssertion( assertionId );
						String tempParentPath = getParentPath();

						if(assertionConfiguration!=null){
							try {
								setParentPath("Assertion");
								createAssetDependency(asset, SAGAssetType.APIGateway_Assertion, assertionConfiguration.getEntityId());
								assertionConfiguration.accept(this);
							}
							finally {
								setParentPath(tempParentPath);
							}
						}
					}

					// Password handles found in secure parameters become PassmanData dependencies;
					// handles with no stored data are skipped inside createPassmanDependency.
					createPassmanDependency(asset, passmanDataIds);
				}
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_PolicyAction, getAssetImporter("PolicyAction", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * Only for a contextBasedRouting action's contextRules parameter. It looks at each
		 * transformationCondition under transformationConditions whose operator is equals or
		 * equalsIgnoreCase and whose variable mentions application.name or application.id, and
		 * adds the matching application id. Example: operator "equals", variable containing
		 * "application.name", value "Shop" adds the id of the first application named Shop.
		 */
		private void addContextBasedRoutingConsumer(String policyActionTemplateKey, Set<String> applicationIds,
			PolicyActionParameter policyActionParameter) {
			String policyActionParameterTemplateKey = policyActionParameter.getTemplateKey();
			if(CONTEXT_BASED_ROUTING.equalsIgnoreCase(policyActionTemplateKey)
				&& CONTEXT_RULES.equalsIgnoreCase(policyActionParameterTemplateKey)) {
				if (CollectionUtils.isEmpty(policyActionParameter.getParameters())) {
					return;
				}
				// Each transformationConditions parameter contributes its child list; the lists
				// are processed one after another.
				List<List<PolicyActionParameter>> contextConditionsParameters = policyActionParameter.getParameters().stream().filter(
						pa -> "transformationConditions".equalsIgnoreCase(pa.getTemplateKey()))
						.map(PolicyActionParameter::getParameters).collect(Collectors.toList());

				if(CollectionUtils.neitherNullNorEmpty(contextConditionsParameters)) {
					for(List<PolicyActionParameter> contextConditionsParameter: contextConditionsParameters) {
						for (PolicyActionParameter contextCondition : contextConditionsParameter) {
							if (!"transformationCondition".equalsIgnoreCase(contextCondition.getTemplateKey())) {
								continue;
							}
							List<PolicyActionParameter> transformationConditionOperator =
									ConvertorHelper
									.getAllPolicyParametersByID("transformationConditionOperator",
											contextCondition.getParameters());
							if (CollectionUtils.isEmpty(transformationConditionOperator)) {
								continue;
							}
							String operator = ConvertorHelper.getValueFromPolicyActionParameter(
									contextCondition, "transformationConditionOperator");
							// Other operators such as contains cannot identify one application, so
							// they are skipped.
							if (!"equals".equalsIgnoreCase(operator) && !"equalsIgnoreCase".equalsIgnoreCase(operator)) {
								continue;
							}
							String variable = ConvertorHelper.getValueFromPolicyActionParameter(contextCondition,
									"transformationVariable");
							if (CollectionUtils.isBlank(variable)) {
								continue;
							}
							// A variable mentioning both application.name and application.id runs
							// both branches and may add two ids.
							if (variable.contains("application.name")) {
								String applicationName = ConvertorHelper
										.getValueFromPolicyActionParameter(contextCondition,
												"transformationConditionValue");
								if (CollectionUtils.isBlank(applicationName)) {
									continue;
								}
								List<Application> applications = applicationManager.getApplicationsByName(applicationName);
								if (CollectionUtils.isEmpty(applications)) {
									logger.debugString(
											"No application found for application name : " + applicationName);
									continue;
								}
								logger.debugString("Adding application to the export list Application ID : "
										+ applications.get(0).getApplicationID());
								applicationIds.add(applications.get(0).getApplicationID());
							}
							// The value is taken as an application id and kept only if that
							// application exists.
							if (variable.contains("application.id")) {
								String applicationId = ConvertorHelper.getValueFromPolicyActionParameter(
										contextCondition, "transformationConditionValue");
								if (CollectionUtils.isBlank(applicationId)) {
									logger.debugString("No application found for application id : " + applicationId);
									continue;
								}
								Application application = applicationManager.getApplication(applicationId);
								if (application == null) {
									continue;
								}
								logger.debugString("Adding application to the export list Application ID : "
										+ application.getApplicationID());
								applicationIds.add(application.getApplicationID());
							}
						}
					}
				}
			}
		}

		/**
		 * Exports an alias entry and its properties, then follows type-specific references. SAML
		 * issuer, service registry and auth server aliases pull in key and trust stores. Auth
		 * server aliases also pull in the introspection user and a provider alias, and third-party
		 * OAuth2 aliases pull in their provider alias. Secret handles found in the alias become
		 * PassmanData dependencies.
		 */
		public void visit(Alias alias) throws Exception {
			logger.traceString( String.format( "visit(URL Alias: %s", alias.getId() ) );
			String name = alias.getName();
			String id = alias.getId();
			if(entityVisited("Alias", id, SAGAssetType.APIGateway_Alias.getType())) {
				return;
			}
			String parentPath = getParentPath();
			String keystoreId = null;
			try {
				// Secrets are read in masked form before serialization, and computeHandles lists
				// the password handles that the alias holds.
				alias.retrieveSecrets(new PassmanStore.MaskedPwdReader());
				List<String> passmanDataIds = new ArrayList<>();
				// Collected here but turned into dependencies at the end, after all other
				// references succeeded.
				alias.computeHandles(passmanDataIds);

				boolean isThirdPartyOauth2 = alias.getType() == AliasType.thirdpartyOAuth2;
				
				// Third-party OAuth2 aliases get a folder named by their id, "Alias/<id>" at top
				// level, so their provider alias can be placed inside it by addServiceProvider.
				if(isThirdPartyOauth2){
					String oAuth2Path = parentPath == null ? "Alias/"+id : parentPath + PATH_SEPARATOR +id;
					setParentPath(oAuth2Path);
				}

				AcdlAsset acdlAsset = getACDLAsset(alias, id, name, SAGAssetType.APIGateway_Alias, getParentPath());

				// Copies the alias properties into the descriptor asset through the serializer.
				ACDLAliasPropertySerializer propertySerializer = new ACDLAliasPropertySerializer(acdlAsset);
				alias.serializeProperties(propertySerializer);
				
				
				// The provider alias is placed beneath this alias's folder, or moved there if
				// already exported.
				if(isThirdPartyOauth2){
					addServiceProvider(acdlAsset, ((ThirdPartyOAuth2Alias)alias).getProviderName());
				}
				// Keystore ids are remembered so the catch block can roll back the keystore; with
				// several stores visited, only the last keystore id is kept.
				if( alias.getType() == AliasType.samlIssuer) {
					SignAndEncryptConfig signAndEncryptConfig = ((SAMLIssuerAlias)alias)
							.getSignAndEncryptConfig();
					
					if( signAndEncryptConfig != null ) {
						String keystoreName = signAndEncryptConfig.getKeyStoreAlias();
						String truststoreName = signAndEncryptConfig.getTruststoreAlias();
						keystoreId = visitKeystore(keystoreName, acdlAsset);
						visitTruststore(truststoreName, acdlAsset);
					}
				} else if( alias.getType() == AliasType.serviceRegistryAlias ) {
					String keystoreName = ((ServiceRegistryModel)alias).getKeystoreAlias();
					String truststoreName = ((ServiceRegistryModel)alias).getTrustStoreAlias();
					keystoreId = visitKeystore(keystoreName, acdlAsset);
					visitTruststore(truststoreName, acdlAsset);
				} else if(alias.getType() == AliasType.authServerAlias) {
					// The truststore id is kept for rolling back when the provider alias below
					// fails.
					String truststoreId = null;
					AuthServerAlias authServerAlias = (AuthServerAlias)alias;
					AuthServerAlias.LocalIntrospectionConfig localIntrospectionConfig =
							authServerAlias.getLocalIntrospectionConfig();

					if( localIntrospectionConfig != null ) {
						truststoreId = visitTruststore(localIntrospectionConfig.getTrustStoreAlias(), acdlAsset);
					}

					AuthServerAlias.RemoteIntrospectionConfig remoteIntrospectionConfig =
							authServerAlias.getRemoteIntrospectionConfig();
					
					if( remoteIntrospectionConfig != null ) {
						visitUser(acdlAsset, remoteIntrospectionConfig.getUser(), false);
					}

					// Failure of the provider alias is contained: the provider and the
					// introspection truststore are undone, but the auth server alias itself
					// continues to export.
					String providerName = authServerAlias.getProviderName();
					if( !StringUtils.isEmpty(providerName) ) {
						Alias providerAlias = aliasManager.getAlias(providerName);
						if( providerAlias != null ) {
							try {
								createAssetDependency(acdlAsset, SAGAssetType.APIGateway_Alias, providerAlias.getId());
								providerAlias.accept(this);
							} catch(Exception ex) {
								// The provider is undone through the Alias importer with whatever
								// assetMap holds for its id.
								AssetImporter assetImporter = getAssetImporter("Alias", ex);
								if( assetImporter != null ) {
									assetImporter.undoExport(assetMap.get(providerAlias.getId()));
								}
								
								if( truststoreId != null ) {
									handleUndoFailedAsset(truststoreId, ex, null, getAssetImporter("Truststore", ex), false);
								}
							}
						}
					}

					// The SSL config's keystore and truststore are exported after the provider
					// step; they replace any earlier keystore id kept for rollback.
					AuthServerAlias.SSLConfig sslConfig = authServerAlias.getSslConfig();
					if( sslConfig != null ) {
						String keystoreName = sslConfig.getKeyStoreAlias();
						String truststoreName = sslConfig.getTrustStoreAlias();
						keystoreId = visitKeystore(keystoreName, acdlAsset);
						visitTruststore(truststoreName, acdlAsset);
					}
				}

				// Done last so that a failure above undoes the alias before its password entries
				// are added.
				createPassmanDependency(acdlAsset, passmanDataIds);
				
			} catch(Exception ex) {
				logger.errorStackTrace(ex.getMessage(), ex);
				// The keystore exported by this alias is undone without a failure log entry of its
				// own; the alias failure is logged next.
				if( keystoreId != null ) {
					handleUndoFailedAsset(keystoreId, ex, null, getAssetImporter("Keystore", ex), false);
				}

				// Logs the alias as failed, or undoes its entry if it was already written, then
				// rethrows to the caller.
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_Alias, getAssetImporter("Alias", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * A blank provider name does nothing. Otherwise the dependency is recorded by provider
		 * name, not id, and the provider alias is placed under the current parent path.
		 */
		private void addServiceProvider(AcdlAsset asset, String providerName) throws Exception {
			if(CollectionUtils.eitherNullOrEmpty(providerName)) {
				return;
			}
			createAssetDependency(asset, SAGAssetType.APIGateway_Alias, providerName);
			replaceProviderAlias(providerName);	
		}
		
		/**
		 * Places the provider alias named providerName under the current parent path. An already
		 * exported provider has its entry moved there by prefixing its stored path; a new one is
		 * visited with parent "<parent>/Alias", or "/Alias" when there is no parent. The parent
		 * path is restored in finally.
		 */
		private void replaceProviderAlias(String providerName) throws Exception {
			
			String parentPath = getParentPath();
			try {
				Alias alias = aliasManager.getAlias(providerName);
				// The alias is looked up by name first, and the visited check uses its id.
				if(entityVisited("Alias", alias.getId(), SAGAssetType.APIGateway_Alias.getType())) {
					Map<String, String> assetIdEntryPathMap = zipFile.getAssetIdEntryPathMap();
					String providerOldPath = assetIdEntryPathMap.get(alias.getId());
					// Example: parent "Alias/a1" and stored "Alias/p1" give "Alias/a1/Alias/p1".
					String providerNewPath = parentPath + PATH_SEPARATOR + providerOldPath;
					assetIdEntryPathMap.put(alias.getId(), providerNewPath);
					moveEntry(providerOldPath, providerNewPath);
				} else {
					// With no parent the folder starts with a separator, "/Alias".
					String providerParentPath = (parentPath == null ? "/Alias" :  parentPath + "/Alias");
					setParentPath(providerParentPath);
					alias.accept(this);
				}
			} catch(Exception ex){
				throw ex;
			}finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * Exports an application under "<implType>/<implType>.<id>", then follows its consumed
		 * APIs when APIs are included. It also exports its access key password, its authentication
		 * strategies, its registered-application record and its team ACL. Any failure undoes the
		 * application entry and rethrows.
		 */
		public void visit(Application application) throws Exception {
			if(entityVisited("Application", application.getApplicationID(), SAGAssetType.APIGateway_Application.getType()) ) {
				return;
			}
			String parentPath = getParentPath();
			try {
				// The folder uses the impl type of SAGAssetType.AgileApps_APPLICATION while the
				// asset itself is typed APIGateway_Application.
				String applicationType = SAGAssetType.AgileApps_APPLICATION.getImplType();
				String applicationParentPath =  applicationType+ PATH_SEPARATOR + applicationType + "." + application.getApplicationID();
				setParentPath(applicationParentPath);
				AcdlAsset asset = getACDLAsset(application, application.getApplicationID(), application.getName()
				, SAGAssetType.APIGateway_Application, applicationParentPath);
				
				// Consumed APIs are visited with this application's folder as parent;
				// visit(GatewayAPI) then chooses its own absolute folder.
				if(getIncludeOptions().isIncludeApis()) {
					List<String> apis = applicationManager.getConsumedAPIs(application.getApplicationID());
				
					if( apis != null ) {
						for( String apiId : apis ) {
							createAssetDependency(asset, SAGAssetType.APIGateway_API, apiId);
							GatewayAPI api = apiManager.getApi(apiId);
							api.accept( this );
						}
					}
				}

				List<String> passmanDataIds = new ArrayList<String>();
				// The password handle is the prefix "API_ACCESS_KEY" followed by the application
				// id, e.g. "API_ACCESS_KEYa1".
				passmanDataIds.add("API_ACCESS_KEY"+application.getApplicationID());
				createPassmanDependency(asset,passmanDataIds );

				// Strategy ids are iterated directly by createStrategyDependency, so the
				// application must return a non-null collection.
				createStrategyDependency(asset, application.getAuthStrategyIds());
				// A null registered application is skipped by
				// createRegisteredApplicationDependency.
				RegisteredApplication registeredApplication =
						applicationManager.getRegisteredApplicationManager()
								.getRegisteredApplication(application.getApplicationID());
				createRegisteredApplicationDependency(asset, registeredApplication);

				exportTeams(application.getApplicationID(), asset);
			} catch(Exception ex) {
				handleUndoFailedAsset(application.getApplicationID(), ex, SAGAssetType.APIGateway_Application, getAssetImporter("Application", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * Exports the registration of an application against APIs into "<parent>/<implType>". The
		 * descriptor asset is named by application id, and the display name is "<implType> [
		 * applicationName ]". The placeholder application id uses its own text as the name instead
		 * of an application lookup.
		 */
		public void visit(RegisteredApplication registeredApplication) throws Exception {
			if(entityVisited("RegisteredApplication",
					registeredApplication.getEntityId(),
					SAGAssetType.APIGateway_RegisteredApplication.getType()) ) {
				return;
			}
			String parentPath = getParentPath();
			try {
				String registeredApplicationType = SAGAssetType.APIGateway_RegisteredApplication.getImplType();
				// A null parent path gives just the impl type as the folder.
				String registeredApplicationPath = (parentPath == null ? "" : parentPath + PATH_SEPARATOR) + registeredApplicationType;
				setParentPath(registeredApplicationPath);

				String applicationName;
				// The placeholder has no real application behind it, so no lookup is attempted.
				if( EMPTY_REGISTERED_APPLICATION.equals(registeredApplication.getApplicationId()) ) {
					applicationName = EMPTY_REGISTERED_APPLICATION;
				} else {
					applicationName = applicationManager.getApplication(registeredApplication.getApplicationId()).getName();
				}
				// Example: application "Shop" gives "<implType> [ Shop ]".
				String displayName = registeredApplicationType + " [ " + applicationName + " ]";

				getACDLAsset(registeredApplication, registeredApplication.getApplicationId(),
						displayName, SAGAssetType.APIGateway_RegisteredApplication,
						getParentPath());


			} catch(Exception ex) {
				handleUndoFailedAsset(registeredApplication.getEntityId(),
						ex, SAGAssetType.APIGateway_RegisteredApplication,
						getAssetImporter("RegisteredApplication", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}
		
		/**
		 * Records a dependency of parent on a child named by the child type string followed
		 * directly by the id, with no separator: type "T" and id "42" give "T42". A null type
		 * string becomes the literal two-quote text. With a null parent the call only logs.
		 */
		protected void createAssetDependency(AcdlAsset parent, SAGAssetType childType, String childId) {
			// The same concatenation must be used wherever an asset and its dependents are matched
			// by name.
			String childName = ((childType.getType() == null ? "\"\"" : childType.getType()) + childId);
			logger.debugString(String.format("createAssetDependency(AcdlAsset: %s)", childName ));
			if(parent != null) {
				logger.debugString(String.format("ParentAsset: %s", parent.getName()) );
				AcdlAssetDependency dependency = new AcdlAssetDependency(childName, AcdlConstants.SAGApplicationNs.APIGateway);
				parent.applyDependency(dependency);
			}
		}
		
		/**
		 * Checks and logs visited state only; scope data produces no archive entry.
		 */
		public void visit(ScopeData scopeData) throws Exception {
			if(entityVisited("ScopeData", scopeData.getName(), SAGAssetType.APIGateway_ScopeData.getType()) ) {
				return;
			}
		}
		
		/**
		 * True when getACDLAsset has already recorded "<type>_<id>". entityName appears only in
		 * log lines. The lambdas defer string formatting until debug logging is enabled.
		 */
		private boolean entityVisited(String entityName, String id, String type) {
			logger.debugString( () -> String.format( "visit(%s: %s)", entityName, id ) );
			if(visitedObjects.contains(type+"_"+id)) {
				logger.debugString( () -> String.format( "%s %s has already been visited", entityName, id ) );
				return true;
			}
			return false;
		}

		/**
		 * Exports a subscription with display name "<package>_<plan>_subscription", or
		 * "subscription" when either lookup fails. It then follows its plan, package and
		 * applications. No path is passed, so the entry lands in the asset type's implementation
		 * folder.
		 */
		public void visit(Subscriptions subscriptions) throws Exception {
			if(entityVisited("Subscriptions", subscriptions.getId(), SAGAssetType.APIGateway_Subscription.getType())) {
				return;
			}
			try {
				com.zallador.apigateway.packages.Package pkg = AssetImportHelper.getPackageManager().get(subscriptions.getPackageId());
				Plan plan = AssetImportHelper.getPlanManager().get(subscriptions.getPlanId());
				String displayName = "subscription";
				if(pkg != null && plan != null) {
					displayName = pkg.getName() + "_" + plan.getName() + "_subscription";
				}
				// The display name is computed from the same package and plan that visitPackages
				// loads again for export.
				AcdlAsset asset = getACDLAsset(subscriptions, subscriptions.getId(),
						displayName, SAGAssetType.APIGateway_Subscription);
				visitPackages(asset, subscriptions.getPackageId(), subscriptions.getPlanId(), subscriptions.getAppIds());
			} catch(Exception ex) {
				handleUndoFailedAsset(subscriptions.getId(), ex, SAGAssetType.APIGateway_Subscription, getAssetImporter("Subscription", ex));
				throw ex;
			}
		}

		/**
		 * Exports the plan, the package and each application of a subscription, in that order,
		 * recording each dependency before its lookup. A missing plan, package or application
		 * throws AssetNotFoundException and aborts the subscription.
		 */
		private void visitPackages(AcdlAsset asset, String packageId, String planId
			, Collection<String> applicationIds) throws Exception {
			// A blank plan id exports no plan.
			if (CollectionUtils.neitherNullNorEmpty(planId)) {
				createAssetDependency(asset, SAGAssetType.APIGateway_Plan, planId);
				Plan plan = AssetImportHelper.getPlanManager().get(planId);
				if( plan == null ) {
					throw new AssetNotFoundException(
						SAGAssetType.APIGateway_Plan + " [ "
						+ planId + " ] Not Found ", asset);
				}
				plan.accept(this);
			}
			
			// A blank package id exports no package.
			if (CollectionUtils.neitherNullNorEmpty(packageId)) {
				createAssetDependency(asset, SAGAssetType.APIGateway_Package, packageId);
				com.zallador.apigateway.packages.Package pkg = AssetImportHelper.getPackageManager().get(packageId);
				if( pkg == null ) {
					throw new AssetNotFoundException(
						SAGAssetType.APIGateway_Package + " [ "
						+ packageId + " ] Not Found ", asset);
				}
				pkg.accept(this);
			}
			
			// An empty or null application list exports no applications.
			if (CollectionUtils.neitherNullNorEmpty(applicationIds)) {
				for(String applicationId: applicationIds) {
					createAssetDependency(asset, SAGAssetType.APIGateway_Application, applicationId);
					Application application = applicationManager.getApplication(applicationId);
					if(application == null) {
						throw new AssetNotFoundException(
							SAGAssetType.APIGateway_Application + " [ "
							+ applicationId + " ] Not Found ", asset);
					}
					application.accept(this);
				}
			}
		}
		
		/**
		 * Exports an administration setting. At top level, a null parent path, it goes into the
		 * impl-type folder; when reached from another asset it goes into "<implType>/<category>",
		 * with category "General" for unknown ids. Settings that list child entities get an extra
		 * folder level named after the known configuration. The setting then pulls in groups,
		 * stores, users or listener ports depending on its id, and finally its password handles.
		 */
		public void visit(Configuration configuration) throws Exception {
			String configId = configuration.getConfigId();
			String parentPath = getParentPath();
			if(entityVisited("Configuration", configId, SAGAssetType.APIGateway_AdministratorSetting.getType())) {
				return;
			}
			String keystoreId = null;
			try {
				String implType = SAGAssetType.APIGateway_AdministratorSetting.getImplType();
				AssetImportHelper.CONFIGURATIONS conf = AssetImportHelper.CONFIGURATIONS.getConfById(configId);
				// Unknown configuration ids, those not in the helper's CONFIGURATIONS table, are
				// filed under "General" and named by their raw id.
				String prefix = (conf!= null)? conf.getCategory() : "General";
				Map<String,Object> properties = configuration.getProperties();
				Object dataType = properties.get(DATA_TYPE);
				// Note the asymmetry: a top-level setting sits directly in the impl-type folder,
				// while a nested one gets the category level.
				setParentPath(parentPath ==  null ? implType  : implType + "/" + prefix);
				boolean dataTypeAvailable = dataType != null;
				// The presence of the _dataType property marks a setting whose children are
				// aliases or assertions listed in _entityIds.
				if(dataTypeAvailable) {
					setParentPath(getParentPath() + "/" + conf.getName());
				}
				String name = conf == null ? configId : conf.getName();
				AcdlAsset asset = getACDLAsset(configuration, configId, name, SAGAssetType.APIGateway_AdministratorSetting, getParentPath());
				if(dataTypeAvailable) {
					// Children are exported or relocated beneath this setting's folder; failures
					// of individual children are dropped inside visitConfigurationChildEntity.
					Collection<String> entityIds = (Collection<String>) properties.get(ENTITY_IDS);
					if(entityIds != null) {
						visitConfigurationChildEntity(asset, entityIds, (String) dataType );
					}
				}
				List<String> passmanDataIds = new ArrayList<String>();
				// For the LDAP setting, each directory contributes its group, which is exported,
				// and a password handle "LDAP_DIRECTORY_PASSWORD_HANDLE<principal>".
				if("ldapConfig".equalsIgnoreCase(configId)) {
					if( properties.get(configId) != null ) {
						ObjectMapper objectMapper = new ObjectMapper();
						LDAPConfiguration configProperties = objectMapper.convertValue(properties.get(configId), LDAPConfiguration.class);
						List<LDAPDirectory> ldapDirectoryList = configProperties.getLdapDirectoryList();
						List<String> groupIds = new ArrayList<String>();
						if(ldapDirectoryList != null) {
							ldapDirectoryList.forEach((ldap) -> {
								groupIds.add(ldap.getGroup());
								passmanDataIds.add("LDAP_DIRECTORY_PASSWORD_HANDLE" + ldap.getPrincipal());
							});
						}
						visitGroups(asset, groupIds);
					}
				} else if(STR_EMAIL_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
					// The email destination's truststore is exported only when truststores are
					// requested.
					if( getIncludeOptions().isIncludeTruststores() ) {
						String truststoreAlias = (String)properties.get(TRUSTSTORE_ALIAS);
						visitTruststore( truststoreAlias, asset );
					}
				} else if("passwordExpiry".equalsIgnoreCase(configId)) {
					if( getIncludeOptions().isIncludeUsers() ) {
					SearchManager mgr = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");
						// applicableUsers holds login ids separated by ";": "u1;u2" gives [u1,
						// u2], filtered to promoted users in promotion mode. Each login id is
						// resolved to a user id through search.
						String applicableUsers = (String)properties.get("applicableUsers");
						List<String> usersList = assetsToPromote(applicableUsers == null ? Collections.<String>emptyList()
								: Arrays.asList(applicableUsers.split(";")), includeOptions.getPromotedUsersList());

						for(String eachUserLoginId : usersList) {
							String userId = mgr.getIdBasedOnName("loginId", eachUserLoginId, SearchFactory.TYPES.USERS, "users");
							visitUser( asset, userId, false);
						}
					}
				} else if("keystore".equalsIgnoreCase(configId)) {
					// The keystore setting names inbound and outbound stores. Both pairs are
					// exported, and the id kept for rollback ends up as the outbound keystore.
					String keystoreName = (String)properties.get("keystoreName");
					String truststoreName = (String)properties.get("truststoreName");
					keystoreId = visitKeystore( keystoreName, asset );
					visitTruststore( truststoreName, asset );

					keystoreName = (String) properties.get("outboundKeystoreName");
					truststoreName = (String)properties.get("outboundTruststoreName");
					keystoreId = visitKeystore( keystoreName, asset );
					visitTruststore( truststoreName, asset );

				} else if( configId.startsWith("HTTP")) {
					// Listener settings, ids starting with "HTTP", pull in their stores and, for
					// reverse-invoke listeners, their internal ports.
					visitPorts( properties, asset );
				}
				// Fixed password handles for destination settings are added to those collected
				// above, then exported together.
				computeConfigurationPassmanHandles(configId, passmanDataIds);
				createPassmanDependency(asset, passmanDataIds);
			} catch(Exception ex) {
				// Only keystore and listener settings roll back a keystore, and only when
				// keystoreId was set by the code above.
				if( ("keystore".equalsIgnoreCase(configId) || configId.startsWith("HTTP")) && keystoreId != null ) {
					handleUndoFailedAsset(keystoreId, ex, null, getAssetImporter("Keystore", ex), false);
				}
				handleUndoFailedAsset(configId, ex, SAGAssetType.APIGateway_AdministratorSetting, getAssetImporter("AdministratorSetting", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}
		
		
		private void visitPorts(Map<String,Object> properties, AcdlAsset asset) throws Exception {
			String keystoreName = (String)properties.get("keyStore");
			String truststoreName = (String)properties.get("trustStore");
			visitKeystore( keystoreName, asset );
			visitTruststore( truststoreName, asset );
			
			// Only the reverse-invoke listener type has internal ports to follow.
			if ("revinvoke".equals(properties.get("listenerType"))) {
				boolean internalSsl = false;
				String internalPortId = "HTTPListener@" + properties.get("internalPort");
				Configuration internalPort = AssetImportHelper.getConfigurationManager().getConfiguration(internalPortId);
				
				// Plain HTTP is tried first; the HTTPS fallback also decides the scheme used for
				// every additional port.
				if (internalPort == null) {
					internalPortId = "HTTPSListener@" + properties.get("internalPort");
					internalSsl = true;
					internalPort = AssetImportHelper.getConfigurationManager().getConfiguration(internalPortId);
				}
				
				createAssetDependency(asset, SAGAssetType.APIGateway_AdministratorSetting, internalPortId);
				visit(internalPort);
				
				// A comma-separated list of further internal port numbers; null means none.
				String addInternalPorts = (String)properties.get("addInternalPorts");
				
				if (addInternalPorts != null) {
					String[] moreInternalPorts = addInternalPorts.split(",");
					
					for(String addInternalPort: moreInternalPorts) {
						if (!addInternalPort.isEmpty()) {
							// Every extra port inherits the scheme chosen for the main internal
							// port, without being checked for the other scheme.
							if (internalSsl) {
								internalPortId = "HTTPSListener@" + addInternalPort;
							} else {
								internalPortId = "HTTPListener@" + addInternalPort;
							}
							
							internalPort = AssetImportHelper.getConfigurationManager().getConfiguration(internalPortId);
							createAssetDependency(asset, SAGAssetType.APIGateway_AdministratorSetting, internalPortId);
							visit(internalPort);
						}
					}
				}
			}
		}
		
		/**
		 * Exports each group id as a dependency of asset. Blank ids and "Everybody" are skipped.
		 * An already exported group gets a dependency only in promotion mode. Ids with no group
		 * are ignored. A failing group is undone through the Group importer and does not fail the
		 * caller.
		 */
		private void visitGroups(AcdlAsset asset, List<String> groupIds) throws AssetNotFoundException {
			for(String groupId:groupIds) {
				if(CollectionUtils.isBlank(groupId)) {
					continue;
				}
				else if(entityVisited("Group", groupId, SAGAssetType.APIGateway_GatewayGroup.getType())) {
					// Outside promotion, a group seen before gets no additional dependency from
					// this asset.
					if(includeOptions.isPromotion()) {
						createAssetDependency(asset, SAGAssetType.APIGateway_GatewayGroup, groupId);
					}
					continue;
				} else if( "Everybody".equals(groupId)) {
					// The built-in group "Everybody" is never exported as a dependency.
					continue;
				}
				Group group = groupManager.get(groupId);
				if(group != null) {
					try {
						createAssetDependency(asset, SAGAssetType.APIGateway_GatewayGroup, groupId);
						group.accept(this);
					} catch(Exception ex) {
						// Undo only: the exception is not logged as a failure entry and not
						// rethrown.
						AssetImporter assetImporter = getAssetImporter("Group", ex);
						if( assetImporter != null ) {
							assetImporter.undoExport(assetMap.get(groupId));
						}
					}
				}					
			}
		}
		
		/**
		 * Places each child alias or assertion of a configuration beneath it. dataType "alias"
		 * selects aliases, and any other value is treated as assertions. Children already exported
		 * get a dependency and have their entry moved under the configuration's folder;
		 * third-party OAuth2 aliases also have their provider moved. New children are visited
		 * under "<parent>/<CapitalizedType>". Exceptions from individual children are dropped.
		 */
		private void visitConfigurationChildEntity(AcdlAsset asset, Collection<String> entityIds, String dataType) {
			if(CollectionUtils.eitherNullOrEmpty(entityIds)) {
				return;
			}
			String parent = getParentPath();	
			try {
				for(String entityId: entityIds) {
					// Chosen per entity; it is the same for every entity in one call because
					// dataType does not change.
					SAGAssetType entityType = ALIAS.equalsIgnoreCase(dataType) ? SAGAssetType.APIGateway_Alias
							: SAGAssetType.APIGateway_Assertion;
					// Checked directly against visitedObjects with the same "<type>_<id>" form
					// entityVisited uses.
					if(visitedObjects.contains(entityType.getType() + "_" + entityId)) {
						createAssetDependency(asset, entityType, entityId);
						Map<String, String> assetIdEntryPathMap = zipFile.getAssetIdEntryPathMap();
						String entityOldPath = assetIdEntryPathMap.get(entityId);
						// Example: parent "AdministratorSetting/Security/Aliases" and stored
						// "Alias/x" give "AdministratorSetting/Security/Aliases/Alias/x".
						String entityNewPath = parent + PATH_SEPARATOR + entityOldPath;
						assetIdEntryPathMap.put(entityId, entityNewPath);
						moveEntry(entityOldPath, entityNewPath);
						if(ALIAS.equalsIgnoreCase(dataType)) {
							Alias alias = aliasManager.getAliasById(entityId);
							// The provider alias of a third-party OAuth2 alias follows it into the
							// new folder; a failure there is ignored.
							if(alias.getType() == AliasType.thirdpartyOAuth2) {
								try {
									replaceProviderAlias(((ThirdPartyOAuth2Alias)alias).getProviderName());
								} catch(Exception e) {
									
								}
							}
						}
						continue;
					}
					// WordUtils.capitalize turns "alias" into "Alias" and "assertion" into
					// "Assertion" for the folder name.
					String parentPath = parent+PATH_SEPARATOR+WordUtils.capitalize(dataType);
					if(ALIAS.equalsIgnoreCase(dataType)) {
						String tempParentPath = getParentPath();
						try {
							setParentPath(parentPath);
							AliasManager aliasManager = AssetImportHelper.getAliasManager();
							createAssetDependency(asset, SAGAssetType.APIGateway_Alias, entityId);
							Alias alias = aliasManager.getAliasById(entityId);
							alias.accept(this);
						} catch(Exception e) {
						} finally {
							setParentPath(tempParentPath);
						}
					} else if(ASSERTION.equalsIgnoreCase(dataType)) {
						String tempParentPath = getParentPath();
						try {
							setParentPath(parentPath);
							AssertionManager assertionManager = AssetImportHelper.getAssertionManager();
							createAssetDependency(asset, SAGAssetType.APIGateway_Assertion, entityId);
							AssertionConfiguration assertion = assertionManager.getAssertion(entityId);
							assertion.accept(this);
						} catch(Exception e) {
						} finally {
							setParentPath(tempParentPath);
						}
					}
				}
			} finally {
				setParentPath(parent);	
			}
		}


		/**
		 * Exports a portal gateway into its type folder, with display name from the gateway name,
		 * and two stored passwords keyed by its id.
		 */
		public void visit(PortalGateway portalGateway) throws Exception {
			String id = portalGateway.getId();
			if(entityVisited("PortalGateway", id, SAGAssetType.APIGateway_PortalGateway.getType()) ) {
				return;
			}
			try {
				AcdlAsset asset = getACDLAsset(portalGateway, id, portalGateway.getGatewayName()
				, SAGAssetType.APIGateway_PortalGateway);

				List<String> passmanDataIds = new ArrayList<String>();
				// Handles are the id followed by "GATEWAY" and by "APIPORTAL"; handles with no
				// stored data are skipped.
				passmanDataIds.add(id+"GATEWAY");
				passmanDataIds.add(id+"APIPORTAL");
				createPassmanDependency(asset,passmanDataIds );
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_PortalGateway, getAssetImporter("PortalGateway", ex));
				throw ex;
			}
		}

		/**
		 * Exports a package under "<implType>/<implType>.<id>". It follows its policies (any
		 * failure aborts the package), its plans and APIs (failures logged one by one), its
		 * subscriptions when requested, and its team ACL.
		 */
		public void visit(com.zallador.apigateway.packages.Package pkg) throws Exception {
			String parentPath = getParentPath();
			String id = pkg.getId();
			if(entityVisited("Package", id, SAGAssetType.APIGateway_Package.getType()) ) {
				return;
			}
			try {
				String implType = SAGAssetType.APIGateway_Package.getImplType();
				String pkgParentPath = implType + PATH_SEPARATOR + implType + "." +  id;
				setParentPath(pkgParentPath);

				// Example: name "Gold" and version "2" give "Gold [2] " with a trailing space; a
				// blank version gives just "Gold".
				String packageName = pkg.getName() + (CollectionUtils.neitherNullNorEmpty(pkg.getVersion()) ? " [" + pkg.getVersion() + "] " : "");

				AcdlAsset asset = getACDLAsset(pkg, id, packageName, SAGAssetType.APIGateway_Package, pkgParentPath);
				// Policies are placed under the package folder. A failing policy propagates and
				// undoes the package.
				visitPolicies(asset, pkg.getPolicyIds(), pkgParentPath);
				// Plans and APIs are exported individually; each failure is logged and undone
				// without stopping the package.
				visitPlanAndAPIs(asset, pkg.getPlanIds(), pkg.getApiIds());
				// Subscriptions of this package are exported only when includeSubscriptions (or
				// includeAll) is set.
				if( getIncludeOptions().isIncludeSubscriptions() ) {
					visitSubscriptions(asset, id);
				}

				exportTeams(pkg.getId(), asset);
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_Package, getAssetImporter("Package", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * Exports every subscription of the package as its dependency. A failing subscription is
		 * logged and undone, and the loop moves on.
		 */
		private void visitSubscriptions(AcdlAsset asset, String pkgId)
			throws Exception {
			Collection<Subscriptions> subscriptions =
				AssetImportHelper.getSubscriptionManager().getSubscriptionsByPackageId(pkgId);

			if( CollectionUtils.neitherNullNorEmpty(subscriptions) ) {
				for( Subscriptions subscription : subscriptions ) {
					try {
						createAssetDependency(asset, SAGAssetType.APIGateway_Subscription, subscription.getId());
						subscription.accept(this);
					} catch(Exception ex) {
						handleUndoFailedAsset(subscription.getId(), ex, SAGAssetType.APIGateway_Subscription, getAssetImporter("Subscription", ex));
					}
				}
			}
		}

		/**
		 * Exports each plan and API id as a dependency. Plans get their dependency before the
		 * lookup, so a missing plan is still referenced; APIs are looked up first, so a missing
		 * API is not. Every failure is logged and undone one by one without reaching the caller.
		 */
		private void visitPlanAndAPIs(AcdlAsset asset, Collection<String> planIds, Collection<String> apiIds)
			throws Exception {
			if(CollectionUtils.neitherNullNorEmpty(planIds)) {
				for (String planId : planIds) {
					// Added before the null check, in contrast to the API loop below.
					createAssetDependency(asset, SAGAssetType.APIGateway_Plan, planId);
					Plan plan = AssetImportHelper.getPlanManager().get(planId);
					try {
						if(plan == null) {
							throw new AssetNotFoundException(
								SAGAssetType.APIGateway_Plan + " [ "
								+ planId + " ] Not Found ", asset);
						}
						plan.accept(this);
					} catch(Exception ex) {
						handleUndoFailedAsset(planId, ex, SAGAssetType.APIGateway_Plan, getAssetImporter("Plan", ex));
					}
				}
			}

			if(CollectionUtils.neitherNullNorEmpty(apiIds)) {
				for (String apiId : apiIds) {
					try{
						// A missing API is reported as AssetNotFoundException and handled in the
						// catch like any other failure.
						GatewayAPI api = apiManager.getApi(apiId);
						if( api == null ) {
							throw new AssetNotFoundException(
								SAGAssetType.APIGateway_API + " [ "
								+ apiId + " ] Not Found ", asset);
						}
						createAssetDependency(asset, SAGAssetType.APIGateway_API, apiId);
						api.accept(this);
					} catch(Exception ex) {
						handleUndoFailedAsset(apiId, ex, SAGAssetType.APIGateway_API, getAssetImporter("API", ex));
					}
				}
			}
		}
		/**
		 * Exports a plan under "<implType>/<implType>.<id>" with its policies and the quota
		 * enforcement policy, then its team ACL. Any failing policy aborts the plan.
		 */
		public void visit(Plan plan) throws Exception {
			String parentPath  = getParentPath();
			String id = plan.getId();
			if(entityVisited("Plan", id, SAGAssetType.APIGateway_Plan.getType()) ) {
				return;
			}
			try {
				String implType = SAGAssetType.APIGateway_Plan.getImplType();
				String planParentPath =  implType + PATH_SEPARATOR + implType + "." + id;
				setParentPath(planParentPath);
				AcdlAsset asset = getACDLAsset(plan, id, plan.getName(), SAGAssetType.APIGateway_Plan
				, planParentPath);
				// Copied into a new list so adding the quota policy does not change the plan's own
				// list.
				List<String> policies = new ArrayList<>();
				policies.addAll(plan.getPolicies());
				// A plan with a quota adds its enforcement policy id to the same policy list.
				Quota quota = plan.getQuota();
				if(quota != null) {
					policies.add(quota.getEnforcementPolicy());
				}
				visitPolicies(asset, policies, planParentPath);
				exportTeams(plan.getId(), asset);
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_Plan, getAssetImporter("Plan", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}
		
		
		/**
		 * Exports a user into the user type folder, named by login id. Users with an empty id and
		 * the internal technical user are skipped before the visited check.
		 */
		public void visit(User user) throws Exception {
			logger.traceString( String.format( "visit(User: %s)", user.getLoginId() ) );
			String id = user.getId();
			// The internal technical user is excluded here and in visitUser, so it never enters an
			// archive.
			if( StringUtils.isEmpty(id) || "GatewayInternalTechnicalUser".equals(id) ) return;
			
			if(entityVisited("User", id, SAGAssetType.APIGateway_GatewayUser.getType())) {
				return;
			}
			try {
				getACDLAsset(user, id, user.getLoginId(), SAGAssetType.APIGateway_GatewayUser);
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_GatewayUser, getAssetImporter("User", ex));
				throw ex;
			}
		}
		

		/**
		 * Exports proxy bypass settings into their type folder, keyed and named by entity id.
		 */
		public void visit(ProxyBypass proxyBypass) throws Exception {
			logger.traceString( String.format( "visit(ProxyBypass: %s)", proxyBypass.getEntityId() ) );
			String id = proxyBypass.getEntityId();
			if(entityVisited("ProxyBypass", id, SAGAssetType.APIGateway_ProxyBypass.getType())) {
				return;
			}
			try {
				getACDLAsset(proxyBypass, id, proxyBypass.getEntityId(), SAGAssetType.APIGateway_ProxyBypass);
				} catch(Exception ex) {
					handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_ProxyBypass, getAssetImporter("ProxyBypass", ex));
					throw ex;
				}
			}
		
		
		/**
		 * Exports a team (access profile). When users are included and teamwork is on, it exports
		 * the team admin users. When groups are included, it exports the team's groups together
		 * with its team admin groups. In promotion mode both lists are limited to the promoted
		 * ids. With groups excluded the method returns after the users step.
		 */
		public void visit(AccessProfile ap) throws Exception {
			logger.traceString( String.format( "visit(AccessProfile: %s)", ap.getName() ) );
			String id = ap.getId();
			if(entityVisited("AccessProfile", id, SAGAssetType.APIGateway_AccessProfiles.getType())) {
				return;
			}
			try {
				AcdlAsset asset = getACDLAsset(ap, id, ap.getName(), SAGAssetType.APIGateway_AccessProfiles);
				IncludeOptions includeOptions = getIncludeOptions();

				// Team admin users are added as dependencies only in promotion mode if they were
				// exported earlier; new users always get one inside visitUser.
				if( includeOptions.isIncludeUsers() && TeamUtils.isTeamWorkEnabled() && ap.getTeamAdmin() != null ) {
					List<String> teamAdminUserIds = assetsToPromote(ap.getTeamAdmin().getUserIds(), includeOptions.getPromotedUsersList());
					if(!CollectionUtils.isEmpty(teamAdminUserIds)) {
						for(String userId: teamAdminUserIds) {
							visitUser(asset, userId, includeOptions.isPromotion());
						}
					}
				}

				// Early return keeps groups out; the team entry and any users above are already
				// exported.
				if( !includeOptions.isIncludeGroups() ) return;

				List<String> groupIds = ap.getGroupIds();
				List<String> teamAdminGroupIds=null;
				if(TeamUtils.isTeamWorkEnabled() && ap.getTeamAdmin() != null ) {
					teamAdminGroupIds = ap.getTeamAdmin().getGroupIds();
				}

				// A set merges regular and team admin groups, so a group in both lists is exported
				// once.
				Set<String> allGroupIds=null;
				if(!CollectionUtils.isEmpty(groupIds)) {
					allGroupIds = new HashSet<>(groupIds);
				}

				if(!CollectionUtils.isEmpty(teamAdminGroupIds)) {
					if(allGroupIds == null) {
						allGroupIds = new HashSet<>(teamAdminGroupIds);
					} else {
						allGroupIds.addAll(teamAdminGroupIds);
					}
				}
				
				// An empty or null merged set skips the group export entirely.
				if(!CollectionUtils.isEmpty(allGroupIds)) {
					visitGroups(asset,
						assetsToPromote(new ArrayList<>(allGroupIds), includeOptions.getPromotedGroupsList()));
				}
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_AccessProfiles, getAssetImporter("AccessProfile", ex));
				throw ex;
			}
		}

		/**
		 * Outside promotion, returns allIds unchanged, including null. In promotion mode it
		 * returns the promoted ids that also appear in allIds, without duplicates, in
		 * promoted-list order. Example: all [g1, g2, g3] and promoted [g3, g1, g3, g9] give [g3,
		 * g1]. In that mode allIds must be non-null.
		 */
		private List<String> assetsToPromote(List<String> allIds, List<String> promotedIds) {
			if(includeOptions.isPromotion()) {
				// Iterates the promoted list, not allIds, so the result order follows the
				// promotion request.
				return promotedIds.stream().distinct().filter(allIds::contains).collect(Collectors.toList());
			}

			// May be null; callers check for that before iterating.
			return allIds;
		}


		/**
		 * Exports a group into its type folder and, when users are included, each of its users,
		 * filtered to promoted users in promotion mode.
		 */
		public void visit(Group group) throws Exception {
			logger.traceString( String.format( "visit(Group: %s)", group.getName() ) );

			String id = group.getId();
			if(entityVisited("Group", id, SAGAssetType.APIGateway_GatewayGroup.getType())) {
				return;
			}
			
			try {
				AcdlAsset asset = getACDLAsset(group, id, group.getName(), SAGAssetType.APIGateway_GatewayGroup);
				
				// Without includeUsers the group is exported alone.
				if( !getIncludeOptions().isIncludeUsers() ) return;
				
				// group.getUserIds must be non-null in promotion mode, because assetsToPromote
				// tests membership against it.
				List<String> userIds = assetsToPromote(group.getUserIds(), includeOptions.getPromotedUsersList());
				if (userIds == null || userIds.isEmpty()) return;

				for(String userId : userIds) {
					visitUser(asset, userId, getIncludeOptions().isPromotion());
				}
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_GatewayGroup, getAssetImporter("Group", ex));
				throw ex;
			}
		}

		/**
		 * Adds userId as a dependency of asset and exports the user. It skips empty ids and the
		 * internal technical user. An already exported user gets a dependency only when
		 * addDependency is true. An id with no user is ignored, and a failing user is undone
		 * without failing the caller.
		 */
		private void visitUser(AcdlAsset asset, String userId, boolean addDependency) throws AssetNotFoundException {
			if( StringUtils.isEmpty(userId) || "GatewayInternalTechnicalUser".equals(userId) ) return;

			// addDependency lets promotion callers link users already exported elsewhere; other
			// callers avoid a second link.
			if(entityVisited("User", userId, SAGAssetType.APIGateway_GatewayUser.getType())) {
				if( addDependency ) {
					createAssetDependency(asset, SAGAssetType.APIGateway_GatewayUser, userId);
				}
				return;
			}
			// The dependency is added only after the user is found, so unknown ids leave no
			// reference.
			User user = userManager.get(userId);
			if(user != null) {
				try {
					createAssetDependency(asset, SAGAssetType.APIGateway_GatewayUser, userId);
					user.accept(this);
				} catch(Exception ex) {
					AssetImporter assetImporter = getAssetImporter("User", ex);
					if( assetImporter != null ) {
						assetImporter.undoExport(assetMap.get(userId));
					}
				}
			}

		}

		/**
		 * Exports an assertion configuration into the folder given by the current parent path,
		 * keyed by configuration id and named by configuration name.
		 */
		public void visit(AssertionConfiguration assertionConfiguration) throws Exception {
			String configurationId = assertionConfiguration.getConfigurationId();
			if(entityVisited("AssertionConfiguration", configurationId,
				SAGAssetType.APIGateway_Assertion.getType())) {
				return;
			}
			String parentPath = getParentPath();
			try {
				getACDLAsset(assertionConfiguration, configurationId,
						assertionConfiguration.getConfigurationName(),
						SAGAssetType.APIGateway_Assertion,
						parentPath);
			} catch(Exception ex) {
				handleUndoFailedAsset(configurationId, ex, SAGAssetType.APIGateway_Assertion, getAssetImporter("Assertion", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}
		
		/**
		 * Delegates to the zip, which renames the entry; callers update the id-to-path map
		 * themselves.
		 */
		protected void moveEntry(String oldPath, String newPath) {
			zipFile.moveEntry(oldPath,  newPath);
		}
		
		/**
		 * Writes the asset's JSON entry at "<folder>/<URL-encoded name>". The folder is the given
		 * path, or the type's impl type when the path is null or empty. It also records the entry
		 * path in the zip's id-to-path map, which the replace-entry methods use later to move the
		 * entry.
		 */
		protected void addToZip(AcdlAsset asset, Object obj, String path ) throws Exception {
			logger.debugString( () -> String.format( "addToZip(AcdlAsset: %s)", asset.getName() ) );
			// URL encoding with the gateway charset keeps names with spaces or slashes from
			// creating extra folders: "a b/c" becomes "a+b%2Fc".
			String name = URLEncoder.encode( asset.getName(), Utils.getAPIGatewayCharsetEncoding() );
			String type = asset.getType().getImplType();
			String entryPath = type;
			// CollectionUtils.neitherNullNorEmpty is used here on a String, treating null and ""
			// as absent.
			if (CollectionUtils.neitherNullNorEmpty(path)) {
				entryPath = path;
			}
			String entryName = entryPath + PATH_SEPARATOR + name;
			String entryValue = getAssetString(obj);
			// The map key is the part of the asset name after the first '.': "x.y.z" gives "y.z".
			// A name without a dot has indexOf -1, so the whole name is kept.
			String id = asset.getName().substring(asset.getName().indexOf('.')+1);
			// Overwrites any earlier path for the same key, so the last entry written under a key
			// wins.
			zipFile.getAssetIdEntryPathMap().put(id, entryName);
			logger.debugString( () -> String.format( "Adding asset %s to path %s ", name, entryName ) );

			zipFile.addToZip(entryName, "application/json", entryValue);
		}

		/**
		 * Indented JSON with null fields omitted. A new ObjectMapper per call means no mapper
		 * state is shared between entries.
		 */
		protected String getAssetString(Object obj) throws Exception {
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			mapper.enable(SerializationFeature.INDENT_OUTPUT);

			return mapper.writeValueAsString(obj);
		}

		/**
		 * Collects alias names referenced by a parameter and by all nested parameters. esbAlias
		 * and xsltAlias values are alias names as they stand. Values of "alias" and of every other
		 * parameter are scanned for ${name} placeholders. Example: a value "${svc}/v1" adds "svc".
		 */
		protected void findAliasNames(PolicyActionParameter policyActionParameter, Set<String> aliasNames) {
			if( isAliasParameter( policyActionParameter ) ) {
				for(String aliasName : policyActionParameter.getValues()) {
					// For the plain "alias" key the value itself is treated as text containing
					// placeholders, the same as any other parameter.
					if( isAliasDirectNameParameter(policyActionParameter) ) {
						aliasNames.add(aliasName);
					} else {
						aliasNames.addAll(getAliasNames(aliasName));
					}
				}
			} else {
				// Null value lists are tolerated here but not in the alias branch above.
				List<String> values = policyActionParameter.getValues();
				if( values != null ) {
					for(String value : values) {
						Collection<String> names = getAliasNames(value);
						aliasNames.addAll(names);
					}
				}
			}
			
			// Recursion covers any nesting depth; all names end up in the shared set.
			Collection<PolicyActionParameter> nestedParameters = policyActionParameter.getParameters();
			if(nestedParameters != null) {
				for(PolicyActionParameter nestedParameter: nestedParameters) {
					findAliasNames(nestedParameter, aliasNames);
				}
			}
		}

		/**
		 * True for the three template keys whose values refer to aliases; the comparison is
		 * case-sensitive.
		 */
		private boolean isAliasParameter(PolicyActionParameter policyActionParameter) {
			String templateKey = policyActionParameter.getTemplateKey();
			return ALIAS.equals(templateKey)
				|| ESBALIAS.equals(templateKey)
				|| XSLTALIAS.equals(templateKey);
		}

		/**
		 * Subset of alias keys whose values are bare alias names rather than placeholder text.
		 */
		private boolean isAliasDirectNameParameter(PolicyActionParameter policyActionParameter) {
			String templateKey = policyActionParameter.getTemplateKey();
			return ESBALIAS.equals(templateKey)
					|| XSLTALIAS.equals(templateKey);
		}
		
		/**
		 * For each parameter, top level or nested, that the policy manager marks as a secure
		 * string, adds the password handle built from the action id and that parameter's own
		 * template key. Handles are appended to the shared list in depth-first order.
		 */
		protected void findPasswords(PolicyAction policyAction, PolicyActionParameter policyActionParameter, List<String> passmanDataIds) {
			if (AssetImportHelper.getPolicyManager().isSecureStringParameter(policyAction, policyActionParameter)){
				// The handle combines the owning action id and the template key, so two actions
				// with the same key get different handles.
				String passmanDataId = Utils.getPasswordHandle(policyAction.getId(), policyActionParameter.getTemplateKey());
				passmanDataIds.add(passmanDataId);
			}
			// Nested parameters are checked against the same policy action as their top-level
			// parent.
			Collection<PolicyActionParameter> nestedParameters = policyActionParameter.getParameters();
			if(nestedParameters != null) {
				for(PolicyActionParameter nestedParameter: nestedParameters) {
					findPasswords(policyAction, nestedParameter, passmanDataIds);
				}
			}
		}	
		
		/**
		 * Exports every password handle that has stored data as a PassmanData dependency, filed
		 * under the "PassmanData" folder. Handles with no stored data are skipped. The parent path
		 * is restored after each handle, even on failure. Also used by
		 * GatewaySecretArchiveSerializer while an entry is being serialized.
		 */
		public void createPassmanDependency(AcdlAsset asset, List<String> passmanDataIds) throws Exception {
			for(String passmanDataId : passmanDataIds) {
				PassmanData passmanData = passmanManager.get(passmanDataId);
				if(passmanData != null) {
					createAssetDependency(asset, SAGAssetType.APIGateway_PassmanData, passmanData.getId());
					String parentPath = getParentPath();
					try {
						// Fixed top-level folder, so password entries do not nest under the asset
						// that needs them.
						setParentPath("PassmanData");
						passmanData.accept(this);
					} finally {
						setParentPath(parentPath);
					}
				}
			}
		}

		/**
		 * Adds the gateway scope as a dependency and visits it with parent path "GatewayScope".
		 * That path does not start with "API", so the scope follows its own API references.
		 */
		private void createGatewayScopeDependency(AcdlAsset asset, GatewayScope scope)
			throws Exception {
			createAssetDependency(asset, SAGAssetType.APIGateway_GatewayScope, scope.getEntityId());
			String parentPath = getParentPath();
			try {
				setParentPath("GatewayScope");
				scope.accept(this);
			} finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * Exports each strategy id that resolves as a dependency, filed beneath the "Strategy"
		 * folder. Unknown ids are skipped. strategyIds must be non-null because it is iterated
		 * directly.
		 */
		private void createStrategyDependency(AcdlAsset asset, Collection<String> strategyIds) throws Exception {
			StrategyManager manager = (StrategyManager)BeanConfigUtil.getInstance().getBean("strategyManager");
			for(String strategyId : strategyIds) {
				BaseStrategy baseStrategy = manager.getStrategy(strategyId);
				if( baseStrategy != null ) {
					createAssetDependency(asset, SAGAssetType.APIGateway_Strategy, baseStrategy.getId());
					String parPath = getParentPath();
					try {
						setParentPath("Strategy");
						baseStrategy.accept( this );
					} finally {
						setParentPath(parPath);
					}					
				}
			}
		}

		/**
		 * A null registration is skipped. The dependency is named by application id, matching the
		 * asset name visit(RegisteredApplication) gives the entry.
		 */
		private void createRegisteredApplicationDependency(AcdlAsset asset, RegisteredApplication registeredApplication) throws Exception {
			if( registeredApplication != null ) {
				createAssetDependency(asset, SAGAssetType.APIGateway_RegisteredApplication, registeredApplication.getApplicationId());
				registeredApplication.accept( this );
			}
		}

		/**
		 * Exports one application as a dependency of asset. A failure is undone through the
		 * Application importer and is neither logged as a failure entry nor rethrown, so the API
		 * continues.
		 */
		private void createApplicationDependency(AcdlAsset asset, Application application) throws AssetNotFoundException {
			try {
				createAssetDependency(asset, SAGAssetType.APIGateway_Application, application.getApplicationID());
				application.accept( this );
			} catch(Exception ex) {
				AssetImporter assetImporter = getAssetImporter("Application", ex);
				if( assetImporter != null ) {
					assetImporter.undoExport(assetMap.get(application.getApplicationID()));
				}
			}
		}


		/**
		 * Exports a URL alias into "Administration/<implType>", keyed and named by its id.
		 */
		public void visit(URLAliasSettings urlAliasSettings) throws Exception {
			logger.traceString( String.format("visit(URL Alias: %s", urlAliasSettings.getId()) );
			String urlAliasId = urlAliasSettings.getId();
			if(entityVisited("URL Alias", urlAliasId, SAGAssetType.APIGateway_UrlAlias.getType())) {
				return;
			}
			String parentPath = getParentPath();
			try {
				String implType = SAGAssetType.APIGateway_UrlAlias.getImplType();
				setParentPath("Administration/"+implType);
				getACDLAsset(urlAliasSettings, urlAliasId, urlAliasId, SAGAssetType.APIGateway_UrlAlias, getParentPath());
			} catch(Exception ex) {
				handleUndoFailedAsset(urlAliasId, ex, SAGAssetType.APIGateway_UrlAlias, getAssetImporter("UrlAlias", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}


		/**
		 * Exports a keystore into its type folder with its store password and any private-key
		 * password handles as PassmanData dependencies.
		 */
		public void visit(KeyStore keystore) throws Exception {
			
			logger.traceString( String.format("visit(KeyStore: %s)", keystore.getId() ) );

			String id = keystore.getId();

			if(entityVisited("Keystore", id, SAGAssetType.APIGateway_Keystore.getType())) {
				return;
			}

			try {
				AcdlAsset acdlAsset = getACDLAsset(keystore, id, id, SAGAssetType.APIGateway_Keystore);
				List<String> passwordHandles = new ArrayList<>();
				passwordHandles.add(RuntimeConstants.KEY_STORE_PASSWORD_HANDLE_PREFIX+id);

				// A comma-separated list of handles, e.g. "h1,h2" adds h1 and h2 after the store
				// password handle; null or empty adds none.
				String pkPasswordsList = keystore.getPkPasswordsList();

				if(pkPasswordsList != null && !pkPasswordsList.isEmpty()){
					Arrays.stream(pkPasswordsList.split(",")).forEach(passwordHandle -> {
						passwordHandles.add(passwordHandle);
					});
				}
				createPassmanDependency(acdlAsset, passwordHandles);
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_Keystore, getAssetImporter("Keystore", ex));
				throw ex;
			}

		}
		
		/**
		 * Exports an API document under "<parent>/<implType>/<implType>.<id>", named by its
		 * display name. A null parent path puts it at the top level.
		 */
		public void visit(APIDocument doc) throws Exception {
			String id = doc.getId();
			String parentPath = getParentPath();

			if(entityVisited("File", id, SAGAssetType.APIPORTAL_FILE.getType())) {
				return;
			}
			try {
				String displayName = doc.getDisplayName();
				String docType = SAGAssetType.APIPORTAL_FILE.getImplType();
				String policyParentPath =  (parentPath == null ? "" : parentPath + PATH_SEPARATOR) + docType+ PATH_SEPARATOR + docType + "." + id;
				setParentPath(policyParentPath);
				getACDLAsset(doc, id, displayName, SAGAssetType.APIPORTAL_FILE, policyParentPath);
			} catch(Exception ex) {
				handleUndoFailedAsset(doc.getId(), ex, SAGAssetType.APIPORTAL_FILE, getAssetImporter("File", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * Exports a gateway scope under "<implType>/<implType>.<id>". Unless it was reached from
		 * an API folder, it also exports every API that its API-scope entries refer to. Each entry
		 * is resolved first as an API id and then as an OAuth2 scope name; entries matching
		 * neither are logged.
		 */
		public void visit(GatewayScope gatewayScope) throws Exception {
			String id = gatewayScope.getId();
			String parentPath = getParentPath();

			if( entityVisited("GatewayScope", id, SAGAssetType.APIGateway_GatewayScope.getType()) ) {
				return;
			}

			try {
				boolean descendingFromApi = false;
				// A parent path starting with "API" means visit(GatewayAPI) is exporting this
				// scope, so walking back into APIs is skipped.
				if( parentPath != null && parentPath.startsWith("API")) {
					descendingFromApi = true;
				}
				logger.debugString( "Exporting GatewayScope " + gatewayScope.getId() );

				String displayName = gatewayScope.getScopeName();
				String docType = SAGAssetType.APIGateway_GatewayScope.getImplType();
				String gatewayScopeParentPath = docType + PATH_SEPARATOR + docType + "." + id;
				setParentPath(gatewayScopeParentPath);

				AcdlAsset asset = getACDLAsset(gatewayScope, id, displayName, SAGAssetType.APIGateway_GatewayScope
						, gatewayScopeParentPath);

				if(!descendingFromApi) {
					// Each apiScopes entry may hold either an API id or an OAuth2 scope name; the
					// id form is tried first.
					for(String apiScopeId : gatewayScope.getApiScopes()) {

						GatewayAPI api = null;
						// Only the first matching API is used.
						List<BaseGatewayAPI> apisForApiId = (List) apiManager.getAPIByEqualQuery(null, "id", apiScopeId);
						if(CollectionUtils.neitherNullNorEmpty(apisForApiId)) {
							api = apisForApiId.get(0);
						}
						// Not found by API id, look it up by API scope name
						if(api == null) {
							List<BaseGatewayAPI> apisForApiScopeId = (List) apiManager.getAPIByEqualQuery(null, "scopes.oAuth2ScopeName", apiScopeId);
							if(CollectionUtils.neitherNullNorEmpty(apisForApiScopeId)) {
								api = apisForApiScopeId.get(0);
							}
						}

						// The API is visited before its dependency is recorded; a failing API
						// propagates and undoes this gateway scope.
						if (api != null) {
							logger.debugString("Dependent apiScopeId : " + apiScopeId
									+ " Corresponding API : " + api.getId());
							// The parent path is this scope's folder here, which does not start
							// with "API", and visit(GatewayAPI) sets its own folder.
							api.accept(this);
							createAssetDependency(asset, SAGAssetType.APIGateway_API, api.getEntityId());
							logger.debugString("... added Dependency");
						} else {
							logger.debugString("GatewayScope : " + gatewayScope.getScopeName() + " : "
									+ "gatewayScope.apiScopes[] : " + apiScopeId
									+ " : Matching API or API Scope not found; Teamwork enabled = " + TeamUtils.isTeamWorkEnabled());
						}
					}

				}
			} catch(Exception ex) {
				handleUndoFailedAsset(gatewayScope.getId(), ex, SAGAssetType.APIGateway_GatewayScope,
						getAssetImporter("GatewayScope", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}

		/**
		 * Exports an authentication strategy under "<parent>/<implType>/<implType>.<id>", named by
		 * the strategy name.
		 */
		public void visit(BaseStrategy obj) throws Exception {
			String id = obj.getId();
			String parentPath = getParentPath();

			if( entityVisited("Strategy", id, SAGAssetType.APIGateway_Strategy.getType()) ) {
				return;
			}
			try {
				String displayName = obj.getName();
				String docType = SAGAssetType.APIGateway_Strategy.getImplType();
				String policyParentPath = (parentPath == null ? "": parentPath+PATH_SEPARATOR) + docType
					+ PATH_SEPARATOR + docType + "." + id;
				setParentPath( policyParentPath );
				getACDLAsset(obj, id, displayName, SAGAssetType.APIGateway_Strategy, policyParentPath);
			} catch(Exception ex) {
				handleUndoFailedAsset(obj.getId(), ex, SAGAssetType.APIGateway_Strategy
					, getAssetImporter("Strategy", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}
		
		// Generic entry point; only approval configurations are handled here
		public <T extends ModelAcceptVisitor> void visit(T obj) throws Exception {
			// Generic entry point: only approval configurations are routed on; any other type
			// passed here is ignored.
			if(obj instanceof ApprovalConfiguration){
				visit((ApprovalConfiguration)obj);
			}
		}
		/**
		 * Visit approval configuration
		 * @param approvalConfiguration
		 * @throws Exception
		 */
		public void visit(ApprovalConfiguration approvalConfiguration) throws Exception {
			// Files the configuration under "Administration/<implType>" and makes the approvers'
			// access profile a dependency. A missing profile throws and undoes the configuration.
			// On failure the profile entry is rolled back first, then the configuration is logged
			// or undone.
			String configId = approvalConfiguration.getId();
			if(entityVisited("Approval Configuration", configId, SAGAssetType.APIGateway_ApprovalConfiguration.getType())) {
				return;
			}
			String parentPath = getParentPath();
			// The approvers group id is read before the try, so the catch can roll back that
			// access profile.
			String accessProfileId = approvalConfiguration.getApproversGroupId();
			try {
				String implType = SAGAssetType.APIGateway_ApprovalConfiguration.getImplType();
				setParentPath(ADMINISTRATION+PATH_SEPARATOR+implType);
				AcdlAsset acdlAsset = getACDLAsset(approvalConfiguration, configId,
						approvalConfiguration.getId(), SAGAssetType.APIGateway_ApprovalConfiguration, getParentPath());

				// The dependency is recorded before the profile lookup, so it exists even when the
				// lookup below throws.
				createAssetDependency(acdlAsset, SAGAssetType.APIGateway_AccessProfiles, approvalConfiguration.getApproversGroupId());

				// Looked up by id directly, unlike visitAccessProfiles, which resolves a name
				// first.
				AccessProfile accessProfile = accessProfileManager.get(accessProfileId);
				if( accessProfile == null ) {
					throw new AssetNotFoundException(
							SAGAssetType.APIGateway_AccessProfiles + " [ "
									+ accessProfileId + " ] Not Found ", acdlAsset);
				}

				accessProfile.accept(this);
			} catch(Exception ex) {
				// Passing false and a null type undoes the profile if it was exported, without
				// adding a failure entry for it.
				handleUndoFailedAsset(accessProfileId, ex, null, getAssetImporter("AccessProfile", ex), false);
				handleUndoFailedAsset(configId, ex, SAGAssetType.APIGateway_ApprovalConfiguration,
						getAssetImporter("ApprovalConfiguration", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}		
		
		/**
		 * Exports outbound proxy settings into "Administration/<implType>", with the proxy
		 * password handle "OutboundProxyPassword<id>".
		 */
		public void visit(OutboundProxySettings outboundProxySettings) throws Exception {
			
			String obProxyAliasId = outboundProxySettings.getEntityId();
			if(entityVisited("Outbound Proxy Alias", obProxyAliasId, SAGAssetType.APIGateway_OutboundProxy.getType())) {
				return;
			}
			String parentPath = getParentPath();
			try {

				String implType = SAGAssetType.APIGateway_OutboundProxy.getImplType();
				setParentPath(ADMINISTRATION+PATH_SEPARATOR+implType);
				AcdlAsset acdlAsset = getACDLAsset(outboundProxySettings, obProxyAliasId, obProxyAliasId, SAGAssetType.APIGateway_OutboundProxy, getParentPath());

				// A handle with no stored password is skipped by createPassmanDependency.
				createPassmanDependency(acdlAsset, Arrays.asList("OutboundProxyPassword" + obProxyAliasId));
				
			} catch(Exception ex) {
				handleUndoFailedAsset(obProxyAliasId, ex, SAGAssetType.APIGateway_OutboundProxy, getAssetImporter("OutboundProxy", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}
		
		/**
		 * Exports a JNDI provider alias into its type folder, named by its alias name, with a
		 * password handle made from the id and security principal.
		 */
		public void visit(JNDIProviderAlias jndiProviderAlias) throws Exception {
			logger.traceString( String.format( "visit(JNDIProviderAlias: %s)", jndiProviderAlias.getId() ) );
			String id = jndiProviderAlias.getId();
			if(entityVisited("JNDIProviderAlias", id, SAGAssetType.APIGateway_JNDI_Provider_Alias.getType())) {
				return;
			}
			try {
				AcdlAsset asset = getACDLAsset(jndiProviderAlias, id, jndiProviderAlias.getJndiAliasName(), SAGAssetType.APIGateway_JNDI_Provider_Alias);
				// Handle layout: "apigw.jndi.jndiSettings" followed by id and principal, with no
				// separators.
				createPassmanDependency(asset, Arrays.asList("apigw.jndi.jndiSettings"+id+jndiProviderAlias.getSecurityPrincipal()));
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_JNDI_Provider_Alias, getAssetImporter("JndiProviderAlias", ex));
				throw ex;
			}
		}
		
		/**
		 * Exports a JMS connection alias with its password handle ("apigw.jms.jmsSettings" + id +
		 * user), then the JNDI provider alias it names, if any.
		 */
		public void visit(JMSConnectionAlias jmsConnectionAlias) throws Exception {
			logger.traceString( String.format( "visit(JMSConnectionAlias: %s)", jmsConnectionAlias.getId() ) );
			String id = jmsConnectionAlias.getId();
			if(entityVisited("JMSConnectionAlias", id, SAGAssetType.APIGateway_JMS_Connection_Alias.getType())) {
				return;
			}
			try {
				AcdlAsset asset = getACDLAsset(jmsConnectionAlias, id, jmsConnectionAlias.getAliasName(), SAGAssetType.APIGateway_JMS_Connection_Alias);
				createPassmanDependency(asset, Arrays.asList("apigw.jms.jmsSettings"+id+jmsConnectionAlias.getUser()));

				// A blank JNDI alias name adds nothing; an unknown one throws and fails this
				// connection alias.
				String jndiProviderAliasName = jmsConnectionAlias.getJndi_jndiAliasName();
				visitJNDIProviderAlias(asset, jndiProviderAliasName);
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_JMS_Connection_Alias, getAssetImporter("JmsConnectionAlias", ex));
				throw ex;
			}
		}	
		
		/**
		 * Returns null for an empty name. A name that does not resolve throws
		 * AssetNotFoundException. Otherwise the provider becomes a dependency, is visited, and the
		 * name is returned so callers can roll it back on later failures.
		 */
		private String visitJNDIProviderAlias(AcdlAsset asset, String jndiProviderAliasName) throws Exception {
			if(StringUtils.isEmpty(jndiProviderAliasName) ) return null;
			JNDIProviderAlias jndiProviderAlias = jndiSettingsManager.get(jndiProviderAliasName);
			if(jndiProviderAlias == null) {
				throw new AssetNotFoundException(
					SAGAssetType.APIGateway_JNDI_Provider_Alias + " [ "
						+ jndiProviderAliasName + " ] Not Found ", asset);			
			}
			createAssetDependency(asset, SAGAssetType.APIGateway_JNDI_Provider_Alias, jndiProviderAliasName);
			jndiProviderAlias.accept(this);
			return jndiProviderAliasName;
		}
		
		/**
		 * Exports a JMS trigger into its type folder. The asset name replaces the first ':' of the
		 * id with '_': "a:b:c" gives "a_b:c". Characters after the first ':' are kept.
		 */
		public void visit(JMSTrigger jmsTrigger) throws Exception {
			logger.traceString( String.format( "visit(JMSTrigger: %s)", jmsTrigger.getId() ) );
			String id = jmsTrigger.getId();
			if(entityVisited("JMSTrigger", id, SAGAssetType.APIGateway_JMS_Trigger.getType())) {
				return;
			}
			try {
				// Only the first colon is replaced, matching the dependency name visitJMSTrigger
				// builds.
				String modifiedId = id.replaceFirst(":", "_");
				getACDLAsset(jmsTrigger, modifiedId, modifiedId, SAGAssetType.APIGateway_JMS_Trigger);
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_JMS_Trigger, getAssetImporter("JmsTrigger", ex));
				throw ex;
			}
		}		

		/**
		 * Exports a web service endpoint alias. A Consumer alias adds its password handle, its
		 * execute ACL team, and either a JNDI provider or a JMS connection alias according to its
		 * JMS alias type. A PROVIDER alias adds its trigger. Keystore and truststore are followed
		 * for every type. On failure, each dependency exported so far is rolled back, then the
		 * alias itself.
		 */
		public void visit(WebserviceEndpointAlias wsEndpointAlias) throws Exception {
			logger.traceString( String.format( "visit(WebserviceEndpointAlias: %s)", wsEndpointAlias.getId() ) );
			String id = wsEndpointAlias.getId();
			if(entityVisited("WebserviceEndpointAlias", id, SAGAssetType.APIGateway_Web_Service_Endpoint_Alias.getType())) {
				return;
			}
			// Ids stay null until their step succeeds; handleUndoFailedAsset ignores nulls, so the
			// catch can roll back all of them unconditionally.
			AcdlAsset asset;
			String accessProfileId = null;
			String jndiId = null;
			String jmsId = null;
			String jmsTriggerId = null;
			String keystoreId = null;
			String truststoreId = null;
			String aliasType = wsEndpointAlias.getAliasType();
			try {
				asset = getACDLAsset(wsEndpointAlias, id, wsEndpointAlias.getAlias(), SAGAssetType.APIGateway_Web_Service_Endpoint_Alias);
				
				// The alias type is compared case-insensitively; a consumer alias is cast to
				// JMSConsumerAlias for the JMS details.
				if(CONSUMER.equalsIgnoreCase(aliasType)){
					JMSConsumerAlias jmsConsumerAlias = (JMSConsumerAlias) wsEndpointAlias;
					createPassmanDependency(asset,Arrays.asList("apigw.jms.webserviceEndpoint"+id+jmsConsumerAlias.getUser()));
					accessProfileId = visitAccessProfiles(jmsConsumerAlias, asset);
					// The JMS alias type decides between a JNDI provider and a JMS connection
					// alias; other values follow neither.
					if("JNDI Properties".equalsIgnoreCase(jmsConsumerAlias.getJmsAliasType())){
						jndiId = visitJNDIProviderAlias(asset,jmsConsumerAlias.getJndiProvAlias());
					} else if ("JMS Connection Alias".equalsIgnoreCase(jmsConsumerAlias.getJmsAliasType())){
						jmsId = visitJMSConnectionAlias(jmsConsumerAlias, asset);
					}
					
				}else if("PROVIDER".equalsIgnoreCase(aliasType)){
					// Provider aliases depend on a trigger whose id is derived from the alias
					// name.
					jmsTriggerId = visitJMSTrigger(wsEndpointAlias, asset);					
				}
				//Keystore alias name
				keystoreId = visitKeystore(wsEndpointAlias.getKeyStoreAlias(), asset );
				
				//Truststore alias name
				truststoreId = visitTruststore(wsEndpointAlias.getTrustStoreAlias(), asset );
				
			} catch(Exception ex) {
				// Dependencies are undone without their own failure entries; only the alias gets
				// one.
				handleUndoFailedAsset(accessProfileId, ex, null, getAssetImporter("AccessProfile", ex), false);
				handleUndoFailedAsset(jndiId, ex, null, getAssetImporter("JndiProviderAlias", ex), false);
				handleUndoFailedAsset(jmsId, ex, null, getAssetImporter("JmsConnectionAlias", ex), false);
				handleUndoFailedAsset(jmsTriggerId, ex, null, getAssetImporter("JmsTrigger", ex), false);
				handleUndoFailedAsset(keystoreId, ex, null, getAssetImporter("Keystore", ex), false);
				handleUndoFailedAsset(truststoreId, ex, null, getAssetImporter("Truststore", ex), false);
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_Web_Service_Endpoint_Alias, getAssetImporter("WebServiceEndpointAlias", ex));
				throw ex;
			}
		}
		
		
		/**
		 * Exports Kerberos settings into their type folder with the fixed display name
		 * "KerberosSettings".
		 */
		public void visit(KerberosSettings kerberosSettings) throws Exception {
			logger.traceString( String.format( "visit(KerberosSettings: %s)", kerberosSettings.getEntityId() ) );
			String id = kerberosSettings.getEntityId();
			if(entityVisited("User", id, SAGAssetType.APIGateway_Kerberos_Settings.getType())) {
				return;
			}
			try {
				getACDLAsset(kerberosSettings, id, "KerberosSettings", SAGAssetType.APIGateway_Kerberos_Settings);
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_Kerberos_Settings, getAssetImporter("KerberosSettings", ex));
				throw ex;
			}
		}

		/**
		 * Returns null for an empty name and throws AssetNotFoundException for an unknown one.
		 * Otherwise it adds the keystore as a dependency, visits it and returns the id, which
		 * callers keep for rollback.
		 */
		private String visitKeystore(String keystoreId, AcdlAsset asset) throws Exception {
			if( StringUtils.isEmpty(keystoreId) ) return null;
			KeyStore keyStore = keyStoreManager.get(keystoreId);
			if( keyStore == null ) {
				throw new AssetNotFoundException(
					SAGAssetType.APIGateway_Keystore + " [ "
					+ keystoreId + " ] Not Found ", asset);
			}
			createAssetDependency(asset, SAGAssetType.APIGateway_Keystore, keystoreId);
			keyStore.accept(this);
			return keystoreId;
		}	

		/**
		 * Same contract as visitKeystore, for truststores.
		 */
		private String visitTruststore(String truststoreId, AcdlAsset asset) throws Exception {
			if (StringUtils.isEmpty(truststoreId)) return null;
			TrustStore trustStore = trustStoreManager.get(truststoreId);
			if( trustStore == null ) {
				throw new AssetNotFoundException(
					SAGAssetType.APIGateway_Truststore + " [ "
					+ truststoreId + " ] Not Found ", asset);
			}
			createAssetDependency(asset, SAGAssetType.APIGateway_Truststore, truststoreId);
			trustStore.accept(this);
			return truststoreId;
		}
		
		/**
		 * Builds the trigger id from a fixed namespace prefix and the alias name, then loads the
		 * trigger and throws if it is absent. The dependency uses the id with its first ':'
		 * replaced by '_', matching the name visit(JMSTrigger) gives the asset. The original id is
		 * returned for rollback.
		 */
		private String visitJMSTrigger(WebserviceEndpointAlias wsEndpointAlias, AcdlAsset asset) throws Exception {
			// Example: alias "orders" gives "wm.namespace.ws:wseTrigger_orders", and the
			// dependency name uses "wm.namespace.ws_wseTrigger_orders".
			String triggerId = "wm.namespace.ws:wseTrigger_"+wsEndpointAlias.getAlias();
			JMSTrigger jmsTrigger =  jmsTriggerManager.get(triggerId);
			if(jmsTrigger == null) {
				throw new AssetNotFoundException(
					SAGAssetType.APIGateway_JMS_Trigger + " [ "
					+ triggerId + " ] Not Found ", asset);
			}
			// Must match the replacement done in visit(JMSTrigger), or the dependency would name
			// an asset that is not in the archive.
			String modifiedTriggerId = triggerId.replaceFirst(":", "_");
			createAssetDependency(asset, SAGAssetType.APIGateway_JMS_Trigger, modifiedTriggerId );
			jmsTrigger.accept(this);			
 			return triggerId;
			
		}

		/**
		 * Resolves the consumer's JMS connection alias name to the stored id by replacing each
		 * space with "%20": "my conn" becomes "my%20conn". An empty name gives null, and an
		 * unknown id throws. Otherwise it adds the dependency, visits the alias and returns the
		 * id.
		 */
		private String visitJMSConnectionAlias(JMSConsumerAlias wsEndpointAlias, AcdlAsset asset) throws Exception {
			String jmsConnectionAliasName = wsEndpointAlias.getJmsConnAlias();

			if ( StringUtils.isEmpty(jmsConnectionAliasName) ) return null;

			// Stored ids encode spaces this way; other characters are used as they are.
			String jmsConnectionAliasId = jmsConnectionAliasName.replaceAll(" ", "%20");

			JMSConnectionAlias jmsConnectionAlias = jmsSettingsManager.get(jmsConnectionAliasId);

			if (jmsConnectionAlias == null) {
				throw new AssetNotFoundException(
						SAGAssetType.APIGateway_JMS_Connection_Alias + " [ "
								+ jmsConnectionAliasId + " ] Not Found ", asset);
			}
			createAssetDependency(asset, SAGAssetType.APIGateway_JMS_Connection_Alias, jmsConnectionAliasId);
			jmsConnectionAlias.accept(this);
			return jmsConnectionAliasId;

		}	
		
		
		/**
		 * Resolves the consumer's execute ACL name to an access profile id through search and
		 * exports that team as a dependency. An empty name or "Anonymous" exports nothing and
		 * returns null. A name that search cannot resolve throws AssetNotFoundException. The id is
		 * returned for rollback.
		 */
		private String visitAccessProfiles(JMSConsumerAlias wsEndpointAlias, AcdlAsset asset) throws Exception {
			String accessProfileName = wsEndpointAlias.getExecuteACL();
			// "Anonymous" is a built-in ACL with no team to export.
			if(StringUtils.isEmpty(accessProfileName) || "Anonymous".equals(accessProfileName)) {
				return null;
			}
			SearchManager mgr = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");
			// Looks up the access profile index by its "name" field to get the id.
			String accessProfileId = mgr.getIdBasedOnName("name", accessProfileName, SearchFactory.TYPES.ACCESSPROFILES, "accessprofiles");
			
			if(accessProfileId == null) {
				throw new AssetNotFoundException(
					SAGAssetType.APIGateway_AccessProfiles + " [ "
						+ accessProfileId + " ] Not Found ", asset);
			}
			
			AccessProfile accessProfile = accessProfileManager.get(accessProfileId);
			createAssetDependency(asset, SAGAssetType.APIGateway_AccessProfiles, accessProfileId);
			accessProfile.accept(this);
			return accessProfileId;
		}
		
		/**
		 * Exports stored password data, keyed and named by its id, into the current parent path;
		 * createPassmanDependency sets that path to "PassmanData".
		 */
		public void visit(PassmanData passmanData) throws Exception {
			String name = passmanData.getId();
			String id = passmanData.getId();
			if(entityVisited("PassmanData", id, SAGAssetType.APIGateway_PassmanData.getType())) {
				return;
			}
			String parentPath = getParentPath();
			try {				
				getACDLAsset(passmanData, id, name, SAGAssetType.APIGateway_PassmanData, getParentPath());
			} catch(Exception ex) {
				handleUndoFailedAsset(id,ex, SAGAssetType.APIGateway_PassmanData, getAssetImporter("PassmanData", ex));
				throw ex;
			} finally {
				setParentPath(parentPath);
			}
		}
		
		/**
		 * Adds the fixed password handles of destination settings: one each for email,
		 * Elasticsearch, analytics data store and the communication destination, and two for SNMP
		 * (authentication and privacy). Ids are matched case-insensitively; other ids add nothing.
		 */
		public void computeConfigurationPassmanHandles(String configId, List passmanDataIds){
			
			if(STR_EMAIL_DEST_CONFIG_ID.equalsIgnoreCase(configId)){
				// Mail password handle
				passmanDataIds.add("gateway.destination.email.handle");
			}else if(STR_ES_DEST_CONFIG_ID.equalsIgnoreCase(configId)){
				//elastic search password handle
				passmanDataIds.add("gateway.destination.elasticsearch.handle");
			}else if(STR_ANALYTICS_DS_DEST_CONFIG_ID.equalsIgnoreCase(configId)){
				//Analytics data store password handle
				passmanDataIds.add("gateway.destination.analytics.ds.handle");
			}else if(STR_CENTRASITE_COMM_DEST_CONFIG_ID.equalsIgnoreCase(configId)){
				//Centrasite password handle
				passmanDataIds.add("gateway.destination.cs.handle");
			}else if(STR_CENTRASITE_SNMP_DEST_CONFIG_ID.equalsIgnoreCase(configId)){
				//SNMP auth phrase and privacy phrase handle
				passmanDataIds.add("gateway.destination.snmp.authpwd.handle");
				passmanDataIds.add("gateway.destination.snmp.privacepwd.handle");
			}
	}

		/**
		 * Exports a truststore into its type folder, named by id, with its password handle made
		 * from the truststore prefix and id.
		 */
		public void visit(TrustStore truststoreObject) throws Exception {
			
			logger.traceString( String.format("visit(TrustStore: %s)", truststoreObject.getId() ) );
			String id = truststoreObject.getId();
			if(entityVisited("Truststore", id, SAGAssetType.APIGateway_Truststore.getType())) {
				return;
			}
			try {
				AcdlAsset acdlAsset = getACDLAsset(truststoreObject, id, id, SAGAssetType.APIGateway_Truststore);
				// A handle with no stored data is skipped inside createPassmanDependency.
				createPassmanDependency(acdlAsset, Arrays.asList(RuntimeConstants.KEY_TRUSTSTORE_PASSWORD_HANDLE_PREFIX+id));
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_Truststore, getAssetImporter("Truststore", ex));
				throw ex;
			}
		}
		
		/**
		 * Exports a rule into its type folder. For a team-assignment rule, when access profiles
		 * are included, it also exports each assigned team that exists; no dependency is recorded
		 * on the rule for them.
		 */
		public void visit(Rule rule) throws Exception {
			logger.traceString( String.format( "visit(Rule: %s)", rule.getId() ) );
			String id = rule.getId();
			if(entityVisited("Rule", id, SAGAssetType.APIGateway_Rule.getType())) {
				return;
			}
			try {
				getACDLAsset(rule, rule.getId(), rule.getName(), SAGAssetType.APIGateway_Rule);

				// The rule type is compared with the enum constant's string form, so the cast
				// below applies only to team-assignment rules.
				if( rule.getRuleType().equals(RuleType.teamAssignmentRule.toString())
						&& getIncludeOptions().isIncludeAccessProfiles() ) {
					TeamAssignmentRule teamAssignmentRule = (TeamAssignmentRule)rule;
					AccessProfileManager accessProfileManager = (AccessProfileManager)BeanConfigUtil.getInstance().getBean("accessProfileManager");
					if( CollectionUtils.neitherNullNorEmpty(teamAssignmentRule.getTeamsAssigned()) ) {
						for( String teamId : teamAssignmentRule.getTeamsAssigned() ) {
							AccessProfile accessProfile = accessProfileManager.get(teamId);
							if( accessProfile == null ) continue;
							visit(accessProfile);
						}
					}

				}
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_Rule, getAssetImporter("Rule", ex));
				throw ex;
			}
		}
		
		/**
		 * Exports an asset's access control list named "AccessControlList for asset : <name>". The
		 * name is the API name for APIs, the application name for applications, and otherwise the
		 * asset id. Each team listed with a non-empty id becomes a dependency and is exported.
		 */
		public void visit(AccessControlList accessControlList) throws Exception {
			String id = accessControlList.getId();
			logger.traceString( String.format( "visit(accessControlList: %s)", id ) );
			if(entityVisited("AccessControlList", id, SAGAssetType.APIGateway_AccessControlList.getType())) {
				return;
			}
			try {
				String assetName = "";
				// For API and application lists the referenced asset must exist, since its name is
				// read directly.
				if(accessControlList.getGatewayEntityType() == GatewayEntityType.APIS) {
					GatewayAPI gatewayAPI = apiManager.getApi(accessControlList.getAssetId());
					assetName = gatewayAPI.getApiName();
				} else if(accessControlList.getGatewayEntityType() == GatewayEntityType.APPLICATIONS) {
					Application application = applicationManager.getApplication(accessControlList.getAssetId());
					assetName = application.getName();
				}
				
				if(StringUtils.isEmpty(assetName)) {
					assetName = accessControlList.getAssetId();
				}

				String displayName = "AccessControlList for asset : " + assetName;

				AcdlAsset acdlAsset = getACDLAsset(accessControlList, id, displayName,
					SAGAssetType.APIGateway_AccessControlList);
				AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");

				// Entries that are null or have an empty id are skipped.
				for(AccessControl accessControl : accessControlList.getTeamAccessControlList()) {
					if(accessControl != null && !StringUtils.isEmpty(accessControl.getId())) {
						AccessProfile accessProfile = accessProfileManager.get(accessControl.getId());
						createAssetDependency(acdlAsset, SAGAssetType.APIGateway_AccessProfiles
							, accessProfile.getId());
						visit(accessProfile);
					}
				}
			} catch(Exception ex) {
				handleUndoFailedAsset(id, ex, SAGAssetType.APIGateway_AccessControlList, getAssetImporter("AccessControlList", ex));
				throw ex;
			}

		}

		/**
		 * Logs only; IS packages produce no archive entry.
		 */
		public void visit(ISPackages packagesObject) throws Exception {
			logger.traceString( String.format("visit(ISPackages: %s)", packagesObject.getId() ) );
		}

		/**
		 * Creates the set on first use; generate calls this before any visit so
		 * includeApplications can filter by it.
		 */
		public void addPromotedApplications(String applicationId) {
			if( promotedApplications == null ) {
				promotedApplications = new HashSet<>();
			}
			promotedApplications.add(applicationId);
		}

		/**
		 * With no promoted applications registered, nothing counts as promoted.
		 */
		public boolean isApplicationPromoted(String applicationId) {
			if( promotedApplications == null ) {
				return false;
			}
			return promotedApplications.contains( applicationId );
		}
	}

	/**
	 * Secret reader active while getACDLAsset serializes an entry. Each secret handle read becomes
	 * a PassmanData dependency of that entry's asset. A fixed mask is returned in place of the
	 * secret, so the JSON entry never holds the secret value. Errors while adding the dependency
	 * are printed and the mask is still returned.
	 */
	public static class GatewaySecretArchiveSerializer implements SecretsStore.Reader {
		private final ACDLGeneratingVisitor acdlGeneratingVisitor;
		private final AcdlAsset acdlAsset;

		public GatewaySecretArchiveSerializer(ACDLGeneratingVisitor acdlGeneratingVisitor, AcdlAsset acdlAsset){
			this.acdlGeneratingVisitor = acdlGeneratingVisitor;
			this.acdlAsset = acdlAsset;
		}
		/**
		 * Exporting the password data here can write further zip entries in the middle of
		 * serializing the current one.
		 */
		@Override
		public String readSecret(String handle) {
			try {
				acdlGeneratingVisitor.createPassmanDependency(acdlAsset, Collections.singletonList(handle));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The same mask is returned for every handle, whatever the secret's length.
			return "********************************";
		}
	}

	/**
	 * Holds one pending gateway-scope export: the API id, its scopes and the descriptor asset that
	 * should receive the gateway-scope dependencies in commitGatewayScopeExports.
	 */
	private static class GatewayScopeExport {
		public String apiId;
		public Collection<Scope> apiScopes;
		public AcdlAsset asset;

		public GatewayScopeExport( AcdlAsset asset, String apiId, Collection<Scope> apiScopes ) {
			this.asset = asset;
			this.apiId = apiId;
			this.apiScopes = apiScopes;
		}
	}
}
