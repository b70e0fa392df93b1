/*
 * Searches stored APIs with regular-expression field filters. It fetches the apiManager bean and
 * folds the context's input fields into a key-to-pattern map. It then settles which columns to
 * return and runs a paged root query through the manager's persistence handler, returning that
 * result unchanged.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.search.ISearcher;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class APISearch implements ISearcher {

    private static final String TYPE = "type";

    /**
     * Columns returned when none are requested; this list already includes type, so nothing gets
     * appended to it.
     */
    private static final String[] DEFAULT_FIELDS = {"id", "apiName", "apiDescription", "apiVersion", TYPE};

    @Override
    public Object search(final SearchContext searchContext) {
        final APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        final PersistenceHandler.GatewayPersistenceHandler<String, BaseGatewayAPI> apiPersistenceHandler = mgr.getPersistenceHandler();
        // The condition defaults to "and" when the context leaves it unset.
        final String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        final SearchField[] scope = searchContext.getInput();
        // Stays null when the context has no input, so the filter is built from null rather than
        // from an empty map. If two input fields share a key, the later field's value overwrites
        // the earlier one.
        Map<String, Object> regexps = null;
        if (scope != null) {
            regexps = new HashMap<>();
            for (final SearchField field : scope) {
                regexps.put(field.getFieldKey(), field.getFieldValue());
            }
        }
        String[] fields = searchContext.getFields();
        if (fields == null || fields.length == 0) {
            fields = DEFAULT_FIELDS;
        } else if (!Arrays.asList(fields).contains(TYPE)) { // always include the type column
            // Copies into an array one slot longer and writes type into the last slot, so
            // {"apiName"} becomes {"apiName", "type"}; a list that already holds type is left as
            // it is.
            fields = Arrays.copyOf(fields, fields.length + 1);
            fields[fields.length - 1] = TYPE;
        }
        final RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(regexps, condition);
        return apiPersistenceHandler.getAllByQuery(GatewayQueryHelper.getRootQueryForFindBasedOnRegex(fields, queryFilter,
                searchContext.getFrom(), searchContext.getSize()));
    }

}
