/*
 * Serves REST requests for a port's IP access settings by reading inputs from the IData pipeline
 * and delegating to the shared PortManager. GET loads the IP access configuration for a listener
 * and package and converts it back into the same pipeline. POST changes the IP access type, PUT
 * replaces the host list, and DELETE is rejected. POST and PUT pass the clusteringEnabled value
 * last stored by getInstance on the single shared instance.
 */
package com.zallador.apigateway.is.rest.resource.handler.port.ipaccessmode;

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
 * Handler for all services related to Port IP Access Mode
 *
 */
public class IPAccessModeResourceHandler implements SubResourceHandler {

    /**
     * Fetched once at class load and shared by every request handled here.
     */
    private static PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
    private static IPAccessModeResourceHandler instance = new IPAccessModeResourceHandler();
    private boolean clusteringEnabled = false;

    /**
     * Function to obtain an instance of IPAccessModeResourceHandler
     *
     * @param clusteringEnabled
     *            a boolean indicating if clustering is enabled
     * @return the IPAccessModeResourceHandler object
     */
    public static IPAccessModeResourceHandler getInstance(boolean clusteringEnabled) {
        // Overwrites the flag on the shared instance, so every later write request uses the value
        // from the most recent call.
        instance.clusteringEnabled = clusteringEnabled;
        return instance;
    }

    @Override
    public void handleGetRequest(IData pipeline, String listenerKey) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();

        // Get the IData parameters
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");
        // Only GET defaults a missing pkg to "WmRoot"; POST and PUT pass a missing pkg on as null.
        if (pkg == null) {
            pkg = "WmRoot";
        }

        Configuration configuration = portManager.getIPAccessModeDetails(listenerKey, pkg);

        // Get the converter object
        Converter portConverter = PortResourceHandler.getPortConverter();

        // Converted fields land in the caller's pipeline through this cursor, which is destroyed
        // only afterwards.
        portConverter.convertToIData(configuration, pipelineCursor);
        pipelineCursor.destroy();
    }

    @Override
    public void handlePostRequest(IData pipeline, String listenerKey) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");
        String ipAccessType = IDataUtil.getString(pipelineCursor, "ipAccessType");
        pipelineCursor.destroy();

        portManager.changeIPAccessMode(listenerKey, pkg, ipAccessType, clusteringEnabled);
    }

    @Override
    public void handlePutRequest(IData pipeline, String listenerKey) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String hosts[] = IDataUtil.getStringArray(pipelineCursor, "hostsList");
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");
        pipelineCursor.destroy();
        // A missing or empty hostsList gives an empty list, so updateHostsList never receives
        // null; otherwise a fixed-size list backed by the array is passed.
        List<String> hostsList = new ArrayList<String>(0);
        if (hosts != null && hosts.length > 0) {
            hostsList = Arrays.asList(hosts);
        }
        portManager.updateHostsList(listenerKey, pkg, hostsList, clusteringEnabled);
    }

    @Override
    public void handleDeleteRequest(IData pipeline, String listenerKey) throws Exception {
        // DELETE is not supported here and always throws.
        throw new MethodNotAllowedException("Method Not Allowed");
    }

}
