/*
 * Base class for payload generators that wrap one GatewayAPI and can check it for
 * identification-based protection. Subclasses supply generatePayloadForApi. getSecurityDefsForApis
 * walks the API's policies and their actions through the policyManager bean. It reads each
 * IdentificationRule parameter's identificationType values and raises the isProtected flag on
 * apiKey, oAuth2Token or oAuth1Token. The flag lives on the instance and is only ever set to true,
 * so isProtected reports false until that scan has found a match.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

public abstract class ApiPayloadGenerator {
    /**
     * Identification-type strings compared against each identificationType value; API_KEY, OAUTH_2
     * and OAUTH_1 mark the API as protected, while BASIC_AUTHENTICATION and DIGEST_AUTHENTICATION
     * are matched but leave the flag unchanged.
     */
    public static final String API_KEY = "apiKey"; //NOSONAR
    public static final String OAUTH_2 = "oAuth2Token";
    public static final String BASIC_AUTHENTICATION = "httpBasicAuth";
    public static final String OAUTH_1 = "oAuth1Token";
    public static final String DIGEST_AUTHENTICATION = "digestAuth";

    //variable to check if an API is identification-protected for Publish
    private boolean isProtected = false;
    /**
     * The API whose policies are scanned and for which the payload is generated; set once by the
     * constructor.
     */
    private GatewayAPI api;
    public ApiPayloadGenerator(GatewayAPI api) {
        super();
        this.api = api;
    }

    public GatewayAPI getApi() {
        return api;
    }

    /**
     * The overriding class must implement the API Generate Payload algorithm to encompass
     * the content required
     * @return the generated payload
     */
    public abstract String generatePayloadForApi() throws ApiGatewayPublishException;

    /**
     * Reports the cached result of the last getSecurityDefsForApis scan, so it is false for a
     * fresh instance even if the API is protected.
     */
    public boolean isProtected() {
        return isProtected;
    }

    /**
     * This method visits the policies attached to the API and determines if the API has any of the following security executable policies enforced
     * - OAUTH Protected
     * - API Key Protected
     *
     * @return true if the API is protected by any of the above policies.
     */
    protected boolean getSecurityDefsForApis() {
        // The policy manager is fetched from the bean container on every call rather than held in
        // a field.
        PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        List<String> policies = api.getPolicies();
        if (policies != null && !policies.isEmpty()) {
            for (String policyId : policies) {
                // Each policy id is resolved and dereferenced directly; an empty or null policy
                // list skips the whole scan and leaves the flag as it was.
                Policy policy = policyManager.getPolicy(policyId);
                List<String> policyActions = policy.getPolicyActions();
                if (policyActions != null && !policyActions.isEmpty()) {
                    for (String policyActionId : policyActions) {
                        PolicyAction policyAction = policyManager.getPolicyAction(policyActionId);
                        List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
                        // Extract the Identification Rule
                        List<PolicyActionParameter> identificationParams = ConvertorHelper.getAllPolicyParametersByID("IdentificationRule", policyActionParameters);
                        if (identificationParams != null && !identificationParams.isEmpty()) {
                            for (PolicyActionParameter identificationParam : identificationParams) {
                                // Each identification rule can have multiple identification types.
                                List<PolicyActionParameter> identificationTypeParams = identificationParam.getParameters();
                                // An identification rule may carry several identificationType
                                // values, and each one is tested in turn.
                                List<String> identificationTypes = (ConvertorHelper.getPolicyParameterValue("identificationType", identificationTypeParams));
                                if (identificationTypes != null && !identificationTypes.isEmpty()) {
                                    for(String identificationType : identificationTypes) {
                                        // A string switch throws NullPointerException if an entry
                                        // in identificationTypes is null.
                                        switch (identificationType) {
                                            case API_KEY:
                                                isProtected = true;
                                                break;
                                            case OAUTH_2:
                                                isProtected = true;
                                                break;
                                            case OAUTH_1:
                                                isProtected = true;
                                                break;
                                            // Basic and digest authentication fall through to
                                            // default and do not mark the API as protected.
                                            case BASIC_AUTHENTICATION:
                                            case DIGEST_AUTHENTICATION:
                                            default:
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns the instance flag, so a later call still returns true once any earlier scan
        // matched, even if this scan found nothing.
        return isProtected;
    }
}
