package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.security.passman.PasswordWrapper;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converts strategies between IData and objects. Secrets are written masked or unmasked depending
 * on whether the current user may view secrets in an application that uses the strategy.
 */
public class StrategyConverter extends AbstractConverter<BaseStrategy<?, ?>, StrategyConverter.StrategyConverterContext>{
	
	public static final String BEAN_NAME = "strategyConverter";
	
	//=====================Constants=================
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(StrategyConverter.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	//=====================Constants=================
	
	
	/**
	 * Converts strategy IData to the strategy object.
	 * 
	 * @param pipelineData IData pipeline containing the strategy JSON string.
	 * @return The strategy object.
	 * @throws Exception 
	 */
	@Override
	public BaseStrategy<?, ?> convertToObject(IData pipelineData) throws BadRequestException, Exception {
		// The pipeline document is rendered to JSON and then read as BaseStrategy.
		String strategyPayload = documentToJsonString(pipelineData);
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(strategyPayload, BaseStrategy.class);
	}

	@Override
	public BaseStrategy<?, ?> convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		return null;
	}
	
	/**
	 * Convert strategy object to IData
	 * 
	 * @param object Strategy Object
	 * @param pipelineCursor IDataCursor object to receive the converted output
	 * @throws Exception
	 */
	@Override
	public void convertToIData(BaseStrategy<?, ?> object, IDataCursor pipelineCursor) throws Exception {
		
		// The store picked for this strategy applies only while it is serialized.
		// try-with-resources closes the setter even when serialization throws.
		try ( PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter( getSecretsStore(object) ) ) {
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(object);
			IDataUtil.put(pipelineCursor, "strategy", jsonStringToDocument(json));
		}
		
	}

	/**
	 * Convert an array of strategy objects to IData
	 * @param objects an array of strategy objects
	 * @param pipelineCursor IDataCursor object to receive the converted output
	 * @throws Exception
	 */
	@Override
	public void convertToIDataArray(BaseStrategy<?, ?>[] objects, IDataCursor pipelineCursor) throws Exception {
		
		List<IData> result = new ArrayList<IData>();
		
		ObjectMapper mapper = new ObjectMapper();
		
		for (BaseStrategy<?, ?> object : objects){
			
			// The store is chosen anew for each strategy, because each one has its own set of
			// associated applications and so its own unmask decision.
			try(  PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter( getSecretsStore(object) ) ) {
				String payload = mapper.writeValueAsString(object);
				IData strategyIData = jsonStringToDocument(payload);
				result.add(strategyIData);
			}
		}
		// An empty input array still puts an empty "strategies" array rather than leaving the key
		// absent.
		IDataUtil.put(pipelineCursor, "strategies", result.toArray(new IData[result.size()]));
	}

	
	/**
	 * Returns the unmasked store only when all three hold: there is a current user, the strategy
	 * has associated applications, and the user can view secrets in at least one of them. Every
	 * other path returns the masked store.
	 */
	private SecretsStore getSecretsStore(BaseStrategy<?, ?> strategy) {
		// Get current user
		User user = InvokeState.getCurrentUser();
		// With no current user there is no one to check rights for, so secrets stay masked.
		if ( user == null ){
			return PassmanStore.maskedStore;
		}

		IReverseMap reverseMap = ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.strategies);

		// The strategies reverse index maps a strategy's entity id to the ids of the applications
		// that reference it.
		Collection<String> associatedApps = reverseMap.get(strategy.getEntityId());

		if ( associatedApps == null ){
			// No associated applications: keep secrets masked
			return PassmanStore.maskedStore;
		}

		IApplicationManager applicationManager = (IApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");

		// The first application that grants the right decides the result. An empty collection
		// falls through to the masked store.
		for (String appId: associatedApps) {
			Application application = applicationManager.getApplication(appId) ;

			// unmask if the user can view secrets in any associated application
			if ( TeamUtils.canUserViewSecretsInApplication(user.getName(), application) ) {
				return PassmanStore.unMaskedStore;
			}
		}

		return PassmanStore.maskedStore;
	}

	/**
	 * Convert strategy object to IData, collecting passman data in the context.
	 *
	 * @param object Strategy object
	 * @param pipelineCursor IDataCursor object to receive the converted output
	 * @param context StrategyConverter Context.
	 * @throws Exception
	 */
	@Override
	public void convertToIData(BaseStrategy<?, ?> object, IDataCursor pipelineCursor, StrategyConverterContext context) throws Exception {

		// The context is handed to the serializer as its PasswordWrapperCollector, so secrets met
		// during serialization can end up in passmanData.
		SecretsStore secretsStore = getSecretsStore(object);
		PassmanStore passmanStore = new PassmanStore(
				new GatewaySecretConverter.GatewaySecretPassmanSerializer(context, secretsStore.getReader()),
				secretsStore.getWriter(), secretsStore.getCleaner());

		try ( PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter( passmanStore ) ) {
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(object);
			IDataUtil.put(pipelineCursor, "strategy", jsonStringToDocument(json));
		}
		// "passmanData" is put only when at least one entry was collected. With includeSecrets
		// false it is never emitted.
		if (context.getPassmanData() != null && !context.getPassmanData().isEmpty()) {
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(context.getPassmanData());
			IDataUtil.put(pipelineCursor, "passmanData", jsonStringToDocument(json));
		}

	}

	/**
	 * Convert an array of strategy objects to IData
	 * @param objects an array of strategy objects
	 * @param pipelineCursor IDataCursor object to receive the converted output
	 * @param context StrategyConverter Context.
	 * @throws Exception
	 */
	@Override
	public void convertToIDataArray(BaseStrategy<?, ?>[] objects, IDataCursor pipelineCursor, StrategyConverterContext context)
			throws Exception {

		List<IData> result = new ArrayList<IData>();

		ObjectMapper mapper = new ObjectMapper();

		for (BaseStrategy<?, ?> object : objects){

			SecretsStore secretsStore = getSecretsStore(object);
			PassmanStore passmanStore = new PassmanStore(
					new GatewaySecretConverter.GatewaySecretPassmanSerializer(context, secretsStore.getReader()),
					secretsStore.getWriter(), secretsStore.getCleaner());
			try( PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter( passmanStore ) ) {
				String json = mapper.writeValueAsString(object);
				result.add(jsonStringToDocument(json));
			}
		}

		IDataUtil.put(pipelineCursor, "strategies", result.toArray(new IData[result.size()]));
		// The context collects across all strategies in the array, so one combined "passmanData"
		// is written after the loop.
		if (!context.getPassmanData().isEmpty()){
			String json = mapper.writeValueAsString(context.getPassmanData());
			IDataUtil.put(pipelineCursor, "passmanData", jsonStringToDocument(json));
		}
	}

	/**
	 * Gathers password data while strategies are serialized. The list is never cleared, so reusing
	 * one context across calls keeps earlier entries.
	 */
	public static class StrategyConverterContext implements ConverterContext, GatewaySecretConverter.PasswordWrapperCollector {

		private final boolean includeSecrets;
		private final List<PassmanData> data = new ArrayList<PassmanData>();

		public StrategyConverterContext(boolean includeSecrets) {
			this.includeSecrets = includeSecrets;
		}

		public boolean isIncludeSecrets() {
			return includeSecrets;
		}

		public List<PassmanData> getPassmanData() {
			return data;
		}

		@Override
		public void collect(String handle, PasswordWrapper wrapper) {
			// When includeSecrets is false, collect does nothing.
			if (includeSecrets) {
				// This local variable shadows the field. The entry is appended through this.data.
				PassmanData data = new PassmanData();
				data.setId(handle);
				data.setEncryptorId(wrapper.getEncryptionCode());
				data.setIterationCount(wrapper.getIterationCount());
				data.setPw(wrapper.getPassword());
				data.setSaltString(wrapper.getSaltString());
				this.data.add(data);
			}
		}
	}

	
}
