/*
 * Keeps installed IS package records: create hands the package to ISPackageManager, gives it a
 * UUID if it has no id, saves it and sends a create notification. On receiving that notification,
 * notifyCreate reloads the package by id and hands it to ISPackageManager again. Reads go straight
 * to the inherited persistence handler.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.ISPackages;
import com.zallador.apigateway.core.administration.ISPackageManager;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.List;

public class ISPackagesManager extends BaseManager<ISPackages> {
	
	public static final String BEAN_NAME = "isPackagesManager";
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPackagesManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();
    
    /**
     * Set through setIsPackageManager. create and notifyCreate both dereference it.
     */
    private ISPackageManager isPackageManager;
    
    public ISPackagesManager()
    {
        super(NotifierType.IS_PACKAGES_MANAGER,GatewayEntityType.IS_PACKAGES);
    }
    
    public ISPackageManager getIsPackageManager() {
		return isPackageManager;
	}

	public void setIsPackageManager(ISPackageManager isPackageManager) {
		this.isPackageManager = isPackageManager;
	}

    /**
     * ISPackageManager.create runs before the id is assigned, so it may see a package with no id.
     * If it throws, nothing is saved and no notification is sent.
     */
    public void create(ISPackages _pkg) throws Exception {
    	logger.traceString("Installing _pkg");
    	isPackageManager.create(_pkg);
		// A null or empty id is replaced with a generated UUID string; an existing id is kept.
		if(_pkg.getId() == null || _pkg.getId().isEmpty()) {
			_pkg.setId(PGUuidStringGenerator.generate());
		}
		getPersistenceHandler().saveEntity(_pkg.getEntityId(), _pkg);
		NotifyData notifyData = new NotifyData(NotifierType.IS_PACKAGES_MANAGER, _pkg.getId());
		sendCreateNotification(notifyData);
		logger.traceString("Succesfully installed package");
    }

    public void update(ISPackages _pkg) throws Exception {
      
    }

    public ISPackages get(String Id) {
    	// The trace flag is read once and reused, so the not-found message is also logged only at
    	// trace level.
    	boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled) {
			logger.traceString("read pkg info - " + Id);
		}
        ISPackages _pkg =  getPersistenceHandler().getEntity(Id);
                
        if(_pkg == null && isTraceEnabled) {
            logger.traceString("could not able to locate the pkg - " + Id);
        }
        return _pkg;
    }

    public List<ISPackages> getAll() {
        logger.traceString("read all available pkg");
        return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
    }

    public void delete(String Id) throws Exception {
        
    }
    
    @Override
	public void notifyCreate(NotifyData notifyData) {
    	super.notifyCreate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.debug("ISPackagesManagerNotificationSender notifyCreate: cache for id: " + id);
		}
		try {
			ISPackages _pkg = get(id);
			if (_pkg != null) {
				isPackageManager.create(_pkg);
			}
		} catch (Exception e) {
			logger.errorStackTrace("0400.0001", e);
		}
	}
    
    /**
     * Exposes the inherited handler itself, so callers can read or write packages without going
     * through create and its notification.
     */
    public PersistenceHandler.GatewayPersistenceHandler<String, ISPackages> getIsPackagesPersistenceHandler() {
	    return getPersistenceHandler();
	    }

}
