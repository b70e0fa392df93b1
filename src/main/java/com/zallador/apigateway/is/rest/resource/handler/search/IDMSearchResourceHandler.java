/*
 * Handles search POST requests and can add IDM users to the results. handlePostRequest reads a
 * SearchContext from the pipeline with the search converter and runs it through the searchManager
 * bean. When the context's types include USERS, it adds a "users" entry from
 * ISIDMUsersManagerImpl, using the pipeline's idm_jwt_token value. That entry is a count or a
 * list, depending on the pipeline's $resourceID value. The converter then writes the map back into
 * the same pipeline, and the cursor is destroyed at the end. PUT, GET and DELETE throw
 * UnsupportedOperationException.
 */
package com.zallador.apigateway.is.rest.resource.handler.search;

import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISIDMUsersManagerImpl;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Resource handler for searching resources, including IDM users. Only POST requests are supported.
 *
 */
public class IDMSearchResourceHandler implements IResourceHandler {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(IDMSearchResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    private static final String SEARCH_URL = "/search";
    private static final String SEARCH_OPERATION_ID = "searchByType";

    public static final String COUNT_URL = "_count";

    /**
     * Resolves to "/search/_count" and appears only in the path annotation; the method tells a
     * count apart by the $resourceID value instead.
     */
    private static final String SEARCH_COUNT_URL = SEARCH_URL + "/" + COUNT_URL;

    /**
     * Pipeline key whose value picks count mode or list mode; it is compared to COUNT ignoring
     * case, so "_COUNT" also selects count mode.
     */
    private static final String $_RESOURCE_ID = "$resourceID";
    private static final String COUNT = "_count";
    private static final String USERS = "users";


    @Override
    @Paths({
            @Path(value = SEARCH_URL,
                    operations = @ApiOperation(
                            nickname = SEARCH_OPERATION_ID,
                            authorizations = @Authorization(value = "Basic"),
                            httpMethod = "POST",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            paramType = "body",
                                            dataType = "com.zallador.apigateway.core.search.SearchContext",
                                            required = true
                                    )
                            },
                            responses = {

                                    @ApiResponse(code = 200, response = Object.class, responseContainer = "Map"),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 500)
                            }
                    )
            ),
            @Path(value = SEARCH_COUNT_URL,
                    operations = @ApiOperation(
                            nickname = "countByType",
                            authorizations = @Authorization(value = "Basic"),
                            httpMethod = "POST",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            paramType = "body",
                                            dataType = "com.zallador.apigateway.core.search.SearchContext",
                                            required = true
                                    )

                            },
                            responses = {

                                    @ApiResponse(code = 200, response = Integer.class, responseContainer = "Map"),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 500)
                            }
                    )
            )
    })
    @SuppressWarnings(value = "unchecked")
    public void handlePostRequest(IData pipeline) throws Exception {
        // Beans are looked up on every request rather than held in fields.
        SearchManager mgr = (SearchManager) (BeanConfigUtil.getInstance().getBean("searchManager"));
        IDataCursor pipelineCursor = pipeline.getCursor();
        try {

        Converter converter = getConverter();

        // If reading the body throws here, the finally block below still destroys the cursor.
        SearchContext searchContext = (SearchContext) converter.convertToObject(pipelineCursor);

        // This call is outside the try/catch below, so a search failure ends the request.
        // Failures in the user lookup below do not.
        Map<String, Object> response = mgr.search(searchContext);
        try {
            // Because of the break below, only the first USERS entry is handled; if no type is
            // USERS, the response holds only the search results. A null types collection makes
            // this loop throw, and the catch below logs it.
            for (SearchFactory.TYPES types : searchContext.getTypes()) {
                if (types == SearchFactory.TYPES.USERS) {
                    ISIDMUsersManagerImpl userManager = ISIDMUsersManagerImpl.getInstance();
                    // a count request only reports the number of users
                    if (COUNT.equalsIgnoreCase(IDataUtil.getString(pipelineCursor, $_RESOURCE_ID))) {
                        // Count mode stores the array length, an Integer, under "users"; if
                        // getAllUsers returns three users, the entry is users=3.
                        response.put(USERS, userManager.getAllUsers(searchContext, false, IDataUtil.getString(pipelineCursor, "idm_jwt_token")).length);
                    } else {
                        // The empty list is stored before getAll runs, so if getAll throws, the
                        // response still carries "users" as an empty list. This put also replaces
                        // any "users" entry the search itself returned.
                        response.put(USERS, new ArrayList<>());
                        ((Collection) response.get(USERS)).addAll(userManager.getAll(searchContext, true, IDataUtil.getString(pipelineCursor, "idm_jwt_token")));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // The error is logged twice, first the message and then the exception, and the request
            // still goes on to return the search results.
            logger.error("0001.9999", "Processing request for IDM get users failed. Error Message: "+e.getMessage());
            logger.error("0001.9999",e);
        }


        // Runs after both a successful and a failed user lookup; the same searchContext used for
        // reading is handed back when writing.
        converter.convertToIData(response, pipelineCursor, searchContext);

        } finally {
            // Frees the cursor even when conversion or the search throws; that exception still
            // reaches the caller.
            pipelineCursor.destroy();
        }
    }

    /**
     * Only POST is served; each other verb throws UnsupportedOperationException.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();

    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches the converter factory bean on each call and returns its converter for
     * ResourceType.SEARCH; one instance both reads the request and writes the response.
     */
    private static Converter getConverter() {
        ConverterFactory convFactory = (ConverterFactory) (BeanConfigUtil.getInstance().getBean("converterFactory"));
        return convFactory.getConverter(ResourceType.SEARCH);
    }

}
