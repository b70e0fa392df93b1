package com.zallador.apigateway.core.search;

/**
 * All searchers in APIGateway must implement this interface. 
 *
 */
public interface ISearcher {
	
	static final int DEFAULT_FROM = 0;
	/**
	 * SearchContext.setSize maps every size of zero or below to this value.
	 */
	static final int DEFAULT_SIZE = -1;
	
	/**
	 * To perform the search for a particular type.
	 * @param context the search request
	 * @return the search result
	 */
	public Object search(SearchContext context);
	
}
