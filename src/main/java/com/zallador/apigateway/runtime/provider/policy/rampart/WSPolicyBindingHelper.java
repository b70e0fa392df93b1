package com.zallador.apigateway.runtime.provider.policy.rampart;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;

/**
 * Helper to read and replace the algorithm suite of a copy of a WS-Policy binding element.
 */
public class WSPolicyBindingHelper {

    /**
     * Root binding element e.g. sp:TransportBinding;
     */
    private OMElement rootBindingElement;

    /**
     * The helper works on a clone, so the caller's element is never changed. replaceAlgorithmSuite
     * returns this modified clone.
     */
    public WSPolicyBindingHelper(OMElement bindingElement) {
        this.rootBindingElement = bindingElement.cloneOMElement();
    }

    /**
     * Gets the algorithm suite from the root binding element, if any.
     * 
     * @return String The algorithm suite or null if not set
     */
    public String getAlgorithmSuite() {
        String algorithmSuite = null;
        OMElement algoSuiteElement = getAlgorithmSuiteElement();
        if (algoSuiteElement != null) {
            OMElement algoElem = getAlgorithmSuiteValueElement(algoSuiteElement);
            if (algoElem != null) {
                // The suite is the local name of the first child under the nested Policy. For
                // example, AlgorithmSuite/Policy/Basic256 yields "Basic256".
                algorithmSuite = algoElem.getLocalName();
            }
        }
        return algorithmSuite;
    }

    /**
     * Replaces the existing dynamic parameter in binding element with a new algorithm Suite value.
     * 
     * @param algorithmSuite New algorithm suite
     * @return OMElement Root binding element
     */
    public OMElement replaceAlgorithmSuite(String algorithmSuite) {
        // Returns null, with nothing changed, when there is no AlgorithmSuite element or no value
        // element.
        OMElement result = null;
        OMElement algoSuiteElement = getAlgorithmSuiteElement();
        if (algoSuiteElement != null) {
            OMElement algoElem = getAlgorithmSuiteValueElement(algoSuiteElement);
            if (algoElem != null) {
                // Only the local name changes; the namespace and prefix stay. Repeated calls
                // modify the same clone, so each replacement builds on the previous one.
                algoElem.setLocalName(algorithmSuite);
                result = rootBindingElement;
            }
        }
        return result;
    }

    private OMElement getAlgorithmSuiteElement() {
        // Matching ignores case and takes the first hit in depth-first order, including the root
        // element itself.
        return findElement(rootBindingElement, "AlgorithmSuite");
    }

    private OMElement getAlgorithmSuiteValueElement(OMElement algoSuiteElement) {
        // Policy must be a direct child of AlgorithmSuite; locate does not descend further.
        OMElement policyElement = locate(algoSuiteElement, "Policy");
        if (policyElement != null) {
            Iterator<OMElement> childIter = policyElement.getChildElements();
            // Only the first child element counts; any later siblings are ignored.
            if (childIter.hasNext()) {
                return childIter.next();
            }
        }
        return null;
    }

    /**
     * Depth find for elementname (ignoring case) starting from element.
     */
    private OMElement findElement(OMElement element, String elementName) {
        if (element.getLocalName().equalsIgnoreCase(elementName)) {
            return element;
        }
        OMElement returnElement = null;
        Iterator<OMElement> childIter = element.getChildElements();
        while (childIter.hasNext()) {
            OMElement childElement = childIter.next();
            String name = childElement.getLocalName();
            if (name.equalsIgnoreCase(elementName)) {
                return childElement;
            } else {
                // A child is searched in full before later siblings, so a deep match inside an
                // earlier child wins over a later sibling.
                returnElement = findElement(childElement, elementName);
                if (returnElement != null) {
                    break;
                }
            }
        }
        return returnElement;
    }

    /**
     * This method goes through all the elements at current level.
     */
    private OMElement locate(OMElement element, String elementName) {
        Iterator<OMElement> iter = element.getChildrenWithLocalName(elementName);
        if (iter.hasNext()) {
            return iter.next();
        }
        return null;
    }
}
