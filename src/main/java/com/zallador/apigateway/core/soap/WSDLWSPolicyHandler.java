/*
 * Moves or strips WS-Policy content in the WSDL text this instance holds. transferWSPolicies
 * parses both the held WSDL and a destination WSDL without imports, copies the held WSDL's
 * top-level "Policy" extensibility elements into the destination, and serializes the destination
 * again. removeWSPolicyEntries parses the held WSDL into an Axiom tree and lets
 * discoverChildElements prune it. The two methods share the wsdlUpdated flag.
 */
package com.zallador.apigateway.core.soap;

import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;

public class WSDLWSPolicyHandler {

	private static final LogUtils log = new LogUtils(WSDLReferences.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = log.getLogger();

	private String wsdl;
	/**
	 * Set by discoverChildElements whenever it removes an element; removeWSPolicyEntries clears it
	 * before each walk.
	 */
	private boolean wsdlUpdated;

	public WSDLWSPolicyHandler(String wsdl) {
		this.wsdl = wsdl;
	}

	/**
	 * Transfers ws policy entries from source wsdl to destination wsdl. The source wsdl should be having ws policies definition.
	 * @param destinatonWsdl on which ws policy definitions to be updated.
	 * @return ws policy updated destination wsdl.
	 */
	@SuppressWarnings("unchecked")
	public String transferWSPolicies(String destinatonWsdl) throws Exception {
		// Stays null when the held WSDL has no top-level extensibility elements at all. If it has
		// some but none of them is a policy, the destination is still serialized and returned.
		String returnWsdl = null;
		WSDLBufferLocator bufferLocator = new WSDLBufferLocator(new StringBuilder(wsdl));
		Definition sourceDef = WSDLUtils.getWsdlDefinitionNoImports(bufferLocator);
		List<ExtensibilityElement> extensions = sourceDef.getExtensibilityElements();
		if (!extensions.isEmpty()) {
			bufferLocator = new WSDLBufferLocator(new StringBuilder(destinatonWsdl));
			Definition destDef = WSDLUtils.getWsdlDefinitionNoImports(bufferLocator);
			for (ExtensibilityElement ext : extensions) {
				if (isWSPolicyEntry(ext)) {
					destDef.addExtensibilityElement(ext);
				}
			}
			returnWsdl = WSDLUtils.getWSDL(destDef);
		}
		return returnWsdl;
	}

	/**
	 * Compares only the local name, ignoring case; the element's namespace is not checked.
	 */
	private boolean isWSPolicyEntry(ExtensibilityElement ext) {
		QName type = ext.getElementType();
		return "Policy".equalsIgnoreCase(type.getLocalPart());
	}

	/**
	 * Returns the held WSDL unchanged when nothing was removed or when parsing throws
	 * XMLStreamException.
	 */
	public String removeWSPolicyEntries() {
		try {
			OMElement wsdlStartElement = getStartElement();
			wsdlUpdated = false;
			discoverChildElements(wsdlStartElement);
			if (wsdlUpdated) {
				return wsdlStartElement.toString();
			}
		} catch (XMLStreamException e) {
			 logger.errorStackTrace("removeWSPolicyEntries() unexpected error",e);
		}
		return wsdl;
	}

	/**
	 * Walks the tree depth first. Any element whose local name starts with "policy", ignoring
	 * case, is removed together with its subtree, so "PolicyReference" goes as well. A "types"
	 * element is skipped at every depth.
	 */
	private void discoverChildElements(OMElement element) {
		Iterator<OMElement> childIter = element.getChildElements();
		while (childIter.hasNext()) {
			OMElement childElement = childIter.next();
			String name = childElement.getLocalName();
			if (name.equalsIgnoreCase("types")) continue; // skip types as they can be schemas.
			if (name.toLowerCase().startsWith("policy")) {
				// Removing through the iterator lets the walk continue over the remaining siblings
				// of the same parent.
				childIter.remove();
				wsdlUpdated = true;
			} else {
				discoverChildElements(childElement);
			}
		}
	}

	private OMElement getStartElement() throws XMLStreamException {
		// Below method is using Axiom to process the wsdl.
		return CommonUtils.createOMElement(wsdl);
	}
}
