/*
 * Writes user-supplied Elasticsearch output settings into the Filebeat YAML file of one
 * Integration Server instance. getPropertyList supplies the Filebeat property names to the base
 * class, and readUserProperties logs how many it found. processUserProperties then uses the
 * inherited propertyCount and userProperties to change the file. It reads the whole YAML into a
 * map, overwrites the mapped keys inside the output.elasticsearch section, and writes the map
 * back. Nothing is written when no properties were given, when the file is absent, or when the
 * section is missing.
 */
package com.zallador.apigateway.config.updaters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.tools.docker.AbstractModifyProperties;
import com.zallador.apigateway.tools.docker.Constants;
import com.zallador.apigateway.tools.docker.IToolsLogger;
import com.zallador.apigateway.tools.docker.ModifyExternalProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Checks if the Filebeat properties have to be changed and modifies them in
 * filebeat_apigateway.yml file.
 */
public class ModifyFilebeatProperties extends AbstractModifyProperties {
    private String filebeatConfigPath;

    /**
     * Constructor which initializes filebeat properties with the path and logger.
     * 
     * @param sagHome  Absolute path of SAG_HOME.
     * @param instance Name of the Integration Server instance.
     * @param logger   Instance of logger.
     */
    ModifyFilebeatProperties(String sagHome, String instance, IToolsLogger logger) {
        super(logger);

        // For example, sagHome /opt/sag and instance default give
        // /opt/sag/profiles/IS_default/apigateway/filebeat/filebeat_apigateway.yml.
        filebeatConfigPath = String.format("%s/profiles/IS_%s/apigateway/filebeat/filebeat_apigateway.yml", sagHome, instance);
    }

    @Override
    protected List<String> getPropertyList() {
        return Constants.Filebeat.PROPERTIES;
    }

    @Override
    protected void readUserProperties(Map<String, String> properties) {
        super.readUserProperties(properties);
        ModifyExternalProperties.log(logger, "readFilebeatProperties", new Object[]{propertyCount});
    }

    @Override
    @SuppressWarnings("unchecked")
	protected void processUserProperties() throws IOException {
    	// With no user properties, the file is neither read nor rewritten.
    	if (propertyCount == 0) {
    		return;
    	}

        final File file = new File(filebeatConfigPath);

        // A missing file is skipped silently rather than created.
        if (!file.exists()) {
            return;
        }

        try {
            final ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            // Jackson re-serialises the whole map on write, so other sections are kept as data but
            // the file is not edited in place.
            final Map<String, Object> map = mapper.readValue(file, Map.class);
            // The section is looked up as one literal key containing a dot, so the file must use
            // the flat "output.elasticsearch" form, not nested output/elasticsearch maps.
            final Map<String, Object> outputES = (Map<String, Object>) map.get("output.elasticsearch");
            if (outputES == null) {
                logger.errorString("Error while reading Filebeat configuration from file " + file.getName() + ": no output.elasticsearch section found");
                return;
            }

            // Each call pairs a key inside the section with a user property name; keys such as
            // ssl.certificate are likewise literal dotted keys.
            put("hosts", "apigw_filebeat_output_elasticsearch_hosts", outputES);
            put("username", "apigw_filebeat_output_elasticsearch_username", outputES);
            put("password", "apigw_filebeat_output_elasticsearch_password", outputES);
            put("ssl.certificate_authorities", "apigw_filebeat_output_elasticsearch_sslCA", outputES);
            put("ssl.certificate", "apigw_filebeat_output_elasticsearch_sslCert", outputES);
            put("ssl.key", "apigw_filebeat_output_elasticsearch_sslKey", outputES);

            // Only reached when the section exists, so a file without it is never rewritten.
            mapper.writeValue(file, map);
        } catch (MismatchedInputException e) {
            logger.errorString("Error while reading Filebeat configuration from file " + file.getName() + ": " + e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void put(String propKey, String envVariable, Map yamlMap) {
        // Only properties the user supplied overwrite a key; absent ones leave the existing YAML
        // value untouched.
        if (userProperties.containsKey(envVariable)) {
            yamlMap.put(propKey, userProperties.get(envVariable));
        }
    }
}
