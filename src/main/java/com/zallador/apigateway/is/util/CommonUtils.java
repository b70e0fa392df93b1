/*
 * Static helpers that let API Gateway code call IS built-in services and convert between IData
 * documents and JSON or XML strings, read and change server (watt) settings and audit loggers, and
 * make outbound HTTP calls through the gateway client service. Most conversion methods pick how to
 * invoke a service in the same way: when an InvokeState user exists and the current thread is not
 * a ServerThread, that user is passed explicitly; otherwise the plain invoke is used. IS service
 * calls go either through a lazily cached ISServiceManager bean or directly through
 * Service.doInvoke. Settings helpers join three sources: the "extended" configuration, watt
 * properties and a caller-owned properties map that they read and overwrite. Helpers that change
 * the thread's InvokeState put back the earlier access-check flag or key chain in a finally block,
 * so a failing call leaves no lasting change.
 */
package com.zallador.apigateway.is.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.configuration.Settings;
import com.zallador.apigateway.core.administration.ISWattPropertyManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.is.cache.GatewayDistributedCacheManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.webmethods.core.util.Logger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Document;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class CommonUtils {

    private CommonUtils() {

    }

    /**
     * One logger shared by every helper here; failures that are swallowed are reported through it
     * before a fallback value is returned.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Pipeline keys that getReadCursor checks, in this order, for a JSON body to decode instead of
     * using the main pipeline.
     */
    private static final String JSONSTREAM_VARIABLE = "jsonStream";
    private static final String JSONBYTES_VARIABLE = "jsonBytes";
    /**
     * Namespace name of the HTTP client service that invokeGatewayClient calls.
     */
    private static final String HTTP_CLIENT = "apigateway:gatewayClient";
    /**
     * Key in the "cloudConfig" configuration read by isCloudInstance.
     */
    private static final String APIGW_CLOUD_ENABLE = "auth_cloud_enabled";

    /**
     * Readers used only by getPassword to swap a masked password for the stored secret.
     */
    private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
    private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();
    /**
     * Cached service manager, filled either by setServiceManager or lazily by getServiceManager on
     * first use.
     */
    private static ISServiceManager service;

    public static IDataCursor getReadCursor(IDataCursor mainCur) {
        IDataCursor readCursor = null;
        try {
            Object jsonStream = IDataUtil.get(mainCur, JSONSTREAM_VARIABLE);
            Object jsonBytes = IDataUtil.get(mainCur, JSONBYTES_VARIABLE);
            // jsonStream wins over jsonBytes when both are present; with neither, the caller's own
            // cursor is returned, so the result may be mainCur itself rather than a new cursor.
            if (jsonStream != null) {
                // convert jsonStream to IData
                IDataJSONCoder jsonDecoder = new IDataJSONCoder();
                IData jsonPipeline = jsonDecoder.decode((InputStream) jsonStream);
                readCursor = jsonPipeline.getCursor();
            } else if (jsonBytes != null) {
                // convert jsonBytes to IData
                IDataJSONCoder bytesDecoder = new IDataJSONCoder();
                IData bytesPipeline = bytesDecoder.decodeFromBytes((byte[]) jsonBytes);
                readCursor = bytesPipeline.getCursor();
            } else {
                readCursor = mainCur;
            }
        } catch (Exception e) {
            LOG_RES.logger().error("0010.0431", e);
            readCursor = mainCur;
        }
        return readCursor;
    }

    public static String documentToJsonString(IData inputDocumentIData) throws Exception {

        // pub.json:documentToJSONString reads its input under "document", so the caller's IData is
        // wrapped under that key first.
        IData inputDocument = buildDocumentInput(inputDocumentIData);

        IData jsonStringOutput;
        User currentUser = InvokeState.getCurrentUser();
        // Passing the user explicitly keeps the call under that user's identity when running
        // outside a ServerThread; on a ServerThread or with no user, the plain invoke is used.
        if (currentUser != null && !(Thread.currentThread() instanceof ServerThread)) {
            Logger.info("documentToJsonString user: " + currentUser);
            jsonStringOutput = getServiceManager().doInvoke(currentUser, "pub.json", "documentToJSONString",
                    inputDocument);
        } else {
            jsonStringOutput = getServiceManager().doInvoke("pub.json", "documentToJSONString", inputDocument);
        }
        IDataCursor jsonStringOutputCursor = jsonStringOutput.getCursor();
        String outputJsonString = IDataUtil.getString(jsonStringOutputCursor, "jsonString");

        jsonStringOutputCursor.destroy();

        return outputJsonString;
    }

    public static String documentToXmlString(IData inputDocumentIData) throws Exception {

        // Convert Document to XML String without losing Namespace information
        IDataCursor cursor = inputDocumentIData.getCursor();
        // The input must carry an XML Document under "node"; its namespace declarations are
        // written back into the caller's IData as "nsDecls" so the conversion keeps prefixes. This
        // changes the caller's document.
        IDataUtil.put(cursor, "nsDecls", ((Document) IDataUtil.get(cursor, "node")).getNamespaces());

        IData xmlDataOutput;
        IData xmlStringOutput;
        User currentUser = InvokeState.getCurrentUser();

        if (currentUser != null && !(Thread.currentThread() instanceof ServerThread)) {
            Logger.info("documentToJsonString user: " + currentUser);
            xmlDataOutput = getServiceManager().doInvoke(currentUser, "pub.xml", "xmlNodeToDocument",
                    inputDocumentIData);
        } else {
            xmlDataOutput = getServiceManager().doInvoke("pub.xml", "xmlNodeToDocument", inputDocumentIData);
        }

        // The whole output pipeline of xmlNodeToDocument becomes the input of documentToXMLString,
        // and the result is read from its "xmldata" key.
        if (currentUser != null && !(Thread.currentThread() instanceof ServerThread)) {
            Logger.info("documentToJsonString user: " + currentUser);
            xmlStringOutput = getServiceManager().doInvoke(currentUser, "pub.xml", "documentToXMLString",
                    xmlDataOutput);
        } else {
            xmlStringOutput = getServiceManager().doInvoke("pub.xml", "documentToXMLString", xmlDataOutput);
        }

        IDataCursor xmlStringOutputCursor = xmlStringOutput.getCursor();
        String outputXmlString = IDataUtil.getString(xmlStringOutputCursor, "xmldata");

        xmlStringOutputCursor.destroy();

        return outputXmlString;
    }

    /**
     * Builds a fresh pipeline holding the caller's document under "document"; the caller's IData
     * is added by reference, not copied.
     */
    private static IData buildDocumentInput(IData inputDocumentIData) {
        IData inputDocument = IDataFactory.create();
        IDataCursor inputDocumentCursor = inputDocument.getCursor();

        IDataUtil.put(inputDocumentCursor, "document", inputDocumentIData);
        inputDocumentCursor.destroy();
        return inputDocument;
    }

    public static String[] documentArrayToJsonStringArray(IData[] iDataArray) throws Exception {
        List<String> result = new ArrayList<>();

        // Each element is converted in order with its own service call; the first failure throws
        // and no partial array is returned.
        for (IData iData : iDataArray) {
            result.add(documentToJsonString(iData));
        }
        return result.toArray(new String[0]);
    }

    public static IData jsonStringToDocument(String inputJsonString) throws Exception {

        IData inputForJSONtoDoc = IDataFactory.create();

        IDataCursor idc = inputForJSONtoDoc.getCursor();
        // pub.json:jsonStringToDocument expects the text under "jsonString"; the parsed result is
        // read back from "document".
        idc.insertAfter("jsonString", inputJsonString);
        idc.destroy();

        IData outputFromJSONtoDoc;
        User currentUser = InvokeState.getCurrentUser();
        if (currentUser != null && !(Thread.currentThread() instanceof ServerThread)) {
            Logger.info("jsonStringToDocument user: " + currentUser);
            outputFromJSONtoDoc = getServiceManager().doInvoke(currentUser, "pub.json", "jsonStringToDocument",
                    inputForJSONtoDoc);
        } else {
            outputFromJSONtoDoc = getServiceManager().doInvoke("pub.json", "jsonStringToDocument", inputForJSONtoDoc);
        }

        IDataCursor outputCursor = outputFromJSONtoDoc.getCursor();

        IData outputIData = IDataUtil.getIData(outputCursor, "document");

        outputCursor.destroy();
        return outputIData;
    }

    public static IData xmlStringToDocument(String inputXmlString) throws Exception {

        IData inputForXMLtoNode = IDataFactory.create();

        IDataCursor idc = inputForXMLtoNode.getCursor();
        idc.insertAfter("xmldata", inputXmlString);
        idc.destroy();

        IData outputFromXMLtoNode;
        IData outputFromXMLNodeDoc;
        User currentUser = InvokeState.getCurrentUser();
        if (currentUser != null && !(Thread.currentThread() instanceof ServerThread)) {
            Logger.info("xmlStringToDocument user: " + currentUser);
            // Two steps: the string is first parsed into an enhanced XML node, then that whole
            // output pipeline is passed to xmlNodeToDocument, whose "document" value is returned.
            outputFromXMLtoNode = getServiceManager().doInvoke(currentUser, "pub.xml", "xmlStringToEnhancedXMLNode",
                    inputForXMLtoNode);
        } else {
            outputFromXMLtoNode = getServiceManager().doInvoke("pub.xml", "xmlStringToEnhancedXMLNode",
                    inputForXMLtoNode);
        }

        if (currentUser != null && !(Thread.currentThread() instanceof ServerThread)) {
            outputFromXMLNodeDoc = getServiceManager().doInvoke(currentUser, "pub.xml", "xmlNodeToDocument",
                    outputFromXMLtoNode);
        } else {
            outputFromXMLNodeDoc = getServiceManager().doInvoke("pub.xml", "xmlNodeToDocument", outputFromXMLtoNode);
        }

        IDataCursor outputCursor = outputFromXMLNodeDoc.getCursor();

        IData outputIData = IDataUtil.getIData(outputCursor, "document");

        outputCursor.destroy();
        return outputIData;
    }

    public static IData[] jsonStringArrayToDocumentArray(String[] jsonStringArray) throws Exception {
        List<IData> iDataList = new ArrayList<>();
        // Order is kept, so element i of the result comes from jsonStringArray[i]; any failing
        // string aborts the whole conversion.
        for (String jsonString : jsonStringArray) {
            IData iData = jsonStringToDocument(jsonString);
            iDataList.add(iData);
        }
        return iDataList.toArray(new IData[jsonStringArray.length]);
    }


    public static Object enableSSL(String serviceRegistryDiscoveryEndpoint, String keyStoreAlias, String keyAlias) {

        Object kacBeforeInvoke = null;

        InvokeState invokeState = InvokeState.getCurrentState();

        // SSL credentials are set only when the endpoint starts with "https" (case-sensitive) and
        // both aliases are non-empty; otherwise nothing is changed and null is returned.
        if (serviceRegistryDiscoveryEndpoint.startsWith("https") && StringUtils.isNotEmpty(keyStoreAlias)
                && StringUtils.isNotEmpty(keyAlias)) {
            LOG_RES.logger().debugString("Enabling the SSL for Service Registry communication");

            // The earlier key-and-chain is captured before the credentials change and returned, so
            // the caller can put it back after its call.
            kacBeforeInvoke = invokeState.getKeyAndChain();

            ClientSecurityCredentials clientSecurityCredentials = new ClientSecurityCredentials(keyStoreAlias, keyAlias);
            invokeState.setClientSecCredentials(clientSecurityCredentials);
        }

        return kacBeforeInvoke;
    }


    public static IData setWattSettings(Map<String, String> wattProperties) throws Exception {

        // A null or empty map means nothing to change, and null is returned without calling the
        // server.
        if (wattProperties == null) {
            return null;
        } else if (wattProperties.isEmpty()) {
            return null;
        }

        IDataMap iDataMap = new IDataMap();

        for (Map.Entry<String, String> property : wattProperties.entrySet()) {

            String wattPropertyInIs = getWattPropertyValue(property.getKey());
            // A property is skipped when its current server value equals the new value ignoring
            // case, after trimming only the new value. Example: current "true", new " TRUE " is
            // skipped; a null current value is always sent.
            if (wattPropertyInIs != null && property.getValue() != null
                    && wattPropertyInIs.equalsIgnoreCase(property.getValue().trim())) {
                continue;
            } else {

                iDataMap.put(property.getKey(), property.getValue());
            }
        }

        // setSettings is called only when at least one value differs; if all match, the method
        // returns null as for empty input.
        if (iDataMap.size() > 0) {
            return Service.doInvoke("wm.server.admin", "setSettings", iDataMap.getIData());

        }
        return null;
    }

    public static String getWattPropertyValue(String wattProperty) {
        String result = null;

        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, "property", wattProperty);
        inputCursor.destroy();

        // Starting with an empty IData means a failed lookup falls through to the read below and
        // returns null instead of throwing.
        IData output = IDataFactory.create();
        try {
            output = Service.doInvoke("wm.server.query", "getSetting", input);
        } catch (Exception e) {
            LOG_RES.logger().infoString("Error while fetching watt property : " + wattProperty);
            LOG_RES.logger().debugStackTrace(e.getMessage(), e);
        }
        IDataCursor outputCursor = output.getCursor();
        // The "property" key of the getSetting output holds the value; null when the property is
        // unset or the call failed.
        result = IDataUtil.getString(outputCursor, "property");
        outputCursor.destroy();

        return result;

    }

    public static boolean getAuditLoggerDetails(String loggerName) throws Exception {
        IData loggerInput = IDataFactory.create();
        IDataCursor loggerInputCursor = loggerInput.getCursor();
        loggerInputCursor.insertAfter(LOGGER_NAME, loggerName);

        // Returns the logger's "isEnabled" flag; a null result from the server is reported as
        // false.
        IData loggerIdata = Service.doInvoke("wm.server.auditing", "getAuditLoggerDetails", loggerInput);

        if (loggerIdata != null) {
            IDataMap loggerIdataMap = new IDataMap(loggerIdata);
            return loggerIdataMap.getAsBoolean("isEnabled");
        }
        return false;

    }

    public static byte[] convertStringToBytes(String text) {
        if (text == null) {
            return null;
        }

        byte[] bytes;
        try {
            // Encodes as UTF-8, so "é" becomes two bytes; the platform default charset is used
            // only if UTF-8 is reported as unsupported.
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        return bytes;
    }

    public static final String LOGGER_NAME = "loggerName";
    /**
     * The only keys from getAuditLoggerDetails that setAuditLogger copies into its update request;
     * every other key is dropped.
     */
    private static final Set<String> securityLoggerInputSet = new HashSet<>(Arrays.asList("loggerName", "isDatabase",
            "isAsynchronous", "isGuaranteed", "queueType", "connectionAlias", "readerThreads", "maxQueueSize",
            "maxRetries", "retryWait", "hasLevel", "level", "hasSecurity", "startup", "result"));

    public static void setAuditLogger(String loggerName, String value) throws Exception {
        IData securityLoggerInput = IDataFactory.create();
        IDataCursor securityLoggerInputCursor = securityLoggerInput.getCursor();
        securityLoggerInputCursor.insertAfter(LOGGER_NAME, loggerName);

        IData securityLoggerIdata = Service.doInvoke("wm.server.auditing", "getAuditLoggerDetails",
                securityLoggerInput);

        // If the server returns no details for the logger, nothing is updated and no error is
        // raised.
        if (securityLoggerIdata != null) {
            IData loggerInput = IDataFactory.create();
            IDataCursor loggerInputCursor = loggerInput.getCursor();

            IDataMap securityLoggerIdataMap = new IDataMap(securityLoggerIdata);

            // The current details are copied key by key in their iteration order, so the update
            // sends the logger's existing settings with only "isEnabled" replaced by the given
            // string value.
            for (Map.Entry<String, Object> entry : securityLoggerIdataMap.entrySet()) {
                if (securityLoggerInputSet.contains(entry.getKey())) {
                    loggerInputCursor.insertAfter(entry.getKey(), entry.getValue());
                } else if (entry.getKey().equals("isEnabled")) {
                    loggerInputCursor.insertAfter(entry.getKey(), value);

                }

            }
            Service.doInvoke("wm.server.auditing", "setAuditLoggerDetails", loggerInput);

        }

    }

    /**
     * Checks whether the ISInternal connection pool is configured with an external database.
     */
    public static boolean externalDBConfigured() {
        boolean configured = false;
        try {
            IJDBCConnPool pool = JDBCConnectionManager.getConnPool("ISInternal");
            if (pool != null) {
                // Any vendor code other than 0 counts as configured; a missing pool or a lookup
                // exception leaves the result false, and the exception is logged.
                if (pool.getDBVendor() != 0) {
                    configured = true;
                }
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
        return configured;
    }

    public static void addSettingsToPipeline(IDataCursor pipelineCursor, Map<String, Object> properties)
            throws Exception {
        ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance()
                .getBean("configManager");
        // The current "extended" configuration is the source for every extended key value written
        // below.
        Configuration configuration  = configMgr.getConfiguration("extended");

        Object preferredSettingsObject = properties.get("preferredSettings");
        if (preferredSettingsObject != null) {
            ObjectMapper mapper = new ObjectMapper();
            Settings settings = mapper.convertValue(preferredSettingsObject, Settings.class);
            // Extended key values coming from the stored settings are replaced with the live
            // configuration values. A key missing from the configuration becomes the four-letter
            // string "null" through String.valueOf, not a null value.
            settings.getExtendedKeys().entrySet().forEach(entry -> {
                entry.setValue(String.valueOf(configuration.getProperties().get(entry.getKey())));});
            ObjectMapper responseMapper = new ObjectMapper();
            String responsePayload = responseMapper.writeValueAsString(settings);
            // The settings are serialised to JSON and parsed back through pub.json so they enter
            // the pipeline as IData rather than as a Java object.
            IData responseIData = jsonStringToDocument(responsePayload);
            IDataUtil.put(pipelineCursor, "preferredSettings", responseIData);
        }
        // Same handling as preferredSettings; each section is added only when its entry exists in
        // properties.
        Object savedSettingsObject = properties.get("savedSettings");
        if (savedSettingsObject != null) {
            ObjectMapper mapper = new ObjectMapper();
            Settings settings = mapper.convertValue(savedSettingsObject, Settings.class);
            settings.getExtendedKeys().entrySet().forEach(entry -> {
                entry.setValue(String.valueOf(configuration.getProperties().get(entry.getKey())));});
            ObjectMapper responseMapper = new ObjectMapper();
            String responsePayload = responseMapper.writeValueAsString(settings);
            IData responseIData = jsonStringToDocument(responsePayload);
            IDataUtil.put(pipelineCursor, "savedSettings", responseIData);
        }
        ISWattPropertyManager isWattPropertyManager = (ISWattPropertyManager) BeanConfigUtil.getInstance().getBean("ISWattPropertyManager");
        // allSettings gets all current watt properties under "wattKeys" and the whole extended
        // configuration under "extendedKeys".
        HashMap<String, String> wattPropertyMap = isWattPropertyManager.getAllWattProperty();
        IData allSettings = IDataFactory.create();
        IData wattKeysIdata = IDataFactory.create();
        for(Map.Entry<String, String> entry: wattPropertyMap.entrySet()) {
            IDataUtil.put(wattKeysIdata.getCursor(), entry.getKey(), entry.getValue());
        }
        IData extendedKeysIdata = IDataFactory.create();
        for(Map.Entry<String, Object> entry: configuration.getProperties().entrySet()) {
            IDataUtil.put(extendedKeysIdata.getCursor(), entry.getKey(), entry.getValue());
        }
        IDataUtil.put(allSettings.getCursor(), "wattKeys", wattKeysIdata);
        IDataUtil.put(allSettings.getCursor(), "extendedKeys", extendedKeysIdata);

        Configuration syncableWattKeysConfig = configMgr.getConfiguration("syncableWattKeys");
        // "syncableWattKeys" is added as an array of key names only, and only when that
        // configuration exists and is non-empty; its values are ignored.
        if ( syncableWattKeysConfig != null) {
            if (!syncableWattKeysConfig.getProperties().isEmpty()) {
                String[] syncableWattKeysArray = new String[syncableWattKeysConfig.getProperties().size()];
                int i = 0;
                for (Map.Entry<String, Object> entry: syncableWattKeysConfig.getProperties().entrySet()) {
                    syncableWattKeysArray[i] = entry.getKey();
                    i++;
                }
                IDataUtil.put(allSettings.getCursor(), "syncableWattKeys", syncableWattKeysArray );
            }
        }
        // allSettings is always put into the pipeline, even when neither preferred nor saved
        // settings were present.
        IDataUtil.put(pipelineCursor,"allSettings", allSettings);
    }

    public static void updateSettings(ConfigurationManager configMgr,
                                      Map<String, Object> properties, String key, IData val) throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        String payload = documentToJsonString(val);
        // The document is turned into JSON through pub.json and then bound to Settings, so its
        // keys must match the Settings JSON layout.
        Settings setting = mapper.readValue(payload, Settings.class);
        Configuration existingExtendedConfig = configMgr.getConfiguration("extended");

        Configuration.Builder extendedSettingsBuilder = new Configuration.Builder();

        // Starts from a copy of the existing extended properties, so keys absent from the request
        // keep their stored values.
        Map<String, Object> extendedProperties = new HashMap<String, Object>(existingExtendedConfig.getProperties());
        for (Map.Entry<String, String> entry : setting.getExtendedKeys().entrySet()) {
            // Validation runs per entry before save; a failing entry throws before the
            // configuration is saved and before properties is changed.
            ExtendedSettingsUtils.validatePropertyAtSave(entry);
            extendedProperties.put(entry.getKey(), entry.getValue());
            // The value is cleared in the Settings object kept under key, so that entry holds
            // extended key names with empty values, while the real values live only in the saved
            // configuration.
            entry.setValue("");
        }
        // The rebuilt configuration keeps the existing config id, user name and internal ports so
        // save replaces the same record.
        Configuration updatedExtededConfiguration = extendedSettingsBuilder.withProperties(extendedProperties).
                withConfigId(existingExtendedConfig.getConfigId()).
                withUserName(existingExtendedConfig.getUserName()).
                withInternalPorts(existingExtendedConfig.getInternalPorts()).build();

        configMgr.save(updatedExtededConfiguration);

        properties.put(key, setting);

        ObjectMapper objectMapper = new ObjectMapper();
        // The document is parsed a second time to get an unblanked copy, since the first Settings
        // object had its extended values cleared above.
        String jsonString = documentToJsonString(val);
        Settings newSettings = objectMapper.readValue(jsonString, Settings.class);

        // Existing saved settings are merged with new ones: old keys stay and matching keys take
        // the new values. If key is "savedSettings", the blanked object stored just above is the
        // base of this merge.
        if (properties.containsKey("savedSettings")) {
            Object oldSavedSettingsObject = properties.get("savedSettings");
            Settings oldSavedSettings = objectMapper.convertValue(oldSavedSettingsObject, Settings.class);
            oldSavedSettings.getExtendedKeys().putAll(newSettings.getExtendedKeys());
            oldSavedSettings.getWattKeys().putAll(newSettings.getWattKeys());
            newSettings = oldSavedSettings;
        }
        properties.put("savedSettings", newSettings);
    }

    /**
     * In cluster mode, writes the cluster name into the root "name" attribute of
     * the distributed cache configuration file ZallaDor-IS-API-Gateway.xml.
     * Does nothing when no cluster name is set.
     */
    public static void updateDistributedCacheConfigFile() {

        try {
            String clusterName = getWattPropertyValue("watt.server.cluster.name");
            // With no cluster name the file is left alone; this is the non-cluster case.
            if (CollectionUtils.eitherNullOrEmpty(clusterName)) {
                return;
            }

            GatewayDistributedCacheManager distributedCacheManager = (GatewayDistributedCacheManager) BeanConfigUtil.getInstance()
                    .getBean("distributedCacheManager");

            if (distributedCacheManager == null) {
                return;
            }

            File distributedCacheConfigFilePath = distributedCacheManager.getAbsoluteFilePath(distributedCacheManager.getDistributedEhCacheConfigFilePath());
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // The cache configuration is parsed with secure processing turned on.
            docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = docBuilder.parse(distributedCacheConfigFilePath);

            // Get the root element
            Node root = doc.getFirstChild();
            if (root == null) {
                LOG_RES.logger().debugString("Root element is null in ZallaDor-IS-API-Gateway.xml.");
                return;
            }

            NamedNodeMap attributes = root.getAttributes();
            // A root without a "name" attribute is logged at debug level and left alone; no
            // attribute is added.
            if (attributes == null || attributes.getLength() <= 0 || attributes.getNamedItem("name") == null) {
                LOG_RES.logger().debugString("Cluster name attribute is null or empty in ZallaDor-IS-API-Gateway.xml.");
                return;
            }

            Node nodeAttr = attributes.getNamedItem("name");

            // When the attribute already holds the cluster name the file is not rewritten, so
            // repeated calls with the same name cause no write.
            if (nodeAttr.getTextContent().equals(clusterName)) {
                LOG_RES.logger().debugString("Cluster name is already updated in ZallaDor-IS-API-Gateway.xml.");
                return;
            }

            nodeAttr.setTextContent(clusterName);
            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            // The file is overwritten in place; any exception in the whole method is logged and
            // swallowed, so callers cannot tell a failure from a skip.
            StreamResult result = new StreamResult(distributedCacheConfigFilePath);
            // Avoid printing xml declaration on top of file
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
        } catch (Exception e) {
            LOG_RES.logger().errorString("Error while updating ZallaDor-IS-API-Gateway.xml");
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    public static String[][] getHeadersArray(Map<String, String> headersMap) {
        // Builds one two-element row per map entry in the map's iteration order; for example
        // {"Accept": "json"} gives [["Accept", "json"]].
        String data[][] = new String[headersMap.size()][];
        int index = 0;
        for (Map.Entry<String, String> entry : headersMap.entrySet()) {
            data[index] = new String[]{entry.getKey(), entry.getValue()};
            index++;
        }
        return data;
    }

    /**
     * Checks whether the input can be parsed as a URL.
     *
     * @param url The URL to be validated
     * @return True if the input is in the form of URL. False otherwise
     */
    public static boolean isValidURL(String url) {
        try {
            // Both the URL parse and the URI conversion must succeed; any exception from either
            // yields false.
            new URL(url).toURI();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Invokes an IS service with the access check temporarily disabled.
    public static IData invokeISServiceRuntime(String ifc, String svc, IData input) throws Exception {
        // The previous access-check flag is saved so the finally block can restore it even when
        // the service throws.
        boolean accessCheck = InvokeState.getCurrentState().needAccessCheck();
        try {
            InvokeState.getCurrentState().setCheckAccess(false);
            return Service.doInvoke(ifc, svc, input);
        } finally {
            InvokeState.getCurrentState().setCheckAccess(accessCheck);
        }
    }

    // Invokes an IS service with the access check temporarily disabled.
    public static IData invokeISServiceRuntime(NSName nsName, IData input) throws Exception {
        // Same as the overload above, but addressed by a namespace name.
        boolean accessCheck = InvokeState.getCurrentState().needAccessCheck();
        try {
            InvokeState.getCurrentState().setCheckAccess(false);
            return Service.doInvoke(nsName, input);
        } finally {
            InvokeState.getCurrentState().setCheckAccess(accessCheck);
        }
    }

    /**
     * Makes an HTTP call through the GatewayClient service.
     *
     * @param url           The link where the call needs to be made
     * @param httpMethod    The method that needs to be used (GET, POST, etc)
     * @param auth          Authorisation details
     * @param data          Payload that will be sent IData
     * @param headers       Headers
     * @param trustStore    Truststore name needed to make SSL calls
     * @param keystoreName  Keystore name needed to make client certificate SSL calls
     * @param keystoreAlias Key alias within the keystore
     * @return the IData passed to and filled by the GatewayClient service
     */
    public static IData invokeGatewayClient(String url, String httpMethod, IData auth, IData data,
                                            String[][] headers, String trustStore, String keystoreName, String keystoreAlias) throws Exception {
        // The same IData is both the service input and the returned result; the gateway client
        // fills its response into it.
        IData out = IDataFactory.create();
        IDataCursor outCursor = out.getCursor();
        outCursor.insertAfter("url", url);
        outCursor.insertAfter("method", httpMethod);
        if (auth != null) {
            outCursor.insertAfter("auth", auth);
        }

        // The current invoke state is thread local; create one if missing
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            is = new InvokeState();
            InvokeState.setCurrentState(is);
        }

        if (CollectionUtils.neitherNullNorEmpty(trustStore)) {
            outCursor.insertAfter("trustStore",trustStore);
        }

        boolean clientCredsSet = false;
        ISKeyAndCert kacBeforeInvoke = null;
        if (CollectionUtils.neitherNullNorEmpty(keystoreName) && CollectionUtils.neitherNullNorEmpty(keystoreAlias)) {

            ClientSecurityCredentials clientCreds = new ClientSecurityCredentials(keystoreName,keystoreAlias);

            // The private key and chain are read before any InvokeState change, so a failing
            // keystore lookup throws with the thread state untouched.
            KeyStore.PrivateKeyEntry keyEntry =
                    ISKeyStoreAccessorUtil.getPrivateKeyEntry(keystoreName, keystoreAlias);

            ISKeyAndCert kac = new ISKeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()),
                    keyEntry.getPrivateKey());
            // Client credentials and key chain are set only when both keystore name and alias are
            // present. After the call the credentials are cleared and the previous key chain is
            // put back.
            kacBeforeInvoke = is.getKeyAndChain();
            InvokeState.setClientSecurityCredentials(clientCreds);
            is.setKeyAndChain(kac);
            clientCredsSet = true;
        }

        if (headers != null) {
            outCursor.insertAfter("headers", IDataFactory.create(headers));
        }

        if (data != null) {
            outCursor.insertAfter("data", data);
        }
        // Every call through this helper is marked with "invokingClient" set to "apigateway".
        IDataUtil.put(outCursor, "invokingClient", "apigateway");

        try {
            // Goes through invokeISServiceRuntime, so the gateway client runs with the access
            // check turned off for this call.
            invokeISServiceRuntime(NSName.create(HTTP_CLIENT), out);
        } finally {
            // Cleanup runs only when this call set credentials, so a caller's own credentials are
            // not cleared when no keystore was given.
            if (clientCredsSet) {
                InvokeState.setClientSecurityCredentials((ClientSecurityCredentials) null);
                is.setKeyAndChain(kacBeforeInvoke);
            }
        }

        return out;
    }

    /**
     * Creates the auth IData used by the GatewayClient service.
     *
     * @param userName Username for authentication
     * @param password Password for authentication
     * @return IData, or null if user name or password is missing
     */
    public static IData createAuthIData(String userName, String password) throws Exception {
        if (CollectionUtils.eitherNullOrEmpty(userName) || CollectionUtils.eitherNullOrEmpty(password)) {
            return null;
        }
        IData auth = IDataFactory.create();
        IDataCursor idc = auth.getCursor();
        idc.insertAfter("user", userName);
        // The password passes through getPassword, so a masked value is swapped for the stored
        // secret before it is put into the auth document.
        idc.insertAfter("pass", getPassword(password));
        idc.destroy();

        return auth;
    }

    public static String getPassword(String incomingPassword) throws Exception {
        String passwordHandle = "gateway.destination.elasticsearch.handle";
        String password = incomingPassword;
        // Only an input equal to the masked value held for this handle is swapped for the passman
        // secret; any other input is returned unchanged.
        if (maskedPwdReader.readSecret(passwordHandle).equals(incomingPassword)) {
            password = passmanStoreReader.readSecret(passwordHandle);
        }
        return password;
    }

    public static void validateInputString(String input , String message){
        // Null, empty and whitespace-only input all throw BadRequestException carrying the given
        // message.
        if (StringUtils.isBlank(input) ) {
            throw new BadRequestException(message);
        }
    }

    /**
     * Checks if the environment is a Cloud instance.
     *
     * @return true if it is a Cloud Instance
     */
    public static boolean isCloudInstance() {
        boolean cloudEnabled = false;
        IConfigurationManager configMgr = (IConfigurationManager) BeanConfigUtil.getInstance()
                .getBean("configManager");
        Configuration config = configMgr.getConfiguration("cloudConfig");
        Map<String, Object> prop = config.getProperties();
        // A missing or null value means false. A String is parsed with Boolean.valueOf, so "TRUE"
        // gives true and "yes" gives false; any other value is cast to Boolean.
        if (prop.containsKey(APIGW_CLOUD_ENABLE) && prop.get(APIGW_CLOUD_ENABLE) != null) {
            if (prop.get(APIGW_CLOUD_ENABLE) instanceof String) {
                cloudEnabled = Boolean.valueOf((String) prop.get(APIGW_CLOUD_ENABLE));
            } else {
                cloudEnabled = (Boolean) prop.get(APIGW_CLOUD_ENABLE);
            }
        }
        return cloudEnabled;
    }

    /**
     * Returns the scheme and host of the IDM URL configured under the given key.
     *
     * @param config    configuration holding the IDM URL
     * @param configKey key of the IDM URL
     * @return scheme and host, or an empty string if the key is not set
     * @throws Exception if the URL has no scheme separator
     */
    public static String getIDMURL(Configuration config, final String configKey) throws Exception {

        String url = "";
        // A missing key or a value that is not a String yields the empty string rather than an
        // error.
        if (config.getProperties().containsKey(configKey) && config.getProperties().get(configKey) instanceof String) {
            String tmpURL = (String) config.getProperties().get(configKey);
            String[] urlParts = tmpURL.split("://");
            if (urlParts.length < 2) {
                throw new Exception("Invalid IDM url formation...");
            }
            // Keeps only the scheme and the part before the first slash after "://", so
            // "<scheme>://<host>/<path>" becomes "<scheme>://<host>"; a port written with the host
            // is kept.
            String[] paths = urlParts[1].split("/");
            url = urlParts[0] +"://"+ paths[0] ;
        }
        return url;
    }

    public static void setServiceManager(ISServiceManager serviceManager) {
        // Overrides the cached manager; every later call that goes through getServiceManager uses
        // this instance.
        service = serviceManager;
    }

    private static ISServiceManager getServiceManager() {
        // Looked up from the bean container on first use and cached in the static field for all
        // later calls.
        if (service == null) {
            service = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        }
        return service;
    }

    public static void clearPipeline(IData pipeline) throws Exception {
        // Runs pub.flow:clearPipeline through the service manager on the given pipeline.
        getServiceManager().doInvoke("pub.flow", "clearPipeline", pipeline);
    }

    /**
     * Validates that the input string is UUID or not.
     *
     * @param customDestinationID id validate
     * @return true if the input customDestinationID is a UUID, otherwise return false.
     */
    public static boolean isUUID(String customDestinationID) {
        try {
            // Only a string that UUID.fromString accepts counts as valid; an
            // IllegalArgumentException from it gives false.
            UUID.fromString(customDestinationID);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static String getStringFromInputStream(InputStream is) throws BadRequestException {

        StringBuilder sb = new StringBuilder();
        // The stream is read as UTF-8 and is closed when this try block ends, because closing the
        // reader closes the stream.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));) {

            String line = br.readLine();
            while (line != null) {
                // Every line gets "\n" appended, so "a\r\nb" becomes "a\nb\n" and an empty stream
                // gives an empty string.
                sb.append(line).append("\n");
                line = br.readLine();
            }
        } catch (IOException e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
            throw new BadRequestException(e);
        }
        return sb.toString();
    }
}
