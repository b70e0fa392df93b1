/*
 * Turns a gateway API into a runtime SOAP service registered in Axis2 and prepares it for
 * REST-style calls. createService gives the API an id if it has none, rejects a clash with an
 * existing Axis service unless hot deployment is on, and, for a SOAPAPI definition, builds the
 * service from the API's rewritten WSDL through convertToService. It then builds the Axis service
 * and, in rePopulateHTTPLocationTable, attaches a reverse-sorted HTTP location table, a path trie
 * and per-operation WSDL namespace data and parameter mappers. Other methods rebuild endpoints
 * from a regenerated WSDL, remove a deployed Axis service, and read a JMS provider alias from the
 * API's transport policy.
 */
package com.zallador.apigateway.runtime.provider.service.soap;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.maping.MappedPathParameter;
import com.zallador.apigateway.api.model.rest.maping.MappedQueryParameter;
import com.zallador.apigateway.api.model.soap.RestEnabledPath;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicy;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceFactory;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.dispatch.PGOperationTrie;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.rest2soap.OperationWSDLData;
import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;
import com.zallador.pg.rest2soap.mapper.AbstractMapper;
import com.zallador.pg.rest2soap.mapper.PathParamMapper;
import com.zallador.pg.rest2soap.mapper.QueryParamMapper;
import com.zallador.pg.rest2soap.schema.PGSchemaUnWrapper;
import com.zallador.pg.rest2soap.schema.PGSchemaUnwrapperResult;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.RuntimeWSDLUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimePolicyUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.util.OMSerializerUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.synapse.config.xml.ResourceMapFactory;

/**
 * Class serves as service factory and generates PgService's.
 *
 */
public class PGServiceFactory extends AbstractServiceFactory {

	/**
	 * Shared by every method here; the dotted codes passed to it, such as 0001.0151 or 0001.0034,
	 * select the logged message and the kind of exception raised.
	 */
	private static LogUtils log = new LogUtils(PGServiceFactory.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	public static final String DEFINITION_ELEMENT = "definition";

	/**
	 * Stage key that getJMSProviderAlias passes down so that only the policy enforcement for the
	 * transport stage is searched.
	 */
	private static final String TRANSPORT = "transport";

	/** The 'id' attribute QName */
	public static final QName Q_ID_ATTR = new QName("id");

	
   /**
    * Read from the root of the rewritten WSDL element by extractTraceAttribute.
    */
   public static final QName Q_TRACE_ATTRIBUTE = new QName ("", "trace");
	
	/** Attribute carrying the WSDL URI */
	public static final QName Q_URI_ATTRIBUTE = new QName("", "uri");
	/** Name of the virtual service type */
	public static final String SERVICE_VIRTUAL = "virtual";

	/** Name of the pure ESB service type */
	public static final String SERVICE_ESB = "esb";

	/** The 'wsdl' element name */
	public static final String WSDL_ELEMENT = "wsdl";

	/** The 'resources' element name - used for resource declaration */
	public static final String RESOURCES_ELEMENT = "resources";

    /** The 'xslt' element name - used for xslt from a proxy service */
    public static final String XSLT_ELEMENT = "xslt";

	/** The 'policy' element name */
	public static final String POLICY_ELEMENT = "policy";

	/** Name attribute */
	public static final QName Q_NAME_ATTRIBUTE = new QName("", "name");

	/** Type attribute */
	public static final QName Q_TYPE_ATTRIBUTE = new QName("", "type");

	/** Service key attribute */
	public static final QName Q_SERVICE_KEY_ATTRIBUTE = new QName("", "apiId");

	/** Service Statistics Enabled attribute */
	public static final QName Q_STATISTICS_ATTRIBUTE = new QName("", "statistics");

	/** Service Transports attribute */
	public static final QName Q_TRANSPORTS_ATTRIBUTE = new QName("", "transports");

	/** Url attribute */
	 public static final QName Q_URL_ATTRIBUTE = new QName("", "url");

	/**
	 * Attribute of the value or key elements which defines a source key to be
	 * associated with an API
	 */
	public static final QName Q_KEY_ATTRIBUTE = new QName("", "vs_key");

	/** Attribute of the service element which defines the user version of service */
	public static final QName Q_USER_VERSION_ATTRIBUTE = new QName("", "user_version");

	/** Attribute of the service element which defines the system version of service */
	public static final QName Q_SYSTEM_VERSION_ATTRIBUTE = new QName("", "system_version");

	/** Qname representing the tag 'description' */
	public static final QName Q_DESCRIPTION_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "description");

	/** Qname representing the tag 'resources' */
	public static final QName Q_RESOURCES_ELEMENT = new QName("http://ws.apache.org/ns/synapse", RESOURCES_ELEMENT);

	/** Qname representing the tag 'policy' */
	public static final QName Q_POLICY_ELEMENT = new QName("http://ws.apache.org/ns/synapse", POLICY_ELEMENT);

	/** Qname representing the tag 'wsdl' */
	public static final QName Q_WSDL_ELEMENT = new QName("http://ws.apache.org/ns/synapse", WSDL_ELEMENT);

	/** Qname representing the tag 'xslt' */
	public static final QName Q_XSLT_ELEMENT = new QName("http://ws.apache.org/ns/synapse", XSLT_ELEMENT);

	/** Qname representing the tag 'variables' */
	public static final QName Q_VARIABLES_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "variables");

	/** Qname representing the tag 'variable' */
	public static final QName Q_VARIABLE_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "variable");

	/** Qname representing the tag 'definition' */
	public static final QName Q_DEFINITION_ELEMENT = new QName("http://ws.apache.org/ns/synapse",
			DEFINITION_ELEMENT);
	
	

	/** Qname representing the tag 'sequence' */
	public static final QName Q_SEQUENCE = new QName("http://ws.apache.org/ns/synapse", "sequence");

	/** Qname representing the tag 'inSequence' */
	public static final QName Q_INSEQUENCE_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "inSequence");

	/** Qname representing the tag 'outSequence' */
	public static final QName Q_OUTSEQUENCE_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "outSequence");

	/** Qname representing the tag 'faultSequence' */
	public static final QName Q_FAULTSEQUENCE_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "faultSequence");

	/** Qname representing the tag 'makefault' which is used in a sequence */
	public static final QName Q_MAKEFAULT_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "makefault");

	/** Qname representing the tag 'code' which is used in a makefault mediator */
	public static final QName Q_FAULTCODE_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "code");

	/** Qname representing the tag 'reason' which is used in a makefault mediator */
	public static final QName Q_FAULTREASON_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "reason");

	/** Qname representing the tag 'endpoint' */
	public static final QName Q_ENDPOINT_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "endpoint");

	/** Qname representing the tag 'consumers' */
	public static final QName Q_CONSUMERS_EL = new QName("http://ws.apache.org/ns/synapse", "consumers");

	/** Qname representing the tag 'send' */
	public static final QName Q_SEND_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "send");

	/** Qname representing the tag 'parameter' */
	public static final QName Q_PARAMETER_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "parameter");

	/** Qname representing the tag 'service' */
	public static final QName SERVICE_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "service");

	/** Qname representing the WSDL 1.1 tag 'definitions' */
	private static final QName Q_DEFINITIONS = new QName("http://schemas.xmlsoap.org/wsdl/", "definitions");

	/** Qname representing the WSDL 2.0 tag 'description' */
	private static final QName Q_DESCRIPTION = new QName("http://www.w3.org/ns/wsdl", "description");

	@Override
	public Service createService(Serializable api) throws Exception {
		// Only a GatewayAPI argument is handled; for any other argument this stays null and is
		// returned as is.
		PGService returnService = null;
		if(api instanceof GatewayAPI){
			GatewayAPI soapAPI = (GatewayAPI) api;
			// A generated id is stored on the API itself, so the PGService, the Axis lookup below
			// and later calls all see the same id.
			if(soapAPI.getId() == null){
				String soapAPIId = PGUuidStringGenerator.generate();
				soapAPI.setId(soapAPIId);
			}
			API apiDefintion = getApi(soapAPI);
			returnService = new PGService(soapAPI.getId(), soapAPI);
			
			AxisConfiguration axisCfg = getAxisConfiguration(soapAPI.getApiName());
			// The id is tried first and the API name second, so axisName ends up holding whichever
			// key was tried last, and that key goes into the clash message.
			String axisName = soapAPI.getId();
			if(axisCfg != null){
				AxisService axisService = axisCfg.getServiceForActivation(axisName);
				if (axisService == null) {
					axisName = soapAPI.getApiName();
					axisService = axisCfg.getServiceForActivation(axisName);
				}
				// A service already registered under the id or the name is reported with code
				// 0001.0151 unless the inherited hotDeployment flag is set.
				if (!hotDeployment && axisService != null) {
					log.logAndThrowException("0001.0151", new Object[] { axisName }, "info", "badRequest");
				}
				
				// Only a SOAPAPI definition replaces the plain PGService built above with one
				// built from the WSDL; for other definitions the plain service is what gets built
				// into Axis.
				if(apiDefintion instanceof SOAPAPI){
					try {
						 returnService = (PGService) convertToService(soapAPI);
					} catch (Exception e) {
						throw e;
					}	
				}
				
				if (returnService != null) {
					PGService pgService = returnService;
					// The versioned name is worked out before the build so that the AxisFault
					// message can name the service.
					String nameToLog = VersioningUtils.getServiceNameWithVersion(returnService);
					try {
						// The Axis service has to exist before rePopulateHTTPLocationTable runs,
						// because that method attaches its tables as parameters of this service.
						AxisService service = pgService.buildAxisService(PolicyGateway.getPGConfiguration(), axisCfg, pgService, hotDeployment);
						rePopulateHTTPLocationTable(pgService, service);
					} catch (AxisFault e) {
						log.logAndThrowException("0001.0034", new Object[]{ nameToLog, e.getMessage() }, "error",
								"exception");
					}
					
				}
			}
		}
		
		return returnService;
	}

	@Override
	public void postCreateService(String axisServiceId) {
		try {
			undeployAxisService(axisServiceId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Trie is used to get RESTEnabledOperation Name. This Operation Name should
	 * be mapped to the operation in HTTPLocationTable.
	 * 
	 * @param pgService
	 * @param returnSvc
	 * @throws AxisFault
	 * @throws Exception
	 * 
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private void rePopulateHTTPLocationTable(PGService pgService, AxisService returnSvc) throws AxisFault, Exception {
		// Keys combine an HTTP method key with an invoke path, for example "GET" and
		// "/orders/{id}" give "GET/orders/{id}". Each value is a list because several operations
		// can share one key.
		Map httpLocTable = createHttpLocationTable();
		PGOperationTrie trieBuilder = new PGOperationTrie();
		Map<QName, PGSOAPOperation> operations = pgService.getOperationLevelExecutions();
		PGSOAPOperation optionsOp = pgService.getOptionsOperation();
		
		// The optional OPTIONS operation is registered under the fixed key "options/", ahead of
		// all other entries.
		if (optionsOp != null) {
			List<AxisOperation> axisOperationList = new ArrayList<AxisOperation>();
			axisOperationList.add(optionsOp.getAxisOperation());
			httpLocTable.put("options/", axisOperationList);
		}

		for (PGSOAPOperation soapOperation : operations.values()) {
			SOAPOperation operation = soapOperation.getOperation();
			// Operations that are not REST-enabled get no table entry and no extra parameters. The
			// trie receives every REST invoke path, even when that path has no operation map.
			if (operation.getIsRESTInvokeEnabled()) {
				RestEnabledPath restEnabledPath = operation.getRestEnabledPath();
				String locationPath = restEnabledPath.getInvokePath();
				trieBuilder.addToTrie(locationPath);
				Map<String, Operation> operationsMap = restEnabledPath.fetchOperationMap();
				if (operationsMap != null) {
					// Only the first key of the operation map is used, so a path that is mapped to
					// several methods is registered under one method only.
					String op = operationsMap.keySet().iterator().next();
					String httpLocationTableEntry = op + locationPath;
					AxisOperation axisOperation = soapOperation.getAxisOperation();
					Object entry = httpLocTable.get(httpLocationTableEntry);
					// The first operation for a key creates its list; a later operation with the
					// same method and path is appended to that list.
					if (entry == null) {
						List<AxisOperation> axisOperationList = new ArrayList<AxisOperation>();
						axisOperationList.add(axisOperation);
						httpLocTable.put(httpLocationTableEntry, axisOperationList);
					} else {
						List<AxisOperation> operationList = (List<AxisOperation>) entry;
						operationList.add(axisOperation);
					}
					// The same WSDL data object is stored as an Axis parameter here and on the
					// PGSOAPOperation at the end of the loop.
					OperationWSDLData operationDataFromWSDL = getOperationDataFromWSDL(axisOperation);
					axisOperation.addParameter("pg:wsdlData", operationDataFromWSDL);
					axisOperation.addParameter("soapOperation", soapOperation.getOperation());
					// The raw parameter lists are attached unchanged. Mappers are built only for
					// the mapped entries that carry an XPath.
					List pathParameters = restEnabledPath.getParametersList("path");
					List queryparameters = restEnabledPath.getParametersList("query");
					axisOperation.addParameter("pg.operation.path.parameters", pathParameters);
					axisOperation.addParameter("pg.operation.query.parameters", queryparameters);
					
					List <AbstractMapper> allMappers = new ArrayList<AbstractMapper>();
					
					// The lists are untyped, so each entry is type-checked. Entries that are not
					// MappedPathParameter, or that have a null XPath, get no mapper.
					for (Object parameter : pathParameters) {
						if (parameter instanceof MappedPathParameter) {
							MappedPathParameter mappedPath = (MappedPathParameter) parameter;
							if (mappedPath.getXpath() != null) {
								PathParamMapper mapper = new PathParamMapper(mappedPath);
								allMappers.add(mapper);
							}
						}
					}
					
					// Works like the path loop but builds QueryParamMapper instances. Path mappers
					// therefore always come before query mappers in the combined list.
					for (Object parameter : queryparameters) {
						if (parameter instanceof MappedQueryParameter) {
							MappedQueryParameter mappedPath = (MappedQueryParameter) parameter;
							if (mappedPath.getXpath() != null) {
								QueryParamMapper mapper = new QueryParamMapper(mappedPath);
								allMappers.add(mapper);
							}
						}
					}
					axisOperation.addParameter("pg.soaptorest.mappers", allMappers);
					soapOperation.setWsdlData(operationDataFromWSDL);
				}
			}
		}
		// The table, the trie root and the SOAP markers are set on the Axis service only after
		// every operation has been processed.
		returnSvc.addParameter("HTTPLocationTable", httpLocTable);
		returnSvc.addParameter("pg:restTrieRootNode", trieBuilder.getRootNode());
		returnSvc.addParameter("operationMode", "caching");
		// In case of SoapToRest - always wrap the JSON payload . In case of
		// RestToSoap this has no effect. Just set it.
		returnSvc.addParameter("wrapJsonPayload", "true");
		returnSvc.addParameter("pg.soapservice", "soap");
	}

	/**
	 * Builds the request-side WSDL data for the REST view of an operation. Any exception is
	 * rethrown as an unchecked exception, so no partly filled result is returned.
	 */
	private OperationWSDLData getOperationDataFromWSDL(AxisOperation operation) {
		OperationWSDLData soapOperation = new OperationWSDLData();
		try {

			HashMap<String, XMLNamespaces> xmlToJSNNamespaceMap = new HashMap<String, XMLNamespaces>();
			String soapAction = operation.getSoapAction();
			if (soapAction != null) {
				soapOperation.setSoapAction(soapAction);
			}
			// The schema of the input message is walked with the suffix "_input". When the walk
			// yields no operation QName, the Axis operation's own name is used instead.
			AxisMessage message = operation.getMessage(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
			PGSchemaUnwrapperResult info = PGSchemaUnWrapper.walkSchema(message, "_input");
			QName operationQName = info.getOperationQName();
			if (operationQName == null) {
				operationQName = operation.getName();
			}
			Map<String, String> namespacesPrefixMap = new HashMap<String, String>();
			String rootElementPrefix = operationQName.getPrefix();
			// A single generated prefix is taken once and used both for the root and for every new
			// part namespace that has an empty prefix.
			String nextNSPrefix = OMSerializerUtil.getNextNSPrefix();
			if(rootElementPrefix != null && rootElementPrefix.isEmpty()){
				rootElementPrefix = nextNSPrefix;
			}
			QName qnameToSet = new QName(operationQName.getNamespaceURI(), operationQName.getLocalPart(), rootElementPrefix);
			// Records namespace to prefix, so a later part in an already seen namespace reuses the
			// first prefix given to it. For example, a part in the root's namespace takes the root
			// prefix.
			namespacesPrefixMap.put(operationQName.getNamespaceURI(), rootElementPrefix);
			soapOperation.setQualifiedOperationName(qnameToSet);
			XMLNamespaces root = new XMLNamespaces(rootElementPrefix, operationQName.getNamespaceURI());
			// Request parts are keyed by local name, so a later part with the same local name
			// overwrites an earlier entry.
			xmlToJSNNamespaceMap.put(operationQName.getLocalPart(), root);
			List<QName> partsList = info.getPartsList();
			if (partsList != null) {
				Iterator<QName> iterator = partsList.iterator();
				while (iterator.hasNext()) {
					QName next = iterator.next();
					String localPart = next.getLocalPart();
					String namespaceURI = next.getNamespaceURI();
					if (namespacesPrefixMap.containsKey(namespaceURI)) {
						XMLNamespaces ns = new XMLNamespaces(namespacesPrefixMap.get(namespaceURI), namespaceURI);
						xmlToJSNNamespaceMap.put(localPart, ns);
					} else if (!namespaceURI.isEmpty()) {
						String prefix = next.getPrefix();
						if(prefix != null && prefix.isEmpty()){
							prefix = nextNSPrefix;
						}
						XMLNamespaces ns = new XMLNamespaces(prefix, namespaceURI);
						xmlToJSNNamespaceMap.put(localPart, ns);
						namespacesPrefixMap.put(namespaceURI, prefix);
					}
				}
			}
			soapOperation.setRequestParts(xmlToJSNNamespaceMap);
			soapOperation.setAllBinaryElements(info.getAllBinaryElements());
		} catch (Exception e) {
			throw new RuntimeException("Unable to build WSDL data for operation " + operation.getName(), e);
		}
		return soapOperation;
	}

	/**
	 * Reverse natural ordering puts a longer key ahead of any shorter key that is its prefix. For
	 * example, "POST/a/b" sorts before "POST/a", so the more specific path is met first.
	 */
	private Map createHttpLocationTable() {
		return new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				// reverse sort order so we will get the longest string first.
				return -1 * ((Comparable) o1).compareTo(o2);
			}
		});

	}

	/**
	 * The name is used only in the 0001.0033 message that is raised when PolicyGateway has no Axis
	 * configuration.
	 */
	private AxisConfiguration getAxisConfiguration(String nameToLog) throws Exception{

		AxisConfiguration axisCfg = PolicyGateway.getAxisConfiguration();
		if (axisCfg == null) {
			log.logAndThrowException("0001.0033", new Object[] { nameToLog }, "error", "exception");
		}
		
		return axisCfg;		
	}



	/**
	 * Does nothing when no service with that name is registered. An active service is deactivated
	 * before it is removed from the configuration.
	 */
	public void undeployAxisService(String serviceName) throws AxisFault, Exception {

		AxisConfiguration axisCfg = getAxisConfiguration(serviceName);
		if (axisCfg != null) {
			AxisService axisService = axisCfg.getServiceForActivation(serviceName);
			if (axisService != null) {
				if (axisService.isActive()) {
					axisService.setActive(false);
				}
				axisCfg.removeService(serviceName);
				log.getLogger().debug("0001.0041", new Object[] { serviceName });
			}
		}
	}
	
	
	/**
	 * Regenerates the WSDL from the current API and rebuilds the existing Axis service from it.
	 * The definition is cast to SOAPAPI, so the method requires a SOAP API.
	 */
	public void updateTransportDetails(GatewayAPI api, PGService service) throws Exception {
		OMElement xml = RuntimeWSDLUtils.modifyWsdl(api, new String[0]);
		service.setWsdl(xml);
		AxisService axisService = service.getAxisService();
		// This is because axis service will build the end points from the wsdl.
		axisService.getEndpoints().clear();
		// The base WSDL URI is set before updateAxisService, so the update reads the current URI.
		service.setWsdlURI(((SOAPAPI) api.getApiDefinition()).getBaseWsdlUri());
		axisService = service.updateAxisService(PolicyGateway.getPGConfiguration(), axisService);
		// The Axis service is renamed to the service's Axis id before being stored back on the
		// PGService. Its endpoints are then converted to the gateway's own endpoint type.
		axisService.setName(service.getAxisServiceId());
		service.setAxisService(axisService);
		service.convertAxisTOPGAxisEndpoint();
	}
	
	
	/**
	 * Rewrites the API's WSDL and builds the service from it. Any failure is printed and then
	 * reported under code 0001.0030.
	 */
	private Service convertToService(GatewayAPI api) throws Exception {
		
		Service returnSvc = null;
		OMElement xml = RuntimeWSDLUtils.modifyWsdl(api, new String[0]);
		try {
			returnSvc = createService(api, xml);
		} catch (Exception e) {
			e.printStackTrace();
			log.logAndThrowException("0001.0030", new Object[]{ "createService" },
					"error", "exception");
		}

		return returnSvc;
	}


	/**
	 * Order matters here: the rewritten element is set as the WSDL first, then the baseWsdlUri if
	 * one is present, and handleWsdlVariations may then replace either one.
	 */
	private Service createService(GatewayAPI api, OMElement elem) throws Exception {
		PGService service = null;
		String displayName = null;
		try {
			displayName = api.getApiName();
			String apiId = api.getId();
			service = new PGService(ServiceType.SOAP, apiId, api);
			service.setSystemVersion(api.getSystemVersion());
			ArrayList<String> transports = getTransports(api, log.getLogger());
			service.setExposedTransports(transports);
			// The JMS alias parameter is added only when the exposed transports include "jms". It
			// may be null when no matching policy action or parameter is found.
			if (transports.contains("jms")) {
				service.addParameter("transport.jms.entry.isalias", getJMSProviderAlias(api, log.getLogger()));
			}
			PGService pgService = service;
			extractTraceAttribute(pgService, elem);
			PGService proxy = service;
			proxy.setWsdl(elem);
			// The WSDL URI is passed only if the client sent a baseWsdlUri.
			API apiDefintion = api.getApiDefinition();
			if(((SOAPAPI)apiDefintion).getBaseWsdlUri() != null && !((SOAPAPI)apiDefintion).getBaseWsdlUri().isEmpty()) { 
					service.setWsdlURI(((SOAPAPI)apiDefintion).getBaseWsdlUri());
			}
			handleWsdlVariations(service, elem);
			service.setResourceMap(ResourceMapFactory.createResourceMap(elem));
		} catch (Exception e) {
			e.printStackTrace();
			// The log names the API id when the service exists, otherwise the display name, and
			// "unknown" when even that is null.
			String serviceName = service == null ? (displayName == null ? "unknown" : displayName) : service
					.getApiId();
			log.logAndThrowException("0001.0039", new Object[] { e.getMessage(), serviceName }, "error", "exception");
		}
		return service;
	}


	/**
	 * Only the exact values "enable" and "disable" change the trace state; a missing attribute or
	 * any other value leaves it as it is.
	 */
	private void extractTraceAttribute(PGService service, OMElement elem) {
		
		// check for trace: 1 turns tracing on, 0 turns it off
		OMAttribute trace = elem.getAttribute (Q_TRACE_ATTRIBUTE);
		if (trace != null) {
			String traceValue = trace.getAttributeValue();
			if (traceValue != null) {
				if ("enable".equals(traceValue)) {	
					service.setTraceState (1);
				} else if ("disable".equals(traceValue)) {
					service.setTraceState (0);
				} 
			}
			
		}
		
	}


	/**
	 * A uri attribute wins and sets the WSDL URI, overriding any baseWsdlUri set earlier. Without
	 * it, a WSDL 1.1 definitions child is preferred over a WSDL 2.0 description child. If neither
	 * is present the WSDL is left unchanged.
	 */
	private void handleWsdlVariations(PGService service, OMElement wsdl) {
		OMAttribute wsdlURI = wsdl.getAttribute(Q_URI_ATTRIBUTE);
		if (wsdlURI != null) {
			service.setWsdlURI(wsdlURI.getAttributeValue());
		} else {
			OMElement wsdl11 = wsdl.getFirstChildWithName(Q_DEFINITIONS);
			if (wsdl11 != null) {
				service.setWsdl(wsdl11);
			} else {
				OMElement wsdl20 = wsdl.getFirstChildWithName(Q_DESCRIPTION);
				if (wsdl20 != null) {
					service.setWsdl(wsdl20);
				}
			}
		}
	}
	
	
	/**
	 * Searches the transport stage for a "requireJMS" action and returns the first value of its
	 * jmsProviderAlias parameter. It returns null when the parameter is missing, or when no action
	 * is found, in which case 0001.0077 is logged if a logger is given.
	 */
	protected String getJMSProviderAlias(GatewayAPI api,ILogger logger){
		String DEFAULT_TRANSPORT_ACTIONS[] = {"requireJMS"};
		String jmsProviderAlias = null;		
		PolicyAction policyAction = getPolicyActionFromAPI(api, DEFAULT_TRANSPORT_ACTIONS, TRANSPORT);
		if(policyAction != null){			
			PolicyActionParameter jmsProviderAliasParam = ConvertorHelper.getPolicyParameterByID("jmsProviderAlias", policyAction.getParameters());
			if(jmsProviderAliasParam != null){
				jmsProviderAlias = jmsProviderAliasParam.getValues().get(0); 
			}
		}else{
			if(logger != null){
		    //Log missing Policy 
				logger.error("0001.0077", new Object[] {api.getId() });
			}
		}
		return jmsProviderAlias;
	}
	
		
	/**
	 * The API's policy ids are resolved through the "runtimePolicyManager" bean in the order the
	 * API lists them, and ids that resolve to no runtime policy are skipped. Within each policy
	 * the template keys are tried in array order, and the first action found is returned at once.
	 */
	private PolicyAction getPolicyActionFromAPI(GatewayAPI api, String policyActionTemplateKeys[], String stageKey){
		PolicyAction policyActionToReturn = null;
		IRuntimePolicyManager policyManger = (IRuntimePolicyManager) BeanConfigUtil.getInstance().getBean("runtimePolicyManager");
		for(String enforcement : api.getPolicies()){
			RuntimePolicy runtimePolicy = (RuntimePolicy) policyManger.getRuntimePolicy(enforcement);
			if(runtimePolicy != null){
				Policy policy = (Policy) runtimePolicy.getDefiniton();				
				PolicyEnforcements stageEnforcementFromAPI = getStageEnforcementFromAPI(policy, stageKey);
				for (String templateKey : policyActionTemplateKeys) {
					policyActionToReturn = RuntimePolicyUtils.getPolicyActionFromStage(stageEnforcementFromAPI,templateKey);
					if(policyActionToReturn != null){
						return policyActionToReturn;
					}					
				}				
				
			}
		 }
		return policyActionToReturn;
		
	}
	
	
	/**
	 * Returns the first enforcement whose stage key equals stageKey, or null when none matches. A
	 * null return is still passed on to RuntimePolicyUtils by the caller.
	 */
	private PolicyEnforcements getStageEnforcementFromAPI(Policy policy, String stageKey){
		for (PolicyEnforcements policyEnforcements : policy.getPolicyEnforcements()) {
			if(policyEnforcements.getStageKey().equals(stageKey)){
				return policyEnforcements;
			}
		}
		return null;
	}
}
