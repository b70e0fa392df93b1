/*
 * Models an alias that configures SOAP message security, holding the authentication type and mode,
 * WSS or Kerberos credentials, a SAML issuer configuration name and signing and encryption
 * settings. The secret methods share one naming rule: a fixed prefix chosen by auth type
 * concatenated with the alias name. Because of that rule, saveSecrets, retrieveSecrets,
 * computeHandles and cleanSecrets all address the same secret store entry. saveSecrets moves a
 * base64 password into the store as plain text and masks it in the model, and retrieveSecrets
 * reverses that by re-encoding the stored value into the credentials.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.apache.axiom.om.util.Base64;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SOAPMessageSecurityAlias extends Alias {

	private static final long serialVersionUID = -373123387676295255L;

	@ApiModelProperty(name = "authType", value = "Type of authentication that needs to be used")
	private SOAPAuthType authType;
	@ApiModelProperty(name = "authMode", value = "Mode of authentication")
	private AuthMode authMode;
	@ApiModelProperty(name = "wssCredentials", value = "Credentials required for the WSS Username token")
	private WssCredentials wssCredentials;
	@ApiModelProperty(name = "kerberosCredentials", value = "Credentials for the kerberos token")
	private KerberosCredentials kerberosCredentials;
	@ApiModelProperty(name = "samlIssuerConfig", value = "Saml issuer configuration name")
	private String samlIssuerConfig;
	@ApiModelProperty(name = "signAndEncryptConfig", value = "private and public keys used for signature and encryption")
	private SignAndEncryptConfig signAndEncryptConfig;

	public SOAPAuthType getAuthType() {
		return authType;
	}

	public void setAuthType(SOAPAuthType authType) {
		this.authType = authType;
	}

	public AuthMode getAuthMode() {
		return authMode;
	}

	public void setAuthMode(AuthMode authMode) {
		this.authMode = authMode;
	}

	public WssCredentials getWssCredentials() {
		return wssCredentials;
	}

	public void setWssCredentials(WssCredentials wssCredentials) {
		this.wssCredentials = wssCredentials;
	}

	public KerberosCredentials getKerberosCredentials() {
		return kerberosCredentials;
	}

	public void setKerberosCredentials(KerberosCredentials kerberosCredentials) {
		this.kerberosCredentials = kerberosCredentials;
	}

	public String getSamlIssuerConfig() {
		return samlIssuerConfig;
	}

	public void setSamlIssuerConfig(String samlIssuerConfig) {
		this.samlIssuerConfig = samlIssuerConfig;
	}

	public void setSignAndEncryptConfig(SignAndEncryptConfig signAndEncryptConfig) {
		this.signAndEncryptConfig = signAndEncryptConfig;
	}

	public SignAndEncryptConfig getSignAndEncryptConfig() {
		return signAndEncryptConfig;
	}

	@Override
	public boolean containsChildAliases() {
		// Only a non-empty SAML issuer configuration name counts as a child alias; null or an
		// empty string gives false.
		return samlIssuerConfig != null && !samlIssuerConfig.isEmpty();
	}

	@Override
	public List<String> collectChildAliases() {
		// The list always has exactly one element, the SAML issuer configuration name, which is
		// null if none is set; the emptiness check in containsChildAliases is not repeated here.
		return Collections.singletonList(getSamlIssuerConfig());
	}

	@Override
	public AliasType getType() {
		return AliasType.soapMessageSecurity;
	}

	@Override
	public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
		// A null writer makes the call a no-op and leaves passwords unmasked.
		if (secretsStoreWriter == null) {
			return;
		}

		// Only the credentials that match authType are saved; any other auth type stores nothing.
		if (authType == SOAPAuthType.KERBEROS) {
			// A password is stored only if it is non-null and passes the base64 check; otherwise
			// the model is left unchanged.
			if (kerberosCredentials != null && kerberosCredentials.getClientPassword() != null && Base64.isValidBase64Encoding(kerberosCredentials.getClientPassword())) {
				// The handle is the prefix plus the alias name with no separator, e.g. name orders
				// gives KERBEROS_OUTBOUND_CLIENT_PWDorders; retrieveSecrets, computeHandles and
				// cleanSecrets must build the same string.
				String pwdHandle = "KERBEROS_OUTBOUND_CLIENT_PWD" + this.getName();
				// The value is decoded to plain text before storing, e.g. c2VjcmV0 becomes secret.
				String plainText = new String(java.util.Base64.getDecoder().decode(kerberosCredentials.getClientPassword()), "UTF-8");
				secretsStoreWriter.storeSecret(plainText, pwdHandle);
				// Masking happens only after storeSecret returns, so if storing throws, the
				// encoded password stays in the model.
				kerberosCredentials.setClientPassword("********************************");
			}
		} else if (authType == SOAPAuthType.WSS_USERNAME) {
			if (wssCredentials != null && wssCredentials.getPassword() != null && Base64.isValidBase64Encoding(wssCredentials.getPassword())) {
				// Same naming rule as the Kerberos handle, using the username token prefix.
				String pwdHandle = "UserNameToken_Outbound_Message_Client_Pass" + this.getName();
				String plainText = new String(java.util.Base64.getDecoder().decode(wssCredentials.getPassword()), "UTF-8");
				secretsStoreWriter.storeSecret(plainText, pwdHandle);
				wssCredentials.setPassword("********************************");
			}
		}
	}

	@Override
	public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
		if (secretsStoreReader == null) {
			return;
		}
		// Secrets are stored as plain text; the credentials carry them base64 encoded.
		if (getWssCredentials() != null && getWssCredentials().getUserName() != null) {
			String wssPwd = secretsStoreReader.readSecret("UserNameToken_Outbound_Message_Client_Pass" + this.getName());
			String encodeString;
			// A missing secret leaves the current password untouched; otherwise the plain text is
			// re-encoded, e.g. secret becomes c2VjcmV0.
			if (wssPwd != null) try {
				encodeString = java.util.Base64.getEncoder().encodeToString(wssPwd.getBytes("UTF-8"));
				getWssCredentials().setPassword(encodeString);
			} catch (UnsupportedEncodingException e) {
				getWssCredentials().setPassword("********************************");
			}
		}
		// Kerberos credentials are refilled whenever a client principal is set, again regardless
		// of authType.
		if (getKerberosCredentials() != null && getKerberosCredentials().getClientPrincipal() != null) {
			String clientPwd = secretsStoreReader.readSecret("KERBEROS_OUTBOUND_CLIENT_PWD" + this.getName());
			if (clientPwd != null) try {
				String encodeString = java.util.Base64.getEncoder().encodeToString(clientPwd.getBytes("UTF-8"));
				getKerberosCredentials().setClientPassword(encodeString);
			} catch (UnsupportedEncodingException e) {
				getKerberosCredentials().setClientPassword("********************************");
			}
		}
	}

	@Override
	public void serializeProperties(AliasSerializer serializer) throws Exception {
		serializer.serialize(this);
	}

	@Override
	public void deserializeProperties(AliasDeserializer deserializer) throws Exception {
		deserializer.deserialize(this);
	}

	@Override
	public void computeHandles(List<String> passmanHandles) {
		// Adds the same handle name saveSecrets writes, for the current authType only;
		// passmanHandles must be non-null for these two types.
		if (authType == SOAPAuthType.KERBEROS) {
			passmanHandles.add("KERBEROS_OUTBOUND_CLIENT_PWD" + this.getName());
		} else if (authType == SOAPAuthType.WSS_USERNAME) {
			passmanHandles.add("UserNameToken_Outbound_Message_Client_Pass" + this.getName());
		}
	}

	@Override
	public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
		// Only the entry for the current authType is removed; other auth types remove nothing.
		if (secretsStoreCleaner == null) {
			return;
		}
		if (authType == SOAPAuthType.KERBEROS) {
			secretsStoreCleaner.removeSecret("KERBEROS_OUTBOUND_CLIENT_PWD" + this.getName());
		} else if (authType == SOAPAuthType.WSS_USERNAME) {
			secretsStoreCleaner.removeSecret("UserNameToken_Outbound_Message_Client_Pass" + this.getName());
		}
	}
}
