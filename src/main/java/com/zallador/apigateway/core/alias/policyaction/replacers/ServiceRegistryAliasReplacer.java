/*
 * Adds service registry connection details to a gateway policy action whose endpoint URI refers to
 * a service registry alias through a placeholder. replaceTemplate uses the action's template key
 * to decide which parameter holds the endpoint URI and where the result goes.
 * replaceServiceRegistryParams then turns the alias model into one "serviceRegistryParams"
 * parameter tree, resolving the stored password through the "passman" bean along the way. The
 * action's parameter lists are changed in place and nothing is returned. An exception is logged
 * and swallowed, so any block already appended before it stays in place.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The match test throughout is that the first endpoint URI value contains "${" + alias name + "}",
 * so alias "orders" matches "${orders}/items" but not "${ordersV2}/items".
 */
public class ServiceRegistryAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, ServiceRegistryModel> {
    /**
     * Logging resources for the alias management facility; besides the shared logger below, they
     * supply the logger used for the coded password lookup error.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ServiceRegistryAliasReplacer.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
    protected static ILogger logger = LOG_RES.logger();

    /**
     * Each routing kind is handled in its own branch, and some kinds can get more than one
     * registry block, one per matched target or rule.
     */
    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, ServiceRegistryModel serviceRegistryModel) {
        logger.traceString("ServiceRegistryAliasReplacer called");
        try {
                //check for load balancer routing policy
                if("loadBalancerRouting".equals(policyAction.getTemplateKey())){
                    List<PolicyActionParameter> policyActionParametersList = policyAction.getParameters();
                    for(PolicyActionParameter policyActionParameter : policyActionParametersList){
                        if("lbRouteTo".equals(policyActionParameter.getTemplateKey())){
                            // The endpointUri values are read from the target's own children, not
                            // from the action's top level.
                            List<String> endpointURIList = ConvertorHelper.getPolicyParameterValue("endpointUri", policyActionParameter.getParameters());
                            // Only the first endpointUri value is checked; a null or empty list
                            // skips this target.
                            if (!CollectionUtils.eitherNullOrEmpty(endpointURIList) && endpointURIList.get(0).contains("${"+serviceRegistryModel.getName()+"}")){
                                PolicyActionParameter serviceRegistryParameters = replaceServiceRegistryParams(serviceRegistryModel,policyActionParameter,policyAction);
                                // The block goes among the target's children, next to its
                                // endpointUri, not into the top-level list being iterated.
                                policyActionParameter.getParameters().add(serviceRegistryParameters);
                            }
                        }
                    }

                } else if(!"straightThroughRouting".equals(policyAction.getTemplateKey())){

                    // Content and context based routing carry a default "routeTo" parameter plus
                    // rule parameters that each nest their own "routeTo".
                    if("contentBasedRouting".equals(policyAction.getTemplateKey()) || "contextBasedRouting".equals(policyAction.getTemplateKey())){
                        List<PolicyActionParameter> policyActionParametersList = policyAction.getParameters();
                        for(PolicyActionParameter policyActionParameter : policyActionParametersList){
                            if("routeTo".equals(policyActionParameter.getTemplateKey())){
                                List<String> endpointURIList = ConvertorHelper.getPolicyParameterValue("endpointUri", policyActionParameter.getParameters());
                                if (!CollectionUtils.eitherNullOrEmpty(endpointURIList) && endpointURIList.get(0).contains("${"+serviceRegistryModel.getName()+"}")){
                                    PolicyActionParameter serviceRegistryParameters = replaceServiceRegistryParams(serviceRegistryModel,policyActionParameter,policyAction);
                                    policyActionParameter.getParameters().add(serviceRegistryParameters);
                                }
                            }else if("contentRules".equals(policyActionParameter.getTemplateKey()) || "contextRules".equals(policyActionParameter.getTemplateKey())){
                                PolicyActionParameter routeToParameter = ConvertorHelper.getPolicyParameterByID("routeTo", policyActionParameter.getParameters());
                                List<String> endpointURIList = ConvertorHelper.getPolicyParameterValue("endpointUri", routeToParameter.getParameters());
                                if (!CollectionUtils.eitherNullOrEmpty(endpointURIList) && endpointURIList.get(0).contains("${"+serviceRegistryModel.getName()+"}")){
                                    PolicyActionParameter serviceRegistryParameters = replaceServiceRegistryParams(serviceRegistryModel,routeToParameter,policyAction);
                                    policyActionParameter.getParameters().add(serviceRegistryParameters);
                                }
                            }
                        }
                    }else {
                        List<PolicyActionParameter> policyActionParametersList = policyAction.getParameters();
                        PolicyActionParameter serviceRegistryParameters = replaceServiceRegistryParams(serviceRegistryModel,null,policyAction);
                        policyActionParametersList.add(serviceRegistryParameters);

                    }

                } else {
                    // Straight through routing keeps endpointUri among the action's top-level
                    // parameters, so the block is built from and added to that list.
                    List<String> endpointURIList = ConvertorHelper.getPolicyParameterValue("endpointUri", policyAction.getParameters());
                    if (!CollectionUtils.eitherNullOrEmpty(endpointURIList)) {
                        if(endpointURIList.get(0).contains("${"+serviceRegistryModel.getName()+"}")){
                            PolicyActionParameter serviceRegistryParameters = replaceServiceRegistryParams(serviceRegistryModel,null,policyAction);
                            policyAction.getParameters().add(serviceRegistryParameters);
                        }
                    }
                }
          } catch (Exception e) {
             logger.errorStackTrace(e.getMessage(), e);
          }
        logger.debugString(() -> "ServiceRegistryAliasReplacer completed");
    }

    /**
     * Builds the "serviceRegistryParams" parameter. Its children are single-value parameters
     * copied from the alias model, then copies of routing data from the source list, then both
     * timeouts. A model field is only copied when it is non-empty (strings) or non-null (type,
     * headers, discovery info). The source list is the given parameter's children, or the action's
     * top-level parameters when that parameter is null.
     */
    private PolicyActionParameter replaceServiceRegistryParams(ServiceRegistryModel serviceRegistryModel,PolicyActionParameter policyActionParameter, PolicyActionWrapper policyAction) throws Exception{
        List<PolicyActionParameter> policyActionParameterList = new ArrayList<>();
        if(policyActionParameter != null){
            policyActionParameterList = policyActionParameter.getParameters();
        }else{
            policyActionParameterList = policyAction.getParameters();
        }
        List<PolicyActionParameter> serviceRegistryParameterList = new ArrayList<>();
        // For example, a model with only id, name and timeouts set yields aliasId,
        // serviceRegistryAliasName, connectTimeout and readTimeout, plus any routing copies found
        // below.
        if(StringUtils.isNotEmpty(serviceRegistryModel.getId())){
            List<String> aliasIdList = new ArrayList<>();
            aliasIdList.add(serviceRegistryModel.getId());
            PolicyActionParameter aliasIdParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("aliasId", aliasIdList);
            serviceRegistryParameterList.add(aliasIdParameter);
        }
        if(StringUtils.isNotEmpty(serviceRegistryModel.getName())){
            List<String> aliasNameList = new ArrayList<>();
            aliasNameList.add(serviceRegistryModel.getName());
            PolicyActionParameter nameParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("serviceRegistryAliasName", aliasNameList);
            serviceRegistryParameterList.add(nameParameter);
        }
        if(serviceRegistryModel.getServiceRegistryType() != null){
            List<String> serviceRegistryTypeList = new ArrayList<>();
            // The registry type is stored as its toString form.
            serviceRegistryTypeList.add(serviceRegistryModel.getServiceRegistryType().toString());
            PolicyActionParameter serviceRegistryTypeParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("serviceRegistryType", serviceRegistryTypeList);
            serviceRegistryParameterList.add(serviceRegistryTypeParameter);
        }
        if(StringUtils.isNotEmpty(serviceRegistryModel.getEndpointURI())){
            List<String> endpointURILIst = new ArrayList<>();
            endpointURILIst.add(serviceRegistryModel.getEndpointURI());
            PolicyActionParameter endpointURIParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("endpointUri", endpointURILIst);
            serviceRegistryParameterList.add(endpointURIParameter);
        }
        if(StringUtils.isNotEmpty(serviceRegistryModel.getUsername())){
            List<String> userNameList = new ArrayList<>();
            userNameList.add(serviceRegistryModel.getUsername());
            PolicyActionParameter usernameParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("userName", userNameList);
            serviceRegistryParameterList.add(usernameParameter);
        }
        // Secrets are resolved here, before the password is read below. The resolver fetches the
        // "passman" bean for each handle. If retrieval throws, it logs message 0300.0094 with the
        // handle and the error text and returns an empty string, so a failed retrieval does not
        // abort building the block.
        serviceRegistryModel.retrieveSecrets(handle -> {
            IPasswordManager passman = (IPasswordManager) ConfigProvider.getInstance().getBeanProvider().getBean("passman");
            try {
                return passman.retrievePassword(handle);
            } catch (Exception e) {
                LOG_RES.logger().error("0300.0094", new Object[]{handle, e.getMessage()}, e);
                return StringUtils.EMPTY;
            }

        });
        // A null or empty password leaves out the "password" entry.
        if(StringUtils.isNotEmpty(serviceRegistryModel.getPassword())){
            List<String> pwdList = new ArrayList<>();
            pwdList.add(serviceRegistryModel.getPassword());
            PolicyActionParameter passwordParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("password", pwdList);
            serviceRegistryParameterList.add(passwordParameter);
        }
        if(StringUtils.isNotEmpty(serviceRegistryModel.getKeystoreAlias())){
            List<String> keystoreAliasList = new ArrayList<>();
            keystoreAliasList.add(serviceRegistryModel.getKeystoreAlias());
            PolicyActionParameter keystoreAliasParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("keyStoreAlias", keystoreAliasList);
            serviceRegistryParameterList.add(keystoreAliasParameter);
        }
        if(StringUtils.isNotEmpty(serviceRegistryModel.getKeyAlias())){
            List<String> keyAliasList = new ArrayList<>();
            keyAliasList.add(serviceRegistryModel.getKeyAlias());
            PolicyActionParameter keyParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("keyAlias",keyAliasList);
            serviceRegistryParameterList.add(keyParameter);
        }
        if(StringUtils.isNotEmpty(serviceRegistryModel.getTrustStoreAlias())){
            List<String> truststoreAliasList = new ArrayList<>();
            truststoreAliasList.add(serviceRegistryModel.getTrustStoreAlias());
            PolicyActionParameter truststoreAliasParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("truststoreAlias", truststoreAliasList);
            serviceRegistryParameterList.add(truststoreAliasParameter);
        }
        // Each header becomes a child whose template key is the header name, so {"X-Env": "dev"}
        // gives a child "X-Env" with value ["dev"]. An empty map still yields a "customHeaders"
        // parameter with no children.
        if(serviceRegistryModel.getCustomHeaders() != null){
            List<PolicyActionParameter> customHeadersParametersList = new ArrayList<>();
            for(Map.Entry<String, String> entry : serviceRegistryModel.getCustomHeaders().entrySet()){
                formParameterList(customHeadersParametersList, entry);
            }
            PolicyActionParameter customHeaderParameter = new PolicyActionParameter();
            customHeaderParameter.setTemplateKey("customHeaders");
            customHeaderParameter.setParameters(customHeadersParametersList);
            serviceRegistryParameterList.add(customHeaderParameter);
        }
        // "discoveryInfo" is added whenever the model has discovery info, even when neither path
        // nor HTTP method is set; it then has no children.
        if(serviceRegistryModel.getDiscoveryInfo() != null){
            List<PolicyActionParameter> discoveryInfoParametersList = new ArrayList<>();
            PolicyActionParameter discoveryInfoParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("discoveryInfo", new ArrayList<>());
            if(StringUtils.isNotEmpty(serviceRegistryModel.getDiscoveryInfo().getPath())){
                List<String> discoveryPathList = new ArrayList<>();
                discoveryPathList.add(serviceRegistryModel.getDiscoveryInfo().getPath());
                PolicyActionParameter discoveryPathParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("discoveryPath", discoveryPathList);
                discoveryInfoParametersList.add(discoveryPathParameter);
            }
            if(serviceRegistryModel.getDiscoveryInfo().getHttpMethod() != null){
                List<String> httpMethodList = new ArrayList<>();
                // The HTTP method is stored as its toString form.
                httpMethodList.add(serviceRegistryModel.getDiscoveryInfo().getHttpMethod().toString());
                PolicyActionParameter httpMethodParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("httpMethod", httpMethodList);
                discoveryInfoParametersList.add(httpMethodParameter);
            }
            discoveryInfoParameter.setParameters(discoveryInfoParametersList);
            serviceRegistryParameterList.add(discoveryInfoParameter);

        }

        // The endpointUri found at any nesting level of the source list is cloned under
        // "NativeSvcEndpointURI". This keeps the URI with its placeholder, e.g. "${orders}/items",
        // next to the alias's own endpointUri, and renaming the clone leaves the source
        // parameter's key unchanged.
        PolicyActionParameter routingServicePath = ConvertorHelper.getPolicyParameterByIDAtAllLevels("endpointUri",policyActionParameterList);
        if(routingServicePath!= null){
            PolicyActionParameter nativeServiceRoutingPath = routingServicePath.clone();
            nativeServiceRoutingPath.setTemplateKey("NativeSvcEndpointURI");
            serviceRegistryParameterList.add(nativeServiceRoutingPath);
        }
        ConvertorHelper.getPolicyParameterByID("serviceRegistryParameters", policyActionParameterList);
        // Whether there is an existing discovery endpoint path set
        List<PolicyActionParameter> pathParamValues = ConvertorHelper.getAllPolicyParametersByID("discoveryEndpointPathParameter", policyActionParameterList);
        if (pathParamValues != null && ! pathParamValues.isEmpty()) {
            for (PolicyActionParameter pathParam: pathParamValues){
                serviceRegistryParameterList.add(pathParam.clone());
            }
        }
        //capture connect and read timeout values as well
        PolicyActionParameter connectionTimeoutParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("connectTimeout", Collections.singletonList(Integer.toString(serviceRegistryModel.getConnectionTimeout())));
        serviceRegistryParameterList.add(connectionTimeoutParameter);
        PolicyActionParameter readTimeoutParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("readTimeout",Collections.singletonList(Integer.toString(serviceRegistryModel.getReadTimeout())));
        serviceRegistryParameterList.add(readTimeoutParameter);

        // Wrapper the callers append to the parameter list they chose for this routing kind.
        PolicyActionParameter serviceRegistryParameters = new PolicyActionParameter();
        serviceRegistryParameters.setTemplateKey("serviceRegistryParams");
        serviceRegistryParameters.setParameters(serviceRegistryParameterList);
        return serviceRegistryParameters;
    }
    /**
     * Turns one header entry into a single-value parameter keyed by the header name and appends it
     * to the caller's list.
     */
    private void formParameterList(List<PolicyActionParameter> parametersList, Map.Entry<String,String> entry){
        List<String> valueList = new ArrayList<>();
        String key = entry.getKey();
        String value = entry.getValue();
        valueList.add(value);
        PolicyActionParameter parameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey(key,valueList);
        parametersList.add(parameter);
    }
}
