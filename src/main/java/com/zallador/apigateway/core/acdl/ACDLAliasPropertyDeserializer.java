/*
 * Copies property values from an ACDL asset into gateway alias model objects, one deserialize
 * overload per alias kind. Each overload builds a property display name from the alias kind, a
 * field label and the alias name via getObjectName, then hands it to setValue with a setter
 * callback. setValue finds the matching asset property, takes its first value, turns secure values
 * into Base64 text (decrypting them first when they are encrypted), and passes the result to the
 * callback. Properties that are absent or have no values leave the alias field unchanged. For
 * security aliases, the auth type and mode already set on the alias decide which properties are
 * read at all.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.api.model.alias.AliasDeserializer;
import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.apigateway.api.model.alias.Credentials;
import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.alias.HTTPTransportSecurityAlias;
import com.zallador.apigateway.api.model.alias.KerberosCredentials;
import com.zallador.apigateway.api.model.alias.SOAPAuthType;
import com.zallador.apigateway.api.model.alias.SOAPMessageSecurityAlias;
import com.zallador.apigateway.api.model.alias.SOAPOptimizationType;
import com.zallador.apigateway.api.model.alias.ServicePrincipalNameForm;
import com.zallador.apigateway.api.model.alias.SignAndEncryptConfig;
import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.alias.TransformationAlias;
import com.zallador.apigateway.api.model.alias.WebmethodsAlias;
import com.zallador.apigateway.api.model.alias.WssCredentials;
import com.zallador.pg.utils.Utils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.cipher.CipherUtil;

import java.util.Base64;
import java.util.List;

public class ACDLAliasPropertyDeserializer extends AbstractACDLPropertySerializer implements AliasDeserializer {
    /**
     * Source of every property lookup; setValue reads its property list on each call and never
     * modifies it.
     */
    private AcdlAsset asset;

    public ACDLAliasPropertyDeserializer(AcdlAsset asset) {
        this.asset = asset;
    }

    @Override
    public void deserialize(SimpleAlias object) {
        // A simple alias carries only one property, labelled "value".
        setValue(getObjectName("Simple alias", "value", object.getName()), object::setValue);
    }

    @Override
    public void deserialize(EndpointAlias object) {
        String name = object.getName();
        setValue(getObjectName("Endpoint alias", "Endpoint URI", name), x -> object.setEndPointURI(x));
        setValue(getObjectName("Endpoint alias", "Optimization technique", name), x -> {
            // An unrecognised optimization string yields null here, so the alias keeps whatever
            // technique it already had.
            SOAPOptimizationType type = com.zallador.apigateway.api.model.alias.SOAPOptimizationType
                .getSOAPOptimization(x);
            if (type != null) {
                object.setOptimizationTechnique(type);
            }
        });
        setValue(getObjectName("Endpoint alias", "Keystore alias", name), x -> object.setKeystoreAlias(x));
        setValue(getObjectName("Endpoint alias", "Key alias", name), x -> object.setKeyAlias(x));
        setValue(getObjectName("Endpoint alias", "Truststore alias", name), x -> object.setTruststoreAlias(x));
        setValue(getObjectName("Endpoint alias", "Connection timeout", name), x -> {
            // Non-numeric text makes parseInt throw NumberFormatException, which escapes
            // deserialize unwrapped because the property is not secure and so is not inside
            // setValue's try block.
            int integerValue = Integer.parseInt(x);
            object.setConnectionTimeout(integerValue);
        });
        setValue(getObjectName("Endpoint alias", "Read timeout", name), x -> {
            int integerValue = Integer.parseInt(x);
            object.setReadTimeout(integerValue);
        });
        setValue(getObjectName("Endpoint alias", "Pass WS-Security Headers", name), x -> {
            // parseBoolean never throws; any text other than "true" in any letter case sets false.
            boolean booleanValue = Boolean.parseBoolean(x);
            object.setPassSecurityHeaders(booleanValue);
        });
    }

    @Override
    public void deserialize(SOAPMessageSecurityAlias object) {
        SOAPAuthType authType = object.getAuthType();
        String name = object.getName();

        // The auth type already on the alias selects which credential properties are looked up;
        // the other credential fields are not touched.
        switch (authType) {
            case WSS_USERNAME:
                WssCredentials wssCredentials = object.getWssCredentials();
                setValue(getObjectName("SOAP message security alias", "Username", name),
                        x -> wssCredentials.setUserName(x));
                setValue(getObjectName("SOAP message security alias", "Password", name),
                    x -> wssCredentials.setPassword(x));
                break;
            case KERBEROS:
                AuthMode authMode = object.getAuthMode();
                KerberosCredentials kerberosCredentials = object.getKerberosCredentials();

                switch (authMode) {
                    // NEW and DELEGATE_INCOMING read the same four properties, client password and
                    // principal plus service principal and name form.
                    case NEW:
                    case DELEGATE_INCOMING: {
                        handleDelegateIncoming(kerberosCredentials, "SOAP message security alias", name);
                        break;
                    }
                    // Incoming basic auth supplies the client identity at runtime, so only the
                    // service principal and its name form are read.
                    case INCOMING_HTTP_BASIC_AUTH: {
                        setValue(getObjectName("SOAP message security alias", "Service principal", name),
                                x -> kerberosCredentials.setServicePrincipal(x));
                        setValue(getObjectName("SOAP message security alias", "Service principal nameform", name),
                                x -> setServicePrincipalNameForm(kerberosCredentials, x));

                        break;
                    }
                    default:
                        break;
                }
                break;
            case SAML:
                setValue(getObjectName("SOAP message security alias", "SAML Issuer alias", name),
                        x -> object.setSamlIssuerConfig(x));
                break;
            default:
                break;
        }
        // The sign-and-encrypt properties are read for every auth type, but only when the alias
        // already holds a config object to fill.
        SignAndEncryptConfig signAndEncryptConfig = object.getSignAndEncryptConfig();
        if (signAndEncryptConfig != null) {
            setValue(getObjectName("SOAP message security alias", "Keystore alias", name),
                    x -> signAndEncryptConfig.setKeyStoreAlias(x));
            setValue(getObjectName("SOAP message security alias", "Key alias", name),
                    x -> signAndEncryptConfig.setKeyAlias(x));
            setValue(getObjectName("SOAP message security alias", "Truststore alias", name),
                    x -> signAndEncryptConfig.setTruststoreAlias(x));
            setValue(getObjectName("SOAP message security alias", "Certificate alias", name),
                    x -> signAndEncryptConfig.setCertificateAlias(x));
        }
    }

    @Override
    public void deserialize(HTTPTransportSecurityAlias object) {
        AuthType authType = object.getAuthType();
        String name = object.getName();
        // Basic and NTLM share one credentials object with username, password and domain.
        switch (authType) {
            case HTTP_BASIC:
            case NTLM:
                Credentials httpAuthCredentials = object.getHttpAuthCredentials();
                setValue(getObjectName("HTTP Transport Security Alias", "Username", name),
                        x -> httpAuthCredentials.setUserName(x));
                setValue(getObjectName("HTTP Transport Security Alias", "Password", name),
                        x -> httpAuthCredentials.setPassword(x));
                setValue(getObjectName("HTTP Transport Security Alias", "Domain", name),
                        x -> httpAuthCredentials.setDomain(x));
                break;
            case OAUTH2:
                setValue(getObjectName("HTTP Transport Security Alias", "OAuth2 Token", name),
                        x -> object.setOauth2Token(x));
                break;
            case KERBEROS:
                AuthMode authMode = object.getAuthMode();
                KerberosCredentials kerberosCredentials = object.getKerberosCredentials();

                switch (authMode) {
                    case NEW:
                    case DELEGATE_INCOMING: {
                        handleDelegateIncoming(kerberosCredentials, "HTTP Transport Security Alias", name);
                        // Returning here has the same effect as a break, since nothing follows the
                        // outer switch.
                        return;
                    }
                    case INCOMING_HTTP_BASIC_AUTH: {
                        setValue(getObjectName("HTTP Transport Security Alias", "Service principal", name),
                                x -> kerberosCredentials.setServicePrincipal(x));
                        setValue(getObjectName("HTTP Transport Security Alias", "Service principal nameform", name),
                                x -> setServicePrincipalNameForm(kerberosCredentials, x));

                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Picks the first asset property whose display name equals propertyName ignoring case, so a
     * later duplicate is never seen, and uses only the first entry of its value list. A missing
     * property, a null value list or an empty one skips the callback entirely.
     */
    private void setValue(String propertyName, PropertyDeSerializer deserializer) {

        List<AcdlAssetProperty> properties = asset.getProperties();
        AcdlAssetProperty selectedAssetProperty = properties.stream()
                .filter(x -> propertyName.equalsIgnoreCase(x.getDisplayName())).findFirst().orElse(null);
        if (selectedAssetProperty != null) {

            List<String> values = selectedAssetProperty.getValues();
            if (values != null && !values.isEmpty()) {
                String value = values.get(0);

                // Secure values reach the callback Base64-encoded in the gateway charset. For
                // example, an unencrypted "abc" with a UTF-8 charset is passed on as "YWJj". An
                // encrypted value is first decrypted and its plaintext is encoded the same way.
                if (selectedAssetProperty.getSecure()) {
                    try {
                        String charsetEncoding = Utils.getAPIGatewayCharsetEncoding();
                        if (CipherUtil.isEncrypted(value)) {
                            String decryptedPassword = CipherUtil.decrypt(value);
                            String base64String = Base64.getEncoder()
                                    .encodeToString(decryptedPassword.getBytes(charsetEncoding));
                            // The callback runs inside the try, so any exception thrown by the
                            // setter itself is also wrapped as an IllegalStateException.
                            deserializer.setPropertyValue(base64String);
                        } else {
                            String base64String = Base64.getEncoder().encodeToString(value.getBytes(charsetEncoding));
                            deserializer.setPropertyValue(base64String);
                        }

                    } catch (Exception e) {
                        // a secure value that cannot be decrypted or encoded fails the import
                        throw new IllegalStateException("Could not read secure property " + propertyName, e);
                    }
                } else {
                    // Non-secure values are passed through exactly as stored, with no decoding or
                    // trimming.
                    deserializer.setPropertyValue(value);
                }
            }
        }
    }

    /**
     * Shared by the SOAP and HTTP transport aliases; aliasType supplies the prefix for the display
     * name, so the same four labels resolve to different asset properties for each alias kind.
     */
    private void handleDelegateIncoming(KerberosCredentials kerberosCredentials, String aliasType, String aliasName) {
        setValue(getObjectName(aliasType, "Client password", aliasName),
                x -> kerberosCredentials.setClientPassword(x));
        setValue(getObjectName(aliasType, "Client principal", aliasName),
                x -> kerberosCredentials.setClientPrincipal(x));
        setValue(getObjectName(aliasType, "Service principal", aliasName),
                x -> kerberosCredentials.setServicePrincipal(x));
        setValue(getObjectName(aliasType, "Service principal nameform", aliasName),
                x -> setServicePrincipalNameForm(kerberosCredentials, x));
    }

    /**
     * Name-form text that getSPNFromString does not recognise returns null and is ignored, leaving
     * the existing name form in place.
     */
    private void setServicePrincipalNameForm(KerberosCredentials kerberosCredentials, String stringvalue) {
        ServicePrincipalNameForm nameForm = ServicePrincipalNameForm.getSPNFromString(stringvalue);
        if (nameForm != null) {
            kerberosCredentials.setServicePrincipalNameForm(nameForm);
        }
    }

    @Override
    public void deserialize(WebmethodsAlias alias) {
        // A webMethods alias is filled from a single service-name property.
        setValue(getObjectName("Webmethods alias", "Service Name", alias.getName()),
                alias::setServiceName);
    }

    @Override
    public void deserialize(TransformationAlias alias) {
        // File name and file content are looked up independently, so either one can be present
        // without the other.
        setValue(getObjectName("Transformation alias", "File Name", alias.getName()), alias::setFileName);
        setValue(getObjectName("Transformation alias", "File Content", alias.getName()), alias::setContent);
    }

}
