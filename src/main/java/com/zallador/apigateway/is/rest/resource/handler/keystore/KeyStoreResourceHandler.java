/*
 * Exposes API Gateway keystores as a REST resource: POST creates or updates a keystore, GET
 * returns one or all of them, DELETE removes one by name, and PUT is always refused. Each handler
 * reads its input from and writes its result back into the same webMethods IData pipeline through
 * a cursor. The keystore name from the URL arrives under RESOURCE_ID. The domain work goes to a
 * KeyStoreManager bean. The keystore converter turns form fields into a KeyStore and a KeyStore
 * back into pipeline fields. The manager, service manager and converter factory are all looked up
 * by name from BeanConfigUtil on every call, not held in fields.
 */
package com.zallador.apigateway.is.rest.resource.handler.keystore;

import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.core.manager.KeyStoreManager;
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
import com.zallador.pg.exceptions.NotFoundException;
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
 * Keystore resource to handle custom key store
 */
public class KeyStoreResourceHandler implements IResourceHandler {
    /**
     * Logging resources for the service-management facility. Message codes such as 0005.0040 are
     * resolved through it, and newMessage builds the localized text that is placed into thrown
     * exceptions, while logger() writes the log entry.
     */
    private static final PGLoggingResources LOG_RES =  new PGLoggingResources(KeyStoreResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    /**
     * Pipeline key that every handler reads as the target keystore name. POST treats it as absent
     * when it is null or empty, while GET and DELETE treat it as absent only when it is null.
     */
    public static final String RESOURCE_ID = "$resourceID";
    /**
     * Shared instance that writes an HTTP status and an exception's message into the pipeline as
     * the error response, used instead of throwing for errors after input conversion.
     */
    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

    /**
     * Creates a new Keystore in API Gateway, or updates it if a keystore with the given name already exists.
     */
    @Override
    @Paths({
            // Both documented POST routes land in this one method. The code tells them apart only
            // by whether RESOURCE_ID holds a non-empty name, which decides whether the stored
            // keystore is looked up by path name or by form name.
            @Path(value = "/is/keystore", operations = @ApiOperation(httpMethod = "POST",
                    nickname = "createKeystore",
                    consumes = "multipart/form-data",
                    value = "Creates a keystore in API Gateway.",
                    produces = "application/json",
                    authorizations = {@Authorization(value = "Basic")},
                    params = {@Parameter(name = "keyStoreName",
                            value = "The name of the keystore. It cannot contain spaces or special characters." +
                                    " The name of the key store must be unique across all the keystores created in API Gateway.",
                            example = "SampleCustomKeystore",
                            required = true,
                            dataType = "string",
                            paramType = "formData"),
                            @Parameter(name = "keyStoreDescription",
                                    value = "The description for the keystore.",
                                    example = "Sample description for the keystore.",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "keyStoreType",
                                    value = "The certificate file format of the keystore.",
                                    example = "JKS",
                                    allowableValues = "JKS, PKCS12",
                                    defaultValue="JKS",
                                    required = true,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "keyStorePassword",
                                    value = "The keystore password that is defined at the time of keystore creation using a keystore utility.",
                                    example = "keystore_password",
                                    required = true,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "uploadFileName",
                                    value = "The name of the keystore file that will be used to save the keystore internally in API Gateway.",
                                    example = "keystore_file.jks",
                                    required = true,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "fileContent",
                                    value = "The contents of the truststore file.",
                                    required = true,
                                    dataType = "file",
                                    paramType = "formData"),
                            @Parameter(name = "pkAliasesList",
                                    value = "Comma separated list of alias names in the uploaded keystore file.",
                                    example = "alias1.example.com,alias2.example.com,alias3.example.com",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
							@Parameter(name = "pkPasswordsList",
                                    value = "Comma separated list of passwords in the same order as the" +
                                            " aliases specified in pkAliasesList. If a particular key alias does" +
                                            " not have a password, it is denoted by space.",
                                    example = "alias1_password, ,alias3_password",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
							@Parameter(name = "nullPKpasswds",
                                    value = "Comma separated list of boolean values (true/false) indicating" +
                                            " whether the particular alias has a password or not in the same order" +
                                            " as the aliases specified in pkAliasesList. " +
                                            "For each key alias, true indicates that the key alias does not have" +
                                            " a password and false indicates that it does have a password.",
                                    example = "false,true,false",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "isPwdBase64Encoded",
                                    value = "Specifies whether password is base 64 encoded.",
                                    example = "true",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
                    },
                    responses = {@ApiResponse(code = 200,
                            message = "This status code indicates that the keystore has been successfully persisted in API Gateway.",
                            addExamples = true,
                            response = KeyStore.class),
                            @ApiResponse(code = 400,
                                    message = "This status code indicates invalid request or bad input."),
                            @ApiResponse(code = 401,
                                    message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 404,
                                    message = "This status code indicates that the requested resource is not found."),
                            @ApiResponse(code = 405,
                                    message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                            @ApiResponse(code = 500,
                                    message = "This status code indicates an error occurred while persisting the keystore in API Gateway.")
                    })),
            @Path(value = "/is/keystore/{keyStoreName}", operations = @ApiOperation(httpMethod = "POST",
                    nickname = "UpdateKeystoreAliases",
                    consumes = "multipart/form-data",
                    value = "Updates an already existing keystore in API Gateway.",
                    produces = "application/json",
                    authorizations = {@Authorization(value = "Basic")},
                    params = {@Parameter(name = "keyStoreName",
                            value = "The name of the keystore. It cannot contain spaces or special characters." +
                                    " The name of the key store must be unique across all the keystores created in API Gateway.",
                            example = "SampleCustomKeystore",
                            required = true,
                            dataType = "string",
                            paramType = "path"),
                            @Parameter(name = "keyStoreDescription",
                                    value = "The description for the keystore.",
                                    example = "Sample description for the keystore.",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "keyStoreType",
                                    value = "The certificate file format of the keystore.",
                                    example = "JKS",
                                    allowableValues = "JKS, PKCS12",
                                    defaultValue="JKS",
                                    required = true,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "keyStoreProvider",
                                    value = "The provider that is used for the keystore type. " +
                                            "The default is SUN for JKS type and SunJSSE for PKCS12 type.",
                                    example = "SUN",
                                    allowableValues = "SUN, SunJSSE",
                                    defaultValue="SUN",
                                    required = true,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "keyStorePassword",
                                    value = "The keystore password that is defined at the time of keystore creation using a keystore utility.",
                                    example = "keystore_password",
                                    required = true,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "uploadFileName",
                                    value = "The name of the keystore file that will be used to save the keystore internally in API Gateway.",
                                    example = "keystore_file.jks",
                                    required = true,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "fileContent",
                                    value = "The contents of the keystore file.",
                                    required = true,
                                    dataType = "file",
                                    paramType = "formData"),
                            @Parameter(name = "pkAliasesList",
                                    value = "Comma separated list of alias names in the uploaded keystore file.",
                                    example = "alias1.example.com,alias2.example.com,alias3.example.com",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "pkPasswordsList",
                                    value = "Comma separated list of passwords in the same order as the" +
                                            " aliases specified in pkAliasesList. If a particular key alias does" +
                                            " not have a password, it is denoted by space.",
                                    example = "alias1_password, ,alias3_password",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "nullPKpasswds",
                                    value = "Comma separated list of boolean values (true/false) indicating" +
                                            " whether the particular alias has a password or not in the same order" +
                                            " as the aliases specified in pkAliasesList. " +
                                            "For each key alias, true indicates that the key alias does not have" +
                                            " a password and false indicates that it does have a password.",
                                    example = "false,true,false",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
                            @Parameter(name = "isPwdBase64Encoded",
                                    value = "Specifies whether password is base 64 encoded.",
                                    example = "true",
                                    required = false,
                                    dataType = "string",
                                    paramType = "formData"),
                    },
                    responses = {@ApiResponse(code = 200,
                            message = "This status code indicates that the keystore has been successfully persisted in API Gateway.",
                            addExamples = true,
                            response = KeyStore.class),
                            @ApiResponse(code = 400,
                                    message = "This status code indicates invalid request or bad input."),
                            @ApiResponse(code = 401,
                                    message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 404,
                                    message = "This status code indicates that the requested resource is not found."),
                            @ApiResponse(code = 405,
                                    message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                            @ApiResponse(code = 500,
                                    message = "This status code indicates an error occurred while persisting the keystore in API Gateway.")
                    }))

    })
    public void handlePostRequest(IData pipeline) throws Exception {
        // One cursor serves both reading the form fields and writing the response. It is destroyed
        // before the conversion rethrow and once more at the end of the method.
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The same converter instance is used twice: first to parse the request, then to write the
        // saved keystore back.
        Converter keystoreConverter = getKeystoreConverter();
        KeyStore keyStore;
        try {
            // Conversion and validation of the form fields happen before any lookup. A failure
            // here is not turned into a 400 error body. The cursor is released and the exception
            // propagates unchanged to the caller.
            keyStore = (KeyStore) keystoreConverter.convertAndValidate(pipelineCursor);
        } catch (Exception convEx) {
            pipelineCursor.destroy();
            throw convEx;
        }
        KeyStoreManager keyStoreManager = (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        // Read after conversion. It is null on /is/keystore and holds the path name on
        // /is/keystore/{keyStoreName}.
        String resourceId = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
        try {
            String keyStoreName = keyStore.getKeyStoreName();
            // An update looks up the keystore the path names; a create the name from the form.
            KeyStore keyStoreWithName = keyStoreManager.get(resourceId != null && !resourceId.isEmpty() ? resourceId : keyStoreName);
            // Runs before any write, so a mismatch stores nothing. The BadRequestException it
            // throws is caught by the generic handler below and becomes a 400 response.
            validateTrustStoreDetails(keyStore, keyStoreWithName, resourceId, keyStoreName);
            // A stored match means update, otherwise create. On the create route, validation has
            // already rejected an existing name, so reaching the update branch there is not
            // possible.
            if (keyStoreWithName != null) {
                // Marks the password as changed only when the submitted password differs from the
                // stored one. Example: stored "pw1", submitted "pw1" gives false; submitted "pw2"
                // gives true. A null stored password makes equals throw, and that error ends in
                // the 400 catch.
                keyStore.setKeyStorePasswordChanged(!(keyStoreWithName.getKeyStorePassword().equals(keyStore.getKeyStorePassword())));
                // Updates with the submitted object, whose name equals the path name because
                // validation checked it, so the form values replace the stored ones.
                keyStoreManager.update(keyStore, false);
            } else {
                // A new keystore has no earlier password to compare with, so it is always flagged
                // as changed before create.
                keyStore.setKeyStorePasswordChanged(true);
                keyStoreManager.create(keyStore, false);
            }
            // Empties the pipeline of all request inputs, including the submitted passwords and
            // file content, so the response carries only what the converter writes next. It runs
            // only after a successful save, so error responses are written into a pipeline that
            // still holds the inputs.
            serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            // Writes the saved keystore, not the stored copy found earlier, into the pipeline as
            // the response body.
            keystoreConverter.convertToIData(keyStore, pipelineCursor);
        } catch (IllegalArgumentException iaex) {
            // Logs the argument failure with code 0005.0040 and writes a 400 response into the
            // pipeline. The method then returns normally instead of rethrowing.
            LOG_RES.logger().error("0005.0040", new Object[]{iaex.getMessage()}, iaex.getCause());
            responseUtils.populateErrorResponse(400, iaex, pipeline);
        } catch (Exception ex) {
            // Every other failure, including the validation BadRequestException and manager
            // errors, is logged with the same code and also becomes a 400 response rather than a
            // thrown exception.
            LOG_RES.logger().error("0005.0040", new Object[]{ex.getMessage()}, ex.getCause());
            responseUtils.populateErrorResponse(400, ex, pipeline);
        }
        pipelineCursor.destroy();
    }

    /**
     * Checks run only when the keystore looked up (by the path name, else the submitted name) is
     * already stored, so a new name always passes. When a resource id is present, the name in the form must equal it. Otherwise
     * the stored keystore's id must equal the resource id. For a null resource id that check
     * always fails, because equals(null) is false, so a POST on /is/keystore that reuses an
     * existing name is rejected with 0005.0057.
     */
    private void validateTrustStoreDetails(KeyStore givenKeyStore, KeyStore keyStoreFromES, String resourceId, String keyStoreName) throws BadRequestException {
        // When no keystore is found, nothing is checked. For example, POST /is/keystore/ks9 with
        // no stored ks9 passes, and the keystore is then created under the name given in the form.
        if (keyStoreFromES != null) {
            // Path route: the name in the form must match the path. Example: path "ks1" with form
            // name "ks2", where ks1 is stored, is rejected with 0005.0059.
            if (resourceId != null && !resourceId.isEmpty()) {
                if (!givenKeyStore.getKeyStoreName().equals(resourceId)) {
                    LocalizedMessage msg = LOG_RES.newMessage("0005.0059", new Object[0]);
                    LOG_RES.logger().info("0005.0059", new Object[0]);
                    throw new BadRequestException(msg.getMessage());
                }
            } else if (!keyStoreFromES.getId().equals(resourceId)) {
                LocalizedMessage msg = LOG_RES.newMessage("0005.0057", new Object[]{keyStoreName});
                LOG_RES.logger().info("0005.0057", new Object[]{keyStoreName});
                throw new BadRequestException(msg.getMessage());
            }
        }
    }

    /**
     * PUT method not supported on Keystore resource.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        // Every PUT is rejected with an empty message. Updates go through POST on
        // /is/keystore/{keyStoreName} instead.
        throw new MethodNotAllowedException("");
    }

    /**
     * This method gets the details of all available Keystores or the given Keystore.
     */
    @Paths({
            // Both GET routes end in handleGetRequest. Only a null RESOURCE_ID selects the full
            // list, so the response shape is the same for both.
            @Path(value = "/is/keystore", operations = @ApiOperation(httpMethod = "GET",
                    nickname = "getKeystores",
                    value = "The method gets all keystores available in API Gateway.",
                    produces = "application/json",
                    authorizations = {@Authorization(value = "Basic")},
                    responses = {@ApiResponse(code = 200,
                            message = "This status code indicates that all keystores have been successfully fetched from API Gateway.",
                            responseContainer = "List",
                            addExamples = true,
                            response = KeyStore.class),
                            @ApiResponse(code = 400,
                                    message = "This status code indicates invalid request or bad input."),
                            @ApiResponse(code = 401,
                                    message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 404,
                                    message = "This status code indicates that the requested resource is not found."),
                            @ApiResponse(code = 405,
                                    message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                            @ApiResponse(code = 500,
                                    message = "This status code indicates an error occurred while retrieving the available keystores from API Gateway.")
                    })),
            @Path(value = "/is/keystore/{keyStoreName}", operations = @ApiOperation(httpMethod = "GET",
                    value = "The method gets keystore matching the name in API Gateway.",
                    nickname = "getKeystore",
                    produces = "application/json",
                    authorizations = {@Authorization(value = "Basic")},
                    params = {@Parameter(name = "keyStoreName",
                            value = "Keystore name to identify the corresponding Keystore",
                            example = "DEFAULT_IS_KEYSTORE",
                            required = true,
                            dataType = "string",
                            paramType = "path")
                    },
                    responses = {@ApiResponse(code = 200,
                            message = "This status code indicates that the requested keystore has been successfully fetched from API Gateway.",
                            responseContainer = "List",
                            addExamples = true,
                            response = KeyStore.class),
                            @ApiResponse(code = 400,
                                    message = "This status code indicates invalid request or bad input."),
                            @ApiResponse(code = 401,
                                    message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 404,
                                    message = "This status code indicates that the requested resource is not found."),
                            @ApiResponse(code = 405,
                                    message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                            @ApiResponse(code = 500,
                                    message = "This status code indicates an error occurred while retrieving the specified keystore from API Gateway.")
                    }))
    })
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        // Only null means "list all" here. An empty value is passed to the manager as a name.
        String keystoreName = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
        KeyStoreManager keyStoreManager = (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        Collection<KeyStore> keyStores = new ArrayList<KeyStore>();
        if (keystoreName != null) {
            KeyStore keyStore = keyStoreManager.get(keystoreName);
            // The cursor is destroyed before the throw, because this exit skips the destroy at the
            // end of the method. An unknown name gives a NotFoundException, not a 400 body.
            if (keyStore == null) {
                String message = "Unable to find object with ID " + keystoreName;
                LOG_RES.logger().error("0600.0011", new Object[]{keystoreName});
                pipelineCursor.destroy();
                throw new NotFoundException(message);
            }
            keyStores.add(keyStore);
        } else {
            // Copies the manager's result into the local list so that a single keystore and all
            // keystores go through the same conversion loop below.
            keyStores.addAll(keyStoreManager.getAll());
        }
        //convert to IData object
        IData[] keyStoresIDataArray = new IData[keyStores.size()];
        // Write index into the array. It advances once per keystore, so array order follows the
        // collection's iteration order.
        int i = 0;
        // Clears the request inputs, including RESOURCE_ID, before any output is written, so the
        // pipeline ends up holding only the keystores field.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        for (KeyStore keyStore : keyStores) {
            if (LOG_RES.logger().isTraceEnabled()) {
                // Logs the requested name on each pass, not the current keystore's name, so when
                // all keystores are listed it prints null once per keystore.
                LOG_RES.logger().traceString("KeyStoreResourceHandler.handleGetRequest: id: " + keystoreName);
            }
            // Each keystore gets its own fresh IData document, which the converter fills through
            // that document's own cursor.
            keyStoresIDataArray[i] = IDataFactory.create();
            IDataCursor accessProfileDataCur = keyStoresIDataArray[i++].getCursor();
            // Looks up the converter again on every pass through the converter factory bean. The
            // converter is the same type that POST uses, so GET and POST responses share one field
            // layout.
            Converter keyStoreConverter = getKeystoreConverter();
            keyStoreConverter.convertToIData(keyStore, accessProfileDataCur);
        }
        // Always an array under "keystores", even for a single-name GET, which then has exactly
        // one element.
        IDataUtil.put(pipelineCursor, "keystores", keyStoresIDataArray);
        pipelineCursor.destroy();
    }

    /**
     * Delete a Keystore by passing the Keystore Name
     *
     * @return HTTP status code 204 on success, 400 when no keystore name is given
     */
    @Override
    @Path(value = "/is/keystore/{keyStoreName}", operations = @ApiOperation(httpMethod = "DELETE",
            value = "Deletes keystore matching the specified name in API Gateway.",
            nickname = "deleteKeystore",
            authorizations = {@Authorization(value = "Basic")},
            params = {@Parameter(name = "keyStoreName",
                    value = "Keystore name to identify the corresponding Keystore",
                    example = "DEFAULT_IS_KEYSTORE",
                    required = true,
                    dataType = "string",
                    paramType = "path")
            },
            responses = {@ApiResponse(code = 200,
                    message = "This status code indicates that the specified keystore has been deleted successfully from API Gateway.",
                    responseContainer = "List",
                    addExamples = true,
                    response = KeyStore.class),
                    @ApiResponse(code = 400,
                            message = "This status code indicates invalid request or bad input."),
                    @ApiResponse(code = 401,
                            message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                    @ApiResponse(code = 404,
                            message = "This status code indicates that the requested resource is not found."),
                    @ApiResponse(code = 405,
                            message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                    @ApiResponse(code = 500,
                            message = "This status code indicates an error occurred while deleting the specified keystore from API Gateway.")
            }))
    public int handleDeleteRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The name to delete. It is absent only when null, so an empty value goes to the manager
        // as a name.
        String keystoreName = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
        KeyStoreManager keyStoreManager = (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
        if (keystoreName != null) {
            // Removal is left to the manager. This method does not look the keystore up first, and
            // it neither clears the pipeline nor writes a body on success.
            keyStoreManager.delete(keystoreName);
        } else {
            // Builds message 0005.0061 with an empty-string argument, both for the exception text
            // and for the log entry.
            LocalizedMessage msg = LOG_RES.newMessage("0005.0061", new Object[]{""});
            LOG_RES.logger().error("0005.0061", new Object[]{""});
            // Unlike GET's NotFoundException, a missing name is reported by writing a 400 error
            // body into the pipeline and returning the status, not by throwing.
            responseUtils.populateErrorResponse(400, new Exception(msg.getMessage()), pipeline);
            pipelineCursor.destroy();
            // The returned value is the HTTP status for the caller to send. 400 is paired with the
            // error body written just above.
            return 400;
        }
        pipelineCursor.destroy();
        // 204 means success with no content, matching the empty pipeline left on this path.
        return 204;
    }

    /**
     * Gets the keystore converter from the converter factory bean on each call. POST uses it both
     * to parse input and to write output, and GET uses it once per keystore returned.
     */
    private Converter getKeystoreConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.ADMINISTRATION_KEYSTORE);
    }
}
