/*
 * Keeps WebSocket services in a concurrent map keyed by API id. It has no URL lookup: getByUrl
 * always gives null, and the removeFromTrie overloads do nothing. Policies are applied at API
 * level, using the list the store keeps under the API id itself. Disassociation only clears the
 * store's tree for the API.
 */
package com.zallador.apigateway.runtime.provider.service.websocket;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceManager;
import com.zallador.pg.dispatch.ServicePathTree;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class WebSocketServiceManager.
 */
public class WebSocketServiceManager extends AbstractServiceManager
{

    /**
     * The bean name.
     */
    public static final String BEAN_NAME = "webSocketServiceManager";

	/** List of all the registered services. */
    private final ConcurrentHashMap< String , Service >	services;

    /** The service tree. */
    private ServicePathTree serviceTree;
    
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
     * Returns this single shared instance from getInstance. The public constructor still allows
     * separate instances, each with its own map.
     */
    private static WebSocketServiceManager _me = new WebSocketServiceManager ( );

	/**
	 * Gets the single instance of WebSocketServiceManager.
	 *
	 * @return single instance of WebSocketServiceManager
	 */
	public static WebSocketServiceManager getInstance (  )
	{
		return _me;
	}
    
    /**
     * The tree is created here, but none of this class's methods add to it or remove from it.
     */
    public WebSocketServiceManager ( )
    {
        this.services = new ConcurrentHashMap< String , Service > ( );
        setServiceTree(new ServicePathTree());
    }
    
    @Override
    public void add ( Service service )
    {
        // Accepts any Service without checking canHandle, and replaces any entry with the same API
        // id.
        final String apiId = service.getApiId ( );
        this.services.put ( apiId, service );
    }

	@Override
	public boolean canHandle ( Service service )
	{
	    // Returns false for every service.
	    return false;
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

	    // Always returns null, whatever the path.
	    return null;
	}
	
	@Override
	public Enumeration< String > names ( )
	{
		return this.services.keys ( );
	}
	
	
	public Service remove ( String key )
	{
		// An unknown key returns null before remove is called.
		Service service = this.services.get ( key );
		if ( service == null ) {
			return null;
		}
		return this.services.remove ( key );
	}
	
	public int size ( )
	{
		return this.services.size ( );
	}
	
	@Override
    public Collection< Service > getServices ( )
    {
        return new ArrayList<Service> ( this.services.values ( ) );
    }

	/**
	 * The version keys are ignored, and only the map entry is removed.
	 */
	@Override
	public Service remove(final String name, final String latestVersionKey,
			final String firstVersionKey) {

		return this.services.remove ( name );
	}

	/**
	 * Does nothing, because this manager puts nothing in its tree.
	 */
	@Override
	public void removeFromTrie(final Service service,
			final String latestVersionKey, final String firstVersionKey) {
		
	}

	/**
	 * Does nothing, for the same reason as the three-argument overload.
	 */
	@Override
	public void removeFromTrie(Service service, String customUrl,
			String latestVersionKey, String firstVersionKey) {
		
	}
	
	
    @Override
    public void handlePolicyEnforcementsAssociation(final Service service, final GatewayAPI api) throws EffectivePolicyException
    {
        final IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
        final Map<String, List<PolicyAction>> policyMap = store.getTreeForAPI(api.getId());
        // The store's tree is looked up by the API id itself, not by per-operation scope keys.
        List<PolicyAction> policies = policyMap.get(api.getId());
        // A missing entry becomes an empty list, so handlePolicyEnforcements still runs, with no
        // actions.
        if(policies==null)
        {
            //If policies are null, then it needs to be handled here with empty list.
            policies = Collections.emptyList();
        }
        // The service itself is passed as the policy target.
        handlePolicyEnforcements(service, policies, service);
    }
    
    @Override
    public void handlePolicyEnforcementsDisassociation(final Service service, final GatewayAPI api) throws EffectivePolicyException
    {
        final IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
        // Only clears the stored tree; no enforcements are dismantled on the service.
        store.cleanTreeForApi(api.getId());
    }
    
    /**
     * Does nothing with the given policies.
     */
    @Override
    public void handlePolicyEnforcementsDisassociation(final Service apiService, final GatewayAPI api, final List<PolicyAction> policies) throws EffectivePolicyException
    {
    }
}
