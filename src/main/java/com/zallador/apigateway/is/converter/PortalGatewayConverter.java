/*
 * Converts portal gateway definitions between the Integration Server pipeline and PortalGateway
 * objects. Reading pulls individual pipeline fields, fills in defaults and maps the externalPortal
 * document to an ExternalPortal through JSON. Writing serializes each gateway with nulls left out.
 * Before that, it replaces non-empty gateway and portal passwords with values that maskedPwdReader
 * returns for keys built from the gateway id. After serialization it reads those values again.
 * Results go under portalGatewayResponse, either as one document or as an array.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.portalgateway.model.ExternalPortal;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Optional;

public class PortalGatewayConverter extends AbstractConverter {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortalGatewayConverter.class,
			ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Shared by all instances; secrets are looked up by the gateway id followed by GATEWAY or
	 * APIPORTAL.
	 */
	private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {

		// A missing $resourceID gets a freshly generated id, so each read without one yields a new
		// gateway identity.
		String id = Optional.ofNullable(IDataUtil.getString(pipelineCursor, "$resourceID")).orElse(PGUuidStringGenerator.generate());
		String name = IDataUtil.getString(pipelineCursor, "gatewayName");
		String description = Optional.ofNullable(IDataUtil.getString(pipelineCursor, "gatewayDescription")).orElse(null);
		String apiGatewayUserName = IDataUtil.getString(pipelineCursor, "gatewayUsername");
		String apiGatewayPassword = IDataUtil.getString(pipelineCursor, "gatewayPassword");
		String apiGatewayURL = IDataUtil.getString(pipelineCursor, "gatewayURL");
		// Version defaults to 1.0 and isPublished to false when the pipeline lacks them.
		String version = Optional.ofNullable(IDataUtil.getString(pipelineCursor, "version")).orElse("1.0");
		String stageName = Optional.ofNullable(IDataUtil.getString(pipelineCursor, "stageName")).orElse(null);
		boolean isPublished = Optional.ofNullable(IDataUtil.getBoolean(pipelineCursor, "isPublished")).orElse(Boolean.FALSE);	
		
		IData asIData =  IDataUtil.getIData(pipelineCursor, "externalPortal");
		
		ObjectMapper mapper = new ObjectMapper();
		// The externalPortal document is turned into JSON and bound to ExternalPortal by a Jackson
		// mapper with default settings.
		ExternalPortal apiPortal = mapper.readValue(documentToJsonString(asIData) , ExternalPortal.class);
		
         //use the default tenant when no endpoint tenant is given
		if(apiPortal.getEndpointTenant()==null || apiPortal.getEndpointTenant().isEmpty() ) {
		apiPortal.setEndpointTenant("default");	
		}
		PortalGateway portalGateway = new PortalGateway();
		portalGateway.setId(id);
		portalGateway.setGatewayName(name);
		portalGateway.setGatewayDescription(description);
		portalGateway.setExternalPortal(apiPortal);
		portalGateway.setVersion(version);
		portalGateway.setPublished(isPublished);		
		portalGateway.setGatewayURL(apiGatewayURL);
		portalGateway.setGatewayUsername(apiGatewayUserName);
		portalGateway.setGatewayPassword(apiGatewayPassword);
		portalGateway.setStageName(stageName);
		
		return portalGateway;
		
		
	}
	
	/**
	 * Sets both passwords from the store even when they are empty, unlike maskPasswords, which
	 * skips empty ones; objects that are not a PortalGateway are left untouched.
	 */
	private void resetPasswords(Object object) {
		if(!(object instanceof PortalGateway)) {
			return;
		}
		PortalGateway portalGateway = (PortalGateway)object;

		portalGateway.setGatewayPassword(maskedPwdReader.readSecret(portalGateway.getId()+"GATEWAY"));
		portalGateway.getExternalPortal().setEndpointPassword(maskedPwdReader.readSecret(portalGateway.getId()+"APIPORTAL"));
		
	}
	
	
	private void maskPasswords(Object object) throws Exception {
		if(!(object instanceof PortalGateway)) {
			return;
		}
		PortalGateway portalGateway = (PortalGateway)object;
		
		// Any failure here, including a null external portal, is logged and rethrown as a plain
		// Exception that carries the localized message.
		try {	
			//Mask Gateway password
			if (portalGateway.getGatewayPassword() != null && portalGateway.getGatewayPassword().length() > 0) {	
				portalGateway.setGatewayPassword(maskedPwdReader.readSecret(portalGateway.getId()+"GATEWAY"));
			}
			// Mask Portal Password
			if (portalGateway.getExternalPortal().getEndpointPassword() != null && portalGateway.getExternalPortal().getEndpointPassword().length() > 0) {
				portalGateway.getExternalPortal().setEndpointPassword(maskedPwdReader.readSecret(portalGateway.getId()+"APIPORTAL"));
			}
		} catch (Exception e) {
			LocalizedMessage msg = LOG_RES.newMessage("0007.0003", new Object[] { "PORTAL CONFIGURATION", e.getMessage() });
			logger.error("0007.0003", new Object[] { "PORTAL CONFIGURATION", e.getLocalizedMessage() }, e);
			throw new Exception(msg.getMessage(), e);
		}
		
	}
	
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		// maskPasswords must run before writeValueAsString, because serialization reads the
		// passwords held on the object; resetPasswords then sets them again after the JSON exists.
		maskPasswords(object);
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
		String portalGatewayResponsePayload = mapper.writeValueAsString(object);
		
		IData portalGatewayResponseOutput = jsonStringToDocument(portalGatewayResponsePayload);
		
		IDataUtil.put(pipelineCursor,"portalGatewayResponse",portalGatewayResponseOutput);
		
		resetPasswords(object); //Re-read the stored passwords after serialization
		
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		
		// The array is sized to the input, so every object, whether a PortalGateway or not, fills
		// one slot in input order.
		IData[] portalGatewayArray = new IData[objects.length];
		int i = 0;
		ObjectMapper mapper = new ObjectMapper();
		
		for(Object object : objects) {
			
			// Each object is masked, serialized and reset in turn, so only one gateway at a time
			// holds the substituted passwords.
			maskPasswords(object);
			
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			
			String inputJsonString = mapper.writeValueAsString(object);
			
			portalGatewayArray[i++] = jsonStringToDocument(inputJsonString);
			
			resetPasswords(object); //Re-read the stored passwords after serialization
		}
		
		IDataUtil.put(pipelineCursor,"portalGatewayResponse",portalGatewayArray);
		
	}

}
