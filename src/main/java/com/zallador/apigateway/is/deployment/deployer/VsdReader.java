/*
 * Reads deployment settings and embedded documents from an Axiom element tree. Most getters first
 * climb the parent chain and overwrite the held element with the topmost element ancestor, so
 * after any of them runs the reader stays pointed at the root. A few methods do not climb:
 * extractExposeAsRest, extractNativeWsdlDefinition, obtainOdataServiceDescription,
 * obtainServiceDocument and obtainWSPolicyElements. They search the direct children of whatever
 * element is held, so their result depends on whether the reader was built on the root or a
 * climbing method ran first. The two static helpers work only on a WSDL definitions element they
 * are given and never touch the held state.
 */
package com.zallador.apigateway.is.deployment.deployer;

import com.zallador.apigateway.api.model.wspolicy.WSPolicyImportData;
import com.zallador.apigateway.runtime.provider.policy.rampart.WSPolicyBindingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMText;
import org.json.JSONObject;

public class VsdReader
{
    /**
     * Child elements such as resources, wsdl and definition are matched in this namespace, while
     * the settings read as attributes use the unqualified QNames further down.
     */
    private static final String SYNAPSE_NAMESPACE = "http://ws.apache.org/ns/synapse";
    protected static final QName RESOURCES_QNAME = new QName(SYNAPSE_NAMESPACE, "resources");
    protected static final QName SERVICE_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/", "service");
    protected static final QName DOCUMENTATION_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/", "documentation");
    protected static final QName PORT_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/", "port");
    /**
     * QName equality compares only namespace and local part, so the soap prefix here has no effect
     * on matching.
     */
    protected static final QName SOAP_ADDRESS_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address", "soap");
    protected static final QName SOAP12_ADDRESS_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/soap12/", "address", "soap12");
    /**
     * These attribute QNames have no namespace, so only unprefixed attributes on the root match.
     */
    protected static final QName LOCATION_QNAME = new QName("location");
    protected static final QName NATIVE_SERVICE_URL_QNAME = new QName("native_service_url");
    protected static final QName MATURITY_STATE_QNAME = new QName("maturity_state");
    protected static final QName API_GROUPING_QNAME = new QName("api_grouping");
    protected static final QName API_SUBSCRIPTION_QNAME = new QName("api_subscription");
    protected static final QName ENDPOINT_PREFIX_QNAME = new QName("url");
    protected static final QName TRANSPORTS_QNAME = new QName("transports");
    protected static final QName ACTIVATE_ON_PUBLISH_QNAME = new QName("activate_on_publish");
    protected static final QName OVERWRITE_RUNTIME_CONFIGURATION_QNAME = new QName("overwrite_runtime_configuration");
    protected static final QName SYSTEM_VERSION_QNAME = new QName("system_version");
    protected static final QName VERSION_HISTORY_QNAME = new QName("version_history");
    protected static final QName USER_VERSION_QNAME = new QName("user_version");
    protected static final QName SWAGGER_DOCUMENT_QNAME = new QName(SYNAPSE_NAMESPACE, "swaggerDocument");
    protected static final QName WSDL_QNAME = new QName(SYNAPSE_NAMESPACE, "wsdl");
    protected static final QName DEFINITIONS_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/", "definitions");
    protected static final QName DEFINITION_QNAME = new QName(SYNAPSE_NAMESPACE, "definition");
    protected static final QName INSEQUENCE_QNAME = new QName(SYNAPSE_NAMESPACE, "inSequence");
    protected static final QName EXPOSE_AS_REST_QNAME = new QName(SYNAPSE_NAMESPACE, "expose-as-rest");
    protected static final String EDMX_NS_URI = "http://docs.oasis-open.org/odata/ns/edmx";
    /**
     * Only the local part of this QName is used when searching, so an Edmx element in any
     * namespace is accepted.
     */
    protected static final QName EDMX_QNAME = new QName(EDMX_NS_URI, "Edmx");
    protected static final QName SERVICE_DOCUMENT_QNAME = new QName(SYNAPSE_NAMESPACE, "serviceDocument");
    protected static final QName SERVICE_DESCRIPTION_QNAME = new QName(SYNAPSE_NAMESPACE, "serviceDescription");
    protected static final QName OUTBOUND_SECURITY_QNAME = new QName(SYNAPSE_NAMESPACE, "outbound-security");
    protected static final QName NATIVE_WSDL_QNAME = new QName(SYNAPSE_NAMESPACE, "native-wsdl");
    /**
     * Only the local part is compared in getPolicyElement, so a policy element matches in any
     * namespace.
     */
    protected static final QName POLICY_QNAME = new QName("policy");

    /**
     * Not final, because the climbing getters replace it with the root; getVsd therefore returns
     * different elements before and after such a call.
     */
    private OMElement vsd;

    public VsdReader(OMElement vsd)
    {
        this.vsd = vsd;
    }

    public List<String> getVersionHistory()
    {
        // An empty mutable list is returned when the attribute is missing or empty.
        List<String> versionHistoryList = new ArrayList<String>();

        // The loop stops once the parent is no longer an element, such as the document node or
        // null, leaving vsd on the top element.
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        String versionHistory = vsd.getAttributeValue(VERSION_HISTORY_QNAME);

        if (versionHistory != null && !versionHistory.isEmpty())
        {
            // Arrays.asList gives a fixed-size list, unlike the empty default, and parts are not
            // trimmed: "1.0, 2.0" yields "1.0" and " 2.0".
            versionHistoryList = Arrays.asList(versionHistory.split(","));
        }

        return versionHistoryList;
    }

    public String getSystemVersion()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        return vsd.getAttributeValue(SYSTEM_VERSION_QNAME);
    }

    public String getVersionFromVsd()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        String version = vsd.getAttributeValue(USER_VERSION_QNAME);
        
        // Only a missing user_version falls back to system_version; an empty user_version is
        // returned as is.
        if ( version == null )
        	version = vsd.getAttributeValue(SYSTEM_VERSION_QNAME);
      
        return version;
    }
    
    /**
     * Gets the native endpoint from the VSD
     * 
     * @return The native endpoint within the VSD.
     */
    public String obtainNativeEndpoint()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();
        // Extract the native_service_url from the VSD
        return vsd.getAttributeValue(NATIVE_SERVICE_URL_QNAME);
    }

    /**
     * Get the maturity state from the VSD
     * 
     * @return Maturity state within the VSD
     */
    public String obtainMaturityState()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        return vsd.getAttributeValue(MATURITY_STATE_QNAME);
    }

    /**
     * Get the API grouping from the VSD
     * 
     * @return API grouping from the VSD.
     */
    public String obtainApiGrouping()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        return vsd.getAttributeValue(API_GROUPING_QNAME);
    }

    public String obtainApiSubscription()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        return vsd.getAttributeValue(API_SUBSCRIPTION_QNAME);
    }

    public String obtainEndpointPrefix()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        return vsd.getAttributeValue(ENDPOINT_PREFIX_QNAME);
    }

    /**
     * Obtain the WSDL Definition contents within the VSD.
     * 
     * @return WSDL definition within VSD.
     */
    public OMElement extractWsdlDefinition()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        // Extract the <wsdl:definitions> element from the VSD
        OMElement definition = null;
        OMElement wsdl = null;
        // The lookup follows resources, then wsdl, then definitions, and returns null as soon as
        // any link is missing.
        OMElement resources = vsd.getFirstChildWithName(RESOURCES_QNAME);

        if (resources != null)
        {
            wsdl = resources.getFirstChildWithName(WSDL_QNAME);
        }

        if (wsdl != null)
        {
            definition = wsdl.getFirstChildWithName(DEFINITIONS_QNAME);
        }

        return definition;
    }

    /**
     * Obtain the Swagger Document contents within the VSD.
     * 
     * @return Swagger document within VSD.
     */
    public OMElement obtainSwaggerDocument()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        OMElement swaggerDocument = null;
        OMElement resources = vsd.getFirstChildWithName(RESOURCES_QNAME);

        if (resources != null)
        {
            // Only the first swaggerDocument child is returned; its presence alone is what
            // isRestService tests.
            swaggerDocument = resources.getFirstChildWithName(SWAGGER_DOCUMENT_QNAME);
        }

        return swaggerDocument;
    }

    public boolean obtainActivateOnPublish()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        // Boolean.parseBoolean gives false for a missing attribute and for anything other than
        // "true" in any letter case.
        return Boolean.parseBoolean(vsd.getAttributeValue(ACTIVATE_ON_PUBLISH_QNAME));
    }

    public boolean obtainOverwriteRuntimeConfiguration()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        // A missing attribute likewise reads as false, so overwriting is off unless the attribute
        // explicitly says true.
        return Boolean.parseBoolean(vsd.getAttributeValue(OVERWRITE_RUNTIME_CONFIGURATION_QNAME));
    }

    public List<String> obtainTransports()
    {
        while (vsd.getParent() instanceof OMElement)
            vsd = (OMElement) vsd.getParent();

        List<String> transportList = new ArrayList<String>();
        // A missing attribute yields an empty list.
        String transportAttribute = vsd.getAttributeValue(TRANSPORTS_QNAME);

        if (transportAttribute != null)
        {
            // For example, "http,https" yields two entries, while an empty attribute yields one
            // empty string, because split returns the whole input when there is no comma.
            String[] transportArray = transportAttribute.split(",");

            if (transportArray != null)
            {
                transportList.addAll(Arrays.asList(transportArray));
            }
        }

        return transportList;
    }

    /**
     * 
     * <synapse:resources> </synapse:resources> <synapse:definition> <synapse:inSequence> <synapse:expose-as-rest
     * oauth="false" defaultConsumer="Administrator"/>
     * 
     * Obtain the expose-as-rest element
     * 
     * @return expose-as-rest element
     */
    public OMElement extractExposeAsRest()
    {
        // This method does not climb to the root, so the definition child is looked up under the
        // element currently held.
        OMElement definitionElement = vsd.getFirstChildWithName(DEFINITION_QNAME);
        if (definitionElement == null)
        {
            return null;
        }

        OMElement insequence = definitionElement.getFirstChildWithName(INSEQUENCE_QNAME);
        if (insequence == null)
        {
            return null;
        }

        return insequence.getFirstChildWithName(EXPOSE_AS_REST_QNAME);
    }

    /**
     * Get the documentation properties set on the Web Service
     * 
     * @param wsdlDefinitionElement - OMElement - the WSDL definitions element
     * @return String
     */
    public static String getDocumentationStringFromWsdl(OMElement wsdlDefinitionElement)
    {
        // Only a direct documentation child of the definitions element is read; its text is
        // returned without trimming.
        OMElement documentation = wsdlDefinitionElement.getFirstChildWithName(DOCUMENTATION_QNAME);
        if (documentation != null)
        {
            return documentation.getText();
        }
        return null;
    }

    /**
     * Set the soap address locations in a WSDL definition.
     */
    public static void setSOAPAddressLocation(OMElement wsdlDefinitionElement, String nativeServicePath)
    {
        // Only the first service element is updated; any further service elements keep their
        // addresses.
        OMElement service = wsdlDefinitionElement.getFirstChildWithName(SERVICE_QNAME);
        if (service != null)
        {
            Iterator<OMElement> wsdlIterator = service.getChildrenWithName(PORT_QNAME);
            while (wsdlIterator.hasNext())
            {
                OMElement portEl = wsdlIterator.next();

                // When a port has both addresses, only the SOAP 1.1 location is rewritten; ports
                // with neither are skipped, and so are addresses without a location attribute.
                OMElement soapAddress = portEl.getFirstChildWithName(SOAP_ADDRESS_QNAME);
                OMElement soap12Address = portEl.getFirstChildWithName(SOAP12_ADDRESS_QNAME);

                OMAttribute locationAttrib = null;
                if (soapAddress != null)
                {
                    locationAttrib = soapAddress.getAttribute(LOCATION_QNAME);
                }
                else if (soap12Address != null)
                {
                    locationAttrib = soap12Address.getAttribute(LOCATION_QNAME);
                }

                if (locationAttrib != null)
                {
                    // The location is replaced in place, so the caller's WSDL tree itself is
                    // changed.
                    locationAttrib.setAttributeValue(nativeServicePath);
                }
            }
        }
    }

    public OMElement getVsd()
    {
        // Returns the root instead of the original element once any climbing getter has run.
        return vsd;
    }

    public String getVsdAsString()
    {
        return DeployUtils.getString(vsd);
    }

    /**
     * 
     * <synapse:definition> <synapse:inSequence>
     * 
     * <synapse:outbound-security> <synapse:save-operation-params list="Query Lang Clause"/> <synapse:native-wsdl>
     * Obtain the native wsdl definition
     * 
     * @return native wsdl definition
     */
    public OMElement extractNativeWsdlDefinition()
    {
        OMElement wsdlDefinition = null;

        // The path followed is definition, inSequence, outbound-security, native-wsdl and then
        // definitions, all under the held element without climbing; the first missing step returns
        // null.
        OMElement definitionElement = vsd.getFirstChildWithName(DEFINITION_QNAME);
        if (definitionElement == null)
        {
            return wsdlDefinition;
        }

        OMElement insequence = definitionElement.getFirstChildWithName(INSEQUENCE_QNAME);
        if (insequence == null)
        {
            return wsdlDefinition;
        }

        OMElement outboundSecurity = insequence.getFirstChildWithName(OUTBOUND_SECURITY_QNAME);
        if (outboundSecurity == null)
        {
            return wsdlDefinition;
        }

        OMElement nativeWSDLContent = outboundSecurity.getFirstChildWithName(NATIVE_WSDL_QNAME);
        if (nativeWSDLContent != null)
        {
            wsdlDefinition = nativeWSDLContent.getFirstChildWithName(DEFINITIONS_QNAME);
        }

        return wsdlDefinition;
    }

    /**
     * Determine if this VSD describes an odata-style web service.
     * 
     * @return true if the service is odata, otherwise false.
     */
    public boolean isODataService()
    {
        // Calling this climbs to the root as a side effect through obtainEdmxDocument, which
        // changes what the non-climbing methods later see.
        return (obtainEdmxDocument() != null);
    }

    /**
     * Determine if this VSD describes a rest/json-style web service.
     * 
     * @return true if the service is rest, otherwise false.
     */
    public boolean isRestService()
    {
        // Likewise moves the held element to the root through obtainSwaggerDocument.
        return (obtainSwaggerDocument() != null);
    }

    /**
     * Obtain the Edmx Document contents within the VSD
     * 
     * @return Edmx Document within VSD
     */
    public OMElement obtainEdmxDocument()
    {
        while (vsd.getParent() instanceof OMElement)
        {
            vsd = (OMElement) vsd.getParent();
        }

        OMElement resources = vsd.getFirstChildWithName(RESOURCES_QNAME);
        if (resources == null)
        {
            return null;
        }

        // Matching is by local name only, and the first Edmx child found is returned.
        Iterator it = resources.getChildrenWithLocalName(EDMX_QNAME.getLocalPart());
        return (it.hasNext() ? (OMElement) it.next() : null);
    }

    /**
     * Obtain the OData service description as a string.
     * 
     * @return OData service description as a string.
     */
    public String obtainOdataServiceDescription()
    {
        // Requires the held element to have a resources child; without one the next line
        // dereferences null.
        OMElement resourcesElement = vsd.getFirstChildWithName(RESOURCES_QNAME);

        OMElement serviceDescription = resourcesElement.getFirstChildWithName(SERVICE_DESCRIPTION_QNAME);

        if (serviceDescription != null)
        {
            return serviceDescription.getText();
        }

        // An empty string, not null, signals a missing service description.
        return "";
    }

    public JSONObject obtainServiceDocument()
    {
        OMElement resourcesElement = vsd.getFirstChildWithName(RESOURCES_QNAME);

        // The resources child and its serviceDocument child must both exist, or the following call
        // fails on null.
        OMElement serviceDocument = resourcesElement.getFirstChildWithName(SERVICE_DOCUMENT_QNAME);

        Iterator nodes = serviceDocument.getChildren();

        String serviceDocumentStr = "";
        // Only text children are concatenated; any child elements are skipped rather than
        // serialized.
        while (nodes.hasNext())
        {
            Object node = nodes.next();
            if (node instanceof OMText)
            {

                OMText textNode = (OMText) node;
                serviceDocumentStr += textNode.getText();
            }
        }

        serviceDocumentStr = serviceDocumentStr.trim();
        // For example, "  {\"a\":1} " trims to {"a":1} and is parsed, while "[]" or a single
        // character gives an empty object; text that starts with a brace but is malformed makes
        // the JSONObject constructor throw.
        if (serviceDocumentStr.length() < 2 || serviceDocumentStr.charAt(0) != '{')
        {
            return new JSONObject();
        }
        else
        {
            return new JSONObject(serviceDocumentStr);
        }

    }

    /**
     * Obtain the WS Policy elements within the VSD
     * 
     * @return WsPolicy import data objects containing the key elements from the WS Policy document.
     */
    public WSPolicyImportData obtainWSPolicyElements()
    {
        // When no policy element is present, an empty import object is returned instead of null.
        WSPolicyImportData wsPolicyImportData = new WSPolicyImportData();
        // As with the other non-climbing readers, resources is taken from the element currently
        // held.
        OMElement resourcesElement = vsd.getFirstChildWithName(RESOURCES_QNAME);
        OMElement policyDocument = getPolicyElement(resourcesElement);
        if (policyDocument != null)
        {
            WSPolicyBindingHelper helper = new WSPolicyBindingHelper(policyDocument);
            wsPolicyImportData.setAlgorithmSuite(helper.getAlgorithmSuite());
        }
        return wsPolicyImportData;
    }

    private OMElement getPolicyElement(OMElement resourcesElement)
    {
        // Only direct element children are scanned, and the first one whose local name is policy
        // is returned.
        Iterator<OMElement> iter = resourcesElement.getChildElements();
        while (iter.hasNext())
        {
            OMElement ele = iter.next();
            if (POLICY_QNAME.getLocalPart().equals(ele.getLocalName()))
            {
                return ele;
            }
        }
        return null;
    }
}
