/*
 * When the "keystore" configuration is updated, this switches the default keystore and truststore
 * to the newly named ones and then refreshes the stored web service security policy actions in the
 * runtime. The names come from the "keystoreName" and "truststoreName" properties of the new and
 * old configurations, and each manager call is made only when its own name changed. The keystore
 * manager, the persistence handler and the runtime policy manager are fetched at call time. Other
 * events are ignored.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.security.IKeystoreManager;

import java.util.List;
import java.util.Objects;

public class DefaultKeystoreTruststoreListener implements GatewayEventListener<Configuration> {

    private static PGLoggingResources LOG_RES = new PGLoggingResources(DefaultKeystoreTruststoreListener.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);

    public static final String BEAN_NAME = "defaultKeystoreTruststoreListener";

    @Override
    public void onCreate(Configuration obj) {
        // No need to handle
    }

    @Override
    public void onDelete(Configuration obj) {
    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {
        LOG_RES.logger().debugString("DefaultKeystoreTruststoreListener called");

        // A null configuration or a null config id ends processing after a debug message, before
        // any property is read.
        if (newObj == null || newObj.getConfigId() == null) {
            LOG_RES.logger().debugString("Changed configuraion object is empty");
            return;
        }
        if (!"keystore".equals(newObj.getConfigId())) {
            LOG_RES.logger().debugString("keystore configurations are not changed so just returning");
            return;
        }
        String newKeyStore = (String) newObj.getProperties().get("keystoreName");
        String newTrustStore = (String) newObj.getProperties().get("truststoreName");
        String oldKeyStore = "";
        String oldTrustStore = "";
        // Old names are read only when an old configuration with a property map exists; otherwise
        // they keep their initial values.
        if (oldObj != null && oldObj.getProperties() != null) {
            oldKeyStore = (String) oldObj.getProperties().get("keystoreName");
            oldTrustStore = (String) oldObj.getProperties().get("truststoreName");
            
        }
        try {
        	IKeystoreManager iKeystoreManager = (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
        	// Objects.equals accepts null on either side, so a name missing on one side counts as
        	// a change instead of throwing.
        	if (!Objects.equals(newKeyStore, oldKeyStore)) {
        		LOG_RES.logger().debugString("Updating the keystore configurations");
        		iKeystoreManager.updateDefaultKeystore(newKeyStore);
        	}
        	if (!Objects.equals(newTrustStore, oldTrustStore)) {
        		LOG_RES.logger().debugString("Updating the truststore configurations");
        		iKeystoreManager.updateDefaultTruststore(newTrustStore);
        	}
        	
        	//Update runtime policies
        	GatewayQuery.RootQuery<PolicyAction> query = new GatewayQuery.RootQuery.RootQueryBuilder()
        			.withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
        					.withValue("webServiceSecurityPolicy")
        					.withKey("templateKey")
        					.build())
        					.build();
        	
        	PersistenceHandler.GatewayPersistenceHandler<String, PolicyAction> persistenceHandler =
        			PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICY_ACTIONS);
        	
        	List<PolicyAction> policyActions = persistenceHandler.getAllByQuery(query);
        	
        	for(PolicyAction policyAction : policyActions) {
        		// The runtime policy manager is looked up again for each action. An exception on
        		// one action ends the loop, so later actions are not updated, and the catch below
        		// logs it.
        		IRuntimePolicyManager runtimePolicyManager = (IRuntimePolicyManager) BeanConfigUtil.getInstance().getBean("runtimePolicyManager");
        		runtimePolicyManager.updateRuntimePolicyAction(policyAction);
        	}
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }

    }

    @Override
    public void onLoad(Configuration obj) {
        // No need to handle
    }

}
