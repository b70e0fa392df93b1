/*
 * Stores password store entries (PassmanData) in the local entity store through the inherited
 * persistence handler, keyed by entity id. It offers create, update, get, load and delete, plus a
 * listing of every stored id. Nothing here sends a cluster notification; the methods only read or
 * write the store and write trace logs.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.List;

public class PassmanManager extends BaseManager<PassmanData> {

	public static final String BEAN_NAME="passmanManager";
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PassmanManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final PGLogger logger = LOG_RES.logger();
	
	public PassmanManager(){
		super(NotifierType.PASSMAN_MANAGER, GatewayEntityType.PASSMAN_STORE);
	}
	
	/**
	 * Does the same saveEntity call as update, so saving an existing id overwrites it instead of
	 * failing.
	 */
	public void create(PassmanData _data) {
		logger.traceString("Creating Passman Data");
		
		getPersistenceHandler().saveEntity(_data.getEntityId(), _data);
		logger.traceString("Succesfully created passman data");
	}

	public void update(PassmanData _data) {
		logger.traceString("Updating Passman data");
		getPersistenceHandler().saveEntity(_data.getEntityId(), _data);
	}
	
	/**
	 * Returns null when no entry exists for the id; the miss is only logged when trace is on.
	 */
	public PassmanData get(String Id){
		
		boolean isTraceEnabled = logger.isTraceEnabled();
		if(isTraceEnabled) {
			logger.traceString("read passman handle - " + Id);
		}

		PassmanData _data = getPersistenceHandler().getEntity(Id);

		if(_data == null && isTraceEnabled) {
			logger.traceString("could not able to locate the handle - " + Id);
		}

		return _data;
	}

	/**
	 * Same as get, but reads through the handler's load instead of getEntity, and also returns
	 * null on a miss.
	 */
	public PassmanData load(String Id){
		
		boolean isTraceEnabled = logger.isTraceEnabled();
		if(isTraceEnabled) {
			logger.traceString("read passman handle - " + Id);
		}

		PassmanData _data = getPersistenceHandler().load(Id);

		if(_data == null && isTraceEnabled) {
			logger.traceString("could not able to locate the handle - " + Id);
		}

		return _data;
	}
	
	public List<PassmanData> getAll(){
		logger.traceString("read all available passman handle");

		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}
	
	public void delete(String Id){
		boolean isTraceEnabled = logger.isTraceEnabled();
		if(isTraceEnabled) {
			logger.traceString("delete handle - " + Id);
		}

		// The entry is looked up first, so deleting an unknown id does nothing and is only logged.
		PassmanData _data = get(Id);
		if (_data != null) {
			getPersistenceHandler().deleteEntity(Id);
		} else {
			if(isTraceEnabled) {
				logger.traceString("delete handle - Could not locate handle - " + Id);
			}
		}
	}

	/**
	 * Collects getId() of every entry in the order getAll returns them; an empty store gives an
	 * empty array. Entries are saved under getEntityId(), while this list uses getId().
	 */
	public String[] listESPassmanHandles(){
		
		List<String> handles = new ArrayList<>();
		List<PassmanData> passmanList =  getAll();
		for( PassmanData passman : passmanList){
			handles.add(passman.getId());
		}
		
		return handles.toArray(new String[0]);
	}
}
