/*
 * Builds OAuth2 request bodies: the metadata builder produces metadata for the endpoint type, and
 * its JSON is encoded in the gateway charset. The provider only decides whether credentials are
 * generated.
 */
package com.zallador.pg.oauth2.thirdparty.request;

import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.thirdparty.OAuth2ClientMetadata;
import com.zallador.pg.oauth2.thirdparty.OAuthProvider;
import com.zallador.pg.utils.Utils;

import java.io.UnsupportedEncodingException;

public class StandardRequestBuilder implements RequestBuilder {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(StandardRequestBuilder.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private OAuthProvider provider;
	
	public StandardRequestBuilder(OAuthProvider provider) {
		this.provider = provider;
	}

	@Override
	public byte[] build(OAuth2ClientMetadata.MetadataBuilder builder, OAuth2Endpoints.Type curl) {
		OAuth2ClientMetadata metadata = builder.build(curl);
		try {
			// If the gateway charset name is unsupported, the failure is logged at debug and an
			// empty array is returned instead of throwing, so callers can receive zero-length
			// bodies.
			return metadata.asJson().getBytes(Utils.getAPIGatewayCharsetEncoding());
		}catch(UnsupportedEncodingException e) {
			LOG_RES.logger().debugString("Exception occurred"+ e);
			LOG_RES.logger().debugString("Returning empty array");
			return new byte[] {};
		}

	}

	@Override
	public boolean specifyClientIdAndSecret() {
		// False when no provider was given; otherwise follows the provider's isGenerateCredentials
		// flag.
		return provider != null && provider.isGenerateCredentials();
	}

}
