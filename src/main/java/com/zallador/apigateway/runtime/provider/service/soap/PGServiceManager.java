/*
 * Keeps a registry of SOAP services, keyed by API id, in a concurrent map. It mirrors each
 * registered service into a ServicePathTree and resolves request URLs through a RestServiceFinder
 * that is injected separately. Adding a service puts it in the map and then the tree. Removing it
 * undeploys its axis service, then drops it from the tree and finally from the map. The policy
 * methods read the per-API policy tree from the "apiPolicyAssociationStore" bean, turn each scope
 * key into a SOAP operation QName, and apply or dismantle that operation's policy actions.
 */
package com.zallador.apigateway.runtime.provider.service.soap;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceManager;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.dispatch.ServicePathTree;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class PGServiceManager extends AbstractServiceManager
{
	public static final String BEAN_NAME = "pgServiceManager";
	
	/** The logging resources. */
	protected static final PGLoggingResources		LOG_RES	= new PGLoggingResources ( PGServiceManager.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING );
	
	/** The PG logger. */
	protected static final PGLogger		logger	= LOG_RES.logger ( );

	/**
	 * Compared case-insensitively with a policy's template key in handleSpecialPolicyActions.
	 */
	private static final String WEB_SERVICES_SECURITY = "webServiceSecurityPolicy";
	
	/** The services. */
	private ConcurrentHashMap< String , PGService >	services;
	
    /** The service tree. */
    private ServicePathTree serviceTree;
    
    /** Rest URI- service Uri match finder. */
    private RestServiceFinder serviceFinder;
    
    /**
     * add and both removeFromTrie overloads go through this getter, so they work on whatever tree
     * was last set with setServiceTree.
     */
    public ServicePathTree getServiceTree()
    {
        return serviceTree;
    }

    /**
     * Sets the service tree.
     *
     * @param servicetree the new service tree
     */
    public final void setServiceTree(final ServicePathTree servicetree)
    {
        serviceTree = servicetree;
    }

    /**
     * Returns the instance created when the class is initialised. The constructor is public, so
     * other instances can exist, and each has its own map and tree.
     */
    public static PGServiceManager getInstance(){
    	return instance;
    }
    
    private static PGServiceManager instance = new PGServiceManager();
    
    /**
     * Starts with an empty map and a fresh tree. The service finder stays null until
     * setServiceFinder is called.
     */
    public PGServiceManager(){
    	this.services = new ConcurrentHashMap<String, PGService>();
    	setServiceTree(new ServicePathTree());
    }
	/**
	 * method to add a service to the service manager.
	 * @param service
	 */
	public void add(final Service service){
		
		// Services whose type is not SOAP are ignored without any log or error.
		if (canHandle(service)){
			logger.traceString( "PGServiceManager: add service ("+service.getApiId ()+"):");
			// The cast requires every SOAP-typed service to be a PGService; any other Service of
			// that type throws ClassCastException here.
			final PGService pgService=(PGService) service;
			final String apiId=service.getApiId ();
			// An existing entry with the same API id is replaced, and the tree then receives
			// another addToTrie for the new service.
			this.services.put ( apiId, pgService);
	      // The tree entry combines the name, ids, versions, endpoint prefix, latest and first
	      // version keys, and the WSDL port names.
	      getServiceTree().addToTrie(pgService.getApiName(), pgService.getApiId(), pgService.getApiVersion(),
	                pgService.getSystemVersion(),pgService.getEndpointPrefix(), service.getLatestVersionKey(),
	                service.getFirstVersionKey(),getBindingNames(pgService));
		}
	}

    /**
     * Delegates to PGServiceUtil.getPortNames. The list is empty when the API definition is not a
     * SOAPAPI or the WSDL cannot be parsed.
     */
    private List<String> getBindingNames(final PGService pgService)
    {
        List< String > bindingIds = PGServiceUtil.getPortNames(pgService);
        return bindingIds;
    }

	
	@Override
	public boolean canHandle ( Service service )
	{
		return ServiceType.SOAP == service.getServiceType ();
	}

	@Override
	public boolean contains ( String name )
	{
		return this.services.containsKey ( name );
	}

	@Override
	public Service get ( String name )
	{
		return this.services.get ( name );
	}

	@Override
	public Service getByUrl ( String path )
	{
		// setServiceFinder must have been called before this, because the finder is not created by
		// the constructor.
		ServiceFinderMatch res = getServiceFinder().findServiceFromURL(path);
		String name = res.getServiceKey();
		// A null key gives null. A non-null key that has no entry in the map also gives null.
		return (name == null ? null : get(name));
	}
	
	@Override
	public Enumeration< String > names ( )
	{
		return this.services.keys ( );
	}
	
	/**
	 * Any failure while undeploying is logged and not rethrown, so callers cannot tell whether it
	 * succeeded.
	 */
	public void undeployAxisService(final String axisServiceId)
	{
		PGServiceFactory factory = new PGServiceFactory();
		try
		{
			factory.undeployAxisService(axisServiceId);
		}
		catch (Exception e)
		{
			logger.errorStackTrace("undeployAxisService", e);
		}
	}
	
	@Override
	public Service remove ( String key , final String latestVersionKey,final String firstVersionKey)
	{
		// An unknown key returns null without any undeploy or tree change.
		Service service = this.services.get(key);
		if (service == null)
		{
			return null;
		}
		
		/*
		 * Undeploy the axis service.
		 */
		PGServiceFactory factory = new PGServiceFactory();
		// An undeploy failure is only logged, and removal continues, so the service still leaves
		// both the tree and the map.
		try
		{
			PGService pgService = (PGService) service;
			factory.undeployAxisService(pgService.getAxisServiceId());
		}
		catch (Exception e)
		{
			logger.errorStackTrace("remove", e);
		}
		
		logger.traceString( "PGServiceManager: remove service(" +service.getApiId()+ ")");
		
		// The tree entry is found through the service's own endpoint prefix, and the version keys
		// come from the caller.
		removeFromTrie(service,latestVersionKey,firstVersionKey);
		return this.services.remove ( key );
	}
	
	
    /**
     * Uses the service's own endpoint prefix as the custom URL for the four-argument overload.
     */
    public void removeFromTrie(Service service,final String latestVersionKey,final String firstVersionKey)
    {
        removeFromTrie(service, service.getEndpointPrefix(),latestVersionKey,firstVersionKey);
    }

    /**
     * Removes from trie.
     *
     * @param service the service
     * @param customUrl the custom url
     */
    public void removeFromTrie(Service service, final String customUrl,final String latestVersionKey,final String firstVersionKey)
    {
        getServiceTree().removeFromTrie(service,customUrl,latestVersionKey,firstVersionKey);
    }
	
	public int size ( )
	{
		return this.services.size ( );
	}
	
    /**
     * Sets the service finder.
     * 
     * @param serviceFinder the service finder
     */
    public void setServiceFinder (RestServiceFinder serviceFinder)
    {
        this.serviceFinder = serviceFinder;
    }
    
    /**
     * Gets the service finder.
     * 
     * @return the service finder
     */
    public RestServiceFinder getServiceFinder ()
    {
        return this.serviceFinder;
    }	
    
    @Override
    public Collection< Service > getServices ( )
    {
        // Returns a copy taken at call time. Changing the returned list does not change the
        // registry.
        return new ArrayList<Service> ( this.services.values ( ) );
    }

    @Override
    public void handlePolicyEnforcementsAssociation(final Service service, final GatewayAPI api) throws EffectivePolicyException
    {
    	//Get the policies applied.
    	IAPIPolicyAssociationStore store=(IAPIPolicyAssociationStore)BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
    	// The map is keyed by scope keys that each encode a namespace and a local name, and it is
    	// read before the store's tree for this API is cleaned.
    	final Map< String, List< PolicyAction > > policyEnforcements=store.getTreeForAPI(api.getId());
    	final PGService soapService=(PGService)service;
    	PGSOAPOperation cachedOp = null;
    	// Cleanup the policy associations for the API.
    	store.cleanTreeForApi(api.getId());
    	// Each scope key is split into namespace and local name to build the QName that looks up
    	// the operation. Keys matching no operation are skipped.
    	for(Map.Entry<String, List<PolicyAction>> resource:policyEnforcements.entrySet()){
    		String key=resource.getKey();
    		final String namespaceFromScopeKey = BaseConfigManager.getNamespaceFromScopeKey(key);
    		final String localNameFromScopeKey = ConfigManager.getLocalNameFromScopeKey(key);
    		final PGSOAPOperation op = soapService.getOperationForQName(new QName(namespaceFromScopeKey, localNameFromScopeKey));
    		if (op != null)
    		{
    			// Keeps only the first matched operation in the map's iteration order, so which
    			// operation that is depends on the map implementation returned by the store.
    			if (cachedOp==null) {
    				cachedOp=op;
    			}
    			this.handlePolicyEnforcements(op, resource.getValue(), service);
    		}
    	}
    	
    	//Update the OPTIONS operation
    	if (cachedOp != null)
    	{
    		// Copies the in, out and fault inline sequences of that first operation onto the
    		// OPTIONS operation. If no key matched, the OPTIONS operation is left unchanged.
    		PGSOAPOperation optionsOperation = soapService.getOptionsOperation();
    		if(optionsOperation!=null){
    			optionsOperation.setTargetInLineInSequence(cachedOp.getTargetInLineInSequence());
    			optionsOperation.setTargetInLineOutSequence(cachedOp.getTargetInLineOutSequence());
    			optionsOperation.setTargetInLineFaultSequence(cachedOp.getTargetInLineFaultSequence());
    		}
    	}
    }
    
    /**
     * Dismantles each matched operation's own stored actions, then clears the API's tree in the
     * store.
     */
    @Override
    public void handlePolicyEnforcementsDisassociation ( Service service , GatewayAPI api ) throws EffectivePolicyException
    {
    	//Get the policies dismantled.
    	IAPIPolicyAssociationStore store=(IAPIPolicyAssociationStore)BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
    	final Map< String, List< PolicyAction > > policyEnforcements=store.getTreeForAPI(api.getId());
    	for (Map.Entry< String , List< PolicyAction > > resource : policyEnforcements.entrySet ( )){
    		String key=resource.getKey();
    		final PGSOAPOperation op = ((PGService)service).getOperationForQName(new QName(BaseConfigManager.getNamespaceFromScopeKey(key), ConfigManager.getLocalNameFromScopeKey(key)));
    		if (op != null)
    		{
    			this.dismantlePolicyEnforcements(op, resource.getValue());
    		}
    	}
    	
    	//Clear the policies association from the API 
    	store.cleanTreeForApi(api.getId());
    }
	
	
    /**
     * Dismantles the caller's policyActions, not the stored actions, on every operation named in
     * the store, and leaves the store's tree in place.
     */
    @Override
    public void handlePolicyEnforcementsDisassociation ( Service service , GatewayAPI api, List< PolicyAction > policyActions) throws EffectivePolicyException
    {
    	//Get the policies dismantled.
    	IAPIPolicyAssociationStore store=(IAPIPolicyAssociationStore)BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
    	final Map< String, List< PolicyAction > > policyEnforcements=store.getTreeForAPI(api.getId());
    	for (Map.Entry< String , List< PolicyAction > > resource : policyEnforcements.entrySet ( )){
    		String key=resource.getKey();
    		final PGSOAPOperation op = ((PGService)service).getOperationForQName(new QName(BaseConfigManager.getNamespaceFromScopeKey(key), ConfigManager.getLocalNameFromScopeKey(key)));
    		if (op != null)
    		{
    			this.dismantlePolicyEnforcements(op, policyActions);
    		}
    	}
    	
    	//Donot Clear the policies association from the API .
    }




    /**
     * Runs the base handling first. A webServiceSecurityPolicy action is then rejected with a
     * PGException if the operation has REST invoke enabled, and the localized message includes the
     * operation name. The holder must be a PGSOAPOperation for the cast to succeed.
     */
    @Override
    protected void handleSpecialPolicyActions(final PolicyAction policy, final IPolicyHolder holder, final Service service)
    {
        super.handleSpecialPolicyActions(policy, holder, service);
        if(WEB_SERVICES_SECURITY.equalsIgnoreCase(policy.getTemplateKey()))
        {
            final PGSOAPOperation op = (PGSOAPOperation)holder;
            final SOAPOperation soapOp = op.getOperation();
            if(soapOp.getIsRESTInvokeEnabled())
            {
                final LocalizedMessage lm = LOG_RES.newMessage("0001.0115", new Object[] {soapOp.getName()});
                throw new PGException(PGServiceManager.class, lm.getMessage(), new Object[0]);
            }
        }
    }

}
