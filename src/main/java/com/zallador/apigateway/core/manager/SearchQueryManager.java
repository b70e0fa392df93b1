/*
 * Manages saved search queries: it reads, creates, updates, deletes and lists them through the
 * persistence handler inherited from BaseManager. After each write it sends a create, update or
 * delete notification keyed by the query id. Create and update run validate and a name-uniqueness
 * scan before saving. A failure in either goes through logError, which throws BadRequestException,
 * so nothing is saved or notified. A condition left null is stored as "or" whenever the query is
 * rebuilt.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.searchQuery.SearchQuery;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class SearchQueryManager extends BaseManager<SearchQuery> {

    public static final String BEAN_NAME = "searchQueryManager";
    /**
     * LOG_RES supplies both the logger and the localized messages, looked up by keys such as
     * "0011.0002", that logError turns into exceptions.
     */
    private final static PGLoggingResources LOG_RES = new PGLoggingResources(SearchQueryManager.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Spring injects this field, and only validate uses it, to check each search type.
     */
    @Autowired
    SearchFactory searchFactory;

    public SearchQueryManager() {
        super(NotifierType.SEARCH_QUERY_MANAGER, GatewayEntityType.SEARCH_QUERY);
    }

    /**
     * An unknown id gives null; the miss is only traced, never raised, so callers must handle
     * null.
     */
    public SearchQuery getSearchQuery(String searchId){
        boolean isTraceEnabled = logger.isTraceEnabled();
        if (isTraceEnabled) {
            logger.traceString("read search query - " + searchId);
        }
        SearchQuery searchQuery = getPersistenceHandler().getEntity(searchId);
        if(searchQuery == null){
            if(isTraceEnabled) {
                logger.traceString("could not able to locate the search query - " + searchId);
            }
        }

        return searchQuery;
    }

    public SearchQuery createSearchQuery(SearchQuery searchQuery) throws BadRequestException {
        validate(searchQuery);
        // Throws when any stored query already has this name, even if the caller supplied an id.
        isSearchQueryExists(searchQuery.getName());
        SearchQuery newSearchQuery = searchQuery;
        // Only a query without an id is copied with a fresh UUID and a defaulted condition. A
        // query that has an id is saved exactly as given, so a null condition stays null in that
        // case.
        if (searchQuery.getId() == null) {
            newSearchQuery = new SearchQuery.Builder()
                    .withId(PGUuidStringGenerator.generate())
                    .withName(searchQuery.getName())
                    .withDescription(searchQuery.getDescription())
                    .withSearchTypes(searchQuery.getSearchTypes())
                    .withSearchScope(searchQuery.getSearchScope())
                    .withCondition(searchQuery.getCondition() == null ? "or" : searchQuery.getCondition())
                    .build();
        }
        getPersistenceHandler().saveEntity(newSearchQuery.getId(), newSearchQuery);
        sendCreateNotification(newSearchQuery.getId());

        return newSearchQuery;
    }

    public SearchQuery updateSearchQuery(SearchQuery searchQuery, String id) throws BadRequestException{

        SearchQuery newSearchQuery = searchQuery;
        // The query is rebuilt when the condition is missing or its id differs from the given id,
        // and the rebuilt copy takes the given id.
        if(searchQuery.getCondition() == null || !Objects.equals(id, searchQuery.getId())) {
            newSearchQuery = new SearchQuery.Builder()
                    .withId(id)
                    .withName(searchQuery.getName())
                    .withDescription(searchQuery.getDescription())
                    .withSearchTypes(searchQuery.getSearchTypes())
                    .withSearchScope(searchQuery.getSearchScope())
                    .withCondition(searchQuery.getCondition() == null ? "or" : searchQuery.getCondition())
                    .build();
        }

        // Validation runs on the rebuilt copy, so a null condition has already become "or" by this
        // point.
        validate(newSearchQuery);
        SearchQuery oldSearchQuery = getSearchQuery(id);
        // An unknown id returns null without saving or notifying.
        if(oldSearchQuery == null) {
            return null;
        }

        // The uniqueness scan runs only when the name changes; otherwise the stored query itself
        // would match its own name and the update would always fail.
        if(!oldSearchQuery.getName().equals(newSearchQuery.getName())) {
            isSearchQueryExists(newSearchQuery.getName());
        }
        getPersistenceHandler().saveEntity(id, newSearchQuery);
        sendUpdateNotification(id);

        return newSearchQuery;
    }
    
    /**
     * Deletes and notifies without checking that the id exists.
     */
    public void deleteSearchQuery(String id){
        getPersistenceHandler().deleteEntity(id);
        sendDeleteNotification(id);
    }

    public List<SearchQuery> getAllSearchQueries(){
        return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
    }

    /**
     * Fails if a search query with the given name already exists.
     * @param searchQueryName
     * @throws BadRequestException
     */
    private void isSearchQueryExists(String searchQueryName) throws BadRequestException {

        // Loads every stored query and compares names exactly and case-sensitively, so "Q1" and
        // "q1" can coexist; the first match throws.
        List<SearchQuery> searchQueryNames = getAllSearchQueries();
        for (SearchQuery eachSearchQuery : searchQueryNames) {
            if (searchQueryName.equals(eachSearchQuery.getName())) {
                logError("0011.0002", "searchQuery", searchQueryName);
            }
        }

    }

    private void validate(SearchQuery searchQuery) throws BadRequestException{
        String inKey = "0011.0003";
        // A name or type list that fails the non-empty check is rejected under key 0011.0003, and
        // the message names the failing field.
        if(!CollectionUtils.neitherNullNorEmpty(searchQuery.getName())){
            logError(inKey, "searchQuery", "name");
        }
        if(!CollectionUtils.neitherNullNorEmpty(searchQuery.getSearchTypes())){
            logError(inKey, "searchQuery", "types");
        }
        String condition = searchQuery.getCondition();
        // The condition is matched case-insensitively, so "AND" passes and is kept as written;
        // only a non-null value is checked.
        if(condition != null) {
            if(!"or".equalsIgnoreCase(condition) && !"and".equalsIgnoreCase(condition)) {
                logError("0011.0012", condition);
            }
        }

        // Every type must be accepted by searchFactory; for types ["a","b"] with "b" unknown, the
        // loop throws on "b" and reports only that one.
        for(String type:searchQuery.getSearchTypes()) {
            if(!searchFactory.isValidType(type)) {
                logError("0011.0013",type);
            }
        }
    }

    /**
     * Builds the localized message, logs it at error level, and throws BadRequestException with
     * the same text, so a call to it never returns normally.
     */
    private void logError(String inKey, Object... params) throws BadRequestException {
        LocalizedMessage msg = LOG_RES.newMessage(inKey, params);
        logger.errorString(msg);
        throw new BadRequestException(msg.getMessage());
    }

}
