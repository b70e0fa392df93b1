/*
 * Builds a single signing assertion from a policy action. When a "signedParts" parameter is
 * present, it alone becomes a signed-parts assertion. Otherwise every "signedElements" parameter
 * is collected into one signed-elements assertion. Both paths go through the shared builders of
 * AbstractSigningEncryptionConvertor.
 */
package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Collections;
import java.util.List;

import org.apache.neethi.PolicyComponent;

public class SigningPolicyConvertor extends AbstractSigningEncryptionConvertor implements RampartPolicyConvertor {

    public SigningPolicyConvertor() {
    }

    /**
     * signedParts takes precedence, so any signedElements present alongside it are ignored; when
     * neither exists, an empty list is still passed to getSignedEncryptedElements.
     */
    @Override
    public List<PolicyComponent> getRampartPolicy(PolicyActionParameter action) throws Exception {

        List<PolicyActionParameter> signatureChildren = action.getParameters();
        PolicyActionParameter signedParts = ConvertorHelper.getPolicyParameterByID("signedParts", signatureChildren);
        List<PolicyActionParameter> signedElements = ConvertorHelper.getAllPolicyParametersByID("signedElements", signatureChildren);
        if (signedParts != null) {
            return Collections.singletonList(getSignedEncryptedParts(signedParts, true));
        } else {
            return Collections.singletonList(getSignedEncryptedElements(signedElements, true));
        }

    }


}
