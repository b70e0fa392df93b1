/*
 * Serves REST requests for a port's access mode by reading inputs from the IData pipeline and
 * delegating to the shared PortManager. GET loads the access-mode configuration for a listener and
 * package and writes it back into the same pipeline through the port converter. POST changes the
 * mode, PUT replaces the allowed services and APIs, and DELETE is rejected. POST and PUT pass the
 * clusteringEnabled value that the latest getInstance call stored on the single shared instance.
 */
package com.zallador.apigateway.is.rest.resource.handler.port.accessmode;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.port.PortResourceHandler;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handler for all services related to Port Access Mode
 *
 */
public class AccessModeResoureHandler implements SubResourceHandler {

    /**
     * Looked up once when the class loads and shared by every request handled here.
     */
    private static PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
    private static AccessModeResoureHandler instance = new AccessModeResoureHandler();
    private boolean clusteringEnabled = false;

    /**
     * Function to obtain an instance of AccessModeResoureHandler
     *
     * @param clusteringEnabled
     *            a boolean indicating if clustering is enabled
     * @return the AccessModeResoureHandler object
     */
    public static AccessModeResoureHandler getInstance(boolean clusteringEnabled) {
        // The flag is written onto the one shared instance, so later POST and PUT calls use
        // whatever value the most recent caller passed.
        instance.clusteringEnabled = clusteringEnabled;
        return instance;
    }

    @Override
    public void handleGetRequest(IData pipeline, String listenerKey) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();

        // Get the IData parameters
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");

        // pkg is passed exactly as read, so it is null when the pipeline has no pkg entry.
        Configuration configuration = portManager.getAccessModeDetails(listenerKey, pkg);

        // Get the converter object
        Converter portConverter = PortResourceHandler.getPortConverter();

        // The result goes through the same cursor into the caller's pipeline, which is why the
        // cursor is destroyed only after this call.
        portConverter.convertToIData(configuration, pipelineCursor);
        pipelineCursor.destroy();
    }

    @Override
    public void handlePostRequest(IData pipeline, String listenerKey) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");
        String accessMode = IDataUtil.getString(pipelineCursor, "accessMode");
        pipelineCursor.destroy();

        portManager.changeAccessMode(listenerKey, pkg, accessMode, clusteringEnabled);
    }

    @Override
    public void handlePutRequest(IData pipeline, String listenerKey) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");
        String services[] = IDataUtil.getStringArray(pipelineCursor, "services");
        String apis[] = IDataUtil.getStringArray(pipelineCursor, "apis");
        pipelineCursor.destroy();
        // A missing or zero-length array becomes an empty list rather than null; a non-empty one
        // is wrapped by Arrays.asList as a fixed-size view over the array.
        List<String> servicesList = new ArrayList<String>(0);
        if (services != null && services.length > 0) {
            servicesList = Arrays.asList(services);
        }
        List<String> apisList = new ArrayList<String>(0);
        if (apis != null && apis.length > 0) {
            apisList = Arrays.asList(apis);
        }
        portManager.updateAPIs(listenerKey, pkg, servicesList, apisList, clusteringEnabled);
    }

    @Override
    public void handleDeleteRequest(IData pipeline, String listenerKey) throws Exception {
        // DELETE is not supported for access mode and always fails.
        throw new MethodNotAllowedException("Method Not Allowed");
    }

}
