/*
 * Runs gateway asset searches and returns one result per requested type, keyed by the type's
 * lowercase name. Integration Server backed types are listed through an IISAssetsSearch chosen by
 * provider and paged in memory. Other types go through the private search, which first expands
 * comma-separated OR-token fields into several field arrays and then, for each array, counts,
 * aggregates or fetches from the repository the SearchFactory gives for that type, merging the
 * pieces. All three repository paths narrow results the same way: with teamwork enabled,
 * applications, APIs, plans and packages are limited to the current user's team assets, and API
 * searches with a deployment filter keep only APIs whose deployments match. The helpers at the end
 * resolve entity ids from a single field match.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.APIDeploymentTypes;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.core.api.deployments.APIDeployments;
import com.zallador.apigateway.core.datastore.IGatewayElasticSearchRepository;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.core.GatewayQueryHelper;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.aggregation.IAggregation;
import com.zallador.apigateway.core.search.impl.IISAssetsSearch;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.search.impl.SearchFactory.TYPES;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.ISUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.ISearchManager;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SearchManager {

    public static final String BEAN_NAME = "searchManager";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SearchManager.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

    @Autowired
    private ISearchManager isSearchManager;

    /**
     * Every repository, IS asset implementation, default field list and mandatory field list is
     * resolved through getSearchFactory(), so the factory set here decides where all searches run.
     */
    @Autowired
    SearchFactory searchFactory;

    public ISearchManager getIsSearchManager() {
        return isSearchManager;
    }

    public void setIsSearchManager(ISearchManager isSearchManager) {
        this.isSearchManager = isSearchManager;
    }

    public SearchFactory getSearchFactory() {
        return searchFactory;
    }

    public void setSearchFactory(SearchFactory searchFactory) {
        this.searchFactory = searchFactory;
    }

    /**
     * Passes isExport false, so the fetch path projects the context, default and mandatory fields
     * instead of returning every field.
     */
    public Map<String, Object> search(SearchContext searchContext) {
        return search(searchContext, false);
    }

    /**
     * Returns an Integer for counts, a Map for aggregations and a Collection for fetches, which is
     * why the declared type is Object; the public search stores whichever it gets under the type
     * key.
     */
    private Object search(SearchContext searchContext, TYPES type, boolean isExport) {

        Collection<SearchField[]> searchFields = getMultipleValueFields(searchContext);

        // A null result means no OR-token field was found; the single null entry makes each loop
        // below run once, and each callee then falls back to searchContext.getInput().
        if (searchFields == null) {
            searchFields = new ArrayList<>();
            searchFields.add(null);
        }

        // Count is checked before aggregation, so a context with both flags set only counts. With
        // name=a,b expanded into two arrays, the counts of each pass are added, e.g. 3 for a and 2
        // for b gives 5.
        if (searchContext.isCount()) {
            int cnt = 0;
            for (SearchField[] searchField : searchFields) {
                cnt += countAPIGatewayAssets(searchContext, type, searchField);
            }
            return cnt;
        } else if (searchContext.isAggregation()) {
            // Aggregation maps of the expanded passes are merged with putAll, so a key produced by
            // a later pass replaces the same key from an earlier one.
            Map<String, Object> resultColl = new HashMap<>();
            for (SearchField[] searchField : searchFields) {
                resultColl.putAll(aggregations(searchContext, type, searchField));
            }
            return resultColl;
        } else {
            // Fetched assets of every expanded pass are appended in expansion order into one list,
            // with no removal of duplicates.
            Collection resultColl = new ArrayList();
            for (SearchField[] searchField : searchFields) {
                resultColl.addAll(getAPIGatewayAssets(searchContext, isExport, type, searchField));
            }

            return resultColl;
        }
    }


    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map<String, Object> search(SearchContext searchContext, boolean isExport) {

        TYPES[] types = searchContext.getTypes();

        Map<String, Object> results = new HashMap<>();

        // Each requested type adds exactly one entry to results, e.g. TYPES.API is stored under
        // "api".
        for (TYPES type : types) {

            String key = type.toString().toLowerCase();

            //For IS assets
            if (type.isISType()) {
                // IS-backed types are not in a gateway repository; the factory supplies a listing
                // implementation per type instead.
                IISAssetsSearch isAssets = getSearchFactory().getISAssetImpl(type);

                SearchField[] input = searchContext.getInput();
                // Only the first input field's value is used as the search string, whatever its
                // key; "*" is used when there is no input.
                String searchString = "*";
                if (input != null && input.length > 0) {
                    searchString = input[0].getFieldValue();
                }

                // Every ".*" substring is removed before the listing call, e.g. "admin.*" becomes
                // "admin" and ".*" alone becomes an empty string.
                searchString = searchString.replaceAll("\\.\\*", "");
                Collection collection = null;

                // The provider defaults to "local"; LDAPGROUPS switches it to "LDAP" and CDSGROUPS
                // to "CDS".
                String provider = "local";

                //if group type is LDAPGroup, search in LDAP

                if (type == TYPES.LDAPGROUPS) {
                    provider = "LDAP";
                }else if (type == TYPES.CDSGROUPS){
                    provider = "CDS";
                }

                collection = isAssets.listIsAssets(provider, searchString);

                //if not count, apply from and size conditions
                if (!searchContext.isCount()) {
                    if (collection != null) {
                        // A size of -1 means no paging and the whole collection is returned;
                        // otherwise from items are skipped and at most size are kept, e.g. from 10
                        // and size 5 over 30 items yields the items at indexes 10 to 14. The from
                        // value is ignored when size is -1.
                        if (searchContext.getSize() != -1) {
                            results.put(key, collection.stream().skip(searchContext.getFrom()).limit(searchContext.getSize()).collect(Collectors.toList()));
                        } else {
                            results.put(key, collection);
                        }
                    } else {
                        // A null listing is reported as an empty list, so callers can always read
                        // a collection under the key.
                        results.put(key, Collections.EMPTY_LIST);
                    }

                } else {
                    // For counts the whole listing size is returned, with from and size not
                    // applied; a null listing counts as 0.
                    results.put(key, collection == null ? 0 : collection.size());
                }

            } else if (type.equals(TYPES.URL_ALIAS)) { //URL Alias to API

            	// The rewritten context keeps only the types, fields and count flag of the
            	// original, so from, sort, aggregation, team and deployment settings do not reach
            	// URL alias searches.
            	SearchContext updatedSearchContext = updateSearchContextForUrlAlias(searchContext);
                results.put(key, search(updatedSearchContext, type, isExport));

            } else if(type.equals(TYPES.OAUTH2MATERIALIZEDTOKEN)) {
                // Before fetching oauthMaterializedTokens, invoke
                // removeExpiredAccessTokens IS service to remove token which are expired
                ISUtils isUtils = (ISUtils) BeanConfigUtil.getInstance().getBean("isUtils");
                // Expired access tokens are removed through the IS service before the search so
                // they are not listed or counted.
                isUtils.invokeISService("pub.oauth", "removeExpiredAccessTokens", null);
                results.put(key, search(searchContext, type, isExport));
            }else {
                results.put(key, search(searchContext, type, isExport));
            }
        }

        return results;
    }

	/**
	 * Fetches every non-IS type that has a non-empty sag asset type, with a null context and
	 * isExport true, so each type returns all fields from offset 0 with size -1, except event
	 * types, which use the configured defaultSearchResultSize. A null context is not a promotion,
	 * so team narrowing still applies when teamwork is enabled. Results are merged into a set, so
	 * equal assets from different types appear once.
	 */
	public Collection<ModelAcceptVisitor> getAllAPIGatewayAssets() {
		return Arrays.stream(TYPES.values()).filter(type -> !type.isISType() && StringUtils.isNotEmpty(type.getSagAssetType())).map(type -> {
			return getAPIGatewayAssets(null, true, type);
		}).flatMap(Collection::stream).collect(Collectors.toSet());
	}

    /**
     * Unlike search, this path does not expand OR-token fields; the context input is passed as is
     * for each type, and results are merged into a set.
     */
    public Collection<ModelAcceptVisitor> getAPIGatewayAssets(SearchContext searchContext, boolean isExport) {
        TYPES[] types = searchContext.getTypes();
        Collection<ModelAcceptVisitor> results = new HashSet<>();
        for (TYPES type : types) {
            //To skip IS assets
            if (!type.isISType() &&
                    ((isExport && StringUtils.isNotEmpty(type.getSagAssetType())) ||
                    !isExport)) {
                // A failure for one type is logged and skipped, so assets already gathered for
                // other types are still returned.
                try {

                    Collection<ModelAcceptVisitor> typeResult =
                            getAPIGatewayAssets(searchContext, isExport, type);

                    results.addAll(typeResult);
                } catch(Exception ex) {
                    LOG_RES.logger().error("0600.9999",
                                "Exception while trying to fetch assets of type -" + type, ex);
                }
            }
        }

        return results;
    }

    /**
     * Returns an empty map when the context is null, the type has no repository, or the context
     * does not request aggregation.
     */
    public Map<String, Object> aggregations(SearchContext searchContext, TYPES type, SearchField[] searchField) {
        if (searchContext == null) {
            return new HashMap<>();
        }
        IGatewayElasticSearchRepository repository = getSearchFactory().getGatewayRepository(type);
        if (repository == null) {
            return new HashMap<>();
        }

        // Get condition
        String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        // An expanded field array from the OR-token split replaces the context input for this
        // pass; null means the context input is used unchanged.
        SearchField[] input = (searchField != null) ? searchField : searchContext.getInput();

        RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(input, condition);
        boolean deploymentFilterUsed = false;
        // check if search is for APIs and its deployment type needs to be filtered
        if (type == TYPES.API) {
            deploymentFilterUsed = isDeploymentFilterUsed(searchContext);
        }

        // if aggregation is requested
        if (searchContext.isAggregation()) {
            // get list of aggregation objects
            List<IAggregation> aggregations = searchContext.getAggregations();

            // Team narrowing runs first; the deployment filter, when present, is then applied to
            // the team's asset ids only, so an API must be both in the user's team and on a
            // matching deployment.
            if (TeamUtils.isTeamWorkEnabled() &&
                    (type == TYPES.APPLICATION || type == TYPES.API || type == TYPES.PLAN || type == TYPES.PACKAGE)) {
                Set<String> assetIds = getAssetsForCurrentUser(searchContext, type);
                // check if search context has deployment filter and if assets have deployment values that cannot
                // be filtered by IGatewayRepository
                if (deploymentFilterUsed) {
                    // return filtered list of assets based on selected deployment
                    assetIds = filterDeploymentTypes(searchContext,assetIds);
                }
                return GatewayQueryHelper.aggregations(repository, queryFilter, CoreUtils.getNotExistsKeys(input),
                        new ArrayList<>(assetIds), aggregations);
            }

            // Without team narrowing, the deployment filter is checked against the ids of every
            // API the APIManager returns.
            if (deploymentFilterUsed) {
                // return filtered list of assets based on selected deployment
                Set<String> assetIds = filterDeploymentTypes(searchContext);
                return GatewayQueryHelper.aggregations(repository, queryFilter, CoreUtils.getNotExistsKeys(input),
                        new ArrayList<>(assetIds),aggregations);
            }

            return GatewayQueryHelper.aggregations(repository, queryFilter, CoreUtils.getNotExistsKeys(input), aggregations);
        }
        return new HashMap<>();
    }

    /**
     * Follows the same order as aggregations: null context or no repository gives 0, then team
     * narrowing, then deployment filtering, then an unrestricted count. Unlike the fetch path, it
     * does not check the promotion flag.
     */
    private int countAPIGatewayAssets(SearchContext searchContext, TYPES type, SearchField[] searchField) {
        if(searchContext == null){
            return 0;
        }
        IGatewayRepository repository = getSearchFactory().getGatewayRepository(type);
        if(repository == null){
            return 0;
        }

        //Get condition
        String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        SearchField[] input = (searchField != null) ? searchField : searchContext.getInput();

        RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(input, condition);
        boolean deploymentFilterUsed = false;
        // check if search is for APIs and its deployment type needs to be filtered
        if (type == TYPES.API) {
            deploymentFilterUsed = isDeploymentFilterUsed(searchContext);
        }
        //if count is true
        if (searchContext.isCount()) {

            if (TeamUtils.isTeamWorkEnabled() &&
                    (type == TYPES.APPLICATION || type == TYPES.API || type == TYPES.PLAN || type == TYPES.PACKAGE)) {
                Set<String> assetIds = getAssetsForCurrentUser(searchContext, type);
                // check if search context has deployment filter and if assets have deployment values that cannot
                // be filtered by IGatewayRepository
                if (deploymentFilterUsed) {
                    // return filtered list of assets based on selected deployment
                    assetIds = filterDeploymentTypes(searchContext,assetIds);
                }
                // Counts use the GatewayQueryHelper in the datastore.query package, which is a
                // different class from the imported one used for aggregations.
                return com.zallador.apigateway.core.datastore.query.GatewayQueryHelper.count(repository, queryFilter, CoreUtils.getNotExistsKeys(input), new ArrayList<>(assetIds));
            }

            if (deploymentFilterUsed) {
                // count only the filtered assets
                Set<String> assetIds = filterDeploymentTypes(searchContext);
                return com.zallador.apigateway.core.datastore.query.GatewayQueryHelper.count(repository, queryFilter, CoreUtils.getNotExistsKeys(input), new ArrayList<>(assetIds));
            }
            return com.zallador.apigateway.core.datastore.query.GatewayQueryHelper.count(repository, queryFilter, CoreUtils.getNotExistsKeys(input));
        }
        return 0;
    }

    /**
     * Passes no expanded field array, so the context input is used as the filter.
     */
    private Collection<ModelAcceptVisitor> getAPIGatewayAssets(SearchContext searchContext, boolean isExport, TYPES type) {
        return getAPIGatewayAssets(searchContext, isExport, type, null);
    }

    private Collection<ModelAcceptVisitor> getAPIGatewayAssets(SearchContext searchContext, boolean isExport, TYPES type, SearchField[] searchField) {

        // Types without a gateway repository yield an empty list rather than an error.
        IGatewayRepository gatewayRepository = getSearchFactory().getGatewayRepository(type);
        if(gatewayRepository == null){
            return Collections.emptyList();
        }
        String sortByfield = null;
        GatewayQuery.GatewaySortOrder order = null;

        RegexQueryFilter queryFilter = null;

        List<String> keys = null;

        // These defaults, all fields from offset 0 with no size limit, are what a null context
        // searches with.
        String[] fields = new String[] {"*"};
        int from = 0;
        int size = -1;

        // Rewriting here covers callers that do not go through search. Rewriting an already
        // rewritten context keeps its id value, because the first input of a rewritten context is
        // the id field, so the double rewrite on the search path changes nothing.
        if (type.equals(TYPES.URL_ALIAS)){
        	searchContext = updateSearchContextForUrlAlias(searchContext);
        }

        if(searchContext != null){
            //Get condition
            String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
            SearchField[] input = (searchField != null) ? searchField : searchContext.getInput();

            queryFilter = CoreUtils.getRegexQueryFilter(input, condition);
            keys = CoreUtils.getNotExistsKeys(input);

            // Export keeps the "*" projection so whole assets are returned; only normal searches
            // narrow the fields.
            if(!isExport){
                List<String> defaultFields = getSearchFactory().getDefaultFields().getOrDefault(type, new ArrayList<>());

                //if fields coming in search context use it else use specific fields if fields list is there for type
                String[] searchContextFields = searchContext.getFields();
                // Field choice order: fields named in the context, then the type's default fields,
                // then "*".
                if(searchContextFields != null && searchContextFields.length != 0) {
                    fields = searchContextFields;
                }else if(!defaultFields.isEmpty()){
                    fields = defaultFields.toArray(new String[0]);
                }

                // check if any mandatory field is present for the type
                List<String> mandatoryFields = getSearchFactory().getMandatoryFields().getOrDefault(type, new ArrayList<>());
                // Mandatory fields are merged through a set, which drops duplicates and loses
                // order; with "*" selected the result is "*" plus the mandatory names, e.g. {"*",
                // "id"}.
                if(CollectionUtils.neitherNullNorEmpty(mandatoryFields)){
                    Set<String> fieldSet = Arrays.stream(fields).collect(Collectors.toSet());
                    fieldSet.addAll(mandatoryFields);
                    fields = fieldSet.toArray(new String[0]);
                }
            }

            from = searchContext.getFrom();
            size = searchContext.getSize();
            sortByfield = searchContext.getSortByField();
            order = searchContext.getSortOrder();
        }
        /**
         * For event-based types, when no size is given, the configured defaultSearchResultSize is used as the size.
         */
        size = TYPES.isEventType(type) && size == -1 ? CommonUtils.getExtendedConfigurationIntValue("defaultSearchResultSize", -1) : size;

        // Only a non-null context can mark a promotion, and a promotion skips the team narrowing
        // below but not the deployment filter.
        boolean isPromotionScenario = (searchContext == null) ? false : searchContext.isPromotion();

        boolean deploymentFilterUsed = false;
        // check if search is for APIs and its deployment type needs to be filtered
        if (type == TYPES.API) {
            deploymentFilterUsed = isDeploymentFilterUsed(searchContext);
        }

        // for Application, API, Plan, Package check if team is enabled and current user is member of team then
        // return asset only if they are part of the user team even if they matches search criteria
        // else return asset based on query filter
        if (!isPromotionScenario && TeamUtils.isTeamWorkEnabled() &&
                (type == TYPES.APPLICATION || type == TYPES.API || type == TYPES.PLAN || type == TYPES.PACKAGE)) {
            // Ids are passed as an explicit list, so the repository query is limited to them in
            // addition to the regex filter, sort and paging.
            Set<String> assetIds = getAssetsForCurrentUser(searchContext, type);
            // check if search context has deployment filter and if assets have deployment values that cannot
            // be filtered by IGatewayRepository
            if (deploymentFilterUsed) {
                // return the filtered assets
                assetIds =  filterDeploymentTypes(searchContext,assetIds);
            }
            return com.zallador.apigateway.core.datastore.query.GatewayQueryHelper.findBasedOnRegex(gatewayRepository, fields, queryFilter, keys, from, size, sortByfield, order, new ArrayList<>(assetIds));
        }

        if (deploymentFilterUsed) {
            // return the filtered assets
            Set<String> assetIds = filterDeploymentTypes(searchContext);
            return com.zallador.apigateway.core.datastore.query.GatewayQueryHelper.findBasedOnRegex(gatewayRepository, fields, queryFilter, keys, from, size, sortByfield, order, new ArrayList<>(assetIds));
        }
        // No team or deployment narrowing applies, so only the regex filter, not-exists keys,
        // paging and sort restrict the result.
        return com.zallador.apigateway.core.datastore.query.GatewayQueryHelper.findBasedOnRegex(gatewayRepository, fields, queryFilter, keys, from, size, sortByfield, order);
    }

    /**
     * Any non-empty string counts as a filter, e.g. " " is treated as set;
     * buildDeploymentFilterList then finds no deployment type in it, so no API passes.
     */
    private boolean isDeploymentFilterUsed(SearchContext searchContext) {
        // check if search context is not null and if it has deployment filter
        if (searchContext == null) {
            return false;
        }
        String deploymentFilter = searchContext.getDeploymentFilter();
        return (deploymentFilter != null && !deploymentFilter.isEmpty());
    }

    private Set<String> filterDeploymentTypes(SearchContext searchContext) {
        // Loads every API through the APIManager bean only to collect their ids, then filters them
        // one by one.
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        return filterDeploymentTypes(searchContext,apiManager.getAllApis().parallelStream().map(api -> api.getId()).collect(Collectors.toSet()));
    }

    private Set<String> filterDeploymentTypes(SearchContext searchContext, Set<String> assetIds) {
        // Returns the given set unchanged when the context has no deployment filter.
        if (!isDeploymentFilterUsed(searchContext)) {
            return assetIds;
        }
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        // The filter list is built once, before the per-asset checks run in parallel.
        List<APIDeploymentTypes> deploymentFilter = buildDeploymentFilterList(searchContext);
        // filter assets
        return assetIds.parallelStream().filter(assetID -> {
            GatewayAPI api = apiManager.getApi(assetID);
            // APIDeployments fills the deployments of the loaded API; if that fails, the error is
            // logged and the check goes on with whatever deployments the API already holds.
            APIDeployments apiDeployments = new APIDeployments(api);
            try {
                apiDeployments.addApiDeployments();
            } catch (EffectivePolicyException e) {
                LOG_RES.logger().errorStackTrace(e.getMessage() != null ? e.getMessage() : e.getClass().toString(), e);
            }
            // check for null value
            if (api.getDeployments() == null) {
                return false;
            }

            // An API is kept when at least one of its deployments is among the selected types.
            return api.getDeployments().stream().anyMatch(depoymentType -> deploymentFilter.contains(depoymentType));
        }).collect(Collectors.toSet());
    }

    /**
     * Each deployment type is matched independently and case-insensitively as a substring of the
     * filter string, so one string can select several types; a match on the microgateway text adds
     * both MICROGATEWAY and MICROGATEWAY_PROXY. A string that contains none of the texts gives an
     * empty list.
     */
    private List<APIDeploymentTypes> buildDeploymentFilterList(SearchContext searchContext) {
        List<APIDeploymentTypes> searchDeploymentFilter = new ArrayList<>();
        // Only reached after isDeploymentFilterUsed returned true, so the value is non-null and
        // non-empty here.
        String deploymentFilter = searchContext.getDeploymentFilter();
        // check for API_GATEWAY
        if (deploymentFilter.toLowerCase(Locale.ENGLISH)
                .contains(APIDeploymentTypes.API_GATEWAY.toString().toLowerCase(Locale.ENGLISH))) {
            searchDeploymentFilter.add(APIDeploymentTypes.API_GATEWAY);
        }
        // check for MICROGATEWAY
        if (deploymentFilter.toLowerCase(Locale.ENGLISH)
                .contains(APIDeploymentTypes.MICROGATEWAY.toString().toLowerCase(Locale.ENGLISH))) {
            searchDeploymentFilter.add(APIDeploymentTypes.MICROGATEWAY);

            // the microgateway filter also matches MICROGATEWAY_PROXY deployments
            searchDeploymentFilter.add(APIDeploymentTypes.MICROGATEWAY_PROXY);
        }
        // check for APPMESH
        if (deploymentFilter.toLowerCase(Locale.ENGLISH)
                .contains(APIDeploymentTypes.APPMESH.toString().toLowerCase(Locale.ENGLISH))) {
            searchDeploymentFilter.add(APIDeploymentTypes.APPMESH);
        }
        return searchDeploymentFilter;
    }

    /**
     * Types other than application, API, plan and package, and any exception from TeamUtils, leave
     * the set empty; the error is logged, not rethrown. A null context uses an empty team filter.
     */
    private Set<String> getAssetsForCurrentUser(SearchContext searchContext, TYPES type) {
        List<String> teamFilter = new ArrayList<>();
        if (searchContext != null) {
            teamFilter = searchContext.getTeamFilter();
        }
        //check if current user is part of any teams where assets have been assigned
        Set<String> assetIds = new HashSet<>();
        try {
            switch (type) {
                case APPLICATION:
                    assetIds = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.APPLICATIONS, teamFilter);
                    break;
                case API:
                    assetIds = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.APIS, teamFilter);
                    break;
                case PLAN:
                    assetIds = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.PLANS, teamFilter);
                    break;
                case PACKAGE:
                    assetIds = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.PACKAGES, teamFilter);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
        return assetIds;
    }

    /**
     * Builds a fresh context whose id field takes the original's first input value, or ".*" when
     * there is none. The apiId field holds the two literal id names joined by "|", so under the
     * regex filter either of them matches. The condition is "and" and size is -1, and only types,
     * fields and the count flag are copied from the original.
     */
    private SearchContext updateSearchContextForUrlAlias(SearchContext originalSearchContext) {
        SearchContext updatedSearchContext = new SearchContext();
        SearchField[] urlAliasSearchFields = new SearchField[2];
        SearchField aliasField = new SearchField();
        aliasField.setFieldKey("id");
        aliasField.setFieldValue(originalSearchContext != null && originalSearchContext.getInput() != null && originalSearchContext.getInput().length > 0?originalSearchContext.getInput()[0].getFieldValue():".*");
        SearchField apiIdField = new SearchField();
        apiIdField.setFieldKey("apiId");
        apiIdField.setFieldValue(String.format("%s|%s","URL_ALIAS_API_ID", "GLOBAL_GATEWAY_ENDPOINT_API_ID"));
        urlAliasSearchFields[0] = aliasField;
        urlAliasSearchFields[1] = apiIdField;
        updatedSearchContext.setInput(urlAliasSearchFields);
        updatedSearchContext.setCondition("and");
        updatedSearchContext.setSize(-1);
        updatedSearchContext.setTypes(originalSearchContext == null?null:originalSearchContext.getTypes());
        updatedSearchContext.setFields(originalSearchContext == null?null:originalSearchContext.getFields());
        updatedSearchContext.setCount(originalSearchContext == null?false:originalSearchContext.isCount());
        return updatedSearchContext;
    }

    /**
     * Expands the first field whose key carries an OR token. Its value is split on commas, and one
     * full copy of the input is built per part; each copy's next OR-token field is expanded in
     * turn. Example: input {name=a,b ; type=REST} gives two arrays, {name=a, type=REST} and
     * {name=b, type=REST}. Returns null when input is null or has no OR-token field, which the
     * caller treats as a single pass.
     */
    private Collection<SearchField[]> getMultipleValueFields(SearchContext searchContext){

        // Every input field is assumed non-null; a null entry in the array would fail at
        // isOrTokenKey.
        SearchField[] input = searchContext.getInput();
        String keyName;
        String[] fieldValues;

        if(input == null){
            return null;
        }

        for (SearchField searchField : input) {
            if (searchField.isOrTokenKey()) {
                keyName = searchField.getRawFieldKey();
                //apply the commas to individual fields
                fieldValues = searchField.getFieldValue().split(",");

                Collection<SearchField[]> fields = new ArrayList<>();
                for (int j = 0; j < fieldValues.length; j++) {
                    SearchContext expanded = new SearchContext();
                    expanded.setInput(createNewSearchField(input, keyName, fieldValues[j]));
                    // A null result means the copy has no further OR-token field, so the copy
                    // itself becomes one result array; otherwise all of its further expansions are
                    // added.
                    Collection<SearchField[]> further = getMultipleValueFields(expanded);
                    fields.addAll(further != null ? further : Collections.singletonList(expanded.getInput()));
                }
                // Only the first OR-token field is handled in this loop; any later ones are
                // handled by the recursion above.
                return fields;
            }
        }

        return null;
    }

    /**
     * Builds fresh SearchField objects so the caller's input array is left unchanged. The OR-token
     * field with the raw key replaceKey takes that key and the single replacement value, and every
     * other field keeps its own key, value and range.
     */
    private SearchField[] createNewSearchField(SearchField[] input, String replaceKey, String replaceValue){

        SearchField[] newField = new SearchField[input.length];

        for(int i = 0 ; i<input.length; i++){

            SearchField n = new SearchField();
            // Fields are matched by raw key, so every OR-token field sharing that raw key receives
            // the same replacement value; replaced fields do not copy the original range.
            if(input[i].isOrTokenKey() && input[i].getRawFieldKey().equals(replaceKey)){
                n.setFieldKey(replaceKey);
                n.setFieldValue(replaceValue);
            }else{
                n.setFieldKey(input[i].getFieldKey());
                n.setFieldValue(input[i].getFieldValue());
                n.setRange(input[i].getRange());
            }

            newField[i] = n;
        }

        return newField;
    }


    /**
     * The search runs without export, and the value under resultKey must be a list of
     * GatewayEntity objects, so the context must not request a count or aggregation, whose results
     * are a number or a map. An empty search result or a missing key gives an empty set.
     */
    public Set<String> getIdsBasedOnNames(SearchContext searchContext, String resultKey) {
        Map<String, Object> searchResult = search(searchContext);
        if (searchResult == null || searchResult.isEmpty()) {
            return new HashSet<>();
        }
        List matchingObjects = (List<GatewayEntity>) searchResult.get(resultKey);
        if (matchingObjects == null || matchingObjects.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> ids = new HashSet<>();
        for (Object matchingObject : matchingObjects) {
            ids.add(((GatewayEntity) matchingObject).getEntityId());
        }
        return ids;
    }

    /**
     * Builds a single-type context with one field filter and size -1, so every match is returned
     * before ids are collected.
     */
    public Set<String> getIdsBasedOnNames(String fieldName, String fieldValue, TYPES searchType, String resultKey) {
        SearchContext searchContext = new SearchContext();
        searchContext.setTypes(new TYPES[] { searchType });
        SearchField searchField = new SearchField();
        searchField.setFieldKey(fieldName);
        searchField.setFieldValue(fieldValue);
        searchContext.setInput(new SearchField[] { searchField });
        searchContext.setSize(-1);
        return getIdsBasedOnNames(searchContext, resultKey);
    }
    
    /**
     *
     * @param fieldName - Name of the field to be searched on
     * @param fieldValue - Value of the field to be searched on
     * @param searchType - Type of the assets to be searched
     * @param resultKey - Key of the result list in the search result
     * @return the id of the first matching asset, or null if none matches
     */
    public String getIdBasedOnName(String fieldName, String fieldValue, TYPES searchType, String resultKey) {
        Set<String> idsBasedOnNames = getIdsBasedOnNames(fieldName, fieldValue, searchType,resultKey);
        // The ids are in a HashSet, so when several assets match, which id iterator().next()
        // returns does not follow any search order.
        return idsBasedOnNames != null && !idsBasedOnNames.isEmpty()?idsBasedOnNames.iterator().next():null;
    }

}
