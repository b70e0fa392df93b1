package com.zallador.apigateway.is.rest.resource.handler.jwt;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * jwt/thirdPartyConfiguration fetches external authentication
 * server(third party) trusted issuers configured through AS aliases
 *
 */
public final class ThirdPartyJWTConfigResourceHandler implements IResourceHandler {

	/**
	 * logging resource
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			ThirdPartyJWTConfigResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	/**
	 * singleton object
	 */
	private static ThirdPartyJWTConfigResourceHandler thirdPartyJWTConfigResourceHandler = new ThirdPartyJWTConfigResourceHandler();

	private ThirdPartyJWTConfigResourceHandler() {

	}

	/**
	 * @return ThirdPartyJWTConfigResourceHandler singleton object
	 */
	public static ThirdPartyJWTConfigResourceHandler getInstance() {
		return thirdPartyJWTConfigResourceHandler;
	}

	/*
	 * fetches the list of issuers configured across all external authentication servers(third party authorization servers)
	 */
	@Override
	public void handleGetRequest(IData request) throws Exception {

		// reference to the alias manager
		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		// get all AS aliases
		aliasManager.getAliasByType(AliasType.authServerAlias);
		// get all AS aliases again, this time keeping the result
		List<Alias> externalAliases = aliasManager.getAliasByType(AliasType.authServerAlias);
		if (!CollectionUtils.isEmpty(externalAliases) && externalAliases.size() > 1) {

			IData[] dataArray = new IData[externalAliases.size() - 1];
			// iterate over the aliases, skipping those that are not external
			int i = 0;
			for (Alias alias : externalAliases) {
				AuthServerAlias authServerAlias = (AuthServerAlias) alias;
				if (authServerAlias.getAuthServerType() != AuthServerAlias.AuthServerType.EXTERNAL) {
					continue;
				}
				IDataMap map = new IDataMap();
				// get the alias name
				String issuer = alias.getName();
				AuthServerAlias.LocalIntrospectionConfig localIntrospectionConfig = authServerAlias
						.getLocalIntrospectionConfig();
				// validate if local introspection config is defined if not
				// alias name is treated as issuer
				if (localIntrospectionConfig != null
						&& StringUtils.isNotBlank(localIntrospectionConfig.getIssuer())) {
					// set issuer with configured introspection config issuer
					issuer = localIntrospectionConfig.getIssuer();
				}
				map.put("issuer", issuer);
				if (StringUtils.isNotEmpty(alias.getDescription())) {
					map.put("description", alias.getDescription());
				}
				dataArray[i] = map.getIData();
				i++;
			}
			IDataUtil.put(request.getCursor(), "trustedIssuers", dataArray);
		} else {
			// no external aliases
			LOG_RES.logger().debugString("Third party JWT configuration is empty");
			IDataUtil.put(request.getCursor(), "message", LOG_RES.newMessage("0150.0019").getMessage());

		}
	}

	@Override
	public void handlePostRequest(IData data) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public void handlePutRequest(IData data) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public int handleDeleteRequest(IData data) throws Exception {
		throw new UnsupportedOperationException();
	}

}
