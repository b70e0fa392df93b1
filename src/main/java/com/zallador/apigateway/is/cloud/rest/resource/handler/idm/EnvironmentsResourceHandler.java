/*
 * Serves the environments resource over REST and answers only GET; POST, PUT, DELETE and PATCH
 * each throw MethodNotAllowedException. A GET reads the JWT from the pipeline, clears the
 * pipeline, asks ISIDMEnvironmentImpl for the environments and writes them back through the
 * environments converter before setting status 200. Any exception on that path is logged and
 * rethrown wrapped in BadRequestException.
 */
package com.zallador.apigateway.is.cloud.rest.resource.handler.idm;

import com.zallador.apigateway.cloud.model.Environment;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.cloud.managers.ISIDMEnvironmentImpl;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.security.MethodType;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class EnvironmentsResourceHandler implements IResourceHandler {

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("Method not allowed");
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("Method not allowed");
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        try {
            Converter converter = getConveter();
            ISIDMEnvironmentImpl idmEnvironment = ISIDMEnvironmentImpl.getInstance();

            IDataCursor pipelineCursor = pipeline.getCursor();
            String token;
            try {
                // The token has to be taken out before the pipeline is cleared below, or it would
                // be gone when getEnvironments needs it.
                token = IDataUtil.getString(pipelineCursor, "idm_jwt_token");
            } finally {
                pipelineCursor.destroy();
            }

            // Emptying the pipeline leaves only the converted environments in it as the response.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            // This can be null when the IDM call fails or returns a rejected status; the converter
            // receives it unchanged.
            Environment environments[] = idmEnvironment.getEnvironments(token);

            IDataCursor resultCursor = pipeline.getCursor();
            try {
                converter.convertToIDataArray(environments, resultCursor);
            } finally {
                resultCursor.destroy();
            }
            // service response
            APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
        } catch (Exception exception) {
            // Logs under a message key with the HTTP method and the exception message, then wraps
            // the exception so the caller sees a bad-request error.
            PGMediatorFaultHandler.LOG_RES.logger().error("0005.0049",
                    new Object[] { MethodType.GET, exception.getMessage() }, exception.getCause());

            throw new BadRequestException(exception);
        }
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("Method not allowed");
    }

    @Override
    public void handlePatchRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("Method not allowed");
    }

    /**
     * The converter is resolved from the "converterFactory" bean on every GET, keyed by the
     * environments resource type.
     */
    private static Converter getConveter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.ENVIRONMENTS);
    }

}
