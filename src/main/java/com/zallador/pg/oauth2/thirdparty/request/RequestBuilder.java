/*
 * Turns OAuth2 client metadata into request bytes and reports whether a client ID and secret
 * should be sent.
 */
package com.zallador.pg.oauth2.thirdparty.request;

import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.pg.oauth2.thirdparty.OAuth2ClientMetadata;

public interface RequestBuilder {
	public byte[] build(OAuth2ClientMetadata.MetadataBuilder builder, OAuth2Endpoints.Type curl);
	public boolean specifyClientIdAndSecret();
}
