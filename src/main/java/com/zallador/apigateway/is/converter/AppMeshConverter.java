/*
 * Reads an app-mesh configuration file uploaded as a MIME stream and returns it as a Map. It also
 * writes config objects back to the pipeline under appMeshConfig. Inbound, contentStream goes to
 * the createMimeData service, then extractContent is called for each part. The last part's content
 * is decoded as UTF-8 and parsed as JSON, with YAML as the fallback. Outbound, objects go through
 * Jackson JSON into IData documents.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.zallador.apigateway.core.manager.AppMeshManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class AppMeshConverter extends AbstractConverter {
	
	public static final String BEAN_NAME = "appMeshConverter";	

	public static final String APP_MESH_CONFIG = "appMeshConfig";
	
	/**
	 * Logging resources are registered under AppMeshManager rather than this converter.
	 */
	private static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AppMeshManager.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	private static ILogger LOGGER = LOG_RES.logger();

	/**
	 * Both mappers are shared by all calls on this instance and are not reconfigured after
	 * construction.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	
	YAMLMapper yamlMapper = new YAMLMapper();
	
	@Override
	public Object convertToObject(IDataCursor idc) throws Exception {
		Object contentStream = IDataUtil.get(idc, "contentStream");
		// A missing stream fails before any service is invoked.
		if(contentStream == null)
			throw new BadRequestException("No Config file provided. Please provide config file");
		IData mimeSrvcInput = IDataFactory.create();
		IDataCursor mimeSrvcInputCursor = mimeSrvcInput.getCursor();
		IDataUtil.put(mimeSrvcInputCursor, "input", contentStream);
		// Get mime data Object
		ISServiceManager service = (com.zallador.apigateway.is.managers.ISServiceManager) BeanConfigUtil
				.getInstance().getBean("serviceManager");
		IData responseIData = service.doInvoke("apigateway.internalEsbServices", "createMimeData", mimeSrvcInput);
		IDataCursor cursor = responseIData.getCursor();
		Object mimeData = IDataUtil.get(cursor, "mimeData");
		// numParts defaults to -1 when absent, so the loop is skipped, idata stays null and the
		// method returns null.
		int numParts = IDataUtil.getInt(cursor, "numParts", -1);
		LOGGER.info("0001.0075", new Object[] { numParts });
		IData idata = null;
		String configPayload;
		// Each pass overwrites idata, so only the last part is used. With 3 parts, indexes 0, 1
		// and 2 are extracted, but only part 2 is parsed.
		for (int index = 0; index < numParts; index++) {
			IData extractContentInput = IDataFactory.create();
			IDataCursor extractContentCursor = extractContentInput.getCursor();
			IDataUtil.put(extractContentCursor, "index", index);
			IDataUtil.put(extractContentCursor, "mimeData", mimeData);
			idata = service.doInvoke("apigateway.internalEsbServices", "extractContent", extractContentInput);
		}
		if (idata != null) {
			Object contentObj = IDataUtil.get(idata.getCursor(), "content");
			// The cast assumes the content is a ByteArrayInputStream, and any other type throws
			// ClassCastException.
			ByteArrayInputStream byteArrayInputStream = (ByteArrayInputStream)contentObj;
			configPayload = convertToString(byteArrayInputStream);
			Map map;
			try {
				// Only a JsonParseException triggers the YAML retry. Valid JSON that is not an
				// object throws a mapping exception, which propagates.
				map = mapper.readValue(configPayload, Map.class);
	       	}catch(JsonParseException jsonParseException) {
	       		map = yamlMapper.readValue(configPayload, Map.class);
	       	}	
			return map;
		} else
			return null;
	}

	@Override
	public void convertToIData(Object object, IDataCursor idc) throws Exception {		
		// A null object writes nothing, leaving appMeshConfig absent.
		if (object == null) {
			return;
		}
		String jsonPayload = mapper.writeValueAsString(object);
		IData iData = jsonStringToDocument(jsonPayload);
		IDataUtil.put(idc, APP_MESH_CONFIG, iData);
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> appMeshIdata = new ArrayList<>();

		for (Object obj : objects) {
			String jsonPaylod = mapper.writeValueAsString(obj);
			IData iData = jsonStringToDocument(jsonPaylod);
			appMeshIdata.add(iData);
		}
		// Arrays use the same appMeshConfig key as a single object, and an empty input gives an
		// empty array.
		IDataUtil.put(pipelineCursor, APP_MESH_CONFIG, appMeshIdata.toArray(new IData[appMeshIdata.size()]));
	}
	
	/**
	 * The stream is decoded as UTF-8 and is not closed here.
	 */
	private String convertToString(InputStream stream) throws IOException {
		StringWriter writer = new StringWriter();
		IOUtils.copy(stream, writer, "UTF-8");
		return writer.toString();
	}

}
