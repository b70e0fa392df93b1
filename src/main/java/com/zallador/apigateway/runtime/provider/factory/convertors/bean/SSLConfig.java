/*
 * Describes an SSL configuration element, named by the SSLConfigFactory element QName, whose three
 * children carry the keystore alias, the key alias and the truststore alias given to the
 * constructor; the element has no attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.config.endpoints.address.SSLConfigFactory;

import java.util.ArrayList;

import javax.xml.namespace.QName;

/**
 * 
 *         Dynamic element created to support PG SSLConfigGWPolicyTemplate
 *         dynamic policy.
 * 
 */
public class SSLConfig extends GatewayADBBean {

    private String keystoreAlias;
    private String keyAlias;
    private String truststoreAlias;

    public SSLConfig(String keystoreAlias, String keyAlias, String truststoreAlias) {
        this.keystoreAlias = keystoreAlias;
        this.keyAlias = keyAlias;
        this.truststoreAlias = truststoreAlias;
    }

    @Override
    public QName getQName() {
        return SSLConfigFactory.Q_EL_SSL_CONFIG;
    }

    @Override
    public Object[] getElementPropertyList() {
        // The list alternates each child's QName with its text value, so the children always come
        // out in this fixed order: keystore alias, key alias, truststore alias.
        ArrayList<Object> propertyList = new ArrayList<>();
        propertyList.add(SSLConfigFactory.Q_EL_KS_ALIAS);
        propertyList.add(keystoreAlias);
        propertyList.add(SSLConfigFactory.Q_EL_KEY_ALIAS);
        propertyList.add(keyAlias);
        propertyList.add(SSLConfigFactory.Q_EL_TS_ALIAS);
        propertyList.add(truststoreAlias);
        return propertyList.toArray();
    }

    @Override
    public Object[] getElementAttributePropertyList() {
        return null;
    }

}
