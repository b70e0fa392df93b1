/*
 * Answers GET on the type definitions URL with the purge manager's mapping names as a string array
 * under "Mappings". The purge manager bean is fetched before the pipeline is cleared, and the
 * result is written afterwards.
 */
package com.zallador.apigateway.is.rest.resource.handler.apitransactions;

import com.zallador.apigateway.core.manager.PurgeManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.List;

@SuppressWarnings("restriction")
public class TypeDefinitionsResourceHandler implements IResourceHandler {
    
    /** URL to get/list type definitions */
    public static final String API_TRANSACTIONS_TYPE_DEFINITIONS_URL = "/apitransactions/typedefinitions";

    /** Operation nickname for listing all type definitions */
    public static final String API_TRANSACTIONS_TYPE_DEFINITIONS_LIST_ALL_TYPES = "getMappings";        

    /**
     * POST and PUT are accepted but do nothing, so the pipeline passes through unchanged.
     */
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
    }

    @Override
    @Path(value = API_TRANSACTIONS_TYPE_DEFINITIONS_URL, operations = @ApiOperation(authorizations = @Authorization(value = "Basic"), produces = "application/json", consumes = "application/json", nickname = API_TRANSACTIONS_TYPE_DEFINITIONS_LIST_ALL_TYPES, httpMethod = "GET", responses = {
            @ApiResponse(code = 200),
            @ApiResponse(code = 401),
            @ApiResponse(code = 500) }))
    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        PurgeManager purgeManager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
        // Clearing drops all request inputs, so the response holds only the Mappings key written
        // below.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        List<String> list = purgeManager.getMappings();            
        // A null list is replaced by an empty array, so "Mappings" is present in every response,
        // even when the manager returns nothing.
        if (list != null) {
            IDataUtil.put(pipelineCursor, "Mappings", list.toArray(new String[list.size()]));
        } else {
            IDataUtil.put(pipelineCursor, "Mappings", new String[0]);
        }                  
    }   

    /**
     * DELETE performs no action and returns 0.
     */
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }
}
