/*
 * Builds a configuration document for a destination's SNMP settings from a nested "snmp" document
 * in the pipeline. Eight string parameters are copied under the same key names, and each missing
 * one becomes an empty string. "configId" names the configuration, and the trap flag is fixed to
 * "true" whatever the input says. Only inbound conversion is implemented; the outbound methods
 * write nothing.
 */
package com.zallador.apigateway.is.converter.centrasite;

import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class SNMPPropertiesConverter extends AbstractConverter{
	
	/**
	 * Written as "configId" so the result says which configuration it holds.
	 */
	private static final String CONFIG_ID = "centraSiteDestinationSNMPConfig";
	private static final String PARAM_HOSTNAME = "hostName";
	private static final String PARAM_PORT = "port";
	private static final String PARAM_TRANSPORT = "transport";
	private static final String PARAM_USERNAME = "userName";
	private static final String PARAM_AUTHPWD = "authorizationPassword";
	private static final String PARAM_AUTHPROTOCOL = "authorizationProtocol";
	private static final String PARAM_PRIVPWDD = "privacyPassword";
	private static final String PARAM_PRIVPROTOCOL = "privacyProtocol";
	private static final String PARAM_SENDTRAP = "sendTRAPsToCentrasite";
	private static final String PARAM_SNMP = "snmp";
	/**
	 * Not read from the input; every result gets this value for the trap flag.
	 */
	private static final String PARAM_DEFAULT_SENDTRAP = "true";
	private static final String EMPTY = "";
	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		IData snmpPropsPipeline = IDataFactory.create();
		// All parameters are read from the nested "snmp" document, not from the top level of the
		// pipeline, and its cursor is taken immediately.
		IData snmpIdata = IDataUtil.getIData(pipelineCursor, PARAM_SNMP);
		IDataCursor snmpIdataCursor = snmpIdata.getCursor();
		IDataCursor snmpPropsCursor = snmpPropsPipeline.getCursor();
		
		IDataUtil.put(snmpPropsCursor, "configId", CONFIG_ID);
		// Key names match on both sides, so a nested "port" of "162" is copied as "port" = "162",
		// while a missing "transport" is stored as "".
		IDataUtil.put(snmpPropsCursor, PARAM_HOSTNAME, IDataUtil.getString(snmpIdataCursor, PARAM_HOSTNAME) 
																== null ? EMPTY : IDataUtil.getString(snmpIdataCursor, PARAM_HOSTNAME));
		IDataUtil.put(snmpPropsCursor, PARAM_PORT, IDataUtil.getString(snmpIdataCursor, PARAM_PORT) 
																== null ? EMPTY : IDataUtil.getString(snmpIdataCursor, PARAM_PORT));
		IDataUtil.put(snmpPropsCursor, PARAM_TRANSPORT, IDataUtil.getString(snmpIdataCursor, PARAM_TRANSPORT) 
																== null ? EMPTY : IDataUtil.getString(snmpIdataCursor, PARAM_TRANSPORT));
		IDataUtil.put(snmpPropsCursor, PARAM_USERNAME, IDataUtil.getString(snmpIdataCursor, PARAM_USERNAME) 
																== null ? EMPTY : IDataUtil.getString(snmpIdataCursor, PARAM_USERNAME));
		IDataUtil.put(snmpPropsCursor, PARAM_AUTHPWD, IDataUtil.getString(snmpIdataCursor, PARAM_AUTHPWD) 
																== null ? EMPTY : IDataUtil.getString(snmpIdataCursor, PARAM_AUTHPWD));
		IDataUtil.put(snmpPropsCursor, PARAM_AUTHPROTOCOL, IDataUtil.getString(snmpIdataCursor, PARAM_AUTHPROTOCOL) 
																== null ? EMPTY : IDataUtil.getString(snmpIdataCursor, PARAM_AUTHPROTOCOL));
		IDataUtil.put(snmpPropsCursor, PARAM_PRIVPWDD, IDataUtil.getString(snmpIdataCursor, PARAM_PRIVPWDD) 
																== null ? EMPTY : IDataUtil.getString(snmpIdataCursor, PARAM_PRIVPWDD));
		IDataUtil.put(snmpPropsCursor, PARAM_PRIVPROTOCOL, IDataUtil.getString(snmpIdataCursor, PARAM_PRIVPROTOCOL) 
																== null ? EMPTY : IDataUtil.getString(snmpIdataCursor, PARAM_PRIVPROTOCOL));
		// Unlike the other parameters, this ignores any value sent in the nested document.
		IDataUtil.put(snmpPropsCursor, PARAM_SENDTRAP, PARAM_DEFAULT_SENDTRAP);
		// Releases both cursors. The document returned stays usable.
		snmpPropsCursor.destroy();
		snmpIdataCursor.destroy();
		return snmpPropsPipeline;
	}

	/**
	 * Has no outbound mapping; the pipeline is left unchanged.
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		
	}
}
