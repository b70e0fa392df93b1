/*
 * Gathers the XML Schema sections of a WSDL definition and of the WSDL documents it imports, turns
 * each into standalone schema text, and compiles them all together with XMLBeans into one
 * SchemaTypeSystem. process drives processWSDLXSDSchema, which passes each schema to
 * collectSchema; that method serializes the schema element without its import and include
 * children, declares the definition's namespaces on it, and recurses into the schemas it
 * references. The collected texts, target namespaces and visited sets live in instance fields and
 * are never cleared, so a second process call on the same instance compiles the earlier schemas
 * again. During compilation a nested resolver serves a local copy of the SOAP encoding schema and
 * empty content for every other external entity.
 */
package com.zallador.apigateway.core.importer;

import com.ibm.wsdl.util.xml.DOM2Writer;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;

import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XSDImportResolver {
  private static LogUtils log =
      new LogUtils(XSDImportResolver.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
  private static final PGLogger logger = log.getLogger();
  private static final String SOAPENC = "http://schemas.xmlsoap.org/soap/encoding";
  private static final String XSD_10_2000 = "http://www.w3.org/2000/10/XMLSchema";
  private static final String XS_NS = "xs12345";
  private static final String HTTP_WWW_W3_ORG_2001_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
  private static final String COLON = ":";
  private static final String XMLNS = "xmlns";
  private static final String SPACE = " ";
  private static final String SCHEMA_NAME = "schema";
  /**
   * Set only by a successful compileSchema, so getSchemaTypeSys returns null before that.
   */
  private SchemaTypeSystem schemaTypeSys = null;
  /**
   * Serialized schema texts in collection order; each one becomes one parsed XmlObject in
   * compileSchema.
   */
  private ArrayList<String> schemaElementsAsStringArray = new ArrayList<>();
  /**
   * Target namespaces of every collected schema, passed to XMLBeans as namespaces in which
   * duplicate definitions are tolerated.
   */
  private Set<String> namespaceSet = new HashSet<>();
  /**
   * Document base URIs of imported or included schemas already collected; checked before recursing
   * so reference cycles end.
   */
  private Set<String> includedSchemas = new HashSet<>();
  /**
   * Keys of WSDL imports already followed, shared across the whole recursion over imported
   * definitions.
   */
  private Set<String> visitedImports = new HashSet<>();

  public SchemaTypeSystem getSchemaTypeSys() {
    return schemaTypeSys;
  }

  /**
   * Types-section schemas of this definition are collected first, then its imports are followed:
   * schema imports are collected directly and WSDL imports recurse into the imported definition.
   */
  @SuppressWarnings("unchecked")
  public void processWSDLXSDSchema(Definition wsdlBaseDefinition) throws Exception {

    // Collect the schemas found among the extensibility elements of the
    // WSDL types section.

    // Add only schemas that are part of WSDLBase definition, the imported
    // definitions will be added when recursive call is made.
    if ((wsdlBaseDefinition.getTypes() != null)
        && (wsdlBaseDefinition.getTypes().getExtensibilityElements() != null)) {
      for (ExtensibilityElement type : (List<ExtensibilityElement>) wsdlBaseDefinition.getTypes()
          .getExtensibilityElements()) {
        if (type instanceof Schema) {
          Schema schema = (Schema) type;
          collectSchema(wsdlBaseDefinition, schema);
        }
      }
    }

    // Iterate over the imports section of the definition and if there are any
    // SchemaImport components present,
    // collect the reference of inner schema and compile them along with the
    // parent schema.
    Map<?, ?> importsMap = wsdlBaseDefinition.getImports();
    // getImports maps each namespace to a list of imports, so both levels must be walked.
    for (Map.Entry<?, ?> entry : importsMap.entrySet()) {
      List<?> importsList = (List<?>) entry.getValue();
      for (Object imports : importsList) {
        // The type associated with import can either be SchemaImport or Import
        if (imports instanceof SchemaImport) {
          SchemaImport schemaImportIns = (SchemaImport) imports;
          collectSchema(wsdlBaseDefinition, schemaImportIns.getReferencedSchema());
        } else if (imports instanceof Import) {
          Import importComp = (Import) imports;
          // Guards against cycles between WSDL documents by the imported document's base URI,
          // falling back to the location URI when no base URI is known.
          Definition childDefintion = importComp.getDefinition();
          String importKey = (childDefintion != null && childDefintion.getDocumentBaseURI() != null)
              ? childDefintion.getDocumentBaseURI() : importComp.getLocationURI();
          if (visitedImports.contains(importKey)) {
            continue;
          }
          // Recorded before recursing so the recursive call already sees this import as visited.
          visitedImports.add(importKey);
          // call the recursive function for the imported definition
          processWSDLXSDSchema(childDefintion);
        }
      }
    }

  }

  /**
   * Collection must finish before compiling, because compileSchema reads the list that collection
   * fills.
   */
  public void process(Definition definition) throws Exception {
    processWSDLXSDSchema(definition);
    compileSchema(schemaElementsAsStringArray);
  }

  /**
   * Each non-empty schema text is added before its referenced schemas, so a parent precedes its
   * imports and includes in the list; child schemas are serialized with the namespaces of the same
   * definition.
   */
  @SuppressWarnings("unchecked")
  public void collectSchema(Definition definition, Schema schema) throws Exception {
    String schemaElementsAsString = collectSchemaElementsAsString(definition, schema);
    // Whitespace-only output is dropped by the length check below.
    schemaElementsAsString = schemaElementsAsString.trim();
    if (schemaElementsAsString != null && schemaElementsAsString.length() > 0) {
      schemaElementsAsStringArray.add(schemaElementsAsString);
    }

    // Only SchemaImport entries are followed here; anything else in the map is ignored.
    Map<?, ?> importMap = schema.getImports();
    for (Map.Entry<?, ?> entry : importMap.entrySet()) {
      List<?> importList = (List<?>) entry.getValue();
      for (Object imports : importList) {
        // The type associated with import can either be SchemaImport or Import
        if (imports instanceof SchemaImport) {
          SchemaImport schemaImportIns = (SchemaImport) imports;
          Schema childSchema = schemaImportIns.getReferencedSchema();
          checkAndCollectSchema(definition, childSchema);
        }
      }
    }

    for (Object include : schema.getIncludes()) {
      if (include instanceof SchemaReference) {
        Schema childSchema = ((SchemaReference) include).getReferencedSchema();
        checkAndCollectSchema(definition, childSchema);
      }
    }
  }


  /**
   * Null child schemas, such as unresolved references, are skipped; a base URI already in
   * includedSchemas is not collected again.
   */
  private void checkAndCollectSchema(Definition definition, Schema childSchema) throws Exception {
    if ((childSchema != null) && !includedSchemas.contains(childSchema.getDocumentBaseURI())) {
      includedSchemas.add(childSchema.getDocumentBaseURI());
      // call the recursive function
      collectSchema(definition, childSchema);
    }
  }

  /**
   * Records the schema's targetNamespace, strips import and include children from the live DOM
   * element, serializes what remains and declares the definition's namespaces on the result.
   */
  public String collectSchemaElementsAsString(Definition definition, Schema schema)
      throws Exception {
    String schemaContent = null;
    Node elt = schema.getElement();
    NamedNodeMap attributesMap = elt.getAttributes();
    if (attributesMap != null) {
      Node namespaceNode = attributesMap.getNamedItem("targetNamespace");
      if (namespaceNode != null) {
        namespaceSet.add(namespaceNode.getNodeValue());
      }
    }
    NodeList nodeList = elt.getChildNodes();
    // Removal is deferred to a separate list because the NodeList is live; removing inside the
    // loop would shift indices and skip siblings.
    List<Node> nodesToBeRemoved = new ArrayList<>();
    for (int nodeCount = 0; nodeCount < nodeList.getLength(); nodeCount++) {
      Node node = nodeList.item(nodeCount);
      String name = node.getLocalName();
      // Matched by local name, so any prefix works; import must match exactly, while include is
      // compared without case.
      if ("import".equals(name) || ("include".equalsIgnoreCase(name))) {
        nodesToBeRemoved.add(node);
      }
    }
    nodesToBeRemoved.stream().forEach((node) -> {
      elt.removeChild(node);
    });

    StringWriter writer = new StringWriter();
    DOM2Writer.serializeAsXML(elt, writer);
    schemaContent = writer.toString();


    // A self-closing root such as <xsd:schema targetNamespace="u"/> becomes <xsd:schema
    // targetNamespace="u"> </xsd:schema>, so later inserts after the first '>' land inside the
    // element.
    if (schemaContent.endsWith("/>")) {
      schemaContent =
          schemaContent.substring(0, schemaContent.length() - 2) + ("> </" + elt.getNodeName()
              + ">");
    }



    /**
     * Since the schemas get collected from various definitions and are compiled together, the
     * namespaces of the definition are declared directly on the top level schema element.
     */
    Map<String, String> nsmap = definition.getNamespaces();
    return addNamespace(schemaContent, nsmap);
  }


  private String addNamespace(String schemaContent, Map<String, String> nsmap) {
    String response = null;
    StringBuilder nsbuilder = new StringBuilder(1024);

    // Text up to the first '>', taken as the schema start tag, is the only part searched for
    // existing prefix declarations.
    String schemaElementContent = schemaContent.substring(0, schemaContent.indexOf('>'));
    for (Map.Entry<String, String> nameset : nsmap.entrySet()) {
      String prefix = nameset.getKey();
      String value = nameset.getValue();
      StringBuilder ns = new StringBuilder(512).append(XMLNS);
      boolean nspresent = false;

      // The empty prefix stands for the default namespace and yields a plain xmlns="..."
      // declaration.
      boolean nonEmptyPrefix = (prefix != null) && (prefix.length() > 0);
      if (nonEmptyPrefix) {
        ns.append(COLON).append(prefix);
      }

      nspresent = isNamespacePrefixPresent(schemaElementContent, prefix);
      if (nspresent == false) {
        nsbuilder.append(SPACE).append(ns).append('=').append('\"').append(value).append('\"')
            .append(SPACE);
      }
    }
    /*
     * xs12345 is an arbitrary prefix bound to the XML Schema namespace so as to avoid prefix
     * clashes during compilation.
     */
    StringBuilder ns = new StringBuilder(512).append(XMLNS).append(COLON).append(XS_NS);
    // Checked against the whole text, not just the start tag.
    if (!schemaContent.contains(ns.toString())) {

      nsbuilder.append(SPACE).append(ns).append('=').append('\"').append(HTTP_WWW_W3_ORG_2001_XML_SCHEMA)
          .append('\"').append(SPACE);
    }
    // Declarations are inserted right after the first occurrence of the text schema; for output
    // like <xsd:schema targetNamespace="u"> and a map {tns=u} this gives <xsd:schema xmlns:tns="u"
    // xmlns:xs12345="..." targetNamespace="u">, with extra spaces.
    response = schemaContent.replaceFirst(SCHEMA_NAME, SCHEMA_NAME + nsbuilder.toString());
    return addExtraImports(response);
  }


  /**
   * When the SOAP encoding namespace appears anywhere in the text, an import of it is placed as
   * the first child, just after the first '>'; its trailing slash is stripped again by Resolver,
   * so the location matches the local copy.
   */
  private String addExtraImports(String response) {
    // Adding extra imports for
// http://schemas.xmlsoap.org/soap/encoding namespace
    if (isNamespaceValuePresent(response, SOAPENC)) {
      String importSoapEnc =
          "<" + XS_NS + ":"
              + "import namespace='http://schemas.xmlsoap.org/soap/encoding/' schemaLocation='http://schemas.xmlsoap.org/soap/encoding/'/>";
      response = response.replaceFirst(">", ">" + importSoapEnc);
    }


    return response;
  }

  /**
   * Plain substring test over the given text, matching element content and attribute values alike.
   */
  private static boolean isNamespaceValuePresent(String schemaElementContent, String value) {
    return schemaElementContent.contains(value);
  }

  /**
   * Returns true when the start tag already declares the prefix; for <xsd:schema xmlns:xsd="X"
   * xmlns="Y" the split gives pieces ":xsd="X"" and "="Y"", so prefix xsd matches the first and
   * the empty prefix matches the second.
   */
  private static boolean isNamespacePrefixPresent(String schemaElementContent, String prefix) {
    boolean addns = false;
    boolean nonEmptyPrefix = (prefix != null) && (prefix.length() > 0);
    // Split the string on xmlns and find out the prefix under each node and
    // compare.
    // In case the prefix is not present the string will start with an '=' and
    // in case it is present it will start with a ':'.
    String[] content = schemaElementContent.split(XMLNS);
    for (int i = 0; i < content.length; i++) {
      String contentStr = content[i].trim();
      String contentPrefix;
      if (nonEmptyPrefix) {
        contentPrefix = contentStr;
        if (contentStr.contains("=")) {
          String[] contentSplit = contentStr.split("=");
          contentPrefix = contentSplit[0];
        }
        if (contentPrefix.trim().equals(":" + prefix)) {
          addns = true;
          break;
        }
      } else if (contentStr.startsWith("=")) {
        addns = true;
        break;
      }
    }
    return addns;
  }


  /**
   * Parses each text into an XmlObject, with line numbers, a message digest and the 2000/10 schema
   * namespace mapped to the 2001 one, then compiles all of them against the built-in type system.
   */
  public void compileSchema(ArrayList<String> xsds) throws Exception {
    logger.debugString("XSDImportResolver: compileSchema(): " + xsds);
    String[] schemaFiles = xsds.toArray(new String[xsds.size()]);

    List<XmlObject> schemaList = new ArrayList<>();

    HashMap<String, String> substitutes = new HashMap<>(1);
    substitutes.put(XSD_10_2000, HTTP_WWW_W3_ORG_2001_XML_SCHEMA);

    XmlOptions options = new XmlOptions();
    options = options.setLoadLineNumbers();
    options = options.setLoadMessageDigest();
    options = options.setLoadSubstituteNamespaces(substitutes);

    ClassLoader ctxLoader = null;
    try {
      // The caller's context loader is saved before XMLBeans' own loader is installed for parsing,
      // and restored in finally even when a parse fails.
      ctxLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(XmlObject.class.getClassLoader());

      for (String sch : schemaFiles) {


        try {
          XmlObject obj = XmlObject.Factory.parse(sch, options);
          schemaList.add(obj);
        } catch (Exception e) {
          logger.errorStackTrace("Problem in XmlObject.Factory.parse: " + e.getMessage(), e);
          // The failing schema text is included in the message so the broken document can be
          // identified.
          throw new Exception("Error : " + e.getMessage() + " while parsing schema : " + sch, e);
        }
      }
    } catch (Exception e) {
      throw e;

    }

    finally {
      if (ctxLoader != null) {
        Thread.currentThread().setContextClassLoader(ctxLoader);
      }
    }

    XmlObject[] compiledSchemas = schemaList.toArray(new XmlObject[schemaList.size()]);
    XmlOptions compileOptions = new XmlOptions();

    // URL downloads are enabled, but the resolver below supplies the content for every entity with
    // a system id.
    compileOptions = compileOptions.setCompileDownloadUrls();
    compileOptions = compileOptions.setEntityResolver(new Resolver());
    compileOptions = compileOptions.setLoadLineNumbers();
    compileOptions = compileOptions.setLoadMessageDigest();
    compileOptions = compileOptions.setLoadSubstituteNamespaces(substitutes);
    // Disables the Unique Particle Attribution check, skips validation of the schema documents,
    // and tolerates duplicate definitions in the collected target namespaces.
    compileOptions = compileOptions.setCompileNoUpaRule();
    compileOptions = compileOptions.setCompileMdefNamespaces(namespaceSet);
    compileOptions = compileOptions.setCompileNoValidation();

    try {
      // If compilation throws, schemaTypeSys keeps its prior value.
      schemaTypeSys = XmlBeans.compileXsd(compiledSchemas, XmlBeans.getBuiltinTypeSystem(),
          compileOptions);
    } catch (XmlException e) {
      logger.errorStackTrace("Problem in XmlBeans.compileXsd", e);
      log.logAndThrowException("0001.0203", new Object[] { e.getMessage() }, "info", "badRequest");
    }
  }

  /**
   * Entity resolver used during compilation: the SOAP encoding system id maps to a local file,
   * every other system id gets empty content, and a null system id returns null so the parser's
   * default handling applies.
   */
  private static class Resolver implements EntityResolver {

    /**
     * Resolved once when the class loads; stays null if the lookup throws, and resolveEntity then
     * returns null for the SOAP encoding id.
     */
    private static String SOAP_SCHEMA_LOCATION = null;
    private static final String OFFLINE_SOAP_ENCODING_SCHEMA =
        "resources/offlineSoapEncodingSchema/SoapEncodingSchema.xsd";

    static {
      try {
        SOAP_SCHEMA_LOCATION =
            BeanConfigUtil.getInstance().getResourceByPath(OFFLINE_SOAP_ENCODING_SCHEMA);
      } catch (Exception e) {
        // ignore, the location then stays unset
      }

    }



    @Override
    public InputSource resolveEntity(final String publicId, String systemId) throws SAXException,
        IOException {
      InputSource source = null;
      String schema = null;
      if (systemId != null) {
        if (systemId.endsWith("/")) {
          systemId = systemId.substring(0, systemId.length() - 1);
        }
// Load local copy of SOAP Encoding schema
        if (SOAPENC.equals(systemId)) {
          schema = SOAP_SCHEMA_LOCATION;
        } else {
          // Referenced schemas are collected from the definitions beforehand,
          // other external resources are not loaded during compilation.
          source = new InputSource(new StringReader(""));
          source.setPublicId(publicId);
          source.setSystemId(systemId);
          return source;
        }

        if (schema != null) {
          // The stream is handed to the parser through the InputSource and is not closed here.
          InputStream in = new FileInputStream(schema);
          source = new InputSource(in);
        }
      }
      return source;
    }
  }
}
