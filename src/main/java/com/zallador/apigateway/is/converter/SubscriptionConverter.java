/*
 * Turns subscription request documents from an Integration Server pipeline into
 * SubscriptionRequest or SubscriptionSwitchRequest objects by way of JSON text, and writes
 * response objects back into a pipeline held by the context. Reading checks the "subscriptions"
 * key first and then "subscriptionsSwitch", and any mapping failure becomes a BadRequestException.
 * Writing serializes the object with a masked or unmasked password store chosen from the context.
 * It then empties the context's source pipeline through the clearPipeline service and copies the
 * converted document into it. The context therefore needs its source IData set before the
 * context-taking convertToIData is called.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.packages.SubscriptionRequest;
import com.zallador.apigateway.packages.SubscriptionSwitchRequest;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionConverter extends AbstractConverter<Object, SubscriptionConverter.SubscriptionConverterContext> {

	//=====================Constants=================
	static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.PACKAGE_MANAGEMENT);
	//=====================Constants=================

	private final ILogger logger = LOG_RES.logger();
	private final ObjectMapper mapper = new ObjectMapper(); 
	
	public SubscriptionConverter(){
		// With NON_NULL inclusion, null fields are left out of the JSON that convertToIData
		// writes, so they never show up as keys in the rebuilt pipeline. The same mapper instance
		// also does the reading.
		this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws Exception {

		// When both keys are present, only "subscriptions" is converted and the switch document is
		// ignored. When neither is present the method returns null.
		IData subscription = IDataUtil.getIData(pipelineCursor, "subscriptions");
		if(subscription != null){
			return convertToSubscriptionRequest(subscription, SubscriptionRequest.class);
		}

		IData subscriptionSwitch = IDataUtil.getIData(pipelineCursor, "subscriptionsSwitch");
		if(subscriptionSwitch != null){
			return convertToSubscriptionRequest(subscriptionSwitch, SubscriptionSwitchRequest.class);
		}

		return null;
	}

	/**
	 * Any failure in the JSON round trip is logged with its cause and replaced by a
	 * BadRequestException carrying only the generic text "Invalid request", so callers never see
	 * the underlying parse error.
	 */
	private <T> T convertToSubscriptionRequest(IData subscription, Class<T> entityClass){
		try{
			String subscriptionJsonPayload = documentToJsonString(subscription);
			T subscriptionRequest = mapper.readValue(subscriptionJsonPayload, entityClass);
			
			logger.debugString(() -> "Successfully converted to subscription request");
			
			return subscriptionRequest;
			
		} catch(Exception ex){
			ILogger.LazyDebugString lazyDebugString = () -> "Error while converting the request to subscription request - " + ex.getMessage();
			logger.errorString(lazyDebugString);
			LOG_RES.logger().debugStackTrace(lazyDebugString, ex);
			throw new BadRequestException("Invalid request");
		}
	}
	
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		//no implementation
	}

	
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor, SubscriptionConverterContext context) throws Exception {
		
		// Secrets stay masked by default, and this covers a null context too. Only a context whose
		// maskPassword was explicitly set to false switches to the unmasked store.
		PassmanStore store = PassmanStore.maskedStore;
		if ( context != null && !context.isMaskPassword() ){
			store = PassmanStore.unMaskedStore;
		}
		
		// Serialization happens inside the try-with-resources block, so the chosen store is in
		// effect while secret fields are written and is closed once the block exits.
		try ( PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter( store ) ){
			String responsePayload = mapper.writeValueAsString(object);
			IData responseOutput = jsonStringToDocument(responsePayload);
			// Clearing before the copy replaces the pipeline contents instead of merging into
			// them. Without it, keys that are not in the response would stay in the caller's
			// pipeline next to the new ones.
			clearPipeline(context.getSrcIData());
			IDataUtil.copy(responseOutput, context.getSrcIData());
		}
		
	}
	
	
	private void clearPipeline(IData pipeline) throws Exception {
		
		getServiceManager().doInvoke("pub.flow", "clearPipeline", pipeline);
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		//no implementation
	}

	/**
	 * The service manager is looked up from the bean registry on every call rather than being
	 * cached in a field.
	 */
	private ISServiceManager getServiceManager() {
		return (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
	 }
	
	/**
	 * Inner Class to track additional context
	 */
	public static class SubscriptionConverterContext implements ConverterContext{

		/**
		 * Free-form key/value parameters for callers. This converter never reads them itself.
		 */
		private Map<String, Object> context = new HashMap<String,Object>();
		
		private IData srcIData;
		
		/**
		 * Starts as true, so a context created without calling setMaskPassword keeps secrets
		 * masked.
		 */
		private boolean maskPassword = true;
		
		public boolean isMaskPassword() {
			return maskPassword;
		}

		public void setMaskPassword(boolean maskPassword) {
			this.maskPassword = maskPassword;
		}
		
		public IData getSrcIData() {
			return srcIData;
		}

		public void setSrcIData(IData srcIData) {
			this.srcIData = srcIData;
		}

		public void addContextParam(String key, Object value){
			this.context.put(key, value);
		}
		
		public Object getContextValue(String key){
			return this.context.get(key);
		}
		
		
	}
	
	
}
