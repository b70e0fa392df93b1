package com.zallador.apigateway.passman.datastore;

import com.webmethods.sc.ResourceHelper;
import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.datastore.DataStorageException;
import com.webmethods.sc.security.passman.datastore.DataStore;
import com.webmethods.sc.security.passman.datastore.DataStoreTransactionException;
import com.webmethods.sc.security.passman.impl.datastore.DefaultDataStore;
import com.wm.util.JournalLogger;

import java.util.HashSet;

/**
 * Every instance delegates to one static DefaultDataStore, so all instances share the same
 * handles, file name and transactions.
 */
public class CustomDataStore implements DataStore
{

	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(DefaultDataStore.class);
	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(DefaultDataStore.class);

	private static final String DEFAULT_FILE_NAME = "config/txnPassStore.dat";

	/**
	 * Static and shared by all instances; registering the same listener twice still notifies it
	 * only once.
	 */
	private static HashSet<PassmanStoreListener> listeners = new HashSet<PassmanStoreListener>();
	private static final DefaultDataStore passmanDS = new DefaultDataStore();

	public static void addListener(final PassmanStoreListener listener) 
	{
		listeners.add(listener);
	}

	public static void removeListener(final PassmanStoreListener listener) 
	{
		listeners.remove(listener);
	}

	public static DefaultDataStore getDefaultDataStoreInstance() {
		return passmanDS;

	}

	/**
	 * Local data member stores the name of the file that is to be
	 * opened.
	 */
	private String _fileName = DEFAULT_FILE_NAME;

	/** Constructor that passes the file name to the shared default data store. */
	public CustomDataStore()
	{
		// Each new instance resets the shared store to the default file, replacing any name set
		// earlier through another instance.
		passmanDS.setFileName(_fileName);
	}

	/**
	 * Method returns the name of the file used by the password store.
	 * @return String  
	 */
	public String getFileName()
	{
		return _fileName;
	}

	/**
	 * Sets the file name of the password store and passes it on to the
	 * shared default data store.
	 * 
	 * @param fileName name of the file containing the DataStore
	 * 
	 * @exception DataStorageException if the file name is null or empty
	 */
	public void setFileName(String fileName) throws DataStorageException
	{
		// Validation comes before any assignment, so a rejected name leaves both this instance and
		// the shared store unchanged.
		if (fileName == null || fileName.length() == 0)
		{
			throw new DataStorageException("dse.badFileName",
					BUNDLE_NAME, fileName,
					LOADER);
		}
		else
		{
			this._fileName = fileName;
			passmanDS.setFileName(fileName);
		}
	}


	/**
	 * Fetch the stored PasswordWrapper for the handle.
	 * 
	 * @param inHandle the handle in question
	 * 
	 * @return PasswordWrapper the stored object
	 * 
	 * @throws DataStorageException if there is an error in retrieving the 
	 * password wrapper.
	 */
	public PasswordWrapper retrieve(String inHandle) 
			throws DataStorageException
	{
		return passmanDS.retrieve(inHandle);
	}
	
	/**
	 * Store the object, maps inHandle and inWrapper, then notifies the
	 * registered listeners.
	 * 
	 * @param inHandle the handle in question
	 * @param inWrapper the wrapper in question
	 * 
	 * @throws DataStorageException if there is an error in updating the password
	 * wrapper.
	 */
	public void store(String inHandle, PasswordWrapper inWrapper) 
			throws DataStorageException
	{
		// Listeners run only after the shared store accepts the value; if it throws, none are
		// notified.
		passmanDS.store(inHandle, inWrapper);
		for (PassmanStoreListener listener : listeners) {
			// A failing listener is logged and skipped, so the others still run and the stored
			// value is kept.
			try {
				listener.store(inHandle, inWrapper);
			}
			catch (Exception e) {
				JournalLogger.logError(9999, 1, new String[] {"ds.saveHandle to listeneres failed", inHandle});
			}
		}
	}

	/**
	 * Remove the stored object, fetched using inHandle as key, then notifies
	 * the registered listeners.
	 * 
	 * @param inHandle the handle in question
	 * 
	 * @return PasswordWrapper the removed object
	 * 
	 * @throws DataStorageException if there is an error in removing the password
	 * wrapper.
	 */
	public PasswordWrapper remove(String inHandle) throws DataStorageException
	{
		// Listeners are told about the removal whatever the shared store returned for this handle.
		PasswordWrapper passwordWrapper = passmanDS.remove(inHandle);
		for (PassmanStoreListener listener : listeners) {
			try {
				listener.remove(inHandle);
			}
			catch (Exception e) {
				JournalLogger.logError(9999, 1, new String[] {"ds.removeHandle to listeneres failed", inHandle});
			}
		}
		return passwordWrapper;
	}

	/**
	 * Provides a list of all handles stored in the DataStore.
	 * 
	 * @return String[] an array of handles stored in the data store
	 *
	 * @throws DataStorageException if there is an error in reading the list of 
	 * password wrapper handles.
	 */
	public String[] listHandles() throws DataStorageException
	{
		return passmanDS.listHandles();
	}

	/**
	 * Used to open a transaction on the DataStore.
	 * 
	 * @throws DataStoreTransactionException if there is an error opening the 
	 * transaction
	 * @throws DataStorageException if there is a storage error
	 */
	public void beginTransaction() 
			throws DataStoreTransactionException, DataStorageException
	{
		// Listeners are called at once in store and remove, so rolling back here does not undo
		// what they received.
		passmanDS.beginTransaction();
	}
	
	/**
	 * Used to commit a transaction.
	 * 
	 * @throws DataStoreTransactionException if there is an error committing 
	 * the transaction
	 * @throws DataStorageException if there is an error in committing changes.
	 */
	public void commitTransaction() 
			throws DataStoreTransactionException, DataStorageException
	{
		passmanDS.commitTransaction();
	}
	
	/**
	 * Used to roll back a transaction.
	 * 
	 * @throws DataStoreTransactionException if there is an error rolling back 
	 * the transaction
	 * @throws DataStorageException if there is an error in rolling back changes.
	 */
	public void rollbackTransaction() 
			throws DataStoreTransactionException, DataStorageException
	{
		passmanDS.rollbackTransaction();
	}
}
