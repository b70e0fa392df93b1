package com.zallador.apigateway.acdl.base;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.zallador.apigateway.acdl.base.mapper.PortalObjectMappers;
import com.zallador.apigateway.acdl.rest.mappers.PortalRESTObjectMappers;
import com.zallador.apigateway.api.model.APIDocument;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyEnforcementsWrapper;
import com.zallador.apigateway.api.model.rest.ScopableObject;
import com.zallador.apigateway.core.exporter.ExporterFactory;
import com.zallador.apigateway.core.manager.APIDocumentManager;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyAPIAssociationHandler;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.model.api.Attachment;
import com.zallador.apigateway.model.api.Category;
import com.zallador.apigateway.model.api.Policy;
import com.zallador.apigateway.model.api.Scope;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.service.Service;

import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.common.Strings;

/**
 * Base for the generators that build the portal model of a GatewayAPI:
 * attachments, policies, endpoints, maturity, API groups and scopes.
 */
public abstract class AbstractModelGenerator implements PortalModelGenerator {

    /**
     * The method will generate attachments of the API. These attachments will be swagger, RAML and OpenAPI of a
     * RESTful API, or the zipped source for SOAP and ODATA APIs, plus the documents attached to the API. In case the
     * API is virtualized or native, the attachment corresponding to the virtualized endpoint or the native
     * endpoint(selected by the user) will be exported as attachment to the API.
     *
     * @param api
     * @param endPointsToPublish
     * @return List of attachments
     */
    protected List<Attachment> generateAttachments(final GatewayAPI api, List<String> endPointsToPublish)
    {
        final List<Attachment> attachments = Lists.newArrayList();

        final APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        try
        {
            // Keeps only ASCII letters and digits, so "Pet Store-v2" becomes "PetStorev2". A name
            // with none left gives files such as "_swagger.json".
            final String fileName = api.getApiName().replaceAll("[^a-zA-Z0-9]", "");
            List<URI> endpoints = null;
            //Getting only the first element as usaually only one will come 
            String endpointURL = (endPointsToPublish != null  && endPointsToPublish.size() > 0) ? 
                                   endPointsToPublish.get(0) : null;
            
            // -1 means no endpoint matched yet. It falls back to 0 below, which is also the case
            // when no endpoint was requested or the list is empty.
            int index = -1;
            endpoints = apiManager.getGatewayEndPointUris(api);
            /* Index has to be checked in order to export specific attachment. In case of virtual api's there could be more than one end points and hence 
             * in order to export specific end point's attachment the index has to be determined from the endpoints list returned by apiManager
             */
            if(endpointURL != null && endpoints!=null && endpoints.size() > 0) {
	            for (int i = 0; i < endpoints.size();i++) {		            	
	            	// The match is exact on the URI's string form, with no normalisation; a
	            	// trailing slash or case difference falls back to index 0.
	            	if(endpoints.get(i).toString().equals(endpointURL)) {
	            		index = i;
	            		break;
	            	}
	            	
	            }
            }
            
            //Default to first endpoint internally. This would be the case for SOAP/ODATA
            index = (index == -1 ? 0 : index);
            // Only REST, SOAP and ODATA get a source attachment. Other types get only the API
            // documents.
            switch (api.getType())
            {
                case "REST":
                    final Swagger swagger = ExporterFactory.getSwaggerExporter(apiManager, api).toSwagger(endpoints == null || endpoints.isEmpty() ? null : endpoints.get(index).toString(), "consumer");
                    attachments.add(new Attachment(swagger, fileName.concat("_swagger.json")));
                    // RAML is exported from the requested endpoint list, not from the index used
                    // for Swagger and OpenAPI.
                    String raml = ExporterFactory.getRamlExporter(apiManager, api).toRaml(endPointsToPublish);
                    attachments.add(new Attachment(raml,fileName.concat(".raml")));
                    OpenAPI openAPI = ExporterFactory.getOpenAPIExporter(apiManager, api).toOpenAPI(endpoints == null || endpoints.isEmpty() ? null : Collections.singletonList(endpoints.get(index).toString()));
                    attachments.add(new Attachment(openAPI,fileName.concat("_openapi.json")));
                    break;
                case "SOAP":
                    // SOAP and ODATA both ship the downloaded source as a zip.
                    final byte[] wsdl = apiManager.downloadSource(api,endPointsToPublish);
                    attachments.add(new Attachment(wsdl, fileName.concat(".zip")));
                    break;
                case "ODATA":
                    final byte[] file = apiManager.downloadSource(api,endPointsToPublish);
                    attachments.add(new Attachment(file, fileName.concat(".zip")));
                    break;
                default:
            }
            
            if(api.getApiDocuments()!=null && api.getApiDocuments().size()>0)
            {
                final APIDocumentManager documentManager = (APIDocumentManager) BeanConfigUtil.getInstance().getBean("apiDocumentManager");
                for(String docID : api.getApiDocuments())
                {
                    APIDocument doc = documentManager.get(docID);
                    attachments.add(new Attachment(doc.getFileContent(), doc.getFileName(),doc.getDisplayName()));
                }
            }
            
            
        }catch(Throwable t)
        {
            // Any failure, including Errors, is traced and rethrown, so a partial list is never
            // returned.
            log(t.getMessage());
            throw new RuntimeException(t);
        }
        return attachments;
        
    }
    
    /**
     * The method will fetch the policies enforced on an active API.
     * These policies will be exported as part of the api release.
     *
     * @param api
     *
     * @return List of policies
     */
    protected List<Policy> generatePolicyDoc(final GatewayAPI api)
    {
        List<Policy> policies = new ArrayList<>();
        try
        {
            // Inactive APIs export no policies.
            if(api.getIsActive())
            {
                final PolicyEnforcementsWrapper policyEnforcementsWrapper = PolicyAPIAssociationHandler.getPolicyEnforcementsForAPI(api.getId(), null ,null);
                List<PolicyEnforcements> policyEnforcements = policyEnforcementsWrapper.getPolicyEnforcements();
                policies = getPolicyACDLObjects(policyEnforcements);
            }
        }
        catch(Throwable t)
        {
            // On failure the error is traced and rethrown rather than returning an empty list.
            t.printStackTrace();
            throw new RuntimeException(t);
        }
        return policies;
    }
    
    /**
     *
     * @param policyEnforcements
     *
     * @return List of policies
     */
    private List<Policy> getPolicyACDLObjects(List<PolicyEnforcements> policyEnforcements)
    {
        final List<PolicyAction> policiesToBePublished = Lists.newArrayList();
        policiesToBePublished.addAll(getPoliciesToBePublished(policyEnforcements));
        log("policies to be published : " + policiesToBePublished.size());
            
        return policiesToBePublished.stream()
                .map(PortalRESTObjectMappers.policyActionMapper)
                .collect(Collectors.toList());
    }

    /**
     * Get the list of policies associated to the api that are to be published along with the api
     *
     * @param policyEnforcements
     * @return List of PolicyAction
     */
    private List<PolicyAction> getPoliciesToBePublished(List<PolicyEnforcements> policyEnforcements)
    {
        final List<PolicyAction> policiesToBePublished = Lists.newArrayList();
        final IPolicyManager policyManager = (IPolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        for(PolicyEnforcements enforcements : policyEnforcements)
        {
            final List<Enforcement> enforcementList = enforcements.getEnforcements();
            // Only actions whose template is in supportedPolicyTemplates pass. The same action in
            // several enforcements is kept each time, in enforcement order.
            final List<PolicyAction> policyActions = enforcementList.stream()
                    .map(e -> policyManager.getPolicyAction(e.getEnforcementObjectId()))
                    .filter(pa -> supportedPolicyTemplates.contains(pa.getTemplateKey()))
                    .collect(Collectors.toList());

            policiesToBePublished.addAll(policyActions);

        }
        return policiesToBePublished;
    }

    /**
     * The method will return the list of endpoints available with the API. If the API is active, the proxy
     * endpoints will be returned. Otherwise all the endpoints under nativeEndPoints attribute will be returned.
     *
     * @param api
     * @return List of endpoints
     */
    protected List<String> getEndpoints(GatewayAPI api)
    {
        // Active APIs expose runtime proxy endpoints; inactive ones fall back to the configured
        // native endpoints.
        return api.getIsActive() ? getProxyEndpoints(api) : getNativeEndpoints(api);
    }

    /**
     * Get the proxy endpoints for the api
     *
     * @param api
     * @return List of proxy endpoints
     */
    private List<String> getProxyEndpoints(final GatewayAPI api)
    {
        try
        {
            final APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            final Service service = mgr.getRuntimeServiceProvider().getService(api.getId(), ServiceType.fromString(api.getType()));
            return Arrays.stream(service.getGatewayEndpoints())
                .collect(Collectors.toList());
        }catch(Exception e)
        {
            // On failure an immutable empty list is returned, so callers must not add to the
            // result.
            log("ERR: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Get list of all native endpoints configured while creating API.
     *
     * @param api
     * @return List of native endpoints
     */
    private List<String> getNativeEndpoints(final GatewayAPI api)
    {
        // getNativeEndpoint must be non-null here; an empty list simply gives no endpoints.
        return  api.getNativeEndpoint()
                .stream()
                .map(e -> e.getUri())
                .collect(Collectors.toList());
    }

    /**
     * The PortalAPI entity needs to have maturityState attribute which is of type
     * list of Category. If the maturity state is set for the api, then it will be
     * converted and set to portal object.
     *
     * @param service
     * @param api
     */
    protected void generateMaturity(final com.zallador.apigateway.model.api.Service service, final GatewayAPI api)
    {
        String maturityState = api.getMaturityState();
        // A null or empty state leaves the service's maturity untouched rather than clearing it.
        if (!Strings.isNullOrEmpty(maturityState))
        {
            final Category maturity = PortalRESTObjectMappers.maturityStateMapper.apply(maturityState);
            service.setMaturityState(Lists.newArrayList(maturity));
        }
    }

    /**
     * The PortalAPI entity needs to have apiGroup attribute which is of type List
     * of Category. If the apiGroups are set for the api, then they will be
     * converted and set to portal object.
     *
     * @param service
     * @param api
     */
    protected void generateAPIGroups(final com.zallador.apigateway.model.api.Service service, final GatewayAPI api)
    {
        List<String> apiGroups = api.getApiGroups();
        List<Category> groups = new ArrayList<>();
        // A null or empty group list leaves the service's groups untouched rather than setting an
        // empty list.
        if (apiGroups != null && apiGroups.size() > 0)
        {
            for (String group : apiGroups)
            {
                final Category apiGroup = PortalRESTObjectMappers.apiGroupMapper.apply(group);
                groups.add(apiGroup);
            }
            service.setApiGroups(groups);
        }
    }

    /**
     * The only policy templates exported to the portal; actions of any other template are dropped.
     */
    private static final Set<String> supportedPolicyTemplates = Sets.newHashSet ( "evaluatePolicy" ,
                                                                                  "throttle" ,
                                                                                  "serviceResultCache" );

    /** The logger */
    private static final LogUtils              log            = new LogUtils ( AbstractModelGenerator.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION );
    private static final PGLogger              logger         = log.getLogger ();

    private void log(String txt){
        logger.traceString(this.getClass().getName() + "." + txt);
    }

    /**
     * Collect the policyEnforcements configured at each scope level.
     * Only policy actions of the supported templates are published.
     *
     * @param apiScope
     * @return List of policies
     */
    private List<Policy> getPolicyEnforcements(final ScopableObject apiScope) {
        List<Policy> scopeLevelPolicyACDLObjects = new ArrayList<>();
        PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        // Each policy attached to the scope is loaded, and its enforcements go through the same
        // template filter as API-level policies.
        List<String> scopeLevelPolicies = apiScope.getPolicies();
        for (String policyId : scopeLevelPolicies) {
            com.zallador.apigateway.api.model.policy.Policy policy = policyManager.getPolicy(policyId);
            List<PolicyEnforcements> policyEnforcements = policy.getPolicyEnforcements();
            scopeLevelPolicyACDLObjects.addAll(getPolicyACDLObjects(policyEnforcements));
        }
        return scopeLevelPolicyACDLObjects;
    }

    /**
     * Collect the scopes for each operation by matching the scopes from API.
     * Apply the scope level policies while copying the scope itself.
     *
     * @param scopes
     * @param apiScopes
     * @param operationScopeNames
     */
    protected void collectMatchingScopes(final List<Scope> scopes ,
                                         final List<com.zallador.apigateway.api.model.Scope> apiScopes,
                                         final List<String> operationScopeNames){
        // Scopes are appended in the order of the operation's scope names. Each matching API scope
        // is added once, and mashed-up API scopes are skipped.
        for(String scopeName : operationScopeNames){
            log("Finding scope object for operationScope:"+scopeName);
            for(com.zallador.apigateway.api.model.Scope apiScope : apiScopes){
                // A scope must match by name and must not already be present in scopes.
                if(apiScope.getName().equals(scopeName) && !isAlreadyPresent(scopes,apiScope) && !apiScope.isMashedUpAPI()){
                    log("Found scope object :" + apiScope);
                    Scope acdlScope = PortalObjectMappers.scopeMapper.apply(apiScope);
                    acdlScope.setPolicyList(getPolicyEnforcements(apiScope));
                    log("Constructed ACDL scope object :"+acdlScope);
                    scopes.add(acdlScope);
                }
            }
        }
    }

    /**
     * A scope counts as present when an existing entry's centraSite key, as a string, equals the
     * API scope's OAuth2 scope name, not its plain name.
     */
    private boolean isAlreadyPresent(final List<Scope> scopes, final com.zallador.apigateway.api.model.Scope apiScope){
        return scopes.stream().filter(e-> 
        e.getCentraSiteKey().toString().equals(apiScope.getoAuth2ScopeName())).findFirst().isPresent();
    }

}
