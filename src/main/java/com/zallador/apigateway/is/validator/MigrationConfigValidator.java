package com.zallador.apigateway.is.validator;

import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.apigateway.migration.MigrationAction;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The migration config validator to validate the input data values for migration service
 */
public class MigrationConfigValidator implements IInputValidator {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(MigrationConfigValidator.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	/**
	 * The input key for MigrationConfig value to represent the action
	 * this {@value #KEY_ACTION}
	 * @see MigrationAction
	 */
	private static final String KEY_ACTION = "action";
	
	/**
	 * The input key for MigrationConfig value to represent the indices format
	 * this {@value #KEY_INDICES_TYPE}
	 * @see IndicesType
	 */
	private static final String KEY_INDICES_TYPE = "indicesType";
	
	
	/**
	 * The input key for MigrationConfig value to represent the source Elastic search details
	 * this {@value #KEY_SOURCE}
	 */
	private static final String KEY_SOURCE = "sourceElasticsearch";
	
	/**
	 * The input key for MigrationConfig value to represent the source Elastic search host url
	 * this {@value #KEY_HOSTURL}
	 */
	private static final String KEY_HOSTURL = "url";
	
	/**
	 * Collects every missing key and invalid value before throwing once, so the caller sees all
	 * problems in one response.
	 */
	@Override
	public void validate(IDataCursor pipelineCursor) {
		StringBuilder msg = new StringBuilder();
		List<String> missingKeys = new ArrayList<>();
		
		String action = IDataUtil.getString(pipelineCursor, KEY_ACTION);
		// An empty action counts as missing. An unknown action adds a message but validation goes
		// on.
		if(StringUtils.isEmpty(action)) {
			missingKeys.add(KEY_ACTION);
		} else {
			MigrationAction migrationAction=MigrationAction.value(action);
			if(migrationAction==null)
				msg.append(LOG_RES.newMessage("0300.0234", action).getMessage());
		}
		// Case-insensitive match; a null action never matches, so the reindex keys are checked
		// only for a reindex request.
		if(MigrationAction.REINDEX.toString().equalsIgnoreCase(action))
			validateReindex(pipelineCursor, missingKeys, msg);
		
		if(!missingKeys.isEmpty()) {
			// The missing-key message comes after any invalid-value messages.
			msg.append(LOG_RES.newMessage("0300.0230", missingKeys).getMessage());
		}
		
		if(msg.length() > 0) {
			throw new BadRequestException(msg.toString());
		} 
	}
	
	/**
	 * Here only null counts as missing, so an empty indicesType or url reaches the value checks.
	 * The nested url is reported as "url", not with its parent key.
	 */
	private void validateReindex(IDataCursor pipelineCursor, List<String> missingKeys,StringBuilder msg){
		String indicesType=IDataUtil.getString(pipelineCursor, KEY_INDICES_TYPE);
		if(indicesType == null) {
			missingKeys.add(KEY_INDICES_TYPE);
		} else {
			IndicesType iType = IndicesType.value(indicesType);
			if(iType==null)
				msg.append(LOG_RES.newMessage("0300.0240", indicesType).getMessage());
		}
		
		IData sourceData=IDataUtil.getIData(pipelineCursor, KEY_SOURCE);
		if(sourceData == null) {
			missingKeys.add(KEY_SOURCE);
		}else {
			IDataCursor sourceDataCursor=sourceData.getCursor();
			String sourceESHostUrl=IDataUtil.getString(sourceDataCursor, KEY_HOSTURL);
			sourceDataCursor.destroy();
			if(sourceESHostUrl == null) {
				missingKeys.add(KEY_HOSTURL);
			} else {
				if(!CommonUtils.isValidURL(sourceESHostUrl))
					msg.append(LOG_RES.newMessage("0300.0238", sourceESHostUrl).getMessage());
			}
		}
	}
}
