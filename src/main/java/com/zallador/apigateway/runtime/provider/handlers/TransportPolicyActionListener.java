/*
 * Re-applies exposed transports to the runtime services of a list of APIs whenever a policy action
 * is engaged or disengaged; the other listener callbacks are empty. For each API it finds the
 * running service by id and type, computes the transports from the API and sets them on the
 * service. For SOAP services it also copies the API's referenced files into a temp folder, pushes
 * the transports to the underlying Axis2 service and the SOAP service factory, and then deletes
 * the folder. Failures are collected per API and raised together as one exception after the loop.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.runtime.provider.service.IServiceFactoryProvider;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceFactory;
import com.zallador.apigateway.runtime.provider.service.manager.ServiceFactory;
import com.zallador.apigateway.runtime.provider.service.soap.PGService;
import com.zallador.apigateway.runtime.provider.service.soap.PGServiceFactory;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.description.AxisService;

/**
 *
 * Policy action listener that re-applies the exposed transports of APIs on engage and disengage
 *
 */
public class TransportPolicyActionListener implements IPolicyActionListeners {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(TransportPolicyActionListener.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    public void disEngagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {

     // Disengage does the same work as engage, since transports are recomputed from the API itself
     // and the policy action is not consulted.
     engageTransportsForAPI(apis);
    }

    public void engagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {

        engageTransportsForAPI(apis);
    }

    /**
     * copy the referenced api resource file to tempfolder
     *
     * @param api
     * @param logger
     * @throws Exception throws if copy occurs error in given location
     */
    public static void createReferenceFolder(GatewayAPI api, PGLogger logger) throws Exception {

        SOAPAPI apiDef = (SOAPAPI) api.getApiDefinition();
        String rootFolder = apiDef.getRootFileFolder();
        String destLocation = FileUtil.createTempFolder();
        // Example: with a temp folder /tmp/x and root folder wsdl, files are copied into /tmp/x
        // but the base WSDL URI becomes /tmp/x/wsdl; with no root folder it is /tmp/x.
        String newDestLocation = (rootFolder == null ? destLocation : destLocation + File.separator + rootFolder);
        try {
            CommonUtils.createReferencedFolders(destLocation, api.getReferencedFiles(), null, logger);
        } catch (Exception e) {
            // The temp folder is removed before rethrowing, so a failed copy leaves no folder
            // behind, and the base WSDL URI stays unchanged.
            FileUtil.cleanUpTempFolder(destLocation, logger);
            throw e;
        }
        apiDef.setBaseWsdlUri(newDestLocation);
    }

    private void engageTransportsForAPI(List<GatewayAPI> apis) {

        if (CollectionUtils.eitherNullOrEmpty(apis)) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (GatewayAPI api : apis) {
            ServiceType apiType = ServiceType.fromString(api.getApiDefinition().getType());
            // APIs without a running service are skipped without error.
            Service service = getAPIManager().getRuntimeServiceProvider().getService(api.getId(), apiType);
            if (service != null) {
                try {
                    ArrayList<String> transports = AbstractServiceFactory.getTransports(api, logger);
                    service.setExposedTransports(transports);
                    if (apiType == ServiceType.SOAP) {
                        // This runs before the inner try, so if copying fails no cleanup runs
                        // here; createReferenceFolder has already removed its own folder.
                        createReferenceFolder(api, logger);
                        try {
                            PGService pgService = (PGService) service;
                            AxisService axisService = pgService.getAxisService();
                            axisService.setExposedTransports(transports);
                            IServiceFactoryProvider factoryProvider = (IServiceFactoryProvider) ConfigProvider.getInstance().getBeanProvider().getBean("serviceFactoryProvider");
                            ServiceFactory serviceFactory = factoryProvider.getServiceFactory(ServiceType.SOAP.toString().toLowerCase());
                            // Only a PGServiceFactory receives the transport update; any other
                            // factory type is skipped silently.
                            if (serviceFactory instanceof PGServiceFactory) {
                                PGServiceFactory pgServiceFactory = (PGServiceFactory) serviceFactory;
                                pgServiceFactory.updateTransportDetails(api, pgService);
                            }
                        } finally {
                            // Reads the URI set by createReferenceFolder; for example,
                            // /tmp/x/wsdl/ is trimmed to /tmp/x/wsdl before the location is
                            // resolved and cleaned up.
                            String fileLocation = ((SOAPAPI) api.getApiDefinition()).getBaseWsdlUri();
                            if (fileLocation != null) {
                                if (fileLocation.endsWith(File.separator)) {
                                    fileLocation = fileLocation.substring(0, fileLocation.length() - 1);
                                }
                                FileUtil.cleanUpTempFolder(FileUtil.getFileLocation(fileLocation), logger);
                            }

                        }

                    }
                } catch (Exception ex) {
                    // Catching the exception for each API lets the remaining APIs still be
                    // processed; each failure adds one line with the API's name, version and
                    // message.
                    logger.error("0002.9999", ex);
                    String msg = "API - %s [ %s ] - %s. %n";
                    message.append(String.format(msg, api.getApiName(), api.getApiVersion(),
                            ex.getMessage()));
                }
            }
        }

        // Thrown only after all APIs have been tried, so one failing API does not stop the others
        // from being updated.
        if (message.length() > 0) {
            throw new PGException(TransportPolicyActionListener.class, message.toString());
        }
    }

    @Override
    public void onCreate(PolicyAction obj) {

    }

    @Override
    public void onDelete(PolicyAction obj) {

    }

    @Override
    public void onUpdate(PolicyAction newObj, PolicyAction oldObj) {

    }

    @Override
    public void onLoad(PolicyAction obj) {

    }

    private static IAPIManager getAPIManager() {

        return (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
    }
}
