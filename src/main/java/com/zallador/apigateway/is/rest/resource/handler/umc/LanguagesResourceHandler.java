/*
 * Lists installed language packs by scanning the bundles root directory from SystemInfo for
 * entries whose names begin with the "apigateway-lp" prefix. For each match it returns the part of
 * the name after that prefix and its one-character separator. The result is a String array placed
 * under "installedLanguages" in the pipeline. POST, PUT and DELETE do nothing, with DELETE
 * returning 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.stream.Collectors;

public class LanguagesResourceHandler implements IResourceHandler {

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {

    }



    @Override
    public void handlePutRequest(IData pipeline) throws Exception {

    }
    /**
     * Marks a language pack entry in the bundles root; its length also decides how much of each
     * entry name is cut off.
     */
    private static final String YAI_LP = "apigateway-lp";

    @Path(
            value = "/installedLanguages",
            operations = @ApiOperation(
                    httpMethod = "GET",
                    authorizations = {
                            @Authorization("Basic")
                    },
                    nickname = "getInstalledLanguages",
                    value = "This HTTP request retrieves a list of installed language packs in API Gateway.",
                    produces = "application/json",
                    responses = {
                            @ApiResponse(code = 200, message = "Retrieves a list of installed language packs in API Gateway.", response = String.class, responseContainer = "List"),
                            @ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password) or does not have the required  API Gateway Administrator or API Gateway Provider role to retrieve installed languages in API Gateway.")
                    }
                    )
            )
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        File dir = new File(SystemInfo.getBundlesRoot());
        // The filter checks only the name prefix, so plain files whose names start with it are
        // listed as well as folders.
        FilenameFilter filterFolder = new  FilenameFilter(){

            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(YAI_LP);
            }
        };

        // For example, an entry "apigateway-lp-de" has the 13-character prefix and one separator
        // character cut off, leaving "de".
        String[] files = dir.list(filterFolder);
        // strip the language pack prefix and its separator to get the language code
        String[] languages = Arrays.stream(files).map(file -> file.substring(YAI_LP.length() + 1)).collect(Collectors.toList()).toArray(new String[0]);
        // Unlike the other handlers, the pipeline is not cleared here, so the list is added
        // alongside whatever fields the request already carried.
        IDataCursor pipelineCursor = pipeline.getCursor();
        IDataUtil.put(pipelineCursor, "installedLanguages", languages);
        pipelineCursor.destroy();
    }



    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }
}
