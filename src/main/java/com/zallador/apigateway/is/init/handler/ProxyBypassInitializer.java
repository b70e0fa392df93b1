/*
 * Keeps the proxy bypass addresses consistent between the gateway's own configuration and the IS
 * settings at startup, copying in whichever direction has data.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.administration.ProxyBypass;
import com.zallador.apigateway.core.administration.ISProxyBypassManager;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.ProxyBypassManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class ProxyBypassInitializer implements Initializer {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ProxyBypassInitializer.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	/**
	 * Both managers are looked up once, when the class loads, so the bean registry must already
	 * hold them by then.
	 */
	private static ProxyBypassManager proxyBypassManager = (ProxyBypassManager) BeanConfigUtil.getInstance().getBean("proxyBypassManager");
	private static ISProxyBypassManager isProxyBypassManager =  (ISProxyBypassManager) BeanConfigUtil.getInstance().getBean("isProxyBypassManager");

	@Override
	public void initialize() throws RuntimeException {
		try {
			ProxyBypass proxyByPass = proxyBypassManager.getProxyBypass();
			// If data exists at Gateway then overwrite the IS values, else store the IS values to Gateway config
			if (null != proxyByPass){
				isProxyBypassManager.saveProxyBypassAddresses(proxyByPass);
			}else {
				proxyByPass = isProxyBypassManager.getProxyBypassAddresses();
				// Stored under the entity id carried by the IS object itself; if the IS manager
				// returns null, the resulting exception is caught below and nothing is saved.
				proxyBypassManager.getPersistenceHandler().saveEntity(proxyByPass.getEntityId(), proxyByPass);
			}
		} catch(Exception e) {
			// Any failure is logged and swallowed, so startup carries on.
			LOG_RES.logger().error("0300.0077", new Object[]{ProxyBypassInitializer.class.getSimpleName(), e.getMessage()}, e);
		}
	}

}
