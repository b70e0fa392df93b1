/*
 * Keeps per-API consumer groupings in step with application registrations: creating a registration
 * moves the application into the registered groups and out of the unregistered ones for each
 * consumed API, and deleting it moves it back. Each PolicyInfoRegisterUtil call builds the
 * register for one consumer type and logs, rather than throws, a failure for a single API, so
 * later APIs and later calls still run.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;

public class RegisteredApplicationListener implements GatewayEventListener<RegisteredApplication> {
    @Override
    public void onCreate(final RegisteredApplication obj) {
        String applicationID = obj.getApplicationId();
        Application application = PolicyInfoRegisterUtil.getApplicationManager().getApplication(obj.getApplicationId());
        // An application the application manager does not know is skipped entirely, while onDelete
        // below has no such check.
        if (application != null) {
            final Collection<String> consumedAPIs = obj.getApiIds();
            // A null or empty API collection leaves every grouping unchanged.
            if (CollectionUtils.neitherNullNorEmpty(consumedAPIs)) {
                PolicyInfoRegisterUtil.addAssociation(applicationID,
                        consumedAPIs, ConsumerType.ALL_REGISTERED_CONSUMER);
                // EACH_CONSUMER gains the application here, and onDelete does not touch that
                // group.
                PolicyInfoRegisterUtil.addAssociation(applicationID,
                        consumedAPIs, ConsumerType.EACH_CONSUMER);
                PolicyInfoRegisterUtil.addAssociation(applicationID,
                        consumedAPIs, ConsumerType.EACH_REGISTERED_CONSUMER);
                PolicyInfoRegisterUtil.removeAssociation(applicationID,
                        consumedAPIs, ConsumerType.ALL_UN_REGISTERED_CONSUMER);
                PolicyInfoRegisterUtil.removeAssociation(applicationID,
                        consumedAPIs, ConsumerType.EACH_UN_REGISTERED_CONSUMER);
            }
        }
    }

    @Override
    public void onUpdate(RegisteredApplication newObj, RegisteredApplication oldObj) {
        // Do nothing
    }

    @Override
    public void onLoad(RegisteredApplication obj) {
        // Do nothing
    }

    @Override
    public void onDelete(RegisteredApplication obj) {
        String applicationID = obj.getApplicationId();
        final Collection<String> consumedAPIs = obj.getApiIds();
        // Groups change in the opposite direction to onCreate: the registered groups lose the
        // application and the unregistered groups gain it.
        if (CollectionUtils.neitherNullNorEmpty(consumedAPIs)) {
            PolicyInfoRegisterUtil.removeAssociation(applicationID,
                    consumedAPIs, ConsumerType.ALL_REGISTERED_CONSUMER);
            PolicyInfoRegisterUtil.removeAssociation(applicationID,
                    consumedAPIs, ConsumerType.EACH_REGISTERED_CONSUMER);
            PolicyInfoRegisterUtil.addAssociation(applicationID,
                    consumedAPIs, ConsumerType.ALL_UN_REGISTERED_CONSUMER);
            PolicyInfoRegisterUtil.addAssociation(applicationID,
                    consumedAPIs, ConsumerType.EACH_UN_REGISTERED_CONSUMER);
        }
    }
}
