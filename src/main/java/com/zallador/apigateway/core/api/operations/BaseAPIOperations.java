/*
 * Holds the protocol-independent steps behind the API lifecycle operations, each as a static
 * nested executor that is built around one stored API and run with an ImporterContext. Create and
 * update parse the incoming definition with the importer chosen by the context's type and validate
 * it. Update then carries server-managed fields over from the stored API. The other executors only
 * check the stored API's active and mock state. All executors except the creator record their
 * outcome as a new APIResponse on the context and may return an API even when refused, so callers
 * must read the response status. Beans are fetched from BeanConfigUtil on each call rather than
 * kept in fields.
 */
package com.zallador.apigateway.core.api.operations;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.importer.Importer;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.impl.ImporterFactory;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.core.utils.CentraSiteUtils;
import com.zallador.apigateway.core.validators.APIValidator;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible to provide APIs for further API Operations (CRUD) using API definition
 *
 */
public class BaseAPIOperations {

    /**
     * log is passed to CommonUtils, the context and the validators for error reporting, while
     * logger is used for lazily built trace and debug strings.
     */
    private static final LogUtils log = new LogUtils(BaseAPIOperations.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    private static final PGLogger logger = log.getLogger();


    /**
     * Creator Object to create new API
     *
     */
    public static class BaseAPICreator<S extends BaseGatewayAPI> implements OperationExecutor<S> {

        @Override
        public S execute(ImporterContext context) throws Exception {
            // The type is resolved and stored on the context first, because the importer lookup
            // just below is keyed by context.getType().
            context.validateAndSetType(log);
            ImporterFactory importerFactory = (ImporterFactory) BeanConfigUtil.getInstance().getBean("importerFactory");
            Importer importer = importerFactory.getImporter(context.getType());
            // The cast to S is unchecked, so an importer that yields a different subclass is not
            // caught here but only where the caller uses the result as its concrete type.
            S api = (S) importer.parse(context);
            APIValidator.checkAPINameVersion(api.getApiName(), api.getApiVersion());
            // An id carried by the imported definition is kept, and only a missing id is replaced
            // by a newly generated one.
            if(api.getId() == null) {
                String apiId = PGUuidStringGenerator.generate();
                api.setId(apiId);
            }

            // The creation date is stamped with the current formatted date, overriding any value
            // the definition carried.
            api.setCreationDate(CommonUtils.getFormattedDate());

            APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            // The duplicate-name check is skipped for versioning, for a null operation, or when
            // the context permits the same name.
            if(isPerformNameCheck(context)) {
                final Collection<BaseGatewayAPI> apis = getAPIByName(api, mgr);
                APIValidator.isAPIExists(api.getApiName(), apis);
            }
            // The creator never sets a response on the context and returns the parsed API, so any
            // refusal on this path has to arrive as an exception.
            logger.traceString(() -> "createApi(): api " + api.getId());
            return api;
        }

    }


    /**
     * Get the APIs with provided name
     */
    private static Collection<BaseGatewayAPI> getAPIByName(BaseGatewayAPI api, APIManager mgr) {
        // Builds an equality query on apiName using the lowercased name. Only apiName, id, type
        // and apiVersion are included, so the APIs it returns hold just those fields.
        final GatewayQuery.KeyValueQuery.KeyValueQueryBuilder keyValueQueryBuilder =
                new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery());
        final GatewayQuery.RootQuery<GatewayAPI> apiRootQuery =
                new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(
                        keyValueQueryBuilder.withValue(api.getApiName().toLowerCase())
                                .withKey("apiName")
                                .build())
                        .includeField("apiName")
                        .includeField("id")
                        .includeField("type")
                        .includeField("apiVersion")
                        .build();
        return mgr.getAPIByQuery(apiRootQuery);
    }

    /**
     * Check API name exists or not verification required
     *
     * @param context
     * @return boolean flag for verification
     */
    private static boolean isPerformNameCheck(ImporterContext context) {
        // Returns true only when an operation is set, that operation is not "versioning", and the
        // context forbids same-name APIs. For example, operation "versioning" returns false, and a
        // null operation also returns false without further checks.
        return (context.getOperation() != null) &&
                !"versioning".equals(context.getOperation()) &&
                !context.isPermitSameName();
    }

    /**
     * Updator Object to update existing API
     *
     */
    public static class BaseAPIUpdator<S extends BaseGatewayAPI> implements OperationExecutor<GatewayAPI> {

        /**
         * The stored version of the API being replaced; a null value makes execute answer
         * not-found.
         */
        protected S oldApi;

        public BaseAPIUpdator(S api) {
            this.oldApi = api;
        }

        @Override
        public S execute(ImporterContext context) throws Exception {
            // currentApi stays null on the not-found path and on the active-API refusal, and that
            // null is what execute returns.
            APIResponse response = new APIResponse();
            S currentApi = null;
            if (oldApi == null) {
                CommonUtils.setAPINotFoundResponse(context.getApiId(), response, log);
            } else if (oldApi.getIsActive() && !context.isHotDeployActive()) {
                CommonUtils.setAPIErrorResponse(context.getApiId(), new Object[] {MethodType.PUT, context
                        .getApiName() }, "0001.0008", APIResponse.ResponseStatus.ERROR,
                        response, log);
            } else {
                // Type resolution and importer lookup work as in the creator; the parsed
                // definition becomes currentApi.
                context.validateAndSetType(log);
                ImporterFactory importerFactory = (ImporterFactory) BeanConfigUtil
                        .getInstance().getBean("importerFactory");
                Importer importer = importerFactory.getImporter(context.getType());
                currentApi = (S) importer.parse(context);
                // Validation runs on the newly parsed API before any field of oldApi is copied
                // onto it.
                APIValidator.checkAPINameVersion(currentApi.getApiName(), currentApi.getApiVersion());
                APIValidator.validateMockESBService(currentApi.getMockService());
                APIValidator.validateAPINameOrVersionChanged(oldApi, currentApi);

                // An active API reaches this point only when hot deploy is on, and it still needs
                // the deployment flag or an inline update. Otherwise logAndThrowException is
                // called and the merge below is skipped.
                if(oldApi.getIsActive() && !context.isCentraSiteDeployment() && !context.isAPIUpdateInline())
                    log.logAndThrowException("0001.0009",
                            new Object[]{ "update API", "API metadata may not be updated while API is active. apiName " +
                                    oldApi.getApiName() }, "info", "badRequest");

                // For an update without the deployment flag of an API that passes the provider
                // check below, the stored definition is the base and the parsed definition is only
                // folded into it. Groups, description, native endpoint, maturity state and icon
                // also stay as stored.
                if (!context.isCentraSiteDeployment() && isCentraSiteProviderApi()) {
                    API apiDef = currentApi.getApiDefinition();
                    currentApi.setApiDefinition(oldApi.getApiDefinition());
                    currentApi.updateAPIDefinitionForCentraSiteAPIs(apiDef);
                    currentApi.setApiGroups(oldApi.getApiGroups());
                    currentApi.setApiDescription(oldApi.getApiDescription());
                    currentApi.setNativeEndpoint(oldApi.getNativeEndpoint());
                    currentApi.setMaturityState(oldApi.getMaturityState());
                    currentApi.setApiIcon(oldApi.getApiIcon());
                }
                // These server-managed fields come from the stored API whatever the import says:
                // creation date, system version, version links, owner and identifiers. Only
                // lastModified gets a new value.
                currentApi.setLastModified(CommonUtils.getFormattedDate());
                currentApi.setCreationDate(oldApi.getCreationDate());
                currentApi.setSystemVersion(oldApi.getSystemVersion());
                currentApi.setPrevVersion(oldApi.getPrevVersion());
                currentApi.setNextVersion(oldApi.getNextVersion());
                currentApi.setOwner(oldApi.getOwner());
                currentApi.setK8sIdentifiers(oldApi.getK8sIdentifiers());
                // Deployment updates take the endpoint prefix from the context and merge gateway
                // endpoints, while every other update keeps the stored prefix.
                if (context.isCentraSiteDeployment()) {
                    currentApi.setApiEndpointPrefix(context.getEndpointPrefix());
                    currentApi.setGatewayEndpoints(getMergedGatewayEndpoints(oldApi, currentApi));
                } else {
                    currentApi.setApiEndpointPrefix(oldApi.getApiEndpointPrefix());
                }
                currentApi.setProvider(oldApi.getProvider());
                List<String> enforcedBy = context.getEnforcedBy();
                // A null enforcedBy keeps the stored policies, while a non-null list, even an
                // empty one, replaces them.
                currentApi.setPolicies(enforcedBy == null ? oldApi.getPolicies() : enforcedBy);

                // Exactly one retention mode applies, checked in this order. Inline updates keep
                // the stored referenced files and root file name. Deployment updates retain
                // operation info and scopes unless runtime configuration is to be overwritten. All
                // other updates retain metadata per the overwrite-tags setting and keep a stored
                // mock service that is enabled, along with its default mocked responses.
                if (context.isAPIUpdateInline()) {
                    currentApi.setReferencedFiles(oldApi.getReferencedFiles());
                    currentApi.setRootFileName(oldApi.getRootFileName());
                } else if (context.isCentraSiteDeployment()) {
                    if (!context.isOverwriteRuntimeConfiguration()) {
                        currentApi.getApiDefinition().retainOperationsInfo(currentApi, oldApi, false);
                        currentApi.setScopes(oldApi.getScopes()); // Scopes must be retained.
                    }
                } else {
                    currentApi.retainMetadata(oldApi, context.getOverwriteTags());
                    MockService oldAPIMockService = oldApi.getMockService();
                    if (oldAPIMockService != null && oldAPIMockService.getEnableMock()) {
                        currentApi.setMockService(oldApi.getMockService());
                        currentApi.retainDefaultMockedResponses(oldApi);
                    }
                }
                // The version list is loaded at most once, because a rename loads it and a version
                // change reuses it. For example, if both name and version change, one
                // getAllVersion call feeds both validators.
                List<GatewayAPI> versionAPIs = null;
                if (!currentApi.getApiName().equals(oldApi.getApiName())) {
                    APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
                    final Collection<BaseGatewayAPI> allApis = getAPIByName(currentApi, mgr);
                    versionAPIs = oldApi.getAllVersion(false);
                    APIValidator.isAPIExistsIgnoreVersions(currentApi.getApiName(), versionAPIs, allApis);
                }
                if (!currentApi.getApiVersion().equals(oldApi.getApiVersion())) {
                    if (versionAPIs == null) {
                        versionAPIs = oldApi.getAllVersion(false);
                    }
                    APIValidator.isVersionExists(currentApi.getApiVersion(), versionAPIs);
                }
                logger.traceString(() -> "updateApi(): api " + oldApi.getId());
                // The success response is keyed by the stored id rather than by any id in the
                // parsed definition.
                CommonUtils.setAPIResponse(oldApi.getId(), response, currentApi, false);
            }
            context.setResponse(response);
            return currentApi;
        }

        /**
         * Function to merge the gateway endpoints of the old and the current API; current entries win.
         *
         */
        private Map<String, String> getMergedGatewayEndpoints(S oldApi, S currentApi) {
            // Old entries are added first and current entries second, so on a shared key the
            // current value wins. For example, old {a=1, b=2} and current {b=3} give {a=1, b=3}. A
            // null map is skipped, and the result is always a new HashMap, never null.
            Map<String, String> mergedGatewayEndpoints =  new HashMap<>();

            if(oldApi.getGatewayEndpoints() != null){
                mergedGatewayEndpoints.putAll(oldApi.getGatewayEndpoints());
            }

            if(currentApi.getGatewayEndpoints() != null){
                mergedGatewayEndpoints.putAll(currentApi.getGatewayEndpoints());
            }

            return mergedGatewayEndpoints;
        }

        private boolean isCentraSiteProviderApi(){
            // Returns true only when the stored provider equals this literal and a non-empty URL
            // is configured. A null provider returns false without the URL lookup.
            if ("CentraSite".equals(oldApi.getProvider())) {
                String csUrl = CentraSiteUtils.getCentraSiteURL();
                if (csUrl != null && !csUrl.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Deletor Object to delete API
     *
     */
    public static class BaseAPIDeletor<S extends GatewayAPI> implements OperationExecutor<GatewayAPI> {
        private S oldApi;
        public BaseAPIDeletor(S api) {
            this.oldApi = api;
        }

        @Override
        public S execute(ImporterContext context) throws Exception {
            APIResponse response = new APIResponse();
            // A missing API answers not-found and an active API is refused; neither outcome
            // removes anything.
            if (oldApi == null) {
                CommonUtils.setAPINotFoundResponse(context.getApiId(), response, log);
            } else if (oldApi.getIsActive()) {
                CommonUtils.setAPIErrorResponse(context.getApiId(), new Object[] {MethodType.DELETE, oldApi.getApiName() },
                        "0001.0008", APIResponse.ResponseStatus.ERROR, response, log);
            } else {
                // Beyond those refusals, a non-empty entry for this id in the registered-APIs
                // reverse index blocks deletion with BAD_REQUEST unless forceDelete is set, and a
                // missing or empty entry lets it through.
                logger.traceString(() -> "deleteApi(): forceDelete : " + context.isForceDelete());
                // Note: Get the reverse index map from the RegisteredApis
                if (CollectionUtils.neitherNullNorEmpty(
                        ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.registeredApis)
                                .get(context.getApiId())) && !context.isForceDelete()) {
                    CommonUtils.setAPIErrorResponse(context.getApiId(), new Object[] {oldApi.getApiName() },
                            "0001.0070", APIResponse.ResponseStatus.BAD_REQUEST, response, log);
                } else {
                    // The success response carries a null API. Nothing is removed here, and oldApi
                    // is returned on every path, so the caller must check the status before acting
                    // on it.
                    CommonUtils.setAPIResponse(oldApi.getId(), response, null);
                }
            }
            context.setResponse(response);
            return oldApi;
        }
    }

    /**
     * Activator Object to activate API
     *
     */
    public static class BaseAPIActivator<S extends BaseGatewayAPI> implements OperationExecutor<BaseGatewayAPI> {

        protected S api;

        public BaseAPIActivator(S api) {
            this.api = api;
        }

        @Override
        public S execute(ImporterContext context) throws Exception {
            APIResponse response = new APIResponse();
            if (api == null) {
                CommonUtils.setAPINotFoundResponse(context.getApiId(), response, log);
            } else if (api.getIsActive() && !context.isHotDeployActive()) {
                CommonUtils.setAPIErrorResponse(context.getApiId(), new Object[] { "ACTIVATE", api.getId() },
                        "0001.0008", APIResponse.ResponseStatus.ERROR, response, log);
            } else {
                // checkIfOperationExists runs before SUCCESS is set, so if it throws, this
                // executor leaves the context response unset.
                api.checkIfOperationExists();
                response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
            }
            context.setResponse(response);
            return api;
        }
    }

    /**
     * Deactivator Object to deactivate API
     */
    public static class BaseAPIDeactivator<S extends BaseGatewayAPI> implements OperationExecutor<BaseGatewayAPI> {

        protected S api;

        public BaseAPIDeactivator(S api) {
            this.api = api;
        }

        @Override
        public S execute(ImporterContext context) throws Exception {
            logger.traceString(() -> "undeploy(): api " + context.getApiId());
            APIResponse response = new APIResponse();
            if (api == null) {
                CommonUtils.setAPINotFoundResponse(context.getApiId(), response, log);
            } else if (!api.getIsActive() && !context.isHotDeployActive()) {
                CommonUtils.setAPIErrorResponse(context.getApiId(), new Object[] { "DEACTIVATE", api.getId(), "inactive" },
                        "0001.0010", APIResponse.ResponseStatus.ERROR, response, log);
            } else {
                response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
            }
            context.setResponse(response);
            return api;
        }
    }

    /**
     * Mock enabler Object to enable mocking of API
     */
    public static class BaseAPIMockEnabler<S extends BaseGatewayAPI> implements OperationExecutor<BaseGatewayAPI> {

        protected S api;

        public BaseAPIMockEnabler(S api) {
            this.api = api;
        }

        @Override
        public S execute(ImporterContext context) throws Exception {
            logger.debugString(() -> "Mocking API " + context.getApiId());
            APIResponse response = new APIResponse();
            if (api == null) {
                CommonUtils.setAPINotFoundResponse(context.getApiId(), response, log);
            } else if (api.getIsActive()) {
                CommonUtils.setAPIErrorResponse(context.getApiId(),
                        new Object[] { "ENABLE MOCKING", api.getId(), "active" }, "0001.0010",
                        APIResponse.ResponseStatus.BAD_REQUEST, response, log);
            } else {
                MockService existingMockService = api.getMockService();
                if (existingMockService != null && existingMockService.getEnableMock()) {
                    CommonUtils.setAPIErrorResponse(context.getApiId(),
                            new Object[] { "ENABLE MOCKING", api.getId(), "mock" }, "0001.0010",
                            APIResponse.ResponseStatus.BAD_REQUEST, response, log);
                } else {
                    // An existing but disabled MockService is reused with its other settings
                    // intact, and a new instance is created only when none exists.
                    MockService mockService = existingMockService;

                    if(mockService == null){
                        mockService = new MockService();
                    }

                    mockService.setEnableMock(true);
                    api.setMockService(mockService);
                    response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
                    logger.debugString("Enabling the mocking by setting the 'enableMock' value as true");
                }
            }
            context.setResponse(response);
            return api;
        }
    }

    /**
     * Mock disabler Object to disable mocking of API
     */
    public static class BaseAPIMockDisabler<S extends BaseGatewayAPI> implements OperationExecutor<BaseGatewayAPI> {

        protected S api;

        public BaseAPIMockDisabler(S api) {
            this.api = api;
        }

        @Override
        public S execute(ImporterContext context) throws Exception {
            logger.traceString(() -> "Unmocking API " + context.getApiId());
            APIResponse response = new APIResponse();
            if (api == null) {
                CommonUtils.setAPINotFoundResponse(context.getApiId(), response, log);
            } else if (api.getIsActive() && !context.isAPIFirstImplementation()) {
                CommonUtils.setAPIErrorResponse(context.getApiId(),
                        new Object[] { "DISABLE MOCKING", api.getId(), "active" }, "0001.0010",
                        APIResponse.ResponseStatus.BAD_REQUEST, response, log);
            } else if (api.getMockService() != null && api.getMockService().getEnableMock()) {
                    // Mocking is turned off on the existing MockService in place. An API with no
                    // mock service, or with mocking already off, falls to the final refusal.
                    MockService mockService = api.getMockService();
                    mockService.setEnableMock(false);
                    api.setMockService(mockService);
                    response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
                    logger.debugString("Enabling the mocking by setting the 'enableMock' value as false");
            } else {
                CommonUtils.setAPIErrorResponse(context.getApiId(),
                        new Object[] { "DISABLE MOCKING", api.getId(), "unmock" }, "0001.0010",
                        APIResponse.ResponseStatus.BAD_REQUEST, response, log);
            }
            context.setResponse(response);
            return api;
        }
    }
}
