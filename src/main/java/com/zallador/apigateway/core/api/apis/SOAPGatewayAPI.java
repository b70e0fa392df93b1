/*
 * Specializes the gateway API base class for SOAP APIs. It builds default mocked responses for
 * each operation: a REST mock for its REST-enabled path, plus shared 200 and 500 SOAP envelopes
 * filled from its soap and soap12 bindings. Activation copies the referenced files into a temp
 * folder and points the definition's base WSDL URI at it. cleanReferencedFolder later trims that
 * URI back to the temp folder and deletes it. The nested operation classes delegate to the base
 * operations, except that the updater copies the old root file folder and the mock enabler
 * regenerates default mocks.
 */
package com.zallador.apigateway.core.api.apis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.mock.MockedResponse;
import com.zallador.apigateway.api.model.soap.RestEnabledPath;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPBinding;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.core.api.operations.BaseAPIOperations;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.validators.APIValidator;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.mediators.errorprocessing.ErrorProcessingUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SOAPGatewayAPI extends BaseGatewayAPI<SOAPGatewayAPI>{

	/**
	 * SOAP 1.1 envelope template; the single %s receives the binding's output message.
	 */
	private static final String SOAP_RESPONSE = "<soapenv:Envelope"
			+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ " <soapenv:Body> %s </soapenv:Body> </soapenv:Envelope>";
	
	/**
	 * Same envelope with the SOAP 1.2 namespace, chosen for bindings of type "soap12".
	 */
	private static final String SOAP_12_RESPONSE = "<soapenv:Envelope"
			+ " xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">"
			+ " <soapenv:Body> %s </soapenv:Body> </soapenv:Envelope>";
	/**
	 * Fault envelope for "soap" bindings; %s receives the global "defaultErrorMessage" error
	 * property.
	 */
	private static final String SOAP_FAULT_RESPONSE = "<soapenv:Envelope"
		+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
		+ " <soapenv:Body> <soapenv:Fault> <faultcode xmlns:ns2="
		+ "\"http://www.w3.org/2003/05/soap-envelope\">soapenv:Server</faultcode> <faultstring>"
		+ " %s </faultstring> </soapenv:Fault>"
		+ " </soapenv:Body> </soapenv:Envelope>";
	
	/**
	 * Fault envelope chosen for "soap12" bindings, filled the same way as the "soap" fault.
	 */
	private static final String SOAP_12_FAULT_RESPONSE = "<soapenv:Envelope"
			+ " xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">"
			+ " <soapenv:Body> <soapenv:Fault> <faultcode xmlns:ns2="
			+ "\"http://www.w3.org/2003/05/soap-envelope\">soapenv:Server</faultcode> <faultstring>"
			+ " %s </faultstring> </soapenv:Fault>"
			+ " </soapenv:Body> </soapenv:Envelope>";
	 	
	/**
	 * A REST-enabled path gets a generic mocked response, with its display name defaulting to its
	 * name. Each soap or soap12 binding then adds one body, keyed by its type, to the operation's
	 * shared 200 response and shared 500 fault response. Operations with null bindings get neither
	 * response.
	 */
	@Override
	public void generateDefaultMockedResponses() throws Exception {
		SOAPAPI apiDef = (SOAPAPI)getApiDefinition();
		Set<SOAPOperation> operations = apiDef.getOperationsInfo();
		if(operations == null || operations.isEmpty())
			return;
		for(SOAPOperation eachOperation : operations) {
			// first take care of REST Part
			RestEnabledPath path = eachOperation.getRestEnabledPath();
			if(path != null) {
				// generate the mocked responses
				String key = path.getName();
				logger.debugString("Generating mocked response for the path" + key);
				if(path.getDisplayName() == null)
					path.setDisplayName(key);
				generateMockedResponse(new  ArrayList<String>(), path, null, null) ;
			}

			// take care of SOAP Part
			List<SOAPBinding> bindings = eachOperation.getBindings();
			if(bindings == null)
				continue;
			logger.debugString(()->"Generating mocked response for the operation"+eachOperation.getName());
			MockedResponse mockedResponse = new MockedResponse();
			MockedResponse errorMockedResponse = new MockedResponse();

			for(SOAPBinding eachBinding : bindings) {
				String type = eachBinding.getType();
				// Bindings with an empty type are skipped, and types other than soap and soap12
				// fail the next check, so they add nothing.
				if(type.isEmpty()) continue;
				if("soap".equals(type) || "soap12".equals(type)) {
					String outputMessage = eachBinding.getOutputMessage();
					// A missing output message, or the literal text "null", gives an envelope with
					// an empty body instead of the word null.
					if(outputMessage == null || "null".equals(outputMessage))
						outputMessage = "";

					// Example: type "soap" with output "<x/>" yields the 1.1 envelope whose Body
					// holds " <x/> ", while "soap12" picks the 1.2 namespace.
					mockedResponse.addResponseBody(type, String.format("soap".equals(type)?SOAP_RESPONSE:SOAP_12_RESPONSE,outputMessage));
					errorMockedResponse.addResponseBody(type, String.format("soap".equals(type)?SOAP_FAULT_RESPONSE:SOAP_12_FAULT_RESPONSE,
							 (String) ErrorProcessingUtils.getGlobalErrorProperty("defaultErrorMessage")));
					logger.debugString(()-> "Done: Setting the mocked response (200 & 500) for the operation"+type);
				}
			}
			// Both responses are registered even when no binding matched, so an operation with
			// only non-SOAP bindings gets 200 and 500 mocks with no bodies.
			eachOperation.addMockedResponse("200", mockedResponse);
			eachOperation.addMockedResponse("500", errorMockedResponse);
		}		 
	}
	
	/**
	 * Does nothing for SOAP APIs: no mocked responses are carried over from oldApi.
	 */
	@Override
	public void retainDefaultMockedResponses(SOAPGatewayAPI oldApi) throws Exception{
		return;
	}
	
	/**
	 * Returns as soon as any operation is enabled. Otherwise it logs and throws a bad request
	 * whose message says to "add" an operation when there is no definition or no operations, or to
	 * "expose" one when operations exist but all are disabled.
	 */
	@Override
	public void checkIfOperationExists() throws Exception {
		String operation = "operation";
		String add = "add";
		if(getApiDefinition() != null) {
			SOAPAPI apiDef = (SOAPAPI)getApiDefinition();
			if(apiDef.getOperationsInfo() != null && !apiDef.getOperationsInfo().isEmpty()) {
				for(SOAPOperation soapOp : apiDef.getOperationsInfo()) {
					if(soapOp.getEnabled())
						return;
				}
				add = "expose";
			}
		}
		log.logAndThrowException("0001.0111", new Object [] {operation,  getApiName(), add, operation}, "error", "badRequest");
	}

	/**
	 * Deep copy made by a Jackson JSON round trip, so only state that Jackson writes and reads
	 * back survives in the copy.
	 */
	@Override
	public SOAPGatewayAPI cloneAPI() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		String apiString = mapper.writeValueAsString(this);
		return mapper.readValue(apiString, SOAPGatewayAPI.class);
	}
	
	@Override
	public SOAPGatewayAPI createNewVersion(ImporterContext context) throws Exception {
		return super.createNewVersion(context);
	}
	
	/**
	 * Passes each operation's REST-enabled path, which may be null, to convertToNewPath; a null
	 * operation set leaves the model unchanged.
	 */
	@Override
	public void convertToNewModel() {
        logger.debugString("Converting to new model for SOAP API");
        SOAPAPI apiDef = (SOAPAPI)getApiDefinition();
        Set<SOAPOperation> operations = apiDef.getOperationsInfo();
        if(operations == null)
            return;
        operations.forEach(operation ->  convertToNewPath(operation.getRestEnabledPath()));
    }
	
	/**
	 * Returns this unchanged when there is no definition or no operations; otherwise converts each
	 * operation's REST path back and returns this.
	 */
	@Override
	public SOAPGatewayAPI convertToOldModel() {
        SOAPAPI apiDef = (SOAPAPI)getApiDefinition();
        if(apiDef == null)
            return this;
        Set<SOAPOperation> operations = apiDef.getOperationsInfo();
        if(operations == null)
            return this;
        operations.forEach(operation ->  {
            logger.debugString(()->"Converting to new path for : " + operation.getName());
            convertToOldPath(operation.getRestEnabledPath(), null);
        });
        return this;
    }
	
	/**
	 * Validates operation visibility, copies the API's referenced files into a new temp folder,
	 * and sets the base WSDL URI to that folder plus the root file folder when one is set.
	 * Example: temp /tmp/t1 with root folder wsdl gives /tmp/t1/wsdl.
	 */
	public static void createReferenceFolder(GatewayAPI api, ILogger logger) throws BadRequestException, IOException, Exception {
		SOAPAPI apiDef = (SOAPAPI) api.getApiDefinition();
        APIValidator.validateSoapOperationsVisibility(apiDef.getOperationsInfo());
        String rootFolder = apiDef.getRootFileFolder();
        String destLocation = FileUtil.createTempFolder();
        String newDestLocation = rootFolder == null ? destLocation : destLocation + File.separator + rootFolder;
        CommonUtils.createReferencedFolders(destLocation, api.getReferencedFiles(), null, logger);
        apiDef.setBaseWsdlUri(newDestLocation);
    }
	
	/**
	 * Trims the base WSDL URI by the length of the root file name's parent directory plus one
	 * separator, then drops any trailing separator, and deletes what is left. Example: URI
	 * /tmp/t1/wsdl (12 chars) with root file wsdl/a.wsdl has parent wsdl (4 chars), so 12-4-1=7
	 * characters are kept, giving /tmp/t1.
	 */
	public void cleanReferencedFolder(PGLogger logger) {
        String fileLocation = ((SOAPAPI) this.getApiDefinition()).getBaseWsdlUri();
        if(fileLocation == null) return;
        String rootFileName = getRootFileName();
        if (rootFileName != null) {
            int length = fileLocation.length();
            String rootFileParent = new File(rootFileName).getParent();
            if(rootFileParent != null && length > rootFileParent.length())
                fileLocation = fileLocation.substring(0, length - rootFileParent.length() - 1);
        }
        if(fileLocation.endsWith(File.separator))
            fileLocation = fileLocation.substring(0, fileLocation.length() - 1);
        FileUtil.cleanUpTempFolder(fileLocation, logger);
    }
		
	public static class SOAPAPICreator extends BaseAPIOperations.BaseAPICreator<SOAPGatewayAPI>{
		@Override
		public SOAPGatewayAPI execute(ImporterContext context) throws Exception {return super.execute(context);}}
	
	
	public static class SOAPAPIUpdator extends BaseAPIOperations.BaseAPIUpdator<SOAPGatewayAPI>{

		public SOAPAPIUpdator(SOAPGatewayAPI api) { super(api); }
		/**
		 * After the base update, stores the folder of the old API's root file name in the new
		 * definition, where createReferenceFolder reads it to build the base WSDL URI.
		 */
		@Override
		public SOAPGatewayAPI execute(ImporterContext context) throws Exception {
			SOAPGatewayAPI api = super.execute(context);
			if(oldApi.getRootFileName() != null) {
				String rootFileFolder = FileUtil.getFileLocation(oldApi.getRootFileName());
				((SOAPAPI)api.getApiDefinition()).setRootFileFolder(rootFileFolder);
			}
			return api;
		}
	}
	public static class SOAPAPIDeletor extends BaseAPIOperations.BaseAPIDeletor<SOAPGatewayAPI>{
		public SOAPAPIDeletor(SOAPGatewayAPI api) { super(api); }
		@Override
		public SOAPGatewayAPI execute(ImporterContext context) throws Exception { return super.execute(context);}
	}
	
	
	public static class SOAPAPIActivator extends BaseAPIOperations.BaseAPIActivator<SOAPGatewayAPI>{
		public SOAPAPIActivator(SOAPGatewayAPI api) { super(api); }
		@Override
		public SOAPGatewayAPI execute(ImporterContext context) throws Exception {
			// Builds the reference folder before the base activation, then removes it if the
			// response status is not SUCCESS; on any exception it also removes it and rethrows.
			try {
				SOAPGatewayAPI.createReferenceFolder(this.api, BaseGatewayAPI.logger);
				SOAPGatewayAPI soapGatewayAPI = super.execute(context);
				if(APIResponse.ResponseStatus.SUCCESS != context.getResponse().getResponseStatus())
                    api.cleanReferencedFolder(BaseGatewayAPI.logger);
				return soapGatewayAPI;
			} catch(Exception e) {
				api.cleanReferencedFolder(BaseGatewayAPI.logger);
				throw e;
			}
		}
	}

	public static class SOAPAPIDeactivator extends BaseAPIOperations.BaseAPIDeactivator<SOAPGatewayAPI>{
		public SOAPAPIDeactivator(SOAPGatewayAPI api) { super(api); }
		@Override
		public SOAPGatewayAPI execute(ImporterContext context) throws Exception { return super.execute(context); }
	}
	
	public static class SOAPAPIMockEnabler extends BaseAPIOperations.BaseAPIMockEnabler<SOAPGatewayAPI>{

		public SOAPAPIMockEnabler(SOAPGatewayAPI api) {	super(api); }

		/**
		 * Returns null when the base enabler yields null; otherwise it regenerates default mocks
		 * unless the context asks to retain the existing ones.
		 */
		@Override
		public SOAPGatewayAPI execute(ImporterContext context) throws Exception {
			SOAPGatewayAPI mockedApi = super.execute(context);
			if(mockedApi == null)
				return null;
			if(!context.isRetainDefaultMockResponse())
				mockedApi.generateDefaultMockedResponses();
			return mockedApi;
		}
		
	}

	public static class SOAPAPIMockDisabler extends BaseAPIOperations.BaseAPIMockDisabler<SOAPGatewayAPI>{
		public SOAPAPIMockDisabler(SOAPGatewayAPI api) { super(api); }
		@Override
		public SOAPGatewayAPI execute(ImporterContext context) throws Exception { return super.execute(context); }
	}

}
