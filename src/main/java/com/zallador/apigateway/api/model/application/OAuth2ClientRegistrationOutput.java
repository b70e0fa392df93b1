package com.zallador.apigateway.api.model.application;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Result of a client registration. Scopes are copied in and out, but the URI collections are
 * shared by reference.
 */
public class OAuth2ClientRegistrationOutput {

	protected String clientName;
	protected String clientID;
	protected String clientSecret;
	protected XMLGregorianCalendar expirationDate;
	protected String[] oauthScopes;
	protected Collection<String> accessTokenRequestUri;
	protected String statusMessage;
	protected int expirationInterval;
	protected int refreshLimit;
	private Collection<String> redirectUris;

	/**
	 * Returns a copy so callers cannot change the stored scopes; null stays null.
	 */
	public String[] getOauthScopes() {
		if (oauthScopes == null) {
			return null;
		} else {
			return oauthScopes.clone();
		}
	}

	/**
	 * Stores a copy of the array; a null value clears the scopes.
	 */
	public void setOauthScopes(String[] value) {
		this.oauthScopes = ((value == null) ? null : value.clone());
	}

	/**
	 * Gets the value of the clientName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClientName() {
		return clientName;
	}

	/**
	 * Sets the value of the clientName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setClientName(String value) {
		this.clientName = value;
	}

	/**
	 * Gets the value of the clientSecret property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * Sets the value of the clientSecret property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setClientSecret(String value) {
		this.clientSecret = value;
	}

	/**
	 * Gets the value of the expirationDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Sets the value of the expirationDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setExpirationDate(XMLGregorianCalendar value) {
		this.expirationDate = value;
	}

	public Collection<String> getAccessTokenRequestUri() {
		return accessTokenRequestUri;
	}

	/**
	 * Keeps the caller's collection as is, so later addAccessTokenURI calls add to that same
	 * collection.
	 */
	public void setAccessTokenRequestUri(Collection<String> accessTokenRequestUris) {
		this.accessTokenRequestUri = accessTokenRequestUris;
	}

	/**
	 * Creates the list on first use, so the field may stay null until a URI is added. After
	 * setAccessTokenRequestUri the URI goes into the collection set there, and an unmodifiable one
	 * throws.
	 */
	public void addAccessTokenURI(String uri) {
		if (accessTokenRequestUri == null) {
			this.accessTokenRequestUri = new ArrayList<String>();
		}
		accessTokenRequestUri.add(uri);
	}
	/**
	 * Gets the value of the statusMessage property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Sets the value of the statusMessage property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStatusMessage(String value) {
		this.statusMessage = value;
	}

	/**
	 * Gets the value of the expirationInterval property.
	 * 
	 */
	public int getExpirationInterval() {
		return expirationInterval;
	}

	/**
	 * Sets the value of the expirationInterval property.
	 * 
	 */
	public void setExpirationInterval(int value) {
		this.expirationInterval = value;
	}

	/**
	 * Gets the value of the refreshLimit property.
	 * 
	 */
	public int getRefreshLimit() {
		return refreshLimit;
	}

	/**
	 * Sets the value of the refreshLimit property.
	 * 
	 */
	public void setRefreshLimit(int value) {
		this.refreshLimit = value;
	}

	/**
	 * Gets the value of the clientID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClientID() {
		return clientID;
	}

	/**
	 * Sets the value of the clientID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setClientID(String value) {
		this.clientID = value;
	}

	public void setRedirectUris(Collection<String> uris) {
		this.redirectUris = uris;
	}

	public Collection<String> getRedirectUris() {
		return redirectUris;
	}

}
