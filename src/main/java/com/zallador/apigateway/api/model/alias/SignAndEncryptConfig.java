/*
 * Holds four alias names, for a keystore, a key, a truststore and a certificate, used when signing
 * and encrypting requests to the native API. It has value equality over all four fields, and a
 * matching hash code so equal configs hash alike in sets and maps.
 */
package com.zallador.apigateway.api.model.alias;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class SignAndEncryptConfig implements Serializable {
    @ApiModelProperty(name = "keyStoreAlias", value = "Specify the keystore that needs to be used by API Gateway while sending the request to the native API. A keystore is a repository of private key and its corresponding public certificate")
    private String keyStoreAlias;
    @ApiModelProperty(name = "keyAlias", value = "The key alias is the private key that is used sign the request sent to the native API")
    private String keyAlias;
    @ApiModelProperty(name = "truststoreAlias", value = "The truststore to be used by API Gateway when sending the request to the native API. Truststore is a repository that holds all the trusted public certificates")
    private String truststoreAlias;
    @ApiModelProperty(name = "certificateAlias", value = "Select the certificate from the truststore that is used to validate the request that is sent to the native API.")
    private String certificateAlias;

    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getTruststoreAlias() {
        return truststoreAlias;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setKeyStoreAlias(String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public void setTruststoreAlias(String truststoreAlias) {
        this.truststoreAlias = truststoreAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    /**
     * Two configs are equal only if they are exactly the same class and each alias pair matches,
     * where two nulls count as matching and a null against a non-null does not. The checks stop at
     * the first mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SignAndEncryptConfig that = (SignAndEncryptConfig) o;

        if (getKeyStoreAlias() != null ? !getKeyStoreAlias().equals(that.getKeyStoreAlias())
                : that.getKeyStoreAlias() != null)
            return false;
        if (getKeyAlias() != null ? !getKeyAlias().equals(that.getKeyAlias())
                : that.getKeyAlias() != null)
            return false;
        if (getTruststoreAlias() != null ? !getTruststoreAlias().equals(that.getTruststoreAlias())
                : that.getTruststoreAlias() != null)
            return false;
        return getCertificateAlias() != null ? getCertificateAlias().equals(that.getCertificateAlias())
                : that.getCertificateAlias() == null;

    }

    /**
     * Uses the usual 31-multiplier chain over the four aliases, taking 0 for a null. With every
     * alias null the result is 0. With only certificateAlias "a" it is 97. With only keyStoreAlias
     * "a" it is 97 × 31³ = 2,889,727. Large values wrap silently in int arithmetic.
     */
    @Override
    public int hashCode() {
        int result = getKeyStoreAlias() != null ? getKeyStoreAlias().hashCode() : 0;
        result = 31 * result + (getKeyAlias() != null ? getKeyAlias().hashCode() : 0);
        result = 31 * result + (getTruststoreAlias() != null ? getTruststoreAlias().hashCode() : 0);
        result = 31 * result + (getCertificateAlias() != null ? getCertificateAlias().hashCode() : 0);
        return result;
    }
}
