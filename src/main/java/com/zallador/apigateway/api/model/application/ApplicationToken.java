/*
 * Holds an application's API access key and OAuth2 credentials. Its copy constructor copies both
 * through their own copy constructors. Masking and secret writing reach only the API key, so the
 * OAuth2 token takes no part in either.
 */
package com.zallador.apigateway.api.model.application;

import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.alias.SecretsStore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class ApplicationToken implements MaskableEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty(name = "apiAccessKey", value = "the API KEY access credentials")
	private APIAccessKey apiAccessKey = null;
	
	@ApiModelProperty(name = "oAuth2Token", value = "oauth2 access credentials")
	private OAuth2Token oAuth2Token = null;

	public ApplicationToken() { /* empty constructor */ }
	
	public ApplicationToken(ApplicationToken oldToken) {
		// A null source yields an empty token with both credentials null; Application's copy
		// constructor relies on this.
		if (oldToken == null) {
			return;
		}
		if (oldToken.apiAccessKey != null) {
			// Each credential is copied only when present, so absent ones stay null.
			apiAccessKey = new APIAccessKey(oldToken.apiAccessKey);
		}
		if (oldToken.oAuth2Token != null) {
			oAuth2Token = new OAuth2Token(oldToken.oAuth2Token);
		}
	}

	public APIAccessKey getApiAccessKey() {
		return apiAccessKey;
	}

	public void setApiAccessKey(APIAccessKey apiAccessKey) {
		this.apiAccessKey = apiAccessKey;
	}

	public OAuth2Token getOAuth2Token() {
		return oAuth2Token;
	}

	public void setOAuth2Token(OAuth2Token oAuth2Token) {
		this.oAuth2Token = oAuth2Token;
	}
	
	@Override
	public String toString() {
		// Shows only the API key and leaves out the OAuth2 token.
		return "ApplicationToken: " + apiAccessKey;
	}
	
	@Override
	public void setMaskable(MaskableEntity.Maskable maskable) {
		// No-op when no API key is held.
		if(apiAccessKey != null) {
			apiAccessKey.setMaskable(maskable);
		}
	}
	
	@Override
	public void writeSecret(SecretsStore.Writer writer) {
		if(apiAccessKey != null) {
			apiAccessKey.writeSecret(writer);
		}
	}
}
