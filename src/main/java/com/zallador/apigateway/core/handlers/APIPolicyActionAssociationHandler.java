/*
 * Links policy actions to gateway APIs as they are created, deleted, or loaded at startup.
 * handlePostCreate picks an IAPIPolicyHandler from policyHandlers by the definition's type and
 * passes it, with dependencyEvalautor, to a new PolicyActionAssociationManager; handleDelete
 * removes the association. Both hand the manager a callback that calls deleteScopedPolicies and
 * logs rather than rethrows its errors. initialize runs handlePostCreate for every stored API,
 * with any SOAP algorithm suite set on the shared rampart delegator for the duration of each call.
 * Both fields are injected through setters and must be set before handlePostCreate runs.
 */
package com.zallador.apigateway.core.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.PolicyDependencyEvaluator;
import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IPolicyRampart;
import com.zallador.pg.policy.association.IAPIPolicyHandler;
import com.zallador.pg.policy.association.PolicyActionAssociationManager;

import java.util.Collection;
import java.util.Map;

/**
 * Handler for Associating policy actions for API's
 *
 */
public class APIPolicyActionAssociationHandler implements ICreationHandler<GatewayAPI>, Initializer {

    public static final String BEAN_NAME = "apiPolicyActionsDependencyHandler";

    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(APIPolicyActionAssociationHandler.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    /**
     * Passed unchanged to createAPIAssociation on each post-create.
     */
    private PolicyDependencyEvaluator dependencyEvalautor;

    /**
     * Keyed by API definition type and read without a null check, so it must be set before
     * handlePostCreate.
     */
    private Map<String,IAPIPolicyHandler> policyHandlers;

    @Override
    public void handlePreCreate(GatewayAPI obj) throws Exception {
        // do nothing
    }

    @Override
    public void initialize() throws RuntimeException {
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        Collection<BaseGatewayAPI> allAPIS = apiManager.getAllApis(APIManager.attrList);
    	// Each API returned by getAllApis with APIManager.attrList is loaded again by its id, and
    	// that loaded API is what initAPI processes.
    	allAPIS.stream().forEach(api -> initAPI(apiManager.getApi(api.getId())));

    }

    @Override
    public void handlePostCreate(GatewayAPI api) throws Exception {
        // If no handler is registered for the type, null is passed on to the manager.
        IAPIPolicyHandler policyHandler = policyHandlers.get(api.getApiDefinition().getType());

        PolicyActionAssociationManager associationManager = new PolicyActionAssociationManager();

        associationManager.createAPIAssociation(api, policyHandler, dependencyEvalautor,(associatedPolicy)->{
        	try {
				deleteScopedPolicies(associatedPolicy);
			} catch (Exception e) {
				// The exception is logged and swallowed, so it never reaches the association
				// manager.
				LOG_RES.logger().error("0001.9999",e);
			}
        });
    }

    @Override
    public void handleDelete(GatewayAPI api) throws Exception {
        PolicyActionAssociationManager associationManager = new PolicyActionAssociationManager();
        associationManager.removeAPIAssociation(api,(associatedPolicy)->{
        	try {
				deleteScopedPolicies(associatedPolicy);
			} catch (Exception e) {
				LOG_RES.logger().error("0001.9999",e);
			}
        });
    }

    public PolicyDependencyEvaluator getDependencyEvalautor() {
        return dependencyEvalautor;
    }

    public void setDependencyEvalautor(PolicyDependencyEvaluator dependencyEvalautor) {
        this.dependencyEvalautor = dependencyEvalautor;
    }

    private void initAPI(GatewayAPI api) throws RuntimeException {
        // handleAPI swallows any Exception from handlePostCreate, so the reset always runs after a
        // failed association and one API's suite is not left set for the next.
        setAlgorithmSuiteForApi(api);
        handleAPI(api);
        resetAlgorithmSuiteForApi(api);
    }

    private void handleAPI(GatewayAPI api) throws RuntimeException {
        try {
            handlePostCreate(api);
        } catch (Exception e) {
            LOG_RES.logger().error("0001.9999",e);
        }
    }

    public Map<String, IAPIPolicyHandler> getPolicyHandlers() {
        return policyHandlers;
    }

    public void setPolicyHandlers(Map<String, IAPIPolicyHandler> policyHandlers) {
        this.policyHandlers = policyHandlers;
    }


	/*
	 * Deletes the associated policy if it is scoped to a method, operation,
	 * resource, service or scope.
	 */
    private void deleteScopedPolicies(String associatedPolicy) throws Exception {
		 PolicyManager policyManager =
	                (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		 // A missing policy, a null scope, or any scope outside the five listed leaves the policy
		 // in place.
		 Policy policy = policyManager.getPolicy(associatedPolicy);
		 if (policy != null) {
			 PolicyScope scope = policy.getPolicyScope();
			 if (scope != null) {
		        if(PolicyScope.METHOD == scope ||
		        		PolicyScope.OPERATION == scope ||
		        		PolicyScope.RESOURCE==scope ||
		        		PolicyScope.SERVICE == scope ||
		        		PolicyScope.SCOPE == scope ) {
		        	policyManager.deletePolicy(associatedPolicy);
		        }
			 }
		 }
	}

	private IPolicyRampart getRampartDelegator() {
        return (IPolicyRampart) BeanConfigUtil.getInstance().getBean("rampartDelegatorCreator");
    }

    private void setAlgorithmSuiteForApi(GatewayAPI api){
        if(api.getApiDefinition() instanceof SOAPAPI){
            SOAPAPI soapapiDef = (SOAPAPI) api.getApiDefinition();
            if(soapapiDef.getAlgorithmSuite()!=null){
                getRampartDelegator().setApiAlgorithmSuite(soapapiDef.getAlgorithmSuite());
            }
        }
    }
    /**
     * Clears the delegator's suite only under the same condition setAlgorithmSuiteForApi used to
     * set it, so an API without a suite leaves any existing value untouched.
     */
    private void resetAlgorithmSuiteForApi(GatewayAPI api){
        if(api.getApiDefinition() instanceof SOAPAPI){
            SOAPAPI soapapiDef = (SOAPAPI) api.getApiDefinition();
            if(soapapiDef.getAlgorithmSuite()!= null){
                getRampartDelegator().setApiAlgorithmSuite(null);
            }
        }
    }

}
