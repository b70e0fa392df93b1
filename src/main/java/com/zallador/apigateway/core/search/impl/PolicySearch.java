/*
 * Searches stored policies. It fetches the policyManager bean and builds a key-to-pattern map from
 * the context's input fields. It then runs a paged regex root query through the manager's policy
 * store and returns whatever the store gives back.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.search.ISearcher;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.HashMap;
import java.util.Map;

public class PolicySearch implements ISearcher {

    /**
     * A single "*" entry, passed to the query helper as the column list when the caller names
     * none.
     */
    private static final String[] DEFAULT_FIELDS = {"*"};

    @Override
    public Object search(final SearchContext searchContext) {
        final PolicyManager mgr = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        final PersistenceHandler.GatewayPersistenceHandler<String, Policy> policyStore = mgr.getPolicyStore();
        // Defaults to "and" when no condition is set.
        final String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        final SearchField[] scope = searchContext.getInput();
        // Left null for a null input; when keys repeat, the last field's value wins.
        Map<String, Object> regexps = null;
        if (scope != null) {
            regexps = new HashMap<>();
            for (final SearchField field : scope) {
                regexps.put(field.getFieldKey(), field.getFieldValue());
            }
        }
        String[] fields = searchContext.getFields();
        // Both a null array and an empty one select the defaults.
        if (fields == null || fields.length == 0) {
            fields = DEFAULT_FIELDS;
        }
        final RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(regexps, condition);
        return policyStore.getAllByQuery(GatewayQueryHelper.getRootQueryForFindBasedOnRegex(fields, queryFilter,
                searchContext.getFrom(), searchContext.getSize()));
    }

}
