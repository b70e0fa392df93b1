/*
 * Keeps stored URL alias records, each mapping an alias id to a URL path, in step across
 * persistence, the injected IS-side manager and cluster notifications. Create and update register
 * with IS when it applies, expand global gateway endpoint templates into per-API aliases, persist
 * the record and then broadcast it, and the notify handlers on receiving nodes replay the IS step.
 * Gateway endpoint handling turns an API's named endpoint templates into alias ids, checks each id
 * for clashes with default endpoints and stored aliases, and returns UrlAliasOperation values that
 * executeUrlAliasOperation applies one at a time. The apiId field separates plain aliases (null or
 * URL_ALIAS_API_ID), global templates (GLOBAL_GATEWAY_ENDPOINT_API_ID or
 * DEFAULT_GATEWAY_ENDPOINT_API_ID) and aliases owned by a real API.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.core.administration.ISURLAliasesManager;
import com.zallador.apigateway.core.alias.UrlAliasOperation;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.config.IServerEndpointHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.EncodingUtils;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Responsible for CRUD operations for URL aliases.
 */
public class URLAliasesManager extends BaseManager<URLAliasSettings> {

    public static final String BEAN_NAME = "urlAliasesManager";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(URLAliasesManager.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);

    private static final PGLogger logger = LOG_RES.logger();

    /**
     * The first path segment of a normalized gateway endpoint may not be one of these;
     * getNormalizedGatewayEndpoint lower-cases the segment before the lookup, so "REST/x" is
     * rejected too.
     */
    private static final List<String> GATEWAY_ENDPOINT_RESERVED_PREFIXES = Arrays.asList(
            "rest", "invoke");

    /**
     * Property key under which the alias caller travels inside NotifyData, so that notifyCreate
     * and notifyUpdate on a receiving node can set it on the reloaded record before calling IS.
     */
    public static final String CALLER = "caller";

    /**
     * Takes five arguments in order: alias id, API name, API version, apiId and the localized
     * reason.
     */
    public static final String GATEWAY_ENDPOINT_LOG_MSG = "Error while creating gatewayEndpoint url alias %s for api %s version %s " +
            "apiId %s Reason : %s";

    /**
     * Injected through the setter below. It must be set before create, update, delete or any
     * notify handler runs, because all of them call it.
     */
    private ISURLAliasesManager isURLAliasesManager;

    public URLAliasesManager() {
        super(NotifierType.URL_ALIASES_MANAGER, GatewayEntityType.URL_ALIASES);
    }

    public ISURLAliasesManager getIsURLAliasesManager() {
        return isURLAliasesManager;
    }

    public void setIsURLAliasesManager(ISURLAliasesManager isURLAliasesManager) {
        this.isURLAliasesManager = isURLAliasesManager;
    }

    /**
     * Creates URL Alias.
     **/
    public void create(URLAliasSettings urlAlias) throws Exception {
        // Order matters: the duplicate check runs first, so nothing reaches IS for an alias that
        // already exists. Global template expansion then happens before the save and may throw,
        // which leaves the template unsaved. The save comes after
        // processCreateUpdateForGatewayEndpoints, so a null apiId is stored as URL_ALIAS_API_ID.
        logger.traceString(() -> "Creating URL Alias " + urlAlias.getAlias() + ", apiId " + urlAlias.getApiId());

        checkExistingUsage(urlAlias);

        if(applicableForIS(urlAlias)) {
            isURLAliasesManager.create(urlAlias);
        }

        processCreateUpdateForGatewayEndpoints(urlAlias);

        // The entity id is the persistence key; get and delete look records up by the alias id
        // value.
        getPersistenceHandler().saveEntity(urlAlias.getEntityId(), urlAlias);

        // Only the id and the caller are broadcast; receivers reload the full record with get.
        NotifyData notifyData = new NotifyData(NotifierType.URL_ALIASES_MANAGER, urlAlias.getId());
        notifyData.setProperty(CALLER, urlAlias.getCaller());
        sendCreateNotification(notifyData);

        logger.traceString("Succesfully created URL Aliases");
    }

    /**
     * Every existing record with the same alias id is rejected. The only difference is the
     * message: 0001.0186 when the owner is an API or a global template (any apiId other than null
     * or URL_ALIAS_API_ID), and 0001.0187 for a plain alias.
     */
    private void checkExistingUsage(URLAliasSettings urlAlias) throws BadRequestException {
        URLAliasSettings existingUrlAlias = get(urlAlias.getAlias());
        if (existingUrlAlias != null) {
            if (existingUrlAlias.getApiId() != null && !existingUrlAlias.getApiId().equals("URL_ALIAS_API_ID")) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0186"));
            } else {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0187"));
            }
        }
    }

    /**
     * Update URL Alias.
     **/
    public void update(URLAliasSettings urlAlias) throws Exception {
        // Unlike create, this runs no existing-record check. It otherwise follows the same steps
        // in the same order: IS update when it applies, global template expansion, default apiId,
        // save, then broadcast.
        logger.traceString(() -> "Updating URL Alias " + urlAlias.getAlias() + ", apiId " + urlAlias.getApiId());

        if(applicableForIS(urlAlias)) {
            isURLAliasesManager.update(urlAlias);
        }

        processCreateUpdateForGatewayEndpoints(urlAlias);

        getPersistenceHandler().saveEntity(urlAlias.getEntityId(), urlAlias);

        NotifyData notifyData = new NotifyData(NotifierType.URL_ALIASES_MANAGER, urlAlias.getId());
        notifyData.setProperty(CALLER, urlAlias.getCaller());
        sendUpdateNotification(notifyData);

        logger.traceString(() -> "Succesfully updated URL Aliases");
    }

    /**
     * Get URL Alias by identifier.
     */
    public URLAliasSettings get(String aliasId) {

        // Callers throughout this class treat a null result as "no such alias".
        URLAliasSettings urlAlias = getPersistenceHandler().getEntity(aliasId);
        logger.traceString(() -> "get URL Alias with id " + aliasId + " -> " + urlAlias);

        return urlAlias;
    }

    /**
     * Get all URL Aliases.
     */
    public List<URLAliasSettings> getAll() {
        logger.traceString("read all available url aliases");
        return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
    }

    /**
     * This filter and the one in getAllGatewayEndpointUrlAliases are exact complements, so each
     * alias lands in one list only. An alias whose apiId is DEFAULT_GATEWAY_ENDPOINT_API_ID is not
     * in this list; it falls into the gateway endpoint list.
     */
    public List<URLAliasSettings> getAllExceptGatewayEndpointUrlAliases() {
        logger.traceString("read all url aliases, except the ones created for gateway endpoints");

        List<URLAliasSettings> allUrlAliases = getAll();
        return allUrlAliases.stream()
                .filter(urlAlias -> urlAlias.getApiId() == null
                        || urlAlias.getApiId().equals("URL_ALIAS_API_ID")
                        || urlAlias.getApiId().equals("GLOBAL_GATEWAY_ENDPOINT_API_ID"))
                .collect(Collectors.toList());
    }

    /**
     * Keeps aliases owned by an API, plus those carrying DEFAULT_GATEWAY_ENDPOINT_API_ID.
     * checkForUrlAliasPartialMatch scans only this list.
     */
    public List<URLAliasSettings> getAllGatewayEndpointUrlAliases() {
        logger.traceString("read all custom endpoints but not global url aliases");

        List<URLAliasSettings> allUrlAliases = getAll();
        return allUrlAliases.stream()
                .filter(urlAlias -> urlAlias.getApiId() != null
                        && !urlAlias.getApiId().equals("URL_ALIAS_API_ID")
                        && !urlAlias.getApiId().equals("GLOBAL_GATEWAY_ENDPOINT_API_ID"))
                .collect(Collectors.toList());
    }

    /**
     * Delete URL Aliases by identifier and immediate notification.
     **/
    public void delete(String aliasId) throws Exception {
        // The flag is read once so the string concatenation runs only when trace is on.
        boolean isTraceEnabled = logger.isTraceEnabled();
        if (isTraceEnabled) {
            logger.traceString("delete url aliases - " + aliasId);
        }

        URLAliasSettings urlAlias = get(aliasId);
        if(urlAlias != null) {
            // Unlike create and update, the IS delete runs without an applicableForIS check.
            isURLAliasesManager.delete(urlAlias);

            // For a global template, the aliases expanded for each API are removed before the
            // template record itself is deleted. While they are removed, the template's stored
            // urlPath is still readable.
            processDeleteForGatewayEndpoints(urlAlias);

            // The record is deleted before the notification goes out, so receivers see the id but
            // no longer the stored alias. This is why notifyDelete passes only the id to IS.
            getPersistenceHandler().deleteEntity(aliasId);
            NotifyData notifyData = new NotifyData(NotifierType.URL_ALIASES_MANAGER, urlAlias.getId());
            notifyData.setProperty(CALLER, urlAlias.getCaller());
            sendDeleteNotification(notifyData);
        } else if(isTraceEnabled) {
            logger.traceString("delete url aliases - Could not locate url aliases - " + aliasId);
        }
    }

    /**
     * Example: alias "orders" with urlPath "orders" gives false, while alias "shop" with urlPath
     * "gateway/orders/v1" gives true. Global templates always give false, because they are not
     * themselves routable paths.
     */
    public boolean applicableForIS(URLAliasSettings urlAlias) {
        // Register to IS only if alias and URLPath are different
        return !isGlobalUrlAlias(urlAlias) && !urlAlias.getAlias().equals(urlAlias.getUrlPath());
    }

    /**
     * Either of the two template apiIds makes an alias global. A null apiId is never global.
     */
    private boolean isGlobalUrlAlias(URLAliasSettings urlAlias) {
        return urlAlias.getApiId() != null &&
                (urlAlias.getApiId().equals("GLOBAL_GATEWAY_ENDPOINT_API_ID") || urlAlias.getApiId().equals("DEFAULT_GATEWAY_ENDPOINT_API_ID"));
    }

    /**
     * processGlobalEndpoint validates the template and rewrites its urlPath to the normalized form
     * on this same object, before the caller saves it. The apiId default then mutates the argument
     * as well.
     */
    private void processCreateUpdateForGatewayEndpoints(URLAliasSettings urlAlias) throws Exception {

        if (isGlobalUrlAlias(urlAlias)) {
            processGlobalEndpoint(urlAlias);
        }

        if (urlAlias.getApiId() == null) {
            urlAlias.setApiId("URL_ALIAS_API_ID");
        }
    }

    private void processDeleteForGatewayEndpoints(URLAliasSettings urlAlias) throws Exception {
        if (isGlobalUrlAlias(urlAlias)) {
            deleteGlobalEndpoint(urlAlias);
        }
    }


    public Collection<String> getUrlAliasIdsForApi(String apiId) {
        // The API-to-alias reverse index comes from the "reverseMapFactory" bean on each call.
        IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");

        IReverseMap<Alias> apiToUrlAliasReverseMap = reverseMapFactory.getReverseMap(ReverseIndexType.apiToUrlAlias);
        Collection<String> urlAliasIds = apiToUrlAliasReverseMap.get(apiId);

        // A fresh list is returned even when the index has no entry, so callers may add to it
        // (getGlobalUrlAliasIds does).
        return urlAliasIds == null ? new ArrayList<>() : new ArrayList<>(urlAliasIds);
    }


    /**
     * Resolves each indexed id through get. An id whose record is no longer stored is skipped, so
     * the list may be shorter than the index entry.
     */
    public List<URLAliasSettings> getUrlAliasesForApi(String apiId) {
        IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");

        IReverseMap<Alias> apiToUrlAliasReverseMap = reverseMapFactory.getReverseMap(ReverseIndexType.apiToUrlAlias);

        List<URLAliasSettings> urlAliases = new ArrayList<>();
        Collection<String> urlAliasIds = apiToUrlAliasReverseMap.get(apiId);
        if (urlAliasIds == null) return urlAliases;
        for (String urlAliasId : urlAliasIds) {
            URLAliasSettings urlAlias = get(urlAliasId);
            if (urlAlias != null) urlAliases.add(urlAlias);
        }

        return urlAliases;
    }

    /**
     * Example: "  /orders/v1/ " is trimmed to "/orders/v1/", then leading and trailing slashes are
     * stripped to give "orders/v1", whose prefix "orders" is allowed. A null or blank input fails
     * with 0001.0176; "///" strips to empty and fails with 0001.0178.
     */
    public static String getNormalizedGatewayEndpoint(String originalGatewayEndpoint) throws BadRequestException {
        String gatewayEndpoint = originalGatewayEndpoint;
        if (StringUtils.isBlank(gatewayEndpoint)) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0176"));
        }

        gatewayEndpoint = gatewayEndpoint.trim();

        // The check runs after trim, so only inner spaces are rejected; leading and trailing
        // spaces are simply removed.
        String invalidChars = " #%?'\"<\\";
        for (char invalidChar : invalidChars.toCharArray()) {
            if (gatewayEndpoint.indexOf(invalidChar) != -1) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0177"));
            }
        }

        while (gatewayEndpoint.length() >= 1 && gatewayEndpoint.charAt(0) == '/') gatewayEndpoint = gatewayEndpoint.substring(1);

        while (gatewayEndpoint.length() >= 1 && gatewayEndpoint.charAt(gatewayEndpoint.length() - 1) == '/') gatewayEndpoint = gatewayEndpoint.substring(0, gatewayEndpoint.length() - 1);

        // The input was non-blank before stripping, so reaching this means it held only slashes.
        if (StringUtils.isBlank(gatewayEndpoint)) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0178"));
        }

        String gatewayEndpointPrefix = getPrefixFromGatewayEndpoint(gatewayEndpoint);
        if (GATEWAY_ENDPOINT_RESERVED_PREFIXES.contains(gatewayEndpointPrefix.toLowerCase())) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0179", gatewayEndpointPrefix));
        }

        return gatewayEndpoint;
    }

    /**
     * Text before the first "/", or the whole string when there is none: "a/b/c" gives "a", "abc"
     * gives "abc".
     */
    public static String getPrefixFromGatewayEndpoint(String gatewayEndpoint) {
        return gatewayEndpoint.contains("/") ? gatewayEndpoint.substring(0, gatewayEndpoint.indexOf("/")) : gatewayEndpoint;
    }


    /**
     * Placeholders are replaced, the result is URL-encoded, and each "/" that encoding turned into
     * %2F is restored, so path segments survive. With a null api every placeholder becomes empty:
     * "${defaultPrefix}/x/${apiName}" becomes "/x/" before encoding. Example: defaultPrefix
     * "gateway", name "orders", version "v1" and the default template give "gateway/orders/v1".
     */
    public static String getUrlAliasIdFromGatewayEndpoint(GatewayAPI api, String normalizedGatewayEndpoint) {
        String apiName = api != null ? api.getApiName() : "";
        String apiVersion = api != null ? api.getApiVersion() : "";
        String defaultPrefix = api != null ? api.getDefaultGatewayEndpointPrefix() : "";
        String urlAliasId = normalizedGatewayEndpoint;
        urlAliasId = urlAliasId.replace("${defaultPrefix}", defaultPrefix);
        urlAliasId = urlAliasId.replace("${apiName}", apiName);
        urlAliasId = urlAliasId.replace("${apiVersion}", apiVersion);
        urlAliasId = EncodingUtils.encodeUrl(urlAliasId).replace("%2F", "/");

        String logMessage = String.format("gateway endpoint %s -> url alias %s", normalizedGatewayEndpoint, urlAliasId);
        logger.debugString(() -> logMessage);

        return urlAliasId;
    }

    /**
     * The API name and version are encoded before the check, and the full alias id is already
     * encoded by getUrlAliasIdFromGatewayEndpoint. Because "%" is in the rejected set, any
     * character the encoding turns into a %-escape (other than "/") makes the input invalid, with
     * 0001.0194 or 0001.0177.
     */
    public static void checkForInvalidChars(GatewayAPI api, String gatewayEndpoint) {
        // Reject api names, versions and url aliases that contain characters not allowed in url aliases
        if (api != null && (hasInvalidUrlAliasChars(api.getApiName(), true) || hasInvalidUrlAliasChars(api.getApiVersion(), true))) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0194"));
        }

        String normalizedGatewayEndpoint = getNormalizedGatewayEndpoint(gatewayEndpoint);
        String urlAliasId = getUrlAliasIdFromGatewayEndpoint(api, normalizedGatewayEndpoint);
        if (hasInvalidUrlAliasChars(urlAliasId, false)) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0177"));
        }
    }

    /**
     * A null input counts as valid. When encode is true the check looks at the encoded form, so
     * the result tells whether the value would produce a %-escape or any listed character in a
     * URL.
     */
    public static boolean hasInvalidUrlAliasChars(String inputString, boolean encode) {
        // Encoded name will be used when constructing URL, so check if the encoded name has invalid characters
        if (inputString == null) return false;
        if (encode) inputString = EncodingUtils.encodeUrl(inputString);
        return org.apache.commons.lang.StringUtils.containsAny(inputString, " #%?'\"<\\".toCharArray());
    }


    /**
     * Builds prefix[/endpointPrefix]/name/version, encoding each part and then restoring "/". This
     * string is the urlPath that every generated gateway endpoint alias points to. Example:
     * "gateway", no endpoint prefix, "orders", "v1" gives "gateway/orders/v1". A null version
     * leaves a trailing "/" followed by an empty segment.
     */
    public String getDefaultGatewayEndpoint(GatewayAPI api) {
        // api.defaultPrefix/api.endpointPrefix/apiname/version
        String defaultGatewayEndpoint = EncodingUtils.encodeUrl(api.getDefaultGatewayEndpointPrefix()) + "" +
                (api.getApiEndpointPrefix() == null ? "" : "/" + EncodingUtils.encodeUrl(api.getApiEndpointPrefix())) + "/" + EncodingUtils.encodeUrl(api.getApiName()) +
                "/" + EncodingUtils.encodeUrl(api.getApiVersion() == null ? "" : api.getApiVersion());
        return defaultGatewayEndpoint.replace("%2F", "/");
    }

    /**
     * Same layout as getDefaultGatewayEndpoint, but the parts are joined as they are, without
     * encoding.
     */
    public String getDefaultGatewayEndpointWithoutEncoding(GatewayAPI api) {
        // api.defaultPrefix/api.endpointPrefix/apiname/version
        return api.getDefaultGatewayEndpointPrefix() + "" +
                (api.getApiEndpointPrefix() == null ? "" : "/" + api.getApiEndpointPrefix()) + "/" + api.getApiName() +
                "/" + (api.getApiVersion() == null ? "" : api.getApiVersion());
    }


    /**
     * The availability checks run before the stored record is read and may throw, so a clashing
     * endpoint produces no operation. The existing record's urlPath and apiId then let
     * UrlAliasOperation decide between create, update and no change.
     */
    public UrlAliasOperation getUrlAliasOperationForGatewayEndpoint(GatewayAPI api, String gatewayEndpointName, String normalizedGatewayEndpoint) throws BadRequestException {
        UrlAliasOperation urlAliasOperation = null;

        String urlAliasId = getUrlAliasIdFromGatewayEndpoint(api, normalizedGatewayEndpoint);
        String urlPath = getDefaultGatewayEndpoint(api);

        checkForUrlAliasAvailability(urlAliasId, api, gatewayEndpointName);

        URLAliasSettings existingUrlAlias = get(urlAliasId);
        String existingUrlPath = (existingUrlAlias == null ? null : existingUrlAlias.getUrlPath());
        String existingApiId = (existingUrlAlias == null ? null : existingUrlAlias.getApiId());

        urlAliasOperation = UrlAliasOperation.getCreateUpdateOperation(api.getId(), existingApiId,
                urlAliasId, urlPath, existingUrlPath, gatewayEndpointName, normalizedGatewayEndpoint);

        return urlAliasOperation;
    }

    /**
     * A null operation is ignored. Pass null for newUrlAliasIds when adding deletes, so removed
     * ids are not counted among the ids still in use.
     */
    public void addUrlAliasOperation(List<UrlAliasOperation> urlAliasOps, UrlAliasOperation urlAliasOp, List<String> newUrlAliasIds) {
        if (urlAliasOp != null) {
            urlAliasOps.add(urlAliasOp);
            if (newUrlAliasIds != null) newUrlAliasIds.add(urlAliasOp.getUrlAliasId());
        }
    }

    /**
     * The own-default checks are skipped only for the endpoint named DEFAULT_GATEWAY_ENDPOINT,
     * which may equal the API's own default. The complete-match and partial-match checks against
     * stored aliases run for every endpoint.
     */
    public void checkForUrlAliasAvailability(String urlAliasId, GatewayAPI api, String gatewayEndpointName) throws BadRequestException {

        logger.debugString(() -> "checkForUrlAliasAvailability: gatewayEndpointName: " + gatewayEndpointName + ", aliasID: " + urlAliasId);
        if (!gatewayEndpointName.equals("DEFAULT_GATEWAY_ENDPOINT")) {
            // For gateway endpoints other than DEFAULT_GATEWAY_ENDPOINT we do the following checks before proceeding further.
            // Default gateway endpoint may match with its own api, but not with any other endpoints.
            checkAgainstDefaultEndpoint(urlAliasId, api);

            checkAgainstDefaultEndpointCentraSite(urlAliasId, api);
        }

        checkForUrlAliasCompleteMatch(urlAliasId, api);

        checkForUrlAliasPartialMatch(urlAliasId, api, gatewayEndpointName);

    }

    /**
     * A string-prefix test in both directions, not a segment test. With default
     * "gateway/orders/v1", the ids "gateway/orders", "gateway/ord" and "gateway/orders/v1/x" are
     * all rejected, while "gateway/other" returns.
     */
    public void checkAgainstDefaultEndpoint(String urlAliasId, GatewayAPI api) throws  BadRequestException {
        String defaultEndpoint = getUrlAliasIdFromGatewayEndpoint(api, "${defaultPrefix}/${apiName}/${apiVersion}");
        if (!defaultEndpoint.startsWith(urlAliasId) && !urlAliasId.startsWith(defaultEndpoint)) return;

        String apiDetails = ": " + api.getApiName() + " , version: " + api.getApiVersion();

        logger.errorString(String.format(GATEWAY_ENDPOINT_LOG_MSG, urlAliasId, api.getApiName(), api.getApiVersion(), api.getId(),
                LOG_RES.getLocalizedMessage("0001.0189", urlAliasId, apiDetails)));

        throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0189", urlAliasId, apiDetails));
    }

    /**
     * Skipped when the API has no endpoint prefix. The default path here is joined from the raw
     * values without encoding, then compared with the encoded alias id using the same two-way
     * prefix test.
     */
    public void checkAgainstDefaultEndpointCentraSite(String urlAliasId, GatewayAPI api) throws  BadRequestException {
        // Check against the default endpoint in the centraSite ${defaultPrefix}/${apiEndpointPrefix}/${apiName}/${apiVersion}
        if (org.apache.commons.lang.StringUtils.isEmpty(api.getApiEndpointPrefix())) return;
        String defaultEndpointCentraSite = api.getDefaultGatewayEndpointPrefix()
                + "/" + api.getApiEndpointPrefix() + "/" + api.getApiName() + "/" + api.getApiVersion();
        if (!defaultEndpointCentraSite.startsWith(urlAliasId) && !urlAliasId.startsWith(defaultEndpointCentraSite)) return;

        String apiDetails = ": " + api.getApiName() + " , version: " + api.getApiVersion();

        logger.errorString(String.format(GATEWAY_ENDPOINT_LOG_MSG, urlAliasId, api.getApiName(), api.getApiVersion(),
                api.getId(), LOG_RES.getLocalizedMessage("0001.0189", urlAliasId, apiDetails)));

        throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0189", urlAliasId, apiDetails));
    }

    /**
     * Outcomes for an exact match: a plain alias fails with 0001.0180, a global template record
     * with 0001.0181, and another existing API's alias with 0001.0182. When the owning API no
     * longer exists, only a log is written and the check passes, so the alias is taken over by the
     * operation built afterwards. An alias already owned by this API passes too.
     */
    public void checkForUrlAliasCompleteMatch(String urlAliasId, GatewayAPI api) throws BadRequestException {

        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        URLAliasSettings existingUrlAlias = get(urlAliasId);
        if (existingUrlAlias != null) {
            logger.debugString(() -> "checkForUrlAliasCompleteMatch: " + existingUrlAlias.getAlias() + ", ApiId: " + existingUrlAlias.getApiId());
            if (existingUrlAlias.getApiId() == null || existingUrlAlias.getApiId().equals("URL_ALIAS_API_ID")) {
                logger.errorString(String.format(GATEWAY_ENDPOINT_LOG_MSG, urlAliasId,
                        api.getApiName(), api.getApiVersion(), api.getId(), LOG_RES.getLocalizedMessage("0001.0180")));
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0180"));
            } else if (isGlobalUrlAlias(existingUrlAlias)) {
                logger.errorString(String.format(GATEWAY_ENDPOINT_LOG_MSG, urlAliasId,
                        api.getApiName(), api.getApiVersion(), api.getId(), LOG_RES.getLocalizedMessage("0001.0181")));
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0181"));
            } else if (!existingUrlAlias.getApiId().equals(api.getId())) {
                GatewayAPI anotherApi = apiManager.getApi(existingUrlAlias.getApiId());
                if (anotherApi != null) {
                    String anotherApiDetails = ": " + anotherApi.getApiName() + " , version: " + anotherApi.getApiVersion();
                    logger.errorString(String.format(GATEWAY_ENDPOINT_LOG_MSG, urlAliasId,
                            api.getApiName(), api.getApiVersion(), api.getId(), LOG_RES.getLocalizedMessage("0001.0182", anotherApiDetails)));
                    throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0182", anotherApiDetails));
                } else {
                    logger.infoString(String.format("URL alias %s is currently mapped to apiId %s which does not exist anymore. " +
                                    "Remapping this URL alias to apiId %s", existingUrlAlias.getAlias(),
                            existingUrlAlias.getApiId(), api.getId()));
                }
            }
        }
    }


    /**
     * Only the first stored gateway endpoint alias that overlaps urlAliasId by prefix in either
     * direction, other than an exact match, is examined. Aliases of this same API count too, so an
     * API cannot own both "a/b" and "a/b/c" unless both are default endpoints.
     */
    public void checkForUrlAliasPartialMatch(String urlAliasId, GatewayAPI api, String gatewayEndpointName) throws BadRequestException {

        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

        // check for partial match as well
        Optional<URLAliasSettings> partialMatchUrlAlias = getAllGatewayEndpointUrlAliases().stream().filter(anotherUrlAlias ->
                (!anotherUrlAlias.getAlias().equals(urlAliasId) &&
                        (anotherUrlAlias.getAlias().startsWith(urlAliasId) || urlAliasId.startsWith(anotherUrlAlias.getAlias())))
        ).findFirst();

        logger.debugString(() -> "checkForUrlAliasPartialMatch: " + urlAliasId + ", gatewayEndpointName: " + gatewayEndpointName +
                ", API: " + api.getApiName() + " --> " + partialMatchUrlAlias.isPresent());

        if (partialMatchUrlAlias.isPresent()) {
            URLAliasSettings anotherUrlAlias = partialMatchUrlAlias.get();
            logger.debugString(() -> "checkForUrlAliasPartialMatch: found another UrlAlias: " + anotherUrlAlias.getAlias() + ", API: " + anotherUrlAlias.getApiId());

            String anotherApiId = anotherUrlAlias.getApiId();
            if (anotherApiId == null || anotherApiId.equals("URL_ALIAS_API_ID")) {
                logger.errorString(String.format(GATEWAY_ENDPOINT_LOG_MSG, urlAliasId,
                        api.getApiName(), api.getApiVersion(), api.getId(),
                        LOG_RES.getLocalizedMessage("0001.0188", urlAliasId, anotherUrlAlias.getAlias())));
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0188", urlAliasId, anotherUrlAlias.getAlias()));
            } else if (isGlobalUrlAlias(anotherUrlAlias)) {
                logger.errorString(String.format(GATEWAY_ENDPOINT_LOG_MSG, urlAliasId,
                        api.getApiName(), api.getApiVersion(), api.getId(), LOG_RES.getLocalizedMessage("0001.0181")));
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0181"));
            } else {
                // if another API exists then throw error, otherwise delete the unused url alias
                GatewayAPI anotherApi = apiManager.getApi(anotherApiId);
                if (anotherApi == null) {
                    deleteUnusedUrlAlias(anotherUrlAlias.getAlias());
                    logger.infoString(String.format("URL alias %s is currently mapped to apiId %s which does not exist anymore. " +
                                    "Remapping this URL alias to apiId %s", anotherUrlAlias.getAlias(),
                            anotherUrlAlias.getApiId(), api.getId()));
                } else {
                    // A prefix overlap between two APIs is allowed only when both sides are
                    // default endpoints. Example: the existing default "gateway/orders/v1" and a
                    // new default "gateway/orders/v1.1" pass, but a named endpoint
                    // "gateway/orders" against that default fails with 0001.0189.
                    boolean existingIsDefault = anotherUrlAlias.getAlias().equals(getUrlAliasIdFromGatewayEndpoint(anotherApi, "${defaultPrefix}/${apiName}/${apiVersion}"));
                    boolean newIsDefault = gatewayEndpointName.equals("DEFAULT_GATEWAY_ENDPOINT");
                    if (!(existingIsDefault && newIsDefault)) {
                        // A partial match is only allowed between a new default gateway endpoint
                        // and an existing default gateway endpoint.
                        String anotherApiDetails = ": " + anotherApi.getApiName() + " , version: " + anotherApi.getApiVersion();
                        logger.errorString(String.format(GATEWAY_ENDPOINT_LOG_MSG, urlAliasId,
                                api.getApiName(), api.getApiVersion(), api.getId(),
                                LOG_RES.getLocalizedMessage("0001.0189", urlAliasId, anotherApiDetails)));
                        throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0189", urlAliasId, anotherApiDetails));
                    }
                }
            }
        }
    }

    /**
     * Any failure of the delete, checked or unchecked, is logged and rethrown as a
     * BadRequestException carrying the alias id and cause message.
     */
    public void deleteUnusedUrlAlias(String unusedUrlAlias) {
        try {
            delete(unusedUrlAlias);
        } catch (Exception e) {
            logger.errorString(String.format("Error while deleting unused partial match URL alias %s %s", unusedUrlAlias, e.getMessage()));
            throw new BadRequestException(String.format("Error while deleting unused partial match URL alias %s %s", unusedUrlAlias, e.getMessage()));
        }
    }

    /**
     * Works in three passes: the API's own endpoints, then every global template, then deletes for
     * aliases indexed for this API that neither earlier pass produced. A failure in normalization
     * or in the availability checks propagates and aborts the whole list. Nothing is executed
     * here; callers run the returned operations.
     */
    public List<UrlAliasOperation> getUrlAliasOperationsForApi(GatewayAPI api) throws BadRequestException {
        List<UrlAliasOperation> urlAliasOps = new ArrayList<>();
        List<String> newUrlAliasIds = new ArrayList<>();

        // A null endpoint map is replaced on the API object itself, so the API is mutated even
        // when it has no endpoints.
        if (api.getGatewayEndpoints() == null) api.setGatewayEndpoints(new HashMap<>());
        logger.debugString(() -> "getUrlAliasOperationsForApi: gatewayEndpoints: " + api.getGatewayEndpoints());

        for (Map.Entry<String, String> gatewayEndpointEntry : api.getGatewayEndpoints().entrySet()) {

            String gatewayEndpointName = gatewayEndpointEntry.getKey();
            // The map key is the endpoint name passed on to the availability checks, and the value
            // is the template to normalize.
            String gatewayEndpoint = getNormalizedGatewayEndpoint(gatewayEndpointEntry.getValue());

            UrlAliasOperation urlAliasOp = getUrlAliasOperationForGatewayEndpoint(api, gatewayEndpointName, gatewayEndpoint);
            addUrlAliasOperation(urlAliasOps, urlAliasOp, newUrlAliasIds);
        }

        for (URLAliasSettings globalUrlAlias : getGlobalUrlAliases()) {
            // For global templates, the template record's alias serves as the endpoint name and
            // its urlPath as the template.
            String gatewayEndpointName = globalUrlAlias.getAlias();
            String gatewayEndpoint = getNormalizedGatewayEndpoint(globalUrlAlias.getUrlPath());

            // If global gateway endpoint = default gateway endpoint for this API, skip it
            // because it might result in an error which will stop the API import. Simply ignore it
            if (globalUrlAlias.getAlias().equals("GLOBAL_GATEWAY_ENDPOINT") &&
                    endpointStartsWithDefaultEndpoint(api, gatewayEndpoint)) {
                logger.infoString(String.format("Skipping global gateway endpoint (%s) for this API due to clash with default endpoint " +
                                "API: %s version: %s apiId: %s",  globalUrlAlias.getUrlPath(), api.getApiName(), api.getApiVersion(), api.getId()));

                continue;
            }

            // Other global templates, including DEFAULT_GATEWAY_ENDPOINT, reach this point; for
            // DEFAULT_GATEWAY_ENDPOINT, checkForUrlAliasAvailability skips the checks against the
            // API's own default.
            UrlAliasOperation urlAliasOp = getUrlAliasOperationForGatewayEndpoint(api, gatewayEndpointName, gatewayEndpoint);
            addUrlAliasOperation(urlAliasOps, urlAliasOp, newUrlAliasIds);
        }

        // Any existing url alias which is not used now should be deleted. Do the URL alias deletion at the end
        // to handle update of global gateway endpoint old value.
        Set<String> urlAliasIdsToRemove = getUrlAliasesForApi(api.getId()).stream().map(existingUrlAlias -> existingUrlAlias.getAlias()).collect(Collectors.toSet());
        // Set difference. Example: indexed {a, b} and new {b, c} leave {a}, which gets one delete
        // operation; c is created by the earlier passes.
        urlAliasIdsToRemove.removeAll(newUrlAliasIds);
        for (String urlAliasIdToRemove : urlAliasIdsToRemove) {
            UrlAliasOperation urlAliasOp = UrlAliasOperation.getDeleteOperation(api.getId(), urlAliasIdToRemove);
            addUrlAliasOperation(urlAliasOps, urlAliasOp, null);
        }

        return urlAliasOps;
    }

    /**
     * Both sides are expanded for the same API and then prefix-tested in both directions, as in
     * checkAgainstDefaultEndpoint.
     */
    private boolean endpointStartsWithDefaultEndpoint(GatewayAPI api, String normalizedGatewayEndpoint) {
        String urlAliasId = getUrlAliasIdFromGatewayEndpoint(api, normalizedGatewayEndpoint);
        String defaultEndpoint = getUrlAliasIdFromGatewayEndpoint(api, "${defaultPrefix}/${apiName}/${apiVersion}");

        return defaultEndpoint.startsWith(urlAliasId) || urlAliasId.startsWith(defaultEndpoint);
    }


    /**
     * Every exception is swallowed and logged as an error, so one failing operation never stops
     * the later ones in a list. The API is looked up before the NO_CHANGE check. WebSocket server
     * endpoints are the alias id with a leading "/". An update keeps the id, so it leaves them
     * alone.
     */
    public void executeUrlAliasOperation(UrlAliasOperation urlAliasOperation) {
        try {
            APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            // The API may no longer exist; a null api skips only the WebSocket steps, not the
            // alias change itself.
            GatewayAPI api = apiManager.getApi(urlAliasOperation.getApiId());

            IServerEndpointHandler webSocketAPIDeploymentHandler = (IServerEndpointHandler) BeanConfigUtil.getInstance().getBean("webSocketAPIDeploymentHandler");
            if (urlAliasOperation.getOperationType() == UrlAliasOperation.OperationType.NO_CHANGE) { return; }

            if (urlAliasOperation.getOperationType() == UrlAliasOperation.OperationType.CREATE) {
                URLAliasSettings newUrlAlias = urlAliasOperation.getNewUrlAlias();
                // A null new alias skips the create, but the log line and the WebSocket endpoint
                // registration still run.
                if (newUrlAlias != null) create(newUrlAlias);

                logger.debugString(String.format("Gateway Endpoint management: Created new url alias %s -> %s for apiId %s",
                        urlAliasOperation.getUrlAliasId(), urlAliasOperation.getUrlPath(), urlAliasOperation.getApiId()));

                if (api != null && api.getType().equals(ServiceType.WEBSOCKET.name())) {
                    webSocketAPIDeploymentHandler.addServerEndpoint(apiManager.getService(api), "/" + urlAliasOperation.getUrlAliasId());
                    logger.debugString(String.format("Gateway Endpoint management: Added new server endpoint %s for websocket apiId %s",
                            urlAliasOperation.getUrlAliasId(), urlAliasOperation.getApiId()));
                }
            } else if (urlAliasOperation.getOperationType() == UrlAliasOperation.OperationType.UPDATE) {
                URLAliasSettings newUrlAlias = urlAliasOperation.getNewUrlAlias();
                if (newUrlAlias != null) update(newUrlAlias);

                logger.debugString(String.format("Gateway Endpoint management: Updated url alias %s -> %s for apiId %s",
                        urlAliasOperation.getUrlAliasId(), urlAliasOperation.getUrlPath(), urlAliasOperation.getApiId()));
            } else if (urlAliasOperation.getOperationType() == UrlAliasOperation.OperationType.DELETE) {
                // delete does nothing for an id that is not stored, so deleting an already-removed
                // alias still reaches the WebSocket step.
                delete(urlAliasOperation.getUrlAliasId());

                logger.debugString(String.format("Gateway Endpoint management: Deleted url alias %s for apiId %s",
                        urlAliasOperation.getUrlAliasId(), urlAliasOperation.getApiId()));

                if (api != null && api.getType().equals(ServiceType.WEBSOCKET.name())) {
                    webSocketAPIDeploymentHandler.removeServerEndpoint(apiManager.getService(api), "/" + urlAliasOperation.getUrlAliasId());
                    logger.debugString(String.format("Gateway Endpoint management: Removed server endpoint %s for websocket apiId %s",
                            urlAliasOperation.getUrlAliasId(), urlAliasOperation.getApiId()));
                }
            }
        } catch (Exception e) {
            logger.errorString(String.format("Gateway Endpoint management: skipped executing %s url alias %s -> %s for apiId %s : %s",
                    urlAliasOperation.getOperationType().name(), urlAliasOperation.getUrlAliasId(),
                    urlAliasOperation.getUrlPath(), urlAliasOperation.getApiId(), e.getMessage()));
        }
    }


    /**
     * Returns GLOBAL_GATEWAY_ENDPOINT_API_ID templates first, then DEFAULT_GATEWAY_ENDPOINT_API_ID
     * ones. The first list is freshly built, so addAll does not touch the reverse index.
     */
    public List<URLAliasSettings> getGlobalUrlAliases() {
        List<URLAliasSettings> globalUrlAliases = getUrlAliasesForApi("GLOBAL_GATEWAY_ENDPOINT_API_ID");
        globalUrlAliases.addAll(getUrlAliasesForApi("DEFAULT_GATEWAY_ENDPOINT_API_ID"));
        return globalUrlAliases;
    }

    public Collection<String> getGlobalUrlAliasIds() {
        Collection<String> globalUrlAliasIds = new ArrayList<>(getUrlAliasIdsForApi("GLOBAL_GATEWAY_ENDPOINT_API_ID"));
        globalUrlAliasIds.addAll(getUrlAliasIdsForApi("DEFAULT_GATEWAY_ENDPOINT_API_ID"));
        return globalUrlAliasIds;
    }

    /**
     * Validation also normalizes the template's urlPath. executeUrlAliasOperation swallows its own
     * failures, and per-API errors are skipped while the operations are built, so the
     * BadRequestExceptions that reach the catch come mostly from validation; they are logged with
     * a stack trace and rethrown to the create or update caller.
     */
    public void processGlobalEndpoint(URLAliasSettings globalUrlAlias) throws Exception {
        try {
            validateGlobalEndpoint(globalUrlAlias);

            List<UrlAliasOperation> urlAliasOps = getUrlAliasOperationsForGlobalEndpoint(globalUrlAlias);
            for (UrlAliasOperation urlAliasOperation : urlAliasOps) {
                executeUrlAliasOperation(urlAliasOperation);
            }
        } catch (BadRequestException e) {
            logger.errorStackTrace(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * This runs on update as well as create, so the name DEFAULT_GATEWAY_ENDPOINT is rejected
     * when it is already stored, unless it is that stored endpoint being updated.
     */
    public void validateGlobalEndpoint(URLAliasSettings globalUrlAlias) throws BadRequestException {
        if (globalUrlAlias.getAlias().equals("DEFAULT_GATEWAY_ENDPOINT") && !"DEFAULT_GATEWAY_ENDPOINT".equals(globalUrlAlias.getId())
                && get("DEFAULT_GATEWAY_ENDPOINT") != null) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0183", "DEFAULT_GATEWAY_ENDPOINT"));
        }

        String globalEndpoint = globalUrlAlias.getUrlPath();
        // The DEFAULT_GATEWAY_ENDPOINT template skips the content checks below and is only
        // normalized.
        if (!globalUrlAlias.getAlias().equals("DEFAULT_GATEWAY_ENDPOINT")) {
            checkForInvalidChars(null, globalEndpoint);
            String normalizedGlobalEndpoint = getNormalizedGatewayEndpoint(globalEndpoint);
            // The raw template text is compared with the default template. Example:
            // "${defaultPrefix}/${apiName}" is a prefix of the default and is rejected, while
            // "api/${apiName}/${apiVersion}" passes.
            if (normalizedGlobalEndpoint.startsWith("${defaultPrefix}/${apiName}/${apiVersion}") ||
                    "${defaultPrefix}/${apiName}/${apiVersion}".startsWith(normalizedGlobalEndpoint)) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0198"));
            }

            // Both placeholders must appear so that the alias each API expands to varies by name
            // and version.
            if (!globalEndpoint.contains("${apiName}") || !globalEndpoint.contains("${apiVersion}")) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0184", "${apiName}", "${apiVersion}"));
            }
        }

        // The stored urlPath becomes the normalized template, so later comparisons with the old
        // value in getUrlAliasOperationsForGlobalEndpoint use the same form.
        globalUrlAlias.setUrlPath(getNormalizedGatewayEndpoint(globalEndpoint));
    }

    public List<UrlAliasOperation> getUrlAliasOperationsForGlobalEndpoint(URLAliasSettings globalUrlAlias) throws BadRequestException {
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

        List<UrlAliasOperation> urlAliasOps = new ArrayList<>();

        String gatewayEndpointName = globalUrlAlias.getAlias();
        String gatewayEndpoint = globalUrlAlias.getUrlPath();

        // An existing template with an unchanged urlPath yields no operations. Otherwise the old
        // urlPath is kept so each API's previously expanded alias can be removed.
        URLAliasSettings existingUrlAlias = get(globalUrlAlias.getId());
        String oldGlobalEndpoint = null;
        if (existingUrlAlias != null) {
            oldGlobalEndpoint = existingUrlAlias.getUrlPath();
            if (oldGlobalEndpoint.equals(gatewayEndpoint)) return urlAliasOps;
        }

        Collection<? extends GatewayAPI> allApisFromAllTeams = apiManager.getAllApisFromAllTeams();
        for (GatewayAPI api : allApisFromAllTeams) {
            UrlAliasOperation urlAliasOp = null;
            try {
                // A failure for one API, such as a clash, is logged and that API is skipped; the
                // other APIs still get their operations.
                urlAliasOp = getUrlAliasOperationForGatewayEndpoint(api, gatewayEndpointName, gatewayEndpoint);
            } catch (RuntimeException e) {
                logger.errorString(String.format("Error during processing global gateway endpoint %s : " +
                                "Skipping URL alias creation for api %s version %s apiId %s, due to error %s", globalUrlAlias.getAlias(),
                        api.getApiName(), api.getApiVersion(), api.getId(), e.getMessage()));
                continue;
            }

            addUrlAliasOperation(urlAliasOps, urlAliasOp, null);

            if (oldGlobalEndpoint != null) {
                String urlAliasIdToRemove = getUrlAliasIdFromGatewayEndpoint(api, oldGlobalEndpoint);
                // The old expanded alias is deleted only when the API does not also use it as its
                // own endpoint or default endpoint, so an update never removes an alias the API
                // still owns.
                if (!nonGlobalUrlAliasIdsForApi(api).contains(urlAliasIdToRemove)) {
                    UrlAliasOperation urlAliasRemoveOp = UrlAliasOperation.getDeleteOperation(api.getId(), urlAliasIdToRemove);
                    addUrlAliasOperation(urlAliasOps, urlAliasRemoveOp, null);
                }
            }
        }

        return urlAliasOps;
    }

    /**
     * Expands each of the API's own endpoint templates and adds its encoded default endpoint.
     * Normalizing a stored template may throw BadRequestException.
     */
    public List<String> nonGlobalUrlAliasIdsForApi(GatewayAPI api) {
        List<String> urlAliasIds = new ArrayList<>();
        if (api.getGatewayEndpoints() != null) {
            for (String gatewayEndpoint : api.getGatewayEndpoints().values()) {
                urlAliasIds.add(getUrlAliasIdFromGatewayEndpoint(api, getNormalizedGatewayEndpoint(gatewayEndpoint)));
            }
        }
        urlAliasIds.add(getDefaultGatewayEndpoint(api));
        return urlAliasIds;
    }

    /**
     * Runs from delete before the template record is removed. For each API the template is
     * expanded and the resulting alias deleted unless the API owns it itself; delete ignores ids
     * that are not stored.
     */
    public void deleteGlobalEndpoint(URLAliasSettings globalUrlAlias) throws Exception {
        try {
            logger.infoString("Removing global gateway endpoint " + globalUrlAlias.getAlias());
            APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            String gatewayEndpoint = globalUrlAlias.getUrlPath();
            Collection<? extends GatewayAPI> allApisFromAllTeams = apiManager.getAllApisFromAllTeams();
            for (GatewayAPI api : allApisFromAllTeams) {
                String urlAliasIdToRemove = getUrlAliasIdFromGatewayEndpoint(api, gatewayEndpoint);
                if (!nonGlobalUrlAliasIdsForApi(api).contains(urlAliasIdToRemove)) delete(urlAliasIdToRemove);
            }
        } catch (BadRequestException e) {
            logger.errorStackTrace(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public void notifyCreate(NotifyData notifyData) {
        // The base class handles the notification first, then the IS registration is replayed on
        // this node. The caller from the notification is set only on the loaded object and is not
        // saved, and failures are logged rather than rethrown.
        super.notifyCreate(notifyData);
        final String id = notifyData.getId();
        logger.debugString(() -> "URLAliasesNotificationSender notifyCreate: cache for id: " + id);
        try {
            URLAliasSettings alias = get(id);
            if (alias != null) {
                alias.setCaller((String) notifyData.getProperty(CALLER));
                if(applicableForIS(alias)) {
                    isURLAliasesManager.create(alias);
                }
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        // Mirrors notifyCreate, with an IS update instead of a create.
        super.notifyUpdate(notifyData);
        final String id = notifyData.getId();
        logger.debugString(() -> "URLAliasesNotificationSender notifyUpdate: cache for id: " + id);
        try {
            URLAliasSettings alias = get(id);
            if (alias != null) {
                alias.setCaller((String) notifyData.getProperty(CALLER));
                if(applicableForIS(alias)) {
                    isURLAliasesManager.update(alias);
                }
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyDelete(NotifyData notifyData) {
        // The sender deleted the record before notifying, so IS is told by id and caller alone,
        // without an applicableForIS check. The base class runs last, after the IS step.
        final String id = notifyData.getId();
        logger.debugString(() -> "URLAliasesNotificationSender notifydelete: cache for id: " + id);
        try {
            if (id != null) {
                String caller = (String) notifyData.getProperty(CALLER);
                isURLAliasesManager.delete(id, caller);
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
        super.notifyDelete(notifyData);
    }


    /**
     * Returns the same handler that the CRUD methods in this class use.
     */
    public PersistenceHandler.GatewayPersistenceHandler<String, URLAliasSettings> getUrlAliasesPersistenceHandler() {
        return getPersistenceHandler();
    }

    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        // Deletes run one after another through delete, with its IS, global-template and
        // notification steps; the first exception stops the remaining ids.
        for (String id : ids) {
            this.delete(id);
        }
    }
}
