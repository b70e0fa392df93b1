/*
 * Builds the portal service model for a SOAP API that can be published as REST, as SOAP, or as
 * both. The constructor prepares a REST generator over a converted copy of the API and a SOAP
 * generator over the API as given. generate picks one of them by the publish mode, which must be
 * set before the call. In "BOTH" mode the REST service is built first and then extended in place
 * with SOAP methods, binding endpoints and SOAP attachments.
 */
package com.zallador.apigateway.acdl.soap;

import com.zallador.apigateway.acdl.base.AbstractModelGenerator;
import com.zallador.apigateway.acdl.rest.PortalRESTModelGenerator;
import com.zallador.apigateway.acdl.soap.mapper.PortalSOAPObjectMappers;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPBinding;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.core.exporter.SOAPToRESTModelConverter;
import com.zallador.apigateway.model.api.EndPoint;
import com.zallador.apigateway.model.api.Parameter;
import com.zallador.apigateway.model.api.RestService;
import com.zallador.apigateway.model.api.Scope;
import com.zallador.apigateway.model.api.Service;
import com.zallador.apigateway.model.api.SoapMessage;
import com.zallador.apigateway.model.api.SoapMethod;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PortalHybridModelGenerator extends AbstractModelGenerator {

	private GatewayAPI api;
	private PortalRESTModelGenerator restModelGenerator;
	private PortalSOAPModelGenerator soapModelGenerator;
	/**
	 * Publish mode read by generate and matched case-sensitively against "REST", "SOAP" and
	 * "BOTH". While it is null, generate throws NullPointerException at the string switch.
	 */
	private String pubSOAPMethods;

	public PortalHybridModelGenerator(final GatewayAPI api)  
	{
		try
		{
			this.api = api;
			// The REST view is built from a converted copy typed "REST", while the SOAP generator
			// gets the API as given. If either step throws, the error is logged and rethrown.
			final GatewayAPI restAPI = SOAPToRESTModelConverter.convertSOAPtoRESTAPI(this.api);
			restAPI.setType("REST");
			restModelGenerator = new PortalRESTModelGenerator(restAPI);
			soapModelGenerator = new PortalSOAPModelGenerator(this.api);
		}
		catch (Throwable t)
		{
			// Throwable is caught, so Errors as well as exceptions are logged and wrapped.
			log("ERR :" + t.getMessage());
			throw new IllegalStateException("Unable to build the portal model generators", t);
		}

	}


	public void setPubSOAPMethods(String pubSOAPMethods) { this.pubSOAPMethods  = pubSOAPMethods;  }


	@Override
	public Service generate(List<String> endPointsToPublish) {

		Service service = null;

		switch (pubSOAPMethods)
		{
		case "REST" :
			service = restModelGenerator.generate(endPointsToPublish);
			break;
		case "SOAP" : 
			service = soapModelGenerator.generate(endPointsToPublish);
			break;
		case "BOTH" : 
			service = restModelGenerator.generate(endPointsToPublish);
			// This runs before the binding endpoints are added below, so the SOAP methods copy
			// only the endpoints the REST generator produced.
			addSOAPMethods(service);
			// get all bindings, generate endpoints
			final List<String> bindings = ((SOAPAPI) this.api.getApiDefinition())
					.getOperationsInfo().stream()
					.flatMap(op -> 
					listBindings(op).stream())
					.distinct().collect(Collectors.toList());
			// Binding names come from listBindings: a soap binding gives "SOAP", and an http
			// binding with specifier post gives "POST". distinct drops repeats across operations,
			// so two names and three URLs add six endpoints.
			service.getEndPointList().addAll(generateEndpoints(bindings,endPointsToPublish));
			// This is checked only when assertions are enabled; the addAll below needs a non-null,
			// modifiable list.
			assert service.getAttachments() != null: "REST attachments are not set";
			service.getAttachments().addAll(generateAttachments(this.api, endPointsToPublish));

			break;
		default : 
			// With assertions disabled, an unknown mode falls through and generate returns null.
			assert false: "Unknown publish soap type: " + pubSOAPMethods;
		}

		return service; 
	}


	/**
	 * The service is cast to RestService. A null or empty operation set leaves the service
	 * untouched, including the hybrid flag. Otherwise every enabled operation contributes one
	 * method per binding, and the result replaces the SOAP method list.
	 */
	private void addSOAPMethods(final Service service)
	{
		final RestService restService = (RestService)service;
		final Set<SOAPOperation> operationSet = ((SOAPAPI)api.getApiDefinition()).getOperationsInfo();

		if (operationSet == null || operationSet.isEmpty()) 
		{
			return;
		}
		restService.setHybridAPI(Boolean.TRUE); 

		final List<SoapMethod> soapMethods = new ArrayList<SoapMethod>();


		for (final SOAPOperation operation : operationSet) 
		{
			if (operation.getEnabled())
			{
				soapMethods.addAll(generateSOAPMethods(operation, service.getEndPointList()));
			}
		}
		restService.setSoapMethodList(soapMethods);


	}

	/**
	 * Builds the cross product of binding names and URLs, with one new endpoint per pair. Names
	 * arrive uppercased, so getBinding maps "SOAP" to "SOAP11", keeps "SOAP12", and leaves verbs
	 * such as "POST" unchanged.
	 */
	private List<EndPoint> generateEndpoints(final List<String> binding, final List<String> es) 
	{	
		final List<EndPoint> endPoints = new ArrayList<>();

		for (final String b: binding)
		{
			for (final String e: es)
			{
				final EndPoint endPoint = PortalSOAPObjectMappers.endPointMapper.apply(e);
				endPoint.setType(getBinding(b, null));
				endPoints.add(endPoint);			
			}
		}

		return endPoints; 
	}


	/**
	 * Unlike the SOAP generator's version, these bindings are not filtered by the API's
	 * transports.
	 */
	private List<String> listBindings(final SOAPOperation operation) {
		return operation.getBindings()
				.stream()
				.map(b -> getBinding(b))
				.collect(Collectors.toList());
	}


	/**
	 * Each binding gets its own mapped method and message, plus copies of the given endpoints
	 * retyped for that binding. Bindings typed exactly "soap" or "soap12" also get the single
	 * parameter from soapActionParamMapper. Tags are joined, so [a, b] becomes "a, b".
	 */
	private List<SoapMethod> generateSOAPMethods(final SOAPOperation op, final List<EndPoint> endPoints) 
	{
		log("Transforming the method : " + op.getName());

		final List<SoapMethod> methods = new ArrayList<>();

		for (SOAPBinding binding : op.getBindings()) 
		{
			final SoapMethod method = PortalSOAPObjectMappers.operationMapper.apply(op);
			final SoapMessage message = PortalSOAPObjectMappers.messageMapper.apply(binding);
			final List<EndPoint> soapEndPoints = endPoints.stream()
					.map(e -> enrichEndPoint(e, binding))
					.collect(Collectors.toList());

			method.setSoapMessageList(Arrays.asList(message));
			method.setEndpointsList(soapEndPoints);
			method.setScopes(getScopes(op));

			if ("soap".equals(binding.getType()) || "soap12".equals(binding.getType())) 
			{
				final Parameter parm = PortalSOAPObjectMappers.soapActionParamMapper.apply(op);
				method.setParameters(Arrays.asList(parm));
			}
			final List<String> tags = op.getTags();
			if (tags != null && !tags.isEmpty()) 
			{
				method.setTags(tags.stream().collect(Collectors.joining(", ")));
			}
			methods.add(method);
		}
		return methods;
	}


	/**
	 * Returns an empty, modifiable list when either scope list is null; otherwise matching is left
	 * to the inherited collectMatchingScopes.
	 */
	private List<Scope> getScopes(final SOAPOperation op) 
	{
		log("Adding scopes for: " + op.getName());

		List<Scope> scopes = new ArrayList<Scope> ();

		final List<com.zallador.apigateway.api.model.Scope> apiScopes = api.getScopes();
		final List<String> operationScopeNames = op.getScopes();
		if (apiScopes == null || operationScopeNames == null) return scopes;
		collectMatchingScopes(scopes, apiScopes, operationScopeNames);
		return scopes;
	}


	private EndPoint enrichEndPoint(final EndPoint e, final SOAPBinding binding) 
	{
		try
		{
			// The endpoint is copied so the shared endpoints keep their type. Any failure is
			// rethrown.
			final EndPoint endPoint = new EndPoint(e);
			// Type "soap" gives "SOAP11", and type "http" with specifier "GET" gives "GET" as
			// written. Any other type is kept unchanged.
			final String portalType = getBinding(binding.getType(), binding.getSpecifier());
			endPoint.setType(portalType);
			return endPoint;
		}
		catch (Exception e1)
		{
			throw new IllegalStateException("Unable to set the endpoint type for binding " + binding.getType(), e1);
		}
	}

	/**
	 * An http binding is named by its specifier and others by their type, then uppercased. A null
	 * type, or a null specifier on an http binding, throws NullPointerException.
	 */
	private String getBinding(final SOAPBinding b)
	{
		String binding = b.getType();
		if ("http".equalsIgnoreCase(b.getType())) 
		{
			binding = b.getSpecifier();    
		}
		return binding.toUpperCase();
	}

	/**
	 * Matching ignores case, but unmatched values are returned as given. For http the verb is
	 * returned, which is null when the caller passes null.
	 */
	private String getBinding(final String binding, final String verb)
	{
		String portalType = "";
		switch (binding.toLowerCase()) 
		{
		case "soap": 
			portalType = "SOAP11";
			break;
		case "soap12":
			portalType = "SOAP12";
			break;
		case "http":
			portalType = verb;
			break;
		default: 
			portalType = binding;
		}
		return portalType;
	}

	private static final LogUtils log = new LogUtils(PortalRESTModelGenerator.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
	private static final PGLogger logger = log.getLogger();
	/**
	 * Trace lines are prefixed with the runtime class name and a dot.
	 */
	private void log(final String txt) {
		logger.traceString(getClass().getName() + "." +  txt);
	}
}
