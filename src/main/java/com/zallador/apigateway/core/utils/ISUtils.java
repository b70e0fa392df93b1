package com.zallador.apigateway.core.utils;

import com.wm.data.IData;

/**
 * Utility methods to interact with IS.
 */
public interface ISUtils {

    /**
     * Name of this bean
     */
    public static final String BEAN_NAME = "isUtils";

    /**
     * Invokes an IS service and returns the result.
     *
     * @param packageName - name of IS package hosting the IS service
     * @param serviceName - name of the IS service inside packageName
     * @param inputSpec - input arguments to be passed to the service
     * @return The output of executing the service.
     */
    IData invokeISService(String packageName, String serviceName, IData inputSpec);
}
