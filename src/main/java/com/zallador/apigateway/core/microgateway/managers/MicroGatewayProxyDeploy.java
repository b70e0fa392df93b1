/*
 * Re-associates policy enforcements for the APIs listed in a microgateway's assets when that
 * microgateway is redeployed. redeploy resolves the assets, either inline or fetched by hash from
 * the registration manager, looks up each API's REST service, and rebuilds policies only for
 * services marked as microgateway proxies.
 */
package com.zallador.apigateway.core.microgateway.managers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.microgateway.Apis;
import com.zallador.apigateway.api.model.microgateway.IMicroGatewayRegistrationManager;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayAssets;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayRegistrationInfo;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceManager;

public class MicroGatewayProxyDeploy {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(MicroGatewayProxyDeploy.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final ILogger logger = LOG_RES.logger();
	private IMicroGatewayRegistrationManager regMgr;
	private APIManager apiMgr = null;

	public MicroGatewayProxyDeploy(IMicroGatewayRegistrationManager regMgr) {
		this.regMgr = regMgr;
	}
	
	/**
	 * An exception for any API ends the loop, so later APIs are skipped, and it is only logged as
	 * a warning.
	 */
	public void redeploy(MicroGatewayRegistrationInfo mgEntry) {	
		logger.traceString("redeploy: "+mgEntry);
		try {	
			MicroGatewayAssets assets = getAssets(mgEntry);
			if (assets != null) {
				Apis[] mgapis = assets.getApis();
				for (Apis mgapi : mgapis) {
					Service srv = getAPIManager().getService(mgapi.getId(), ServiceType.REST);
					if (srv != null && srv.isMicrogatewayProxy()) {
						initiateRedeploy(srv, mgapi);
					}			
				}
			}
		} catch (Exception e) {
			logger.warnString("redeploy: unexpected exception: "+e);
		}
	}
	
	private void initiateRedeploy(Service srv, Apis mgapi) throws EffectivePolicyException {
		logger.traceString("initiateRedeploy for api: "+srv.getApiName());
        // The REST service manager is looked up by bean name on every call.
        ServiceManager sMgr = (ServiceManager)BeanConfigUtil.getInstance().getBean("restServiceManager");
		// reassociate policies for redeployed api
		GatewayAPI gwapi = getAPIManager().getApi(mgapi.getId());			
		sMgr.handlePolicyEnforcementsAssociation(srv, gwapi);		
	}

	/**
	 * Inline assets take precedence; the hash lookup runs only when they are absent, and null is
	 * returned when both are missing.
	 */
	private MicroGatewayAssets getAssets(MicroGatewayRegistrationInfo mgEntry)
			throws Exception
	{
		MicroGatewayAssets assets = mgEntry.getAssets();
		if (assets == null && mgEntry.getMicroGatewayAssetsHashVal() != null) {
			assets = regMgr.getMicroGatewayAssets(mgEntry.getMicroGatewayAssetsHashVal());
		} 
		return assets;
	}
	
	/**
	 * The first call fetches the apiManager bean, and later calls reuse it.
	 */
	private APIManager getAPIManager() {
		if (apiMgr == null) {
			apiMgr = (APIManager)BeanConfigUtil.getInstance().getBean("apiManager");
		}
		return apiMgr;
	}
}
