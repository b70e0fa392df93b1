/*
 * Searches stored groups through the groupManager bean's persistence handler. It builds a regex
 * filter directly from the context's input fields and pages by the context's start offset and
 * size.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.search.ISearcher;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;

public class GroupsSearch implements ISearcher {

    /**
     * Columns returned when the request names none.
     */
    private static final String[] DEFAULT_FIELDS = {"id", "name"};

    @Override
    public Object search(final SearchContext searchContext) {
        final GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
        final PersistenceHandler.GatewayPersistenceHandler<String, Group> groupPersistenceHandler = groupManager.getPersistenceHandler();
        // Defaults to "and" when no condition is set.
        final String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        String[] fields = searchContext.getFields();
        // A null or zero-length fields array selects these defaults; any requested columns are
        // used exactly as given, with nothing appended.
        if (fields == null || fields.length == 0) {
            fields = DEFAULT_FIELDS;
        }
        final RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(searchContext.getInput(), condition);
        return groupPersistenceHandler.getAllByQuery(GatewayQueryHelper.getRootQueryForFindBasedOnRegex(fields, queryFilter,
                searchContext.getFrom(), searchContext.getSize()));
    }

}
