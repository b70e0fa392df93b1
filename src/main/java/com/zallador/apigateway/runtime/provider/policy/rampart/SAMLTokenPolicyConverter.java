/*
 * Turns one SAML policy action into Rampart WS-SecurityPolicy model components: a supporting token
 * that wraps an issued token, a binding and, unless the subject confirmation is bearer, a Wss and
 * a Trust assertion. getRampartPolicy copies the action's parameters into instance fields, and
 * every builder method below reads those fields. The builders therefore give meaningful results
 * only after getRampartPolicy has filled the fields on the same instance. The subject confirmation
 * decides the shape. Bearer gets an asymmetric binding with initiator inclusion 1.
 * "holderOfKeySymmetric" gets a symmetric binding. Any other value gets an asymmetric binding with
 * initiator inclusion 4.
 */
package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.PolicyComponent;
import org.apache.rahas.TrustException;
import org.apache.rahas.TrustUtil;
import org.apache.ws.secpolicy.SP11Constants;
import org.apache.ws.secpolicy.model.AlgorithmSuite;
import org.apache.ws.secpolicy.model.AsymmetricBinding;
import org.apache.ws.secpolicy.model.InitiatorToken;
import org.apache.ws.secpolicy.model.IssuedToken;
import org.apache.ws.secpolicy.model.Layout;
import org.apache.ws.secpolicy.model.ProtectionToken;
import org.apache.ws.secpolicy.model.RecipientToken;
import org.apache.ws.secpolicy.model.SupportingToken;
import org.apache.ws.secpolicy.model.SymmetricAsymmetricBindingBase;
import org.apache.ws.secpolicy.model.SymmetricBinding;
import org.apache.ws.secpolicy.model.Trust10;
import org.apache.ws.secpolicy.model.Trust13;
import org.apache.ws.secpolicy.model.Wss10;
import org.apache.ws.secpolicy.model.Wss11;
import org.apache.ws.secpolicy.model.X509Token;

public class SAMLTokenPolicyConverter implements RampartPolicyConvertor {

    /**
     * Whitelist of algorithm-suite names, filled by the static block with each key mapped to
     * itself, so a lookup only decides whether a requested name is accepted.
     */
    private static Map<String,String> algoMap = new HashMap<String,String>();
    private String samlVersion;
    private String subjectConfirmation;
    private Boolean encryptSignature;
    private String issuerAddress;
    private String metadataReferenceAddress;
    private List<PolicyActionParameter> securityTokenParameters;
    /**
     * 1 when WS-Trust 1.0 is requested, otherwise 2; it is passed to every model constructor and
     * chooses Wss10/Trust10 over Wss11/Trust13.
     */
    private int wsVersion;
    private String algorithm;
    
    /**
     * These QNames build the WS-Addressing Address element and the nested Metadata/MEX structure
     * used for the issuer endpoint and metadata reference.
     */
    public static final QName addressElementQname = 
        new QName("http://www.w3.org/2005/08/addressing", "Address");
    public static final QName metadtaAddressQname =         
        new QName("http://www.w3.org/2005/08/addressing", "Metadata");
    public static final QName metadtaAddressMexQname = 
        new QName("http://schemas.xmlsoap.org/ws/2004/09/mex", "Metadata");
    public static final QName metadtaSectionQname = 
        new QName("http://schemas.xmlsoap.org/ws/2004/09/mex", "MetadataSection");
    public static final QName metadtaRefQname = 
        new QName("http://schemas.xmlsoap.org/ws/2004/09/mex", "MetadataReference");

    
    /**
     * Returns null, not an empty list, when samlSubjectConfirmation is absent. Otherwise the list
     * always holds the supporting token first, then the binding, then Wss and Trust when they were
     * built.
     */
    @Override
    public List<PolicyComponent> getRampartPolicy(PolicyActionParameter action) throws Exception {
        List<PolicyComponent> list = null;        
        HashMap<String, String> map = new HashMap<String, String>();
        ConvertorHelper.getParameterValues(action, map);        
        subjectConfirmation = map.get("samlSubjectConfirmation");
        if(subjectConfirmation == null){
            return list;
        }
        samlVersion = map.get("samlVersion");
        // Only the exact string "true" enables it; null, "TRUE" or "yes" give false, so the field
        // is never null once this line has run.
        encryptSignature = "true".equals(map.get("encryptSignature"));
        // Any other value, including a missing one, selects 2, so for example "WS-Trust_1.3" and
        // null both lead to Wss11 and Trust13.
        wsVersion = "WS-Trust_1.0".equals(map.get("wsTrustVersion"))
        ? 1 : 2;        
        issuerAddress = map.get("issuerAddress");
        metadataReferenceAddress = map.get("metadataReferenceAddress");
        // Each group found here becomes one extra child element of the RST template built in
        // getRSTTemplate.
        securityTokenParameters = ConvertorHelper.getAllPolicyParametersByID("securityTokenTemplateParameters", action.getParameters());
        algorithm = map.get("algorithmSuite");
        
        SymmetricAsymmetricBindingBase binding = null;
        // Built after all fields are set, because it reads subjectConfirmation, wsVersion, the
        // addresses and the template parameters.
        SupportingToken supportingToken = getSupportingToken();
        
        PolicyComponent bindingPolicy = null;
        PolicyComponent wssPolicy = null;
        PolicyComponent trustPolicy = null;
        // In the bearer case wssPolicy and trustPolicy stay null and are left out of the list
        // below; the bearer binding also omits the timestamp and full-message signatures.
        if (!"bearerOfToken".equals(subjectConfirmation)) {
            wssPolicy = wsVersion == 1 ? getWss10() : getWss11();
            trustPolicy = wsVersion == 1 ? getTrust10() : getTrust13();
            bindingPolicy = "holderOfKeySymmetric".equals(subjectConfirmation) ? getSymmetricBinding()
                    : getAsymmetricBinding(4, false);
        } else {
            bindingPolicy = getAsymmetricBinding(1, true);
        }

        list = new ArrayList<PolicyComponent>();
        list.addAll(Collections.singletonList((PolicyComponent) supportingToken));
        if (bindingPolicy != null) {
            list.addAll(Collections.singletonList(bindingPolicy));
        }

        if (wssPolicy != null) {
            list.addAll(Collections.singletonList(wssPolicy));
        }
        if (trustPolicy != null) {
            list.addAll(Collections.singletonList(trustPolicy));
        }
        return list;
    }    


    /**
     * The supporting token type is 1 for bearer and 2 otherwise. The issued token uses inclusion 3
     * and requires an internal reference. It gets its issuer endpoint from issuerAddress and its
     * metadata reference from metadataReferenceAddress. Derived keys are switched on only when the
     * confirmation is not bearer.
     */
    public SupportingToken getSupportingToken() throws Exception {
    	int type = "bearerOfToken".equals(subjectConfirmation) ? 1 : 2;

    	SupportingToken token = new SupportingToken(type, wsVersion);      
        IssuedToken issuedToken = new IssuedToken(wsVersion);
        issuedToken.setInclusion(3);
        OMElement rstTemplate = getRSTTemplate();
        issuedToken.setIssuerEpr(getAddress(issuerAddress));
        issuedToken.setIssuerMex(getIssuerMex(metadataReferenceAddress));
        issuedToken.setRstTemplate(rstTemplate);
        issuedToken.setRequireInternalReference(true);
        if (!"bearerOfToken".equals(subjectConfirmation)) {
            issuedToken.setDerivedKeys(true);
        }
        token.addToken(issuedToken);
        return token;
    }
    
    /**
     * Nests the address as addressing Metadata > mex Metadata > MetadataSection >
     * MetadataReference > Address and returns the outermost element.
     */
    private OMElement getIssuerMex(String address)  {
        OMFactory omFactory = OMAbstractFactory.getOMFactory();
        OMElement metadtaAddressElement = omFactory.createOMElement(metadtaAddressQname);
        OMElement metadtaAddressMexElement = omFactory.createOMElement(metadtaAddressMexQname);
        OMElement metadtaSectionElement = omFactory.createOMElement(metadtaSectionQname);
        OMElement metadtaRefElement = omFactory.createOMElement(metadtaRefQname);

        metadtaRefElement.addChild(getAddress(address));
        metadtaSectionElement.addChild(metadtaRefElement);
        metadtaAddressMexElement.addChild(metadtaSectionElement);
        metadtaAddressElement.addChild(metadtaAddressMexElement);
        
        return metadtaAddressElement;
    }
    
    /**
     * Creates a new element on every call, so the issuer endpoint and the metadata reference each
     * own a separate Address element instead of sharing one node.
     */
    private OMElement getAddress(String address){
        OMFactory omFactory = OMAbstractFactory.getOMFactory();
        OMElement addressElement = omFactory.createOMElement(addressElementQname);
        addressElement.setText(address);
        return addressElement;
    }
    
    /**
     * Only samlVersion exactly "SAML_1.0" selects the SAML 1.1 token type; any other value,
     * including null, selects SAML 2.0. The key type suffix follows the subject confirmation in
     * the same way as the binding choice in getRampartPolicy. Each template parameter group then
     * adds one element in the WS-Trust 200512 namespace with prefix wst. For example, a group
     * whose "key" child holds "A" and whose "value" child holds "b" adds <wst:A>b</wst:A>.
     */
    public OMElement getRSTTemplate() throws TrustException {
        OMFactory omFactory = OMAbstractFactory.getOMFactory();
        OMElement rstIssuer = omFactory.createOMElement(SP11Constants.REQUEST_SECURITY_TOKEN_TEMPLATE);        
        if("SAML_1.0".equals(samlVersion)){
            TrustUtil.createTokenTypeElement(1, rstIssuer).setText("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1");
        }else {
            TrustUtil.createTokenTypeElement(1, rstIssuer).setText("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
        }
        if("bearerOfToken".equals(subjectConfirmation)){
        	TrustUtil.createKeyTypeElement(2, rstIssuer, "/Bearer");
        }else if("holderOfKeySymmetric".equals(subjectConfirmation)){
        	TrustUtil.createKeyTypeElement(2, rstIssuer, "/SymmetricKey");
        }else {
        	TrustUtil.createKeyTypeElement(2, rstIssuer, "/PublicKey");
        }        
        if(securityTokenParameters != null && !securityTokenParameters.isEmpty()){
            for (PolicyActionParameter rstParam : securityTokenParameters) {
                String key = "";
                String value = "";
                // Only the first value of each child is read, and if several children share a
                // template key, the last one wins.
                for (PolicyActionParameter polActionParm : rstParam.getParameters()) {
                    if("key".equals(polActionParm.getTemplateKey()) && (polActionParm.getValues() != null && !polActionParm.getValues().isEmpty())){
                        key = polActionParm.getValues().get(0);
                    }
                    if("value".equals(polActionParm.getTemplateKey()) && (polActionParm.getValues() != null && !polActionParm.getValues().isEmpty())){
                        value = polActionParm.getValues().get(0);
                    }
                }
                // A group with an empty key or an empty value is skipped silently instead of
                // producing an empty or unnamed element.
                if(StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)){
                    OMElement omElement = omFactory.createOMElement(new QName("http://docs.oasis-open.org/ws-sx/ws-trust/200512", key, "wst"));
                    omElement.setText(value);
                    rstIssuer.addChild(omElement);
                }
            }
        }
        return rstIssuer;
    }
    
    /**
     * The Wss11 variant requires thumbprint and encrypted-key references and signature
     * confirmation, and is used when wsVersion is 2.
     */
    public Wss11 getWss11() {
        Wss11 wss11 = new Wss11(wsVersion);
        wss11.setMustSupportRefThumbprint(true);
        wss11.setMustSupportRefEncryptedKey(true);
        wss11.setRequireSignatureConfirmation(true);
        return wss11;
    }
    
    /**
     * The Wss10 variant requires key-identifier and issuer-serial references, and is used when
     * wsVersion is 1.
     */
    public Wss10 getWss10() {
        Wss10 wss10 = new Wss10(wsVersion);
        wss10.setMustSupportRefKeyIdentifier(true);
        wss10.setMustSupportRefIssuerSerial(true);
        return wss10;
    }
    
    /**
     * Trust13 and Trust10 get the same settings: client and server entropy and issued-token
     * support.
     */
    public Trust13 getTrust13() {
        Trust13 trust13 = new Trust13(wsVersion);
        trust13.setRequireClientEntropy(true);
        trust13.setRequireServerEntropy(true);
        trust13.setMustSupportIssuedTokens(true);
        return trust13;
    }
    
    public Trust10 getTrust10() {
        Trust10 trust10 = new Trust10(wsVersion);
        trust10.setRequireClientEntropy(true);
        trust10.setRequireServerEntropy(true);
        trust10.setMustSupportIssuedTokens(true);
        return trust10;
    }    
    
    /**
     * The initiator X509 token takes the caller's inclusion, and the recipient X509 token always
     * uses inclusion 1. The layout is always Strict. Timestamp inclusion and signing of the entire
     * headers and body are set only when isBearerofToken is false.
     */
    public AsymmetricBinding getAsymmetricBinding(int inclusion, boolean isBearerofToken) throws Exception {
        AsymmetricBinding asymetricBinding = new AsymmetricBinding(wsVersion);
        InitiatorToken initiatorToken = getInitiatorToken(inclusion);
        asymetricBinding.setInitiatorToken(initiatorToken);

        RecipientToken recipientToken = new RecipientToken(wsVersion);
        recipientToken.setToken(getX509Token(wsVersion, 1,
                "WssX509V3Token10"));
        asymetricBinding.setRecipientToken(recipientToken);

        AlgorithmSuite algoSuite = new AlgorithmSuite(wsVersion);
        // The lookup is case-sensitive, so "Basic256" is used as given but "basic256", an empty
        // value or null falls back to "Basic128".
        if (StringUtils.isNotEmpty(algorithm) && algoMap.containsKey(algorithm)) {
            algoSuite.setAlgorithmSuite(algoMap.get(algorithm));
        }else{
            algoSuite.setAlgorithmSuite("Basic128");    
        }
        
        asymetricBinding.setAlgorithmSuite(algoSuite);
        Layout layout = new Layout(wsVersion);
        layout.setValue("Strict");
        asymetricBinding.setLayout(layout);
        if (!isBearerofToken) {
            asymetricBinding.setIncludeTimestamp(true);
            asymetricBinding.setEntireHeadersAndBodySignatures(true);
        }
        return asymetricBinding;
    }
    
    /**
     * The protection token is an X509 token with inclusion 1, derived keys and a thumbprint
     * reference. The binding always includes a timestamp and signs the entire headers and body.
     * The algorithm fallback matches getAsymmetricBinding.
     */
    public SymmetricBinding getSymmetricBinding() throws Exception {
        SymmetricBinding binding = new SymmetricBinding(wsVersion);
        ProtectionToken protectionToken = new ProtectionToken(wsVersion);
        X509Token x509Token = new X509Token(wsVersion);
        x509Token.setInclusion(1);
        x509Token.setTokenVersionAndType("WssX509V3Token10");
        x509Token.setDerivedKeys(true);
        x509Token.setRequireThumbprintReference(true);
        protectionToken.setToken(x509Token);
        AlgorithmSuite algoSuite = new AlgorithmSuite(wsVersion);
        if (StringUtils.isNotEmpty(algorithm) && algoMap.containsKey(algorithm)) {
            algoSuite.setAlgorithmSuite(algoMap.get(algorithm));
        }else{
            algoSuite.setAlgorithmSuite("Basic128");    
        }
        binding.setAlgorithmSuite(algoSuite);
        Layout layout = new Layout(wsVersion);
        layout.setValue("Strict");
        binding.setLayout(layout);
        binding.setIncludeTimestamp(true);
        // Unboxes the Boolean field, so this method must run after getRampartPolicy has set it, or
        // it throws a NullPointerException.
        if (encryptSignature) {
            binding.setSignatureProtection(true);
        }
        binding.setEntireHeadersAndBodySignatures(true);
        binding.setProtectionToken(protectionToken);
        return binding;
    }
    
    public InitiatorToken getInitiatorToken(int inclusion) {
        InitiatorToken initiatorToken = new InitiatorToken(wsVersion);
        initiatorToken.setToken(getX509Token(wsVersion, inclusion, "WssX509V3Token10"));
        return initiatorToken;
    }
    
    /**
     * Uses the wsVersion parameter rather than the field, although every call in this class passes
     * the field.
     */
    public X509Token getX509Token(int wsVersion, int inclusion, String versionType) {
        X509Token x509Token = new X509Token(wsVersion);
        x509Token.setInclusion(inclusion);
        x509Token.setTokenVersionAndType(versionType);
        return x509Token;
    }
    
    static {
        // Keys equal values, so this block only lists the accepted names; a name not listed here
        // is replaced by "Basic128" in both binding builders.
        algoMap.put("Basic256", "Basic256");
        algoMap.put("Basic192", "Basic192");
        algoMap.put("Basic128", "Basic128");
        algoMap.put("TripleDes", "TripleDes");
        algoMap.put("Basic256Rsa15", "Basic256Rsa15");
        algoMap.put("Basic192Rsa15", "Basic192Rsa15");
        algoMap.put("Basic128Rsa15", "Basic128Rsa15");
        algoMap.put("TripleDesRsa15", "TripleDesRsa15");
        algoMap.put("Basic256Sha256", "Basic256Sha256");
        algoMap.put("Basic192Sha256", "Basic192Sha256");
        algoMap.put("Basic128Sha256", "Basic128Sha256");
        algoMap.put("TripleDesSha256", "TripleDesSha256");
        algoMap.put("Balev225Jbb708Pcw08", "Balev225Jbb708Pcw08");
        algoMap.put("Baomm513Jap768Ust79", "Baomm513Jap768Ust79");
        algoMap.put("Bactw763Who682Rfp01", "Bactw763Who682Rfp01");        
    }
    

}
