/*
 * Static helpers around the javax.wsdl API that parse a WSDL from a locator into a Definition,
 * either following imports or not, turn a Definition back into text, and read binding type,
 * address, SOAP action and HTTP verb from extensibility elements. Each call builds its own
 * factory, reader or writer, so calls share no state. The port and SOAP action lookups scan every
 * extensibility element without stopping, so when several match, the last one decides the result.
 */
package com.zallador.apigateway.core.soap;

import com.zallador.apigateway.core.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;

public final class WSDLUtils {

	/**
	 * Only static helpers are offered, so instances are not allowed.
	 */
	private WSDLUtils(){}
	
	public static Definition getWsdlDefinition(WSDLLocator locator) 
        throws WSDLException {

	    WSDLFactory wsdlFactory = WSDLFactory.newInstance();
	    WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
	    // Create the definition of the WSDL
	    return wsdlReader.readWSDL(locator);
	}
	
	/**
	 * The resulting definition holds only what the locator's main document contains; imported
	 * documents are not fetched and embedded schemas are not parsed into schema objects.
	 */
	public static Definition getWsdlDefinitionNoImports(WSDLLocator locator) 
        throws WSDLException {
	    
	    WSDLFactory wsdlFactory = WSDLFactory.newInstance();
	    WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
	    // switch off the import processing
        wsdlReader.setFeature("javax.wsdl.importDocuments", false);
        // This is a feature specific to the reader implementation, in addition to the standard
        // import switch above.
        wsdlReader.setFeature("com.ibm.wsdl.parseXMLSchemas", false);
        // Create the definition of the WSDL without imports
	    return wsdlReader.readWSDL(locator);
	}

	/**
	 * Serializes into an in-memory buffer and reads those bytes back through
	 * FileUtils.getBufferFromStream, so how the characters are decoded depends on that helper.
	 */
	public static String getWSDL(Definition wsdl) throws Exception {
		WSDLFactory wsdlFactory = WSDLFactory.newInstance();
		WSDLWriter writer = wsdlFactory.newWSDLWriter();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		writer.writeWSDL(wsdl, outputStream);
		InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		StringBuilder content = FileUtils.getBufferFromStream(inputStream);
   		return content.toString();
	}
	
	/**
	 * Pairs the binding kind, which is "soap", "soap12", "http" or the empty string, with the
	 * location URI taken from a port's address element.
	 */
	public static class PortInfo {
        private String bindingType;
        private String address;

        PortInfo(String bindingType, String address) {
            this.bindingType = bindingType;
            this.address = address;
        }

        public String getBindingType() {
            return bindingType;
        }

        public String getAddress() {
            return address;
        }

        public boolean isHttpPort() {
            return "http".equals(bindingType);
        }

        public boolean isAnySoapAddress() {
            return "soap".equals(bindingType) || "soap12".equals(bindingType);
        }
    }

	/**
	 * Both fields stay as empty strings when the port has no SOAP, SOAP 1.2 or HTTP address. For
	 * example, a port whose only address is a SOAP12Address yields ("soap12", its location URI).
	 */
	public static PortInfo getPortInfo(Port port) {
        String bindingType = "";
        String address = "";
        for (Object oext : port.getExtensibilityElements()) {
            if (oext instanceof SOAPAddress) {
                bindingType = "soap";
                address = ((SOAPAddress) oext).getLocationURI();
            } else if (oext instanceof SOAP12Address) {
                bindingType = "soap12";
                address = ((SOAP12Address) oext).getLocationURI();
            } else if (oext instanceof HTTPAddress) {
                bindingType = "http";
                address = ((HTTPAddress) oext).getLocationURI();
            }
        }
        return new PortInfo(bindingType, address);
    }

	/**
	 * Returns the empty string when the operation has neither a SOAP nor a SOAP 1.2 operation
	 * element; otherwise the action URI of the last such element is returned.
	 */
	public static String getSoapAction(BindingOperation bindingOperation) {
        String soapAction = "";
        for (Object oext : bindingOperation.getExtensibilityElements()) {
            if (oext instanceof SOAPOperation) {
                soapAction = ((SOAPOperation) oext).getSoapActionURI();
            } else if (oext instanceof SOAP12Operation) {
                soapAction = ((SOAP12Operation) oext).getSoapActionURI();
            }
        }
        return soapAction;
    }

    public static String getHttpBindingVerb(Binding binding) { // only the first HTTP binding is considered
        for (Object oext : binding.getExtensibilityElements()) {
            if (oext instanceof HTTPBinding) {
                return ((HTTPBinding) oext).getVerb();
            }
        }
        // This lookup returns null when no HTTP binding is found, unlike the other lookups, which
        // return empty strings.
        return null;
    }
}
