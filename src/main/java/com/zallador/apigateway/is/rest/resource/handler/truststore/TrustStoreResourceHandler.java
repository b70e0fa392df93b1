/*
 * Serves the REST admin resource for truststores at /is/truststore and
 * /is/truststore/{trustStoreName}. POST both creates and updates, GET returns one truststore or
 * all of them, DELETE removes one by name, and PUT is refused. Each handler reads the optional
 * path name from the pipeline key $resourceID and fetches the manager and service beans from
 * BeanConfigUtil. It converts between pipeline fields and TrustStore objects through the
 * truststore converter and writes either the result or an error response back into the same
 * pipeline. The class holds no instance state; only the static logging resource and response
 * helper are shared across calls.
 */
package com.zallador.apigateway.is.rest.resource.handler.truststore;

import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Every handler method works only on the pipeline passed in and on beans looked up per call, so
 * one instance can serve concurrent requests without per-request fields.
 */
public class TrustStoreResourceHandler implements IResourceHandler {
    /**
     * Serves both as the logger and as the catalog that turns message keys such as 0005.0060 into
     * localized text. Keys are always paired with an argument array, even an empty one.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(TrustStoreResourceHandler .class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    /**
     * Writes an HTTP status and an error message into a pipeline. The POST, GET and DELETE
     * handlers all use it, each after logging the same message key it reports.
     */
    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

    /**
     * Both POST routes in this metadata run through the one method below. Inside the code, the
     * route shows up only as whether $resourceID holds a value; the update route also documents a
     * keyStoreProvider form field.
     */
    @Override
    @Paths(value = {
            @Path(value = "/is/truststore", operations = {
                    @ApiOperation(httpMethod = "POST", authorizations = {@Authorization(value = "Basic")},
                            nickname = "createTruststore", value = "Creates a truststore in API Gateway.",
                            consumes = "multipart/form-data", produces = "application/json",
                            params = {
                                    @Parameter(name = "keyStoreName", value = "The name of the truststore. It cannot contain spaces or special characters."
                                            + " The name of the trust store must be unique across all the truststores created in API Gateway.",
                                            paramType = "formData", required = true, dataType = "string", example = "TruststoreSampleName"),
                                    @Parameter(name = "keyStoreDescription", value = "The description for the truststore.",
                                            paramType = "formData", required = false, dataType = "string", example = "Sample description for the truststore."),
                                    @Parameter(name = "keyStoreType", value = "The certificate file format of the truststore.",
                                            paramType = "formData", required = true, dataType = "string", allowableValues = "JKS", defaultValue = "JKS",
                                            example = "JKS"),
                                    @Parameter(name = "keyStorePassword", value = "The truststore password that is defined at the time of truststore creation using a keystore utility.",
                                            paramType = "formData", required = true, dataType = "string", example = "truststore_password"),
                                    @Parameter(name = "uploadFileName", value = "The name of the truststore file that will be used to save the truststore internally in API Gateway.",
                                            paramType = "formData", required = true, dataType = "string", example = "truststore_file.jks"),
                                    @Parameter(name = "fileContent", value = "The contents of the truststore file.", paramType = "formData",
                                            required = true, dataType = "file"),
                                    @Parameter(name = "isPwdBase64Encoded", value = "Specifies whether password is base 64 encoded.", paramType = "formData", required = false, dataType = "string", example = "true")
                            },
                            responses = {
                                    @ApiResponse(code = 200, message = "This status code indicates that the truststore has been successfully created in API Gateway.",
                                            response = TrustStore.class, addExamples = true),
                                    @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
                                    @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                                    @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
                                    @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                                    @ApiResponse(code = 500, message = "This status code indicates an error occurred while persisting the truststore in API Gateway.")
                            })
            }),

            @Path(value = "/is/truststore/{trustStoreName}", operations = {@ApiOperation(httpMethod = "POST",
                    authorizations = {@Authorization(value = "Basic")}, nickname = "updateTruststore",
                    value = "Updates an already existing truststore in API Gateway.",
                    consumes = "multipart/form-data", produces = "application/json",
                    params = {
                            @Parameter(name = "trustStoreName", value = "The name of the truststore. It cannot contain spaces or special characters."
                                    + " The name of the trust store must be unique across all the truststores created in API Gateway.",
                                    paramType = "path", required = true, dataType = "string", example = "TruststoreSampleName"),
                            @Parameter(name = "keyStoreDescription", value = "The description for the truststore.", paramType = "formData",
                                    required = false, dataType = "string", example = "Sample description for the truststore."),
                            @Parameter(name = "keyStoreType", value = "The certificate file format of the truststore.",
                                    paramType = "formData", required = true, dataType = "string", allowableValues = "JKS", defaultValue = "JKS",
                                    example = "JKS"),
                            @Parameter(name = "keyStoreProvider", value = "The provider that is used for the truststore type.", paramType = "formData",
                                    required = true ,dataType = "string", allowableValues = "SUN", defaultValue = "SUN", example = "SUN"),
                            @Parameter(name = "keyStorePassword", value = "The truststore password that is defined at the time of truststore creation using a keystore utility.",
                                    paramType = "formData", required = true, dataType = "string", example = "truststore_password"),
                            @Parameter(name = "uploadFileName", value = "The name of the truststore file that will be used to save the truststore internally in API Gateway.",
                                    paramType = "formData", required = true, dataType = "string", example = "truststore_file.jks"),
                            @Parameter(name = "fileContent", value = "The contents of the truststore file.", paramType = "formData",
                                    required = true, dataType = "file"),
                            @Parameter(name = "isPwdBase64Encoded", value = "Specifies whether password is base 64 encoded.", paramType = "formData", required = false, dataType = "string", example = "true")
                    },
                    responses = {
                            @ApiResponse(code = 200, message = "This status code indicates that the truststore has been successfully updated in API Gateway.",
                                    response = TrustStore.class, addExamples = true),
                            @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
                            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
                            @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                            @ApiResponse(code = 500, message = "This status code indicates an error occurred while persisting the truststore in API Gateway.")
                    })
            })})
    public void handlePostRequest(IData pipeline) throws Exception {
        // Handles both create (/is/truststore) and update (/is/truststore/{trustStoreName}). An
        // update looks up the truststore the path names; a create looks up the name from the form.
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The finally clause destroys the cursor on every exit, including exceptions thrown before
        // the inner try. Those exceptions then propagate to the caller.
        try {
        // Conversion, bean lookups and the resource id read happen outside the inner try block, so
        // failures there reach the caller instead of the 500 response below.
        Converter converter = getTrustStoreConvertor();
        // The converter reads the form fields from the cursor into a new TrustStore, so its name,
        // password and file content come straight from the request.
        TrustStore trustStore = (TrustStore) converter.convertToObject(pipelineCursor);
        TrustStoreManager trustStoreManager = (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        // Holds the {trustStoreName} path segment on the update route and is absent on the create
        // route.
        String resourceId = IDataUtil.getString(pipelineCursor, "$resourceID");
        try {
            String trustStoreName = trustStore.getKeyStoreName();
            // The lookup uses the name from the path, else the one from the form. Whether a
            // truststore already exists under that name decides between update and create.
            TrustStore trustStoreWithName = trustStoreManager.get(resourceId != null && !resourceId.isEmpty() ? resourceId : trustStoreName);
            // Validation must run before update or create so that a rejected request persists
            // nothing. Its BadRequestException is caught below and answered with status 400.
            validateTrustStoreDetails(trustStore, trustStoreWithName, resourceId, trustStoreName);
            // A path name that matches no stored truststore also lands in the else branch. That
            // call then creates a truststore under the name given in the form.
            if (trustStoreWithName != null) {
                // Compares the stored password with the submitted one. For example, stored "a" and
                // submitted "a" give false, while submitted "b" gives true.
                trustStore.setKeyStorePasswordChanged(!trustStoreWithName.getKeyStorePassword().equals(trustStore.getKeyStorePassword()));
                trustStoreManager.update(trustStore);
            } else {
                // create case
                trustStore.setKeyStorePasswordChanged(true);
                // A new truststore has no earlier password to compare with, so the flag is set
                // true before create.
                trustStoreManager.create(trustStore);
            }
            // The pipeline is emptied of the request fields, password included, before the saved
            // truststore is written. The response then carries only what the converter puts in
            // next.
            serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            // Writes the truststore just created or updated into the pipeline through the same
            // cursor, which stays usable after the pipeline is cleared.
            converter.convertToIData(trustStore, pipelineCursor);
        } catch (BadRequestException exception) {
            // All three catch blocks log under key 0005.0040 and pass the exception's cause to the
            // logger. Only the HTTP status differs from one block to the next.
            LOG_RES.logger().error("0005.0040", new Object[]{exception.getMessage()}, exception.getCause());
            responseUtils.populateErrorResponse(400, exception, pipeline);
        } catch (IllegalArgumentException exception) {
            LOG_RES.logger().error("0005.0040", new Object[]{exception.getMessage()}, exception.getCause());
            // An IllegalArgumentException from the manager or converter is reported as a server
            // error, not as bad input.
            responseUtils.populateErrorResponse(500, exception, pipeline);
        } catch (Exception exception) {
            LOG_RES.logger().error("0005.0040", new Object[]{exception.getMessage()}, exception.getCause());
            responseUtils.populateErrorResponse(500, exception, pipeline);
        }
        } finally {
            pipelineCursor.destroy();
        }
    }

    /**
     * A clash with an existing truststore is checked only here. With a path name, the name in the
     * form must equal it. Without one, the stored truststore's id must equal resourceId; when
     * resourceId is null, equals never matches, so a create under an existing name is rejected
     * with 0005.0058. When no truststore has the name, nothing is checked.
     */
    private void validateTrustStoreDetails(TrustStore givenTrustStore, TrustStore trustStoreFromES,
            String resourceId, String trustStoreName) throws BadRequestException {
        // A null trustStoreFromES covers both a create under a new name and an update whose path
        // name is unknown.
        if (trustStoreFromES != null) {
            if (resourceId != null && !resourceId.isEmpty()) {
                // Example: path "ts1" with form name "ts2" is rejected with 0005.0060. This stops
                // the form from renaming the truststore that the path points to.
                if (!givenTrustStore.getKeyStoreName().equals(resourceId)) {
                    // The message text goes into the exception for the response, and the same key
                    // is logged at info level. A rejected request is treated as a client error,
                    // not a server fault.
                    LocalizedMessage msg = LOG_RES.newMessage("0005.0060", new Object[0]);
                    LOG_RES.logger().info("0005.0060", new Object[0]);
                    throw new BadRequestException(msg.getMessage());
                }
            } else {
                if (!trustStoreFromES.getId().equals(resourceId)) {
                    // The name from the form is the message argument, so the response names the
                    // truststore that already exists.
                    LocalizedMessage msg = LOG_RES.newMessage("0005.0058", new Object[]{trustStoreName});
                    LOG_RES.logger().info("0005.0058", new Object[]{trustStoreName});
                    throw new BadRequestException(msg.getMessage());
                }
            }
        }
    }

    /**
     * PUT always fails with MethodNotAllowedException; updates of truststores go through POST with
     * the name in the path.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        // The message names this class and method rather than any request value.
        throw new MethodNotAllowedException("TrustStoreResourceHandler.handlePutRequest");
    }

    /**
     * Both GET routes declare a List response, which matches the handler: it always writes an
     * array, with one element when a name is given.
     */
    @Override
    @Paths(value = {
            @Path(value = "/is/truststore", operations = {
                    @ApiOperation(httpMethod = "GET", authorizations = {@Authorization(value = "Basic")},
                            nickname = "getTruststores", value = "Retrieves all available truststores from API Gateway.",
                            produces = "application/json", responses = {
                            @ApiResponse(code = 200,
                                    message = "This status code indicates that all trust stores have been successfully fetched from API Gateway.",
                                    response = TrustStore.class, responseContainer = "List", addExamples = true),
                            @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
                            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or "
                                    + "user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
                            @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                            @ApiResponse(code = 500, message = "This status code indicates an error occurred while retrieving the available truststores from API Gateway.")
                    })
            }),

            @Path(value = "/is/truststore/{trustStoreName}", operations = {@ApiOperation(httpMethod = "GET",
                    authorizations = {@Authorization(value = "Basic")}, nickname = "getTruststore",
                    value = "Retrieves an existing truststore matching the given name from API Gateway.",
                    produces = "application/json",
                    params = {@Parameter(name = "trustStoreName", value = "Truststore name to identify the corresponding trust store in API Gateway",
                            paramType = "path", required = true, dataType = "string", example = "DEFAULT_IS_TRUSTSTORE")},
                    responses = {
                            @ApiResponse(code = 200,
                                    message = "This status code indicates that the truststore has been successfully retrieved from API Gateway.",
                                    response = TrustStore.class, responseContainer = "List", addExamples = true),
                            @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
                            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or "
                                    + "user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
                            @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                            @ApiResponse(code = 500, message = "This status code indicates an error occurred while retrieving the truststore from API Gateway.")
                    })
            })})
    public void handleGetRequest(IData pipeline) throws Exception {
        // No try/finally guards this method. Each return path must destroy the cursor itself, as
        // the early return below and the end of the method do.
        IDataCursor pipelineCursor = pipeline.getCursor();
        // A null value means the collection route was called, so every truststore is returned.
        String trustStoreName = IDataUtil.getString(pipelineCursor, "$resourceID");
        TrustStoreManager trustStoreManager = (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        Collection<TrustStore> trustStores = new ArrayList<>();

        if (trustStoreName != null) {
            TrustStore trustStore = trustStoreManager.get(trustStoreName);
            // An unknown name is answered with status 400 and key 0005.0062, with the missing name
            // as the argument. The pipeline is not cleared in this case.
            if (trustStore == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0005.0062", new Object[]{trustStoreName});
                LOG_RES.logger().error("0005.0062", new Object[]{trustStoreName});
                responseUtils.populateErrorResponse(400, new Exception(msg.getMessage()), pipeline);
                // The cursor is destroyed here because the return below skips the cleanup at the
                // end of the method.
                pipelineCursor.destroy();
                return;
            } else {
                trustStores.add(trustStore);
            }
        } else {
            // getAll fills the list route. If the manager returns nothing, an empty array is
            // written under "truststores".
            trustStores.addAll(trustStoreManager.getAll());
        }

        IData[] trustStoresIDataArray;
        // The array is sized from the collection already gathered. The index i below fills it in
        // iteration order, one slot per truststore.
        trustStoresIDataArray = new IData[trustStores.size()];
        int i = 0;

        // Clearing takes place only after the lookups succeed, so the request fields are dropped
        // just before the result is written.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

        for (TrustStore trustStore : trustStores) {
            if (LOG_RES.logger().isTraceEnabled()) {
                // Logs the requested name, not each truststore's id, so for the list route every
                // line shows null.
                LOG_RES.logger().traceString("TrustStoreResourceHandler.handleGetRequest: id: " + trustStoreName);
            }
            // Each truststore gets its own IData and cursor. The post-increment moves i to the
            // next slot once the current one is created.
            trustStoresIDataArray[i] = IDataFactory.create();
            IDataCursor accessProfileDataCur = trustStoresIDataArray[i++].getCursor();
            // The converter is fetched again for every element through getTrustStoreConvertor,
            // which asks the bean factory each time.
            Converter trustStoreConverter = getTrustStoreConvertor();
            trustStoreConverter.convertToIData(trustStore, accessProfileDataCur);
            accessProfileDataCur.destroy();
        }

        // The output key is always "truststores" holding an array. For example, GET
        // /is/truststore/ts1 yields an array holding only ts1.
        IDataUtil.put(pipelineCursor, "truststores", trustStoresIDataArray);
        pipelineCursor.destroy();
    }

    /**
     * DELETE is declared only on the named route. The null-name branch in the method handles calls
     * that reach it without a path name.
     */
    @Override
    @Path(value = "/is/truststore/{trustStoreName}", operations = {@ApiOperation(httpMethod = "DELETE",
            authorizations = {@Authorization(value = "Basic")}, nickname = "deleteTruststore",
            value = "Deletes an already existing truststore matching the name in API Gateway.",
            params = {@Parameter(name = "trustStoreName", value = "Truststore name to identify the corresponding trust store to delete in API Gateway",
                    paramType = "path", required = true, dataType = "string", example = "DEFAULT_IS_TRUSTSTORE")},
            responses = {
                    @ApiResponse(code = 200, message = "This status code indicates that the trust store has been successfully deleted from API Gateway."),
                    @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
                    @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                    @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
                    @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                    @ApiResponse(code = 500, message = "This status code indicates an error occurred while retrieving the truststore from API Gateway.")
            })
    })
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // The int returned is the status for the request: 204 after a delete and 400 when no name
        // is given.
        IDataCursor pipelineCursor = pipeline.getCursor();
        String trustStoreName = IDataUtil.getString(pipelineCursor, "$resourceID");
        TrustStoreManager trustStoreManager = (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");
        if (trustStoreName != null) {
            // Whatever the manager does for a name that does not exist is not checked here. The
            // handler returns 204 once delete returns without throwing.
            trustStoreManager.delete(trustStoreName);
            pipelineCursor.destroy();
            return 204;
        } else {
            // No name exists to report, so message 0005.0062 gets an empty argument.
            String resourceID = "";
            LocalizedMessage msg = LOG_RES.newMessage("0005.0062", new Object[]{resourceID});
            LOG_RES.logger().error("0005.0062", new Object[]{resourceID});
            // Besides returning 400, the error message is written into the pipeline so the caller
            // has a response body.
            responseUtils.populateErrorResponse(400, new Exception(msg.getMessage()), pipeline);
            pipelineCursor.destroy();
            return 400;
        }
    }

    /**
     * Returns the converter registered for ADMINISTRATION_TRUSTSTORE. The POST handler uses it in
     * both directions and the GET handler once per returned truststore; the factory bean is looked
     * up on every call.
     */
    private Converter getTrustStoreConvertor() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.ADMINISTRATION_TRUSTSTORE);
    }
}
