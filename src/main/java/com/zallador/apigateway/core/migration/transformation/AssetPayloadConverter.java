/*
 * Runs FreeMarker templates from the asset migration template directory over JSON payloads to
 * convert assets between gateway versions. init enables Jaxen XPath support and builds the
 * FreeMarker configuration; init or loadTemplates must run before transformPayload, which needs
 * that configuration. transformPayload parses the payload into a map and builds a data model from
 * it. The model holds the document, a utility model carrying the datastore client, password
 * manager and tenant provider, the transformation mode and an HTTP method, and the rendered text
 * is returned. An empty payload, no template name or a missing template file returns the payload
 * as given.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.datastore.IDataStoreClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import freemarker.ext.dom.NodeModel;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This is a generic conversion engine, the older payload could be converted to
 * new payload or newer payload could be converted to older payload.
 * 
 *
 */
public class AssetPayloadConverter {

	public static final String BEAN_NAME = "assetPayloadConverter";

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AssetPayloadConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private final ILogger logger = LOG_RES.logger();
	/**
	 * Resolved once at class load; the constructor appends the template directory, so /opt/pkg
	 * becomes /opt/pkg/resources/assetMigrationTemplates.
	 */
	private static final String BEAN_CONFIG_PATH = BeanConfigUtil.getInstance().getPackageConfigPath();
	public static final String STORE_DEFAULT_LOCATION = "/resources";
	public static final String TEMPLATE_STORE_LOCATION = STORE_DEFAULT_LOCATION + "/assetMigrationTemplates";
	/**
	 * Set only by loadTemplates; it stays null until then.
	 */
	private Configuration cfg = null;
	private String templateStoreLocation;
	private static final String MESSAGE_KEY = "0300";
	private static final String ERROR_MSG_KEY = MESSAGE_KEY + ".9999";
	private static final String DEBUG_MSG_KEY = MESSAGE_KEY + ".8887";

	/**
	 * Parses payloads only; the constructor sets it to ignore unknown properties.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	
	@Autowired
	@Qualifier("elasticSearchClient")
	private IDataStoreClient client;

	@Autowired
	private IPasswordManager passwordManager;

	@Autowired
	private TenantInfoProvider tenantInfoProvider;

	public IDataStoreClient getClient() {
		return client;
	}

	public void setClient(IDataStoreClient client) {
		this.client = client;
	}

	public IPasswordManager getPasswordManager() {
		return passwordManager;
	}

	public void setPasswordManager(IPasswordManager passwordManager) {
		this.passwordManager = passwordManager;
	}

	/**
	 * @return the tenantInfoProvider
	 */
	public TenantInfoProvider getTenantInfoProvider() {
		return tenantInfoProvider;
	}

	/**
	 * @param tenantInfoProvider the tenantInfoProvider to set
	 */
	public void setTenantInfoProvider(TenantInfoProvider tenantInfoProvider) {
		this.tenantInfoProvider = tenantInfoProvider;
	}

	public AssetPayloadConverter() {
		this.templateStoreLocation = AssetPayloadConverter.BEAN_CONFIG_PATH + AssetPayloadConverter.TEMPLATE_STORE_LOCATION;
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	/**
	 * Invokes the freemarker to transform the input json. If the payload is empty or
	 *  the template file is missing, the original payload is returned without any changes.
	 * @param payload
	 * @param templateFile
	 * @return
	 * @throws TemplateException
	 * @throws IOException
	 */
	public String transformPayload(IAssetTransformer.AssetTransformationMode transformationMode
			, String payload,final String templateFile, Map<String, Object> otherValues)
					throws TemplateException, IOException  {


		// A null or empty payload is returned as is, without any template being consulted.
		if(CollectionUtils.eitherNullOrEmpty(payload)) {
			logger.debugString(()->"Payload is empty.");
			return payload;
		}

		if(CollectionUtils.eitherNullOrEmpty(templateFile)) {
			logger.debugString(()->"No Template file is specified to convert the payload. Returning the original payload.");
			return payload;
		}

		// This check uses the current templateStoreLocation, while cfg reads from the directory
		// set at the last loadTemplates; after setTemplateStoreLocation, reLoadTemplates keeps the
		// two in step.
		File templateFileLoc = new File(getTemplateStoreLocation() + File.separator + templateFile);			
		if (!templateFileLoc.exists()) {
			logger.debugString(()->"Template File - " + templateFile + " does not exists. Hence returning the original payload.");
			return payload;
		}

		// The payload must be a JSON object; an array parses but fails the cast to Map with
		// ClassCastException.
		@SuppressWarnings("unchecked")
		final Map<String, Object> jsonPayload = (Map<String, Object>) mapper.readValue(payload, Object.class);

		final Map<String,Object> root = new HashMap<String, Object>();

		// Json is put in the key "doc"
		if(otherValues != null) {
			// Caller values go in first, so the putIfAbsent calls below keep any doc,
			// utilityProvider, transformationMode or httpMethod that the caller supplied.
			root.putAll(otherValues);
		}

		TemplateAPIGatewayModel apiGatewayModel = new TemplateAPIGatewayModel.Builder()
				.withDataStoreClient(getClient())
				.withPasswordManager(passwordManager)
				.withTenantInfoProvider(tenantInfoProvider)
				.build();
		root.putIfAbsent("doc", jsonPayload);
		root.putIfAbsent("utilityProvider", apiGatewayModel);	
		// mode is always overwritten with the given mode, whereas a caller value can override
		// transformationMode.
		root.put("mode", transformationMode);
		root.putIfAbsent("transformationMode", transformationMode);
		
		MethodType httpMethod = MethodType.GET;
		if(otherValues != null && otherValues.get("httpMethod") != null) {
			// A caller httpMethod that is not a MethodType fails this cast; when it is absent, GET
			// is used.
			httpMethod = (MethodType) otherValues.get("httpMethod");
		}
		
		root.putIfAbsent("httpMethod", httpMethod);
		
		logger.traceString(() -> "Added json to map that is being passed to template");
		Template policyTemplate = null;
		try {
			// cfg is set only by loadTemplates, so that must have run first; a lookup IOException
			// is logged and rethrown.
			policyTemplate = cfg.getTemplate(templateFile);
			logger.traceString(() -> "Template file  -" + templateFile + " exists");
		} catch (IOException e) {
			logger.error(ERROR_MSG_KEY, e.getMessage());
			throw e;
		}

		if (policyTemplate == null) {
			logger.debugString(() -> "Template File - " + templateFile + " does not exists. Returning the original payload.");
			return payload;
		}

		Writer out = new StringWriter();
		// Rendering errors propagate as TemplateException because the configuration uses the
		// rethrow handler.
		policyTemplate.process(root, out);
		
		return out.toString();

	}

	public void init() throws Exception {
		logger.traceString(() -> "Loading Jaxen classes for xpath evaluations");
		NodeModel.useJaxenXPathSupport(); // Note that this call will cause NoClassDefFoundError-s if Jaxen isn't in the classpath
		loadTemplates();
	}

	public void loadTemplates() throws IOException {
		logger.debugString(() -> "Loading Asset Transformation templates");
		// Each call builds a new configuration, so a reload also discards templates cached by the
		// previous one.
		cfg = new Configuration(Configuration.VERSION_2_3_23);
		cfg.setDefaultEncoding(Utils.getAPIGatewayCharsetEncoding());

		logger.debugString(() -> "Templates are loaded from - " + getTemplateStoreLocation());
		// Template names passed to transformPayload are resolved relative to this directory.
		cfg.setDirectoryForTemplateLoading(new File(this.getTemplateStoreLocation()));

		// Don't log exceptions inside FreeMarker that it will throw at you anyway:
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		cfg.setLogTemplateExceptions(false);
		logger.debug(DEBUG_MSG_KEY, "Asset Transformation Template Loaded Successfully");
	}

	/**
	 * @return the templateStoreLocation
	 */
	public String getTemplateStoreLocation() {
		return templateStoreLocation;
	}

	/**
	 * @param templateStoreLocation the templateStoreLocation to set
	 */
	public void setTemplateStoreLocation(String templateStoreLocation) {
		this.templateStoreLocation = templateStoreLocation;
	}

	/**
	 * Picks up template edits and any templateStoreLocation change made since the last load.
	 */
	public void reLoadTemplates() throws IOException {
		logger.debugString(() -> "Reloading Templates");
		loadTemplates();
		logger.debugString(() -> "Reloaded Templates");
	}
}
