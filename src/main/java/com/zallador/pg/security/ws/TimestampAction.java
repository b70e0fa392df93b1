/*
 * Adds a WS-Security Timestamp to the outbound SOAP envelope held in the message context, and
 * optionally signs it. process reads its settings from a nested tsDoc document. addTimeStamp
 * converts the envelope to DOM, builds the timestamp into the security header, signs it when
 * asked, and writes the resulting envelope back to the context.
 */
package com.zallador.pg.security.ws;

import com.zallador.pg.security.ws.utils.SignatureHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecTimestamp;
import org.w3c.dom.Document;

public class TimestampAction extends BaseMessageAction {

    public static final String TS_DOC = "tsDoc";
    public static final String TTL = "timeToLive";
    public static final String IS_SIGN_TIMESTAMP = "signTimestamp";
    public static final String USE_MILLI_SEC_PRECISION = "useMilliSecondPrecision";
    /**
     * Used when timeToLive is missing or fails isValidTTL.
     */
    public static final int defaultTtl = 300; // seconds
    public static final boolean isSignTimeStamp = false;
    public static final boolean isUseMilliSecPrecision = true;

    public void process(IData pipeline) throws Exception {
        processPipeline(pipeline);
    }

    @Override
    protected void processPipeline(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        // Without a tsDoc entry nothing is read and no timestamp is added.
        IData docPipeline = IDataUtil.getIData(cursor, TS_DOC);
        if (docPipeline != null) {

            // The base settings, including the message context, are read from the nested document,
            // not from the outer pipeline.
            super.processPipeline(docPipeline);

            IDataCursor docCursor = docPipeline.getCursor();
            int ttl = IDataUtil.getInt(docCursor, TTL, defaultTtl);
            // A value such as 0, -5 or 3000000 fails validation and is replaced by 300.
            ttl = (isValidTTL(ttl)) ? ttl : defaultTtl;
            logger.debug("0103.0054", new Object[] {ttl});
            // Millisecond precision defaults to on and signing defaults to off.
            boolean useMilliSec = IDataUtil.getBoolean(docCursor, USE_MILLI_SEC_PRECISION, isUseMilliSecPrecision);
            boolean isSignTS = IDataUtil.getBoolean(docCursor, IS_SIGN_TIMESTAMP, isSignTimeStamp);

            addTimeStamp(ttl, useMilliSec, isSignTS);

        }
    }

    protected void addTimeStamp(int ttl, boolean useMilliSec, boolean signTS) throws WSSecurityException, AxisFault {

        WSSecTimestamp token = new WSSecTimestamp();
        token.setTimeToLive(ttl);
        // ttl in seconds by default

        // a new config instance carries the precision setting for this token
        WSSConfig wssCfg = WSSConfig.getNewInstance();
        wssCfg.setPrecisionInMilliSeconds(useMilliSec);
        token.setWsConfig(wssCfg);

        // Relies on msgCtx having been set by processPipeline from a MessageContext in tsDoc.
        SOAPEnvelope env = this.msgCtx.getEnvelope();
        Document document = Axis2Util.getDocumentFromSOAPEnvelope(env, false);

        WSSecHeader securityHeader = getSecurityHeader(document);

        // Build the document
        Document newDoc = token.build(document, securityHeader);

        if (signTS) {
            // Sign the timestamp
            logger.debug("0103.0055");
            newDoc = signTimestamp(newDoc, securityHeader);
        }

        //Converting the secured document to SOAP envelope
        if (newDoc != null) {
            // The context envelope is replaced only when both the signing step and the conversion
            // back produced a result; otherwise the original envelope stays.
            SOAPEnvelope newEnv = Axis2Util.getSOAPEnvelopeFromDOMDocument(newDoc, false);
            if (newEnv != null) {
                this.msgCtx.setEnvelope(newEnv);

                if (logger.isTraceEnabled()) {
                    logger.trace("0103.0049", newEnv.toString());
                }
            }
        }
    }

    protected Document signTimestamp(Document newDoc, WSSecHeader secHdr) throws WSSecurityException {

        Document updatedDoc = newDoc;
        if (newDoc != null) {
            SignatureHelper signer = new SignatureHelper();
            // Adds the Timestamp element to the helper's parts to sign, and signs with a single
            // certificate using the configured alias, keystore password and mediator crypto.
            signer.getPartsToSign().add(getTimeStampPart());
            signer.setUseSingleCert(true);
            signer.setKeyAlias(getSigningAlias());
            signer.setKeyPwd(getKeyAliasPassword());
            signer.setSignatureCrypto(getSignatureCrypto());

            updatedDoc = signer.sign(newDoc, secHdr);
        }
        // A null document is returned unchanged without signing.
        return updatedDoc;
    }
}
