/*
 * Serves the configurations resource over a webMethods IData pipeline. GET reads a stored
 * configuration by configId and writes it into the pipeline. PUT builds a new property map from
 * the request and saves it. Both methods look up the configManager, converterFactory and
 * serviceManager beans through BeanConfigUtil on each call, and both reject an empty or unknown
 * configId with a BadRequestException. The ids settings and samlsso (GET) or settings and the
 * destination configs (PUT) take their own paths, and every other id goes through the
 * CONFIGURATION converter unchanged.
 */
package com.zallador.apigateway.facade.rest.resource.handler.configurations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.sso.SSOConfiguration;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.is.util.SSOUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.axiom.util.base64.Base64Utils;
import org.apache.commons.lang.StringUtils;

/**
 * This handler holds the logic for the configurations resource.
 *
 */
public class ConfigurationsResourceHandler implements IResourceHandler {

    /**
     * Message keys such as 0005.0004 and 0005.0005 are resolved against these resources, under the
     * administration logging facility.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigurationsResourceHandler.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);

    /* POST and DELETE do nothing */
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
    }

    /**
     * Replaces an existing configuration with properties taken from the request, records the
     * calling user, then returns the stored result in a cleared pipeline. Any exception raised
     * after the two lookup checks, from the converter or the save, reaches the caller as a
     * BadRequestException.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {

        // The same cursor supplies configId, is walked for settings keys and is handed to the
        // converter for other ids.
        IDataCursor pipelineCursor = pipeline.getCursor();


        String configId = IDataUtil.getString(pipelineCursor, "configId");

        ConfigurationManager configMgr = ((ConfigurationManager) BeanConfigUtil.getInstance()
                .getBean("configManager"));

        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

        //If configId is empty then throws error
        if (StringUtils.isEmpty(configId)) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0004", new Object[] { "configId" });
            throw new BadRequestException(msg.getMessage());
        }
        // PUT only updates; an id with no stored configuration is rejected here and is never
        // created.
        Configuration config = configMgr.getConfiguration(configId);

        //If config is null then throws error
        if (config == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0005", new Object[] { configId });
            throw new BadRequestException(msg.getMessage());
        }

        try {

        ConverterFactory convFactory = ((ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory"));

        Converter converter = convFactory.getConverter(ResourceType.CONFIGURATION);
        // For ids other than settings the map starts empty, so only properties sent in the request
        // are saved and stored keys that are left out are dropped.
        Map<String, Object> properties = new HashMap<>();
        //Settings are merged into the existing properties; other configs are replaced
        //and their Base64-encoded passwords decoded
        if ("settings".equals(configId)) {
            // The stored map is copied, so the additions made by updateSettings go into the new
            // map and the stored map is left as it is.
            Map<String, Object> existingProps = configMgr.getConfiguration(configId).getProperties();

            properties = new HashMap<>(existingProps);
            // Only the preferredSettings entry is applied; any other key in a settings request,
            // including configId itself, is skipped.
            while (pipelineCursor.next()) {
                String key = pipelineCursor.getKey();
                Object val = pipelineCursor.getValue();
                if ("preferredSettings".equals(key)) {
                    CommonUtils.updateSettings(configMgr, properties, key, (IData) val);
                }

            }

        } else {
            // The whole pipeline is converted, but only its properties are kept; the id is taken
            // from configId when the configuration is rebuilt below.
            config = (Configuration) converter.convertToObject(pipelineCursor);
            if (config.getProperties() != null) {
                properties.putAll(config.getProperties());
            }
            // Each branch decodes only the listed keys, and only when they are present; replace
            // never adds a key that is absent, and ids not listed here are saved as sent.
            String password;

            if ("emailDestinationConfig".equals(configId)) {
                password = (String) properties.get("password");
                if (password != null) {
                    password = new String(Base64Utils.decode(password), StandardCharsets.UTF_8);
                    properties.replace("password", password);
                }
            } else if ("elasticsearchDestinationConfig".equals(configId)) {
                password = (String) properties.get("password");
                if (password != null) {
                    password = new String(Base64Utils.decode(password), StandardCharsets.UTF_8);
                    properties.replace("password", password);
                }
            } else if ("analyticsDataStoreDestinationConfig".equals(configId)) {
                password = (String) properties.get("password");
                if (password != null) {
                    password = new String(Base64Utils.decode(password), StandardCharsets.UTF_8);
                    properties.replace("password", password);
                }

                String keystorePassword = (String) properties.get("keystorePassword");
                if (keystorePassword != null) {
                    keystorePassword = new String(Base64Utils.decode(keystorePassword), StandardCharsets.UTF_8);
                    properties.replace("keystorePassword", keystorePassword);
                }

                String truststorePassword = (String) properties.get("truststorePassword");
                if (truststorePassword != null) {
                    truststorePassword = new String(Base64Utils.decode(truststorePassword), StandardCharsets.UTF_8);
                    properties.replace("truststorePassword", truststorePassword);
                }
            } else if ("snmpDestinationConfig".equals(configId)) {
                String passwordAuth = (String) properties.get("authPassword");
                if (passwordAuth != null) {
                    passwordAuth = new String(Base64Utils.decode(passwordAuth), StandardCharsets.UTF_8);
                    properties.replace("authPassword", passwordAuth);
                }
                String passwordPrivacy = (String) properties.get("privacyPassword");
                if (passwordPrivacy != null) {
                    passwordPrivacy = new String(Base64Utils.decode(passwordPrivacy), StandardCharsets.UTF_8);
                    properties.replace("privacyPassword", passwordPrivacy);
                }
            }
        }

        // Rebuilding from the id and properties alone drops any other field the converter may have
        // filled from the request.
        Configuration.Builder builder = new Configuration.Builder();

        builder.withConfigId(configId);

        config = builder.withProperties(properties).build();


        // The copy builder keeps the id and properties and stamps the user of the current
        // invocation, so every save names who made it.
        Configuration saveConfig =
                new Configuration.Builder(config).withUserName(InvokeState.getCurrentUser().getName()).build();

        configMgr.save(saveConfig);
        // Clearing removes the request inputs, so the response holds only the configuration
        // reloaded below, read back as the manager stored it.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        config = configMgr.getConfiguration(configId);

        // A new cursor is taken because the pipeline was just cleared.
        converter.convertToIData(config, pipeline.getCursor());
}catch(Exception e) {
    // The cause is kept, so the original stack trace survives the wrap.
    throw new BadRequestException(e.getMessage(), e);
}
        pipelineCursor.destroy();
    }

    /**
     * Reports zero deleted and changes nothing.
     */
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }

    /**
     * Writes one configuration into the pipeline in a shape that depends on configId, after the
     * same empty and unknown id checks as PUT.
     */
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {

        IDataCursor pipelineCursor = pipeline.getCursor();

        String configId = IDataUtil.getString(pipelineCursor, "configId");

        ConfigurationManager configMgr = ((ConfigurationManager) BeanConfigUtil.getInstance()
                .getBean("configManager"));

        ConverterFactory convFactory = ((ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory"));

        Converter converter = convFactory.getConverter(ResourceType.CONFIGURATION);

        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

        //If configId is empty then throws error
        if (StringUtils.isEmpty(configId)) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0004", new Object[] { "configId" });
            throw new BadRequestException(msg.getMessage());
        }
        Configuration config = configMgr.getConfiguration(configId);

        //If config is null then throws error
        if (config == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0005", new Object[] { configId });
            throw new BadRequestException(msg.getMessage());
        }
        //For settings the output should be in key-value pair.
        if ("settings".equals(configId)) {
            Map<String, Object> properties = config.getProperties();
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                Object value = entry.getValue();
                //while constructing pipeline, List values are converted to arrays.
                if (value instanceof List) {
                    value = ((List) value).toArray();
                }
                // Values of any other type, including nested maps, are put as they are, each as
                // its own top-level pipeline key.
                IDataUtil.put(pipelineCursor, entry.getKey(), value);
            }
            if ("settings".equals(configId)) {
                // Adds further settings entries derived from the same properties, after the plain
                // keys have been written.
                CommonUtils.addSettingsToPipeline(pipelineCursor, properties);
            }
        } else if ("samlsso".equals(configId)) {
            /* The config properties are returned as a JSON document, with the SSO passwords encrypted */
            ObjectMapper objectMapper = new ObjectMapper();
            // Stored properties are mapped onto SSOConfiguration by field name; the metadata URLs
            // and the keystore location and type are then overwritten with values from SSOUtils.
            SSOConfiguration ssoConfiguration =
                    objectMapper.convertValue(config.getProperties(), SSOConfiguration.class);
            ssoConfiguration.setSaml_sp_metadata_url(SSOUtils.getGwMetadataLocation());
            ssoConfiguration.setSaml_ldp_metadata_url(SSOUtils.getIdpMetadataLocation());
            SSOUtils.setKeyStoreLocationAndType(ssoConfiguration);
            String keyStorePwd = SSOUtils.getKeystorePassword();
            // Each password is set only when SSOUtils returns a non-blank value; otherwise the
            // field keeps whatever the stored properties mapped into it.
            if (!CollectionUtils.isBlank(keyStorePwd)) {
                ssoConfiguration.setSaml_keystore_pwd(encrypt(keyStorePwd));
            }
            String defaultAliasPwd = SSOUtils.getDefaultAliasPassword();
            if (!CollectionUtils.isBlank(defaultAliasPwd)) {
                ssoConfiguration.setSaml_defaultkey_pwd(encrypt(defaultAliasPwd));
            }
            String signALiasPwd = SSOUtils.getSignAliasPassword();
            if (!CollectionUtils.isBlank(signALiasPwd)) {
                ssoConfiguration.setSaml_signkey_pwd(encrypt(signALiasPwd));
            }
            String encryptAliasPwd = SSOUtils.getEncryptAliasPassword();
            if (!CollectionUtils.isBlank(encryptAliasPwd)) {
                ssoConfiguration.setSaml_encrypkey_pwd(encrypt(encryptAliasPwd));
            }
            // The configuration is serialized to JSON and parsed back into an IData under the key
            // samlsso. Unlike the other branches the pipeline is not cleared, so request inputs
            // such as configId stay beside it.
            String responsePayload = objectMapper.writeValueAsString(ssoConfiguration);
            IData responseIData = converter.jsonStringToDocument(responsePayload);
            IDataUtil.put(pipelineCursor, "samlsso", responseIData);
        } else {
            // Other ids get the full converter output in place of the request inputs.
            serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            converter.convertToIData(config, pipeline.getCursor());
        }
    }

    /**
     * Encrypts text with AES under a key built from a fixed string in the gateway charset.
     * Cipher.getInstance("AES") leaves the mode and padding to the provider default, and the
     * ciphertext is returned as uppercase hex, twice as many characters as it has bytes.
     */
    private String encrypt(String text) throws Exception{
        Key aesKey = new SecretKeySpec("REPLACE_ME_KEY16".getBytes(Utils.getAPIGatewayCharsetEncoding()), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        return toHexString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /**
     * Renders each byte as two uppercase hex digits; a negative byte is formatted as its unsigned
     * value, so the bytes 0x0A and -1 give "0AFF". An empty array gives an empty string.
     */
    private String toHexString(byte[] bytes){
        StringBuilder sb = new StringBuilder();
        for(byte b:  bytes){
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }



}
