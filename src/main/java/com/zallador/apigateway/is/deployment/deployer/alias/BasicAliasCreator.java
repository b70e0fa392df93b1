package com.zallador.apigateway.is.deployment.deployer.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateRequest;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

/**
 * Base for per-type creators: subclasses map request fields onto an alias, this class persists
 * through the AliasManager.
 */
public abstract class BasicAliasCreator<A extends Alias, R extends AliasUpdateRequest> 
implements IBasicAliasCreator<A, R>
{
    /**
     * Looked up once per instance; AliasDeployer builds a new creator for every request.
     */
    private AliasManager aliasManager = ((AliasManager)BeanConfigUtil.getInstance().getBean("aliasManager"));
    
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(BasicAliasCreator.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    @Override
    public abstract Alias createAlias(R request);
    
    @Override
    public abstract void updateAlias(R request, A alias);
    
    /**
     * @param request
     * @param alias
     * @return true if this request is the same as the given alias and would not trigger an update
     */
    public abstract boolean isSame(R request, A alias);
    
    /**
     * Builds the alias fully before persisting it; a persistence failure propagates to the caller.
     */
    public Alias doCreateAlias(R request)
    throws Exception
    {
        Alias alias = createAlias(request);
        aliasManager.createAlias(alias);
        
        return alias;
    }
    
    /**
     * updates the alias unless request would have zero effect.
     * @param request
     * @param alias
     * @throws Exception
     */
    public void doUpdateAlias(R request, A alias)
    throws Exception
    {
        if (! isSame(request, alias)) {
            updateAlias(request, alias);
            aliasManager.updateAlias(alias);        	
        }
    }
    
    /**
     * @param request
     * @param alias a non-null object with non-null fields
     */
    protected void updateCommonAliasParameters(R request, A alias) {
        alias.setDescription(request.getDescription());
        alias.setName(request.getName());			
    }
    
    /**
     * populate all common alias parameters.<BR>
     * NOTE that THIS method sets <I>alias.id</I><BR>
     * @param request
     * @param alias
     */
    protected void createIdAndUpdateAlias(R request, A alias) {
        // The id is set only here, on create; updates never change it.
        alias.setId(CollectionUtils.removeUddiPrefix(request.getKey()));
        
        // Create and update share the subclass field mapping.
        updateAlias(request, alias);
    }
    
    /**
     * @param request
     * @param alias
     * @return true: request and alias have the same id, name and description
     */
    protected boolean sameBasics(R request, A alias) {
        return (same(request.getId(), alias.getId()) && 
                same(request.getName(), alias.getName()) &&
                same(request.getDescription(), alias.getDescription()));
    }
    
    
    /**
     * @param s1
     * @param s2
     * @return true: both null, or same value
     */
    protected boolean same(String s1, String s2) {
    	
    	// Null matches only null, so null and "" count as different.
    	if (s1 == null && s2 == null) {
    		return true;
    	}
    	else if (s1 == null) {
    		return false;
    	}
    	
    	return s1.equals(s2);
    }
}
