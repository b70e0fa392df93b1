/*
 * Mutable record of one refresh token's state: its own id, a linked token id, how many refreshes
 * remain, and its creation and last-refresh times. Every field is read and written through plain
 * getters and setters. Null strings are left out of JSON output, but the int and long fields are
 * primitives, so they default to 0 and are always written.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName="gateway_{0}", typeName="oauth2refreshtoken")
public class RefreshToken extends OAuth2Entity {
	
    @Id
    private String refreshTokenId;
	
	private String tokenId;
	
	private int remainingRefreshes;
	
	private long createdTime;
	
	private long lastRefreshedTime ;
	
	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public int getRemainingRefreshes() {
		return remainingRefreshes;
	}

	public void setRemainingRefreshes(int remainingRefreshes) {
		this.remainingRefreshes = remainingRefreshes;
	}
	
	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getLastRefreshedTime() {
		return lastRefreshedTime;
	}

	public void setLastRefreshedTime(long lastRefreshedTime) {
		this.lastRefreshedTime = lastRefreshedTime;
	}
	
	public String getRefreshTokenId() {
		return refreshTokenId;
	}
	
	public void setRefreshTokenId(String refreshTokenId) {
		this.refreshTokenId = refreshTokenId;
	}

	@Override
	@JsonIgnore
	public String getEntityId()
	{
		return refreshTokenId;
	}
}
