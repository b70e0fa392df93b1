/*
 * Hands out a new StandardRequestBuilder for every provider, with no per-provider selection.
 */
package com.zallador.pg.oauth2.thirdparty.request;

import com.zallador.pg.oauth2.thirdparty.OAuthProvider;

public class RequestBuilderFactory {
	
	public static RequestBuilder getRequestBuilderFor(OAuthProvider provider) {
		return new StandardRequestBuilder(provider);
	}
}
