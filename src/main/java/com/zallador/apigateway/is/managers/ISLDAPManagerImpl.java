/*
 * Reads and writes the server's LDAP directory configuration by invoking server services and
 * converting between LDAPConfiguration/LDAPDirectory models and IData pipelines.
 * getLDAPConfiguration builds the model from the JNDI provider, the LDAP cache settings and each
 * entry of ConfiguredServers, reading every password from the secret store through the server's
 * credential handle. updateLDAPConfiguration swaps masked passwords for stored secrets and
 * compares the request with what getLDAPConfiguration returns. When they differ, it writes the
 * JNDI settings, deletes every configured server and re-adds the requested list through
 * createLDAPConfiguration. Directories are added in list order, and each must carry its list
 * position as its index.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.ldap.LDAPConfiguration;
import com.zallador.apigateway.api.model.ldap.LDAPDirectory;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.umc.ISLDAPManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ISLDAPManagerImpl implements ISLDAPManager {

	/**
	 * Used only by getLDAPConfiguration, to log a failure that is then swallowed.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISLDAPManagerImpl.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	/**
	 * Adds one configured server per directory in list order and returns without any call when the
	 * list is null or empty. The index check runs inside the loop, so a mismatch stops the loop
	 * partway: with three entries where entry 1 has index 2, entry 0 is already added when the
	 * exception is thrown.
	 */
	public void createLDAPConfiguration(LDAPConfiguration ldapConfiguration) throws Exception {

		List<LDAPDirectory> ldapDirectoryList = ldapConfiguration.getLdapDirectoryList();

		if (CollectionUtils.eitherNullOrEmpty(ldapDirectoryList)) {
			return;
		}

		for (int i = 0; i < ldapDirectoryList.size(); i++) {
			LDAPDirectory ldapDirectory = ldapDirectoryList.get(i);

			if (ldapDirectory.getIndex() != i) {
				throw new Exception("Index mismatch when adding ldap directory to the server");
			}

			// A fresh pipeline per directory; its keys are the input names that
			// addConfiguredServer reads.
			IData ldapDirectoryInput = IDataFactory.create();
			IDataCursor ldapDirectoryInputCursor = ldapDirectoryInput.getCursor();
			IDataUtil.put(ldapDirectoryInputCursor, "url", ldapDirectory.getUrl());
			IDataUtil.put(ldapDirectoryInputCursor, "prin", ldapDirectory.getPrincipal());

			// A masked password means the stored secret is to be reused
			if (StringUtils.isNotEmpty(ldapDirectory.getPassword()) && "********************************".equals(ldapDirectory.getPassword())) {
				PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
				// The secret handle is the constant prefix joined with the principal, so the
				// stored secret is found only if the principal matches the one it was saved under.
				String password = passmanStoreReader.readSecret("LDAP_DIRECTORY_PASSWORD_HANDLE" + ldapDirectory.getPrincipal());
				IDataUtil.put(ldapDirectoryInputCursor, "cred", password);
			} else {
				IDataUtil.put(ldapDirectoryInputCursor, "cred", ldapDirectory.getPassword());
			}
			IDataUtil.put(ldapDirectoryInputCursor, "timeout", ldapDirectory.getTimeout());
			IDataUtil.put(ldapDirectoryInputCursor, "poolmin", ldapDirectory.getPoolMin());
			IDataUtil.put(ldapDirectoryInputCursor, "poolmax", ldapDirectory.getPoolMax());
			// Boolean flags go to the service as the strings "true" or "false".
			IDataUtil.put(ldapDirectoryInputCursor, "useaf", String.valueOf(ldapDirectory.isUseaf()));
			IDataUtil.put(ldapDirectoryInputCursor, "dnprefix", ldapDirectory.getDnPrefix());
			IDataUtil.put(ldapDirectoryInputCursor, "dnsuffix", ldapDirectory.getDnSuffix());
			IDataUtil.put(ldapDirectoryInputCursor, "uidprop", ldapDirectory.getUidProp());
			IDataUtil.put(ldapDirectoryInputCursor, "userrootdn", ldapDirectory.getUserRootDn());
			IDataUtil.put(ldapDirectoryInputCursor, "useremail", ldapDirectory.getUserEmailAttribute());
			IDataUtil.put(ldapDirectoryInputCursor, "usecaching", String.valueOf(ldapDirectory.isUseCaching()));
			IDataUtil.put(ldapDirectoryInputCursor, "group", ldapDirectory.getGroup());
			IDataUtil.put(ldapDirectoryInputCursor, "mattr", ldapDirectory.getMemberAttribute());
			IDataUtil.put(ldapDirectoryInputCursor, "gidprop", ldapDirectory.getGroupIdProperty());
			IDataUtil.put(ldapDirectoryInputCursor, "grouprootdn", ldapDirectory.getGroupRootDN());

			Service.doInvoke("wm.server.ldap", "addConfiguredServer", ldapDirectoryInput);

		}
	}
	/**
	 * Makes the server match the requested configuration. It returns without writing when CDS is
	 * running or when the request already equals the current configuration. Otherwise it replaces
	 * all configured servers.
	 */
	@Override
	public void updateLDAPConfiguration(LDAPConfiguration ldapConfiguration) throws Exception {

		// The JNDI settings are read here only for their cdsRunning flag.
		IData cdsSettings = Service.doInvoke("wm.server.jndi", "getSettings", null);
		IDataMap cdsSettingsMap = new IDataMap(cdsSettings);

		Boolean cdsRunning = cdsSettingsMap.getAsBoolean("cdsRunning");
		if (cdsRunning) {
			// Settings are left unchanged while CDS is running
			return;
		}

		// Masked passwords are replaced inside the caller's own directory objects before the
		// comparison, so equals compares real secrets, as getLDAPConfiguration also returns real
		// secrets.
		for(LDAPDirectory ldapDirectory : ldapConfiguration.getLdapDirectoryList()){
			if (StringUtils.isNotEmpty(ldapDirectory.getPassword())
					&& "********************************".equals(ldapDirectory.getPassword())) {
				PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
				String password = passmanStoreReader.readSecret("LDAP_DIRECTORY_PASSWORD_HANDLE" + ldapDirectory.getPrincipal());
				ldapDirectory.setPassword(password);
			}
		}

		// The comparison relies on LDAPConfiguration.equals; a request equal to the server's state
		// causes no writes.
		LDAPConfiguration currentIsLdapConfig = getLDAPConfiguration();

		if (ldapConfiguration.equals(currentIsLdapConfig)) {
			return;
		}
		// Each entry must carry its own list position as index; this is checked before any write.
		List<LDAPDirectory> requestedDirectoryList = ldapConfiguration.getLdapDirectoryList();
		for (int i = 0; i < requestedDirectoryList.size(); i++) {
			if (requestedDirectoryList.get(i).getIndex() != i) {
				throw new Exception("Index mismatch when adding ldap directory to the server");
			}
		}
		// Provider and cache values go to the JNDI settings service; CacheTTL is left out of the
		// pipeline when it is null or empty.
		IData jndiInput = IDataFactory.create();
		IDataCursor jndiInputCursor = jndiInput.getCursor();
		IDataUtil.put(jndiInputCursor, "provider", ldapConfiguration.getProvider());
		IDataUtil.put(jndiInputCursor, "CacheSize", ldapConfiguration.getCacheSize());
		if (StringUtils.isNotEmpty(ldapConfiguration.getCacheTTL())){
			IDataUtil.put(jndiInputCursor, "CacheTTL", ldapConfiguration.getCacheTTL());
		}
		IDataUtil.put(jndiInputCursor, "CacheExpire", ldapConfiguration.getCacheExpire());
		Service.doInvoke("wm.server.jndi", "setSettings", jndiInput);

		// The LDAP settings are read only to count the currently configured servers.
		IData getLdapSettings = Service.doInvoke("wm.server.ldap", "getSettings", null);
		IDataMap ldapSettingsMap = new IDataMap(getLdapSettings);

		// Remove all configured servers, last index first, before re-adding them
		IData[] configuredServerArray = ldapSettingsMap.getAsIDataArray("ConfiguredServers");
		if(configuredServerArray != null){
			if(configuredServerArray.length > 0){
				// Deleting from the highest index down keeps each index still to be deleted in
				// place. With 3 servers, indexes "2", "1" and "0" are sent, each as a string.
				Integer i=  configuredServerArray.length -1;
				while(i >= 0){
					IData input = IDataFactory.create();
					IDataCursor inputCursor = input.getCursor();
					IDataUtil.put(inputCursor, "index", i.toString());
					Service.doInvoke("wm.server.ldap", "deleteConfiguredServer", input);
					i--;
				}
			}
		}

		// Re-adding comes after every deletion, so an exception during re-adding leaves the server
		// with only the directories added before it.
		createLDAPConfiguration(ldapConfiguration);

	}

	public void deleteLDAPConfiguration(LDAPConfiguration ldapConfiguration) throws Exception {

	}

	/**
	 * The provider is always set. When LDAPUserManagerV2 has no instance, only the provider is
	 * filled in. Any exception after that point is logged, and the partly filled object is
	 * returned instead of being thrown.
	 */
	@Override
	public LDAPConfiguration getLDAPConfiguration() throws Exception {

		LDAPConfiguration ldapConfiguration = new LDAPConfiguration();

		IData jndiSettigs = Service.doInvoke("wm.server.jndi", "getSettings", null);
		IDataMap jndiSettingsMap = new IDataMap(jndiSettigs);
		ldapConfiguration.setProvider(jndiSettingsMap.getAsString("provider"));

		if (LDAPUserManagerV2.getInstance() == null) {
			return ldapConfiguration;
		}

		try {

			IData getLdapSettings = Service.doInvoke("wm.server.ldap", "getSettings", null);
			IDataMap ldapSettingsMap = new IDataMap(getLdapSettings);
			ldapConfiguration.setCacheSize(ldapSettingsMap.getAsString("CacheSize"));
			ldapConfiguration.setCacheTTL(ldapSettingsMap.getAsString("CacheTTL"));
			ldapConfiguration.setCacheExpire(ldapSettingsMap.getAsString("CacheExpire"));


			// With no configured servers, the directory list is never set on the returned object.
			IData[] configuredServerArray = ldapSettingsMap.getAsIDataArray("ConfiguredServers");
			if(configuredServerArray == null || configuredServerArray.length == 0){
				return ldapConfiguration;
			}

			List<LDAPDirectory> ldapDirectoryList = new ArrayList<>();
			for (int i = 0; i < configuredServerArray.length; i++) {
				IData configuredServer = configuredServerArray[i];

				IDataMap configuredServerMap = new IDataMap(configuredServer);
				LDAPDirectory ldapDirectory = new LDAPDirectory();
				// The index is the array position, which is the value that create and update check
				// each entry against.
				ldapDirectory.setIndex(i);
				ldapDirectory.setUrl(configuredServerMap.getAsString("url"));
				ldapDirectory.setPrincipal(configuredServerMap.getAsString("prin"));
				ldapDirectory.setTimeout(configuredServerMap.getAsString("timeout"));
				ldapDirectory.setPoolMin(configuredServerMap.getAsString("poolmin"));
				ldapDirectory.setPoolMax(configuredServerMap.getAsString("poolmax"));
				ldapDirectory.setUseaf(configuredServerMap.getAsBoolean("useaf"));
				ldapDirectory.setDnPrefix(configuredServerMap.getAsString("dnprefix"));
				ldapDirectory.setDnSuffix(configuredServerMap.getAsString("dnsuffix"));
				ldapDirectory.setUidProp(configuredServerMap.getAsString("uidprop"));
				ldapDirectory.setUserRootDn(configuredServerMap.getAsString("userrootdn"));
				ldapDirectory.setUserEmailAttribute(configuredServerMap.getAsString("useremail"));
				ldapDirectory.setUseCaching(configuredServerMap.getAsBoolean("usecaching"));
				ldapDirectory.setGroup(configuredServerMap.getAsString("group"));
				ldapDirectory.setMemberAttribute(configuredServerMap.getAsString("mattr"));
				ldapDirectory.setGroupIdProperty(configuredServerMap.getAsString("gidprop"));
				ldapDirectory.setGroupRootDN(configuredServerMap.getAsString("grouprootdn"));

				// The password comes from the secret store through the server's credhandle, so the
				// returned model holds the real secret rather than a masked one.
				String credhandle = configuredServerMap.getAsString("credhandle");
				PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
				String password = passmanStoreReader.readSecret(credhandle);
				ldapDirectory.setPassword(password);

				ldapDirectoryList.add(ldapDirectory);
			}
			ldapConfiguration.setLdapDirectoryList(ldapDirectoryList);

		} catch (Exception e) {
			LOG_RES.logger().errorStackTrace(e.getMessage(), e);
		}
		return ldapConfiguration;
	}

}
