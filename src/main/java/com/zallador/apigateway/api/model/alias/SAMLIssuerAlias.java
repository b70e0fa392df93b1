/*
 * Models a SAML issuer alias that says how the gateway asks an STS for a token: transport mode,
 * authentication scheme, endpoint, SAML and WS-Trust versions, and signing config. equals and
 * hashCode cover the same twelve settings and leave out assertionId. Passwords arrive in Base64.
 * saveSecrets moves the one matching issuerAuthScheme into the secret store under a handle keyed
 * by user name or principal, and masks it. retrieveSecrets restores whichever credentials are
 * present, and computeHandles lists those same handles.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.util.Base64;

/**
 * Null settings are left out of the JSON. extendedParameters starts out initialized, so it appears
 * as an empty object unless it has been set to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SAMLIssuerAlias extends Alias implements ConfigMapper {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name = "issuerCommunicationMode", value = "Mode of communication to the STS")
    private IssuerCommunicationMode issuerCommunicationMode;

    @ApiModelProperty(name = "issuerPolicy", value = "The webMethods Integration Server service name")
    private String issuerPolicy;

    @ApiModelProperty(name = "issuerAuthScheme", value = "The authentication type used for communicating to STS")
    private IssuerAuthScheme issuerAuthScheme;

    @ApiModelProperty(name = "issuerAuthMode", value = "Mode of communication")
    private AuthMode issuerAuthMode;

    @ApiModelProperty(name = "wssCredentials", value = "Credentials required for the WSS Username token")
    private WssCredentials wssCredentials;

    @ApiModelProperty(name = "kerberosCredentials", value = "Credentials for the kerberos token")
    private KerberosCredentials kerberosCredentials;

    @ApiModelProperty(name = "endpoint", value = "The endpoint URI of the STS")
    private String endpoint;

    @ApiModelProperty(name = "samlVersion", value = "SAML version to be used for authentication")
    private SAMLVersion samlVersion;

    @ApiModelProperty(name = "wsTrustVersion", value = "WS-Trust version that API Gateway must use to send the RST to the SAML issuer")
    private WSTrustVersion wsTrustVersion;

    @ApiModelProperty(name = "appliesTo", value = "Specify the scope for which this security token is required")
    private String appliesTo;

    /**
     * Starts as an empty map, so the getter returns null only after setExtendedParameters(null).
     * equals and hashCode compare its entries through map equality.
     */
    @ApiModelProperty(name = "extendedParameters", value = "Extensions to the <wst:RequestSecurityToken> element for requesting specific types of keys, algorithms, or key and algorithms, as specified by a given policy in the return token(s)")
    private Map<String, String> extendedParameters = new HashMap<String, String>();

    @ApiModelProperty(name = "signAndEncryptConfig", value = "Private and public keys used for signature and encryption")
    private SignAndEncryptConfig signAndEncryptConfig;

    /**
     * Not part of equals, hashCode or the secret handling, so two aliases that differ only here
     * compare equal.
     */
    private String assertionId;


    public String getAssertionId() {
        return assertionId;
    }

    public void setAssertionId(String assertionId) {
        this.assertionId = assertionId;
    }

    public IssuerCommunicationMode getIssuerCommunicationMode() {
        return issuerCommunicationMode;
    }

    public void setIssuerCommunicationMode(IssuerCommunicationMode issuerCommunicationMode) {
        this.issuerCommunicationMode = issuerCommunicationMode;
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

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public SAMLVersion getSamlVersion() {
        return samlVersion;
    }

    public void setSamlVersion(SAMLVersion samlVersion) {
        this.samlVersion = samlVersion;
    }

    public WSTrustVersion getWsTrustVersion() {
        return wsTrustVersion;
    }

    public void setWsTrustVersion(WSTrustVersion wsTrustVersion) {
        this.wsTrustVersion = wsTrustVersion;
    }

    public String getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(String appliesTo) {
        this.appliesTo = appliesTo;
    }

    public Map<String, String> getExtendedParameters() {
        return extendedParameters;
    }

    public void setExtendedParameters(Map<String, String> extendedParameters) {
        this.extendedParameters = extendedParameters;
    }

    public String getIssuerPolicy() {
        return issuerPolicy;
    }

    public void setIssuerPolicy(String issuerPolicy) {
        this.issuerPolicy = issuerPolicy;
    }

    public IssuerAuthScheme getIssuerAuthScheme() {
        return issuerAuthScheme;
    }

    public void setIssuerAuthScheme(IssuerAuthScheme issuerAuthScheme) {
        this.issuerAuthScheme = issuerAuthScheme;
    }

    public AuthMode getIssuerAuthMode() {
        return issuerAuthMode;
    }

    public void setIssuerAuthMode(AuthMode issuerAuthMode) {
        this.issuerAuthMode = issuerAuthMode;
    }


    public void setSignAndEncryptConfig(SignAndEncryptConfig signAndEncryptConfig) {
        this.signAndEncryptConfig = signAndEncryptConfig;
    }

    public SignAndEncryptConfig getSignAndEncryptConfig() {
        return signAndEncryptConfig;
    }

    @Override
    public AliasType getType() {
        return AliasType.samlIssuer;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a SAMLIssuerAlias.
     * Fields inherited from Alias, such as the id, are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SAMLIssuerAlias that = (SAMLIssuerAlias) o;

        // Enum fields compare by reference, which holds because each constant is a single
        // instance. Null on both sides counts as a match.
        if (getIssuerCommunicationMode() != that.getIssuerCommunicationMode()) return false;
        // String and object fields use the null-safe pattern: both null is a match, one null is a
        // mismatch, and otherwise equals decides.
        if (getIssuerPolicy() != null ? !getIssuerPolicy().equals(that.getIssuerPolicy()) : that.getIssuerPolicy() != null)
            return false;
        if (getIssuerAuthScheme() != that.getIssuerAuthScheme()) return false;
        if (getIssuerAuthMode() != that.getIssuerAuthMode()) return false;
        if (getWssCredentials() != null ? !getWssCredentials().equals(that.getWssCredentials()) : that.getWssCredentials() != null)
            return false;
        if (getKerberosCredentials() != null ? !getKerberosCredentials().equals(that.getKerberosCredentials()) : that.getKerberosCredentials() != null)
            return false;
        if (getEndpoint() != null ? !getEndpoint().equals(that.getEndpoint()) : that.getEndpoint() != null)
            return false;
        if (getSamlVersion() != that.getSamlVersion()) return false;
        if (getWsTrustVersion() != that.getWsTrustVersion()) return false;
        if (getAppliesTo() != null ? !getAppliesTo().equals(that.getAppliesTo()) : that.getAppliesTo() != null)
            return false;
        if (getExtendedParameters() != null ? !getExtendedParameters().equals(that.getExtendedParameters()) : that.getExtendedParameters() != null)
            return false;
        return getSignAndEncryptConfig() != null ? getSignAndEncryptConfig().equals(that.getSignAndEncryptConfig()) :
                that.getSignAndEncryptConfig() == null;

    }

    @Override
    public int hashCode() {
        // Folds the same twelve fields as equals, in the same order, with null as 0, so equal
        // objects hash equally. Example: if only endpoint is set, with hash h, the result is h
        // times 31 to the fifth, wrapping on int overflow.
        int result = getIssuerCommunicationMode() != null ? getIssuerCommunicationMode().hashCode() : 0;
        result = 31 * result + (getIssuerPolicy() != null ? getIssuerPolicy().hashCode() : 0);
        result = 31 * result + (getIssuerAuthScheme() != null ? getIssuerAuthScheme().hashCode() : 0);
        result = 31 * result + (getIssuerAuthMode() != null ? getIssuerAuthMode().hashCode() : 0);
        result = 31 * result + (getWssCredentials() != null ? getWssCredentials().hashCode() : 0);
        result = 31 * result + (getKerberosCredentials() != null ? getKerberosCredentials().hashCode() : 0);
        result = 31 * result + (getEndpoint() != null ? getEndpoint().hashCode() : 0);
        result = 31 * result + (getSamlVersion() != null ? getSamlVersion().hashCode() : 0);
        result = 31 * result + (getWsTrustVersion() != null ? getWsTrustVersion().hashCode() : 0);
        result = 31 * result + (getAppliesTo() != null ? getAppliesTo().hashCode() : 0);
        result = 31 * result + (getExtendedParameters() != null ? getExtendedParameters().hashCode() : 0);
        result = 31 * result + (getSignAndEncryptConfig() != null ? getSignAndEncryptConfig().hashCode() : 0);
        return result;
    }


    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
        if (secretsStoreWriter == null)
            return;
        // Only the credentials selected by issuerAuthScheme are stored. Under WSS_USERNAME any
        // Kerberos password is left untouched, and any other scheme stores nothing.
        if (issuerAuthScheme == IssuerAuthScheme.WSS_USERNAME) {
            // All three conditions are needed: the password must pass the Base64 check to be
            // decoded, and the user name forms the handle. A missing user name leaves the password
            // in place.
            if (wssCredentials != null && wssCredentials.getPassword() != null
                    && Base64.isValidBase64Encoding(wssCredentials.getPassword())
                    && wssCredentials.getUserName() != null) {
                String plainText = new String(java.util.Base64.getDecoder().decode(
                        wssCredentials.getPassword()), "UTF-8");
                // The handle is the prefix plus the user name with no separator, so it depends on
                // the user and not on this alias, e.g. user "user1" gives
                // "UserNameToken_Outbound_Message_Client_Passuser1".
                String pwdHandle = "UserNameToken_Outbound_Message_Client_Pass" + wssCredentials.getUserName();
                secretsStoreWriter.storeSecret(plainText, pwdHandle);
                // Masked only after storeSecret returns, so a failing store keeps the Base64
                // password in the field.
                wssCredentials.setPassword("********************************");

            }
        } else if (issuerAuthScheme == IssuerAuthScheme.KERBEROS) {
            // Same rule as the WSS branch, with the client principal forming the handle.
            if (kerberosCredentials != null && kerberosCredentials.getClientPassword() != null
                    && Base64.isValidBase64Encoding(kerberosCredentials.getClientPassword())
                    && kerberosCredentials.getClientPrincipal() != null) {
                String plainText = new String(java.util.Base64.getDecoder().decode(
                        kerberosCredentials.getClientPassword()), "UTF-8");
                // E.g. principal "svc@REALM" gives "KERBEROS_OUTBOUND_CLIENT_PWDsvc@REALM".
                // retrieveSecrets and computeHandles rebuild this exact string.
                String pwdHandle = "KERBEROS_OUTBOUND_CLIENT_PWD" + kerberosCredentials.getClientPrincipal();
                secretsStoreWriter.storeSecret(plainText, pwdHandle);
                kerberosCredentials.setClientPassword("********************************");
            }
        }
    }

    @Override
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
        if (secretsStoreReader == null) return;

        // Unlike saveSecrets, this ignores issuerAuthScheme and restores every credential that has
        // a user name or principal.
        if (getWssCredentials() != null && getWssCredentials().getUserName() != null) {
            String wssPwd = secretsStoreReader.readSecret("UserNameToken_Outbound_Message_Client_Pass" + getWssCredentials
                    ().getUserName());
            // The try block is the body of the if. When no secret is found the password is left as
            // it was, not masked as the OpenID provider alias does.
            if (wssPwd != null) try {
                // Re-encodes to Base64, so the value matches the form saveSecrets accepts.
                String encodeString = java.util.Base64.getEncoder().encodeToString(wssPwd.getBytes("UTF-8"));
                getWssCredentials().setPassword(encodeString);
            } catch (UnsupportedEncodingException e) {
                getWssCredentials().setPassword("********************************");
            }
        }

        if (getKerberosCredentials() != null && getKerberosCredentials().getClientPrincipal() != null) {
            String clientPwd = secretsStoreReader.readSecret("KERBEROS_OUTBOUND_CLIENT_PWD" + getKerberosCredentials().getClientPrincipal());
            // Same pattern as the WSS block: a missing secret leaves the field as it was, and a
            // found one is restored in Base64.
            if (clientPwd != null) try {
                String encodeString = java.util.Base64.getEncoder().encodeToString(clientPwd.getBytes("UTF-8"));
                getKerberosCredentials().setClientPassword(encodeString);
            } catch (UnsupportedEncodingException e) {
                getKerberosCredentials().setClientPassword("********************************");
            }
        }


    }

    @Override
    public void serializeProperties(AliasSerializer serializer) {
    }

    @Override
    public void deserializeProperties(AliasDeserializer serializer) {
    }

    @Override
    @JsonIgnore
    public String getConfigId() {
        return AliasType.samlIssuer.name();
    }

    @Override
    public void computeHandles(List<String> passmanHandles) {
        // Uses the same null checks as retrieveSecrets, so zero, one or two handles are added
        // regardless of issuerAuthScheme.
        if (getWssCredentials() != null && getWssCredentials().getUserName() != null)
            passmanHandles.add("UserNameToken_Outbound_Message_Client_Pass" + getWssCredentials().getUserName());
        if (getKerberosCredentials() != null && getKerberosCredentials().getClientPrincipal() != null)
            passmanHandles.add("KERBEROS_OUTBOUND_CLIENT_PWD" + getKerberosCredentials().getClientPrincipal());
    }
}
