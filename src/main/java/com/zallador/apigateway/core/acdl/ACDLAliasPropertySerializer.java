/*
 * Turns each kind of alias into named ACDL asset properties for export. Each serialize overload
 * reads the alias fields through small suppliers and passes each one to addProperty with an
 * alias-type label and a property label. addProperty builds the display name with getObjectName,
 * and getAssetProperty reads the value, drops it when null or empty, and encrypts it when it is
 * flagged secure. The resulting property is then applied to the asset given to the constructor.
 * Which properties are written depends on the auth type and, for Kerberos, on the auth mode,
 * following the same branches the deserializer reads back.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.api.model.alias.AliasSerializer;
import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.apigateway.api.model.alias.Credentials;
import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.alias.HTTPTransportSecurityAlias;
import com.zallador.apigateway.api.model.alias.KerberosCredentials;
import com.zallador.apigateway.api.model.alias.SOAPAuthType;
import com.zallador.apigateway.api.model.alias.SOAPMessageSecurityAlias;
import com.zallador.apigateway.api.model.alias.ServicePrincipalNameForm;
import com.zallador.apigateway.api.model.alias.SignAndEncryptConfig;
import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.alias.TransformationAlias;
import com.zallador.apigateway.api.model.alias.WebmethodsAlias;
import com.zallador.apigateway.api.model.alias.WssCredentials;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.cipher.CipherUtil;

import java.util.Base64;

/**
 * Writes the fields of an alias into an AcdlAsset as named properties, one per non-empty value.
 * Display names come from getObjectName and must match the ones the deserializer looks up, or
 * values will not round-trip.
 */
public class ACDLAliasPropertySerializer extends AbstractACDLPropertySerializer implements AliasSerializer {
    /**
     * Target asset shared by every serialize call on this instance; it is set once in the
     * constructor, and every property built here is applied to it.
     */
    private AcdlAsset asset;

    /**
     * The caller supplies the asset and reads the exported properties from it afterwards; this
     * class never creates one of its own.
     */
    public ACDLAliasPropertySerializer(AcdlAsset asset) {
        this.asset = asset;
    }

    @Override
    public void serialize(SimpleAlias object) throws Exception {
        // The method reference is only called when addProperty runs, and a null or empty value
        // adds no property at all.
        addProperty("Simple alias", object.getName(), "value", object::getValue);
    }

    @Override
    public void serialize(EndpointAlias object) throws Exception {
        // The alias name goes into getObjectName for every property below, which is how the
        // deserializer finds the same entries for the same alias.
        String name = object.getName();
        addProperty("Endpoint alias", name, "Endpoint URI", () -> object.getEndPointURI());
        // The value is written with toString and read back with getSOAPOptimization, so the two
        // must agree on the text form.
        addProperty("Endpoint alias", name, "Optimization technique", () -> {
            // getOptimizationTechnique is called twice. A null technique returns null from the
            // supplier, so addProperty writes nothing for it.
            if (object.getOptimizationTechnique() != null) {
                return object.getOptimizationTechnique().toString();
            }
            return null;
        });
        // The three store and key alias names are plain strings, written only when set. An unset
        // one adds no property, so on import the deserializer leaves that field untouched.
        addProperty("Endpoint alias", name, "Keystore alias", () -> object.getKeystoreAlias());
        addProperty("Endpoint alias", name, "Key alias", () -> object.getKeyAlias());
        addProperty("Endpoint alias", name, "Truststore alias", () -> object.getTruststoreAlias());
        // Integer fields are always written, since their string form is never empty; a timeout of
        // 0 is stored as "0".
        addProperty("Endpoint alias", name, "Connection timeout",
                () -> Integer.toString(object.getConnectionTimeout()));
        addProperty("Endpoint alias", name, "Read timeout", () -> Integer.toString(object.getReadTimeout()));
        // Booleans are always written as "true" or "false", even when the value is false.
        addProperty("Endpoint alias", name, "Pass WS-Security Headers",
                () -> Boolean.toString(object.isPassSecurityHeaders()));
    }

    @Override
    public void serialize(SOAPMessageSecurityAlias object) throws Exception {
        // authType must be non-null, because switching on a null enum throws NullPointerException
        // before any property is written.
        SOAPAuthType authType = object.getAuthType();
        String name = object.getName();

        switch (authType) {
            case WSS_USERNAME:
                WssCredentials wssCredentials = object.getWssCredentials();
                // With no credentials object, no Username or Password property is written at all.
                if (wssCredentials != null) {
                    // Username is written as plain text. Only the password carries the secure
                    // flag, so only it goes through Base64 decoding and encryption.
                    addProperty("SOAP message security alias", name, "Username", () -> wssCredentials.getUserName());
                    // Passwords are marked secure, so they are stored encrypted.
                    addProperty("SOAP message security alias", name, "Password", () -> wssCredentials.getPassword(),
                            true);
                }
                break;
            case KERBEROS:
                AuthMode authMode = object.getAuthMode();
                KerberosCredentials kerberosCredentials = object.getKerberosCredentials();
                // authMode must be non-null when credentials are present, or the switch throws
                // NullPointerException.
                if (kerberosCredentials != null) {

                    switch (authMode) {
                        // NEW and DELEGATE_INCOMING write the full set: the encrypted client
                        // password, the client principal, the service principal and the name form.
                        // For example, credentials with only a service principal set yield a
                        // single Service principal property, because the other suppliers return
                        // null.
                        case NEW:
                        case DELEGATE_INCOMING: {
                            addProperty("SOAP message security alias", name, "Client password",
                                    () -> kerberosCredentials.getClientPassword(), true);
                            addProperty("SOAP message security alias", name, "Client principal",
                                    () -> kerberosCredentials.getClientPrincipal());
                            addProperty("SOAP message security alias", name, "Service principal",
                                    () -> kerberosCredentials.getServicePrincipal());
                            // The name form is read back through getSPNFromString, so its toString
                            // text must stay parseable there.
                            addProperty("SOAP message security alias", name, "Service principal nameform", () -> {
                                ServicePrincipalNameForm servicePrincipalNameForm = kerberosCredentials
                                        .getServicePrincipalNameForm();
                                if (servicePrincipalNameForm != null) {
                                    return servicePrincipalNameForm.toString();
                                } else {
                                    return null;
                                }
                            });
                            break;
                        }
                        // Only the service principal and its name form are written in this mode.
                        // Any client password or principal held in the credentials is left out of
                        // the asset.
                        case INCOMING_HTTP_BASIC_AUTH: {
                            addProperty("SOAP message security alias", name, "Service principal",
                                    () -> kerberosCredentials.getServicePrincipal());
                            addProperty("SOAP message security alias", name, "Service principal nameform", () -> {
                                ServicePrincipalNameForm servicePrincipalNameForm = kerberosCredentials
                                        .getServicePrincipalNameForm();
                                if (servicePrincipalNameForm != null) {
                                    return servicePrincipalNameForm.toString();
                                } else {
                                    return null;
                                }
                            });
                            break;
                        }
                        // Any other auth mode writes no Kerberos property.
                        default:
                            break;
                    }
                }
                break;
            // The SAML issuer config is written as a plain string with no secure flag.
            case SAML:
                addProperty("SOAP message security alias", name, "SAML Issuer alias",
                        () -> object.getSamlIssuerConfig());
                break;
            // Auth types without a branch here still go on to the sign and encrypt settings below.
            default:
                break;
        }
        // The lambdas below read the config through this local variable, which they capture.
        SignAndEncryptConfig signAndEncryptConfig = object.getSignAndEncryptConfig();
        // Written for every auth type, alongside any credential properties above.
        if (object.getSignAndEncryptConfig() != null) {
            // Each of the four settings is written only when it is non-empty, so a config with
            // only a keystore alias adds one property.
            addProperty("SOAP message security alias", name, "Keystore alias",
                    () -> signAndEncryptConfig.getKeyStoreAlias());
            addProperty("SOAP message security alias", name, "Key alias", () -> signAndEncryptConfig.getKeyAlias());
            addProperty("SOAP message security alias", name, "Truststore alias",
                    () -> signAndEncryptConfig.getTruststoreAlias());
            addProperty("SOAP message security alias", name, "Certificate alias",
                    () -> signAndEncryptConfig.getCertificateAlias());
        }
    }

    @Override
    public void serialize(HTTPTransportSecurityAlias object) throws Exception {
        // As with SOAP aliases, a null auth type throws NullPointerException at this switch.
        AuthType authType = object.getAuthType();
        String name = object.getName();
        switch (authType) {
            // HTTP_BASIC and NTLM share one credentials object and write the same three
            // properties. Domain is written for basic auth too whenever it is set.
            case HTTP_BASIC:
            case NTLM:
                Credentials httpAuthCredentials = object.getHttpAuthCredentials();
                // A missing credentials object skips all three properties instead of failing.
                if (httpAuthCredentials != null) {
                    addProperty("HTTP Transport Security Alias", name, "Username",
                            () -> httpAuthCredentials.getUserName());
                    addProperty("HTTP Transport Security Alias", name, "Password",
                            () -> httpAuthCredentials.getPassword(), true);
                    addProperty("HTTP Transport Security Alias", name, "Domain",
                            () -> httpAuthCredentials.getDomain());
                }
                break;
            case OAUTH2:
                // The OAuth2 token is stored as a secure, encrypted property like a password.
                addProperty("HTTP Transport Security Alias", name, "OAuth2 Token",
                        () -> object.getOauth2Token(), true);
                break;
            case KERBEROS:
                AuthMode authMode = object.getAuthMode();
                KerberosCredentials kerberosCredentials = object.getKerberosCredentials();

                // With null Kerberos credentials nothing is written, and the auth mode is only
                // switched on when credentials exist.
                if (kerberosCredentials != null) {

                    // These mode branches match the SOAP Kerberos branches property for property,
                    // differing only in the alias-type label.
                    switch (authMode) {
                        case NEW:
                        case DELEGATE_INCOMING: {

                            addProperty("HTTP Transport Security Alias", name, "Client password",
                                    () -> kerberosCredentials.getClientPassword(), true);
                            addProperty("HTTP Transport Security Alias", name, "Client principal",
                                    () -> kerberosCredentials.getClientPrincipal());
                            addProperty("HTTP Transport Security Alias", name, "Service principal",
                                    () -> kerberosCredentials.getServicePrincipal());
                            addProperty("HTTP Transport Security Alias", name, "Service principal nameform", () -> {

                                ServicePrincipalNameForm servicePrincipalNameForm = kerberosCredentials
                                        .getServicePrincipalNameForm();
                                if (servicePrincipalNameForm != null) {
                                    return servicePrincipalNameForm.toString();
                                } else {
                                    return null;
                                }
                            });
                            break;
                        }
                        case INCOMING_HTTP_BASIC_AUTH: {
                            addProperty("HTTP Transport Security Alias", name, "Service principal",
                                    () -> kerberosCredentials.getServicePrincipal());
                            addProperty("HTTP Transport Security Alias", name, "Service principal nameform", () -> {
                                ServicePrincipalNameForm servicePrincipalNameForm = kerberosCredentials
                                        .getServicePrincipalNameForm();
                                if (servicePrincipalNameForm != null) {
                                    return servicePrincipalNameForm.toString();
                                } else {
                                    return null;
                                }
                            });
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds nothing when the value is null or empty, so the asset has no property at all for unset
     * fields.
     */
    private void addProperty(String aliasType, String aliasName, String propertyName, PropertySerializer serializer,
            boolean isSecure) throws Exception {
        // The display name is the property's only key. It is set as both name and display name,
        // and the deserializer matches it case-insensitively.
        String displayName = getObjectName(aliasType, propertyName, aliasName);
        // getAssetProperty returns null for an unset value, and the check below uses that to skip
        // the property entirely.
        AcdlAssetProperty assetProperty = getAssetProperty(displayName, serializer, isSecure);
        if (assetProperty != null) {
            asset.applyProperty(assetProperty);
            // The secure flag tells the deserializer to decrypt and Base64-encode this value on
            // the way back.
            assetProperty.setSecure(isSecure);
        }
    }

    /**
     * Shorthand for non-secure properties, which are stored exactly as the supplier returns them.
     */
    private void addProperty(String aliasType, String aliasName, String propertyName, PropertySerializer serializer)
            throws Exception {
        addProperty(aliasType, aliasName, propertyName, serializer, false);
    }

    /**
     * Returns null for a null or empty value. Secure values are expected to be Base64 in the
     * model: "cGFzcw==" is decoded to "pass" and then encrypted.
     */
    private AcdlAssetProperty getAssetProperty(String displayName, PropertySerializer serializer, boolean isSecure)
            throws Exception {
        // Read here to test for emptiness; for a non-secure property this same string is the one
        // stored.
        String plainValue = serializer.getValue();
        // An empty string is treated like null, so a field set to "" is not exported, and on
        // import the existing value stays.
        if (plainValue != null && !plainValue.isEmpty()) {
            AcdlAssetProperty assetProperty = new AcdlAssetProperty();
            assetProperty.setName(displayName);
            // A secure value that is not valid Base64 makes decode throw IllegalArgumentException,
            // so no property is added and the exception reaches the serialize caller.
            if (isSecure) {
                try {
                    // serializer.getValue() is called a second time here, so suppliers must return
                    // the same value on each call.
                    String decodedSecureString = new String(Base64.getDecoder().decode(serializer.getValue()), "UTF-8");
                    // The stored value is the encrypted text. On import, the deserializer decrypts
                    // values that CipherUtil.isEncrypted accepts and Base64-encodes the result
                    // again.
                    String encryptedPassword = CipherUtil.encrypt(decodedSecureString);
                    assetProperty.addValue(encryptedPassword);
                } catch (Exception e) {
                    // Decoding or encryption failures go to the caller, as in the deserializer.
                    throw e;
                }
            } else {
                // Non-secure values are stored with no encoding or encryption.
                assetProperty.addValue(plainValue);
            }
            assetProperty.setDisplayName(displayName);
            return assetProperty;
        } else {
            return null;
        }
    }

    @Override
    public void serialize(WebmethodsAlias object) throws Exception {
        // Of the three properties written here, the deserializer reads back only Service Name.
        addProperty("Webmethods alias", object.getName(), "Service Name", () -> object.getServiceName());
        // Comply To IS Spec is always written, as "true" or "false".
        addProperty("Webmethods alias", object.getName(), "Run As User", () -> object.getRunAsUser());
        addProperty("Webmethods alias", object.getName(), "Comply To IS Spec",
                () -> String.valueOf(object.isComplyToISSpec()));
    }

    @Override
    public void serialize(TransformationAlias object) throws Exception {
        // The deserializer reads file name and content back under these same labels, so both
        // fields come back with the alias.
        addProperty("Transformation alias", object.getName(), "File Name", () -> object.getFileName());
        // File content is stored as a plain, unencrypted property.
        addProperty("Transformation alias", object.getName(), "File Content", () -> object.getContent());
    }

}
