/*
 * Turns an Axiom OMElement into XML text by serializing it into an in-memory buffer decoded as
 * UTF-8. If serialization throws an IOException or XMLStreamException, it falls back to the
 * element's toString().
 */
package com.zallador.apigateway.is.deployment.deployer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;

public final class DeployUtils {

	private DeployUtils() {
	}

	public static String getString(final OMElement element) {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			element.serialize(bos);
			return bos.toString(StandardCharsets.UTF_8.toString());
		} catch (IOException | XMLStreamException e) {
			return element.toString();
		}
	}

}
