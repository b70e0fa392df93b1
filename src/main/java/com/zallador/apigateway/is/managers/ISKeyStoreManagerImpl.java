/*
 * Maps the gateway's KeyStore model onto Integration Server pipelines and runs the built-in
 * keystore services createStore, getKeyStore and deleteStore with access checks switched off.
 * Create and update share one path: updateKeystore resolves or saves passwords through the shared
 * static password manager and may write the keystore file, then builds the pipeline and invokes
 * createStore. It then calls updateAliasInfo, which reads the stored keystore back and rewrites
 * the model's alias lists. Every invocation first binds a thread InvokeState for the caller
 * through initISState and restores the previous state or user afterwards.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.core.administration.ISKeyStoreManager;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Base64;

/**
 * Keeps no per-instance state; all persistence goes through Integration Server services, the
 * password manager and the conf directory on disk.
 */
public class ISKeyStoreManagerImpl implements ISKeyStoreManager
{

	public static final PGLoggingResources	LOG_RES					= new PGLoggingResources(ISKeyStoreManagerImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	/**
	 * Pipeline keys read by createStore; the list-valued keys below carry comma-joined or split
	 * values whose positions must line up with the alias list.
	 */
	public static final String				STR_KEYSTORE_NAME		= "keyStoreName";
	public static final String				STR_KEYSTORE_DESC		= "keyStoreDescription";
	public static final String				STR_KEYSTORE_TYPE		= "keyStoreType";
	public static final String				STR_KEYSTORE_PROVIDER	= "keyStoreProvider";
	public static final String				STR_KEYSTORE_PASS		= "keyStorePassword";
	public static final String				STR_KEYSTORE_ALIAS_LIST	= "pkAliasesList";
	public static final String				STR_KEYSTORE_PASS_LIST	= "pkPasswordsList";
	public static final String				STR_KEYSTORE_NULL_PASS	= "nullPKpasswds";
	/**
	 * Parallel comma list of "1"/"0" flags, one per alias; updateAliasInfo writes 1 for configured
	 * aliases and 0 for non-configured ones.
	 */
	public static final String				STR_KEYSTORE_BIT_ARRAY	= "bitarray";
	public static final String				STR_KEYSTORE_MODE		= "mode";
	public static final String				STR_KEYSTORE_ADD		= "add";
	public static final String				STR_KEYSTORE_EDIT		= "edit";
	public static final String				STR_KEYSTORE_PASS_CHANGED = "keyStorePasswordChanged";
	public static final String				STR_KEYSTORE_KEYSTORE_LOCATION = "keyStoreLocation";
	public static final String				STR_TYPE				= "type";
	public static final String				STR_KEY					= "key";
	public static final String				STR_TRUE				= "true";
	private static final String				STR_KEY_ALIAS			= "keyAlias";
	private static final String				STR_CONF_KEY_ALIAS		= "configuredKeyAliases";
	private static final String				STR_NON_CONF_KEY_ALIAS	= "nonConfiguredKeyAliases";
	private static final String				STR_FALSE				= "false";
	private static final String				STR_0					= "0";
	private static final String				STR_1					= "1";

	private static final String				STR_COMMA				= ",";
	private static final String				STR_NULL_PASS			= "nullPassword";
	/**
	 * Resolved once when the class loads; it maps handle strings of the form
	 * "wm.security.keystore.<name>" or "wm.security.keystore.<name>.<alias>" to plain passwords.
	 */
	private static IPasswordManager			passMan					= (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");

	/**
	 * This method specifies the required parameters for create /wm.server.security.keystore:createStore service
	 * 
	 * 
	 * @param keyStore
	 * @throws Exception
	 */
	public void create(KeyStore keyStore, boolean clusterNode) throws Exception
	{
		updateKeystore(keyStore, clusterNode, STR_KEYSTORE_ADD);
	}

	/**
	 * Falls back to marking every alias as configured when the caller sent no bitarray. For
	 * example, aliases "a,b,c" give "1,1,1". If both bitarray and aliases are null, a null
	 * bitarray is inserted.
	 */
	private void insertBitarray(KeyStore keyStore, IDataCursor idc)
	{

		if (keyStore.getBitarray() == null && keyStore.getPkAliasesList() != null)
		{
			int aliasListLength = keyStore.getPkAliasesList().split(STR_COMMA).length;

			StringBuilder bitArray = new StringBuilder(STR_1);

			// Starts at 1 because the builder already holds the first flag.
			for (int i = 1; i < aliasListLength; i++)
			{
				bitArray.append(",1");
			}
			LOG_RES.logger().debugString("Adding bitarray: " + bitArray + " to keystore: " + keyStore.getKeyStoreName());
			idc.insertAfter(STR_KEYSTORE_BIT_ARRAY, bitArray.toString());
		}
		else
		{
			idc.insertAfter(STR_KEYSTORE_BIT_ARRAY, keyStore.getBitarray());

		}

	}

	/**
	 * Sends the alias passwords as an array aligned with the alias array, decoding them from
	 * Base64 first when the model says they are encoded; a missing list is sent as an explicit
	 * null entry.
	 */
	private void insertPkPasswordList(KeyStore keyStore, IDataCursor idc) throws UnsupportedEncodingException
	{

		if (keyStore.getPkPasswordsList() != null)
		{
			String[] passwords  = keyStore.getPkPasswordsList().split(STR_COMMA);
			
			if (keyStore.isPwdBase64Encoded())
			{
				idc.insertAfter(STR_KEYSTORE_PASS_LIST, getDecodedPassword(passwords));
			}
			else
				idc.insertAfter(STR_KEYSTORE_PASS_LIST, passwords);
		}
		else
			idc.insertAfter(STR_KEYSTORE_PASS_LIST, null);
	}
	
	private void insertPkAliasesList(KeyStore keyStore, IDataCursor idc)
	{

		if (keyStore.getPkAliasesList() != null)
		{
			String[] aliases  = keyStore.getPkAliasesList().split(STR_COMMA);
			idc.insertAfter(STR_KEYSTORE_ALIAS_LIST,aliases);
		} else 
			idc.insertAfter(STR_KEYSTORE_ALIAS_LIST,null);
		
	}
	

	/**
	 * Invokes getKeyStore for the named store and rebuilds four parallel comma lists on the model:
	 * configured aliases first, then non-configured ones. Example: configured a (nullPassword
	 * "false", handle h) and non-configured b give aliases "a,b", passwords "h, ", nullPKpasswds
	 * "false,false" and bitarray "1,0".
	 */
	private void updateAliasInfo(KeyStore keyStore) throws Exception
	{

		IData keyStoreIData = IDataFactory.create();
		IDataCursor cursorInput = keyStoreIData.getCursor();
		IDataUtil.put(cursorInput, STR_KEYSTORE_NAME, keyStore.getKeyStoreName());
		IDataUtil.put(cursorInput, STR_TYPE, STR_KEY);
		
		// Captured before initISState, which may replace the thread's user or install a new state,
		// so the finally block can undo it.
		InvokeState prevState = InvokeState.getCurrentState();
		User prevUser = prevState != null ? InvokeState.getCurrentUser() : null;
		InvokeState state = initISState(keyStore.getCaller());
	      boolean accessCheck = state.needAccessCheck();
	      try
	      {
	         // The service runs with access checks off for this one call; the original flag is put
	         // back in finally.
	         InvokeState.getCurrentState().setCheckAccess(false);
	         Service.doInvoke(NSName.create("wm.server.security.keystore", "getKeyStore"), keyStoreIData);
	         
	      }
	      finally
	      {
	    	  state.setCheckAccess(accessCheck);
	    	  // When no state existed before, the one created by initISState is cleared so it does
	    	  // not stay bound to the thread.
	    	  if (prevState == null) InvokeState.setCurrentState(null);
	    	  else if (prevUser != null) InvokeState.setCurrentUser(prevUser);
	      }
		
		String pkAliasesList = "";
		String pkPasswordsList = "";
		String nullPKpasswds = "";
		String bitarray = "";

		// getKeyStore writes its result into the same pipeline under "keyStore", so the input
		// cursor is reused to read it.
		IData keyStoreInfo = IDataUtil.getIData(cursorInput, "keyStore");

		IDataCursor cursor = keyStoreInfo.getCursor();
		// From here on the model holds the password value returned as "handle" rather than the
		// password it was given.
		keyStore.setKeyStorePassword(IDataUtil.getString(cursor, "handle"));

		keyStore.setLoaded(IDataUtil.getBoolean(cursor, "isLoaded"));

		IData[] configuredKeyAlias = IDataUtil.getIDataArray(cursor, STR_CONF_KEY_ALIAS);

		if(configuredKeyAlias != null)
		{
			for (int i = 0; i < configuredKeyAlias.length; i++)
			{

				IData alias = configuredKeyAlias[i];
				IDataCursor aliasCursor = alias.getCursor();
				pkAliasesList += IDataUtil.getString(aliasCursor, STR_KEY_ALIAS);

				String nullPassword = IDataUtil.getString(aliasCursor, STR_NULL_PASS);

				if (STR_FALSE.equals(nullPassword))
				{
					pkPasswordsList += IDataUtil.getString(aliasCursor, "handle");
					nullPKpasswds += STR_FALSE;
				} else
				{
					// A single space fills the slot of an alias with no password, so splitting on
					// commas keeps every password at the same index as its alias.
					pkPasswordsList += " ";
					nullPKpasswds += "true";
				}

				bitarray += STR_1;

				// Separators go only between items, never after the last.
				if (i != configuredKeyAlias.length - 1)
				{
					pkAliasesList += STR_COMMA;
					pkPasswordsList += STR_COMMA;
					nullPKpasswds += STR_COMMA;
					bitarray += STR_COMMA;
				}
			}
		}	
			
			String[] nonConfiguredKeyAlias = IDataUtil.getStringArray(cursor, STR_NON_CONF_KEY_ALIAS);
			
			if(nonConfiguredKeyAlias != null && nonConfiguredKeyAlias.length > 0)
			{
				
				// Bridges the configured and non-configured parts only when the configured part is
				// non-empty, so no leading comma appears.
				if (!"".equals(pkAliasesList.trim()))
				{
					pkAliasesList += STR_COMMA;
					pkPasswordsList += STR_COMMA;
					nullPKpasswds += STR_COMMA;
					bitarray += STR_COMMA;
				}
				for (int i = 0; i < nonConfiguredKeyAlias.length; i++)
				{

					pkAliasesList += nonConfiguredKeyAlias[i];
					pkPasswordsList += " ";
					nullPKpasswds += STR_FALSE;
					bitarray += STR_0;

					if (i != nonConfiguredKeyAlias.length - 1)
					{
						pkAliasesList += STR_COMMA;
						pkPasswordsList += STR_COMMA;
						nullPKpasswds += STR_COMMA;
						bitarray += STR_COMMA;
					}
				}
			}
		
		// Overwrites whatever lists the caller supplied with the state reported by the server.
		keyStore.setBitarray(bitarray);
		keyStore.setPkAliasesList(pkAliasesList);
		keyStore.setPkPasswordsList(pkPasswordsList);
		keyStore.setNullPKpasswds(nullPKpasswds);

	}

	/**
	 * This method specifies the required parameters for edit /wm.server.security.keystore:createStore service
	 * 
	 * @param keyStore
	 * @throws Exception
	 */
	public void update(KeyStore keyStore, boolean clusterNode) throws Exception
	{
		updateKeystore(keyStore, clusterNode, STR_KEYSTORE_EDIT);
	}

	/**
	 * Password handling runs first, so the pipeline carries plain passwords and the file is
	 * already written before createStore runs. Alias info is refreshed only after createStore
	 * returns without throwing.
	 */
	private void updateKeystore(KeyStore keyStore, boolean clusterNode, String keystoreMode) throws Exception, UnsupportedEncodingException
	{
		IData userData = IDataFactory.create();
		IDataCursor idc = userData.getCursor();

		setPasswordsFromHandle(keyStore, clusterNode);

		idc.insertAfter(STR_KEYSTORE_NAME, keyStore.getKeyStoreName());
		idc.insertAfter(STR_KEYSTORE_DESC, keyStore.getKeyStoreDescription());
		idc.insertAfter(STR_KEYSTORE_TYPE, keyStore.getKeyStoreType());
		idc.insertAfter(STR_KEYSTORE_PROVIDER, keyStore.getKeyStoreProvider());
		idc.insertAfter(STR_KEYSTORE_PASS, keyStore.getKeyStorePassword());
		idc.insertAfter(STR_KEYSTORE_MODE, keystoreMode);
		idc.insertAfter(STR_TYPE, STR_KEY);
		// Always reported as changed, so createStore receives the password on every add or edit.
		idc.insertAfter(STR_KEYSTORE_PASS_CHANGED, STR_TRUE);
		idc.insertAfter(STR_KEYSTORE_KEYSTORE_LOCATION, ".." + File.separator + ".." +  File.separator + ".." + File.separator
				+ "common" + File.separator + "conf" + File.separator + keyStore.getKeyStoreName() + File.separator    
						+ keyStore.getUploadFileName());
		idc.insertAfter(STR_KEYSTORE_NULL_PASS, keyStore.getNullPKpasswds());

		// These three calls must follow setPasswordsFromHandle, which may have rewritten the
		// password list they read.
		insertBitarray(keyStore, idc);
		insertPkAliasesList(keyStore, idc);
		insertPkPasswordList(keyStore, idc);
		 
		InvokeState prevState = InvokeState.getCurrentState();
		User prevUser = prevState != null ? InvokeState.getCurrentUser() : null;
		InvokeState state = initISState(keyStore.getCaller());
	      boolean accessCheck = state.needAccessCheck();
	      try
	      {
	         InvokeState.getCurrentState().setCheckAccess(false);
	         Service.doInvoke(NSName.create("wm.server.security.keystore:createStore"), userData);
				// The service reports its outcome in the same pipeline, so the existing cursor
				// reads isWarning and message back.
				keyStore.setWarning(IDataUtil.getBoolean(idc, "isWarning"));
				keyStore.setErrorMsg(IDataUtil.getString(idc, "message"));
	      }
	      finally
	      {
	    	  state.setCheckAccess(accessCheck);
	    	  if (prevState == null) InvokeState.setCurrentState(null);
	    	  else if (prevUser != null) InvokeState.setCurrentUser(prevUser);
	      }
		updateAliasInfo(keyStore);
	}

	/**
	 * Removes the store named by the model, acting as the model's caller.
	 */
	public void delete(KeyStore keyStore) throws Exception
	{
		IData userData = IDataFactory.create();
		IDataCursor idc = userData.getCursor();
		idc.insertAfter(STR_KEYSTORE_NAME, keyStore.getKeyStoreName());
		idc.insertAfter(STR_TYPE, STR_KEY);
		InvokeState prevState = InvokeState.getCurrentState();
		User prevUser = prevState != null ? InvokeState.getCurrentUser() : null;
		InvokeState state = initISState(keyStore.getCaller());
	      boolean accessCheck = state.needAccessCheck();
	      try
	      {
	         InvokeState.getCurrentState().setCheckAccess(false);
	         Service.doInvoke(NSName.create("wm.server.security.keystore:deleteStore"), userData);
	      }
	      finally
	      {
	    	  state.setCheckAccess(accessCheck);
	    	  if (prevState == null) InvokeState.setCurrentState(null);
	    	  else if (prevUser != null) InvokeState.setCurrentUser(prevUser);
	      }
	}

	/**
	 * Same deletion as the model variant, for callers holding only the store name.
	 */
	public void delete(String id,String caller) throws Exception
	{
		IData userData = IDataFactory.create();
		IDataCursor idc = userData.getCursor();
		idc.insertAfter(STR_KEYSTORE_NAME, id);
		idc.insertAfter(STR_TYPE, STR_KEY);
		InvokeState prevState = InvokeState.getCurrentState();
		User prevUser = prevState != null ? InvokeState.getCurrentUser() : null;
		InvokeState state = initISState(caller);
	      boolean accessCheck = state.needAccessCheck();
	      try
	      {
	         InvokeState.getCurrentState().setCheckAccess(false);
	         Service.doInvoke(NSName.create("wm.server.security.keystore:deleteStore"), userData);
	      }
	      finally
	      {
	    	  state.setCheckAccess(accessCheck);
	    	  if (prevState == null) InvokeState.setCurrentState(null);
	    	  else if (prevUser != null) InvokeState.setCurrentUser(prevUser);
	      }
		
	}

	/**
	 * Turns password handles into plain passwords and saves new plain passwords under handles. A
	 * handle keystore password is resolved; the file is written and the handle re-saved only on a
	 * cluster node. A plain non-empty password always writes the file and saves the handle. An
	 * empty or null password skips both. Alias passwords are then handled one by one.
	 */
	private void setPasswordsFromHandle(KeyStore keyStore, boolean clusterNode) throws Exception
	{

		if (!isEmpty(keyStore.getKeyStorePassword()) && keyStore.getKeyStorePassword().startsWith("wm.security.keystore."))
		{

			keyStore.setKeyStorePassword(passMan.retrievePassword(keyStore.getKeyStorePassword()));

			if (clusterNode)
			{
				storeFile(keyStore.getKeyStoreName(), keyStore.getFileContent(), keyStore.getKeyStorePassword(), keyStore.getUploadFileName());

				passMan.storePassword("wm.security.keystore." + keyStore.getKeyStoreName(), keyStore.getKeyStorePassword());
			}
		} else
		{
			if (!isEmpty(keyStore.getKeyStorePassword()))
			{
				storeFile(keyStore.getKeyStoreName(), keyStore.getFileContent(), keyStore.getKeyStorePassword(), keyStore.getUploadFileName());
				passMan.storePassword("wm.security.keystore." + keyStore.getKeyStoreName(), keyStore.getKeyStorePassword());
			}
		}

		String pkPasswordsList = keyStore.getPkPasswordsList();
		String pkAliasList = keyStore.getPkAliasesList();

		if (!isEmpty(pkPasswordsList) && !isEmpty(pkAliasList))
		{
			String[] alias = pkAliasList.split(STR_COMMA);
			String[] encodedPasswords = pkPasswordsList.split(STR_COMMA);
			String[] aliasPasswords;
			
			// Without Base64 encoding, aliasPasswords and encodedPasswords are the same array, so
			// resolving a handle in place also changes the entry appended later.
			if (keyStore.isPwdBase64Encoded())
			{
				aliasPasswords = getDecodedPassword(encodedPasswords);
			}
			else
				aliasPasswords = encodedPasswords;
			
			if (aliasPasswords != null && aliasPasswords.length > 0)
			{
				StringBuilder aliasPwdBuilder = new StringBuilder();
				for (int i = 0; i < aliasPasswords.length; i++)
				{
					// A handle entry is resolved and appended in its plain form, Base64-encoded
					// again when the list arrived encoded.
					if (!isEmpty(aliasPasswords[i]) && aliasPasswords[i].startsWith("wm.security.keystore."))
					{
						aliasPasswords[i] = passMan.retrievePassword(aliasPasswords[i]);
						if(keyStore.isPwdBase64Encoded())
						{
							aliasPwdBuilder.append(Base64.getEncoder().encodeToString(aliasPasswords[i].getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding())));
						}
						else
							aliasPwdBuilder.append(encodedPasswords[i]);
					}

					else if (!isEmpty(aliasPasswords[i]))
					{
						passMan.storePassword("wm.security.keystore." + keyStore.getKeyStoreName() + "." + alias[i], aliasPasswords[i]);
						aliasPwdBuilder.append(encodedPasswords[i]);
					}
					// Commas are added even after empty entries, which append nothing, so
					// positions still match the alias list.
					if (i < aliasPasswords.length - 1)
					{
						aliasPwdBuilder.append(STR_COMMA);
					}
				}
				// The rebuilt list keeps the caller's encoding, so insertPkPasswordList decodes it
				// again later.
				keyStore.setPkPasswordsList(aliasPwdBuilder.toString());
			}
		}

	}

	private boolean isEmpty(String stringToCheck)
	{
		return stringToCheck == null || stringToCheck.isEmpty();
	}

	private void storeFile(String keyStoreName, String content, String pass, String fileName) throws NoSuchAlgorithmException, CertificateException, IOException,
			KeyStoreException
	{
		java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());

		char[] password = pass.toCharArray();

		ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(content)), password);

		File confDir = new File(SystemInfo.getSuiteInstallationRoot() + File.separator + "common" + File.separator + "conf");
		File newFile = new File(confDir, keyStoreName + File.separator + fileName);

		String confPath = confDir.getCanonicalPath();
		// The trailing separator stops a sibling such as "confX" from passing the prefix test.
		if (!confPath.endsWith(File.separator))
		{
			confPath += File.separator;
		}
		// Canonical paths resolve ".." segments, so a name or file name that climbs out of conf is
		// rejected here.
		if (!newFile.getCanonicalPath().startsWith(confPath))
		{
			throw new IOException("Keystore file location is outside of the configuration directory: " + keyStoreName + File.separator + fileName);
		}

		// mkdirs also returns false when the directory already exists, so this case is only logged
		// and the write still runs.
		boolean mkdirs = newFile.getParentFile().mkdirs();
		if (!mkdirs)
		{
			LOG_RES.logger().info("0005.9999", new Object[] { "File - " + newFile.getAbsolutePath() + " not created" });
		}

		try (OutputStream fos = new FileOutputStream(newFile, false))
		{
			ks.store(fos, password);
		}
	}
	
	/**
	 * With no state on the thread, it binds a new state whose user is a temporary privileged user
	 * made for the caller. With a state whose user has a different name, it switches to the
	 * registered user of that name, or to a temporary privileged one if none exists. caller must
	 * be non-null when a state already exists, because it is compared with equals.
	 */
	private InvokeState initISState(String caller) throws Exception
	{
		InvokeState is = InvokeState.getCurrentState();
		
		if (is == null)
		{
			User user = UMCUtil.createTemporaryPrevilegedUser(caller);
			is = new InvokeState();
			InvokeState.create();
			InvokeState.setCurrentState(is);
			InvokeState.setCurrentUser(user);
		}
		else
		{
			if (!caller.equals(InvokeState.getCurrentUser().getName()))
			{
				User user = UserManager.getUser(caller);
				if (user == null) 
					user = UMCUtil.createTemporaryPrevilegedUser(caller);
				InvokeState.setCurrentUser(user);
			}
		}
		
		return is;
	}
	
	 /**
	  * Returns null for a null or empty array; otherwise the result is the same length and order
	  * as the input. Blank entries are copied unchanged, and entries that fail Base64 decoding are
	  * kept as given. The rest are decoded with the gateway charset.
	  */
	 public static String[] getDecodedPassword(String[] passwords)
		        throws UnsupportedEncodingException
		    {
		        if ((passwords == null) || (passwords.length == 0))
		        {
		            return null;
		        }

		        String[] decodedPasswords = new String[passwords.length];
		        // A separate index keeps each output slot aligned with its input during the
		        // for-each loop.
		        int i = 0;
		        for (String password : passwords)
		        {
		            try
		            {
		                if (CollectionUtils.isBlank(password))
		                {
		                    decodedPasswords[(i++)] = password;
		                }
		                else
		                {
		                    String decodedPwd = new String(Base64.getDecoder().decode(password), RuntimeHttpUtils.getAPIGatewayCharsetEncoding());
		                    decodedPasswords[(i++)] = decodedPwd;
		                }
		            }
		            catch (Exception e)
		            {
		                // not valid Base64: keep the value as given
		                decodedPasswords[(i++)] = password;
		            }
		        }

		        return decodedPasswords;
		    }


}
