/*
 * Builds a portal SoapService from a SOAP API definition. The public generate stores the URL list
 * in a field, falling back to the API's own endpoints when the given list is empty; the private
 * overloads then read that field. Each enabled operation yields one method per binding whose type
 * is among the API's transports. Service endpoints pair each distinct binding name with each URL.
 * Policies, attachments, maturity, API groups and the joined API tags are set on the same service.
 */
package com.zallador.apigateway.acdl.soap;

import com.zallador.apigateway.acdl.base.AbstractModelGenerator;
import com.zallador.apigateway.acdl.rest.mappers.PortalRESTObjectMappers;
import com.zallador.apigateway.acdl.soap.mapper.PortalSOAPObjectMappers;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPBinding;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.model.api.EndPoint;
import com.zallador.apigateway.model.api.Parameter;
import com.zallador.apigateway.model.api.Scope;
import com.zallador.apigateway.model.api.Service;
import com.zallador.apigateway.model.api.SoapMessage;
import com.zallador.apigateway.model.api.SoapMethod;
import com.zallador.apigateway.model.api.SoapService;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PortalSOAPModelGenerator extends AbstractModelGenerator {

    private final GatewayAPI api;
    /**
     * Overwritten on each public generate call and read by the private overloads, so it must be
     * set before they run.
     */
    List<String> endPointsToPublish; 
    
    public PortalSOAPModelGenerator(final GatewayAPI api) {
        this.api = api;
    }
    
    @Override
    public Service generate(final List<String> endPointsToPublish) {
        // A null list throws NullPointerException here.
        this.endPointsToPublish = endPointsToPublish.isEmpty() ? getEndpoints(this.api) : endPointsToPublish;
        return generate();
    }

    private SoapService generate() {
        SoapService service = PortalSOAPObjectMappers.serviceMapper.apply(this.api);
        SOAPAPI soap = (SOAPAPI)this.api.getApiDefinition();
        List<SoapMethod> methods = soap.getOperationsInfo().stream()
            .filter(opFilter)
            .flatMap(op -> generate(op).stream())
            .collect(Collectors.toList());        
        service.setSoapMethodList(methods);
        service.setPolicyList(generatePolicyDoc(this.api));
        service.setAttachments(generateAttachments(this.api, this.endPointsToPublish));
        
        // get all bindings, generate endpoints
        final List<String> bindings = soap.getOperationsInfo().stream()
            .flatMap(op -> 
                listBindings(op).stream())
            .distinct().collect(Collectors.toList());
        // Unlike the methods, this binding list is drawn from every operation, including disabled
        // ones.
        service.setEndPointList(generate(bindings,this.endPointsToPublish));

        // add maturity
        generateMaturity(service, this.api);
        generateAPIGroups(service, this.api);

        List<String> tags = soap.getApiTags();
        if (tags != null && !tags.isEmpty())
        {
        	service.setTags(tags.stream().collect(Collectors.joining(", ")));        
        }

        return service;
    }

    private List<String> listBindings(final SOAPOperation operation) {
        return operation.getBindings()
            .stream()
            .map(b -> getBinding(b))
            .filter(b -> containsBinding(b))
            .collect(Collectors.toList());
    }
    
    /*
     * Bindings other than http, soap and soap12 are always kept;
     * those three are kept only if they are among the API's transports.
     */
    private boolean containsBinding(final String b) 
    {
    	// Names arrive uppercased from getBinding, hence the lowercase check. An http binding
    	// arrives as its verb, such as "GET", which is not listed and so is kept.
    	final List<String> bindingTypes = new ArrayList<>();
    	bindingTypes.add("http");
    	bindingTypes.add("soap");
    	bindingTypes.add("soap12");

    	if (!bindingTypes.contains(b.toLowerCase())) return true;

        // Transports are looked up on every call and compared ignoring case.
        for (String binding: PolicyUtils.getTransports(this.api, logger)) {
        	if (binding.equalsIgnoreCase(b))
        		return true;
        }
        return false;
    }

	/**
	 * An http binding is named by its specifier and others by their type, then uppercased, so
	 * specifier "get" gives "GET". A null name throws NullPointerException.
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
     * Builds one new endpoint per binding and URL pair, so two bindings and three URLs give six.
     * Verbs pass through getBinding's default case unchanged.
     */
    private List<EndPoint> generate(final List<String> binding, final List<String> es) 
    {    
        final List<EndPoint> endPoints = new ArrayList<>();

        for (final String b: binding)
        {
            for (final String e: es)
            {
                final EndPoint endPoint = PortalSOAPObjectMappers.endPointMapper.apply(e);
                endPoint.setType(getBinding(b, null)); // verb == null for SOAP (only used for rest)
                endPoints.add(endPoint);            
            }
        }

        return endPoints; 
    }

    /**
     * Transports are fetched once per operation. A binding whose type is not in that list,
     * compared with exact case, produces no method.
     */
    private List<SoapMethod> generate(final SOAPOperation op) 
    {
        log("Transforming the method : " + op.getName());

        final List<SoapMethod> methods = new ArrayList<>(); 
        // only bindings whose type is one of the API's transports are transformed
        final ArrayList<String> transports = PolicyUtils.getTransports(this.api, logger);

        for (SOAPBinding binding : op.getBindings()) 
        {
            if (!transports.contains(binding.getType())) continue;
            final SoapMethod method = PortalSOAPObjectMappers.operationMapper.apply(op);
            final SoapMessage message = PortalSOAPObjectMappers.messageMapper.apply(binding);

            // Each method gets its own endpoint objects, built from the URL list and retyped for
            // this binding. A failed retype is thrown.
            final List<EndPoint> endPoints = this.endPointsToPublish.stream()
                .map(PortalRESTObjectMappers.endPointMapper)
                .map(e -> enrichEndPoint(e, binding))                
                .collect(Collectors.toList());

            method.setSoapMessageList(Arrays.asList(message));
            method.setEndpointsList(endPoints);

	        // Only bindings typed exactly "soap" or "soap12" get the single parameter from
	        // soapActionParamMapper.
	        if ("soap".equals(binding.getType()) || "soap12".equals(binding.getType())) 
	        {
    	        final Parameter parm = PortalSOAPObjectMappers.soapActionParamMapper.apply(op);
    	        method.setParameters(Arrays.asList(parm));
	        }
             
            // Scopes are recomputed for each binding of the operation, giving the same list each
            // time.
            method.setScopes(getScopes(op));

            final List<String> tags = op.getTags();
            if (tags != null && !tags.isEmpty())
            {
            	// Tags [a, b] become "a, b".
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
			// The mapped endpoint is copied before its type is set. Type "soap12" gives "SOAP12",
			// and type "http" with specifier "POST" gives "POST".
			final EndPoint endPoint = new EndPoint(e);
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
	 * Matching ignores case. For http the verb is returned as given, and any unknown binding is
	 * returned unchanged.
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



    /**
     * Used only by generate() to skip disabled operations.
     */
    private Predicate<SOAPOperation> opFilter = new Predicate<SOAPOperation>() 
    {
        @Override
        public boolean test(SOAPOperation op) {return op.getEnabled();}       
    };

    private static final LogUtils log = new LogUtils(PortalSOAPModelGenerator.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
    private static final PGLogger logger = log.getLogger();
    /**
     * Prefixes each trace line with the runtime class name and a dot.
     */
    private void log(final String txt) {
        logger.traceString(getClass().getName() + "." +  txt);
    }

}
