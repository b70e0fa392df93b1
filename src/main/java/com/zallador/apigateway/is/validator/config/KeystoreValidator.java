/*
 * Checks that a named keystore, signing alias and truststore exist in the server's
 * ISKeyStoreManager, treating unset names as acceptable. validate reports only the first failure,
 * in keystore, alias, truststore order, by logging the message and throwing a BadRequestException.
 * The keystore and alias checks are public and static, so other validators such as the JWT one
 * call them without an instance.
 */
package com.zallador.apigateway.is.validator.config;

import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;

import org.apache.commons.lang.StringUtils;

public class KeystoreValidator implements IInputValidator {
	public static final String BEAN_NAME = "keystoreValidator";
	private static final String KEY_KEYSTORE = "keystoreName";
	private static final String KEY_ALIAS = "signingAlias";
	private static final String KEY_TRUSTSTORE = "truststoreName";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(KeystoreValidator.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	
	@Override
	public void validate(IDataCursor pipelineCursor) throws BadRequestException {
		pipelineCursor.first();
		String keystoreName = IDataUtil.getString(pipelineCursor, KEY_KEYSTORE);
		String aliasName = IDataUtil.getString(pipelineCursor, KEY_ALIAS);
		String truststoreName = IDataUtil.getString(pipelineCursor, KEY_TRUSTSTORE);
		
		LocalizedMessage msg = null;
		
		// Because of the else-if chain, the alias is checked only when the keystore check has
		// passed, and the truststore only when both earlier checks pass.
		if (!isValidKeystoreName(keystoreName)) {
			msg = LOG_RES.newMessage("0005.0012", keystoreName);
		} else if (!isValidAliasName(keystoreName, aliasName)) {
			msg = LOG_RES.newMessage("0005.0013", aliasName);
		} else if (!isValidTruststoreName(truststoreName)) {
			msg = LOG_RES.newMessage("0005.0014", truststoreName);
		} 
		
		if (msg != null) {
    		LOG_RES.logger().errorString(msg);
    		throw new BadRequestException(msg.getMessage());
    	}
	}
	
    /**
     * Blank names pass. Otherwise the name must exactly and case-sensitively equal one listed by
     * the manager; a ServerException is logged as 0005.0009 and the name is treated as invalid.
     */
    public static boolean isValidKeystoreName(String keystoreName) {
    	if (StringUtils.isBlank(keystoreName)) {
			return true;
		}
    	
		ISKeyStoreManager ksMgr;
		try {
			ksMgr = ISKeyStoreManager.getInstance();
			final String[] keystoreNames = ksMgr.listKeyStoreNames();
			for (String ks : keystoreNames) {
				if (ks.equals(keystoreName)) {
					return true;
				}
			}
		} catch (ServerException e) {
			LOG_RES.logger().error("0005.0009", keystoreName, e.getMessage());
		}
    	
    	return false;
    }
    
    /**
     * If both names are blank the check passes, but if exactly one is blank it fails, so an alias
     * without a keystore is rejected, and so is a keystore without an alias. Otherwise the alias
     * must exactly match one listed for that keystore, and a ServerException is logged as
     * 0005.0010 and yields false.
     */
    public static boolean isValidAliasName(String keystoreName, String aliasName) {
    	if (StringUtils.isBlank(keystoreName) && StringUtils.isBlank(aliasName)) {
    		return true;
		}
		
		if (StringUtils.isBlank(keystoreName) || StringUtils.isBlank(aliasName)) {
			return false;
		}
		
		ISKeyStoreManager ksMgr;
		try {
			ksMgr = ISKeyStoreManager.getInstance();
			final String[] aliases = ksMgr.listKeyAliases(keystoreName);
			for (String ka : aliases) {
				if (ka.equals(aliasName)) {
					return true;
				}
			}
		} catch (ServerException e) {
			LOG_RES.logger().error("0005.0010", keystoreName, aliasName, e.getMessage());
		}
    	
    	return false;
    }
    
    /**
     * Follows the same pattern as the keystore check but against the truststore names, logging
     * 0005.0011 on a ServerException.
     */
    private boolean isValidTruststoreName(String truststoreName) {
    	if (StringUtils.isBlank(truststoreName)) {
			return true;
		}
    	
    	ISKeyStoreManager ksMgr;
		try {
			ksMgr = ISKeyStoreManager.getInstance();
			final String[] truststoreNames = ksMgr.listTrustStoreNames();
			for (String ts : truststoreNames) {
				if (ts.equals(truststoreName)) {
					return true;
				}
			}
		} catch (ServerException e) {
			LOG_RES.logger().error("0005.0011", truststoreName, e.getMessage());
		}
    	
    	return false;
    }
}
