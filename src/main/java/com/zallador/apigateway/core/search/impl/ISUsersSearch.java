/*
 * Lists users of the "local" provider through the search manager's IS search manager. It matches
 * the first input field's value, or "*" when input is null or empty; further input fields are
 * ignored.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.search.ISearcher;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.List;
import java.util.stream.Collectors;

public class ISUsersSearch implements ISearcher {

    @Override
    public Object search(final SearchContext searchContext) {
        final SearchManager mgr = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");
        final SearchField[] input = searchContext.getInput();
        String searchString = "*";
        if (input != null && input.length > 0) {
            searchString = input[0].getFieldValue();
        }
        final List<String> isUsers = mgr.getIsSearchManager().listUsers("local", searchString);
        final int size = searchContext.getSize();
        // With size -1 the whole list comes back. Otherwise from 0 and size 20 keeps the first 20
        // names, and a from past the end gives an empty list.
        if (size != -1) {
            return isUsers.stream().skip(searchContext.getFrom()).limit(size).collect(Collectors.toList());
        }
        return isUsers;
    }

}
