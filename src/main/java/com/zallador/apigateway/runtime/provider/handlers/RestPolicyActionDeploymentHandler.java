/*
 * On deploy, walks every policy action associated with the API. For REST APIs, and for SOAP APIs
 * with REST-invoke-enabled operations, it checks evaluatePolicy actions for identification types
 * listed in blockList. Each match is reported only as a logged error with the value and action id.
 * The actions are left unchanged, and deployment always returns true.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestPolicyActionDeploymentHandler implements IDeploymentHandler<Service> {
   protected static final PGLoggingResources LOG_RES =
         new PGLoggingResources(RestPolicyActionDeploymentHandler.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
   /**
    * Identification types to report, filled on the first deploy and compared case-insensitively.
    */
   private ArrayList<String> blockList = new ArrayList<String>();

   /**
    * This method is called on API deploy
    */
   @Override
   public boolean handleDeploy(Service service) {
      // Filled only while empty, so the list holds the two entries once, however many deploys run.
      if (blockList.isEmpty()) {
         blockList.add("wssecUsernameToken");
         blockList.add("wssecX509Token");
      }

		final IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
				.getBeanProvider().getBean("apiPolicyAssociationStore");
		// Keyed by resource id; each value lists the policy actions enforced on that resource.
		Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager
				.getTreeForAPI(service.getApiId());
		for (Map.Entry<String, List<PolicyAction>> resourceID : resourceEnforcementForAPI.entrySet()) {
			List<PolicyAction> allActions = resourceID.getValue();
			allActions.stream().forEach(policyAction -> {
				// The API type is compared case-insensitively; types other than rest and soap are
				// skipped.
				if (service.getGatewayAPI().getType().equalsIgnoreCase("rest")) {
					LOG_RES.logger().debugString(() -> "Rest API: " + service.getGatewayAPI().getId());
					unlinkIrrelevantPolicyActionParameter(policyAction);
				} else if (service.getGatewayAPI().getType().equalsIgnoreCase("soap")) {
					LOG_RES.logger().debugString(() -> "Soap API: " + service.getGatewayAPI().getId());
					((SOAPAPI) service.getGatewayAPI().getApiDefinition()).getOperationsInfo().forEach(entry -> {
						if (entry.getIsRESTInvokeEnabled()) {
							unlinkIrrelevantPolicyActionParameter(policyAction);
						}
					});
				}
			});
		}
		return true;
	}


   /**
    * This method is called on API undeploy
    */
   @Override
   public void handleUndeploy(Service service, boolean shuttingDown) {

   }

   /**
    * Descends from evaluatePolicy to IdentificationRule to IdentificationType parameters, all
    * matched case-insensitively, and logs error 0200.0060 for each value found in blockList. For
    * example, a value of WSSECX509TOKEN matches wssecX509Token.
    */
   private void unlinkIrrelevantPolicyActionParameter(PolicyAction policyAction) {
      if (policyAction.getTemplateKey().equalsIgnoreCase("evaluatePolicy")) {
         LOG_RES.logger().debugString(() -> "IAM Policy: " + policyAction.getId());
         policyAction.getParameters().forEach(policyActionParameter -> {
            if (policyActionParameter.getTemplateKey().equalsIgnoreCase("IdentificationRule")) {
               policyActionParameter.getParameters().forEach(nestedPolicyActionParameter -> {
                  if (nestedPolicyActionParameter.getTemplateKey().equalsIgnoreCase("IdentificationType")) {
                     nestedPolicyActionParameter.getValues().forEach(entry -> {
                        LOG_RES.logger().debugString(() -> "Identification Type: " + entry);
                        blockList.forEach(blockEntry -> {
                           if (entry.equalsIgnoreCase(blockEntry)) {
                              LOG_RES.logger().error("0200.0060", new Object[] {entry, policyAction.getId()});
                           }
                        });
                     });
                  }
               });
            }
         });
      }
   }

}
