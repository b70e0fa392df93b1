/*
 * Converts listener port configurations between Integration Server IData pipelines and
 * Configuration objects, in both directions and also as JSON. Reading walks every pipeline entry.
 * Plain values become properties, the kerberosSettings document is flattened into krb-prefixed
 * properties, and any other nested document becomes the internal ports map. Writing reverses the
 * Kerberos flattening and masks the client password. It also turns host and service lists into
 * arrays and adds the internal ports as a document. The String and JSON helpers go through these
 * same two conversions.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.converter.IConverter;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortConverter extends AbstractConverter implements IConverter {

	/**
	 * Prefix added in front of a capitalised Kerberos key on read and stripped as three characters
	 * on write, so both directions depend on its length staying three.
	 */
	private static final String KERBEROS_PREFIX = "krb";
	private static final String KERBEROS_SETTINGS = "kerberosSettings";

	/**
	 * This names represents the name definition of this bean in the spring configuration
	 */
	public static final String BEAN_NAME = "portConverter";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortConverter.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	/**
	 * Reads the pipeline entries into a listener configuration. Kerberos settings are flattened into
	 * properties prefixed with "krb", other nested documents become the internal ports.
	 * 
	 * @param pipelineCursor
	 * @return Configuration
	 * @throws BadRequestException
	 */

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException {

		Configuration.Builder builder = new Configuration.Builder();
		String key;
		Object val;

		// The listener key is read up front, but the loop below still copies the listenerKey entry
		// into the properties map, because its value is not a document.
		String configId = IDataUtil.getString(pipelineCursor, "listenerKey");

		// Rewinds the cursor so the loop visits every entry from the top, whatever position
		// getString left it at.
		pipelineCursor.home();

		Map<String, Object> properties = new HashMap<>();

		while (pipelineCursor.next()) {

			key = pipelineCursor.getKey();
			val = pipelineCursor.getValue();
			if (val instanceof IData) {
				if (KERBEROS_SETTINGS.equals(key)) {

					IData iKerbVal = (IData) pipelineCursor.getValue();
					IDataCursor iKerbCursor = iKerbVal.getCursor();
					// first() returns false for an empty kerberosSettings document, so no krb
					// properties are added; the cursor is still destroyed below.
					if (iKerbCursor.first()) {

					do {

						String kerbKey = iKerbCursor.getKey();
						// Example: the key principal becomes Principal and is stored as
						// krbPrincipal; convertToIData turns it back into principal.
						kerbKey = kerbKey.substring(0, 1).toUpperCase() + kerbKey.substring(1);
						Object kerbVal = iKerbCursor.getValue();
						properties.put(KERBEROS_PREFIX + kerbKey, kerbVal);

					} while (iKerbCursor.next());
					}

					iKerbCursor.destroy();
				} else {

					IData iDataVal = (IData) pipelineCursor.getValue();

					// Nested documents other than kerberosSettings are read as a flat
					// string-to-string map through the IData overload, which yields null if that
					// read fails.
					builder.withInternalPorts((Map<String, String>) convertToObject(iDataVal));
				}
			} else {
				properties.put(key, val);
			}

		}

		return builder.withConfigId(configId).withProperties(properties).build();

	}

	/**
	 * Writes the configuration properties into the pipeline. Kerberos properties are grouped back into
	 * a kerberosSettings document with the client password masked.
	 * 
	 * @param object
	 * @param pipelineCursor
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) {

		Configuration config = (Configuration) object;

		Map<String, Object> properties = config.getProperties();

		Map<String, Object> kerbSettings = new HashMap<>();

		for (Map.Entry<String, Object> entry : properties.entrySet()) {

			// This test is case-sensitive and runs first, while the hostsList and services tests
			// below ignore case.
			if (entry.getKey().startsWith(KERBEROS_PREFIX)) {
				// Drops the prefix and lower-cases the next character: krbClientPassword becomes
				// clientPassword, which is then stored as asterisks instead of its real value.
				String key = entry.getKey().substring(3, 4).toLowerCase() + entry.getKey().substring(4);
				if ("clientPassword".equals(key)){
					kerbSettings.put(key,"**********");
				} else {
					kerbSettings.put(key, entry.getValue());
				}
				
			} else if ("hostsList".equalsIgnoreCase(entry.getKey())) {
				List<String> hostsList = (List<String>) entry.getValue();
				if (hostsList != null) {
					// Lists are written as Object arrays; a null list leaves the key out of the
					// pipeline.
					IDataUtil.put(pipelineCursor, entry.getKey(), hostsList.toArray());
				}
			} else if ("services".equalsIgnoreCase(entry.getKey())) {
				List<String> services = (List<String>) entry.getValue();
				if (services != null) {
					IDataUtil.put(pipelineCursor, entry.getKey(), services.toArray());
				}
			} else {
				IDataUtil.put(pipelineCursor, entry.getKey(), entry.getValue());
			}
		}

		// The kerberosSettings document is added only when at least one krb property was found.
		if (!kerbSettings.isEmpty()) {
			IData kerbSettingsIdata = IDataFactory.create();
			IDataCursor kerbSettingsCursor = kerbSettingsIdata.getCursor();
			for (Map.Entry<String, Object> entry : kerbSettings.entrySet()) {
				IDataUtil.put(kerbSettingsCursor, entry.getKey(), entry.getValue());

			}
			// The cursor is released before the document is attached; the entries written through
			// it stay in kerbSettingsIdata.
			kerbSettingsCursor.destroy();
			IDataUtil.put(pipelineCursor, KERBEROS_SETTINGS, kerbSettingsIdata);
		}

		Map<String, String> internalPorts = config.getInternalPorts();

		if (internalPorts != null && !internalPorts.isEmpty()) {

			ObjectMapper mapper = new ObjectMapper();

			// Null values in the internal ports map are left out of the JSON, so they are also
			// absent from the document.
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

			String internalPortsResponsePayload = null;
			IData internalPortData = null;

			try {
				internalPortsResponsePayload = mapper.writeValueAsString(internalPorts);
				internalPortData = jsonStringToDocument(internalPortsResponsePayload);
			} catch (Exception e) {
				// On failure the error is only logged, and addInternalPorts is still written,
				// holding null.
				LOG_RES.logger().error("0009.0011", new Object[] { e.getMessage() }, e.getCause());
			}
			IDataUtil.put(pipelineCursor, "addInternalPorts", internalPortData);
		}

	}

	/**
	 * A port is listed only when it has a port number and is not a diagnostic listener.
	 * 
	 * @param port
	 * @return true if the port is listed
	 */
	private static boolean isValidPort(Configuration port) {
		boolean result = false;
		Map<String, Object> props = port.getProperties();
		if (props.containsKey("port") && !"Diagnostic".equals(props.get("listenerType"))) {
			result = true;
		}
		return result;
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

		// Only ports that pass isValidPort are kept, so the listeners array can be shorter than
		// the input or empty; each keeps its null-valued properties.
		List<IData> portsIData = new ArrayList<>();

		ObjectMapper mapper = new ObjectMapper();

		for (Object object : objects) {

			Configuration port = (Configuration) object;
			if (isValidPort(port)) {
				String portsResponsePayload = mapper.writeValueAsString(port.getProperties());
				IData portIData = jsonStringToDocument(portsResponsePayload);
				portsIData.add(portIData);
			}
		}
		IDataUtil.put(pipelineCursor, "listeners", portsIData.toArray(new IData[portsIData.size()]));

	}

	@Override
	public Object convertToObject(IData iDataVal) {
		Map<String, String> mapVal = null;

		try {
			String payload = documentToJsonString(iDataVal);
			ObjectMapper mapper = new ObjectMapper();
			// The target type is a string-to-string map; on any error the message is logged and
			// null is returned.
			TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
			};
			mapVal = mapper.readValue(payload, typeRef);
		} catch (Exception e) {
			LOG_RES.logger().error("0009.0011", new Object[] { e.getMessage() }, e.getCause());
		}

		return mapVal;
	}
	
	/**
	 * Parses the JSON into IData and reads it through the cursor overload; any failure prints the
	 * stack trace and returns null.
	 */
	public Object convertToObject(String jsonPayload){

		try {

			IData iData = CommonUtils.jsonStringToDocument(jsonPayload);
			IDataCursor cursor = iData.getCursor();
			return this.convertToObject(cursor);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}
	/**
	 * Builds a fresh document through convertToIData, so the JSON carries the masked client
	 * password and the regrouped Kerberos settings.
	 */
	public String convertToJsonString(Object object) throws Exception {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		convertToIData(object, cursor);
		return documentToJsonString(idata);
	}

}
