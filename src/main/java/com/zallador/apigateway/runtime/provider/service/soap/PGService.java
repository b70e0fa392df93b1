/*
 * Builds and registers an Axis2 service for a SOAP gateway API, mainly from an inline WSDL
 * element, and gives each Axis operation its own policy-execution object. buildAxisService is the
 * entry point. serviceFromWsdlUri serializes the stored WSDL to an in-memory stream, and
 * prepareServiceBuilder picks a WSDL 1.1 or 2.0 builder from the root namespace. The built service
 * then gets a random UUID name, parameters, one shared message receiver, an added OPTIONS
 * operation, engaged modules and wrapped endpoints. The fields axisService, axisServiceId,
 * operationLevelExecutions and options are filled during that build and read later by the
 * per-invoke lookups and the policy methods, so setWsdl must come before buildAxisService, and
 * buildAxisService before those calls.
 */
package com.zallador.apigateway.runtime.provider.service.soap;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.runtime.provider.handlers.RampartDeploymentHandler;
import com.zallador.apigateway.runtime.provider.service.AbstractService;
import com.zallador.apigateway.runtime.provider.service.Protocols;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGCustomURIResolver;
import com.zallador.pg.axis2.PGCustomWSDLLocator;
import com.zallador.pg.axis2.PGProxyMessageReceiver;
import com.zallador.pg.axis2.PGWSDLSupplier;
import com.zallador.pg.axis2.endpoint.PGAxisEndpoint;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.onlyforprototype.PGPropertyPlaceholderConfigurer;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.ModuleUtils;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisOperationFactory;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.description.PolicySubject;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.description.WSDL20ToAxisServiceBuilder;
import org.apache.axis2.description.WSDLToAxisServiceBuilder;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.neethi.Policy;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.Entry;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.util.resolver.ResourceMap;
import org.xml.sax.InputSource;

/**
 * Service wrapper for the Policy Engine
 */
public class PGService extends AbstractService implements IAxis2PolicyInterface {

    /**
     * Logging resources for the payload-processing facility. The static logger below comes from
     * them and is used for most coded messages in this class.
     */
    protected static final PGLoggingResources LOG_RES =
                                                        new PGLoggingResources(PGService.class,
                                                                               ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    protected static final PGLogger        logger                          = LOG_RES.logger();

    /**
     * A second logging helper on the service-management facility. Its logAndThrowException method
     * is the error path for WSDL parsing, builder selection and registration failures.
     */
    private static LogUtils                log                             = new LogUtils(PGServiceFactory.class,
                                                                                          ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    /**
     * Public constant naming the service element in the synapse namespace, for callers that parse
     * service definitions.
     */
    public static final QName              SERVICE_ELEMENT                 = new QName("http://ws.apache.org/ns/synapse",
                                                                                       "service");

    /**
     * Stores the WSDL that is read when the service extension of the synapse artifacts is parsed
     */
    private OMElement                      wsdl;
    /**
     * Serves only as the base URI for resolving relative imports; the WSDL content itself always
     * comes from the wsdl element. Backslashes are turned into slashes before use, and null is
     * treated as an empty string.
     */
    private String                         wsdlURI;
    /**
     * When set, the URI resolver and the WSDL 1.1 locator are built with this map and the synapse
     * configuration; when null, their default forms are used.
     */
    private ResourceMap                    resourceMap;

    /**
     * Keys of the XSLT entries this service added to the global configuration, so that
     * clearXsltEntries removes exactly those. Created lazily on the first add.
     */
    private List<String>                   xsltEntryNames;

    /**
     * Corresponding Axis service
     */
    private AxisService                    axisService;
    
    /**
     * Operation Level configuration for Policy Enforcement
     */
    private Map<QName,PGSOAPOperation> operationLevelExecutions;

    /**
     * Random UUID assigned in buildAxisService and used as the Axis service name, the endpoint
     * wrapper id and the JMS URI lookup key. It is null until a build runs, and each build
     * replaces it.
     */
    private String                         axisServiceId                   = null;
    
    /**
     * The OPTIONS operation has no namespace, and buildAxisService keeps it out of
     * operationLevelExecutions.
     */
    private static final QName QName_OPTIONS = new QName("OPTIONS");
    
    /**
     * Execution object for the added OPTIONS operation, set during buildAxisService and returned
     * by getOptionsOperation.
     */
    private PGSOAPOperation options;

    /**
     * Parameter names set on the Axis service or on the Axis configuration during a build; values
     * are passed as strings.
     */
    private static final String            CACHE_CRYPTO_INSTANCES           = "cacheCryptoInstances";
    private static final String            AUTH_REFRESH_JASS_CONFIG         = "autoRefreshJaasConfig";
    private static final String            DISCARD_CHARS_IN_MIXED_CONTENT_ELEMENTS = "discardCharsInMixedContentElements";
    private static final String            WSDL_SUPPLIER                    = "WSDLSupplier";
    private static final String            USE_ORIGINAL_WSDL                = "useOriginalwsdl";
    private static final String            MODIFY_USER_WSDL_PORT_ADDRESS    = "modifyUserWSDLPortAddress";
    private static final String            HTTP                             = "http";
    private static final String            MEDIATE                          = "mediate";
    private static final String            ENABLE_WSDL_VALIDATION           = "enableWSDLValidation";
    public static final String              SOAP                            = "soap";

    public AxisService getAxisService() {
        return axisService;
    }

    /**
     * Replacing the service here also changes what the policy methods and getPolicySubject
     * delegate to.
     */
    public void setAxisService(AxisService axisService) {
        this.axisService = axisService;
    }

    public ResourceMap getResourceMap() {
        return resourceMap;
    }

    public void setResourceMap(ResourceMap resourceMap) {
        this.resourceMap = resourceMap;
    }

    public String getWsdlURI() {
        return wsdlURI;
    }

    public void setWsdlURI(String wsdlURI) {
        this.wsdlURI = wsdlURI;
    }

    public OMElement getWsdl() {
        return wsdl;
    }

    public void setWsdl(OMElement wsdl) {
        this.wsdl = wsdl;
    }

    /**
     * Add an XSLT entry defined by an XSLT resource
     *
     * @param entryName
     *            the key of the resource
     * @param entryValue
     *            OMElement representing the XSLT resource
     */
    public void addXsltEntry(String entryName, OMElement entryValue) {
        // Lazy creation, so a service that never adds XSLT entries keeps the list null and
        // clearXsltEntries does nothing.
        if (xsltEntryNames == null) {
            xsltEntryNames = new ArrayList<String>();
        }
        xsltEntryNames.add(entryName);
        // The element is wrapped in an Entry under the same key used in the list. A name added
        // twice is recorded twice in the list.
        Entry xsltEntry = new Entry(entryName);
        xsltEntry.setValue(entryValue);
        PolicyGateway.getPGConfiguration().addEntry(entryName, xsltEntry);
    }

    /**
     * Clear xslt entry names set from configuration
     */
    public void clearXsltEntries() {
        // Each recorded key is removed from the global configuration. The list is then emptied, so
        // a second call removes nothing again.
        if (xsltEntryNames != null) {
            for (String entryName : xsltEntryNames) {
                PolicyGateway.getPGConfiguration().removeEntry(entryName);
            }
            xsltEntryNames.clear();
        }
    }

    /**
     * Is the service traceable
     *
     * @return true if traceable
     */
    protected boolean trace() {
        // traceState is inherited; only the value 1 turns on the trace logging used throughout
        // this class.
        return traceState == 1;
    }

    /**
     * Build the Axis Service
     * @param synCfg
     * @param axisCfg
     * @param service
     * @return AxisService
     * @throws Exception
     */
    public AxisService buildAxisService(SynapseConfiguration synCfg, AxisConfiguration axisCfg,
                                        PGService service, boolean isHotDeploy) throws Exception {

        // Computed once and reused in the log messages of this build.
        final String nameToLog = VersioningUtils.getServiceNameWithVersion(this);

        log.getLogger().debug("0001.0051", new Object[] { nameToLog });

        if (trace()) {
            logger.info("0001.0043", (wsdlURI != null) ? " URI = " + wsdlURI : " <Inlined>");
        }

       
        // Gives a WSDL-built service when an inline WSDL is set, otherwise a service holding only
        // a mediate operation.
        axisService = serviceFromWsdlUri(synCfg);
        
        // Reached when serviceFromWsdlUri leaves its result null, for example when no stream was
        // produced from the WSDL element.
        if (axisService == null) {
            throw new SynapseException("Could not create a proxy service");
        }
        // Each build gets a fresh UUID name, so two builds of the same API never share an Axis
        // service name.
        createAxisServiceId();
        axisService.setName(axisServiceId);
        if (getDescription() != null) {
            axisService.setDocumentation(getDescription());
        }

        // Only a non-empty transport list restricts the exposed transports; a null or empty list
        // leaves the Axis defaults.
        if (transports != null && transports.size() != 0) {
            if (trace()) {
                logger.info("0001.0060", new Object[] { nameToLog, transports });
            }
            axisService.setExposedTransports(transports);
        }

        // Fixed parameters set before the API's own parameters are copied in by processParameters.
        axisService.addParameter(CACHE_CRYPTO_INSTANCES, "true");
        axisService.addParameter(AUTH_REFRESH_JASS_CONFIG, "false");
        
        // added to get entire payload in json
        Properties cfgProps = PGPropertyPlaceholderConfigurer.getInstance().getAllProperties();
        // Boolean.parseBoolean returns false for a missing property, so these three caching
        // parameters are added only when pg.rest.json.use.cache is exactly "true", ignoring case.
        if(cfgProps != null && Boolean.parseBoolean(cfgProps.getProperty("pg.rest.json.use.cache"))){
            axisService.addParameter("operationMode", "caching");
            axisService.addParameter("wrapJsonPayload", "true");
            axisService.addParameter(DISCARD_CHARS_IN_MIXED_CONTENT_ELEMENTS, "true");//to discard the empty spaces in XML
        }

        processParameters(axisService);
        // One receiver instance, named after the API, is shared by every operation of the service.
        PGProxyMessageReceiver msgRcvr = new PGProxyMessageReceiver(this);
        msgRcvr.setName(getGatewayAPI().getApiName());
        
        // Get the operationInfo if any
        SOAPAPI soapAPIDefintion = (SOAPAPI)service.getGatewayAPI().getApiDefinition();
        Set<SOAPOperation> operationsInfo=soapAPIDefintion.getOperationsInfo();
        Map<String,SOAPOperation> operationsMap = new HashMap<>();
        operationsInfo.forEach(apiOperation -> operationsMap.put(apiOperation.getName(), apiOperation));
             
       // The OPTIONS operation is created from factory code 12 and added to the service. The loop
       // below then handles it like the WSDL operations.
       AxisOperation optionsOp = AxisOperationFactory.getAxisOperation(12);  
       optionsOp.setName(QName_OPTIONS);
       axisService.addOperation(optionsOp);
       // A bare placeholder operation, so the name lookup in the loop also finds a match for
       // OPTIONS.
       operationsMap.put(QName_OPTIONS.getLocalPart(), new SOAPOperation(QName_OPTIONS.getLocalPart()));
      
        
        // Every operation, including OPTIONS, gets the shared receiver and its own
        // PGSOAPOperation. Matching uses only the local part, so an Axis operation {urn:q}GetQuote
        // picks up the SOAPOperation named "GetQuote" and the namespace is ignored.
        Iterator iter = axisService.getOperations();
        while (iter.hasNext()) { 
            AxisOperation op = (AxisOperation)iter.next();        
            op.setMessageReceiver(msgRcvr);
            PGSOAPOperation operation = new PGSOAPOperation(op,getApiId(),this);
            SOAPOperation soapOperation = operationsMap.get(op.getName().getLocalPart());
            if(soapOperation!=null){
                operation.setOperation(soapOperation);
            }
            QName qname = op.getName();
                       
            // OPTIONS goes into its own field; every other operation is keyed by its full QName,
            // which is what the per-invoke lookups use.
            if(QName_OPTIONS.equals(qname))
            		options = operation;
            else
            		operationLevelExecutions.put(qname, operation);
        }
       
        // If registration fails, registerService throws, so module engagement, display parameters
        // and endpoint wrapping are skipped.
        registerService(axisCfg, axisService);

        // Set the module references and signatures to the axisService at deploy time
        engageModules(axisCfg, axisService);

        // The pg.vs.Displayname is used to display the stat's
        axisService.addParameter("pg.vs.displayName", getApiName());

        // pg.vs.url is set as parameter in axisService which is fetched to generate service info
        // info.
        axisService.addParameter("pg.vs.url", getUrl());

        // The pg.vs.displayVersion is used to display the stat's
        axisService.addParameter("pg.vs.displayVersion", getApiVersion());

        // Runs after the UUID name is set, because each endpoint wrapper is given axisServiceId.
        convertAxisTOPGAxisEndpoint();

        // A back-reference stored on the Axis service so that code holding only the AxisService
        // can reach this wrapper under the "PGService" key.
        axisService.addParameter("PGService", this);
        axisService.addParameter("enableEncryptedAssertionProcessing", true);

        return axisService;
    }

    /**
     * Convert from Axis Endpoint to PGAxis2Endpoint
     */
    public void convertAxisTOPGAxisEndpoint() {
        // A mediate-only service built without a WSDL has no endpoints, so it returns here.
        Map<String, AxisEndpoint> axisEndpoints = axisService.getEndpoints();
        if (axisEndpoints == null || axisEndpoints.isEmpty()) {
            return;
        }
        // Each endpoint is replaced under its own key by a gateway wrapper that carries the URL,
        // API name, version and service id.
        for (Map.Entry<String, AxisEndpoint> axisEndpointEntry : axisEndpoints.entrySet()) {
            AxisEndpoint axisEndpoint = axisEndpointEntry.getValue();

            // Use the JMS transport for incoming messages when JMS is exposed
            if (transports.contains("jms")) {
                // transports is read here without a null check, so it must be set whenever
                // endpoints exist.
                axisEndpoint.setTransportInDescription("jms");
            }
            PGAxisEndpoint pgEndpoint = new PGAxisEndpoint(axisEndpoint, getUrl(), getApiName(),
                    getApiVersion(), axisServiceId);
            axisService.addEndpoint(axisEndpointEntry.getKey(), pgEndpoint);
        }
    }

    /**
     * Engage the required modules of the service
     *
     * @param inAxisCfg
     * @param inSvc
     */
    protected void engageModules(AxisConfiguration inAxisCfg, AxisService inSvc) {
        // Fixed order: the product module is engaged first, then the policy engine module.
        List<String> modulesToBeEngaged = new ArrayList<String>(4);
        modulesToBeEngaged.add(ModuleUtils.getProductModuleName());
        modulesToBeEngaged.add(ModuleUtils.getPolicyEngineModuleName());
        for (String module : modulesToBeEngaged) {
            engageModule(inAxisCfg, inSvc, module);
            if (logger.isTraceEnabled()) {
                logger.trace("0001.0061", new Object[] { module });
            }
        }
    }

    /**
     * Engage the given module
     *
     * @param inAxisCfg
     *            axis configuration
     * @param inSvc
     *            axis service
     * @param moduleName
     *            module name
     */
    protected void engageModule(AxisConfiguration inAxisCfg, AxisService inSvc, String moduleName) {
        try {
            // A module missing from the configuration is logged as fatal and the build goes on
            // without it. An AxisFault from engaging it becomes a PGException through
            // handleException.
            AxisModule mod = inAxisCfg.getModule(moduleName);
            if (mod == null) {
                logger.fatal("0001.0063", moduleName);
            } else {
                inSvc.engageModule(mod);
            }
        } catch (AxisFault axisFault) {
            handleException("0001.0062", new String[] { moduleName }, axisFault);
        }
    }

    private String createAxisServiceId() {
        // Overwrites any earlier id. The value is also returned, but buildAxisService reads the
        // field instead.
        axisServiceId = UUID.randomUUID().toString();
        return axisServiceId;
    }

    public String getAxisServiceId() {
        return axisServiceId;
    }

    /**
     * Register service
     *
     * @param inAxisCfg
     *            axis configuration
     * @param inSvc
     *            axis service
     * @throws Exception
     */
    private void registerService(AxisConfiguration inAxisCfg, AxisService inSvc) throws Exception {
        // The service is activated only after it was added to the configuration.
        try {
            inAxisCfg.addService(inSvc);
            inSvc.setActive(true);
        } catch (AxisFault axisFault) {
            try {
                // Remove any service already existing with the same name.
                // Try to remove
                // any old service with the same name as the one we're loading.
                // If one doesn't exist,
                // Axis' service factory will throw the known AxisFault meaning
                // "there isn't an old service to undeploy"
                if (inAxisCfg.getService(inSvc.getName()) != null) {
                    if (trace()) {
                        logger.info("0001.0059", new Object[] {
                                VersioningUtils.getServiceNameWithVersion(this),
                                axisFault.getMessage() });
                    }
                    inAxisCfg.removeService(inSvc.getName());
                }
            } catch (AxisFault fault) {
                // do nothing as we only are trying to remove existing service
            }
            // Whether or not an old service was removed, the original fault message is reported
            // under code 0001.0049, so the build stops here.
            log.logAndThrowException("0001.0049", new Object[] {
                    VersioningUtils.getServiceNameWithVersion(this),
                    axisFault.getMessage() }, "error", "exception");
        }
    }

    /**
     * Process the parameters of this service definition before the axis2 service is built
     *
     * @param axisService
     */
    private void processParameters(AxisService axisService) {
        // Each API parameter is copied as an Axis Parameter with the same name and value. A
        // parameter that Axis rejects is logged and skipped, and the rest are still added.
        Map<String, Object> parameters = getParameters();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            Parameter p = new Parameter();
            p.setName(entry.getKey());
            p.setValue(value);
            try {
                axisService.addParameter(p);
            } catch (AxisFault af) {
                logger.error("0001.0057", new Object[] { entry.getKey(), af });
            }
        }
    }

    /**
     * Handle exception
     *
     * @param key
     * @param msg
     */
    protected static void handleException(String key, Object[] msg) {
        // Logs the message, then throws PGException. The method declares no checked exception, so
        // PGException is unchecked and callers need no throws clause.
        logger.error(key, msg);
        throw new PGException(PGService.class, key, msg);
    }

    /**
     * Handle exception
     *
     * @param key
     * @param msg
     * @param t
     */
    protected static void handleException(String key, Object[] msg, Throwable t) {
        // Same as the two-argument form, but the cause is both logged and kept inside the thrown
        // PGException.
        logger.error(key, msg, t);
        throw new PGException(PGService.class, t, key, msg);
    }

    /**
     * Initialize the input stream
     *
     * @param inElement
     *            OMElement
     * @return InputStream
     * @throws Exception
     */
    private InputStream initInputStream(OMElement inElement) throws Exception {
        InputStream returnStream = null;
        // The whole WSDL is serialized into memory so that the builders read from a byte stream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            if (trace()) {
                logger.trace("0001.0045");
            }

            inElement.serialize(baos);

            returnStream = new ByteArrayInputStream(baos.toByteArray());
        } catch (XMLStreamException e) {
            log.logAndThrowException("0001.0046", new Object[] {
                    VersioningUtils.getServiceNameWithVersion(this),
                    e.toString() }, "error", "exception");
        }

        // Null only when serialization failed and the error call in the catch block returned
        // without throwing.
        return returnStream;
    }

    /**
     * Prepare the service builder
     *
     * @param inSynCfg
     *            synapse configuration
     * @param inNamespace
     *            OMNamespace object
     * @param inStream
     *            input stream
     * @param inUriString
     *            uri
     * @param axisService
     *            service
     * @return WSDLToAxisServiceBuilder
     * @throws Exception
     */
    private WSDLToAxisServiceBuilder prepareServiceBuilder(SynapseConfiguration inSynCfg,
                                                           OMNamespace inNamespace,
                                                           InputStream inStream,
                                                           String inUriString,
                                                           AxisService axisService)
                                                                                   throws Exception {
        // The builder is chosen from the root namespace URI: the WSDL 2.0 namespace or the WSDL
        // 1.1 namespace. Any other namespace is reported as an error. With a target service given,
        // the builder fills that service instead of making a new one; for WSDL 2.0 this goes
        // through the nested wrapper.
        WSDLToAxisServiceBuilder builder = null;
        boolean isWSDL11 = false;

        if ("http://www.w3.org/ns/wsdl".equals(inNamespace.getNamespaceURI())) {
            if (null == axisService) {
                builder = new WSDL20ToAxisServiceBuilder(inStream, null, null);
            } else {
                builder = new WSDL20ToAxisServiceBuilderWrapper(inStream, axisService);
            }
        } else if ("http://schemas.xmlsoap.org/wsdl/".equals(inNamespace.getNamespaceURI())) {
            if (null == axisService) {
                builder = new WSDL11ToAxisServiceBuilder(inStream);
            } else {
                builder = new WSDL11ToAxisServiceBuilder(inStream, axisService);
            }
            isWSDL11 = true;
        } else {
            log.logAndThrowException("0001.0048", null, "error", "exception");
        }

        // builder can only be null here after an unsupported namespace.
        if (builder == null) {
            log.logAndThrowException("0001.0055", null, "error", "exception");
        } else {
            // The normalized URI becomes the base for resolving relative schema and WSDL imports.
            builder.setBaseUri(inUriString);

            if (trace()) {
                logger.trace("0001.0056");
            }

            // WSDL 1.1 also gets a WSDL4J locator because its imports are resolved separately from
            // the schema resolver. Both resolvers use the resource map when one is set.
            if (resourceMap != null) {
                builder.setCustomResolver(new PGCustomURIResolver(resourceMap, inSynCfg));

                // WSDL 1.1 imports are resolved through a WSDL4J locator
                if (isWSDL11) {
                    ((WSDL11ToAxisServiceBuilder) builder).setCustomWSLD4JResolver(
                            new PGCustomWSDLLocator(new InputSource(inStream), inUriString,
                                    resourceMap, inSynCfg));
                }
            } else {
                builder.setCustomResolver(new PGCustomURIResolver());

                if (isWSDL11) {
                    ((WSDL11ToAxisServiceBuilder) builder).setCustomWSLD4JResolver(
                            new PGCustomWSDLLocator(new InputSource(inStream), inUriString));
                }
            }
        }

        return builder;
    }

    /**
     * Passing a null service makes the builders create a new AxisService.
     */
    private WSDLToAxisServiceBuilder prepareServiceBuilder(SynapseConfiguration inSynCfg,
                                                           OMNamespace inNamespace,
                                                           InputStream inStream, String inUriString)
                                                                                                   throws Exception {
        return prepareServiceBuilder(inSynCfg, inNamespace, inStream, inUriString, null);
    }

    /**
     * Update the Axis Service by obtaining it from the URI (or in-lined definition) specified for
     * this proxy service Since this will be called for a proxy service local registry entry change,
     * we will not be configuring the dispatcher for RelWSDLs at this time
     *
     * @param inSynCfg
     *            Configuration to use to get the WSDL
     * @return A new or modified Axis2Service instance corresponding to this proxy service
     * @throws Exception
     *             on error
     */
    public AxisService updateAxisService(SynapseConfiguration inSynCfg, AxisService axisService) throws Exception {
        // Mirrors serviceFromWsdlUri but fills the given service. It skips the WSDL supplier
        // parameters and the WSDL 1.1 binding settings. Without a WSDL element it returns the
        // given service unchanged apart from addNonUsedEndpoint.
        OMElement wsdlElement = wsdl;

        // Example: "C:\wsdl\a.wsdl" becomes "C:/wsdl/a.wsdl".
        String wsdlUriString = (wsdlURI == null) ? "" : wsdlURI.replace("\\", "/");

        // Create the InputStream
        if (wsdlElement != null) {
            if (trace()) {
                log.getLogger().info("0001.0044");

                if (log.getLogger().isTraceEnabled()) {
                    log.getLogger().traceString("WSDL : " + wsdlElement.toString());
                }
            }

            InputStream wsdlInputStream = initInputStream(wsdlElement);

            if (wsdlInputStream != null) {

                try {
                    // Determine the the WSDLToAxisServiceBuilder instance to use from the
                    // namespace of the WSDL source
                    OMNamespace wsdlNamespace = wsdlElement.getNamespace();

                    if (wsdlNamespace == null) {
                        log.logAndThrowException("0001.0048", null, "error", "exception");
                    } else {
                        if (trace()) {
                            log.getLogger().trace("0001.0046", wsdlNamespace.getNamespaceURI());
                        }

                        // The validation parameter set below goes on the shared Axis
                        // configuration, not on this service, so it stays in place for later
                        // deployments too.
                        WSDLToAxisServiceBuilder wsdlToAxisServiceBuilder = prepareServiceBuilder(
                                inSynCfg, wsdlNamespace, wsdlInputStream, wsdlUriString, axisService);
                        // disable wsdl validation at deployment
                        inSynCfg.getAxisConfiguration().addParameter(ENABLE_WSDL_VALIDATION,"false");
                        wsdlToAxisServiceBuilder.useAxisConfiguration(inSynCfg
                                .getAxisConfiguration());
                        if (log.getLogger().isDebugEnabled()) {
                            log.getLogger().debug("0001.0047", new Object[] { "Service" });
                        }
                        // The local reference now points to the builder's result, which is what
                        // gets returned.
                        axisService = wsdlToAxisServiceBuilder.populateService();
                        axisService.setWsdlFound(true);
                    }
                } catch (AxisFault af) {
                    final String nameToLog = VersioningUtils.getServiceNameWithVersion(this);

                    log.logAndThrowException("0001.0049", new Object[] {
                            nameToLog,
                            af.getMessage() }, "error", "exception");
                }
            }
        }
        // Runs on every path, including when no WSDL was set.
        addNonUsedEndpoint(axisService);
        return axisService;
    }

    /**
     * Create an Axis Service by obtaining it from the URI (or in-lined definition) specified for
     * this proxy service
     *
     * @param inSynCfg
     *            Configuration to use to get the WSDL
     * @return A new Axis2Service instance corresponding to this proxy service
     * @throws Exception
     *             on error
     */
    private AxisService serviceFromWsdlUri(SynapseConfiguration inSynCfg) throws Exception {
        AxisService returnSvc = null;
        OMElement wsdlElement = wsdl;

        // Same normalization as in updateAxisService; a null URI becomes an empty base.
        String wsdlUriString = (wsdlURI == null) ? "" : wsdlURI.replace("\\", "/");

        // Create the InputStream
        if (wsdlElement != null) {
            if (trace()) {
                log.getLogger().info("0001.0044");

                if (log.getLogger().isTraceEnabled()) {
                    log.getLogger().traceString("WSDL : " + wsdlElement.toString());
                }
            }

            InputStream wsdlInputStream = initInputStream(wsdlElement);

            if (wsdlInputStream != null) {
                try {
                    // Determine the the WSDLToAxisServiceBuilder instance to use from the
                    // namespace of the WSDL source
                    OMNamespace wsdlNamespace = wsdlElement.getNamespace();

                    if (wsdlNamespace == null) {
                        log.logAndThrowException("0001.0048", null, "error", "exception");
                    } else {
                        if (trace()) {
                            log.getLogger().trace("0001.0046", wsdlNamespace.getNamespaceURI());
                        }

                        WSDLToAxisServiceBuilder wsdlToAxisServiceBuilder = prepareServiceBuilder(
                                inSynCfg, wsdlNamespace, wsdlInputStream, wsdlUriString);

                        // disable wsdl validation at deployment
                        inSynCfg.getAxisConfiguration().addParameter(ENABLE_WSDL_VALIDATION,"false");
                        wsdlToAxisServiceBuilder.useAxisConfiguration(inSynCfg
                                .getAxisConfiguration());
                        if (log.getLogger().isDebugEnabled()) {
                            log.getLogger().debug("0001.0047", new Object[] { "Service" });
                        }
                        // populateService reads the serialized WSDL stream and returns the service
                        // described by it.
                        returnSvc = wsdlToAxisServiceBuilder.populateService();
                        returnSvc.setWsdlFound(true);

                        // Provide a service specific WSDL when the WSDL Supplier is invoked
                        PGWSDLSupplier pgWsdlsupp = new PGWSDLSupplier();
                        // WSDL requests are served by a gateway supplier; the two parameters named
                        // for using the original WSDL and rewriting port addresses are both set to
                        // "true".
                        returnSvc.addParameter(WSDL_SUPPLIER, pgWsdlsupp);
                        returnSvc.addParameter(USE_ORIGINAL_WSDL, "true");
                        returnSvc.addParameter(MODIFY_USER_WSDL_PORT_ADDRESS, "true");
                        
                        // The SOAP REST pattern is only set up for WSDL 1.1
                        if (wsdlToAxisServiceBuilder instanceof WSDL11ToAxisServiceBuilder) {
                            // Only WSDL 1.1 services get these steps: every binding operation of
                            // every endpoint has whttp:ignoreUncited set to false, the
                            // single-endpoint alias is added, and the pg.soapservice marker is
                            // set. WSDL 2.0 services skip all three here.
                            Collection<AxisEndpoint> endpoints = returnSvc.getEndpoints().values();
                            for (AxisEndpoint endpoint : endpoints) {
                                Iterator children = endpoint.getBinding().getChildren();
                                while (children.hasNext()) {
                                    final AxisBindingOperation axisBindingOperation = (AxisBindingOperation) children
                                            .next();
                                    axisBindingOperation.setProperty("whttp:ignoreUncited",
                                            Boolean.FALSE);
                                }
                            }
                            addNonUsedEndpoint(returnSvc);
                            returnSvc.addParameter("pg.soapservice", SOAP);
                        }
                    }
                } catch (AxisFault af) {
                    final String nameToLog = VersioningUtils.getServiceNameWithVersion(this);

                    log.logAndThrowException("0001.0049", new Object[] {
                            nameToLog,
                            af.getMessage() }, "error", "exception");
                }

            }
        } else {
            // An axis service without an inlined WSDL definition gets a 'mediate' operation
            if (trace()) {
                logger.info("0001.0050", VersioningUtils.getServiceNameWithVersion(this));
            }

            // The no-WSDL path builds a service with a single in-out operation named "mediate" and
            // no endpoints, so endpoint wrapping later does nothing for it.
            returnSvc = new AxisService();
            AxisOperation mediateOperation = new InOutAxisOperation(new QName(MEDIATE));
            returnSvc.addOperation(mediateOperation);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("0001.0051",
                    new Object[] { VersioningUtils.getServiceNameWithVersion(returnSvc) });
        }

        return returnSvc;
    }

	private void addNonUsedEndpoint(AxisService returnSvc) {
		// Only a service with exactly one endpoint gets the alias. The same AxisEndpoint object is
		// then stored under a second key. Example: {SoapPort} becomes {SoapPort, nonUsedEndpoint},
		// and convertAxisTOPGAxisEndpoint later wraps each key separately. A second call finds two
		// endpoints and does nothing.
		if (returnSvc.getEndpoints() != null && returnSvc.getEndpoints().size() == 1) {
			Iterator<AxisEndpoint> axisEprItr = returnSvc.getEndpoints().values().iterator();
			// this addition is for not to have processPortName() to compute the AxisEndpoint to be used for WSDL generation.
			// If there is only one end point avoid this computation.
			returnSvc.addEndpoint("nonUsedEndpoint", axisEprItr.next());
		}
	}

    /**
     * Constructor for subclasses that supply their own service type. Both constructors start with
     * an empty operation map, which buildAxisService fills.
     */
    protected PGService(ServiceType serviceType, String apiID, GatewayAPI gatewayAPI){
        super(serviceType,apiID,gatewayAPI);
        operationLevelExecutions = new HashMap<QName, PGSOAPOperation>();
    }
    
    public PGService(String apiId,GatewayAPI api) {
        super(ServiceType.SOAP,apiId,api);
        operationLevelExecutions = new HashMap<QName, PGSOAPOperation>();

    }

    /**
     * The handler bean is looked up by name on every call.
     */
    public IEndpointHandler getEndPointHandler() {
        return (IEndpointHandler)BeanConfigUtil.getInstance().getBean("pgAddressEndpointHandler");
    }

    /**
     * Builds the sorted list of endpoint URLs for the exposed transports. An empty transport list
     * gets "http" added to the service's own list, so this call changes that state. Transports
     * starting with "soap" are skipped. "jms" adds its URI when one exists. Any other transport is
     * resolved through Protocols.
     */
    public String[] getGatewayEndpoints() throws Exception {
        ArrayList<String> endpoint = new ArrayList<String>();
        if(getTransports().isEmpty()){
            getTransports().add("http");
        }
        Exception e= null;
        for (String transports: getTransports()) {
        	if(transports.startsWith("soap")) 
        		continue;
        	else if ("jms".equals(transports)){
        		String jmsEndpointURI = Utils.getJMSEndpointURI(getAxisServiceId(), getApiName());
        		if (jmsEndpointURI != null) {
        			endpoint.add(jmsEndpointURI);
                }
        	}else{
        		// Only the endpoint lookup is inside the try, so an error from getEnum itself
        		// passes straight to the caller.
        		Protocols protocol = Protocols.getEnum(transports);
                try {
                    String[] endPoints = protocol.getEndpoints(ServiceType.SOAP);
                    logger.traceString("PGService.getGatewayEndpoints protocol: "+protocol +", endPoints: "+Arrays.toString(endPoints));
                    for (String ep : endPoints) {
                        endpoint.add(determineEndpoint(ep));
                    }
                }catch(Exception protocolException){
                    // Only the most recent protocol failure is kept; earlier ones are overwritten.
                    e=protocolException;
                }
        	}            
        }
        // A failure is thrown only if no endpoint was collected. For example, a failing https
        // lookup plus a JMS URI returns just the JMS URI.
        if(endpoint.isEmpty()&&e!=null)
            throw e;
        Collections.sort(endpoint);
        logger.traceString("PGService.getGatewayEndpoints: "+endpoint);
        return CollectionUtils.getAsStringArray(endpoint);
    }

    @Override
    public PolicyScope getDefaultPolicyScope() {
        // This service type defines no default policy scope.
        return null;
    }
    
    public Map<QName, PGSOAPOperation> getOperationLevelExecutions() {
        return operationLevelExecutions;
    }


    public void setOperationLevelExecutions(Map<QName, PGSOAPOperation> operationLevelExecutions) {
        this.operationLevelExecutions = operationLevelExecutions;
    }
    
    /**
     * Returns null for OPTIONS and for any name not built into the map.
     */
    public PGSOAPOperation getOperationForQName(QName name){
        return operationLevelExecutions.get(name);
    }

    /**
     * The operation comes from the underlying Axis2 context of the synapse message and is looked
     * up by its full QName. With no resolved operation the result is null.
     */
    public IPolicySequence getInsequenceForCurrentInvoke(MessageContext ctx){
        AxisOperation operationFromCurrentInvoke = getOperationFromCurrentInvoke((Axis2MessageContext)ctx);
        if(operationFromCurrentInvoke!=null)
            return operationLevelExecutions.get(operationFromCurrentInvoke.getName()).getTargetInLineInSequence();
        return null;
    }
    public IPolicySequence getOutsequenceForCurrentInvoke(MessageContext ctx){
        AxisOperation operationFromCurrentInvoke = getOperationFromCurrentInvoke((Axis2MessageContext)ctx);
        if(operationFromCurrentInvoke!=null)
            return operationLevelExecutions.get(operationFromCurrentInvoke.getName()).getTargetInLineOutSequence();
        return null;
    }
    /**
     * Unlike the in and out lookups, this one falls back to the service-level fault sequence when
     * no operation is resolved.
     */
    public IPolicySequence getFaultsequenceForCurrentInvoke(MessageContext ctx){
        AxisOperation operationFromCurrentInvoke = getOperationFromCurrentInvoke((Axis2MessageContext)ctx);
        if(operationFromCurrentInvoke!=null)
            return operationLevelExecutions.get(operationFromCurrentInvoke.getName()).getTargetInLineFaultSequence();
        return getTargetInLineFaultSequence();
    }

    private AxisOperation getOperationFromCurrentInvoke(Axis2MessageContext messageContext) {
        return messageContext.getAxis2MessageContext().getAxisOperation();
    }

    /**
     * The operation must be resolved here. The scope name is the QName string form, for example
     * "{urn:q}GetQuote".
     */
    public RuntimeScope getScopeForCurrentInvoke(MessageContext ctx) {
        AxisOperation axisOperation = getOperationFromCurrentInvoke((Axis2MessageContext)ctx);
        return new RuntimeScope(getApiId(), axisOperation.getName().toString(),null);
    }
    
    /**
     * Requires a built service, since it reads the Axis service's policy subject.
     */
    @Override
    public PolicySubject getPolicySubject() {        
        return this.axisService.getPolicySubject();
    }

    @Override
    public PolicyInclude getPolicyInclude() {        
        return this.axisService.getPolicyInclude();
    }

    @Override
    public void handleDeployment() {
        // Deployment is handed to the rampart handler bean, which receives this wrapper.
        RampartDeploymentHandler deploymentHandler =
                                                     (RampartDeploymentHandler) BeanConfigUtil.getInstance().getBean("rampartDeploymentHandler");
        deploymentHandler.handleDeploy(this);
    }
    
    /**
     * Add the policy as an <code>ExternalPolicySubject</code>.
     * 
     * @param policy
     *            policy as a <code>org.apache.neethi.Policy</code>.
     * @throws AxisFault
     */
    @Override
    public void applyPolicy(Policy policy) throws AxisFault{
        // Delegates to the built Axis service, so buildAxisService must have run.
        this.axisService.applyPolicy(policy);
    }
    
    /**
     * Add the policy for this service
     * @throws AxisFault
     */
    @Override
    public void applyPolicy() throws AxisFault{
        // Same delegation as above, with no explicit policy argument.
        this.axisService.applyPolicy();
    }
    
    @Override
    public String getResourceID() {
        // This service reports no resource id.
        return null;
    }

    /**
     * Null until buildAxisService has created the OPTIONS operation.
     */
    public PGSOAPOperation getOptionsOperation() {
        return options;
    }

    /**
     * Lets the WSDL 2.0 builder fill an existing service from a stream. The superclass is given a
     * null source and the target service, then its inherited in field is set to the stream that
     * populateService reads.
     */
    static class WSDL20ToAxisServiceBuilderWrapper extends WSDL20ToAxisServiceBuilder {
        public WSDL20ToAxisServiceBuilderWrapper(InputStream inputStream, AxisService service) {           
            super(null, service);            
            super.in = inputStream;            
        }        
    }
}
