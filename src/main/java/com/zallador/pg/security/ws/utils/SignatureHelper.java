/*
 * Signs a SOAP document with WSS4J. Callers set the key alias, password and crypto, optionally add
 * parts to partsToSign, then call sign to add the signature to the given security header.
 */
package com.zallador.pg.security.ws.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.w3c.dom.Document;

/**
 * Signs the chosen parts of a SOAP document with a key of the signature crypto. The signing
 * certificate is carried as a binary security token.
 */
public class SignatureHelper {

    /**
     * A live list that callers fill through getPartsToSign.
     */
    private final List<WSEncryptionPart> partsToSign = new ArrayList<>();
    private boolean useSingleCert;
    private String keyAlias;
    private String keyPwd;
    private Crypto signatureCrypto;

    public List<WSEncryptionPart> getPartsToSign() {
        return partsToSign;
    }

    public void setUseSingleCert(boolean useSingleCert) {
        this.useSingleCert = useSingleCert;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public void setKeyPwd(String keyPwd) {
        this.keyPwd = keyPwd;
    }

    public void setSignatureCrypto(Crypto signatureCrypto) {
        this.signatureCrypto = signatureCrypto;
    }

    public Document sign(Document doc, WSSecHeader secHeader) throws WSSecurityException {
        // The key alias and the crypto are required; the key password may be null.
        if (keyAlias == null || signatureCrypto == null) {
            throw new WSSecurityException("0103.0062");
        }
        WSSecSignature signature = new WSSecSignature();
        signature.setUserInfo(keyAlias, keyPwd);
        // The signing certificate is placed in a binary security token that the signature
        // references directly.
        signature.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
        signature.setUseSingleCertificate(useSingleCert);
        // An empty list leaves WSS4J's default signed parts in place.
        if (!partsToSign.isEmpty()) {
            // A copy is handed to WSS4J, so later changes to partsToSign do not affect this
            // signature.
            signature.setParts(new ArrayList<>(partsToSign));
        }
        return signature.build(doc, signatureCrypto, secHeader);
    }
}
