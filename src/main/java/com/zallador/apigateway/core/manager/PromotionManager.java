/*
 * Manages promotions, which copy chosen gateway assets from this instance to one or more
 * destination stages and store a record of the outcome. createPromotion validates the request,
 * then for each destination stage it rewrites alias ids, builds a SearchContext, exports the
 * matching assets as an in-memory ACDL zip and POSTs it to that stage's archive import endpoint.
 * Per-stage results are gathered into a new Promotion that is persisted, announced through a
 * create notification and written to the audit log. The injected stageManager, searchManager and
 * searchFactory are shared by every call. Other methods read, list and delete stored promotions
 * and collect the soft dependencies of a set of assets.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.stage.PrintArchiveResults;
import com.zallador.apigateway.api.model.stage.Promotion;
import com.zallador.apigateway.api.model.stage.Stage;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.core.acdl.ACDLGenerator;
import com.zallador.apigateway.core.acdl.ExportContext;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfig;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.response.EndpointResponse;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang3.StringUtils;
import org.apache.synapse.endpoints.EndpointDefinition;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The persistence handler, sendCreateNotification, sendDeleteNotification and
 * getManagerBasedOnType used below are not defined in this class, so they come from BaseManager
 * typed to Promotion.
 */
public class PromotionManager extends BaseManager<Promotion> {

    // Logger related
    private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
    /**
     * LOG_RES is also used by logError to turn message keys into localized text, so both belong to
     * the STAGE_MANAGEMENT logging facility.
     */
    private static final ILogger logger = LOG_RES.logger();

    public PromotionManager() {
        // Registers the notifier type and the entity type with BaseManager, which decide where
        // notifications and stored entities go.
        super(NotifierType.PROMOTION_MANAGER, GatewayEntityType.PROMOTION);
    }

    @Autowired
    private SearchManager searchManager;

    @Autowired
    SearchFactory searchFactory;

    @Autowired
    StageManager stageManager;

    /**
     * Name under which this manager is looked up as a bean.
     */
    public static final String BEAN_NAME = "promotionManager";

    /**
     * Returns null straight away for a null id without touching persistence, and also returns null
     * when no stored promotion has that id.
     */
    public Promotion getPromotion(String promotionId) {

        if (promotionId == null) {
            return null;
        }
        // The trace flag is read once so both trace messages see the same setting.
        boolean isTraceEnabled = logger.isTraceEnabled();
        if (isTraceEnabled) {
            logger.traceString("read promotion - " + promotionId);
        }
        Promotion promotion = getPersistenceHandler().getEntity(promotionId);
        if (promotion == null && isTraceEnabled) {
            logger.traceString("could not able to locate the promotion - " + promotionId);
        }
        return promotion;
    }

    /**
     * Turns a map of asset type to id list into one OR search. Each key is resolved to a search
     * type; all ids of types that share an id field are joined with "|" into a single SearchField
     * for that field. For example {"a": ["x","y"], "b": ["z"]}, where both types use the field
     * "id", gives the types [a, b] and one field id = "x|y|z".
     */
    public SearchContext formSearchContext(Map<String, List<String>> promotedAssets) throws BadRequestException {

        SearchContext context = new SearchContext();

        List<SearchFactory.TYPES> typeList = new ArrayList<>();  // populate this list within loop
        ArrayList<SearchField> searchFields = new ArrayList<>();
        SearchFactory.TYPES types1;

        for (Map.Entry<String, List<String>> eachEntry : promotedAssets.entrySet()) {
            String key = eachEntry.getKey();
            types1 = SearchFactory.TYPES.getType(key);

            // check if type is interface
            if (types1 == null) {

                // if not interface then check it is valid search by type
                if (!searchFactory.isValidType(key)) {
                    // Keys that are neither a known type nor a valid search-by type are skipped
                    // silently, so they add no type and no field.
                    continue;
                }

                // For a valid search-by type, the enum constant is the key in upper case.
                types1 = SearchFactory.TYPES.valueOf(key.toUpperCase());
            }


            // add type to search types list
            typeList.add(types1);

            // use the "id-like" field of the type for the search
            String idFieldName = types1.getIdFieldName();

            // Looks for a field already made for the same id field name so that types sharing it
            // add to one field instead of creating a second one.
            final SearchField searchField = searchFields.stream().filter(tempSearchField -> idFieldName.equals(tempSearchField.getFieldKey())).findFirst().orElse(null);

            // A type whose id list is null or empty is still added to the type list above but adds
            // no search value.
            if (eachEntry.getValue() != null && !eachEntry.getValue().isEmpty()) {
                // The ids ["x","y"] become the keyword "x|y".
                String keyword = String.join("|", eachEntry.getValue());

                SearchField newSearchField;
                if (searchField == null) {
                    newSearchField = new SearchField();
                    newSearchField.setFieldKey(idFieldName);
                    newSearchField.setFieldValue(keyword);
                    searchFields.add(newSearchField);

                } else {
                    newSearchField = searchField;
                    // Appends to the existing value, so "x|y" plus keyword "z" becomes "x|y|z".
                    newSearchField.setFieldValue(newSearchField.getFieldValue() + "|" + keyword);
                }
                if (logger.isTraceEnabled()) {
                    logger.traceString("SearchContext: field " + newSearchField.getFieldKey() + ", value: " + newSearchField.getFieldValue());
                }
            }
        }

        // The types array is empty when no key could be resolved; createPromotion treats that case
        // as an error.
        context.setTypes(typeList.toArray(new SearchFactory.TYPES[0]));
        // "or" makes an asset match if it matches any one of the fields.
        context.setCondition("or");

        context.setInput(searchFields.toArray(new SearchField[searchFields.size()]));

        return context;
    }

    /**
     * Swaps each promoted alias id for the id that an alias of the same name has on the
     * destination stage. Ids with no source alias or no same-name alias there are kept unchanged,
     * and order is kept. The caller's map is left untouched and returned as is when there are no
     * aliases, so the loop in createPromotion can reuse the original map for every stage.
     */
    private Map<String, List<String>> replaceAliases(final Map<String, List<String>> promotedAssets, final String destinationStage) {
        final List<String> aliases = promotedAssets.get("alias");

        if (aliases == null || aliases.isEmpty()) {
            return promotedAssets;
        }

        final List<String> newAliases = new ArrayList<>();
        // Shallow copy: only the "alias" entry is replaced below, and the other lists stay shared
        // with the input map.
        final Map<String, List<String>> modifiedPromotedAssets = new HashMap<>(promotedAssets);
        // The alias manager is fetched from the bean container on every call, not injected.
        final AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

        for (final String id : aliases) {
            Alias sourceAlias = aliasManager.getAliasById(id);

            // check whether alias exists on destination stage
            Alias destinationAlias = sourceAlias == null ? null : aliasManager.getAlias(sourceAlias.getName(), destinationStage);

            // if exist then use id from destination stage otherwise use this stage id
            newAliases.add(destinationAlias == null ? id : destinationAlias.getId());
        }

        modifiedPromotedAssets.put("alias", newAliases);
        return modifiedPromotedAssets;
    }


    /**
     * Defaults to overwriting aliases and to not filling version gaps on import.
     */
    public Promotion createPromotion(Promotion promotion, String owner, boolean overwrite) throws Exception {
        return createPromotion(promotion, owner, overwrite, true, false);
    }

    /**
     * A stage whose import fails with a BadRequestException is recorded as failed and the loop
     * moves on to the next stage. Any other exception, or a validation failure, leaves the loop,
     * is audited as a failed promotion and is thrown again.
     */
    public Promotion createPromotion(Promotion promotion, String owner, boolean overwrite, boolean overwriteAlias,
                                     boolean closeVersionGaps) throws Exception {

        // The single id is used for the stored record, for the audit events and for the
        // promotionId header sent to every stage.
        String promotionId = PGUuidStringGenerator.generate();

        Promotion newPromotion = null;

        //set failed status as default && override with sucess based on state
        String status = "Failure";
        // Results are keyed by stage name; status stays "Failure" unless at least one stage import
        // returns 201.
        Map<String, PrintArchiveResults> promotionResults = new HashMap<>();
        Map<String, List<String>> promotedAssets = promotion.getPromotedAssets();

        logPromotionInfo("start promotion " + promotion.getName());
        logger.debugString(() -> "Promotion include options: incAppl: " + promotion.isIncludeApplications() +
                " incApi: " + promotion.isIncludeApis() + " incSubs: " + promotion.isIncludeSubscriptions());
        try {

            // validate promotion object
            validate(promotion);

            // documents, groups and users are always included in a promotion
            final ACDLGenerator.IncludeOptions includeOptions = new ACDLGenerator.IncludeOptions(promotion.isIncludeApplications(),
                    promotion.isIncludeApis(), false, promotion.isIncludeSubscriptions());

            // These options are built once and shared by every destination stage; users and groups
            // are limited to the lists given under the "users" and "groups" keys.
            includeOptions.setPromotion(true);
            includeOptions.setIncludeDocuments(true);
            includeOptions.setIncludeGroups(true);
            includeOptions.setIncludeUsers(true);
            includeOptions.setPromotedUsersList(promotedAssets.get("users"));
            includeOptions.setPromotedGroupsList(promotedAssets.get("groups"));

            // one passman store reader is shared by all destination stages
            PassmanStore.PassmanStoreReader reader = new PassmanStore.PassmanStoreReader();

            // server manager used to invoke the destination stages
            ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");

            // prepare the invocation state on this layer for holding authenticated user's session details.
            preExecute();

            // Parses the JSON body of each successful import response into PrintArchiveResults.
            ObjectMapper objectMapper = new ObjectMapper();

            // Stages are processed one after another in the order given, each getting its own
            // archive built for its stage id.
            for (String eachStage : promotion.getDestinationStages()) {

                Stage stage = stageManager.getStage(eachStage);
                PrintArchiveResults printArchiveResults = null;

                try {
                    // throw bad request exception with message
                    if (stage == null) {
                        // logError always throws, so a missing stage ends this stage's attempt
                        // with a BadRequestException.
                        logError("0011.0013", eachStage);
                    }

                    // promote aliases with the id they have on the destination stage
                    Map<String, List<String>> modifiedPromotedAssets = replaceAliases(promotedAssets, stage.getId());


                    // fetch the assets to be promoted by passing id(s) to search layer
                    SearchContext searchContext = formSearchContext(modifiedPromotedAssets);

                    // Raises a BadRequestException for this stage when no promoted key resolved to
                    // a search type.
                    if (searchContext.getTypes().length == 0) {
                        //throws exception with message From resource file
                        logError("0011.0009");
                    }

                    // convert the assets to byte array using ACDL
                    byte[] zipFileDataAsByteArray = convertSearchContextToACDL(searchContext, includeOptions, stage.getId());
                    // The same secret reader and server manager are used for every stage.
                    EndpointResponse apiImportResponse = invokeImportData(serverManager, stage, zipFileDataAsByteArray, reader,
                            overwrite, overwriteAlias, promotion.getName(), promotion.getDescription(), promotionId, owner, closeVersionGaps);

                    // Only HTTP 201 counts as success; any other status is turned into a failure
                    // for this stage.
                    if (apiImportResponse.getStatus() == HttpStatus.SC_CREATED) {
                        logger.debugString(() -> "Successfully retrieved the promotion assets to stage : " + stage.getName());
                        // The destination's own import report becomes this stage's result, with
                        // its status set to "Success".
                        printArchiveResults = objectMapper.readValue(apiImportResponse.getResponseData(), PrintArchiveResults.class);
                        printArchiveResults.setStatus("Success");

                        //set promotion status, if any of the stage promotion succeeded
                        status = "Success";

                    } else {

                        //prepare appropriate error message
                        String errorReason = apiImportResponse.getStatusMessage();

                        // Uses the response's status message, or the standard reason text for the
                        // status code when that message is empty; the throw is caught just below.
                        logError("0011.0010", stage.getName(),
                                StringUtils.isEmpty(errorReason) ? HttpStatus.getStatusText(apiImportResponse.getStatus()) : errorReason);
                    }
                } catch (BadRequestException e) {
                    // The failure is kept as a result holding the exception message instead of
                    // ending the whole promotion.
                    printArchiveResults = new PrintArchiveResults();
                    printArchiveResults.setStatus("Failed");
                    printArchiveResults.setErrorReason(e.getMessage());
                }

                // A later stage with the same name would replace the earlier result.
                promotionResults.put(stage.getName(), printArchiveResults);
            }

            // add and update promotion object
            newPromotion = clonePromotionObject(promotion, owner, promotionId, status, promotionResults);

            // The record is saved only after every stage has been tried, so it holds all per-stage
            // results.
            getPersistenceHandler().saveEntity(newPromotion.getId(), newPromotion);

            // The create notification is sent only after the save has completed.
            sendCreateNotification(newPromotion.getId());

            // Promotion is successful if any one or more of the destination stages succeeded
            AuditlogEventStatus auditlogEventStatus = AuditlogEventStatus.SUCCESS;
            String auditLogMessage = "Promotion has been done successfully";
            // Only when no stage succeeded is the promotion audited as failed.
            if ("Failure".equals(status)) {
                auditlogEventStatus = AuditlogEventStatus.FAILED;
                auditLogMessage = "Promotion operation has been failed";
            }

            CoreUtils.createAuditlogEvent(promotionId, AuditlogObjectType.PROMOTION_MANAGEMENT.name(), newPromotion, AuditlogActionType.PROMOTE.name(),
                    auditlogEventStatus, auditLogMessage);

            logPromotionInfo("finish promotion " + newPromotion.getName());

            return newPromotion;
        } catch (Exception e) {
            // Reached for validation errors and any exception that the per-stage catch does not
            // handle, including failures while saving or notifying.
            logPromotionInfo("failed with exception " + e);

            // newPromotion is already set when the failure came after cloning, for example during
            // the save or the notification.
            if (newPromotion == null) {
                // if some error occurs before the promotion object is created, clone one for the audit record
                newPromotion = clonePromotionObject(promotion, owner, promotionId, status, promotionResults);
            }

            CoreUtils.createAuditlogEvent(promotionId, AuditlogObjectType.PROMOTION_MANAGEMENT.name(), newPromotion, AuditlogActionType.PROMOTE.name(),
                    AuditlogEventStatus.FAILED, "Promotion operation has been failed");
            throw e;
        }
    }

    // used in two places above
    private Promotion clonePromotionObject(final Promotion promotion, final String owner, final String promotionId,
                                           final String status, final Map<String, PrintArchiveResults> promotionResults) {
        // Builds a new Promotion from the request with the generated id, owner, final status and
        // per-stage results; the creation time is taken when this is called, not when the
        // promotion started.
        return new Promotion.Builder()
                .withId(promotionId)
                .withName(promotion.getName())
                .withDescription(promotion.getDescription())
                .withDestinationStages(promotion.getDestinationStages())
                .withValueSubstitution(promotion.getValueSubstitution())
                .withPromotedAssets(promotion.getPromotedAssets())
                .withCreationTime(CommonUtils.getFormattedDate())
                .withOwner(owner)
                .withStatus(status)
                .withIncludeApis(promotion.isIncludeApis())
                .withIncludeApplications(promotion.isIncludeApplications())
                .withIncludeSubscriptions(promotion.isIncludeSubscriptions())
                .withPromotionResults(promotionResults)
                .build();
    }


    /**
     * Passes no stage, so an empty asset set does not raise an error here.
     */
    public byte[] convertSearchContextToACDL(SearchContext searchContext, ACDLGenerator.IncludeOptions
            includeOptions) throws Exception {
        return convertSearchContextToACDL(searchContext, includeOptions, null);
    }

    /**
     * Marks the caller's search context as a promotion, wraps it in an ExportContext with the
     * include options, fetches the matching assets and writes them through ACDLGenerator into a
     * zip that is returned as bytes. createPromotion passes the stage id as stageName.
     */
    public byte[] convertSearchContextToACDL(SearchContext searchContext, ACDLGenerator.IncludeOptions
            includeOptions, String stageName) throws Exception {

        searchContext.setPromotion(true);
        ExportContext exportContext = new ExportContext();
        exportContext.initialize(searchContext);
        exportContext.setIncludeOptions(includeOptions);
        Collection<ModelAcceptVisitor> apiGwObjects = searchManager.getAPIGatewayAssets(exportContext, true);


        logPromotionInfo("number of objects to promote: " + apiGwObjects.size());

        // An empty asset set is an error only when a stage is given.
        if ((stageName != null) && (apiGwObjects.isEmpty())) {
            logError("0011.0008");
        }

        ACDLGenerator acdlGenerator = new ACDLGenerator();

        // The generator is told the target stage before it generates.
        acdlGenerator.setStage(stageName);

        // gather all promoted versions
        acdlGenerator.generate(apiGwObjects, includeOptions);

        // get zip file
        ACDLZipFile acdlZipFile = acdlGenerator.getZipFile();

        // convert that file into bytes
        return getZipFileDataAsByteArray(acdlZipFile);
    }

    /**
     * Sends the archive to the stage's import API. With overwrite true and overwriteAlias false
     * the address is the stage URL, a slash if missing, then
     * "rest/apigateway/archive/?fixingMissingVersions=false&overwrite=*".
     */
    private EndpointResponse invokeImportData(ServerManager serverManager, Stage stage, byte[] zipFileDataAsByteArray, PassmanStore.PassmanStoreReader reader,
                                              boolean overwrite, boolean overwriteAlias, String name, String description, String promotionId, String owner,
                                              boolean closeVersionGaps) {
        //preparing endpoint to invoke import archive API on the destination stage
        BaseEndpoint targetEndpoint = new DelegatorEndpoint();
        targetEndpoint.setHttpMethod(MethodType.POST);

        EndpointDefinition e = new EndpointDefinition();

        String url = stage.getUrl();
        StringBuilder urlBuilder = new StringBuilder(url);
        // Adds a separator only when the stored URL lacks one, so the path never has a double
        // slash.
        if (!url.endsWith("/")) {
            urlBuilder.append("/");
        }
        urlBuilder.append("rest/apigateway/archive/");
        urlBuilder.append("?fixingMissingVersions=" + closeVersionGaps);

        // Both flags give "*,aliases"; with neither set, no overwrite parameter is sent.
        if (overwrite && overwriteAlias) {
            urlBuilder.append("&overwrite=*,aliases");
        }
        else if(overwrite){
            urlBuilder.append("&overwrite=*");
        }
        else if(overwriteAlias){
            urlBuilder.append("&overwrite=aliases");
        }

        e.setAddress(urlBuilder.toString());

        targetEndpoint.setDefinition(e);
        // Only the stage's base URL is logged, not the full address with its query.
        logger.debugString(() -> String.format("Executing POST request on target :%s", url));
        String password;

        //read password
        password = reader.readSecret("stage" + stage.getId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // These headers mark the upload as a promotion and tell the destination who promoted it.
        headers.put("x-Promote-Assets", "true");
        headers.put("promotedBy", owner);


        try {
            // The local host name identifies the source; if it cannot be resolved, the configured
            // invoking host address is used instead.
            headers.put("sourceStage", Inet4Address.getLocalHost().getHostName());
        } catch (UnknownHostException e1) {

            // fall back to the host address from configuration
            headers.put("sourceStage", getConfig().getInvokingHostAddress());

        }


        // Each newline is followed by a space, the form a folded header continuation line takes,
        // so a multi-line description stays within one header value.
        headers.put("description", (description == null) ? "" : description.replaceAll("\n", "\n "));

        // A null name is sent as an empty string.
        headers.put("promotionName", (name == null) ? "" : name);

        headers.put("promotionId", promotionId);

        //invoke endpoint against the stage
        logPromotionInfo("starting import request");
        // The zip is sent as the "file" part with the stage's username, password, keystore alias
        // and key alias.
        EndpointResponse apiImportResponse = serverManager.invokeEndpoint(targetEndpoint, zipFileDataAsByteArray,
                stage.getUsername(), password, headers, "file", stage.getKeystoreAlias(), stage.getKeyAlias());
        logPromotionInfo("import request ended with status " + apiImportResponse.getStatus());
        return apiImportResponse;
    }


    /**
     * The configuration is looked up from the bean provider on every call.
     */
    private IConfig getConfig() {
        return (IConfig) ConfigProvider.getInstance().getBeanProvider().getBean("iConfig");
    }


    /**
     * allows to prepare the invocation state on this layer for holding authenticated user's session details.
     */
    private void preExecute() {
        // Sets up the invocation state that holds the authenticated user's session before any
        // stage is called.
        getConfig().createInvokeState();

        // set encoding UTF-8
        System.setProperty("file.encoding", "UTF-8");
    }

    /**
     * Deletes, notifies and then audits. If any step throws, a failed audit event is written and
     * the exception is thrown again. The audit payload holds only the promotion id.
     */
    public void deletePromotion(String id) {

        JsonObject payload = new JsonObject();
        payload.addProperty("promotionId", id);

        try {
            getPersistenceHandler().deleteEntity(id);
            sendDeleteNotification(id);
            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(), payload.toString(), AuditlogActionType.PROMOTOTION_ENTRY_DELETE.name(),
                    AuditlogEventStatus.SUCCESS, "Promotion set has been deleted successfully");

        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(), payload.toString(), AuditlogActionType.PROMOTOTION_ENTRY_DELETE.name(),
                    AuditlogEventStatus.FAILED, "Promotion set deleted operation has been failed");
            throw e;
        }
    }

    /**
     * When the "promotionListSortByTime" property in "extended" is true, promotions are listed
     * newest first by creation time; otherwise they are sorted by name in ascending order.
     */
    public List<Promotion> getAllPromotions() {
        final boolean isPromotionListSortByTime = BaseUtils.getPropertyAsBoolean("extended", "promotionListSortByTime");
        final GatewayQuery.SortBy sortBy = isPromotionListSortByTime ? new GatewayQuery.SortBy("creationTime.keyword", GatewayQuery.GatewaySortOrder.DESC)
                : new GatewayQuery.SortBy("name", GatewayQuery.GatewaySortOrder.ASC);
        return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery(sortBy));
    }

    /**
     * Writes every zip entry into memory. On any exception the error is logged and null is
     * returned instead of throwing, so callers get null.
     */
    public byte[] getZipFileDataAsByteArray(ACDLZipFile acdlZipFile) {
        byte[] zipData = null;

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            acdlZipFile.writeAllEntries(outputStream);
            zipData = outputStream.toByteArray();
            logPromotionInfo("number of bytes to promote: " + zipData.length);
        } catch (Exception ex) {
            LOG_RES.logger().error("0600.9999", ex.getMessage());
        }
        return zipData;
    }


    /**
     * Checks, in order, that destination stages are given, that each one exists, that promoted
     * assets are given, and that the id lists hold at least one id in total. For example {"apis":
     * [], "alias": null} gives a total of 0 and fails.
     */
    private void validate(Promotion promotion) throws BadRequestException {

        // The same message key serves both the missing-stages and the missing-assets case, with
        // different parameters.
        String inKey = "0011.0003";

        List<String> destinationStages = promotion.getDestinationStages();

        // logError throws, so the loop below never sees a null or empty list.
        if (!CollectionUtils.neitherNullNorEmpty(destinationStages)) {
            //throws exception with message From resource file
            logError(inKey, "promotion", "destinationStages");
        }

        // destinationStages - validate id(s) against stage repository (throw exception if invalid)
        for (String stageId : destinationStages) {
            Stage stage = stageManager.getStage(stageId);
            if (stage == null) {

                //throws exception with message From resource file
                logError("0011.0007", stageId);

            }
        }


        Map<String, List<String>> promotedAssets = promotion.getPromotedAssets();

        // if promotedAssets is null or empty then throw new BadRequestException()
        if (promotedAssets == null || promotedAssets.isEmpty()) {
            //throws exception with message From resource file
            logError(inKey, "promotedAssets");
        }

        int totalSize = 0;

        // Null lists count as zero ids.
        for (List<String> assetType : promotedAssets.values()) {
            if (assetType != null) {
                totalSize += assetType.size();
            }
        }

        if (totalSize == 0) {
            //throws exception with message From resource file
            logError("0011.0008");
        }
    }

    /**
     * Does not log: it builds the localized message for the key and parameters and always throws a
     * BadRequestException, so no call to it ever returns.
     */
    private void logError(String inKey, Object... params) throws BadRequestException {
        String msg = LOG_RES.getLocalizedMessage(inKey, params);
        throw new BadRequestException(msg);
    }

    /**
     * Collects soft dependencies into one shared map. Each promoted key is resolved to a type as
     * in formSearchContext, and the manager for that type adds its entries through
     * getSoftDependencies. Selected approval configurations also pull in their approver teams and
     * those teams' dependencies.
     */
    public Map<String, List<Map<String, String>>> getDependencies(final Map<String, List<String>> promotedAssets) {

        final Map<String, List<Map<String, String>>> dependencies = new HashMap<>();

        // Null or empty input gives an empty map, not null.
        if (promotedAssets == null || promotedAssets.isEmpty()) {
            return dependencies;
        }

        SearchFactory.TYPES types1;

        for (Map.Entry<String, List<String>> eachEntry : promotedAssets.entrySet()) {
            String key = eachEntry.getKey();
            List<String> values = eachEntry.getValue();

            // Unlike formSearchContext, keys with no ids are skipped before any type is resolved.
            if (values == null || values.isEmpty()) {
                continue;
            }

            types1 = SearchFactory.TYPES.getType(key);

            // check if type is interface
            if (types1 == null) {

                // if not interface then check it is valid search by type
                if (!searchFactory.isValidType(key)) {
                    continue;
                }

                types1 = SearchFactory.TYPES.valueOf(key.toUpperCase());
            }

            // Managers add into the same map, so later keys can extend entries added by earlier
            // ones.
            IBaseManager gatewayManager = getManagerBasedOnType(types1);

            if (gatewayManager == null) {
                // When no manager is found for a key named "Team" (in any case), the access
                // profile manager is used; other keys without a manager are skipped.
                if (key.equalsIgnoreCase("Team")) {
                    gatewayManager = getManagerBasedOnType(SearchFactory.TYPES.ACCESSPROFILES);
                }
                if (gatewayManager == null) {
                    continue;
                }
            }
            gatewayManager.getSoftDependencies(dependencies, values);
        }

        // handle teams for approval configuration, if user select approval configuration
        if (promotedAssets.get("approval_configuration") != null) {
            final Set<String> teamIds = new HashSet<>();

            // Only the approver group id of each configuration is loaded, and the set drops
            // duplicates shared by several configurations.
            searchFactory.getApprovalConfigRepository().findByIds(new HashSet<>(promotedAssets.get("approval_configuration")), new String[]{"approversGroupId"}).stream().forEach(each -> {
                teamIds.add(each.getApproversGroupId());
            });

            final List<Map<String, String>> dependentAssets = new ArrayList<>();
            // Each team found becomes a map with just its id, name and description.
            dependentAssets.addAll(searchFactory.getAccessProfileRepository().findByIds(new HashSet<>(teamIds), new String[]{"id",
                    "name", "description"}).stream().map(each -> {
                Map<String, String> map = new HashMap<>();
                map.put("id", each.getId());
                map.put("name", each.getName());
                map.put("description", each.getDescription());
                return map;
            }).collect(Collectors.toList()));

            // This put replaces any "accessprofiles" entry that a manager added in the loop above.
            dependencies.put("accessprofiles", dependentAssets);

            final AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
            // The teams' own soft dependencies are then added to the same map.
            accessProfileManager.getSoftDependencies(dependencies, new ArrayList<>(teamIds));
        }


        return dependencies;
    }

    /**
     * Info-level log with a "Promotion: " prefix; the message text is built only when info logging
     * is enabled.
     */
    private void logPromotionInfo(String txt) {
        logger.infoString(() -> "Promotion: " + txt);
    }
}
