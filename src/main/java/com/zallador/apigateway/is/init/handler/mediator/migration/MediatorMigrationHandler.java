/*
 * Runs at startup and migrates two optional mediator files from the migrate directory into stored
 * gateway configurations. pg-config.properties is loaded and moved to the migrated directory. Then
 * each injected task runs, in list order, on the subset of properties whose keys start with that
 * task's prefix. serviceConfig.xml is then parsed into an element tree. Its makefault and reason
 * settings are merged into the errorProcessing configuration, and the file is moved as well.
 * Failures are logged and never stop startup, and a file that is absent only produces an info log.
 */
package com.zallador.apigateway.is.init.handler.mediator.migration;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.springframework.beans.factory.annotation.Autowired;

public class MediatorMigrationHandler implements Initializer {

	// Input files of the migration and the directory they are moved to afterwards,
	// where earlier migrated copies are replaced
	private static final String MEDIATOR_MIGRATE_PATH = "packages/WmAPIGateway/bin/migrate/mediator";
	private static final String PG_CONFIG_PROP_FILE_NAME = "pg-config.properties";
	private static final String SERVICE_CONFIG_XML_FILE_NAME = "serviceConfig.xml";
	private static final String MIGRATED_PATH = MEDIATOR_MIGRATE_PATH + "/migrated";
	private static final String MEDIATOR_MIGRATE_PG_CONFIG_PROP = MEDIATOR_MIGRATE_PATH + "/" + PG_CONFIG_PROP_FILE_NAME;
	private static final String MEDIATOR_MIGRATE_PG_CONFIG_PROP_MIGRATED = MIGRATED_PATH + "/" + PG_CONFIG_PROP_FILE_NAME;
	private static final String MEDIATOR_MIGRATE_SERVICE_CONFIG = MEDIATOR_MIGRATE_PATH + "/" + SERVICE_CONFIG_XML_FILE_NAME;
	private static final String MEDIATOR_MIGRATE_SERVICE_CONFIG_MIGRATED = MIGRATED_PATH + "/" + SERVICE_CONFIG_XML_FILE_NAME;

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(MediatorMigrationHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	private static final String MAKE_FAULT = "makefault";
	private static final String REASON = "reason";
	private static final String VALUE_ATTR = "value";
	private static final String SEND_NATIVE_FAULT_ATTR = "sendNativeProviderFault";
	private static final String APIGW_SERVICE_FAULT_CONFIG_ID = "errorProcessing";

	@Autowired
	private List<MediatorMigrateTask> migrateTasks;

	public void setMigrateTasks(List<MediatorMigrateTask> migrateTasks) {
		this.migrateTasks = migrateTasks;
	}

	@Override
	public void initialize() throws RuntimeException {

		// Migrate pg-config.properties into gateway configurations where possible
		Path pgConfigPropPath = Paths.get(MEDIATOR_MIGRATE_PG_CONFIG_PROP);
		if (Files.exists(pgConfigPropPath)) {
			this.LOG_RES.logger().info("0300.0203", MEDIATOR_MIGRATE_PG_CONFIG_PROP);
			// Read the migrate configuration and start migration iterating migrators
			Properties pgConfigProperties = new Properties();
			// If loading fails, the error is logged and the tasks still run on an empty property
			// set. Each task can then save its configuration with only existing and task-specific
			// properties.
			try (InputStream inputPgConfigProp = Files.newInputStream(pgConfigPropPath)) {
				pgConfigProperties.load(inputPgConfigProp);
			} catch (IOException ex) {
				this.LOG_RES.logger().error("0300.0200", ex.getMessage());
			}
			
			// The file is moved before any task runs, so a later start does not migrate it again
			// even if a task throws.
			moveToMigratedDir(pgConfigPropPath, Paths.get(MEDIATOR_MIGRATE_PG_CONFIG_PROP_MIGRATED));
			
			for (MediatorMigrateTask mediatorMigrateTask : migrateTasks) {
				String prefix = mediatorMigrateTask.getPropertiesPrefix();
				// Matching is plain text, so prefix pg also passes pg.es and pg.email keys to that
				// task.
				mediatorMigrateTask.migrate(filterProperties(pgConfigProperties, prefix));
			}
			
		} else {
			this.LOG_RES.logger().info("0300.0202", MEDIATOR_MIGRATE_PG_CONFIG_PROP);
		}

		// Migrate serviceConfig.xml not migrated props where possible
		Path serviceConfigPath = Paths.get(MEDIATOR_MIGRATE_SERVICE_CONFIG);
		if (Files.exists(serviceConfigPath)) {
			this.LOG_RES.logger().info("0300.0203", MEDIATOR_MIGRATE_SERVICE_CONFIG);
			File serviceConfigFile = serviceConfigPath.toFile();
			try {
				OMElement serviceConfig = getFileContentAsOMElement(serviceConfigFile);
				migrateServiceFaultConfigurtion(serviceConfig);
			} catch ( Exception e) {
				this.LOG_RES.logger().error("0300.0201", e.getMessage());
			} 
			
			// The XML file is moved whether or not parsing and saving succeeded.
			moveToMigratedDir(serviceConfigPath, Paths.get(MEDIATOR_MIGRATE_SERVICE_CONFIG_MIGRATED));
		} else {
			this.LOG_RES.logger().info("0300.0202", MEDIATOR_MIGRATE_SERVICE_CONFIG);
		}		
	}
	
	private void moveToMigratedDir(Path sourcePath, Path destPath) {
		try {
			if (destPath != null) {
				Path destPathParent = destPath.getParent();
				if (destPathParent != null) {
					Files.createDirectories(destPathParent);
				}
				// REPLACE_EXISTING overwrites a copy left by an earlier migration. A failed move
				// is only logged.
				Files.move(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ex) {
			this.LOG_RES.logger().error("0300.0201", ex.getMessage());
		}
	}
	
	/**
	 * Walks propertyNames, which also lists keys from any defaults, and copies each value whose
	 * key starts with the prefix into a new Properties. The input is not changed.
	 */
	private Properties filterProperties(Properties properties, String prefix) {
		Properties props = new Properties();
		Enumeration<?> e = properties.propertyNames();
		while( e.hasMoreElements() ) {
			String key = (String) e.nextElement();
			if (key.startsWith(prefix)) {
				props.setProperty(key, properties.getProperty(key));
			}			
		}
		
		return props;
	}	

	/**
	 * Creates OMElement from provided File according to the API Gateway charset encoding
	 */
	private OMElement getFileContentAsOMElement(File xmlFile) throws Exception {
		FileInputStream fis = null;
		OMElement omElement = null;
		fis = new FileInputStream(xmlFile);
		// Decodes the file with the gateway's configured charset instead of any encoding the XML
		// declares.
		InputStreamReader ir = new InputStreamReader(fis, Utils.getAPIGatewayCharsetEncoding());
		BufferedReader br = new BufferedReader(ir, 1024);
		try {
			XMLStreamReader reader = null;
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Turns off external entity resolution before the reader is created.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			reader = factory.createXMLStreamReader(br);
			StAXOMBuilder builder = new StAXOMBuilder(reader);
			omElement = builder.getDocumentElement();
			// build() reads the whole document into the tree before the finally block closes the
			// streams. The builder otherwise pulls nodes from the reader on demand.
			omElement.build();
		} finally {
			br.close();
			ir.close();
			fis.close();
			
		}
		return omElement;
	}

	/**
	 * Only the root's first child element is examined. For a first child makefault with
	 * sendNativeProviderFault="true" and a child reason with value="Oops", this sets
	 * sendNativeProviderFault to true and both error message keys to Oops. A null element returns
	 * the given map unchanged.
	 */
	private Map<String, Object> getServiceConfigElementAsGatewayConfigMap(OMElement serviceConfig,
			Map<String, Object> configurationPropertiesMap) throws Exception {

		if (serviceConfig != null) {
			if (configurationPropertiesMap == null) {
				configurationPropertiesMap = new HashMap<>(2);
			}

			OMElement omMakeFault = null;
			OMElement omReason = null;

			Iterator<OMElement> itKids = serviceConfig.getChildElements();
			if (itKids.hasNext()) {
				omMakeFault = itKids.next();
				// Even if the first child is not makefault, its children are still searched for
				// reason below.
				if (MAKE_FAULT.equals(omMakeFault.getLocalName())) {
					String sendNativeProviderFault = omMakeFault
							.getAttributeValue(new QName(SEND_NATIVE_FAULT_ATTR));
					// A missing attribute stores null under this key.
					configurationPropertiesMap.put( SEND_NATIVE_FAULT_ATTR, sendNativeProviderFault);
				}

				itKids = omMakeFault.getChildElements();
				boolean reasonFound = false;
				while (itKids.hasNext()) {
					omReason = itKids.next();
					if (REASON.equals(omReason.getLocalName())) {
						reasonFound = true;
						break;
					}
				}

				// Without a reason element, only the sendNativeProviderFault entry, if any, has
				// been added.
				if (!reasonFound) {
					return configurationPropertiesMap;
				}

				String faultReason = omReason.getAttributeValue(new QName(VALUE_ATTR));

				if (faultReason != null) {
					// The same reason text becomes both the fallback and the default error
					// message.
					configurationPropertiesMap.put( "fallbackErrorMessage", faultReason);
					configurationPropertiesMap.put( "defaultErrorMessage", faultReason);
				}
			}
		}

		return configurationPropertiesMap;
	}

	private void migrateServiceFaultConfigurtion(OMElement serviceConfig) throws Exception {

		ConfigurationManager configurationManager = (ConfigurationManager) BeanConfigUtil.getInstance()
				.getBean("configManager");

		Configuration configuration = configurationManager.getConfiguration(APIGW_SERVICE_FAULT_CONFIG_ID);
		// A missing errorProcessing configuration ends silently, and the caller still moves the
		// XML file.
		if (configuration == null) {
			return;
		}
		
		// Copying the existing properties keeps unrelated keys when the merged map replaces them.
		Map<String, Object> configurationPropertiesMap = new HashMap<>(); 
		
		if (configuration.getProperties() != null) {
		    configurationPropertiesMap.putAll(configuration.getProperties());
		}

		configurationPropertiesMap = getServiceConfigElementAsGatewayConfigMap(serviceConfig,
				configurationPropertiesMap);

		if (configurationPropertiesMap != null) {

			configuration = new Configuration.Builder(configuration).withProperties(configurationPropertiesMap).build();

			configurationManager.save(configuration);
		}
	}

}
