/*
 * Holds the settings an alias uses to authenticate to a native API (auth type, mode, HTTP or
 * Kerberos credentials, OAuth2 token) and moves their secrets to and from a secrets store.
 * saveSecrets takes the Base64 secret for the current authType, decodes it, stores the plain text
 * under a prefix plus the alias name, and puts a mask in the field. retrieveSecrets reads that
 * plain text back and sets it in the field Base64-encoded again. computeHandles and cleanSecrets
 * use authType to pick the same handle, and the two serialize methods hand the object to the given
 * serializer.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.axiom.om.util.Base64;

/**
 * Null fields are left out of the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HTTPTransportSecurityAlias extends Alias {
	private static final long serialVersionUID = 1L;

	/**
	 * Picks which single secret saveSecrets, computeHandles and cleanSecrets work on; if it is
	 * null or any value not tested below, all three do nothing.
	 */
	@ApiModelProperty(name = "authType", value = "type of authentication you want to use while communicating with the native API")
	private AuthType authType;

	@ApiModelProperty(name = "authMode", value = "Mode of authentication that needs to be used")
	private AuthMode authMode;

	@ApiModelProperty(name = "httpAuthCredentials", value = "Credentials that are used for HTTP authentication")
	private Credentials httpAuthCredentials;

	@ApiModelProperty(name = "kerberosCredentials", value = "Credentials that are  used for Kerberos authentication")
	private KerberosCredentials kerberosCredentials;

	/**
	 * On input this holds a Base64 token; after saveSecrets it holds the mask, and after
	 * retrieveSecrets it holds the Base64 of the stored plain text.
	 */
	@ApiModelProperty(name = "oauth2Token", value = "Specify a base64 encoded OAuth2 token that is used for authentication")
	private String oauth2Token;

	public AuthType getAuthType() {
		return authType;
	}

	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	public AuthMode getAuthMode() {
		return authMode;
	}

	public void setAuthMode(AuthMode authMode) {
		this.authMode = authMode;
	}

	public KerberosCredentials getKerberosCredentials() {
		return kerberosCredentials;
	}

	public void setKerberosCredentials(KerberosCredentials kerberosCredentials) {
		this.kerberosCredentials = kerberosCredentials;
	}

	public Credentials getHttpAuthCredentials() {
		return httpAuthCredentials;
	}

	public void setHttpAuthCredentials(Credentials httpAuthCredentials) {
		this.httpAuthCredentials = httpAuthCredentials;
	}

	public String getOauth2Token() {
		return oauth2Token;
	}

	public void setOauth2Token(String oauth2Token) {
		this.oauth2Token = oauth2Token;
	}

	@Override
	public AliasType getType() {
		// Fixed tag for this alias kind, whatever the field values are.
		return AliasType.httpTransportSecurity;
	}

	@Override
	public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
		// With no writer nothing is stored, and every field keeps its Base64 value instead of
		// being masked.
		if (secretsStoreWriter == null)
			return;
		if (authType == AuthType.KERBEROS) {
			// The handle is the prefix plus the alias name, e.g. name "orders" gives
			// "KERBEROS_OUTBOUND_CLIENT_PWDorders". computeHandles and cleanSecrets must build the
			// same string.
			String pwdHandle = "KERBEROS_OUTBOUND_CLIENT_PWD" + this.getName();
			// '*' is not a Base64 character, so a masked value fails this check. A second save
			// then leaves the stored secret alone instead of overwriting it with the mask.
			if (kerberosCredentials != null && kerberosCredentials.getClientPassword() != null
					&& Base64.isValidBase64Encoding(kerberosCredentials.getClientPassword())) {
				String plainText = new String(java.util.Base64.getDecoder()
						.decode((kerberosCredentials.getClientPassword())), "UTF-8");
				// The mask is set only after storeSecret returns. If storing throws, the encoded
				// value stays on the object.
				secretsStoreWriter.storeSecret(plainText, pwdHandle);
				// mask the stored value
				kerberosCredentials.setClientPassword("********************************");
			}
		} else if (authType == AuthType.HTTP_BASIC || authType == AuthType.NTLM) {
			// HTTP_BASIC and NTLM share one handle prefix, so switching between these two types
			// still finds the same stored password.
			if (httpAuthCredentials != null && httpAuthCredentials.getPassword() != null
					&& Base64.isValidBase64Encoding(httpAuthCredentials.getPassword())) {
				String pwdHandle = "HTTP_AUTH_OUTBOUND_CLIENT_PWD" + this.getName();
				String plainText = new String(java.util.Base64.getDecoder().decode(httpAuthCredentials.getPassword()),
						"UTF-8");
				secretsStoreWriter.storeSecret(plainText, pwdHandle);
				// mask the stored value
				httpAuthCredentials.setPassword("********************************");
			}
		} else if (authType == AuthType.OAUTH2) {
			// No auth-type check is needed beyond the branch itself; a null or masked token is
			// left as is and nothing is stored.
			if (this.oauth2Token != null && Base64.isValidBase64Encoding(this.getOauth2Token())) {
				String pwdHandle = "HTTP_AUTH_OAUTH2_TOKEN" + this.getName();
				String plainText = new String(java.util.Base64.getDecoder().decode(this.getOauth2Token()), "UTF-8");
				secretsStoreWriter.storeSecret(plainText, pwdHandle);
				// mask the stored value
				this.setOauth2Token("********************************");
			}
		}
	}

	@Override
	public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
		if (secretsStoreReader == null)
			return;
		// This branch runs when a client principal is set, not when authType is KERBEROS, so an
		// alias holding both credential objects gets both passwords filled in.
		if (this.getKerberosCredentials() != null && this.getKerberosCredentials().getClientPrincipal() != null) {
			String clientPwd = secretsStoreReader.readSecret("KERBEROS_OUTBOUND_CLIENT_PWD" + this.getName());
			// A null read means no secret exists under that handle, and the field keeps what it
			// had, such as the mask.
			if (clientPwd != null) try {
				// Re-encoding gives the form saveSecrets accepts, e.g. stored "abc" becomes
				// "YWJj"; saving the object again then decodes and re-stores the same secret.
				String encodeString = java.util.Base64.getEncoder().encodeToString(clientPwd.getBytes("UTF-8"));
				this.getKerberosCredentials().setClientPassword(encodeString);
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always available in Java, so this mask branch is not reached in
				// practice.
				this.getKerberosCredentials().setClientPassword("********************************");
			}
		}
		// As with Kerberos, this depends on a user name being set, not on authType.
		if (this.getHttpAuthCredentials() != null && this.getHttpAuthCredentials().getUserName() != null) {
			String httpAuthPwd = secretsStoreReader.readSecret("HTTP_AUTH_OUTBOUND_CLIENT_PWD" + this.getName());
			if (httpAuthPwd != null) try {
				String encodeString = java.util.Base64.getEncoder().encodeToString(httpAuthPwd.getBytes("UTF-8"));
				this.getHttpAuthCredentials().setPassword(encodeString);
			} catch (UnsupportedEncodingException e) {
				this.getHttpAuthCredentials().setPassword("********************************");
			}
		}
		// Only the OAuth2 token is tied to authType here; the two credential branches above do not
		// check it.
		if (this.getAuthType() != null && this.getAuthType() == AuthType.OAUTH2) {
			String oauthToken = secretsStoreReader.readSecret("HTTP_AUTH_OAUTH2_TOKEN" + this.getName());
			if (oauthToken != null) try {
				String encodeString = java.util.Base64.getEncoder().encodeToString(oauthToken.getBytes("UTF-8"));
				this.setOauth2Token(encodeString);
			} catch (UnsupportedEncodingException e) {
				this.setOauth2Token("********************************");
			}
		}
	}

	@Override
	public void serializeProperties(AliasSerializer serializer) throws Exception {
		// The serializer does all the work and sees the whole object, so how fields are written is
		// decided there.
		serializer.serialize(this);
	}

	@Override
	public void deserializeProperties(AliasDeserializer serializer) throws Exception {
		serializer.deserialize(this);
	}

	@Override
	public void computeHandles(List<String> passmanHandles) {
		// Adds at most one handle and checks nothing for duplicates; a null or other authType adds
		// none.
		if (authType == AuthType.KERBEROS) {
			passmanHandles.add("KERBEROS_OUTBOUND_CLIENT_PWD" + this.getName());
		} else if (authType == AuthType.HTTP_BASIC || authType == AuthType.NTLM) {
			passmanHandles.add("HTTP_AUTH_OUTBOUND_CLIENT_PWD" + this.getName());
		} else if (authType == AuthType.OAUTH2) {
			passmanHandles.add("HTTP_AUTH_OAUTH2_TOKEN" + this.getName());
		}
	}

	@Override
	public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
		if (secretsStoreCleaner == null)
			return;
		// Removes only the handle for the current authType, so a secret saved under an earlier
		// type stays in the store unless that type is set again before cleaning.
		if (authType == AuthType.KERBEROS) {
			secretsStoreCleaner.removeSecret("KERBEROS_OUTBOUND_CLIENT_PWD" + this.getName());
		} else if (authType == AuthType.HTTP_BASIC || authType == AuthType.NTLM) {
			secretsStoreCleaner.removeSecret("HTTP_AUTH_OUTBOUND_CLIENT_PWD" + this.getName());
		} else if (authType == AuthType.OAUTH2) {
			secretsStoreCleaner.removeSecret("HTTP_AUTH_OAUTH2_TOKEN" + this.getName());
		}
	}
}
