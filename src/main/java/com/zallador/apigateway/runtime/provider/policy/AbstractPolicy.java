package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IAssociationCallback;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.PolicyDelegatorTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base policy that keeps one PolicyChangesObserver per API and stage sequence key. All observers
 * are created with this policy instance.
 */
public abstract class AbstractPolicy implements IPolicy {
	private static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance()
			.getLoggingProvider()
			.getLoggingResources(AbstractPolicy.class,
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	private static final ILogger logger = LOG_RES.logger();

	/**
	 * Unique identifier for the policy.
	 */
	String id;

	/**
	 * Common name to be used when referencing the policy.
	 */
	String name;

	String description;
	
	String version;

	/**
	 * The policy actual definition (might be in form of file content or DB
	 * id)
	 **/
	Object definiton;

	/**
	 * The internal policy specific to Apigateway runtime or other solution in
	 * which this is being used under.
	 **/
	PolicyDelegatorTypes internalPolicyRepresentation;

	/**
	 * Map of API_ID + "_" + stage sequence key and their Observers
	 */
	Map<String, PolicyChangesObserver> policyAPIChanges;

	/**
	 * Default constructor.
	 */
	public AbstractPolicy() {
		policyAPIChanges = new HashMap<String, PolicyChangesObserver>();
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Set the identifier of this policy.
	 * 
	 * @param id
	 *            The policy identifier.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * True while at least one API and stage association exists. removeAssociation is what clears
	 * entries.
	 */
	public boolean isInUse() {
		return policyAPIChanges.size() > 0;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Set the policy's common name.
	 * 
	 * @param name
	 *            The policy's common name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 
	 * @return the stored policy description. Can be null.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set a description of the policy. Can be null.
	 * 
	 * @param description
	 *            The description of the policy.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 
	 * @return get the version number of the policy.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 
	 * @param version
	 *            version number of the policy.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * When we are connecting the policy action with the list of api's the
	 * observer created for that policy action with the policy action and each
	 * api to manage the policy action specific to api changes.
	 */
	@Override
	public List<IAssociationCallback> associate(
			String stageSequenceKey, List<IPolicyHolder> updateObjects) {
		List<IAssociationCallback> callbacks = new ArrayList<>();
		for (IPolicyHolder updateObject : updateObjects) {
			logger.debugString(() -> "Policy <-> API association triggered for Policy "
					+ getId() + " and API " + updateObject.getIdentifier());
			// For example, API "a1" with stage sequence key "s" gives the key "a1_s".
			String key = updateObject.getIdentifier() + "_"
					+ stageSequenceKey;
			PolicyChangesObserver policyAPIChangesObserver = policyAPIChanges
					.get(key);

			IAssociationCallback callback;
			// An existing observer is reused and re-evaluated through onUpdate. Otherwise a new
			// observer is built and evaluated through onCreate.
			if (policyAPIChangesObserver != null) {
				policyAPIChanges.remove(key);
				callback = policyAPIChangesObserver
						.onUpdate(updateObject);
			} else {
				policyAPIChangesObserver = new PolicyChangesObserver(this,
						stageSequenceKey);
				callback = policyAPIChangesObserver
						.onCreate(updateObject);
			}
			// Null callbacks are left out, so the result may be shorter than updateObjects. An
			// empty input gives an empty list.
			if (callback != null)
				callbacks.add(callback);

			// Stored in both branches, so later associate or removeAssociation calls with this key
			// find the observer.
			policyAPIChanges.put(key, policyAPIChangesObserver);
		}
		return callbacks;
	}

	@Override
	public void removeAssociation(String stageSequenceKey,
			List<IPolicyHolder> updateObjects) {
		for (IPolicyHolder updateObject : updateObjects) {
			String key = updateObject.getIdentifier() + "_"
					+ stageSequenceKey;
			PolicyChangesObserver policyAPIChangesObserver = policyAPIChanges
					.get(key);
			// Holders that were never associated are skipped with a debug log instead of failing.
			if (policyAPIChangesObserver == null) {
				logger.debugString(() -> "Policy Observer not present for Policy "
						+ getId() + " and API " + updateObject.getIdentifier());
				continue;
			}
			// The observer is told to delete before its entry is dropped. Afterwards isInUse
			// reflects the removal.
			policyAPIChangesObserver.onDelete(updateObject);

			policyAPIChanges.remove(key);
		}
	}

	public void setDefiniton(Object definition) {
		this.definiton = definition;
	}

	@Override
	public Object getDefiniton() {
		return this.definiton;
	}

	public PolicyDelegatorTypes getInternalPolicyRepresentation() {
		return internalPolicyRepresentation;
	}

	public void setInternalPolicyRepresentation(PolicyDelegatorTypes policyRep) {
		this.internalPolicyRepresentation = policyRep;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": name=" + name + ", id=" + id;
	}

}
