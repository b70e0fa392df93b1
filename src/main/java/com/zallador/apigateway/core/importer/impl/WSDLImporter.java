/*
 * Turns a WSDL, given as inline text, a URL or a file in an extracted archive, into a SOAP gateway
 * API with its native endpoints, SOAP operations and REST paths generated for those operations.
 * parse reads the WSDL text into a SOAPAPI, checks the referenced file names, and parses the
 * definition with a WSDL4J reader whose external entities are turned off unless configured
 * otherwise. It then collects soap:address locations and walks every service, port and binding to
 * build operations. Sample XML for the messages comes from the schema type system that
 * setOperationsInfo stores in a field, so getXML and its helpers must run after it, and only
 * inside that call.
 */
package com.zallador.apigateway.core.importer.impl;

import com.github.fge.jsonschema.core.report.LogLevel;
import com.ibm.wsdl.xml.WSDLReaderImpl;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.soap.RestEnabledPath;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPBinding;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.api.model.soap.SOAPToRestConfigurations;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.XSDImportResolver;
import com.zallador.apigateway.core.soap.ReferenceFileStore;
import com.zallador.apigateway.core.soap.SOAPModelImpl;
import com.zallador.apigateway.core.soap.WSDLUtils;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.common.MessageUtils;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.response.EndpointResponse;
import com.zallador.pg.rest2soap.contentTypes.json.XMLToJSONBuilder;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import io.swagger.models.auth.AuthorizationValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMException;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.endpoints.EndpointDefinition;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;

public class WSDLImporter extends AbstractAPIImporter {
    /**
     * Shared static log helper; its message codes are resolved with the utility's own message
     * lookup, and logger is the plain logger taken from it for debug and stack-trace output.
     */
    private static LogUtils log = new LogUtils(SwaggerImporter.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = log.getLogger();

    /**
     * Built-in XML Schema namespace; parts typed in it get an empty element instead of a generated
     * sample.
     */
    private static final String HTTP_WWW_W3_ORG_2001_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    /**
     * Message codes passed to logAndThrowException when the WSDL lacks required content or the
     * URL's host is refused.
     */
    private static final String ERR_CODE_API_CREATE = "0001.0011";
    private static final String ERR_CODE_API_DENIED = "0001.0152";

    /**
     * Root element name that the generated samples may carry; getXMLForMessages replaces it with
     * the part name.
     */
    private static final String XML_FRAGMENT = "xml-fragment";
    /**
     * Returned by getXML when no schema type matches or sample generation fails, so the message
     * text becomes this marker rather than being empty.
     */
    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Schema types resolved from the WSDL's embedded and imported schemas; it is null until
     * setOperationsInfo runs, and getRootElementOrType then finds nothing and getXML yields N/A.
     */
    private SchemaTypeSystem schemaTypeSys = null;

    @Override
    public SOAPGatewayAPI parse(final ImporterContext importerContext) throws Exception {
        logger.debugString("Wsdl to GatewayAPI : Creating API Definition from importerContext");
        SOAPAPI apiDef = new SOAPAPI(new SOAPModelImpl());

        String rootFileFolder = null;
        String wsdlURI = null;
        String authHeaderValue = null;

        if (importerContext.getApiDefinition() != null) {
            apiDef.setWsdl(importerContext.getApiDefinition());
            // The inline WSDL text is handed to getAsFileURI so that the WSDL reader below can
            // load it by URI.
            wsdlURI = getAsFileURI(apiDef.getWsdl(), null);
        } else if (importerContext.getUrl() != null) {
            wsdlURI = importerContext.getUrl();
            // The URL is checked against the denied-address rule before any connection is made.
            if (BaseCommonUtils.isIPDenied(wsdlURI)) {
                log.logAndThrowException(ERR_CODE_API_DENIED, new Object[]{wsdlURI}, "info", "badRequest");
            }

            // read authorization header value
            AuthorizationValue authValue = importerContext.getAuthorizationValue();
            authHeaderValue = authValue != null ? authValue.getValue() : null;

            // invoke url and get wsdl file content
            String urlContent = "";

            // For https URLs with a configured keystore the WSDL is fetched through the gateway's
            // server manager, which can present the keystore and signing alias; any other URL is
            // read directly through FileUtil with the same Authorization value.
            final String keyStoreHandle = (String) BeanConfigUtil.getGlobalErrorProperty("keystoreName", "keystore");
            if (wsdlURI.startsWith("https") && keyStoreHandle != null && !keyStoreHandle.isEmpty()) {
                ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");

                BaseEndpoint targetEndpoint = new DelegatorEndpoint();
                targetEndpoint.setHttpMethod(MethodType.GET);
                EndpointDefinition definition = new EndpointDefinition();
                definition.setAddress(wsdlURI);
                targetEndpoint.setDefinition(definition);

                Map<String, String> headers = new HashMap<>();
                // The Authorization header is put in even when no authorization value was
                // supplied, in which case its value is null.
                headers.put("Authorization", authHeaderValue);

                final String keyAlias = (String) BeanConfigUtil.getGlobalErrorProperty("signingAlias", "keystore");
                EndpointResponse apiImportResponse = serverManager.invokeEndpoint(targetEndpoint, null, null, headers, "file", keyStoreHandle, keyAlias);

                // The response bytes are decoded with the gateway's configured charset, not a
                // platform default.
                urlContent = new String(apiImportResponse.getResponseData(), BaseUtils.getAPIGatewayCharsetEncoding());
            } else {
                urlContent = FileUtil.getUrlContent(wsdlURI, authHeaderValue, log, importerContext.getOperation());
            }
            apiDef.setWsdl(urlContent);
            // Keeping the original URL as base URI lets relative imports in the WSDL be resolved
            // against it.
            apiDef.setBaseWsdlUri(wsdlURI);
        } else if (importerContext.getExtractedFileLocation() != null) {
            // Extracted archive import: the root file name is resolved relative to the extracted location.
            importerContext.validateWsdlRootFile();
            // The root file name may contain folders, for example "wsdl/main.wsdl", so both the
            // content path and the base URI include that folder.
            wsdlURI = importerContext.getExtractedFileLocation() + File.separator + importerContext.getRootFileName();
            String urlContent = FileUtil.getFileContent(wsdlURI, logger);

            apiDef.setWsdl(urlContent);
            // get the base path
            String baseUri = importerContext.getExtractedFileLocation();

            // For the extracted WSDL file location, the root folder is assigned.
            rootFileFolder = FileUtil.getFileLocation(importerContext.getRootFileName());
            apiDef.setBaseWsdlUri(baseUri + rootFileFolder);
        } else {
            this.throwInvalidInputException(null, importerContext.getOperation(), "wsdl", importerContext.getImportType());
        }

        if ((importerContext.getApiName() == null) || importerContext.getApiName().trim().isEmpty()) {
            // A placeholder service name is set until the WSDL is parsed; the referenced file
            // stored under "SAVE_ME_NOW.wsdl" is renamed further down once the real name is known.
            apiDef.setServiceName("SAVE_ME_NOW"); // Will get the realname later after parsing wsdl
        }

        ReferenceFileStore rfs = null;
        SOAPGatewayAPI api = new SOAPGatewayAPI();
        // getAsAPI fills api from apiDef; its referenced file map is what validPath checks and
        // what ReferenceFileStore writes out.
        getAsAPI(importerContext, apiDef, api);

        // Each referenced file name must stay inside a folder once resolved, so names such as
        // "../x.xsd" are rejected before anything is written to disk.
        this.validPath(api.getReferencedFiles());

        if (importerContext.getUrl() != null) {
            // handle reference files
            rfs = new ReferenceFileStore();
            // For URL imports the referenced files are written to local storage and wsdlURI is
            // switched to the location returned for them, so the reader resolves imports from
            // those copies.
            wsdlURI = rfs.storeReferences(api);
        }

        Definition wsdlDefinition;
        try {
            wsdlDefinition = getWsdlDefinition(wsdlURI, importerContext);
        } finally {
            // Cleanup is in finally so the stored copies are removed whether parsing succeeds or
            // throws.
            if (rfs != null) {
                // cleanup reference files
                rfs.cleanup();
            }
        }
        // A WSDL with no service element cannot give an endpoint, so the import stops here.
        if ((wsdlDefinition == null) || wsdlDefinition.getServices().isEmpty()) {
            log.logAndThrowException(ERR_CODE_API_CREATE, new Object[]{"service element", "wsdl"}, "info", "badRequest");
        }
        try {
            // Failures while reading addresses are logged with their stack trace and rethrown as
            // invalid-input errors for this operation and import type.
            setNativeEndpoints(apiDef, wsdlDefinition);
        } catch (Exception e) {
            logger.errorStackTrace("setNativeEndpoints wsdl problem", e);
            this.throwInvalidInputException(e, importerContext.getOperation(), "wsdl", importerContext.getImportType());
        }
        // At least one soap:address or soap12:address location must have been found.
        if ((apiDef.getNativeUri() == null) || apiDef.getNativeUri().isEmpty()) {
            log.logAndThrowException(ERR_CODE_API_CREATE, new Object[]{"soap:address within service element", "wsdl"}, "info", "badRequest");
        }

        // With no API name given, the title derived from the WSDL becomes the name; if it is also
        // blank the request is rejected.
        if (importerContext.getApiName() == null || importerContext.getApiName().trim().isEmpty()) {
            if ((apiDef.getTitle() == null) || apiDef.getTitle().trim().isEmpty()) {
                log.logAndThrowException(ERR_CODE_API_CREATE, new Object[]{"apiName", "request body"}, "info", "badRequest");
            }
            api.setApiName(apiDef.getTitle());
            // update referenced file key
            if ((api.getReferencedFiles() != null)
                    && api.getReferencedFiles().containsKey("SAVE_ME_NOW.wsdl")) {
                // The placeholder key is moved to the real name, for example "SAVE_ME_NOW.wsdl"
                // becomes "StockQuote.wsdl" for API name StockQuote, keeping the same content.
                api.getReferencedFiles().put(api.getApiName() + ".wsdl",
                        api.getReferencedFiles().remove("SAVE_ME_NOW.wsdl"));
            }
        }

        api.setNativeEndpoint(this.createEndpoint(apiDef));

        // Set the root folder to store the source file location for import type zip
        ((SOAPAPI) api.getApiDefinition()).setRootFileFolder(rootFileFolder);
        // API type need to be saved
        api.setType(ServiceType.SOAP.name());
        // Set operations info
        this.setOperationsInfo(api, wsdlDefinition, importerContext);

        logger.debugString("Wsdl to GatewayAPI : Creating API Definition from importerContext is done");

        api.convertToNewModel();

        return api;
    }

    @Override
    protected String getErrorMessage(final Exception causing) {
        // Starts from the base message and replaces it with a more specific one for WSDL and Axiom
        // parse errors.
        String msg = super.getErrorMessage(causing);
        if (causing instanceof WSDLException) {
            Throwable cause = causing.getCause();
            if (cause != null) {
                // A wrapped cause carries the parser's own message; a missing file is swapped for
                // a fixed localized message instead.
                msg = cause.getMessage();
                if (cause instanceof FileNotFoundException) {
                    msg = MessageUtils.getMessage("0001.0201");
                }
            } else {
                String faultCode = ((WSDLException) causing).getFaultCode();
                // Without a cause, the text up to and one character past the fault code is
                // dropped; for "faultCode=ABC: detail" with code "ABC", off is 10 and the
                // substring starts at 14, giving " detail". If the code is not in the message it
                // is left unchanged.
                int off = msg.indexOf(faultCode);
                if (off >= 0) {
                    msg = msg.substring(off + faultCode.length() + 1);
                }
            }
        } else if (causing instanceof OMException) {
            // For Axiom errors the underlying cause's message is preferred when one exists.
            Throwable cause = causing.getCause();
            if (cause != null) {
                msg = cause.getMessage();
            }
        }
        return msg;
    }

    private void validPath(final Map<String, String> referencedFiles) throws Exception {
        // A null map means there are no referenced files, so there is nothing to check.
        if (referencedFiles == null) return;
                
        // A temporary folder serves as the base against which each name is resolved; canonical
        // paths remove "." and ".." segments before the prefix test.
        String baseUri = BaseUtils.createTempFolder();
        File currentFilePath = new File(baseUri);
        try {
            for (String fileName: referencedFiles.keySet()) {
                File relativeFilePath = new File(baseUri, fileName);
                
                if (!relativeFilePath.getCanonicalPath().startsWith(currentFilePath.getCanonicalPath())) {
                    log.logAndThrowException("0001.0118", new Object[]{fileName}, "error", "badRequest");
                }
            }
        } finally {
            // The temporary folder is removed in finally, whether or not a name was rejected.
            currentFilePath.delete();
        }
    }

    /**
     * Parses the WSDL at the given URI, with DOCTYPE declarations and external entities disabled
     * unless configuration allows remote entity references.
     */
    private Definition getWsdlDefinition(final String wsdlURI, final ImporterContext importerContext) throws Exception {
        logger.debugString("getWsdlDefinition: wsdlURI: " + wsdlURI);

        WSDLReaderImpl wsdlReader = new WSDLReaderImpl();
        
        boolean isDisabledRemoteEntityReference = isRemoteEntityReferenceDisabled();
        if (isDisabledRemoteEntityReference) {
            // These are the standard Xerces and SAX feature names: the first refuses any DOCTYPE,
            // the other two stop external general and parameter entities from being loaded.
            wsdlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            wsdlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            wsdlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        try {
            return wsdlReader.readWSDL(wsdlURI);
        } catch (Exception e) {
            logger.errorStackTrace("getWsdlDefinition: wsdl problem", e);
            // File paths are removed from the exception before it is reported to the caller.
            Exception e1 = removeFilePathFromException(e, importerContext);
            this.throwInvalidInputException(e1, importerContext.getOperation(), "wsdl", importerContext.getImportType());
            // Reached only if throwInvalidInputException returns; the null result is then rejected
            // by parse's check on the definition.
            return null;
        }
    }

    /**
     * Adds the location of every SOAP 1.1 and SOAP 1.2 address on every port of every service as a
     * native URI. The service name is set for each service in turn, so the last one iterated keeps
     * its local name.
     */
    private void setNativeEndpoints(final SOAPAPI apiDef, final Definition wsdlDefinition) {
        String endpointURL = null;
        if (wsdlDefinition != null) {
            Map<QName, Service> services = wsdlDefinition.getServices();
            for (Map.Entry<QName, Service> entry : services.entrySet()) {
                QName serviceKey = entry.getKey();
                apiDef.setServiceName(serviceKey.getLocalPart());
                Service service = entry.getValue();

                Map<String, Port> ports = service.getPorts();
                if (ports != null) {
                    for (Map.Entry<String, Port> portsEntry : ports.entrySet()) {
                        Port port = portsEntry.getValue();

                        for (Object oext : port.getExtensibilityElements()) {
                            if (oext instanceof SOAPAddress) {
                                endpointURL = ((SOAPAddress) oext).getLocationURI();
                                apiDef.addNativeUri(endpointURL);
                            } else if (oext instanceof SOAP12Address) {
                                endpointURL = ((SOAP12Address) oext).getLocationURI();
                                apiDef.addNativeUri(endpointURL);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isRemoteEntityReferenceDisabled() {
        // Defaults to disabled; only an explicit setting changes it.
        boolean disableRemoteEntityReference = true;
        // only allow remote entity reference when disableRemoteEntityReference property is specified to false
        String disableProperty = ExtendedSettingsUtils.getExtendedConfigurationStringValue("disableRemoteEntityReference");
        // An empty setting keeps the default; any non-empty value other than "true", ignoring
        // case, parses to false and so enables remote entity references, for example "no" or
        // "yes".
        if (!disableProperty.isEmpty()) {
            disableRemoteEntityReference = Boolean.parseBoolean(disableProperty);
        }
        return disableRemoteEntityReference;
    }

    /**
     * Builds one SOAPOperation per port type operation, attaches a binding with sample messages,
     * SOAP action and headers, and a REST path. Every exception in here is rethrown as an
     * invalid-input error.
     */
    private void setOperationsInfo(final GatewayAPI api, final Definition wsdlDefinition,
                                   final ImporterContext importerContext) throws Exception {
        try {
            XSDImportResolver res = new XSDImportResolver();
            // The resolver compiles the WSDL's schemas; the resulting type system must be stored
            // before any getXMLForMessage call below.
            res.process(wsdlDefinition);
            this.schemaTypeSys = res.getSchemaTypeSys();

            // Local names of bindings already processed; a second port on the same binding is
            // skipped so its operations are not added twice. A name is only recorded once an
            // operation of that binding has been handled.
            Set<String> bindingNames = new HashSet<>();

            Map<QName, Service> services = wsdlDefinition.getServices();
            SOAPAPI apiDef = (SOAPAPI) api.getApiDefinition();
            if (services != null) {
                for (Map.Entry<QName, Service> entry : services.entrySet()) {
                    Service service = entry.getValue();
                    Map<String, Port> ports = service.getPorts();
                    if (ports == null) {
                        continue;
                    }
                    for (Map.Entry<String, Port> portsEntry : ports.entrySet()) {
                        Port port = portsEntry.getValue();

                        String operationName;
                        String soapAction;

                        // SOAP actions and header samples are collected per port and keyed by
                        // operation name, to be looked up while walking the port type's
                        // operations.
                        Map<String, String> soapActions = new HashMap<>();
                        Map<String, List<String>> soapHeaders = new HashMap<>();

                        Binding binding = port.getBinding();
                        if (binding == null || bindingNames.contains(binding.getQName().getLocalPart())) {
                            continue;
                        }

                        WSDLUtils.PortInfo portInfo = WSDLUtils.getPortInfo(port);
                        String verb = WSDLUtils.getHttpBindingVerb(binding);

                        // Actions and headers are only gathered for ports with a SOAP address; for
                        // other ports the maps stay empty and the lookups below return null.
                        if (portInfo.isAnySoapAddress()) {
                            List<BindingOperation> bindingOperations = binding.getBindingOperations();
                            for (BindingOperation bindingOperation : bindingOperations) {
                                operationName = bindingOperation.getName();
                                soapAction = WSDLUtils.getSoapAction(bindingOperation);
                                soapActions.put(operationName, soapAction);

                                // Only soap:header elements of the binding input are turned into
                                // sample XML, each from the WSDL message it names.
                                List extensibilityElements = bindingOperation.getBindingInput().getExtensibilityElements();
                                List<String> soapHeadersForOperation = new ArrayList<>();
                                if (extensibilityElements != null && !extensibilityElements.isEmpty()) {
                                    for (Object extensibilityElement : extensibilityElements) {
                                        if (extensibilityElement instanceof SOAPHeader) {
                                            SOAPHeader header = (SOAPHeader) extensibilityElement;
                                            QName message = header.getMessage();
                                            String xmlForMessage = getXMLForMessage(wsdlDefinition.getMessage(message));
                                            soapHeadersForOperation.add(xmlForMessage);
                                        }
                                    }
                                }
                                soapHeaders.put(operationName, soapHeadersForOperation);
                            }
                        }
                        PortType portTypes = binding.getPortType();

                        if (portTypes != null) {
                            List<?> portTypeOperations = portTypes.getOperations();
                            Iterator<?> portTypeOperationIterator = portTypeOperations.iterator();

                            // The default SOAP-to-REST settings are reset each time a port with a
                            // port type is processed.
                            apiDef.setSoapToRestConfigurations(SOAPToRestConfigurations.getDefault());
                            while (portTypeOperationIterator.hasNext()) {
                                Operation operation = (Operation) portTypeOperationIterator.next();

                                SOAPBinding eachBinding;
                                String namespace;

                                // Operations without a name cannot be keyed, so they are skipped.
                                if (operation.getName() == null) {
                                    continue;
                                }

                                operationName = operation.getName();

                                // createOrGetSOAPOperation returns the existing entry for a name
                                // already seen, so the same operation reached through several
                                // bindings gathers one SOAPBinding per binding.
                                SOAPOperation eachOperation = apiDef.createOrGetSOAPOperation(operationName);
                                eachBinding = new SOAPBinding();

                                namespace = portTypes.getQName().getNamespaceURI();

                                // Fills the input and output samples on the binding and returns
                                // the fault samples.
                                List<String> faultMessage = setMessages(operation, eachBinding);

                                eachBinding.setName(binding.getQName().getLocalPart());
                                eachBinding.setType(portInfo.getBindingType());
                                eachBinding.setSpecifier(verb);
                                eachBinding.setFaultMessages(CollectionUtils.getAsStringArray(faultMessage));
                                eachOperation.setNamespace(namespace);
                                eachOperation.setEnabled(true);
                                // A SOAP action is only set for non-HTTP ports; HTTP binding ports
                                // keep theirs unset.
                                if(!portInfo.isHttpPort()) {
                                    eachOperation.setSoapAction(soapActions.get(operationName));
                                }
                                eachOperation.addSoapBinding(eachBinding);
                                eachOperation.setHeaders(soapHeaders.get(operationName));
                                // The binding is added first because setRestEnabledPath reads the
                                // operation's bindings.
                                setRestEnabledPath(operationName, eachOperation);
                                apiDef.addOperationsInfo(eachOperation);
                                bindingNames.add(binding.getQName().getLocalPart());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            this.throwInvalidInputException(e, importerContext.getOperation(), "wsdl", importerContext.getImportType());
        }

    }

    /**
     * Stores sample XML for the operation's input and output on the binding and returns one sample
     * per declared fault; a missing input or output leaves that message unset.
     */
    private List<String> setMessages(final Operation operation, final SOAPBinding eachBinding) {
        Input input;
        Output output;
        String inputMessage;
        String outputMessage;
        List<String> faultMessage;
        // input for operation
        input = operation.getInput();
        if ((input != null) && (input.getMessage() != null)) {
            Message inputMsg = input.getMessage();
            inputMessage = this.getXMLForMessage(inputMsg);
            eachBinding.setInputMessage(inputMessage);
        }
        // output for operation
        output = operation.getOutput();
        if ((output != null) && (output.getMessage() != null)) {
            Message outputMsg = output.getMessage();
            outputMessage = this.getXMLForMessage(outputMsg);
            eachBinding.setOutputMessage(outputMessage);
        }
        // faults for operation
        faultMessage = new ArrayList<>();
        Map<Object, Object> faultMap = operation.getFaults();
        // Fault samples are added in the iteration order of the faults map.
        for (Map.Entry<Object, Object> faultEntry : faultMap.entrySet()) {
            Object faultObject = faultEntry.getValue();
            Fault fault = (Fault) faultObject;
            faultMessage.add(this.getXMLForMessage(fault.getMessage()));
        }
        return faultMessage;
    }

    /**
     * Builds a POST REST path named after the operation, with JSON and XML examples for request
     * and response; for operation "GetQuote" the invoke path is "/GetQuote".
     */
    private void setRestEnabledPath(final String operationName, final SOAPOperation eachOperation) {
        RestEnabledPath path = new RestEnabledPath();
        path.setName(operationName);
        path.setInvokePath("/" + operationName);
        path.setEnabled(null);

        com.zallador.apigateway.api.model.rest.Operation postOperation =
                new com.zallador.apigateway.api.model.rest.Operation();
        BodyParameter bodyParameter = new BodyParameter();

        SOAPBinding firstAvailableSOAPBinding = null;
        // A soap or soap12 binding is preferred for the examples; otherwise the first binding is
        // used, which exists because the caller adds one before calling.
        for(SOAPBinding soapBinding: eachOperation.getBindings()) {
            if("soap".equalsIgnoreCase(soapBinding.getType()) ||
                    "soap12".equalsIgnoreCase(soapBinding.getType())) {
                firstAvailableSOAPBinding = soapBinding;
                break;
            }
        }

        if (firstAvailableSOAPBinding == null) {
            firstAvailableSOAPBinding = eachOperation.getBindings().get(0);
        }

        String inputMessage = firstAvailableSOAPBinding.getInputMessage();
        String outputMessage = firstAvailableSOAPBinding.getOutputMessage();
        XMLToJSONBuilder xmlToJSONBuilder = new XMLToJSONBuilder(false);
        ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
        String apiGatewayCharsetEncoding = BaseUtils.getAPIGatewayCharsetEncoding();
        try {

            // A failed JSON conversion is only logged; the XML example below is still added.
            xmlToJSONBuilder.convertXMLToJson(CommonUtils.createOMElement(inputMessage), inputStream);
            String jsonString = inputStream.toString(apiGatewayCharsetEncoding);
            bodyParameter.addExample("application/json", jsonString);
        } catch (Exception e) {
            logger.errorStackTrace(e.getMessage(), e);
        }

        bodyParameter.addExample("application/xml", inputMessage);
        Response response = new Response();

        // A JSON response example is made only when an output sample exists, while the XML
        // response example is added even when it is empty or null.
        if(StringUtils.isNotEmpty(outputMessage)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {

                xmlToJSONBuilder.convertXMLToJson(CommonUtils.createOMElement(outputMessage),
                        outputStream);
                String jsonString = outputStream.toString(apiGatewayCharsetEncoding);
                response.addExample("application/json", jsonString);
            } catch (Exception e) {
                logger.errorStackTrace(e.getMessage(), e);
            }
        }

        postOperation.addParameter(bodyParameter);
        response.addExample("application/xml", outputMessage);

        // The single response is registered under status 200, and both JSON and XML are declared
        // as produced and consumed.
        postOperation.addResponse("200", response);
        postOperation.addProduces("application/json");
        postOperation.addProduces("application/xml");

        postOperation.addConsumes("application/json");
        postOperation.addConsumes("application/xml");

        path.setPost(postOperation);
        eachOperation.setRestEnabledPath(path);

    }

    /**
     * Wraps one message in a list so that single messages and lists share the sample builder.
     */
    private String getXMLForMessage(final Message message) {
        ArrayList<Message> messages = new ArrayList<>(1);
        messages.add(message);
        return this.getXMLForMessages(messages);
    }

    /**
     * Concatenates one sample per part of each message, skipping null messages or messages without
     * parts.
     */
    private String getXMLForMessages(final ArrayList<Message> messages) {
        StringBuilder xmlbuilder = new StringBuilder(2048);
        for (Message msg : messages) {
            if ((msg == null) || (msg.getParts() == null)) {
                continue;
            }
            Map<String, Part> partsmap = msg.getParts();
            for (Part part : partsmap.values()) {
                QName elementName = part.getElementName();
                String partname = part.getName();
                // A part declared by type rather than element falls back to its type name; with
                // neither, the part adds nothing.
                if (elementName == null) {
                    elementName = part.getTypeName();
                    log.logMessage("0001.8887", new Object[]{"elementName name is null. searching for type : " + elementName}, LogLevel.DEBUG.toString());
                    if (elementName == null) {
                        logger.debugString("Output message is not generated as elementTypeName name is null for " + msg.getQName());
                    } else if (this.isXSDType(elementName)) {
                        // Built-in schema types get an empty element named after the part, for
                        // example "<id></id>", and elementName is cleared so no schema sample is
                        // generated as well.
                        xmlbuilder.append('<').append(partname).append("></").append(partname).append(">\n");
                        elementName = null;
                    }

                }
                if (elementName != null) {
                    // Lookup uses only the local name, so the namespace of the element or type is
                    // ignored and the first match wins.
                    String result = this.getXML(elementName.getLocalPart());
                    // Every "xml-fragment" in the sample becomes the part name; a N/A result
                    // contains none and is appended as is.
                    result = result.replace(XML_FRAGMENT, partname);
                    xmlbuilder.append(result);
                }
            }
        }
        return xmlbuilder.toString();
    }

    private boolean isXSDType(final QName elementName) {
        String ns = elementName.getNamespaceURI();
        return ns.endsWith("/") ? (HTTP_WWW_W3_ORG_2001_XML_SCHEMA + '/').equalsIgnoreCase(ns) : HTTP_WWW_W3_ORG_2001_XML_SCHEMA.equalsIgnoreCase(ns);
    }

    private String getXML(final String elementName) {
        SchemaType elem = this.getRootElementOrType(elementName);
        if (elem == null) {
            return NOT_AVAILABLE;
        }
        try {
            // Generation failures are turned into N/A rather than thrown, so one bad type does not
            // stop the import.
            return SampleXmlUtil.createSampleForType(elem);
        } catch (Exception e) {
            return NOT_AVAILABLE;
        }
    }

    /**
     * Searches global elements by element name first, then global types by type name, comparing
     * local names only; null when nothing matches or no type system is loaded.
     */
    private SchemaType getRootElementOrType(final String elementName) {
        SchemaType elem = null;
        SchemaType[] globalElems = null;
        if (this.schemaTypeSys != null) {
            globalElems = this.schemaTypeSys.documentTypes();
            if (globalElems != null) {
                for (int i = 0; i < globalElems.length; i++) {
                    if (elementName.equals(globalElems[i].getDocumentElementName().getLocalPart())) {
                        elem = globalElems[i];
                        break;
                    }
                }
            }
            if (elem == null) {
                globalElems = this.schemaTypeSys.globalTypes();
                if (globalElems != null) {
                    for (int i = 0; i < globalElems.length; i++) {
                        if (elementName.equals(globalElems[i].getName().getLocalPart())) {
                            elem = globalElems[i];
                            break;
                        }
                    }
                }
            }
        }
        return elem;
    }

}
