/*
 * Resolves WSDL imports through the parent's buffer lookup first, and only when that finds
 * nothing, opens the import name as an absolute http or https URL.
 */
package com.zallador.apigateway.core.soap;

import com.zallador.apigateway.api.model.soap.ImportDescriptor;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import org.xml.sax.InputSource;

public class WSDLBufferAndAbsoluteURLLocator extends WSDLBufferLocator {

	public WSDLBufferAndAbsoluteURLLocator(StringBuilder wsdlBuffer, Collection<ImportDescriptor> importDescriptors,
			boolean matchLocalName) {

		super(wsdlBuffer, importDescriptors, matchLocalName);
	}

	@Override
	public InputSource getImportInputSource(String importingURL, String name) {

		InputSource is = super.getImportInputSource(importingURL, name);
		if (is == null) {

			try {

				// A relative name throws MalformedURLException, which is an IOException, so it
				// reaches the catch and null is returned.
				URL url = new URL(name);
				String protocol = url.getProtocol();
				// Any other protocol, such as file, leaves the source null.
				if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
					is = new InputSource(url.openStream());
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return is;
	}
}
