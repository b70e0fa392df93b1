/*
 * Searches assertions through the assertionManager bean, using a regex filter built from the
 * context's input fields. The filter combines them by the given condition, or by "and" when none
 * is set.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.AssertionManager;
import com.zallador.apigateway.core.search.ISearcher;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.init.BeanConfigUtil;

public class AssertionSearch implements ISearcher {

    @SuppressWarnings("unchecked")
    @Override
    public Object search(final SearchContext searchContext) {
        final AssertionManager assertionManager = (AssertionManager) BeanConfigUtil.getInstance().getBean("assertionManager");
        final String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        final RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(searchContext.getInput(), condition);
        // The column list is always null here, so any fields named in the context are ignored;
        // only the filter, start offset and page size shape the query.
        return assertionManager
                .getAllByQuery(GatewayQueryHelper.getRootQueryForFindBasedOnRegex(null, queryFilter, searchContext.getFrom(), searchContext.getSize()));
    }

}
