package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Collections;
import java.util.List;

import org.apache.neethi.PolicyComponent;

/**
 * 
 * This implementation takes care of generating an EncryptedParts /
 * EncryptedElements component based on the selections made by the user
 *
 */
public class EncryptingPolicyConvertor extends AbstractSigningEncryptionConvertor
        implements RampartPolicyConvertor
{

	/**
	 * Always returns exactly one component. The false flag selects the encrypted variants; the
	 * signed* names are reused from signing.
	 */
	@Override
	public List<PolicyComponent> getRampartPolicy(PolicyActionParameter action) throws Exception
	{
		List<PolicyActionParameter> signatureChildren = action.getParameters();
		PolicyActionParameter signedParts = ConvertorHelper.getPolicyParameterByID(
		        "encryptedParts", signatureChildren);
		List<PolicyActionParameter> signedElements = ConvertorHelper.getAllPolicyParametersByID(
		        "encryptedElements", signatureChildren);

		// Encrypted parts take precedence over encrypted elements
		if (signedParts != null)
		{
			return Collections.singletonList(getSignedEncryptedParts(signedParts, false));
		}

		// Reached only when encryptedParts is absent, so parts and elements are never combined.
		return Collections.singletonList(getSignedEncryptedElements(signedElements, false));
	}
}
