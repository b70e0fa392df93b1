/*
 * Base for WS-Security actions on outbound SOAP messages. Subclasses call processPipeline first to
 * load the header actor, the mustUnderstand flag and the Axis2 message context from an IData
 * pipeline. They then use the helpers to get or create the wsse header, build the parts to sign,
 * validate a time-to-live and fetch the signing alias, key password and crypto. The loaded state
 * is kept in instance fields, so an instance carries the settings of the pipeline it last
 * processed.
 */
package com.zallador.pg.security.ws;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.security.ws.utils.CryptoUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.util.WSSecurityUtil;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;

public abstract class BaseMessageAction {

    public static final String KEY_MC = "MessageContext";

    public static final String KEY_ACTOR = "actor";

    public static final String KEY_MU = "mustUnderstand";

    public static final String APPLIES_TO = "AppliesTo";

    public static final String KEY_TYPE = "KeyType";

    public static final String WSSEC_PASSWORD_REQUIRED = "WSSecPasswordRequired";

    protected static final PGLogger logger =
        new PGLoggingResources(ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING).logger();

    /**
     * WSS4J signing certificate name.
     */
    public static final String SIGNING_CERT_ALIAS = "pg.rampartdeploymenthandler.signingCertAlias";

    protected String actor;

    /**
     * Stays true only when processPipeline is given a null pipeline; otherwise it is overwritten
     * from the pipeline.
     */
    protected boolean mustUnderstand = true;

    /**
     * Set only when the pipeline holds a MessageContext; the property setters and subclass
     * envelope handling work on this field.
     */
    protected MessageContext msgCtx;

    protected void processPipeline(IData pipeline) throws Exception {

        if (pipeline != null) {
            IDataCursor cur = pipeline.getCursor();
            try {

            this.actor = IDataUtil.getString(cur, KEY_ACTOR);
            this.mustUnderstand = IDataUtil.getBoolean(cur, KEY_MU);

            // MessageContext is not defined in the IS nodes
            Object o = IDataUtil.get(cur, KEY_MC);
            if (o instanceof MessageContext) {
                this.msgCtx = (MessageContext) o;
                //Remove the security header added through proxy before process inserting security header again.
                WSSUtil.removeWSSSecHeader(msgCtx);
                // Records on the context that the existing security header was removed by this
                // outbound processing.
                msgCtx.setProperty("isWSSSecRemovedByOutboundPolicy", Boolean.TRUE);
            }

            // Set WS-Trust Parameters to msgCtx
            setAppliesTo(cur);
            setKeyType(cur);
            setWSSecPasswordRequired(cur);

            // Initializes the Apache XML Security library once before any signing or encryption
            // uses it.
            if (!Init.isInitialized()) {
                Init.init();
            }
            } finally {
                // The cursor is released even when one of the steps above throws.
                cur.destroy();
            }
        }
    }

    protected WSSecHeader getSecurityHeader(Document doc) throws WSSecurityException {

        // The header is identified by the actor and mustUnderstand flag loaded in processPipeline.
        WSSecHeader secHdr = new WSSecHeader(this.actor, this.mustUnderstand);

        // if doesn't exist a security header add one
        if (secHdr.isEmpty(doc)) {
            secHdr.insertSecurityHeader(doc);
        } // else reuse the existing one

        return secHdr;
    }

    protected List<WSEncryptionPart> getDefaultPartsToSign(Document doc) {

        // The Body name and namespace come from the document's own SOAP version, so both SOAP 1.1
        // and 1.2 envelopes resolve correctly.
        SOAPConstants soapConstants = WSSecurityUtil.getSOAPConstants(doc.getDocumentElement());
        List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();

        // Content mode targets the children of Body rather than the Body element itself.
        WSEncryptionPart encP = new WSEncryptionPart(soapConstants.getBodyQName().getLocalPart(),
            soapConstants.getEnvelopeURI(), "Content");

        parts.add(encP);

        return parts;
    }

    protected boolean isValidTTL(int ttl) {

        // Widened to long so that converting to milliseconds cannot overflow int; for example 300
        // gives 300000, which passes, while 2147484 gives 2147484000, which exceeds
        // Integer.MAX_VALUE and fails, as does any value of zero or below.
        long inTTL = 1L * ttl;

        // check also ttl is ever in milliseconds mode
        return (ttl > 0 && inTTL * 1000L < Integer.MAX_VALUE);
    }

    protected WSEncryptionPart getTimeStampPart() {
        // Element mode targets the whole wsu Timestamp element.
        WSEncryptionPart tmstPart = new WSEncryptionPart("Timestamp",
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Element");
        return tmstPart;
    }

    protected String getSigningAlias() {
        IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance()
            .getBean("configManager");
        Configuration keyStoreConfig = configuration.getConfiguration("keystore");
        // Returns null when the keystore configuration or its properties are absent.
        if (keyStoreConfig != null) {
            Map<String, Object> properties = keyStoreConfig.getProperties();
            if (properties != null) {
                return (String) properties.get("signingAlias");
            }
        }
        return null;
    }

    protected Crypto getSignatureCrypto() throws WSSecurityException {
        return CryptoUtil.getMediatorSignatureCrypto();
    }

    protected String getKeyAliasPassword() {
        IKeystoreManager ksMgr = (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
        // The keystore password is returned and is used as the private key password.
        return ksMgr.getKeyStorePwd();
    }

    private void setAppliesTo(IDataCursor cur) {
        String appliesTo = IDataUtil.getString(cur, APPLIES_TO);
        if (appliesTo != null) {
            msgCtx.setProperty("wst.request.appliesto", appliesTo);
        }
    }

    private void setKeyType(IDataCursor cur) {
        String keyType = IDataUtil.getString(cur, KEY_TYPE);
        if (keyType != null) {
            msgCtx.setProperty("wst.request.keytype", keyType);
        }
    }

    private void setWSSecPasswordRequired(IDataCursor cur) {
        boolean isReqValue = IDataUtil.getBoolean(cur, WSSEC_PASSWORD_REQUIRED);
        // The flag is written only when a message context was found in the pipeline.
        if (msgCtx != null) {
            msgCtx.setProperty("wst.request.wssecPasswordRequired", isReqValue);
        }

    }
}
