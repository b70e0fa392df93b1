/*
 * Converts import input into a gateway API object. getAsURL resolves the input to a location: a
 * decoded URL, a temp file written from the inline definition, or the extracted root file.
 * getAsAPI copies the context fields and the parsed definition onto the target API. It fills in
 * name, versions, description, native endpoints, maturity state and referenced files. Referenced
 * files come from the extracted location, from the inline definition plus a file name, or from the
 * URL, in that order of preference. setVersions and setDescription are overridable steps of
 * getAsAPI, and failures surface through logAndThrowException with message keys.
 */
package com.zallador.apigateway.core.importer.impl;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.Endpoint;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.core.importer.Importer;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.soap.ReferenceReplacer;
import com.zallador.apigateway.core.soap.WSDLReferences;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.common.MessageUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractAPIImporter implements Importer {

	/*
	 * Placeholder for the version inside endpoint URLs.
	 */
	protected static final String VERSION = "{version}";
	protected static final String STR_COMPOSED = "composed";
	protected static final String STR_ALL_OFF = "allOf";
	protected static final String STR_REF = "ref";
	protected static final String STR_DOLLAR_REF = "$ref";

	private static LogUtils log = new LogUtils(AbstractAPIImporter.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = log.getLogger();

	/**
	 * Charset name passed to URLDecoder.decode in getAsURL.
	 */
	private static final String UTF8 = "utf-8";

	/**
	 * A non-blank context URL wins and is only URL-decoded. Otherwise an inline definition is
	 * written to a temp file and that file's URI is returned. Failing that, the extracted location
	 * is joined with the root file name. If none of these apply, the null or blank URL comes back
	 * unchanged.
	 */
	@Override
	public String getAsURL(ImporterContext context) throws Exception {
		logger.debugString("Converting the input data to proper URL");
		String url = context.getUrl();
		if (url == null || "".equals(url.trim())) {
			if (context.getApiDefinition() != null) {
				// A null folder makes File.createTempFile use the default temporary-file
				// directory.
				url = AbstractAPIImporter.getAsFileURI(context.getApiDefinition(), null);
			} else if (context.getRootFileName() != null && context.getExtractedFileLocation() != null) {
				// This yields a plain path, not a file URI, e.g. "/tmp/x" + "/" + "api.yaml" gives
				// "/tmp/x/api.yaml".
				url = context.getExtractedFileLocation() + File.separator + context.getRootFileName();
			}
		} else {
			try {
				url = URLDecoder.decode(url, UTF8);
			} catch (UnsupportedEncodingException e) {
				log.logAndThrowException("0001.0059", new Object[] { url, e.getLocalizedMessage() }, "error",
						"badRequest");
			}
		}
		// url is reassigned above, so the lambda needs this effectively final copy.
		final String urlFinal = url;
		logger.debugString(() -> "Converting the input data to proper URL is done. URL : " + urlFinal);
		return url;
	}

	/**
	 * Writes the payload as UTF-8 into a new file named "apigateway…tmp" and returns that file's
	 * file: URI string.
	 */
	public static String getAsFileURI(String payload, File folderPath) throws Exception {
		logger.debugString(() -> "Creating a temporary file with the payload content");
		File tempFile = File.createTempFile("apigateway", ".tmp", folderPath); // NOSONAR
		try (OutputStream fos = new FileOutputStream(tempFile);
				Writer writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
				BufferedWriter br = new BufferedWriter(writer)) {
			br.write(payload);
			logger.debugString(() -> "Temporary file created at location : " + tempFile.toURI().toString());
		} catch (IOException e) {
			log.logAndThrowException("0001.0058", new Object[] { e.getLocalizedMessage() }, "error", "exception");
		}
		return tempFile.toURI().toString();
	}

	/**
	 * Context values override the definition's name, version and description only when non-empty.
	 * The name is set and checked before anything else, and every imported API starts inactive.
	 */
	@Override
	public <S extends GatewayAPI> void getAsAPI(ImporterContext importerContext, API apiDef, S api) throws Exception {

		// A whitespace-only context name also falls back to the definition title; the check below
		// rejects the result if the title is blank too.
		api.setApiName((importerContext.getApiName() == null || importerContext.getApiName().trim().isEmpty())
				? apiDef.getTitle()
				: importerContext.getApiName());
		String apiName = api.getApiName();
		logger.debugString(
				"Converting the importerContext to gatewayAPI for \"" + apiName + "\", type \"" + apiDef.getType() + "\"");
		if (StringUtils.isBlank(apiName)) {
			log.logAndThrowException("0001.0011", new Object[] { "apiName", "request body" }, "info", "badRequest");
		}

		setVersions(importerContext, apiDef, api);

		// Policies
		List<String> enforcedByStringArray = importerContext.getEnforcedBy();
		if (enforcedByStringArray != null) {
			api.setPolicies(enforcedByStringArray);
		}

		api.setApiGroupName(importerContext.getApiGroupName());

		setDescription(importerContext, apiDef, api);

		api.setNativeEndpoint(createEndpoint(apiDef));

		api.setId(importerContext.getApiId());
		// Without a context maturity state, the first configured possible value is used.
		api.setMaturityState(importerContext.getMaturityState() == null ? getDefaultMaturityState()
				: importerContext.getMaturityState());

		api.setApiGroups(importerContext.getApiGroups());
		api.setIsActive(false);
		api.setApiIcon(importerContext.getApiIcon());
		api.setApiEndpointPrefix(importerContext.getEndpointPrefix());
		api.setOwner(importerContext.getOwner());
		api.setTracingEnabled(importerContext.isTracingEnabled());
		api.setGatewayEndpoints(importerContext.getGatewayEndpoints());
		api.setK8sIdentifiers(importerContext.getK8sIdentifiers());

		// Add Provider as "CentraSite" and the gateway endpoint for the prefix (if any)
		if (importerContext.isCentraSiteDeployment()) {
			// The gateway endpoints set above are replaced; with a blank endpoint prefix the
			// replacement is an empty map.
			api.setProvider("CentraSite");
			api.setGatewayEndpoints(getCentraSiteGatewayEndpoints(api));
			// Only SOAP definitions receive the algorithm suite from the WS-Policy import data.
			setWsPolicyValues(apiDef, importerContext);
		}
		api.setScopes(importerContext.getScopes());

		List<String> documentsByStringArray = importerContext.getApiDocuments();
		if (documentsByStringArray != null) {
			api.setApiDocuments(documentsByStringArray);
		}

		MockService mockService = importerContext.getMockService();
		if (mockService != null) {
			api.setMockService(mockService);
		}
		
		// Referenced Files
		if (importerContext.getRootFileName() != null && importerContext.getExtractedFileLocation() != null) {
			api.setRootFileName(importerContext.getRootFileName());
			setFileContent(new File(importerContext.getExtractedFileLocation()), api,
					importerContext.getExtractedFileLocation().length());
		} else if (importerContext.getApiDefinition() != null && importerContext.getFileName() != null) {
			// For SOAP the WSDL held by the parsed definition is stored rather than the raw input
			// text.
			String referencedFileContent = (apiDef instanceof SOAPAPI ? ((SOAPAPI) apiDef).getWsdl()
					: importerContext.getApiDefinition());
			api.addReferencedFiles(importerContext.getFileName(), referencedFileContent);
		} else if (importerContext.getUrl() != null) {
			String authValue = null;
			// OpenAPI imports carry their authorization value in a separate context field.
			if ("openapi".equals(importerContext.getType())) {
				authValue = (importerContext.getAuthorizationValueOpenApi() != null
						? importerContext.getAuthorizationValueOpenApi().getValue() : null);
			} else {
				authValue = (importerContext.getAuthorizationValue() != null
						? importerContext.getAuthorizationValue().getValue() : null);
			}
			// The WSDL is parsed, then WSDLReferences fills the map starting from fileName at the
			// URL. Finally the serialized element, with schema locations rewritten, replaces the
			// definition's WSDL. For example, name "Orders" or "Orders." both give "Orders.wsdl".
			if ("soap".equalsIgnoreCase(apiDef.getType())) {
				try {
					OMElement element = CommonUtils.createOMElement(((SOAPAPI) apiDef).getWsdl());
					Map<String, String> referencedFiles = new HashMap<>();
					String fileName = api.getApiName()
							+ (api.getApiName().endsWith(".") ? "" : ".") + "wsdl";
					setUrlContent(importerContext.getUrl(), fileName, element, authValue, importerContext.getOperation(),
							referencedFiles);
					api.setReferencedFiles(referencedFiles);
					setWsdl((SOAPAPI) apiDef, element.toString());
				} catch (Exception e) {
					logger.warnString("Exception " + e + " processing input wsdl:\n" + ((SOAPAPI) apiDef).getWsdl()); 
					// Any failure in this SOAP path is reported as invalid "wsdl" input from a
					// "url".
					throwInvalidInputException(e, importerContext.getOperation(), "wsdl", "url");
				}
			} else if ("rest".equalsIgnoreCase(apiDef.getType()) || "graphql".equalsIgnoreCase(apiDef.getType())) {
				// REST and GraphQL fetch the URL once and store the content under the bare API
				// name; other types store nothing in this branch.
				setUrlContent(api, importerContext.getUrl(), api.getApiName(), authValue,
						importerContext.getOperation());
			}
		}

		// Attached last so a SOAP definition already carries its rewritten WSDL.
		api.setApiDefinition(apiDef);
		logger.debugString("Converting the importerContext to gatewayAPI is done");
	}

	private void setWsPolicyValues(API api, ImporterContext importerContext) {
		if (api instanceof SOAPAPI) {
			((SOAPAPI) api).setAlgorithmSuite(importerContext.getWsPolicyImportData().getAlgorithmSuite());
		}
	}

	private <S extends GatewayAPI> Map<String, String> getCentraSiteGatewayEndpoints(S api) {
		Map<String, String> centraSiteGatewayEndpoints = new HashMap<>();
		if (!StringUtils.isBlank(api.getApiEndpointPrefix())) {
			centraSiteGatewayEndpoints.put(api.getApiEndpointPrefix(), api.getApiEndpointPrefix() + "/${apiName}/${apiVersion}/");
			api.setGatewayEndpoints(centraSiteGatewayEndpoints);
		}
		return centraSiteGatewayEndpoints;
	}

	private void setWsdl(SOAPAPI soapApi, String wsdlContent) {
		// Schema location references are rewritten by ReferenceReplacer before the WSDL is stored
		// back.
		wsdlContent = ReferenceReplacer.replaceSchemaLocation(wsdlContent);
		soapApi.setWsdl(wsdlContent);
	}

	private String getDefaultMaturityState() {
		// The setting is a comma-separated list, e.g. "Beta,Production" gives "Beta".
		String possibleValues = ExtendedSettingsUtils.getExtendedConfigurationStringValue("apiMaturityStatePossibleValues");
		return possibleValues.split(",")[0];
	}

	/**
	 * Static overload for non-SOAP types; the URL content is stored as one referenced file.
	 */
	private static void setUrlContent(GatewayAPI api, String url, String fileName, String authValue, String operationType)
			throws Exception {
		String urlContent = FileUtil.getUrlContent(url, authValue, log, operationType);
		api.addReferencedFiles(fileName, urlContent);
	}

	/**
	 * SOAP overload: WSDLReferences resolves the WSDL and its references from the URL into
	 * referencedFiles.
	 */
	private void setUrlContent(String url, String fileName, OMElement element, String authValue, String operationType,
			Map<String, String> referencedFiles) throws Exception {
		WSDLReferences wsdlReferences = new WSDLReferences();
		wsdlReferences.setReferencedFilesFromURL(url, fileName, element, authValue, operationType, referencedFiles);
	}

	/**
	 * Depth-first walk that stores every regular file's content. rootDirLength is the length of
	 * the extraction root path, and it is removed from each absolute path to form the key.
	 */
	private void setFileContent(File file, GatewayAPI api, int rootDirLength) {
		logger.debugString("Parsing the directory " + file.getPath());
		File[] files = file.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, and such an entry is
		// skipped.
		if (files == null) {
			return;
		}
		for (File temp : files) {
			if (temp.isDirectory()) {
				setFileContent(temp, api, rootDirLength);
			} else {
				String fileName = temp.getAbsoluteFile().getPath();
				logger.debugString("Storing the file " + fileName + " as referenced files");
				String fileContent = FileUtil.getFileContent(fileName, logger);
				// e.g. root "/tmp/x" (length 6) and file "/tmp/x/sub/a.xsd" give the key
				// "/sub/a.xsd".
				fileName = fileName.substring(rootDirLength);
				api.addReferencedFiles(fileName, fileContent);
			}
		}
	}

	/**
	 * Create an endpoint from API Definition
	 *
	 * @param apiDef
	 *            - Input API Definition
	 * @return Returns a set of endpoints
	 */
	protected Set<Endpoint> createEndpoint(API apiDef) {
		logger.debugString("Creating the native endpoint");
		Set<Endpoint> endpoints = new LinkedHashSet<>();
		Set<String> urls = apiDef.getUri();
		if (urls != null) {
			for (String url : urls) {
				Endpoint endpoint = new Endpoint();
				endpoint.setAlias(false);
				endpoint.setPassSecurityHeaders(true);
				if (apiDef.getVersion() != null) {
					// in case {version} present in url, replace it with version information.
					endpoint.setUri(url.replace(VERSION, apiDef.getVersion()));
				} else {
					endpoint.setUri(url);
				}
				endpoints.add(endpoint);
				logger.debugString("Creating the native endpoint is done");
			}
		}
		return endpoints;
	}

	/**
	 * The system version comes from the context only when non-null. The API version is the
	 * context's when non-empty, else the definition's. If still blank, it becomes the string form
	 * of the system version, e.g. 3 gives "3".
	 */
	protected <S extends GatewayAPI> void setVersions(ImporterContext importerContext, API apiDef, S api) {
		Integer icSystemVersion = importerContext.getSystemVersion();
		if (icSystemVersion != null) {
			api.setSystemVersion(icSystemVersion);
		}
		api.setApiVersion((importerContext.getApiVersion() == null || importerContext.getApiVersion().isEmpty())
				? apiDef.getVersion()
				: importerContext.getApiVersion());
		if (StringUtils.isBlank(api.getApiVersion())) {
			api.setApiVersion(String.valueOf(api.getSystemVersion()));
		}
	}

	protected <S extends GatewayAPI> void setDescription(ImporterContext importerContext, API apiDef, S api) {
		// Unlike the name, a whitespace-only context description is kept, since only isEmpty is
		// checked.
		api.setApiDescription((importerContext.getApiDescription() == null || importerContext.getApiDescription().isEmpty())
				? apiDef.getDescription()
				: importerContext.getApiDescription());
	}

	protected String getErrorMessage(Exception causing) {
		// The returned message may still be null when the exception has none.
		return (causing == null) ? "" : causing.getMessage();
	}

	/**
	 * Logs, e.g., "import wsdl API" with the cause, then throws a bad-request error. That error
	 * names the operation and file type, plus fileOrUrl followed by the cause's message when there
	 * is one.
	 */
	protected void throwInvalidInputException(Exception causing, String operation, String fileType, String fileOrUrl)
			throws Exception {
		Object[] args = { operation + " " + fileType + " API", (causing == null ? "" : causing.getMessage()) };
		logger.info("0001.0002", args);
		log.logAndThrowException("0001.0018",
				new Object[] { operation, fileType, fileOrUrl + getDetailedError(causing) }, "info", "badRequest");
	}

	private String getDetailedError(Exception causing) {
		String msg = getErrorMessage(causing);
		// The prefix message is added only when a non-empty cause message exists.
		if (msg != null && !msg.isEmpty()) {
			return MessageUtils.getMessage("0001.0200") + msg;
		}
		return "";
	}
	
	/**
	 * Removes the temp directory (with forward slashes) and, when set, the extraction location in
	 * both slash forms. It then deletes every remaining '/' and '\' from the message. A new
	 * Exception without the original cause is returned.
	 */
	protected Exception removeFilePathFromException(Exception e, ImporterContext importerContext) {
		String exceptionMsg = e.getMessage().replace(SystemInfo.getTempDirectory().replace('\\', '/'), "");
		if (importerContext.getExtractedFileLocation() != null) {
			exceptionMsg = exceptionMsg.replace(importerContext.getExtractedFileLocation(), "");
			exceptionMsg = exceptionMsg.replace(importerContext.getExtractedFileLocation().replace('\\', '/'), "");
			exceptionMsg = exceptionMsg.replace(String.valueOf('/'), "").replace(String.valueOf('\\'), "");
		}
		return new Exception(exceptionMsg);
	}

}
