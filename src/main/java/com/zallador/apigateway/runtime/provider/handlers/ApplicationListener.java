/*
 * Keeps consumer-type associations between an application and APIs in step with application
 * events. On create, the application's consumed and non-consumed APIs are fetched and associated
 * under three consumer types each, with EACH_CONSUMER used for both sets. On delete, the same
 * associations are removed, with consumed APIs taken from the deleted object itself. Updates and
 * loads change nothing.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.List;

/**
 * Gets APIs associated with application when a new application is created. When an existing
 * application is deleted then un associate the APIs mapped to application.
 */
public class ApplicationListener implements GatewayEventListener<Application> {

	/**
	 * Custom resource bundle
	 */
	public static final ILoggingResources LOG_RES =
			ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
					ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

	/**
	 * Logger of the resource bundle
	 */
	public static final ILogger logger = LOG_RES.logger();

	/**
	 * Looks up the bean named apiManager from the configured bean provider and casts it; a bean of
	 * another type would fail the cast.
	 */
	public IAPIManager getAPIManager() {
		return (IAPIManager) ConfigProvider.getInstance().getBeanProvider().getBean(
				"apiManager");
	}

	@Override
	public void onCreate(Application obj) {
		String applicationID = obj.getApplicationID();
		// Associations are made only when the application manager already knows this ID.
		if (PolicyInfoRegisterUtil.getApplicationManager().getApplication(obj
				.getApplicationID()) != null) {
			Collection<String> consumedAPIs = PolicyInfoRegisterUtil.getApplicationManager()
					.getConsumedAPIs(applicationID);
			List<String> nonConsumedAPIs = PolicyInfoRegisterUtil.getApplicationManager()
					.getNonConsumedAPIs(applicationID);

			// Consumed APIs join the registered groupings, while EACH_CONSUMER receives both
			// consumed and non-consumed APIs.
			if (CollectionUtils.neitherNullNorEmpty(consumedAPIs)) {
				PolicyInfoRegisterUtil.addAssociation(applicationID, consumedAPIs,
						ConsumerType.ALL_REGISTERED_CONSUMER);
				PolicyInfoRegisterUtil.addAssociation(applicationID, consumedAPIs,
						ConsumerType.EACH_CONSUMER);
				PolicyInfoRegisterUtil.addAssociation(applicationID, consumedAPIs,
						ConsumerType.EACH_REGISTERED_CONSUMER);
			}

			if (CollectionUtils.neitherNullNorEmpty(nonConsumedAPIs)) {
				PolicyInfoRegisterUtil.addAssociation(applicationID, nonConsumedAPIs,
						ConsumerType.EACH_CONSUMER);
				PolicyInfoRegisterUtil.addAssociation(applicationID, nonConsumedAPIs,
						ConsumerType.ALL_UN_REGISTERED_CONSUMER);
				PolicyInfoRegisterUtil.addAssociation(applicationID, nonConsumedAPIs,
						ConsumerType.EACH_UN_REGISTERED_CONSUMER);
			}
		}
	}

	@Override
	public void onDelete(Application obj) {
		if (obj != null) {

			String applicationID = obj.getApplicationID();
			// Consumed APIs come from the deleted object, while non-consumed ones are still
			// fetched from the application manager.
			Collection<String> consumedAPIs = obj.getConsumedAPIs();
			List<String> nonConsumedAPIs = PolicyInfoRegisterUtil.getApplicationManager()
					.getNonConsumedAPIs(applicationID);

			if (CollectionUtils.neitherNullNorEmpty(consumedAPIs)) {
				// Removing consumed IDs from the non-consumed list first keeps an API found in
				// both lists from also being removed under the unregistered types. For example,
				// consumed [A] and non-consumed [A, B] leave only B for the second block.
				nonConsumedAPIs.removeAll(consumedAPIs);
				PolicyInfoRegisterUtil.removeAssociation(applicationID, consumedAPIs,
						ConsumerType.ALL_REGISTERED_CONSUMER);
				PolicyInfoRegisterUtil.removeAssociation(applicationID, consumedAPIs,
						ConsumerType.EACH_CONSUMER);
				PolicyInfoRegisterUtil.removeAssociation(applicationID, consumedAPIs,
						ConsumerType.EACH_REGISTERED_CONSUMER);
			}

			if (CollectionUtils.neitherNullNorEmpty(nonConsumedAPIs)) {
				PolicyInfoRegisterUtil.removeAssociation(applicationID, nonConsumedAPIs,
						ConsumerType.EACH_CONSUMER);
				PolicyInfoRegisterUtil.removeAssociation(applicationID, nonConsumedAPIs,
						ConsumerType.ALL_UN_REGISTERED_CONSUMER);
				PolicyInfoRegisterUtil.removeAssociation(applicationID, nonConsumedAPIs,
						ConsumerType.EACH_UN_REGISTERED_CONSUMER);
			}

		}

	}

	/**
	 * Updates and loads leave every association as it is.
	 */
	@Override
	public void onUpdate(Application newObj, Application oldObj) {
	}

	@Override
	public void onLoad(Application obj) {
	}
}
