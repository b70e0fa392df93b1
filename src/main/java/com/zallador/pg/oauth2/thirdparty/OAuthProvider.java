/*
 * Carries the details of one OAuth 2.0 provider: its name, the authentication info for calls to
 * it, a client metadata builder, its endpoint set and whether credentials are generated. The
 * constructor sets every field; generateCredentials alone has no setter. The two has-queries
 * return false instead of failing when a nested part is null.
 */
package com.zallador.pg.oauth2.thirdparty;

import com.zallador.apigateway.api.model.oauth2.AuthInfo;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;

/**
 * An OAuth provider object populated with the details
 * around the associated endpoints and authentication
 * information.
 *
 */
public class OAuthProvider {
	
	private String name;
	
	private AuthInfo authInfo;
	
	private OAuth2ClientMetadata.MetadataBuilder metadataBuilder;
	
	private OAuth2Endpoints endPoints;
	
	/**
	 * Fixed at construction; the factory sets it only when a client metadata mapping exists and
	 * asks for it.
	 */
	private boolean generateCredentials;
	
	public OAuthProvider(String name, 
			OAuth2ClientMetadata.MetadataBuilder metadataBuilder, 
			OAuth2Endpoints endPoints, AuthInfo authInfo, 
			boolean generateCredentials) {
		this.name = name;
		this.authInfo = authInfo;
		this.metadataBuilder = metadataBuilder;
		this.endPoints = endPoints;
		this.generateCredentials = generateCredentials;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	public OAuth2ClientMetadata.MetadataBuilder getMetadataBuilder() {
		return metadataBuilder;
	}

	public void setMetadataBuilder(OAuth2ClientMetadata.MetadataBuilder metadataBuilder) {
		this.metadataBuilder = metadataBuilder;
	}

	/**
	 * @return whether an endpoint of this type is set
	 */
	public boolean hasEndpoint(OAuth2Endpoints.Type type) {
		return endPoints != null && endPoints.getEndpoint(type) != null;
	}

	/**
	 * @return whether the metadata mapping names an ESB service for scope management
	 */
	public boolean hasESBManagementService() {
		// Each link of the chain is null-checked, so a provider built without a builder or mapping
		// reports false.
		return metadataBuilder != null && metadataBuilder.getMetadataMapping() != null
				&& metadataBuilder.getMetadataMapping().getScopeManagementESBService() != null;
	}

	public OAuth2Endpoints getEndPoints() {
		return endPoints;
	}

	public void setEndPoints(OAuth2Endpoints endPoints) {
		this.endPoints = endPoints;
	}

	public boolean isGenerateCredentials() {
		return generateCredentials;
	}
	
}
