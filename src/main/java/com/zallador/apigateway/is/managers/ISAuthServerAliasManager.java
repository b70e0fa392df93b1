/*
 * Creates and deletes remote-server aliases for auth servers by invoking the server's
 * wm.server.remote addServer and deleteServer services. createAuthServer copies the alias's
 * remote-server settings into an IData, adding key store and key alias only when SSL is on, and
 * reports success as a boolean. deleteAuthServer reports nothing. Neither method throws on service
 * failure; the message is logged at error level and the stack trace at debug level.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.runtime.alias.IAuthServerAliasManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class ISAuthServerAliasManager implements IAuthServerAliasManager {
	public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(ILoggerProvider.LoggingFacility.ADMINISTRATION);
	public static final ILogger LOGGER = LOG_RES.logger();

	/**
	 * Service folder shared by the add and delete calls.
	 */
	static String IS_SERVICE_SERVER_REMOTE = "wm.server.remote";

	public boolean createAuthServer(AuthServerAlias alias) {
		boolean retValue = false;
		// A null alias returns false without calling the server.
		if (alias == null) {
			LOGGER.debugString(() -> "Alias is null hence cannot create auth server alias");
			return retValue;
		} else {
			LOGGER.debugString(() -> "Creating Auth server alias - " + alias.getName());
		}
		IData iData = IDataFactory.create();
		IDataCursor cursor = iData.getCursor();
		IDataUtil.put(cursor, "alias", alias.getName());
		// The alias must carry a remote-server config, since every connection setting is read from
		// it.
		IDataUtil.put(cursor, "host", alias.getRemoteISConfig().getHost());
		IDataUtil.put(cursor, "port", alias.getRemoteISConfig().getPort());
		IDataUtil.put(cursor, "user", alias.getRemoteISConfig().getUsername());
		IDataUtil.put(cursor, "pass", alias.getRemoteISConfig().getPassword());
		IDataUtil.put(cursor, "acl", alias.getRemoteISConfig().getAcl());
		IDataUtil.put(cursor, "ssl", alias.getRemoteISConfig().isUseSSL());
		// The SSL config is read only when SSL is enabled, so it may be absent otherwise.
		if (alias.getRemoteISConfig().isUseSSL()) {
			IDataUtil.put(cursor, "keyStoreAlias", alias.getSslConfig().getKeyStoreAlias());
			IDataUtil.put(cursor, "keyAlias", alias.getSslConfig().getKeyAlias());
		}
		IDataUtil.put(cursor, "timeout", alias.getRemoteISConfig().getTimeout());
		IDataUtil.put(cursor, "keepalive", alias.getRemoteISConfig().getKeepAlive());
		// Any exception from the service call makes the method return false.
		try {
			Service.doInvoke(IS_SERVICE_SERVER_REMOTE, "addServer", iData);
		} catch (Exception ex) {
			LOGGER.errorString(() -> "Adding auth server alias failed. Message - " + ex.getMessage());
			LOGGER.debugStackTrace(() -> "Adding auth server alias failed. Message - " + ex.getMessage(), ex);
			return retValue;
		}
		LOGGER.debugString(() -> "Auth server alias - " + alias.getName() + " successfully created");
		retValue = true;
		return retValue;
	}

	public void deleteAuthServer(AuthServerAlias alias) {
		// A null alias is ignored, and failures during deletion are logged rather than passed to
		// the caller.
		if (alias == null) {
			LOGGER.debugString(() -> "Alias is null hence cannot delete auth server alias");
			return;
		}
		try {
			LOGGER.debugString(() -> "Deleting auth server alias - " + alias.getName());
			IData iData = IDataFactory.create();
			IDataCursor cursor = iData.getCursor();
			IDataUtil.put(cursor, "alias", alias.getName());
			Service.doInvoke(IS_SERVICE_SERVER_REMOTE, "deleteServer", iData);
			LOGGER.debugString(() -> "Auth server alias - " + alias.getName() + " successfully deleted");
		} catch (Exception e) {
			LOGGER.errorString(() -> "Error while deleting auth server alias. Message - " + e.getMessage());
			LOGGER.debugStackTrace(() -> "Error while deleting auth server alias. Message - " + e.getMessage(), e);
		}
	}
}
