/*
 * Builds a configuration document for a destination's communication settings from the incoming
 * pipeline. Values are read under the pipeline's own key names and written under the configuration
 * key names, with "configId" fixed to name the configuration type. Any missing value becomes an
 * empty string. Only the inbound direction is implemented; the two outbound methods leave the
 * pipeline unchanged.
 */
package com.zallador.apigateway.is.converter.centrasite;

import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class CSCommunicationConverter extends AbstractConverter {
	
	/**
	 * Stored under "configId" so the resulting document identifies which configuration it holds.
	 */
	private static final String CONFIG_ID = "centraSiteDestinationCommunicationConfig";
	private static final String CONFIG_PARAM_USERNAME = "userName";
	private static final String CONFIG_PARAM_PASSWORD = "password";
	private static final String CONFIG_PARAM_PROTOCOL = "protocol";
	private static final String CONFIG_PARAM_HOSTNAME = "hostName";
	private static final String CONFIG_PARAM_TARGETNAME = "targetName";
	private static final String CONFIG_PARAM_UDDIPORT = "UDDIPort";
	private static final String CONFIG_PARAM_GWASSETID = "gatewayAssetId";
	private static final String CONFIG_PARAM_REPORTPERFORMANCE = "reportPerformanceData";
	private static final String CONFIG_PARAM_PUBLISHINTERVAL = "publishInterval";
	
	/**
	 * Pipeline-side names, paired one-to-one with the configuration names above; for example
	 * "csUsername" in the pipeline becomes "userName" in the result, and "port" becomes
	 * "UDDIPort".
	 */
	private static final String IDATA_PARAM_USERNAME = "csUsername";
	private static final String IDATA_PARAM_PASSWORD = "csPassword";
	private static final String IDATA_PARAM_PROTOCOL = "protocol";
	private static final String IDATA_PARAM_HOSTNAME = "hostName";
	private static final String IDATA_PARAM_TARGETNAME = "targetName";
	private static final String IDATA_PARAM_UDDIPORT = "port";
	private static final String IDATA_PARAM_GWASSETID = "gatewayAssetId";
	
	private static final String CONFIG_DEFAULT_REPORTPERFORMANCE = "false";
	private static final String CONFIG_DEFAULT_PUBLISHINTERVAL = "60";
	
	private static final String EMPTY = "";
	

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		// A fresh document is built rather than the pipeline being modified, so the caller's
		// pipeline stays as it was.
		IData csCommPipeline = IDataFactory.create();
		IDataCursor csCommCursor = csCommPipeline.getCursor();
		
		IDataUtil.put(csCommCursor, "configId", CONFIG_ID);
		// Each lookup runs twice, once for the null test and once for the value; an absent key
		// yields "" rather than a missing entry, so the result always carries all seven parameters
		// plus "configId".
		IDataUtil.put(csCommCursor, CONFIG_PARAM_USERNAME, IDataUtil.getString(pipelineCursor, IDATA_PARAM_USERNAME) 
																== null ? EMPTY : IDataUtil.getString(pipelineCursor, IDATA_PARAM_USERNAME));
		IDataUtil.put(csCommCursor, CONFIG_PARAM_PASSWORD, IDataUtil.getString(pipelineCursor, IDATA_PARAM_PASSWORD) 
																== null ? EMPTY : IDataUtil.getString(pipelineCursor, IDATA_PARAM_PASSWORD));
		IDataUtil.put(csCommCursor, CONFIG_PARAM_PROTOCOL, IDataUtil.getString(pipelineCursor, IDATA_PARAM_PROTOCOL) 
																== null ? EMPTY : IDataUtil.getString(pipelineCursor, IDATA_PARAM_PROTOCOL));
		IDataUtil.put(csCommCursor, CONFIG_PARAM_HOSTNAME, IDataUtil.getString(pipelineCursor, IDATA_PARAM_HOSTNAME) 
																== null ? EMPTY : IDataUtil.getString(pipelineCursor, IDATA_PARAM_HOSTNAME));
		IDataUtil.put(csCommCursor, CONFIG_PARAM_TARGETNAME, IDataUtil.getString(pipelineCursor, IDATA_PARAM_TARGETNAME) 
																== null ? EMPTY : IDataUtil.getString(pipelineCursor, IDATA_PARAM_TARGETNAME));
		IDataUtil.put(csCommCursor, CONFIG_PARAM_UDDIPORT, IDataUtil.getString(pipelineCursor, IDATA_PARAM_UDDIPORT) 
																== null ? EMPTY : IDataUtil.getString(pipelineCursor, IDATA_PARAM_UDDIPORT));
		IDataUtil.put(csCommCursor, CONFIG_PARAM_GWASSETID, IDataUtil.getString(pipelineCursor, IDATA_PARAM_GWASSETID) 
																== null ? EMPTY : IDataUtil.getString(pipelineCursor, IDATA_PARAM_GWASSETID));
		// Only the new document's cursor is released here; pipelineCursor belongs to the caller
		// and is left open.
		csCommCursor.destroy();
		return csCommPipeline;
	}

	/**
	 * Has no outbound mapping; nothing is written to the pipeline.
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		
	}
}
