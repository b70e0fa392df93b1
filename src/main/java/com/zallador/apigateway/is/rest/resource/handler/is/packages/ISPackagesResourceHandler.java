/*
 * Creates Integration Server packages through POST only, and only when a flag in the cloud
 * configuration allows it. The request pipeline is converted into an ISPackages object, created
 * through the packages manager, and the pipeline is then cleared and refilled with the created
 * package as the response. The converter, service manager and packages manager are looked up from
 * BeanConfigUtil on each request, so no state is kept between calls. GET and PUT do nothing, and
 * DELETE returns 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.is.packages;

import com.zallador.apigateway.api.model.administration.ISPackages;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.ISPackagesManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthorizationException;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class ISPackagesResourceHandler implements IResourceHandler {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPackagesResourceHandler.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();
    /**
     * Property key in the cloudConfig configuration whose value decides whether package upload is
     * allowed.
     */
    private final static String APIGW_CLOUD_LICENSE = "apigw_packages_upload_contract_approved";

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {

        // When the flag is off, the current user's name is logged in a localized message and an
        // AuthorizationException is thrown, so nothing is converted or created.
        if (isPkgInstallationEnabled()) {
            IDataCursor pipelineCursor = pipeline.getCursor();
            Converter packagesConverter = getPackagesConverter();
            String resourceId = null;
            ISPackages pkgInfo;
            ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
            ISPackagesManager isPackageManager = ((ISPackagesManager) BeanConfigUtil.getInstance().getBean("isPackagesManager"));
            try {
                pkgInfo = (ISPackages) (
                        packagesConverter.convertToObject(pipelineCursor));
                isPackageManager.create(pkgInfo);
                // resourceId is set only after create returns, so the unload in the catch blocks
                // runs only when a later step fails (clearing or converting back), and a failed
                // conversion or create leaves nothing to unload.
                resourceId = pkgInfo.getId();
                // The pipeline is cleared before the package is written back, so the response
                // carries only the created package's fields.
                serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
                packagesConverter.convertToIData((Object) pkgInfo, pipelineCursor);

            } catch (IllegalArgumentException exception) {
                if (resourceId != null && !resourceId.isEmpty()) {
                    isPackageManager.getIsPackagesPersistenceHandler().unload(resourceId);
                }
                LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
                responseUtils.populateErrorResponse(400, exception, pipeline);

            } catch (Exception exception) {
                if (resourceId != null && !resourceId.isEmpty()) {
                    isPackageManager.getIsPackagesPersistenceHandler().unload(resourceId);
                }
                LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
                responseUtils.populateErrorResponse(400, exception, pipeline);
            } finally {
                // Runs on success and on every caught failure, so the cursor is always released.
                pipelineCursor.destroy();
            }
        } else {
            LocalizedMessage msg = LOG_RES.newMessage("0300.0006", new Object[] { InvokeState.getCurrentUser().getName() });
            LOG_RES.logger().infoString(msg);
            throw new AuthorizationException(msg.getMessage());
        }

    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        // intentionally left blank
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        // intentionally left blank
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {

        // Nothing is deleted; the call always reports 0.
        return 0;
    }

    private Converter getPackagesConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.ADMINISTRATION_PACKAGES);
    }

    /**
     * It checks whether the package installation feature is enabled in the cloud configuration
     * 
     * @return true or false
     */
    private boolean isPkgInstallationEnabled() {
        ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        Configuration config = configMgr.getConfiguration("cloudConfig");
        // A missing or null value disables upload; a Boolean is returned as is; a String is parsed
        // with Boolean.valueOf, so "TRUE" or "true" enables it and "yes" gives false; any other
        // type also gives false.
        if (config.getProperties().containsKey(APIGW_CLOUD_LICENSE)
                && config.getProperties().get(APIGW_CLOUD_LICENSE) != null) {
            boolean licenseEnabled = false;
            if (config.getProperties().get(APIGW_CLOUD_LICENSE) instanceof String) {
                licenseEnabled = (Boolean.valueOf((String) config.getProperties().get(APIGW_CLOUD_LICENSE)))
                        .booleanValue();
            } else if (config.getProperties().get(APIGW_CLOUD_LICENSE) instanceof Boolean) {
                return (Boolean) config.getProperties().get(APIGW_CLOUD_LICENSE);
            }
            return licenseEnabled;
        } else {
            return false;
        }

    }

}
