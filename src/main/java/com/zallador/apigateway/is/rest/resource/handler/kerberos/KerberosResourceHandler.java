/*
 * Serves the gateway's Kerberos settings resource. A PUT reads the request pipeline into a
 * settings object through a converter taken from the bean registry and, when a config file name
 * and text are both given, writes that text to disk. It then empties the pipeline, checks that the
 * settings are complete and saves them through the settings manager. A GET loads the saved
 * settings and writes them back into the pipeline through the same converter, while POST and
 * DELETE do nothing. The converter, manager and service manager are looked up by bean name on
 * every call, so the handler keeps no state between requests apart from its static logging
 * resources.
 */
package com.zallador.apigateway.is.rest.resource.handler.kerberos;

import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.apigateway.core.manager.KerberosSettingsManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.KerberosSettingsConvertor;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import io.swagger.annotations.Authorization;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.BadRequestException;

import org.springframework.util.StringUtils;

public class KerberosResourceHandler implements IResourceHandler {

    /**
     * Message resources for the administration logging facility; only the validation failure uses
     * them, to build and log its localized message.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(KerberosResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    /**
     * Left empty on purpose, so a POST to this resource changes nothing.
     */
    @Override
    public void handlePostRequest(IData inputs) throws Exception {
        // Not required
    }

    @Override
    @Path(value = "/is/kerberos",
            operations = {
                    @ApiOperation(
                            httpMethod = "PUT",
                            authorizations = @Authorization(value = "Basic"),
                            nickname = "updateKerberos",
                            value = "Updates the Kerberos settings in API Gateway.",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            value = "The request payload for Kerberos settings in API Gateway.",
                                            name = "body",
                                            required = true,
                                            paramType = "body",
                                            dataType = "com.zallador.apigateway.api.model.administration.KerberosSettings",
                                            addExamples = true
                                    )
                            },
                            responses = {
                                    @ApiResponse(
                                            code = 200,
                                            message = "This status code indicates that the configured Kerberos settings have been successfully persisted in API Gateway."
                                    ),
                                    @ApiResponse(
                                            code = 400,
                                            message = "This status code indicates invalid request or bad input."
                                    ),
                                    @ApiResponse(
                                            code = 401,
                                            message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
                                    ),
                                    @ApiResponse(
                                            code = 404,
                                            message = "This status code indicates that the requested resource is not found."
                                    ),
                                    @ApiResponse(
                                            code = 405,
                                            message = "This status code indicates that the requested HTTP method is not supported for the resource."
                                    ),
                                    @ApiResponse(
                                            code = 500,
                                            message = "This status code indicates an error occurred while persisting the Kerberos settings in API Gateway."
                                    )
                            }
                    )
            }
    )
    public void handlePutRequest(IData inputs) throws Exception {
        // Both collaborators are fetched fresh from the bean registry on each request instead of
        // being held in fields.
        KerberosSettingsManager ksm = getKerberosSettingsManager();
        Converter ksc = getKerberosSettingsConvertor();

        // 1. Construct Config file
        IDataCursor inputsCursor = inputs.getCursor();
        // The converter reads the request fields from the cursor and hands back a generic object,
        // which is cast here because the converter is held through its general interface.
        KerberosSettings kbs = (KerberosSettings) ksc.convertAndValidate(inputsCursor);
        // The file is written only when the name is non-empty (StringUtils.isEmpty treats null and
        // "" alike) and the contents are non-null and non-empty. A request with settings only, or
        // a name without text, skips the write and leaves any file already on disk as it is.
        if (!StringUtils.isEmpty(kbs.getKerberosConfigFileName()) && kbs.getKerberosConfigContents()!=null && !kbs.getKerberosConfigContents().isEmpty()) {
            java.nio.file.Path in = resolveConfigFile(kbs);
            // The text is encoded in the gateway's configured charset. REPLACE_EXISTING lets a
            // later PUT overwrite the same file instead of failing with
            // FileAlreadyExistsException.
            Files.copy(new ByteArrayInputStream(kbs.getKerberosConfigContents().getBytes(Utils.getAPIGatewayCharsetEncoding())), in, StandardCopyOption.REPLACE_EXISTING);
        }
        // Runs only after the settings object has been built, because it empties the pipeline the
        // cursor above was reading from.
        clearPipeline(inputs);

        // Rejects an incomplete combination of realm, KDC and config text with a
        // BadRequestException, so a failing request never reaches the save below.
        validateInput(kbs);
        // 2. save the kerberos settings
        ksm.saveKerberosSettings(kbs);

        inputsCursor.destroy();
    }

    @Override
    @Path(value = "/is/kerberos",
            operations = {
                    @ApiOperation(
                            httpMethod = "GET",
                            authorizations = @Authorization(value = "Basic"),
                            nickname = "getKerberosSetting",
                            value = "Retrieves the configured Kerberos settings from API Gateway.",
                            produces = "application/json",
                            responses = {
                                    @ApiResponse(
                                            code = 200,
                                            message = "This status code indicates that the kerberos setting has been successfully retrieved from API Gateway.",
                                            response = KerberosSettings.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(
                                            code = 400,
                                            message = "This status code indicates invalid request or bad input."
                                    ),
                                    @ApiResponse(
                                            code = 401,
                                            message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
                                    ),
                                    @ApiResponse(
                                            code = 404,
                                            message = "This status code indicates that the requested resource is not found."
                                    ),
                                    @ApiResponse(
                                            code = 405,
                                            message = "This status code indicates that the requested HTTP method is not supported for the resource."
                                    ),
                                    @ApiResponse(
                                            code = 500,
                                            message = "This status code indicates an error occurred while fetching the configured Kerberos settings from API Gateway."
                                    )
                            }
                    )
            }
    )
    public void handleGetRequest(IData inputs) throws Exception {
        // GET takes the same path as PUT in reverse: the manager supplies the stored settings, and
        // the converter writes them into the pipeline through the cursor.
        KerberosSettingsManager ksm = getKerberosSettingsManager();
        KerberosSettingsConvertor ksc = getKerberosSettingsConvertor();
        IDataCursor cursor = inputs.getCursor();

        KerberosSettings ks = ksm.getKerberosSettings();
        ksc.convertToIData(ks, cursor);
        cursor.destroy();
    }

    /**
     * Accepts the file name only as one plain path element: not absolute, not "." or "..", and
     * without separators. For example, "krb5.conf" passes, while "../krb5.conf" has two elements
     * and is rejected. The full location must then end with that same element after normalization.
     * "/opt/cfg/krb5.conf" passes, but "/opt/cfg/other.conf" does not. Path.endsWith compares
     * whole elements, so "xkrb5.conf" does not match "krb5.conf". The location is returned as
     * given, not in its normalized form.
     */
    private java.nio.file.Path resolveConfigFile(KerberosSettings kbs) {
        java.nio.file.Path name = Paths.get(kbs.getKerberosConfigFileName());
        String plainName = name.toString();
        if (name.isAbsolute() || name.getNameCount() != 1 || plainName.equals("..") || plainName.equals(".")) {
            throw new BadRequestException("Invalid Kerberos config file name.");
        }
        java.nio.file.Path in = Paths.get(kbs.getKerberosConfigFileFullLoc());
        if (!in.normalize().endsWith(name)) {
            throw new BadRequestException("Invalid Kerberos config file name.");
        }
        return in;
    }

    /**
     * Accepts three shapes. The first has a realm and a KDC that are both non-blank after
     * trimming. The second has non-empty config text, whatever the realm and KDC hold. The third
     * has all three fields null or empty, which clears the settings. Anything else is a 400. For
     * example, realm "R1" with no KDC and no text fails the first two checks and the third. A
     * realm of "  " fails too: trimming makes it blank for the first check, but the third check
     * does not trim, so it counts as non-empty there.
     */
    private void validateInput(KerberosSettings kbs) {
        boolean isValid = false;
        if(kbs.getKerberosRealm() !=null && !kbs.getKerberosRealm().trim().isEmpty() &&
                kbs.getKerberosKDC() !=null && !kbs.getKerberosKDC().trim().isEmpty()){
            isValid = true;
        }
        if(kbs.getKerberosConfigContents()!=null && !kbs.getKerberosConfigContents().isEmpty()){
            isValid = true;
        }
        if((kbs.getKerberosRealm() ==null || kbs.getKerberosRealm().isEmpty()) &&
                (kbs.getKerberosKDC() ==null || kbs.getKerberosKDC().isEmpty()) &&
                (kbs.getKerberosConfigContents() ==null || kbs.getKerberosConfigContents().isEmpty())){
            isValid = true;
        }

        if(!isValid){
            // The same message key is used both to build the localized text for the exception and
            // to log at info level.
            LocalizedMessage msg = LOG_RES.newMessage("0005.0073");
            LOG_RES.logger().info("0005.0073");
            throw new BadRequestException(msg.getMessage());
        }
    }

    /**
     * Looks up the converter registered for the administration Kerberos resource type. The cast
     * fails with a ClassCastException if a different converter type is registered under that type.
     */
    private KerberosSettingsConvertor getKerberosSettingsConvertor() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean(
                "converterFactory");
        return (KerberosSettingsConvertor) convFactory.getConverter(ResourceType.ADMINISTRATION_KERBEROS);
    }

    /**
     * DELETE is a no-op that always returns 0, so the settings can only be emptied through a PUT
     * with all fields empty.
     */
    @Override
    public int handleDeleteRequest(IData inputs) throws Exception {
        return 0;
    }

    /**
     * Runs the standard pub.flow:clearPipeline service on the request pipeline through the service
     * manager bean, removing every entry the request put there.
     */
    private void clearPipeline(IData inputs) throws Exception {
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        serviceManager.doInvoke("pub.flow", "clearPipeline", inputs);
    }

    /**
     * Uses the lowercase bean name "kerberossettingsmanager" and casts the result to the manager
     * type.
     */
    private KerberosSettingsManager getKerberosSettingsManager() {
        return (KerberosSettingsManager) BeanConfigUtil.getInstance().getBean("kerberossettingsmanager");
    }

}
