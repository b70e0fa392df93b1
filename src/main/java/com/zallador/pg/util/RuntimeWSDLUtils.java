package com.zallador.pg.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Builds the WSDL a SOAP API is served with: the WSDL of the API with the address of each service
 * port pointing at a gateway endpoint of the API.
 */
public final class RuntimeWSDLUtils {

    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    private RuntimeWSDLUtils() {
    }

    /**
     * @param transports the transports ("http", "https") whose endpoints may be used; none for
     *                   all the endpoints of the API
     * @return the WSDL of the API with its port addresses set to the first gateway endpoint of the
     *         allowed transports
     * @throws Exception when the API has no WSDL, or no gateway endpoint on the transports
     */
    public static OMElement modifyWsdl(GatewayAPI api, String[] transports) throws Exception {
        if (api == null || !(api.getApiDefinition() instanceof SOAPAPI)
                || ((SOAPAPI) api.getApiDefinition()).getWsdl() == null) {
            throw new Exception("No WSDL for the API " + (api == null ? null : api.getApiName()));
        }
        OMElement wsdl = AXIOMUtil.stringToOM(((SOAPAPI) api.getApiDefinition()).getWsdl());
        IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        String[] endpoints = apiManager == null ? null : apiManager.getGatewayEndPoints(api);
        List<String> allowed = new ArrayList<>();
        List<String> schemes = transports == null ? new ArrayList<>() : lower(transports);
        if (endpoints != null) {
            for (String endpoint : endpoints) {
                int colon = endpoint == null ? -1 : endpoint.indexOf("://");
                if (colon > 0 && (schemes.isEmpty()
                        || schemes.contains(endpoint.substring(0, colon).toLowerCase(Locale.ROOT)))) {
                    allowed.add(endpoint);
                }
            }
        }
        if (allowed.isEmpty()) {
            if (!schemes.isEmpty()) {
                throw new Exception("No gateway endpoint of the API on the transports " + schemes);
            }
            return wsdl;
        }
        String location = allowed.get(0);
        for (Iterator<?> services = wsdl.getChildrenWithName(new QName(WSDL_NS, "service")); services.hasNext();) {
            OMElement service = (OMElement) services.next();
            for (Iterator<?> ports = service.getChildrenWithName(new QName(WSDL_NS, "port")); ports.hasNext();) {
                OMElement port = (OMElement) ports.next();
                for (Iterator<?> children = port.getChildElements(); children.hasNext();) {
                    OMElement address = (OMElement) children.next();
                    if ("address".equals(address.getLocalName())) {
                        OMAttribute attribute = address.getAttribute(new QName("location"));
                        if (attribute != null) {
                            attribute.setAttributeValue(location);
                        } else {
                            address.addAttribute("location", location, null);
                        }
                    }
                }
            }
        }
        return wsdl;
    }

    private static List<String> lower(String[] values) {
        List<String> result = new ArrayList<>();
        for (String value : Arrays.asList(values)) {
            if (value != null && !value.trim().isEmpty()) {
                result.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }
}
