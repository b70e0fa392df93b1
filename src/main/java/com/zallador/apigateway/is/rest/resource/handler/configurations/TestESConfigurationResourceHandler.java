package com.zallador.apigateway.is.rest.resource.handler.configurations;

import com.zallador.apigateway.api.util.CommonUtils;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.axiom.om.util.Base64;

public class TestESConfigurationResourceHandler implements IResourceHandler {
    /**
     * Used only on the ServiceException path, to log the underlying cause and build localized
     * error text.
     */
    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider()
                    .getLoggingResources(TestESConfigurationResourceHandler.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
    /**
     * Shared singleton that writes error responses into the pipeline.
     */
    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String protocol = IDataUtil.getString(pipelineCursor, "protocol");
        String esHost = IDataUtil.getString(pipelineCursor, "hostName");
        String esPort = IDataUtil.getString(pipelineCursor, "port");
        String userName = IDataUtil.getString(pipelineCursor, "userName");
        String password = IDataUtil.getString(pipelineCursor, "password");
        String trustStoreName = IDataUtil.getString(pipelineCursor, "truststoreName");
        String keystoreName = IDataUtil.getString(pipelineCursor, "keystoreName");
        String keystoreAlias = IDataUtil.getString(pipelineCursor, "keystoreAlias");

        // A Base64-encoded password is decoded as UTF-8 before it goes into the auth data.
        if (CommonUtils.isBase64Encoded(password)) {
            password = new String(Base64.decode(password), "UTF-8");
        }

        IData auth = com.zallador.apigateway.is.util.CommonUtils.createAuthIData(userName, password);
        String url = protocol + "://" + esHost + ":" + esPort;

        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        // The pipeline is cleared before the deny check, so even a rejected host leaves it empty.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        // This check sits outside the try block, so its BadRequestException reaches the caller
        // instead of becoming a 500 response.
        if (BaseCommonUtils.isIPDenied(url)) {
            throw new BadRequestException("Access to the host " + esHost + " is not allowed");
        }
        try {
            IData iData = com.zallador.apigateway.is.util.CommonUtils.invokeGatewayClient(url, "get", auth, null,
                    null, trustStoreName, keystoreName, keystoreAlias);
            IDataCursor cursor = iData.getCursor();
            IData responseHeader = IDataUtil.getIData(cursor, "header");
            // A missing status defaults to -1. Any code from 200 to 399 counts as success, so a
            // 302 passes while -1 or 401 fails.
            int status = IDataUtil.getInt(responseHeader.getCursor(), "status", -1);
            if (status < 200 || status > 399) {
                String statusMessage = IDataUtil.getString(responseHeader.getCursor(), "statusMessage");
                // With no status message, a 401 yields "Elasticsearch connection failed with
                // status code - 401". The exception is caught by the generic handler below and
                // written as a 500 response.
                if (CollectionUtils.eitherNullOrEmpty(statusMessage)) {
                    statusMessage = "Elasticsearch connection failed with status code - " + status;
                }
                throw new Exception(statusMessage);
            }
        } catch (ServiceException ex) {
            // The cause is logged only when present; without one the exception's own localized
            // message is used.
            if (ex.getCause() != null) {
                LOG_RES.logger().error("0205.8889", new Object[] { ex.getCause().getMessage() }, ex.getCause());
            }
            // With a cause, the cause's message is wrapped in the connection-failure text. If an
            // IOException wraps an UnknownHostException, the host text is prefixed with "Unknown
            // Host ". If it wraps an SSLHandshakeException, the innermost message is used. Other
            // IOExceptions keep the cause's message.
            String msg = ex.getLocalizedMessage();
            if (ex.getCause() != null) {
                msg = LOG_RES.getLocalizedMessage("0205.1118", new Object[] { ex.getCause().getMessage() });
                if (ex.getCause() instanceof IOException) {
                    if (ex.getCause().getCause() instanceof UnknownHostException) {
                        msg = LOG_RES.getLocalizedMessage("0205.1118",
                                new Object[] { "Unknown Host " + ex.getCause().getCause().getMessage() });
                    } else if (ex.getCause().getCause() instanceof SSLHandshakeException) {
                        msg = LOG_RES.getLocalizedMessage("0205.1118",
                                new Object[] { ex.getCause().getCause().getMessage() });
                    }
                }
            }
            // The response code is always 500, whatever the underlying failure was.
            responseUtils.populateErrorResponse(500, new Exception(msg), pipeline);
        } catch (Exception e) {
            // Catches the status failure thrown above and any other error raised while calling or
            // reading the response, keeping only its message.
            responseUtils.populateErrorResponse(500, new Exception(e.getMessage()),
                    pipeline);
        }
    }

    /**
     * Only POST performs the test; these handlers leave the pipeline unchanged.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }
}
