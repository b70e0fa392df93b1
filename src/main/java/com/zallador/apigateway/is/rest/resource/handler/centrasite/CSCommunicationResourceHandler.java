/*
 * Publishes and removes the CentraSite communication and SNMP settings held by the gateway's
 * configuration resource. A POST converts the request pipeline twice, once per converter, into two
 * configuration payloads. It then checks that the sent gateway asset id matches the stored one, or
 * that none is stored, writes both payloads through the configuration handler taken from the bean
 * factory, and replies with a status and the gateway's web app URL. A DELETE pushes blank payloads
 * through the same converters and handler, while PUT and GET are rejected.
 */
package com.zallador.apigateway.is.rest.resource.handler.centrasite;

import com.zallador.apigateway.core.exceptions.ResourceLockedException;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * CSCommunicationResourceHandler is used to handle CentraSite communication related resource
 */

public class CSCommunicationResourceHandler implements IResourceHandler {

    private static final String STATUS_CODE = "StatusCode";
    private static final String STATUS_CODE_OK = "OK";
    private static final String STATUS_MESSAGE = "StatusMessage";
    /**
     * Configuration id whose stored gatewayAssetId decides whether a new CentraSite may be
     * registered.
     */
    private static final String CONFIG_ID = "centraSiteDestinationCommunicationConfig";
    /**
     * Configuration id of the load balancer settings; its webAppUrl, when set, takes precedence
     * over the server's own address.
     */
    private static final String LOAD_BALANCER_CONFIG_ID = "loadBalancer";
    private static final String PARAM_SNMP = "snmp";
    private static final String CONFIG_PARAM_GWASSETID = "gatewayAssetId";
    private static final String CONFIG_PARAM_WEBAPPURL = "webAppUrl";
    private static final String PROTOCOL = "protocol";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String EMPTY = "";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            CSCommunicationResourceHandler.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor csCursor = pipeline.getCursor();
        Converter csCommConverter = getConverter(ResourceType.CS_COMMUNICATION);
        Converter snmpPropsConverter = getConverter(ResourceType.SNMP_PROPERTIES);
        // Both converters read the same cursor over the incoming request, so both payloads are
        // built from the same input fields.
        IData csCommunicationPipeline = (IData)csCommConverter.convertToObject(csCursor);
        IData snmpPropsPipeline = (IData)snmpPropsConverter.convertToObject(csCursor);
        RestResourceHandlerFactory factory = (RestResourceHandlerFactory)BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory");
        IResourceHandler configurationResourceHandler = factory.getResourceHandler(ResourceType.CONFIGURATION);
        // The asset id is read from the raw request, not from the converted payloads; a null or
        // empty value fails validation and the request is refused as locked.
        String gatewayAssetID = IDataUtil.getString(csCursor, "gatewayAssetId");
       if(validateGatewayConfig(gatewayAssetID, configurationResourceHandler)) {
           // Communication settings are written before SNMP settings, and an exception from the
           // second write propagates after the first has already been applied.
           configurationResourceHandler.handlePutRequest(csCommunicationPipeline);
           configurationResourceHandler.handlePutRequest(snmpPropsPipeline);
           // The pipeline is cleared after both writes so the response carries only the status
           // fields and URL set below, not the echoed request.
           Service.doInvoke("pub.flow", "clearPipeline", pipeline);

           IDataUtil.put(csCursor, STATUS_CODE, STATUS_CODE_OK);
           IDataUtil.put(csCursor, STATUS_MESSAGE, "Successfully updated csCommunication data to API Gateway!");

           String webAppUrl = getWebAppUrl(configurationResourceHandler);
           // An empty string from getWebAppUrl means neither the load balancer nor the server gave
           // a usable address, so the field is left out.
           if (webAppUrl != null && ! webAppUrl.isEmpty()) {
               IDataUtil.put(csCursor, CONFIG_PARAM_WEBAPPURL, webAppUrl);
           }
       }
       else {
           throw new ResourceLockedException("Failed to publish CentraSite configuration. Already a CentraSite is registered. Unpublish existing one to publish new");
       }

    }

    /**
     * Returns the load balancer's webAppUrl if configured; otherwise it builds one from the
     * server's web app details, or returns an empty string when protocol or host is missing.
     */
    private String getWebAppUrl(IResourceHandler configResourceHandler) throws Exception{
        IData configPipeline = IDataFactory.create();
        IDataCursor configPipelineCursor = configPipeline.getCursor();
        IDataUtil.put(configPipelineCursor, "configId", LOAD_BALANCER_CONFIG_ID);
        configResourceHandler.handleGetRequest(configPipeline);
        String loadBalancerUrl = IDataUtil.getString(configPipelineCursor, CONFIG_PARAM_WEBAPPURL);
        if (loadBalancerUrl != null && ! loadBalancerUrl.isEmpty()) {
            return loadBalancerUrl;
        }
        // If Load Balancer url is not set get the web app url from server
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();
        Service.doInvoke("apigateway.ui", "loadWebAppDetails", pipeline);
        String protocol = IDataUtil.getString(cursor, PROTOCOL);
        String hostname = IDataUtil.getString(cursor, HOST);
        String port = IDataUtil.getString (cursor, PORT);

        StringBuilder builder = new StringBuilder();
        if (protocol != null && ! protocol.isEmpty() && hostname != null && ! hostname.isEmpty()) {
            builder.append(protocol.toLowerCase()).append("://").append(hostname);
            if (port != null && ! port.isEmpty()) {
                builder.append(":").append(port);
            }
        }
        return builder.toString();
    }

    /**
     * Allows publishing when the stored gateway asset id is an empty string or equals the
     * request's, so re-publishing the same CentraSite is accepted and a different one is refused.
     */
    private boolean validateGatewayConfig(String id, IResourceHandler configResourceHandler) throws Exception{
        if(id == null || "".equals(id)) {
            return false;
        }

        IData configPipeline = IDataFactory.create();
        IDataCursor configPipelineCursor = configPipeline.getCursor();

        IDataUtil.put(configPipelineCursor, "configId", CONFIG_ID);
        configResourceHandler.handleGetRequest(configPipeline);
        String assetId = IDataUtil.getString(configPipelineCursor, CONFIG_PARAM_GWASSETID);
        // A null stored asset id matches neither case and therefore also rejects.
        return "".equals(assetId) || id.equals(assetId);
    }

    private static Converter getConverter(ResourceType type) {
        ConverterFactory convFactory = (ConverterFactory)BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(type);
    }

    /**
     * PUT and GET are not supported for this resource; callers get a MethodNotAllowedException.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("Method not allowed");
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("Method not allowed");
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // Empty cursors are fed to the converters so they produce blank settings that overwrite
        // the stored ones; the SNMP converter gets an empty snmp document rather than no field.
        IDataCursor csCommCursor = IDataFactory.create().getCursor();
        IDataCursor snmpBlankCursor = IDataFactory.create().getCursor();
        try {
            Converter csCommConverter = getConverter(ResourceType.CS_COMMUNICATION);
            Converter snmpPropsConverter = getConverter(ResourceType.SNMP_PROPERTIES);
            IData csCommunicationPipeline = (IData)csCommConverter.convertToObject(csCommCursor);
            IDataUtil.put(snmpBlankCursor, PARAM_SNMP, IDataFactory.create());
            IData snmpPropsPipeline = (IData)snmpPropsConverter.convertToObject(snmpBlankCursor);
            RestResourceHandlerFactory factory = (RestResourceHandlerFactory)BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory");
            IResourceHandler configurationResourceHandler = factory.getResourceHandler(ResourceType.CONFIGURATION);
            configurationResourceHandler.handlePutRequest(csCommunicationPipeline);
            configurationResourceHandler.handlePutRequest(snmpPropsPipeline);
            // 204 signals success with no body; any failure in lookup, conversion or writing is
            // wrapped in one generic exception below.
            return 204;
        } catch (Exception exception) {
            throw new Exception("Failed to delete configurations", exception);
        }
    }
}
