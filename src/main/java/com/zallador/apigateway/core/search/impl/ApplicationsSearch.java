/*
 * Searches stored applications. It fetches the applicationManager bean, turns the context's input
 * fields into a key-to-pattern map and picks the requested or default columns. It then runs a
 * paged regex root query through the manager's application persistence handler and returns that
 * result unchanged.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.search.ISearcher;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.HashMap;
import java.util.Map;

public class ApplicationsSearch implements ISearcher {

    /**
     * Columns returned when the caller asks for none; unlike the API search, no type column is
     * added here.
     */
    private static final String[] DEFAULT_FIELDS = {"applicationID", "name", "description", "version"};

    @Override
    public Object search(final SearchContext searchContext) {
        final ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
        final PersistenceHandler.GatewayPersistenceHandler<String, Application> applicationPersistenceHandler = appManager.getApplicationPersistenceHandler();
        // Defaults to "and" when the context gives no condition.
        final String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        final SearchField[] scopes = searchContext.getInput();
        // Null when there is no input; a repeated key keeps only the last field's value.
        Map<String, Object> regexps = null;
        if (scopes != null) {
            regexps = new HashMap<>();
            for (final SearchField field : scopes) {
                regexps.put(field.getFieldKey(), field.getFieldValue());
            }
        }
        String[] fields = searchContext.getFields();
        // A null fields array and a zero-length one both fall back to the defaults.
        if (fields == null || fields.length == 0) {
            fields = DEFAULT_FIELDS;
        }
        final RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(regexps, condition);
        return applicationPersistenceHandler.getAllByQuery(GatewayQueryHelper.getRootQueryForFindBasedOnRegex(fields, queryFilter,
                searchContext.getFrom(), searchContext.getSize()));
    }

}
