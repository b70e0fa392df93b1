/*
 * Searches stored users through the userManager bean's persistence handler. It uses a regex filter
 * built directly from the context's input fields, combined by the given condition or by "and".
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.search.ISearcher;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;

public class UsersSearch implements ISearcher {

    /**
     * Columns returned when the request names none.
     */
    private static final String[] DEFAULT_FIELDS = {"id", "loginId"};

    @Override
    public Object search(final SearchContext searchContext) {
        final UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
        final PersistenceHandler.GatewayPersistenceHandler<String, User> userPersistenceHandler = userManager.getPersistenceHandler();
        final String condition = (searchContext.getCondition() == null) ? "and" : searchContext.getCondition();
        String[] fields = searchContext.getFields();
        // A null or zero-length fields array falls back to the defaults; the start offset and page
        // size go to the query helper unchanged.
        if (fields == null || fields.length == 0) {
            fields = DEFAULT_FIELDS;
        }
        // The input array is passed as is, not folded into a map as in the policy search.
        final RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(searchContext.getInput(), condition);
        return userPersistenceHandler.getAllByQuery(GatewayQueryHelper.getRootQueryForFindBasedOnRegex(fields, queryFilter,
                searchContext.getFrom(), searchContext.getSize()));
    }

}
