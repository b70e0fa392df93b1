/*
 * Reads a SOAP API's WSDL on deploy and works out the WS-Policy that applies to each operation.
 * The result is stored on the API definition as a map from operation name to policy text.
 * extractNativeServicePolicies parses the WSDL with Axiom and walks it recursively in
 * extractPolicyElements. The walk fills three shared structures: policyMap (policy id to Policy
 * element), a sorted operation name set, and one PolicyRefMapHolder with a binding-level and an
 * operation-level PolicyRefMap. References are resolved only after the whole walk, so a reference
 * may come before the Policy it names in the document.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

/**
 *
 * This class implements the deployment Handler for Deploying Native Service Policies
 */
public class NativeServicePolicyHandler implements IDeploymentHandler<Service> {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(NativeServicePolicyHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    private static final String policyNamespace = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    private static final QName wsuId = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
    private static final QName wsuName = new QName(null, "Name");
    private static final QName policyReferenceURI = new QName(null, "URI");
    private static final QName policyReference = new QName(policyNamespace, "PolicyReference");
    private static final QName policyURIs = new QName(policyNamespace, "PolicyURIs");
    private static final QName policy = new QName(policyNamespace, "Policy");
    private static final QName operationName = new QName(null, "name");
    private static final QName operationInput = new QName("http://schemas.xmlsoap.org/wsdl/", "input");
    private static final QName operationOutput = new QName("http://schemas.xmlsoap.org/wsdl/", "output");

    /**
     * Only binding elements look for PolicyReference children in this namespace, and only when
     * they have none in the 2004/09 namespace.
     */
    private static final String policyNamespace1_5 = "http://www.w3.org/ns/ws-policy";
    private static final QName policyReference1_5 = new QName(policyNamespace1_5, "PolicyReference");
    private static final QName policyURIs1_5 = new QName(policyNamespace1_5, "PolicyURIs");
    private static final QName policy1_5 = new QName(policyNamespace1_5, "Policy");

    /**
     * Only SOAP API definitions are processed; for any other kind nothing changes. The WSDL string
     * is encoded as UTF-8 and the extracted operation policies replace whatever the definition
     * held before. Returns true in every case, including when parsing fails, in which case an
     * empty map is stored.
     */
    @Override
    public boolean handleDeploy(Service service){
        logger.debug("0001.0100");
        GatewayAPI api = service.getGatewayAPI();
        if(api.getApiDefinition() instanceof SOAPAPI) {
            SOAPAPI soapapi = (SOAPAPI) api.getApiDefinition();
            InputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(soapapi.getWsdl().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                logger.errorStackTrace("Unable to read WSDL", e);
            }
            soapapi.setOperationPolicies(extractNativeServicePolicies(inputStream));
        }
        logger.debug("0001.0101");
        return true;
    }

    /**
     * Undeploy does nothing, so the policies set on the API definition at deploy stay in place.
     */
    @Override
    public void handleUndeploy(Service service, boolean shuttingDown){ }

    /**
     * Parses the WSDL and returns operation name mapped to serialized effective policy. Any
     * exception in parsing or resolution is logged and caught, and the method then returns the map
     * as it stood, which is empty if the failure came before resolution finished.
     */
    public Map<String,String> extractNativeServicePolicies(InputStream inputStream)
    {
        logger.debug("0001.0102");
        //For Mapping policy elements {key: wsu:Id/Name, value: Policy Element}
        Map<String,OMElement> policyMap = new HashMap<>();
        // A TreeSet makes calculateEffectivePolicy visit operations in sorted order. An operation
        // named both in a portType and in a binding becomes a single entry.
        TreeSet<String> operationsSet = new TreeSet<>();
        // Both PolicyRefMap instances in the holder read the same policyMap, so a Policy found
        // anywhere in the document can satisfy a reference at either level.
        PolicyRefMapHolder policyHolder = new PolicyRefMapHolder(policyMap,operationsSet);
        Map<String,String> operationEffectivePolicies = new HashMap<>();
        try
        {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // External entities are disabled, and the resolver answers every entity request with
            // an empty stream, so no content from outside the WSDL string is read.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            inputFactory.setXMLResolver((publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]));
            XMLStreamReader parser = inputFactory.createXMLStreamReader(inputStream);
            StAXOMBuilder builder = new StAXOMBuilder(parser);
            OMElement documentElement = builder.getDocumentElement();

            extractPolicyElements(documentElement, policyMap, policyHolder,operationsSet);
            String referenceMapAsString = policyHolder.getBinding().policyReferenceMap.toString();

            logger.debug("0001.0104", new Object[]{policyMap.toString()});
            logger.debug("0001.0105", new Object[]{referenceMapAsString});
            logger.debug("0001.0106", new Object[]{operationsSet.toString()});
            logger.debug("0001.0107", new Object[]{policyHolder.getOperationBindingInput().policyReferenceMap.toString()});

            // Resolution runs only now, after the walk has recorded every Policy id, so forward
            // references in the document still match.
            operationEffectivePolicies = policyHolder.calculateEffectivePolicy();
            logger.debug("0001.0109", new Object[]{operationEffectivePolicies.toString()});
        }
        catch(Exception e)
        {
            logger.error("0001.0110", e);
        }
        return operationEffectivePolicies;
    }

    /**
     * Handles Policy children, matched by local name only, of a binding or portType element. A
     * child with an id is recorded as a binding-level reference. A child without an id is treated
     * as an operation named after the parent element.
     */
    private void addPolicyElements(OMElement node, PolicyRefMapHolder refMap, Map<String, OMElement> policyMap, TreeSet<String> operationsBindingSet)
    {
        for(Iterator<OMElement> policyIter = node.getChildrenWithLocalName("Policy"); policyIter.hasNext();)
        {
            OMElement omElement = policyIter.next();
            OMAttribute policyRefAttr = getPolicyRefIdAttribute(omElement);

            if(policyRefAttr!=null)
            {
                // The key is the parent's local name ("binding" or "portType").
                // computeBindingPolicy ignores keys, so it only groups values. The Policy element
                // itself reaches policyMap later, when the recursion visits it.
                refMap.getBinding().put(node.getLocalName(), policyRefAttr.getAttributeValue());
            }
            else
            {
                // Example: <binding name="B"><wsp:Policy/></binding> adds "B" to the operation
                // set, maps operation "B" to reference "B", and stores the element under "B". The
                // result then gets an entry "B" holding the binding policy merged with this inline
                // one. If the parent has no name, the inline Policy is dropped.
                String name = node.getAttributeValue(new QName(null,"name"));
                if(StringUtils.isNotEmpty(name))
                {
                    operationsBindingSet.add(name);
                    refMap.getOperationBindingInput().put(name,name);
                    policyMap.put(name,omElement);
                }
            }
        }
    }

    /**
     * Recursive walk that dispatches on local name regardless of namespace. At most one of
     * binding, portType and operation matches a node. Policy elements are recorded but not
     * descended into. Every other element, including the three above, has its children walked
     * after its own handling.
     */
    private void extractPolicyElements(OMElement node,Map<String,OMElement> policyMap,PolicyRefMapHolder policyHolder,TreeSet<String> operationsBindingSet)
    {
        if ("binding".equals(node.getLocalName()))
        {
            // fall back to WS-Policy 1.5 references when no 2004/09 references exist
            Iterator<OMElement> policyRefElementIter = node.getChildrenWithName(policyReference);
            if(!policyRefElementIter.hasNext()) {
                policyRefElementIter = node.getChildrenWithName(policyReference1_5);
            }
            while(policyRefElementIter.hasNext())
            {
                OMElement policyRefence = policyRefElementIter.next();
                // The URI is used as both key and value, so "#P1" is stored as key "#P1" with set
                // {"#P1"}. The leading "#" is stripped only when resolving.
                OMAttribute policyRefAttr = policyRefence.getAttribute(policyReferenceURI);
                if (policyRefAttr != null)
                {
                    policyHolder.getBinding().put(policyRefAttr.getAttributeValue(),policyRefAttr.getAttributeValue());
                }
            }
            addPolicyElements(node,policyHolder,policyMap,operationsBindingSet);
        }
        if ("portType".equals(node.getLocalName()))
        {
            OMAttribute policyURIAttribute = node.getAttribute(policyURIs);
            if( policyURIAttribute != null)
            {
                // The whole PolicyURIs attribute value is kept as one reference string and must
                // match a policy id exactly, after an optional leading "#", to take effect.
                policyHolder.getBinding().put(policyURIAttribute.getAttributeValue(),policyURIAttribute.getAttributeValue());
            }
            addPolicyElements(node,policyHolder,policyMap,operationsBindingSet);
        }
        if ("operation".equals(node.getLocalName()))
        {
            OMAttribute operationAttr = node.getAttribute(operationName);
            if(operationAttr!=null)
            {
               // Operations are added from both portType and binding. References from both places
               // are keyed by the same name, so they merge into one effective policy.
               operationsBindingSet.add(operationAttr.getAttributeValue());
            }

            // Direct PolicyReference children of the operation, read in the 2004/09 namespace
            // only.
            for(Iterator<OMElement> policyRefElementIter = node.getChildrenWithName(policyReference); policyRefElementIter.hasNext(); ) {
                OMElement policyRefence = policyRefElementIter.next();
                OMAttribute policyRefAttr = policyRefence.getAttribute(policyReferenceURI);
                policyHolder.getOperationBindingInput().put(operationAttr.getAttributeValue(), policyRefAttr.getAttributeValue());
            }

            OMAttribute policyURIAttribute = node.getAttribute(policyURIs);
            if( policyURIAttribute != null)
            {
                policyHolder.getOperationBindingInput().put(operationAttr.getAttributeValue(), policyURIAttribute.getAttributeValue());
            }

            // References on the operation's wsdl:input element, as PolicyReference children or a
            // PolicyURIs attribute, count as the operation's own. Output elements are not read.
            for(Iterator<OMElement> policyRefElementIter = node.getChildrenWithName(operationInput); policyRefElementIter.hasNext(); ) {
                OMElement policyRefence = policyRefElementIter.next();
                for (Iterator<OMElement> policyRefElementIter2 = policyRefence.getChildrenWithName(policyReference); policyRefElementIter2.hasNext();) {
                    OMElement policyRefInput = policyRefElementIter2.next();
                    OMAttribute policyRefAttr = policyRefInput.getAttribute(policyReferenceURI);
                    if(policyRefAttr != null)
                    {
                        // operation/input/wsp:PolicyReference
                        if (operationAttr != null) {
                            policyHolder.getOperationBindingInput().put(operationAttr.getAttributeValue(), policyRefAttr.getAttributeValue());
                        }
                    }
                }
                OMAttribute policyURIAttributeInput = policyRefence.getAttribute(policyURIs);
                if ( policyURIAttributeInput != null && operationAttr != null) {
                    policyHolder.getOperationBindingInput().put(operationAttr.getAttributeValue(), policyURIAttributeInput.getAttributeValue());
                }
            }
        }
        if ("Policy".equals(node.getLocalName()))
        {
            OMAttribute wsuIdAttr = getPolicyRefIdAttribute(node) ;
            if (wsuIdAttr != null)
            {
                // Stored under the raw id, so wsu:Id="P1" is found later through the reference
                // "#P1" or "P1".
                policyMap.put(wsuIdAttr.getAttributeValue(),node);
            }
        }
        else {
            for (Iterator<OMElement> i = node.getChildElements(); i.hasNext();) {
                OMElement child = i.next();
                extractPolicyElements(child, policyMap, policyHolder,operationsBindingSet);
            }

        }
    }

    /**
     * Finds a Policy's identifier by checking, in order, unqualified Name, wsu:Id, unqualified Id
     * and unqualified ID. The first present wins, and null means the element has none of them.
     */
    private OMAttribute getPolicyRefIdAttribute(OMElement node)
    {
        OMAttribute wsuIdAttr = null;
        if(node.getAttribute(wsuName) != null)
        {
            wsuIdAttr = node.getAttribute(wsuName);
        }
        else if (node.getAttribute(wsuId) != null)
        {
            wsuIdAttr = node.getAttribute(wsuId);
        }

        else if (node.getAttribute(new QName("","Id")) != null)
        {
            wsuIdAttr = node.getAttribute(new QName("","Id"));
        }
        else if (node.getAttribute(new QName("","ID")) != null)
        {
            wsuIdAttr = node.getAttribute(new QName("","ID"));
        }
        return wsuIdAttr;
    }

    /**
     * Groups the binding-level and operation-level reference maps with the operation set that
     * decides which operations appear in the result.
     */
    private static class PolicyRefMapHolder {
        TreeSet<String> operationSet;
        PolicyRefMap operationBindingInput;
        PolicyRefMap binding;

        public PolicyRefMapHolder(Map<String, OMElement> policyMap, TreeSet<String> operationsSet) {
            this.operationSet = operationsSet;
            operationBindingInput = new PolicyRefMap(policyMap, operationsSet);
            binding = new PolicyRefMap(policyMap, operationsSet);
        }

        /**
         * Merges every resolvable binding-level policy into one Policy, then layers each
         * operation's own policies on top. Every collected operation gets an entry, even one with
         * no references of its own, which then receives the binding policy alone.
         */
        public Map<String, String> calculateEffectivePolicy() {
            Map<String, String> operationEffectivePolicies = new HashMap<>();
            Policy bindingPolicies = binding.computeBindingPolicy();
            for (String operation : operationSet) {
                Policy effectivePolicy = operationBindingInput.addEffectivePolicy(operation, bindingPolicies);
                logger.debugString("operation : " + operation + "Effective Policy : " + WSSUtil.getPolicyAsString(effectivePolicy));
                operationEffectivePolicies.put(operation, WSSUtil.getPolicyAsString(effectivePolicy));
            }
            return  operationEffectivePolicies;
        }

        public PolicyRefMap getOperationBindingInput() {
            return operationBindingInput;
        }

        public PolicyRefMap getBinding() {
            return binding;
        }
    }

    /**
     * Maps a key (binding element name, reference URI or operation name) to a set of policy
     * references. A HashSet drops a reference added twice under the same key.
     */
    private static class PolicyRefMap {
        Map<String, Set<String>> policyReferenceMap = new HashMap<>();
        Map<String, OMElement> policyMap;

        public PolicyRefMap(Map<String, OMElement> policyMap, TreeSet<String> operationsSet){
            this.policyMap = policyMap;
        }

        /**
         * Creates the set for a key on first use, then adds the value.
         */
        public void put(String key, String value){

            if(policyReferenceMap.get(key) == null){
                Set<String> policyRefSet = new HashSet<>();
                policyReferenceMap.put(key, policyRefSet);
            }

            policyReferenceMap.get(key).add(value);

        }

        /**
         * Flattens references under all keys, strips one leading "#", and skips any that name no
         * stored Policy. It parses the rest with PolicyEngine and merges them in turn. Example:
         * references {"#P1", "P2", "#X"} with only P1 and P2 stored give P1 merged with P2.
         * Because sets and maps are hashed, merge order is unspecified. When nothing resolves, the
         * reduce identity null is returned.
         */
        public Policy computeBindingPolicy() {
            return policyReferenceMap.values().stream()
                                             .flatMap(Set::stream)
                                             .map((String ref) -> ref.replaceFirst("^#", ""))
                                             .filter(policyMap::containsKey)
                                             .map((String ref) -> PolicyEngine.getPolicy(policyMap.get(ref)))
                                             .reduce(null, (bp, p) -> bp == null ? p : bp.merge(p));
        }

        /**
         * Returns the given policy unchanged when the operation has no references. Otherwise each
         * resolvable reference is merged onto it in turn. Example: binding policy B with
         * references {"#P3"} gives B merged with P3. With B null, the first resolved policy starts
         * the accumulation instead.
         */
        public Policy addEffectivePolicy(String operation, Policy effectivePolicy) {

            Set<String> policyReferences = policyReferenceMap.get(operation);

            if(policyReferences == null)
                return effectivePolicy;

            for (String policyReference : policyReferences) {
                policyReference = policyReference.replaceFirst("^#", "");
                if (!policyMap.containsKey(policyReference)) {
                    continue;
                }
                if (effectivePolicy != null) {
                    effectivePolicy = effectivePolicy.merge(PolicyEngine.getPolicy(policyMap.get(policyReference)));
                } else {
                    effectivePolicy = PolicyEngine.getPolicy(policyMap.get(policyReference));
                }
            }

            return effectivePolicy;
        }
    }
}
