/*
 * Builds the WSDL that Axis2 serves for a SOAP API. It takes the WSDL4J definition stored on the
 * AxisService and copies it by writing it out and reading it back. On the copy it points every
 * SOAP 1.1 and SOAP 1.2 port address at the first gateway endpoint of the Service found in the
 * "PGService" parameter. A missing definition is raised as an AxisFault, and so is a failure to
 * write or read the WSDL.
 */
package com.zallador.pg.axis2;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.dataretrieval.WSDLSupplier;
import org.apache.axis2.wsdl.WSDLConstants;
import org.xml.sax.InputSource;

import com.zallador.pg.service.Service;

/**
 * Supplies the WSDL of a SOAP API as the gateway exposes it: the original WSDL with the address of
 * each port replaced by the gateway endpoint of the API.
 */
public class PGWSDLSupplier implements WSDLSupplier {

    @Override
    public Definition getWSDL(AxisService axisService) throws AxisFault {
        // The definition must already be stored on the service as a parameter; when it is absent
        // or of another type, no WSDL can be supplied.
        Object original = axisService.getParameterValue(WSDLConstants.WSDL_4_J_DEFINITION);
        if (!(original instanceof Definition)) {
            throw new AxisFault("No WSDL for service " + axisService.getName());
        }
        try {
            // The addresses are rewritten on a fresh copy, so the definition stored on the service
            // keeps its original addresses and each call returns a new object.
            Definition copy = copy((Definition) original);
            String endpoint = getGatewayEndpoint(axisService);
            // When no gateway endpoint can be found, the copy is returned with the addresses of
            // the original WSDL.
            if (endpoint != null) {
                setAddresses(copy, endpoint);
            }
            return copy;
        } catch (WSDLException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private static String getGatewayEndpoint(AxisService axisService) {
        Object service = axisService.getParameterValue("PGService");
        if (service instanceof Service) {
            try {
                String[] endpoints = ((Service) service).getGatewayEndpoints();
                if (endpoints != null && endpoints.length > 0) {
                    return endpoints[0];
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static Definition copy(Definition definition) throws WSDLException {
        WSDLFactory factory = WSDLFactory.newInstance();
        StringWriter out = new StringWriter();
        factory.newWSDLWriter().writeWSDL(definition, out);
        WSDLReader reader = factory.newWSDLReader();
        // Imports are not fetched again while re-reading, and the base URI of the original
        // document is passed on, so relative references keep the same base.
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", false);
        return reader.readWSDL(definition.getDocumentBaseURI(), new InputSource(new StringReader(out.toString())));
    }

    @SuppressWarnings("unchecked")
    private static void setAddresses(Definition definition, String endpoint) {
        Map<Object, javax.wsdl.Service> services = definition.getServices();
        for (javax.wsdl.Service service : services.values()) {
            Map<Object, Port> ports = service.getPorts();
            for (Port port : ports.values()) {
                List<Object> elements = port.getExtensibilityElements();
                for (Iterator<Object> it = elements.iterator(); it.hasNext();) {
                    Object element = it.next();
                    // Only SOAP 1.1 and SOAP 1.2 addresses are replaced; any other extensibility
                    // element of a port stays as it is.
                    if (element instanceof SOAPAddress) {
                        ((SOAPAddress) element).setLocationURI(endpoint);
                    } else if (element instanceof SOAP12Address) {
                        ((SOAP12Address) element).setLocationURI(endpoint);
                    }
                }
            }
        }
    }
}
