/*
 * Carries the inputs of one API import, such as the source URL or inline definition, names,
 * version, flags, ownership and deployment settings, from the request into an importer. Most
 * accessors store values as given, but the URL, name, version and endpoint-prefix setters
 * normalise their input first. validateAndSetType works out the import type: it maps the URL's
 * file extension through checkExtension, or uses a fixed type when only an inline definition is
 * present. validateWsdlRootFile relies on the extracted location and root file name already being
 * set. It uses the nested WsdlFileValidator to look for a WSDL file and may rewrite the root file
 * name.
 */
package com.zallador.apigateway.core.importer;

import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.ValidatorType;
import com.zallador.apigateway.api.model.annotation.Validator;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.wspolicy.WSPolicyImportData;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.utils.Utils;

import io.swagger.models.auth.AuthorizationValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fields without an access modifier are package-private, so classes in this package can read or
 * write them directly and skip the trimming done by the setters.
 */
public class ImporterContext {
	String url;
	String apiDefinition;

	@Validator(type = ValidatorType.SAFE_TEXT)
	String apiName;

	String apiGroupName;
	String apiDescription;

	@Validator(type = ValidatorType.SAFE_TEXT)
	String apiVersion;

	String apiId;
	String serviceDocument;
	private String maturityState = null;
	private String apiSubscription = null;
	String apiIcon;
	AuthorizationValue authorizationValue;
	io.swagger.v3.parser.core.models.AuthorizationValue authorizationValueOpenApi;

	String fileName;
	String owner;
	boolean forceDelete;
	boolean permitSameName = false;
	String urlVersion;
	boolean retainDefaultMockResponse;
	List<String> enforcedBy;
	boolean isActive;
	private String type;
	private String rootFileName;
	private String extractedFileLocation;
	private Boolean retainApplications;
	private List<Scope> scopes;
	private String operation;
	private MockService mockService;
	private List<String> apiGroups;
	private Integer systemVersion = null;
	private String endpointPrefix = null;
	private List<String> apiDocuments;
	private boolean hotDeployActive = false;
	private boolean centraSiteDeployment = false;
	boolean overwriteRuntimeConfiguration = false;
	boolean isAPIFirstImplementation = false;
	/**
	 * Starts as an empty list and has no setter, so getTeams hands out this same list for callers
	 * to fill in place.
	 */
	private List<Team> teams = new ArrayList<Team>();
	private Map<String, String> gatewayEndpoints;
	private boolean tracingEnabled = false;
	private Map<String, String> k8sIdentifiers;
	private WSPolicyImportData wsPolicyImportData;
	private boolean overwriteTags;
	APIResponse response;

	public Map<String, String> getK8sIdentifiers() {
		return k8sIdentifiers;
	}

	public void setK8sIdentifiers(Map<String, String> k8sIdentifiers) {
		this.k8sIdentifiers = k8sIdentifiers;
	}

	public void setTracingEnabled(boolean tracingEnabled) {
		this.tracingEnabled = tracingEnabled;
	}

	public boolean isTracingEnabled() {
		return tracingEnabled;
	}

	public Map<String, String> getGatewayEndpoints() {
		return gatewayEndpoints;
	}

	public void setGatewayEndpoints(Map<String, String> gatewayEndpoints) {
		this.gatewayEndpoints = gatewayEndpoints;
	}

	public List<Team> getTeams() { return teams; }

	public String getUrlVersion() {
		return this.urlVersion;
	}

	public void setUrlVersion(String urlVersion) {
		this.urlVersion = urlVersion;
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

	public APIResponse getResponse() {
		return response;
	}

	public void setResponse(APIResponse response) {
		this.response = response;
	}

	public boolean isForceDelete() {
		return forceDelete;
	}

	public void setForceDelete(boolean forceDelete) {
		this.forceDelete = forceDelete;
	}

	public boolean isRetainDefaultMockResponse() {
		return this.retainDefaultMockResponse;
	}

	public void setRetainDefaultMockResponse(boolean retainDefaultMockResponse) {
		this.retainDefaultMockResponse = retainDefaultMockResponse;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public AuthorizationValue getAuthorizationValue() {
		return authorizationValue;
	}

	public void setAuthorizationValue(AuthorizationValue authorizationValue) {
		this.authorizationValue = authorizationValue;
	}

	public io.swagger.v3.parser.core.models.AuthorizationValue getAuthorizationValueOpenApi() {
		return authorizationValueOpenApi;
	}

	public void setAuthorizationValueOpenApi(io.swagger.v3.parser.core.models.AuthorizationValue authorizationValueOpenApi) {
		this.authorizationValueOpenApi = authorizationValueOpenApi;
	}

	public String getApiGroupName() {
		return apiGroupName;
	}

	public void setApiGroupName(String apiGroupName) {
		this.apiGroupName = apiGroupName;
	}

	public String getApiIcon() {
		return apiIcon;
	}

	public void setApiIcon(String apiIcon) {
		this.apiIcon = apiIcon;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		// Blank input trims to an empty string, not null. For example, "  " is stored as "", and
		// getImportType then still reports "url".
		this.url = url != null ? url.trim() : null;
	}

	public String getImportType() {
		// Only null counts as absent here; an empty URL still gives "url", and any null URL gives
		// "file" whether or not a file name is set.
		return url != null ? "url" : "file";
	}

	public String getApiDefinition() {
		return apiDefinition;
	}

	public void setApiDefinition(String apiDefinition) {
		this.apiDefinition = apiDefinition;
	}

	public String getServiceDocument() {
		return serviceDocument;
	}

	public void setServiceDocument(String serviceDocument) {
		this.serviceDocument = serviceDocument;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		// Null stays null; otherwise surrounding whitespace is removed, so " Orders " is stored as
		// "Orders".
		this.apiName = apiName == null ? null : apiName.trim();
	}

	public String getApiDescription() {
		return apiDescription;
	}

	public void setApiDescription(String description) {
		this.apiDescription = description;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion == null ? null : apiVersion.trim();
	}

	public boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public List<String> getEnforcedBy() {
		return enforcedBy;
	}

	public void setEnforcedBy(List<String> policyReferences) {
		this.enforcedBy = policyReferences;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMaturityState() {
		return maturityState;
	}

	public void setMaturityState(String maturityState) {
		this.maturityState = maturityState;
	}

	public void setApiSubscription(String apiSubscription) {
		this.apiSubscription = apiSubscription;
	}

	public String getApiSubscription() {
		return apiSubscription;
	}

	public String getRootFileName() {
		return rootFileName;
	}

	public void setRootFileName(String filename) {
		this.rootFileName = filename;
	}

	public boolean isRootFileName() {
		// A name of only spaces counts as set, because only null and the empty string are
		// rejected.
		return rootFileName != null && !rootFileName.isEmpty();
	}

	/**
	 * With location "/tmp/x" and root "main.wsdl", the checked path is "/tmp/x" followed by the
	 * platform separator and "main.wsdl". If that path is missing or is a directory, the validator
	 * searches for a .wsdl file instead. Without an extracted location nothing happens at all.
	 */
	public void validateWsdlRootFile() {
		if (getExtractedFileLocation() != null) {
			String wsdlURI = getExtractedFileLocation();
			if (isRootFileName()) { // use the given root file inside the extracted location
				wsdlURI += File.separator + getRootFileName();
			}
			WsdlFileValidator wsdlFileValidator = new WsdlFileValidator();
			wsdlFileValidator.checkAndGetWsdlURI(wsdlURI);

			// The root name is replaced only when the search ran and found a file; an existing
			// root file keeps its name.
			if (wsdlFileValidator.getNewRootFilename() != null) {
				setRootFileName(wsdlFileValidator.getNewRootFilename());
			}
		}
	}

	public String getExtractedFileLocation() {
		return extractedFileLocation;
	}

	public void setExtractedFileLocation(String location) {
		this.extractedFileLocation = location;
	}

	public void setRetainApplications(Boolean retainApplications) {
		this.retainApplications = retainApplications;
	}

	public Boolean getRetainApplications() {
		return retainApplications;
	}

	public List<Scope> getScopes() {
		// Created lazily so callers can add scopes without a null check. A later setScopes(null)
		// just makes the next call create a fresh empty list.
		if(scopes == null) {
			scopes = new ArrayList<>();
		}
		return scopes;
	}

	public void setScopes(List<Scope> scopes) {
		this.scopes = scopes;
	}

	public boolean isAPIUpdateInline() {
		// detect if we have some request paramaters that cause us to think this is an inline update.
		return getUrl() == null && getFileName() == null && getRootFileName() == null;
	}

	public List<String> getApiGroups() {
		return apiGroups;
	}

	public void setApiGroups(List<String> apiGroups) {
		this.apiGroups = apiGroups;
	}

	public String checkExtension(String url, LogUtils log) {
		String givenType = this.getType();
		if (givenType != null) {
			givenType = givenType.toLowerCase(Locale.getDefault());
			if (!"raml".equals(givenType) && !"swagger".equals(givenType) && !"wsdl".equals(givenType) && !"openapi".equals(givenType) && !"graphql".equals(givenType)) {
				String msg;
				// The HTTP method and the rejected type fill the localized message, which is both
				// logged and thrown as a bad request.
				Object[] args = new Object[] { MethodType.POST, givenType };
				msg = log.getLOG_RES().getLocalizedMessage("0001.0029", args);
				log.getLogger().error("0001.0029", args);
				throw new BadRequestException(msg);
			}
		} else {
			String fileType = url.substring(url.lastIndexOf('.') + 1).toLowerCase(Locale.getDefault());
			switch (fileType) {
				case "wsdl":
					givenType = "wsdl";
					break;
				case "raml":
					givenType = "raml";
					break;
				case "json":
				case "yaml":
				case "yml":
					// JSON and YAML files all map to "swagger"; "openapi" is reachable only as an
					// explicit type.
					givenType = "swagger";
					break;
				case "graphql":
				case "graphqls":
					givenType = "graphql";
					break;
				default:
					String msg;
					// Same reporting pattern as above, but with the unrecognised extension as the
					// second argument.
					Object[] args = new Object[] { MethodType.POST, fileType };
					msg = log.getLOG_RES().getLocalizedMessage("0001.0013", args);
					log.getLogger().error("0001.0013", args);
					throw new BadRequestException(msg);
			}
		}
		return givenType;
	}

	/**
	 * Returns at once when a type is already set, so an explicit type is neither validated nor
	 * changed here. Otherwise a non-empty URL takes precedence over a non-empty inline definition,
	 * and empty strings count as absent for both.
	 */
	public void validateAndSetType(LogUtils log) {
		if(getType() != null) {
			return;
		}

		String apiDef = getApiDefinition();

		if (getUrl() != null && !getUrl().isEmpty()) {
			setType(checkExtension(getUrl(), log));
		} else if (apiDef != null && !apiDef.isEmpty()) {
			// An inline definition with no URL always gets the fixed type "apigateway", whatever
			// its content.
			setType("apigateway");
		} else {
			// Neither a URL nor a definition was given, so the request is rejected with only the
			// method as message argument.
			String msg;
			Object[] args = new Object[] { MethodType.POST };
			msg = log.getLOG_RES().getLocalizedMessage("0001.0017", args);
			log.getLogger().error("0001.0017", args);
			throw new BadRequestException(msg);
		}
		log.getLogger().trace("0001.9999", "APIManager.validateAndSetType(): Type identified and set : " + getType());
	}

	public Integer getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(Integer systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getEndpointPrefix() {
		return endpointPrefix;
	}

	/**
	 * Null is stored as null; otherwise the value is trimmed first and then passed through
	 * Utils.removeLeadingAndTrailingSlash.
	 */
	public void setEndpointPrefix(String endpointPrefix) {
		this.endpointPrefix = endpointPrefix;
		if(endpointPrefix!=null){
			this.endpointPrefix=Utils.removeLeadingAndTrailingSlash(endpointPrefix.trim());
		}
	}

	public boolean isPermitSameName() {
		return permitSameName;
	}

	public void setPermitSameName(boolean permitSameName) {
		this.permitSameName = permitSameName;
	}

	public boolean isHotDeployActive() {
		return hotDeployActive;
	}

	public void setHotDeployActive(boolean hotDeployActive) {
		this.hotDeployActive = hotDeployActive;
	}

	public void setCentraSiteDeployment(boolean centraSiteDeployment) {
		this.centraSiteDeployment = centraSiteDeployment;
	}

	public boolean isCentraSiteDeployment() {
		return centraSiteDeployment;
	}

	public void setOverwriteRuntimeConfiguration(boolean overwriteRuntimeConfiguration) {
		this.overwriteRuntimeConfiguration = overwriteRuntimeConfiguration;
	}

	public boolean isOverwriteRuntimeConfiguration() {
		return overwriteRuntimeConfiguration;
	}

	public void setAPIFirstImplementation(boolean isAPIFirstImplementation) {
		this.isAPIFirstImplementation = isAPIFirstImplementation;
	}

	public boolean isAPIFirstImplementation() {
		return isAPIFirstImplementation;
	}

	public WSPolicyImportData getWsPolicyImportData() {
		return wsPolicyImportData;
	}

	public void setWsPolicyImportData(WSPolicyImportData wsPolicyImportData) {
		this.wsPolicyImportData = wsPolicyImportData;
	}

	public void setOverwriteTags(boolean overwriteTags) {
		this.overwriteTags = overwriteTags;
	}

	public boolean getOverwriteTags() {
		return overwriteTags;
	}

	/**
	 * An inner, non-static class, so the file visitor can call the outer context's
	 * getExtractedFileLocation when building the relative root name.
	 */
	private class WsdlFileValidator {

		private String wsdlInFolderFile;
		private String newRootFilename = null;

		/**
		 * A path that exists as a regular file is returned unchanged, and newRootFilename stays
		 * null. A directory is walked itself; a missing path has its parent walked. Each .wsdl
		 * file found overwrites the previous match, so the last file visited wins. Any exception
		 * during the walk is caught, and the URI held at that point is returned.
		 */
		String checkAndGetWsdlURI(String wsdlURI) {
			try {
				File f = new File(wsdlURI);
				if (f.isDirectory() || !(f.exists())) {
					Path p = Paths.get(wsdlURI);
					Path wsdlFolder = f.isDirectory() ? p : p.getParent();

					// Reset before each walk so the emptiness check afterwards tells "found a
					// WSDL" apart from "found none".
					this.wsdlInFolderFile = "";
					Files.walkFileTree(wsdlFolder, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							// Lowercased so that names such as "A.WSDL" also match the extension
							// test.
							String normalizedFilename = file.toString().toLowerCase(Locale.getDefault());
							if (normalizedFilename.endsWith(".wsdl")) {
								wsdlInFolderFile = file.toString();

								// This cuts off the extracted location and the separator, as the
								// root file name is relative to it. For example, location "/tmp/x"
								// and file "/tmp/x/sub/a.wsdl" give "sub/a.wsdl".
								int dirOff = Paths.get(getExtractedFileLocation()).toString().length();
								newRootFilename = wsdlInFolderFile.substring((dirOff + 1));
							}
							return FileVisitResult.CONTINUE;
						}
					});

					// With no WSDL found, the original URI is kept.
					if (!(wsdlInFolderFile.isEmpty())) {
						wsdlURI = wsdlInFolderFile;
					}
				}
			} catch (Exception e) { }
			return wsdlURI;
		}

		/**
		 * Null unless a search ran and found a WSDL file; otherwise a path relative to the
		 * extracted location.
		 */
		String getNewRootFilename() {
			return newRootFilename;
		}
	}
}
