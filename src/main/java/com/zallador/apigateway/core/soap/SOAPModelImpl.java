/*
 * Parses a WSDL document, from a URI or from a buffer with optional import descriptors, into a
 * WSDL4J Definition, then either converts it into the gateway's SOAP model or rewrites it
 * according to update actions. Wsdl2SOAPModel walks services, ports, bindings and port types into
 * SOAPService, SOAPEndpoint, SOAPBinding, SOAPInterface and SOAPOperation objects, caching
 * bindings and interfaces by QName so shared WSDL parts map to shared model objects. WsdlUpdate
 * edits the Definition in place (documentation, transport bindings, operations, ports, service
 * name) and serializes it back to a string. The adaptImportReferences methods rewrite the
 * schemaLocation and location attributes in a document so imports point at gateway-relative
 * references built from an API id or service id.
 */
package com.zallador.apigateway.core.soap;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.ImportDescriptor;
import com.zallador.apigateway.api.model.soap.SOAPBinding;
import com.zallador.apigateway.api.model.soap.SOAPEndpoint;
import com.zallador.apigateway.api.model.soap.SOAPInterface;
import com.zallador.apigateway.api.model.soap.SOAPModel;
import com.zallador.apigateway.api.model.soap.SOAPService;
import com.zallador.apigateway.api.model.soap.WSDLUpdateActions;
import com.zallador.apigateway.core.utils.FileUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.EncodingUtils;
import com.zallador.pg.utils.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;

/**
 * The class SOAPModelImpl represents an
 * API-Gateway-internal model for SOAP metadata.
 */
public class SOAPModelImpl implements SOAPModel
{
    private static final LogUtils log = new LogUtils(SOAPModelImpl.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = log.getLogger();
    private static final long serialVersionUID = -1592052817902495517L;
    /**
     * Query fragments placed between an id and a reference name when import locations are
     * rewritten; getSearchPattern picks the xsd form for schemaLocation attributes and the wsdl
     * form for every other attribute.
     */
    private static final String XSD_SEARCH_PATTERN = "?xsd=";
    private static final String WSDL_SEARCH_PATTERN = "?wsdl=";
    /**
     * Passed as the last argument of WSDLBufferAndAbsoluteURLLocator whenever a WSDL is read from
     * a buffer.
     */
    public static final boolean GENERATE_ORIGINAL_ENDPOINT = true;


	/**
	 * A fresh Wsdl2SOAPModel is built per call, so its binding, interface and soapAction caches
	 * never carry over between documents.
	 */
	@Override
	public Collection<SOAPService> generate(final String wsdlURI) throws Exception
	{
		final Definition wsdl = getWsdlDefinition(wsdlURI);
		final Wsdl2SOAPModel wsdl2model = new Wsdl2SOAPModel(wsdl);

		return wsdl2model.getSOAPServices();
	}

	/**
	 * Same as the two-argument form with no import descriptors.
	 */
	@Override
	public Collection<SOAPService> generate(final StringBuilder wsdlBuffer) throws Exception {
		return generate(wsdlBuffer, null);
	}

	@Override
	public Collection<SOAPService> generate(final StringBuilder wsdlBuffer, final Collection<ImportDescriptor> importDescriptors) throws Exception
	{
		final Definition wsdl = getWsdlDefinition(wsdlBuffer, importDescriptors);
		final Wsdl2SOAPModel wsdl2model = new Wsdl2SOAPModel(wsdl);

		return wsdl2model.getSOAPServices();
	}

	@Override
	public String update(final StringBuilder wsdlBuffer, final WSDLUpdateActions updateActions) throws Exception
    {
    	return update( wsdlBuffer, updateActions, null);
    }

    /**
     * The update actions are applied to the parsed Definition in place, and the returned string is
     * the serialization of that modified Definition.
     */
    @Override
	public String update(final StringBuilder wsdlBuffer, final WSDLUpdateActions updateActions, final Collection<ImportDescriptor> importDescriptors) throws Exception
    {
    	logger.traceString("update(): WSDLUpdateActions: " + updateActions);
		logger.traceString("update(): WSDL:\n" + wsdlBuffer);
		logger.traceString("update(): importDescriptors: " + importDescriptors);

		final Definition wsdl = getWsdlDefinition(wsdlBuffer, importDescriptors);
		final WsdlUpdate wsdlUpdate = new WsdlUpdate(wsdl);
        final String updatedWsdl = wsdlUpdate.getUpdatedWsdl(updateActions);

		logger.traceString("update(): updatedWsdl:\n" + updatedWsdl);

		return updatedWsdl;
    }

	@Override
	public String adaptImportReferences(final String content, final String apiId, final String axisServiceId)
	{
		logger.traceString("adaptImportReferences: apiId: " + apiId + " serviceId: " + axisServiceId);

		final String newConent = ReferenceReplacer.replaceSchemaLocation(content, new ILocationReplacer()
		{
			@Override
			public String replace(final String attributeName, final String locationContent)
			{
				final String searchPattern = getSearchPattern(attributeName);
				// Only the text after the last slash is kept; a location without a slash is used
				// whole.
				final int offName = locationContent.lastIndexOf('/');
				String referenceName = (offName < 0) ? locationContent : locationContent.substring(offName + 1);

				// Only schema references lose their extension; wsdl references keep it, so
				// "a.wsdl" stays "a.wsdl".
				if (searchPattern.equals(XSD_SEARCH_PATTERN)) {
					final int offExt = referenceName.lastIndexOf('.');
					referenceName = (offExt < 0) ? referenceName : referenceName.substring(0, offExt);
				}

				// Already rewritten names contain the pattern (for example "types" after
				// "api1?xsd=" is split off as "api1?xsd=types"), so this check makes repeated
				// rewrites leave the value as it is.
				if (isLocationReplaceable(locationContent) && referenceName.indexOf(searchPattern) < 0) {
					// WSDL imports are addressed through the service id, schema imports through
					// the API id.
					final String id = searchPattern.equals(WSDL_SEARCH_PATTERN) ? axisServiceId : apiId;


					return id + searchPattern + referenceName;
				}

				return locationContent;
			}
		});

		return newConent;
	}

	/**
	 * Tries to map each referenced file to a key of the service's schema map; when no map can be
	 * built, or any single reference has no match, the whole content is rewritten again from the
	 * original text by the name-based overload, discarding any partial result.
	 */
	@Override
	public String adaptImportReferences(final String content, final GatewayAPI api, final Service service)
    {
		logger.traceString("adaptImportReferences: api with name: " + api.getApiName());

		final String apiId = api.getId();
		final String axisServiceId = service.getAxisServiceId();
		// A null map means the service offers no schema structures to match against.
		final Map<String, XmlSchema> xmlSchemaMap = XmlSchemaResolver.setupSchemaStructures(service);

		if (xmlSchemaMap == null) {
			return adaptImportReferences(content, apiId, axisServiceId);
		}
		final ImportReplacerWithSchemaMap importReplacer = new ImportReplacerWithSchemaMap(apiId, xmlSchemaMap);

		String newContent = ReferenceReplacer.replaceSchemaLocation(content, importReplacer);
		// isSuccess is false as soon as one location was not found in the map.
		if (! importReplacer.isSuccess()) {
			// falling back to apply old approach
			newContent = adaptImportReferences(content, apiId, axisServiceId);
		}
		logger.traceString("adaptImportReferences: result: " + newContent);

		return newContent;
	}


	/**
	 * Location replacer backed by the schema map; one instance is used for a single document,
	 * because its success flag is only ever set to false and never reset.
	 */
	class ImportReplacerWithSchemaMap implements ILocationReplacer
	{
		private String apiId;
		private Map<String, XmlSchema> xmlSchemaMap;
		private boolean success = true;

		ImportReplacerWithSchemaMap(final String apiId, final Map<String, XmlSchema> xmlSchemaMap)
		{
			this.apiId = apiId;
			this.xmlSchemaMap = xmlSchemaMap;
		}


		public boolean isSuccess()
		{
			return success;
		}

		@Override
		public String replace(final String attributeName, final String locationContent)
		{
			// The location is compared by its local name against the local names of the schemas'
			// source URIs.
			final String locationExpression = FileUtils.getLocalName(locationContent);
			final String searchPattern = getSearchPattern(attributeName);
			final String referenceName = getReferenceForSchemaImport(xmlSchemaMap, locationExpression);

			// An unmatched location is returned unchanged and marks the replacer as failed;
			// matched references are prefixed with apiId for both xsd and wsdl patterns.
			if (referenceName == null) {
				success = false;
			}
			else if (isLocationReplaceable(locationContent) && referenceName.indexOf(searchPattern) < 0) {
				return apiId + searchPattern + referenceName;
			}

			return locationContent;
		}
	}

	/**
	 * Attribute names are compared ignoring case, so "SCHEMALOCATION" also selects the xsd
	 * pattern.
	 */
	private static String getSearchPattern(final String attributeName)
	{
		return attributeName.equalsIgnoreCase("schemaLocation") ? XSD_SEARCH_PATTERN : WSDL_SEARCH_PATTERN;
	}

	private boolean isLocationReplaceable(final String locationExpression)
	{
		return ! locationExpression.startsWith("http://") && ! locationExpression.startsWith("https://");
	}

	/**
	 * Linear scan over the map; when several schemas share a local name, the first one in the
	 * map's iteration order wins, and null means no schema matched.
	 */
	private String getReferenceForSchemaImport(final Map<String, XmlSchema> xmlSchemaMap, final String schemaLocation)
	{
		for (final Map.Entry<String, XmlSchema> entry : xmlSchemaMap.entrySet()) {
			final String localName = FileUtils.getLocalName(entry.getValue().getSourceURI());

			if (schemaLocation.equals(localName)) {
				return entry.getKey();
			}
		}

		return null;
	}

	private Definition getWsdlDefinition(final String wsdlURI) throws WSDLException
	{
		final WSDLLocator locator = new WSDLUrlLocator(wsdlURI);

		return WSDLUtils.getWsdlDefinition(locator);
	}

	private Definition getWsdlDefinition(final StringBuilder wsdlBuffer, final Collection<ImportDescriptor> importDescriptors) throws WSDLException
	{
		final WSDLLocator locator = new WSDLBufferAndAbsoluteURLLocator(wsdlBuffer, importDescriptors, GENERATE_ORIGINAL_ENDPOINT);

		return WSDLUtils.getWsdlDefinition(locator);
	}


	/**
	 * Converts one Definition into model objects. The QName-keyed caches persist across all
	 * services of the document, so two ports (even in different services) using one binding share
	 * one SOAPBinding, and bindings over one port type share one SOAPInterface.
	 */
	static class Wsdl2SOAPModel
	{
		 private Definition wsdl;

		 private Map<QName, SOAPBinding> processedBindings = new HashMap<QName, SOAPBinding>();
	     private Map<QName, SOAPInterface> processedInterfaces = new HashMap<QName, SOAPInterface>();
	     /**
	      * Operation name to soapAction; keyed only by the operation's name, so equally named
	      * operations in different bindings share the first non-empty action found.
	      */
	     private Map<String, String> soapActionMap = new HashMap<String, String>();

		 Wsdl2SOAPModel(final Definition wsdl)
		 {
            this.wsdl = wsdl;
		 }


		 /**
		  * Each SOAPService is added to the result before it is filled, and services follow the
		  * iteration order of the Definition's service map.
		  */
		 public Collection<SOAPService> getSOAPServices()
		 {
			final Collection<SOAPService> soapServices = new ArrayList<SOAPService>();

			final Collection<javax.wsdl.Service> wsdlServices = wsdl.getServices().values();

			for (final javax.wsdl.Service wsdlService : wsdlServices) {
				final QName serviceQName = wsdlService.getQName();
				final SOAPService service = new SOAPService(serviceQName.getLocalPart(), serviceQName.getNamespaceURI());

				soapServices.add(service);
				processWsdl(service, wsdlService);
	        }

			return soapServices;
		}

		private void processWsdl(final SOAPService service, final javax.wsdl.Service wsdlService)
		{
			final Collection<Port> ports = wsdlService.getPorts().values();

			// Must run before the port loop, because handleOperations reads soapActionMap when an
			// interface is first created.
			determineSoapActionForOperations(ports);

			for (final Port port : ports) {
				final Binding binding = port.getBinding();

				// Ports without a binding produce no endpoint.
				if (binding != null) {
					final QName bindingQName = binding.getQName();
					SOAPBinding soapBinding = processedBindings.get(bindingQName);

		            // null if this binding has not been processed yet
		            if (soapBinding == null)
		            {
		                // create and process new binding
		            	SOAPInterface soapInterface = null;
						final PortType portType = binding.getPortType();

						if (portType != null) {
							final QName interfaceQName = portType.getQName();

							// HashMap accepts a null key, so a port type without a QName is cached
							// under null and named "".
							soapInterface = processedInterfaces.get(interfaceQName);
							if (soapInterface == null) {
								final String interfaceName = interfaceQName != null ? interfaceQName.getLocalPart() : "";

								soapInterface = new SOAPInterface(interfaceName);
								processedInterfaces.put(interfaceQName, soapInterface);
								handleOperations(soapInterface, portType);
							}
						}

						final String bindingName = bindingQName != null ? bindingQName.getLocalPart() : "";

						// soapInterface stays null when the binding has no port type.
						soapBinding = new SOAPBinding(bindingName, getBindingType(binding), soapInterface);
						soapBinding.setSpecifier(getBindingSpecifier(binding));
						processedBindings.put(bindingQName, soapBinding);
		            }

					// An endpoint is created for every port with a binding, also when its binding
					// came from the cache.
					final SOAPEndpoint endpoint = new SOAPEndpoint(port.getName(), getAccessURI(port), soapBinding);

					service.addEndpoint(endpoint);
				}
			}
		}

		private void determineSoapActionForOperations(final Collection<Port> ports)
		{
			for (final Port port : ports) {
				final Binding binding = port.getBinding();
				if (binding != null) {
					final List<BindingOperation> bindingOperations = binding.getBindingOperations();
					for (final BindingOperation bindingOperation : bindingOperations) {
						final String name = bindingOperation.getName();
						setSoapAction(name, bindingOperation.getExtensibilityElements());
					}
				}
			}
		}

		/**
		 * Records the first non-empty soapAction for a name and then stops; null or empty actions
		 * are skipped so a later binding can still supply one, and a name already mapped is never
		 * overwritten.
		 */
		private void setSoapAction(final String name, final List operationElements)
		{
			if (soapActionMap.get(name) == null) {
				final Iterator iter = operationElements.iterator();
				while (iter.hasNext()) {
					final Object e = iter.next();

		            if (e instanceof SOAPOperation) {
						final SOAPOperation soapOper = (SOAPOperation) e;
						final String soapAction = soapOper.getSoapActionURI();

						if (soapAction != null && ! soapAction.isEmpty()) {
							soapActionMap.put(name, soapAction);

							return;
						}
		            }
				}
			}
		}

		/**
		 * For each port type operation, a separate blank SOAPBinding carries the input, output and
		 * fault message names, which are QName strings of the form "{namespace}local" or "" when
		 * absent.
		 */
		private void handleOperations(final SOAPInterface soapInterface, final PortType portType)
		{
			final List<Operation> operations = portType.getOperations();
			for (final Operation operation : operations) {
				final String name = operation.getName();
				final boolean isDefined = ! operation.isUndefined();
				final Input operationInput = operation.getInput();
				final String inputMessage = operationInput != null ?  getMessageName(operationInput.getMessage()) : "";
				final Output operationOutput = operation.getOutput();
				final String outputMessage = operationOutput != null ? getMessageName(operationOutput.getMessage()) : "";
				final List<String> faultMessages = getFaultMessages(operation);
				final com.zallador.apigateway.api.model.soap.SOAPOperation soapOper = soapInterface.createOrGetSOAPOperation(name);
				final SOAPBinding eachBinding = new SOAPBinding();

				soapOper.setDefined(isDefined);

				// The fault list is copied into an array because setFaultMessages takes a String
				// array.
				final String[] faultArray = new String[faultMessages.size()];
				for (int i = 0; i < faultArray.length; i++) {
					faultArray[i] = faultMessages.get(i);
				}
				eachBinding.setFaultMessages(faultArray);
				eachBinding.setInputMessage(inputMessage);
				eachBinding.setOutputMessage(outputMessage);
				// Null when no binding of this service declared a non-empty soapAction for the
				// name.
				soapOper.setSoapAction(soapActionMap.get(name));
				soapOper.addSoapBinding(eachBinding);
				soapInterface.addOperation(soapOper);
			}
		}

		/**
		 * Faults whose message or message QName is missing give an empty name and are left out;
		 * order follows the faults map.
		 */
		private List<String> getFaultMessages(final Operation operation)
		{
			final List<String> faultMessages = new ArrayList<String>();
			final Map faultsMap = operation.getFaults();

			if (faultsMap != null) {
				final Collection<Fault> faults = faultsMap.values();

				for (final Fault fault : faults) {
					final String faultMessageName = getMessageName(fault.getMessage());

					if (! faultMessageName.isEmpty()) {
						faultMessages.add(faultMessageName);
					}
				}
			}

			return faultMessages;
		}

		private String getMessageName(final Message message)
		{
			String msgName = "";

			if(message != null) {
				final QName qn = message.getQName();
				if (qn != null) {
					msgName = qn.toString();
				}
			}

			return msgName;
		}

		/**
		 * The last matching extensibility element decides, with "soap" when none matches; for
		 * example elements for SOAP 1.2 then HTTP give "http".
		 */
		private String getBindingType(final Binding binding)
		{
			String type = "soap"; // SOAP 1.1 as default

			final List bindingElements = binding.getExtensibilityElements();
			final Iterator iter = bindingElements.iterator();
			while (iter.hasNext()) {
				final Object e = iter.next();
				if (e instanceof javax.wsdl.extensions.soap.SOAPBinding) {
					type = "soap";
				}
				if (e instanceof SOAP12Binding) {
					type = "soap12";
				}
				if (e instanceof HTTPBinding) {
					type = "http";
				}
			}

			return type;
		}

		/**
		 * Style for SOAP 1.1 and 1.2 bindings, HTTP verb for HTTP bindings; the last matching
		 * element wins and "" is returned when none matches.
		 */
		private String getBindingSpecifier(final Binding binding)
		{
			String specifier = "";

			final List bindingElements = binding.getExtensibilityElements();
			final Iterator iter = bindingElements.iterator();
			while (iter.hasNext()) {
				final Object e = iter.next();
				if (e instanceof javax.wsdl.extensions.soap.SOAPBinding) {
					final javax.wsdl.extensions.soap.SOAPBinding soapBind = (javax.wsdl.extensions.soap.SOAPBinding) e;
					specifier = soapBind.getStyle();
				}
				if (e instanceof SOAP12Binding) {
					final SOAP12Binding soap12Bind = (SOAP12Binding) e;
					specifier = soap12Bind.getStyle();
				}
				if (e instanceof HTTPBinding) {
					final HTTPBinding httpBind = (HTTPBinding) e;
					specifier = httpBind.getVerb();
				}
			}

			return specifier;
		}

		/**
		 * The first SOAP 1.1, SOAP 1.2 or HTTP address element supplies the URI; "" when the port
		 * has none.
		 */
		private String getAccessURI(final Port port)
		{
			final List elements = port.getExtensibilityElements();
			final Iterator iter = elements.iterator();
			while(iter.hasNext()) {
				final Object ele = iter.next();

		    	if (ele instanceof SOAPAddress) {
		    		return ((SOAPAddress) ele).getLocationURI();
		    	} else if (ele instanceof SOAP12Address) {
					return ((SOAP12Address) ele).getLocationURI();
				} else if (ele instanceof HTTPAddress) {
		    		return ((HTTPAddress) ele).getLocationURI();
	    		}
	    	}

			return "";
		}
	}


	/**
	 * Applies update actions to one Definition in place; the single-port flag is set while
	 * processing and read by WsdlPortCreator, so an instance serves one update.
	 */
	class WsdlUpdate
	{
		private Definition wsdl;
		boolean generateSinglePort = false;


		WsdlUpdate(final Definition wsdl)
		{
			this.wsdl = wsdl;
		}

		public String getUpdatedWsdl(final WSDLUpdateActions updateActions) throws Exception
		{
			processWsdl(updateActions);

			return WSDLUtils.getWSDL(wsdl);
		}

		public boolean isGenerateSinglePort()
		{
			return generateSinglePort;
		}


		private void processWsdl(final WSDLUpdateActions updateActions)
		{
			// Only the presence of the action key matters, not its value.
			generateSinglePort = updateActions.get(WSDLUpdateActions.Actions.SINGLE_PORT) != null;

			boolean isRemovePorts = updateActions.get(WSDLUpdateActions.Actions.REMOVE_PORTS) != null;

			final String[] removeOperations = WSDLUpdateActions.getRemoveOperations(updateActions);
			final String[]  removeTransportBindings = WSDLUpdateActions.getRemoveBindings(updateActions);
			final String[]  updateEndpoints = WSDLUpdateActions.getUpdateEndpoints(updateActions);
			final String newWsdlName = WSDLUpdateActions.getUpdatedWsdlName(updateActions);

			logger.traceString("processWsdl: updateEndpoints: [" + Arrays.asList(updateEndpoints) + "], removeTransportBindings: [" + Arrays.asList(removeTransportBindings) + "] newWsdlName: [" + newWsdlName + "]");

			// Documentation is applied before ports and bindings are touched.
			applyDefinitions(updateActions);

			// A set, so a binding used by several removed ports is queued once; bindings are
			// removed only after all services are walked.
			final Collection<QName> removeBindingNames = new HashSet<QName>();
			final Collection<String> removePorts = new ArrayList<String>();
			final Collection<javax.wsdl.Service> wsdlServices = wsdl.getServices().values();

			for (final javax.wsdl.Service wsdlService : wsdlServices) {
				// Reused per service and emptied first, so names from one service are never
				// removed from another.
				removePorts.clear();

				final Collection<Port> ports = wsdlService.getPorts().values();
				final Collection<Port> newPorts = new ArrayList<Port>();

				// When endpoints are given, new ports are derived from the originals and every
				// original port is then removed; isRemovePorts stays true for all later services.
				if (updateEndpoints != null && updateEndpoints.length != 0) {
					createNewPorts(ports, newPorts, updateEndpoints, removeTransportBindings);
					isRemovePorts = true;
				}

				logger.traceString("processWsdl: number of new ports: " + newPorts.size());

				for (final Port port : ports) {
					logger.traceString("processWsdl: process port " + port.getName());

					final Binding binding = port.getBinding();

					// A port whose binding transport is listed is dropped with its binding; any
					// other port has the listed operations pruned from its binding and port type.
					if (toRemoveBinding(binding, removeTransportBindings)) {
						logger.traceString("processWsdl: remove binding: " + binding.getQName() + " and port: " + port.getName());

						removeBindingNames.add(binding.getQName());
						removePorts.add(port.getName());
					}
					else {
						logger.traceString("processWsdl: remove operations: " + Arrays.asList(removeOperations));

						removeOperations(binding, removeOperations);
					}

					if (isRemovePorts) {
						removePorts.add(port.getName());
					}
				}

				// Ports are removed only after the loop, so the collection being walked is not
				// changed during iteration.
				for (final String removePort : removePorts) {
					wsdlService.removePort(removePort);
				}

				// New ports are added after the removals; a new port can reuse an original name
				// (the first new "EchoHttp" for an original "EchoHttp") and must not be hit by the
				// removal by name.
				newPorts.forEach( port -> wsdlService.addPort(port));
			}

			// Done after every service so a binding shared across services is removed once.
			removeBindings(removeBindingNames);
			handleUpdatedService(newWsdlName);

			logger.traceString("processWsdl: end");
		}

		/**
		 * The description is written only when it is non-empty.
		 */
		private void applyDefinitions(final WSDLUpdateActions updateActions)
		{
			final String apiDescription = WSDLUpdateActions.getDescription(updateActions);

			if (! Strings.isEmpty(apiDescription)) {
				final WSDLElementUtil elemUtil = new WSDLElementUtil(wsdl);

				elemUtil.setWsdlDocumentElement(apiDescription);
			}
		}

		/**
		 * The new local name is URL-encoded; the namespace of the existing QName is kept.
		 */
		private void setWsdlName(final javax.wsdl.Service wsdlService, String newWsdlName)
		{
			if (newWsdlName != null) {
				newWsdlName = EncodingUtils.encodeUrl(newWsdlName);
				wsdlService.setQName(new QName(wsdlService.getQName().getNamespaceURI(),  newWsdlName));
			}
		}

		/**
		 * Keeps only the first service in the map's iteration order, renamed; all other services
		 * are dropped. The map is cleared and the service re-added because renaming changes the
		 * QName it is keyed by.
		 */
		private void handleUpdatedService(final String newWsdlName)
		{
			if (newWsdlName != null) {
				final Collection<javax.wsdl.Service> wsdlServices = wsdl.getServices().values();

				// assuming that only one service is defined
				if (! wsdlServices.isEmpty()) {
					final javax.wsdl.Service updatedService = wsdlServices.iterator().next();

					setWsdlName(updatedService, newWsdlName);

					wsdl.getServices().clear();
					wsdl.addService(updatedService);
				}
			}
		}

		/**
		 * Transports are soap11 and soap12 unless listed for removal (ignoring case), plus http
		 * always. For each non-empty endpoint and each transport, a template port is looked up and
		 * handed to the creator; a transport with no matching port yields null, which create
		 * ignores.
		 */
		private void createNewPorts(final Collection<Port> ports, final Collection<Port> newPorts, final String[] updateEndpoints, final String[] removeTransports)
		{
			final List<String> soapAddressesToBeConsidered = new ArrayList<>();

			checkSoapAddress(soapAddressesToBeConsidered, removeTransports, "soap11");
			checkSoapAddress(soapAddressesToBeConsidered, removeTransports, "soap12");
			soapAddressesToBeConsidered.add("http");

			logger.traceString("createNewPorts: soapAddressesToBeConsidered: " + soapAddressesToBeConsidered);

			// One creator serves all endpoints of this service, so its name counter makes port
			// names unique across them.
			final WsdlPortCreator portCreator = new WsdlPortCreator(true, ports);

			for (final String updateEndpoint : updateEndpoints) {
				if (! updateEndpoint.isEmpty()) {
					for (final String soapAddress : soapAddressesToBeConsidered) {
						final Port port = getSoapPort(ports, soapAddress, updateEndpoint);

						logger.traceString("createNewPorts: soapAddresses: " + soapAddress + ", port: " + port);

						portCreator.create(port, updateEndpoint);
					}
				}
			}

			newPorts.addAll(portCreator. getNewPorts());
		}

		/**
		 * Adds soapAddress only when no entry of removeTransports equals it ignoring case.
		 */
		private void checkSoapAddress(final List<String> soapAddresses, final String[] removeTransports, final String soapAddress)
		{
			for (int i = 0; i < removeTransports.length; i++) {
				if (soapAddress.equalsIgnoreCase(removeTransports[i])) {
					return;
				}
			}

			soapAddresses.add(soapAddress);
		}

		/**
		 * New extensibility elements are created empty from the element types of the source port,
		 * not copied, so their addresses are set afterwards by updateAccessURI. If WSDLFactory
		 * throws, the loop stops and only the elements created so far are added. The binding
		 * object itself is shared with the source port.
		 */
		private void copyPort(final Port port, final Port newPort, final String newPortName)
		{
			final List<ExtensibilityElement> extensibilityElements = port.getExtensibilityElements();
			final List<ExtensibilityElement> newExtensibilityElements = new ArrayList<>();

			try {
				final WSDLFactory factory = WSDLFactory.newInstance();

				for (final ExtensibilityElement elem : extensibilityElements) {
					newExtensibilityElements.add(factory.newPopulatedExtensionRegistry().createExtension(Port.class, elem.getElementType()));
				}
			} catch (final WSDLException e) {
			}

			newExtensibilityElements.forEach( elem -> newPort.addExtensibilityElement(elem));
			newPort.setBinding(port.getBinding());
			newPort.setDocumentationElement(port.getDocumentationElement());
			newPort.setName(newPortName);

			final java.util.Map<?, ?> extensionAttributes = port.getExtensionAttributes();
			for (final Map.Entry<?, ?> e : extensionAttributes.entrySet()) {
				newPort.setExtensionAttribute((QName)e.getKey(), e.getValue());
			}
		}

		private void removeBindings(final Collection<QName> removeBindingNames)
		{
			for (final QName removeBindingName : removeBindingNames) {
				wsdl.removeBinding(removeBindingName);
			}
		}

		/**
		 * Prefers a port of the transport whose address uses the same scheme as the endpoint, else
		 * any port of that transport.
		 */
		private Port getSoapPort(final Collection<Port> ports, final String soapAddress, final String forEndpoint)
		{
			final Port port = lookupSoapPort(ports, soapAddress, forEndpoint);

			if (port != null) {
				return port;
			}

			return lookupSoapPort(ports, soapAddress, null);
		}

		private Port lookupSoapPort(final Collection<Port> ports, final String soapAddress, final String forEndpoint)
		{
			for (final Port port : ports) {
				final List elements = port.getExtensibilityElements();
				final Iterator iter = elements.iterator();

				while (iter.hasNext()) {
					final Object ele = iter.next();

			    	String currLocation = null;

			    	if (ele instanceof SOAPAddress && soapAddress.equals("soap11")) {
			    		currLocation = ((SOAPAddress) ele).getLocationURI();
			    	}
			    	if (ele instanceof SOAP12Address && soapAddress.equals("soap12")) {
						currLocation = ((SOAP12Address) ele).getLocationURI();
					}
					if (ele instanceof HTTPAddress && soapAddress.equals("http")) {
			    		currLocation = ((HTTPAddress) ele).getLocationURI();
		    		}

					if (currLocation != null) {
						if (forEndpoint == null) {
							return port;
						}

						if ((forEndpoint.startsWith("http:") && currLocation.startsWith("http:")) || (forEndpoint.startsWith("https:") && currLocation.startsWith("https:"))) {
							return port;
						}
					}
			    }
			}

			return null;
		}

		/**
		 * Only the first address element found is updated; in a port built by copyPort this is the
		 * fresh element created there.
		 */
		private void updateAccessURI(final Port port, final String locationURI)
		{
			final List elements = port.getExtensibilityElements();
			final Iterator iter = elements.iterator();

			while(iter.hasNext()) {
				final Object ele = iter.next();

		    	if (ele instanceof SOAPAddress) {
		    		((SOAPAddress) ele).setLocationURI(locationURI);

		    		break;
		    	} else if (ele instanceof SOAP12Address) {
					((SOAP12Address) ele).setLocationURI(locationURI);

					break;
				} else if (ele instanceof HTTPAddress) {
		    		((HTTPAddress) ele).setLocationURI(locationURI);

		    		break;
	    		}
		    }
		}

		/**
		 * The first SOAP 1.1, SOAP 1.2 or HTTP element decides, by exact case-sensitive match of
		 * "soap11", "soap12" or "http" in the list; false when the binding has none of them.
		 */
		private boolean toRemoveBinding( final Binding binding, final String[] removeTransportBindings)
		{
			final List<String> transport = Arrays.asList(removeTransportBindings);
			final List bindingElements = binding.getExtensibilityElements();
			final Iterator iter = bindingElements.iterator();

			while (iter.hasNext()) {
				final Object e = iter.next();
				if (e instanceof javax.wsdl.extensions.soap.SOAPBinding) {
					logger.traceString("toRemoveBinding: for " + e + ": " + transport.contains("soap11"));

					return transport.contains("soap11");
				}
				if (e instanceof SOAP12Binding) {
					logger.traceString("toRemoveBinding: for " + e + ": " + transport.contains("soap12"));

					return transport.contains("soap12");
				}
				if (e instanceof HTTPBinding) {
					logger.traceString("toRemoveBinding: for " + e + ": " + transport.contains("http"));

					return transport.contains("http");
				}
			}

			return false;
		}

		/**
		 * Each name is also removed from the binding's port type, which every other binding using
		 * that port type shares.
		 */
		private void removeOperations(final Binding binding, final String[] removeOperations)
		{
			if (binding != null) {
				for (final String operation : removeOperations) {
					binding.removeBindingOperation(operation, null, null);
					final PortType portType = binding.getPortType();
					if (portType != null) {
							portType.removeOperation(operation, null, null);
					}
				}
			}
		}


		/**
		 * Builds the replacement ports for one service. It derives an http and an https port name
		 * from the original ports, copies a template port per requested endpoint and counts names
		 * so duplicates get numeric suffixes.
		 */
		class WsdlPortCreator
		{
			private Collection<Port> newPorts = new ArrayList<Port>();
			private boolean generateOriginalEndpoint;
			private String httpPortname = null;
			private String httpsPortname = null;
			/**
			 * Base port name to how often it was handed out.
			 */
			private Map<String, Integer> portNameCounter = new HashMap<String, Integer>();


			WsdlPortCreator(final boolean generateOriginalEndpoint,
			                final Collection<Port> originalPorts)
			{
				this.generateOriginalEndpoint = generateOriginalEndpoint;
				setPortNames(originalPorts);
			}


			Collection<Port> getNewPorts()
			{
				return newPorts;
			}

			/**
			 * If several original names end in the same suffix, the last one wins. Example:
			 * originals "EchoHttp" and "EchoSoap" give httpPortname "EchoHttp" and derived
			 * httpsPortname "EchoHttps"; only "EchoHttps" gives "EchoHttp" by dropping the last
			 * character.
			 */
			void setPortNames(final Collection<Port> originalPorts)
			{
				// determine defined port names
				for (final Port originalPort : originalPorts) {
					if (isHttpsInName(originalPort.getName())) {
						httpsPortname = originalPort.getName();
					} else if (isHttpInName(originalPort.getName())) {
						httpPortname = originalPort.getName();
					}
				}

				if (httpsPortname == null && httpPortname != null) {
					httpsPortname = httpPortname + "s";
				}
				if (httpPortname == null && httpsPortname != null) {
					httpPortname = httpsPortname.substring(0, httpsPortname.length() - 1);
				}
			}

			private boolean isHttpsInName(final String s)
			{
				return (s.toLowerCase().endsWith("https"));
			}
			private boolean isHttpInName(final String s)
			{
				return (s.toLowerCase().endsWith("http"));
			}

			void create(final Port port, final String updateEndpoint)
			{
				if (port != null) {
					if (! isGenerateSinglePort() || isCustomEndpoint(updateEndpoint)) {
						final String portName = getPortNameToUse(port, updateEndpoint);

						createPort(port, composeEndpoint(portName, updateEndpoint));
					}

					if (generateOriginalEndpoint && ! isCustomEndpoint(updateEndpoint)) {
						createPort(port, updateEndpoint);
					}
				}
			}

			/**
			 * Name, copy and address are set on a port created by this Definition before it is
			 * collected.
			 */
			private void createPort(final Port port, final String updateEndpoint)
			{
				final Port newPort = wsdl.createPort();
				final String newPortName = getNewPortName(port, updateEndpoint);

				copyPort(port, newPort, newPortName);
				updateAccessURI(newPort, updateEndpoint);
				newPorts.add(newPort);
			}

			/**
			 * The first use returns the bare name, later uses append the running count:
			 * "EchoHttp", "EchoHttp2", "EchoHttp3".
			 */
			private String getNewPortName(final Port port, final String updateEndpoint )
			{
				final String portName = getPortNameToUse(port, updateEndpoint);
				Integer counter = portNameCounter.get(portName);

				if (counter == null) {
					portNameCounter.put(portName, 1);

					return portName;
				}
				counter = counter + 1;
				portNameCounter.put(portName, counter);

				return portName + counter;
			}

			private String getPortNameToUse(final Port port, final String updateEndpoint)
			{
				String portName = port.getName();

				if ((updateEndpoint.startsWith("https://") && ! isHttpsInName(portName)) && httpsPortname != null) {
					portName = httpsPortname;
				}

				if ((updateEndpoint.startsWith("http://") && ! isHttpInName(portName)) && httpPortname != null) {
					portName = httpPortname;
				}

				return portName;
			}

			/**
			 * Inserts "." plus the port name before the last path segment; a custom endpoint
			 * instead loses its "customEndpoint:" prefix. When the last slash is at index 0 or
			 * absent, the endpoint is returned unchanged, prefix included.
			 */
			private String composeEndpoint(final String portName, final String endpoint)
			{
				String locationURI = endpoint;
				final int off = endpoint.lastIndexOf('/');

				if (off > 0) {
					if (isCustomEndpoint(endpoint)) {
						locationURI = endpoint.substring("customEndpoint:".length());
					} else {
						locationURI = endpoint.substring(0, off) + "." + portName + endpoint.substring(off);
					}
				}

				return locationURI;
			}

			private boolean isCustomEndpoint(final String endpoint)
			{
				return endpoint.startsWith("customEndpoint:");
			}
		}
	}
}
