/*
 * Searches aliases through the aliasManager bean, building a regex filter straight from the
 * context's input fields. The requested columns, start offset and page size are passed through
 * unchanged.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.search.ISearcher;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.init.BeanConfigUtil;

public class AliasSearch implements ISearcher {

    @SuppressWarnings("unchecked")
    @Override
    public Object search(final SearchContext searchContext) {
        final AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        final String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        // The input array is handed over as is, with no map built here and no default column list,
        // so a null fields value reaches the query helper as null.
        final RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(searchContext.getInput(), condition);
        return aliasManager
                .getAllByQuery(GatewayQueryHelper.getRootQueryForFindBasedOnRegex(searchContext.getFields(), queryFilter,
                        searchContext.getFrom(), searchContext.getSize()));
    }

}
