package com.zallador.apigateway.core.migration;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;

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

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Converts VSD content of the policy to JSON Payload by rendering templates by custom processors implementing {@link TemplateMethodModelEx}
 * in the package
 */
public class PolicyMigrationJSONConverter {
	/**
	 * Name under which template methods such as SamlIssuerConfiguration look this converter up.
	 */
	public static final String BEAN_NAME = "policyMigrationJSONConverter";

	/**
	 * Logger for logging messages related to the migration
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyMigrationJSONConverter.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/**
	 * Configuration path of the package
	 */
	private static final String BEAN_CONFIG_PATH = BeanConfigUtil.getInstance().getPackageConfigPath();
	/**
	 * Path from which templates get loaded
	 */
	private static final String STORE_DEFAULT_LOCATION = BEAN_CONFIG_PATH + "/resources/policy-store";
	/**
	 * Resolved once at class load from the package configuration path; setTemplateStoreLocation
	 * can override it per instance.
	 */
	private static final String TEMPLATE_STORE_LOCATION = STORE_DEFAULT_LOCATION + "/policyMigrationTemplates";

	/**
	 * Freemarker Configuration instance
	 */
	private Configuration cfg = null;
	/**
	 * Store location of templates
	 */
	private String templateStoreLocation = TEMPLATE_STORE_LOCATION;
	private static final String MESSAGE_KEY = "0300";
	private static final String ERROR_MSG_KEY = MESSAGE_KEY + ".9999";
	private static final String DEBUG_MSG_KEY = MESSAGE_KEY + ".8887";

	/**
	 * Constructs a new PolicyMigrationJSONConverter.
	 *
	 */
	public PolicyMigrationJSONConverter() {
	}

	/**
	 * @param templateName
	 * @param vsdFile
	 * @return JSON payload rendered from the template
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws TemplateException
	 */
	public String getJsonPayload(String templateName, File vsdFile) throws IOException, ParserConfigurationException, SAXException, TemplateException {

		if (CollectionUtils.eitherNullOrEmpty(templateName)) {
			throw new IllegalArgumentException(getMessage("0300.0157"));
		}

		if (vsdFile == null || !vsdFile.exists()) {
			throw new IllegalArgumentException(getMessage("0300.0158"));
		}

		// The parsed VSD document is exposed to templates under the name "doc".
		Map root = new HashMap();
		LOG_RES.logger().debug("0300.0159", new Object[] {templateName, vsdFile.getAbsolutePath()});
		NodeModel nodeModel;
		try {
			nodeModel = NodeModel.parse(vsdFile);
		} catch (SAXException | ParserConfigurationException | IOException e) {
			LOG_RES.logger().error("0300.0160", new Object[] {e.getMessage()});
			throw e;
		}
		root.put("doc", nodeModel);
		Template policyTemplate;
		try {
			// cfg is set only by loadTemplates, so init or loadTemplates must run before any
			// payload is rendered.
			policyTemplate = cfg.getTemplate(templateName);
		} catch (IOException e) {
			LOG_RES.logger().error(ERROR_MSG_KEY, e.getMessage());
			throw e;
		}
		if (policyTemplate == null) {
			throw new IllegalArgumentException(getMessage("0300.0161", templateName));
		}
		Writer out = new StringWriter();
		try {
			policyTemplate.process(root, out);
		} catch (TemplateException | IOException e) {
			LOG_RES.logger().error("0300.0162", new Object[] {templateName, e.getMessage()});
			throw e;
		}
		LOG_RES.logger().debug("0300.0163", new Object[] {templateName});

		return out.toString();
	}


	/**
	 * This method return returns the store location for Templates.
	 *
	 * @return
	 */
	public String getTemplateStoreLocation() {
		return templateStoreLocation;
	}

	/**
	 * This method enables Jaxen XPath support and loads templates.
	 *
	 * @throws Exception
	 */
	public void init() throws Exception {
		LOG_RES.logger().traceString("Loading Jaxen classes for xpath evaluations");
		// XPath support must be switched on before templates evaluate XPath against NodeModel
		// documents.
		NodeModel.useJaxenXPathSupport();
		loadTemplates();
	}

	/**
	 * This method loads templates.
	 *
	 * @throws IOException
	 */
	public void loadTemplates() throws IOException {
		LOG_RES.logger().debugString("Loading Policy Migration templates");

		// Each call builds a fresh Configuration, dropping templates cached by the previous one.
		// The directory is read here, so a new store location only applies after the next load.
		cfg = new Configuration(Configuration.VERSION_2_3_23);
		cfg.setDefaultEncoding(Utils.getAPIGatewayCharsetEncoding());
		cfg.setDirectoryForTemplateLoading(new File(getTemplateStoreLocation()));
		// Template errors propagate to the caller instead of being written into the output, and
		// FreeMarker does not log them itself since getJsonPayload already logs them.
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		cfg.setLogTemplateExceptions(false);

		LOG_RES.logger().debug(DEBUG_MSG_KEY, "Policy Migration Template Loaded Successfully");

	}

	/**
	 * Replaces the whole configuration; see loadTemplates.
	 */
	public void reLoadTemplates() throws IOException {
		LOG_RES.logger().debugString("Reloading Templates");

		loadTemplates();

		LOG_RES.logger().debugString("Reloaded Templates");
	}

	/**
	 * Set the template store location
	 *
	 * @param templateStoreLocation
	 */
	public void setTemplateStoreLocation(String templateStoreLocation) {
		this.templateStoreLocation = templateStoreLocation;
	}

	/**
	 * Returns a non-null formatted String from the given <code>messageId</code>
	 * and <code>inParams</code>.
	 *
	 * @param messageId
	 *            Key used to lookup the message from the resource bundle. This
	 *            method will not return <code>null</code> as long as the resource
	 *            bundle is properly configured.
	 * @param inParams
	 *            Sequentially indexed (supports indexes that start from 0 to n)
	 *            input parameters that will be passed to
	 *            {@link java.text.MessageFormat#format(Object) which is
	 *            formatted into the message. }
	 * @return Never <code>null</code>.
	 */
	private String getMessage(String messageId, Object... inParams) {
		LocalizedMessage localizedMessage;
		// A call with no extra arguments passes an empty array, not null, so this branch runs only
		// when null is passed explicitly.
		if (inParams == null) {
			localizedMessage = LOG_RES.newMessage(messageId);
		} else {
			localizedMessage = LOG_RES.newMessage(messageId, inParams);
		}
		return localizedMessage.getMessage();
	}

}
