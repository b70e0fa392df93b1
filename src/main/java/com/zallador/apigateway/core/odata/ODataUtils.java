/*
 * Static helpers that read OData service metadata. Metadata text can be wrapped as a UTF-8 stream
 * and read with a StAX reader that has DTDs and external entities switched off. getEdmxVersion
 * finds the declared OData version either in that XML or in an HTTP response header.
 * getEntityContainerData collects entity sets and function imports from the entity container into
 * an EdmV3Analyze. Parse and I/O failures are swallowed and yield an empty string or whatever was
 * collected before the failure.
 */
package com.zallador.apigateway.core.odata;

import com.zallador.apigateway.core.odata.edm.EdmFunctionData;
import com.zallador.apigateway.core.odata.edm.EdmV3Analyze;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ODataUtils {

	private static final String HTTP_DOCS_OASIS_OPEN_ORG_ODATA_NS_EDMX = "http://docs.oasis-open.org/odata/ns/edmx";
	
	private static final String VERSION_STRING = "Version";

	private static final String EDMX_STRING = "Edmx";

	private static final String DATA_SERVICES_STRING = "DataServices";

	private static final String DATA_SERVICE_VERSION_STRING = "DataServiceVersion";

    private ODataUtils() {}

    public static InputStream getMetadataStream(final String metadata) {
        byte[] fileBytes = metadata.getBytes(StandardCharsets.UTF_8);
        return new ByteArrayInputStream(fileBytes);
    }

    private static XMLStreamReader getXMLReader(final InputStream metadataStream)
            throws XMLStreamException {
        // A new factory is created per call, so the two disabled properties apply to every reader
        // this class opens.
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities from the metadata
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(metadataStream);
    }

    /**
     * Returns the first match found while scanning: the Version attribute of an Edmx start element
     * in the OData v4 edmx namespace, or the DataServiceVersion attribute of a DataServices
     * element in any namespace. Attributes match by local name, so a prefixed
     * m:DataServiceVersion="3.0" returns "3.0".
     */
    public static String getEdmxVersion(final InputStream metadataStream) {
		try {
			XMLStreamReader xmlStreamReader = getXMLReader(metadataStream);
			while (xmlStreamReader.hasNext()) {
				xmlStreamReader.next();
				
				// An Edmx element in another namespace is passed over, so a DataServices element
				// inside it can supply the version. A v4 Edmx that lacks Version lets the scan
				// continue.
				if (isStartElement(xmlStreamReader, EDMX_STRING) && HTTP_DOCS_OASIS_OPEN_ORG_ODATA_NS_EDMX.equals(xmlStreamReader.getNamespaceURI())) {
					for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
						if (VERSION_STRING.equals(xmlStreamReader.getAttributeLocalName(i))) {
							return xmlStreamReader.getAttributeValue(i);
						}
					}
				} else if (isStartElement(xmlStreamReader, DATA_SERVICES_STRING)) {
					for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
					  if (DATA_SERVICE_VERSION_STRING.equals(xmlStreamReader.getAttributeLocalName(i))) {
							return xmlStreamReader.getAttributeValue(i);
					  }
					}
				}

			}
    } catch (XMLStreamException e) {
        // Nothing to do
			}
        // Reached when the document ends without a match, or after a parse error.
        return "";
    }

	/**
	 * Issues a GET and, only on HTTP 200, takes the dataserviceversion response header. A null
	 * URL, a non-200 status, a missing header or any IOException, including a malformed URL, all
	 * give "".
	 */
	public static String getEdmxVersion(String metadataURL) {
		String odataVersion = "";

		try {
			if (metadataURL != null) {
				URL url = new URL(metadataURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				try {
					connection.setRequestMethod("GET");

					connection.connect();
					int rsp = connection.getResponseCode();
					if (rsp == HttpURLConnection.HTTP_OK) { 
						odataVersion = connection.getHeaderField("dataserviceversion");
					}
				} finally {
					// disconnect runs in finally, so the connection is released even when connect
					// or reading the status throws.
					connection.disconnect();
				}
			}
		} catch (IOException e) {
			// Nothing to do
		}

		return odataVersion == null ? "" : odataVersion;
	}

	/**
	 * Scans the metadata once. Entity sets and function imports count only inside an
	 * EntityContainer, which inEntity tracks from its start element to its end element.
	 */
	public static EdmV3Analyze getEntityContainerData(final InputStream metadataStream) {
        final EdmV3Analyze edmV3Analyze = new EdmV3Analyze();
		try {
			boolean inEntity = false;
            XMLStreamReader xmlStreamReader = getXMLReader(metadataStream);
            while (xmlStreamReader.hasNext()) {
                xmlStreamReader.next();
				if (isStartElement(xmlStreamReader, "EntityContainer")) {
					inEntity = true;
				}
				if (isEndElement(xmlStreamReader, "EntityContainer")) {
					inEntity = false;
				}
				if (inEntity && isStartElement(xmlStreamReader, "EntitySet")) {
					String entitySetName=null; 
					String entityTypeName=null;
					for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
						if ("Name".equals(xmlStreamReader.getAttributeLocalName(i))) {
							entitySetName = xmlStreamReader.getAttributeValue(i);
						}
						if ("EntityType".equals(xmlStreamReader.getAttributeLocalName(i))) {
							entityTypeName = xmlStreamReader.getAttributeValue(i);
						}
					}
					// An EntitySet lacking either Name or EntityType is skipped.
					if (entitySetName != null && entityTypeName != null) {
						edmV3Analyze.addEntitySet(entitySetName, entityTypeName);
					}
				}
				
				if (inEntity && isStartElement(xmlStreamReader, "FunctionImport")) {
					String functionName=null;
					String entitySetName=null;
					String returnType=null;
					Map<String, String> parameters = new HashMap<>();
					// Extract the name, entitySet & return type attribute information
					for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
						if ("Name".equals(xmlStreamReader.getAttributeLocalName(i))) {
							functionName = xmlStreamReader.getAttributeValue(i);
						}
						if ("EntitySet".equals(xmlStreamReader.getAttributeLocalName(i))) {
							entitySetName = xmlStreamReader.getAttributeValue(i);
						}
						if ("ReturnType".equals(xmlStreamReader.getAttributeLocalName(i))) {
							returnType = xmlStreamReader.getAttributeValue(i);
						}
					}
					// Extract the children elements - Parameter
					while(xmlStreamReader.hasNext()) {
						xmlStreamReader.next();
						if (isEndElement(xmlStreamReader, "FunctionImport")) {
							break;
						}
						if (isStartElement(xmlStreamReader, "Parameter")) {
							String paramName = null;
							String paramValue = null;
							for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
								if ("Name".equals(xmlStreamReader.getAttributeLocalName(i))) {
									paramName = xmlStreamReader.getAttributeValue(i);
								}
								if ("Type".equals(xmlStreamReader.getAttributeLocalName(i))) {
									paramValue = xmlStreamReader.getAttributeValue(i);
								}
							}
							// A later Parameter with the same Name replaces an earlier one in the
							// map.
							if (paramName != null && paramValue != null) {
								parameters.put(paramName, paramValue);
							}
						}
					}
					// Function imports without an EntitySet attribute are left out, while
					// ReturnType may be null. Parameters are added in HashMap iteration order, not
					// document order.
					if (functionName != null && entitySetName != null) {
						edmV3Analyze.addFunctionImport(functionName, entitySetName);
						EdmFunctionData functionData=new EdmFunctionData(functionName);
						functionData.setReturnType(returnType);
						Iterator<Entry<String, String>> iterator = parameters.entrySet().iterator();
						while (iterator.hasNext()) {
							Entry<String, String> paramEntry = iterator.next();
							functionData.addParameter(paramEntry.getKey(), paramEntry.getValue());
						}
						edmV3Analyze.addFunction(functionName, functionData);
					}
				}

			}
		} catch (XMLStreamException e) {
		}
		// After a parse error, the partly filled result is returned.
		return edmV3Analyze;
	}
	
	/**
	 * Matches by local name only, ignoring namespace and prefix, so edm:EntitySet and EntitySet
	 * both match.
	 */
	private static boolean isStartElement(final XMLStreamReader xmlStreamReader, String elementName) {
		return xmlStreamReader.getEventType() == XMLStreamConstants.START_ELEMENT &&
				elementName.equals(xmlStreamReader.getLocalName());
	}
	
	private static boolean isEndElement(final XMLStreamReader xmlStreamReader, String elementName) {
		return xmlStreamReader.getEventType() == XMLStreamConstants.END_ELEMENT &&
				elementName.equals(xmlStreamReader.getLocalName());
	}
}
