package com.zallador.apigateway.core.soap;

import com.zallador.apigateway.api.model.soap.ImportDescriptor;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

/**
 * The files a WSDL references (imported WSDLs and schemas), as a map of file name to content.
 * Either they are fetched from the URL the WSDL was read from, or they are the import descriptors
 * stored with the API.
 */
public class WSDLReferences {

    private static final LogUtils log = new LogUtils(WSDLReferences.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    private String wsdl;
    private Collection<ImportDescriptor> importDescriptors;
    /** The file name each URL met while fetching is stored under. */
    private final Map<String, String> names = new HashMap<>();

    public WSDLReferences() {
        // References fetched from a URL
    }

    public WSDLReferences(String wsdl, Collection<ImportDescriptor> importDescriptors) {
        this.wsdl = wsdl;
        this.importDescriptors = importDescriptors;
    }

    /**
     * Puts the WSDL under the root name, and each import descriptor under its name.
     */
    public void setReferencedFiles(String rootName, Map<String, String> referencedFiles) {
        referencedFiles.put(rootName, wsdl);
        if (importDescriptors != null) {
            for (ImportDescriptor descriptor : importDescriptors) {
                referencedFiles.put(descriptor.getName(), descriptor.getContent());
            }
        }
    }

    /**
     * Puts the WSDL read from the URL (as the element) under the file name, then fetches every file
     * it imports or includes, directly or through other imported files, and puts each under its
     * file name, numbered when another file has that name. Locations in the stored contents are
     * rewritten to those file names.
     */
    public void setReferencedFilesFromURL(String url, String fileName, OMElement element, String authValue,
                                          String operationType, Map<String, String> referencedFiles) throws Exception {
        names.put(url, fileName);
        referencedFiles.put(fileName, ReferenceReplacer.replaceSchemaLocation(element.toString(),
                (attribute, location) -> localName(url, location)));
        addReferences(url, element, authValue, operationType, referencedFiles);
    }

    private void addReferences(String baseUrl, OMElement element, String authValue, String operationType,
                               Map<String, String> referencedFiles) throws Exception {
        for (String location : collectLocations(element)) {
            String name = localName(baseUrl, location);
            if (referencedFiles.containsKey(name)) {
                continue;
            }
            URI base = URI.create(baseUrl);
            URI resolved = base.resolve(location);
            String url = resolved.toString();
            // A location of a scheme other than the WSDL's own and http(s), such as a local file, is
            // refused, as is one in the denied address ranges; credentials go only to the WSDL's host.
            String scheme = resolved.getScheme();
            if (!Objects.equals(base.getScheme(), scheme) && !"http".equalsIgnoreCase(scheme)
                    && !"https".equalsIgnoreCase(scheme) || BaseCommonUtils.isIPDenied(url)) {
                log.logAndThrowException("0001.0152", new Object[] {url}, "info", "badRequest");
            }
            String auth = Objects.equals(base.getScheme(), scheme)
                    && Objects.equals(base.getAuthority(), resolved.getAuthority()) ? authValue : null;
            String content = FileUtil.getUrlContent(url, auth, log, operationType);
            OMElement referenced = AXIOMUtil.stringToOM(content);
            referencedFiles.put(name, ReferenceReplacer.replaceSchemaLocation(content, (attribute, loc) -> localName(url, loc)));
            addReferences(url, referenced, auth, operationType, referencedFiles);
        }
    }

    /**
     * The file name of the location resolved against the URL of the file naming it: its last path
     * segment without the query, numbered ("1_types.xsd") when another URL already has that name.
     */
    private String localName(String baseUrl, String location) {
        return names.computeIfAbsent(URI.create(baseUrl).resolve(location.trim()).toString(), url -> {
            int slash = location.lastIndexOf('/');
            String name = slash < 0 ? location : location.substring(slash + 1);
            int query = name.indexOf('?');
            name = query < 0 ? name : name.substring(0, query);
            String unique = name;
            for (int i = 1; names.containsValue(unique); i++) {
                unique = i + "_" + name;
            }
            return unique;
        });
    }

    /** The locations of the WSDL imports and the schema imports, includes and redefines under the element. */
    private static List<String> collectLocations(OMElement element) {
        List<String> locations = new ArrayList<>();
        collect(element, locations);
        return locations;
    }

    private static void collect(OMElement element, List<String> locations) {
        QName name = element.getQName();
        String namespace = name.getNamespaceURI();
        String localPart = name.getLocalPart();
        if (WSDL_NAMESPACE.equals(namespace) && "import".equals(localPart)) {
            addLocation(element.getAttributeValue(new QName("location")), locations);
        } else if (XSD_NAMESPACE.equals(namespace)
                && ("import".equals(localPart) || "include".equals(localPart) || "redefine".equals(localPart))) {
            addLocation(element.getAttributeValue(new QName("schemaLocation")), locations);
        }
        Iterator<?> children = element.getChildElements();
        while (children.hasNext()) {
            collect((OMElement) children.next(), locations);
        }
    }

    private static void addLocation(String location, List<String> locations) {
        if (location != null && !location.trim().isEmpty() && !locations.contains(location)) {
            locations.add(location.trim());
        }
    }
}
