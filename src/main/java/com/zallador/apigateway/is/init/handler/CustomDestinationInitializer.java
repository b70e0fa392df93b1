/*
 * Gives every custom destination whose id is not a UUID a new random UUID. Before re-keying a
 * destination, it tidies each LMT policy action that PolicyUtils links to the old id. In that
 * action's custom-destination "ids" list, it drops duplicate values and the "CUSTOM" entry. It
 * then deletes the destination record and creates it again under the new id. If creation fails
 * after the delete succeeded, it recreates the record under the old id.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CustomDestinationInitializer implements Initializer {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIInitializer.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    /**
     * Looked up when the instance is constructed, so the "policyManager" bean must already be
     * registered by then.
     */
    PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");

    @Override
    public void initialize() throws RuntimeException {
        List<PolicyAction> customDestinations = policyManager.getCustomDestinations();
        customDestinations.forEach(this::changeCustomDestinationID);
    }

    public void changeCustomDestinationID(PolicyAction customDestination) {
        String oldCustomDestinationID = customDestination.getId();
        // Destinations that already carry a UUID are skipped, so a second run leaves already
        // migrated records alone.
        if (!CommonUtils.isUUID(oldCustomDestinationID)) {
            Set<String> policyActionIDs = PolicyUtils.getLMTPolicyActionIdsBasedOnCustomDestinationName(oldCustomDestinationID);
            checkDestinationsInLMTPolicyAction(policyActionIDs);
            String customDestinationID = UUID.randomUUID().toString();
            // The id is changed on the object before the delete, so the create below stores the
            // record under the new UUID.
            customDestination.setId(customDestinationID);
            // Tells the catch block whether the old record is already gone. If the delete itself
            // threw, the old record still exists and no restore is tried.
            boolean deleted = false;
            try {
                policyManager.deleteCustomDestination(oldCustomDestinationID);
                deleted = true;
                LOG_RES.logger().debugString("Successfully deleted the custom destination with name: " + oldCustomDestinationID);

                policyManager.createPolicyAction(customDestination);
                LOG_RES.logger().debugString("Successfully created the custom destination with name: " + oldCustomDestinationID + ", and UUID: " + customDestinationID);
            } catch (Exception e) {
                LOG_RES.logger().errorString("Error while updating the custom destination with id: " + oldCustomDestinationID);
                LOG_RES.logger().debugStackTrace(e.getMessage(),e);
                if (deleted) {
                    // Recreate the destination under its old id so the record is not lost.
                    customDestination.setId(oldCustomDestinationID);
                    try {
                        policyManager.createPolicyAction(customDestination);
                    } catch (Exception restoreException) {
                        LOG_RES.logger().errorString("Error while restoring the custom destination with id: " + oldCustomDestinationID);
                        LOG_RES.logger().debugStackTrace(restoreException.getMessage(), restoreException);
                    }
                }
            }
        }
    }

    private void checkDestinationsInLMTPolicyAction(Set<String> policyActionIDs) {

        for (String policyActionID : policyActionIDs) {
            PolicyAction policyAction = policyManager.getPolicyActionStore().getEntity(policyActionID);
            // Example: suppose a "destination" parameter has a nested parameter whose first value
            // is "custom", plus an "ids" parameter holding [a, a, CUSTOM, b]. Both template keys
            // are matched ignoring case. Only the first such destination parameter is used. The
            // ids list becomes [a, b].
            List<PolicyActionParameter> destinationParameters = policyAction.getParameters().stream().filter(parameters -> "destination".equalsIgnoreCase(parameters.getTemplateKey())).collect(Collectors.toList());
            Optional<PolicyActionParameter> customDestinationParameters = destinationParameters.stream().filter(pap -> pap.getParameters().stream().anyMatch(pap1 -> "custom".equalsIgnoreCase(pap1.getValues().get(0)))).findFirst();
            if(customDestinationParameters.isPresent()){
                Optional<PolicyActionParameter> customDestinations = customDestinationParameters.get().getParameters().stream().filter(pap -> "ids".equalsIgnoreCase(pap.getTemplateKey())).findAny();
                if (customDestinations.isPresent()) {
                    List<String> uniqueDestinations = customDestinations.get().getValues().stream().distinct().collect(Collectors.toList());
                    // The distinct step leaves at most one "CUSTOM". This removal is
                    // case-sensitive, so a lowercase "custom" value in the ids list stays.
                    uniqueDestinations.remove("CUSTOM");
                    customDestinations.get().setValues(uniqueDestinations);
                }
            }

            // The action is saved even when no custom destination parameter was found. A failed
            // save is logged and the loop moves on to the next id.
            try {
                policyManager.updatePolicyAction(policyAction);
            } catch (Exception e) {
                LOG_RES.logger().errorString("Error while updating the lmt policy action with id: " + policyAction.getId());
                LOG_RES.logger().debugStackTrace(e.getMessage(),e);
            }
        }
    }

}
