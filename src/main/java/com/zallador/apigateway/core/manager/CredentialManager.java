/*
 * Spreads credential changes across the cluster: sendUpdate and sendDeleteSignal publish
 * notifications through a private sender, and the same sender, exposed as this provider's
 * listener, applies received updates and deletes to the password manager bean. Secret values
 * travel Base64-encoded in the "secureValue" property and are decoded on receipt.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

public class CredentialManager implements IClusterListenerProvider{
	
	/**
	 * Logging resources for this class
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(CredentialManager.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/**
	 * Logger instance for this class.
	 */
	private static final PGLogger logger = LOG_RES.logger();	
	/**
	 * Used on both the encoding and the decoding side so the secret round-trips unchanged; for
	 * example "pw" is sent as "cHc=" and decoded back to "pw".
	 */
	private static final Charset UTF8 = Charset.forName ("UTF-8");
	private static final String SECURE_VALUE = "secureValue";

	/**
	 * This one sender both sends notifications and is returned as this provider's listener.
	 */
	private CredentialNotificationSender credentialNotificationSender = new CredentialNotificationSender();	
	public static final String BEAN_NAME = "credentialManager";

	@Override
	public Collection<IClusterListener> getNotificationListeners() {
		// A fresh list is built on each call, so callers changing it affect nothing here.
		Collection<IClusterListener> listeners = new ArrayList<IClusterListener>();
		listeners.add(credentialNotificationSender);
		return listeners;
	}
	
	private static class CredentialNotificationSender extends AbstractNotificationSender{
		
		public CredentialNotificationSender() {
			super(NotifierType.CREDENTIAL_MANAGER);
		}

		@Override
		public void notifyCreate(NotifyData notifyData) {
			logger.traceString(String.format("CredentialManager notifyCreate: %s", notifyData));
		}

		@Override
		public void notifyUpdate(NotifyData notifyData) {
			logger.traceString(String.format("CredentialManager notifyUpdate: %s", notifyData));
			String key = notifyData.getId();
			String encoded = (String) notifyData.getProperty(SECURE_VALUE);
			Base64.Decoder decoder = Base64.getDecoder();
			String secureValue = new String(decoder.decode(encoded.getBytes(UTF8)), UTF8);
			// get correct password manager
			IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
			// Storage failures are logged and swallowed, so the listener returns normally.
			try {
				passman.storePasswordInternal(key, secureValue);
			} catch (Exception e) {
				logger.errorStackTrace("0400.0001" ,e);
			}
		}

		@Override
		public void notifyDelete(NotifyData notifyData) {
			logger.traceString(String.format("CredentialManager notifyDelete: %s", notifyData));
			// The id is the key that was passed to sendDeleteSignal.
			String handle = notifyData.getId();			
			// get correct password manager
			IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
			try {
				passman.removePasswordInternal(handle);
			} catch (Exception e) {
				logger.errorStackTrace("0400.0001" ,e);
			}
		}
		
	}
	
	/**
	 * Encodes the secret as Base64 of its UTF-8 bytes before attaching it, matching the decode in
	 * notifyUpdate.
	 */
	public void sendUpdate( String key, String secureValue ) {
		Base64.Encoder encoder = Base64.getEncoder();
		String encoded = encoder.encodeToString(secureValue.getBytes(UTF8));
		NotifyData notifyData =  new NotifyData(NotifierType.CREDENTIAL_MANAGER, key);
		notifyData.setProperty(SECURE_VALUE, encoded);
		credentialNotificationSender.sendUpdateNotification(notifyData);
	}
	
	/**
	 * A delete carries only the key; receivers remove the password stored under it.
	 */
	public void sendDeleteSignal( String key ) {
		NotifyData notifyData =  new NotifyData(NotifierType.CREDENTIAL_MANAGER, key);
		credentialNotificationSender.sendDeleteNotification(notifyData);
	}
}
