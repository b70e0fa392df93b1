/*
 * Builds the JSON request body for sending OAuth2 client metadata to a PingFederate-style
 * provider. It turns the space-separated scope string into an array and wraps the metadata in a
 * one-element array under the configured key.
 */
package com.zallador.pg.oauth2.thirdparty.request;

import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.thirdparty.OAuth2ClientMetadata;
import com.zallador.pg.utils.Utils;

import java.io.UnsupportedEncodingException;

public class PingFederateRequestBuilder implements RequestBuilder {

	private String keyName;

	public PingFederateRequestBuilder(String keyName) {
		this.keyName = keyName;
	}

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PingFederateRequestBuilder.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

	@Override
	public byte[] build(OAuth2ClientMetadata.MetadataBuilder metadataBuilder, OAuth2Endpoints.Type requestType) {
		
		String scope = (String)metadataBuilder.getValue("scope");
		// For example the scope "read write" is replaced by the array ["read","write"] before the
		// metadata is built.
		if(scope != null)
			metadataBuilder.putValue("scope", scope.split(" "));
		
		OAuth2ClientMetadata metadata = metadataBuilder.build(requestType);

		try {
			// With keyName "clients" the body reads { "clients" : [ {...metadata...} ]}, encoded
			// in the gateway's configured charset.
			return ("{ \"" + keyName + "\" : [" + metadata.asJson() + "]}").getBytes(Utils.getAPIGatewayCharsetEncoding());
		} catch (UnsupportedEncodingException e) {
			LOG_RES.logger().debugString("Exception occurred" + e);
			LOG_RES.logger().debugString("Returning empty array");
			// An unsupported charset yields an empty body instead of an exception.
			return new byte[0];
		}

	}

	@Override
	public boolean specifyClientIdAndSecret() {
		return true;
	}

}
