package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.neethi.PolicyComponent;
import org.apache.ws.secpolicy.model.Header;
import org.apache.ws.secpolicy.model.SignedEncryptedElements;
import org.apache.ws.secpolicy.model.SignedEncryptedParts;

/**
 * Shared builders for the signing and encryption convertors. The boolean flag passed to each
 * builder decides whether the signed or the encrypted form of the assertion is produced.
 */
public abstract class AbstractSigningEncryptionConvertor {

	/**
	 * Builds the signed / encrypted parts assertion (body, headers and
	 * attachments) from the given policy parameter
	 * 
	 * @param signedParts
	 * @param signOrEncrypt
	 *            flag which marks that signing or encrypting
	 * @return the signed / encrypted parts assertion
	 */
	protected PolicyComponent
	        getSignedEncryptedParts(PolicyActionParameter signedParts, boolean signOrEncrypt)
	{
		List<PolicyActionParameter> signatureChildren = signedParts.getParameters();
		SignedEncryptedParts signedEncryptedParts = new SignedEncryptedParts(signOrEncrypt, 2);

		// The body is only included when explicitly set to true
		PolicyActionParameter signEntireBody = ConvertorHelper.getPolicyParameterByID(
		        "entireBody", signatureChildren);

		// Stays false when entireBody is missing or has no value. Boolean.parseBoolean is true
		// only for "true" in any case, so "yes" or "1" also leave the body out.
		boolean shldSignBody = false;

		if (signEntireBody != null)
		{
			List<String> values = signEntireBody.getValues();

			String value = ConvertorHelper.getValue(values);
			if (value != null)
			{
				shldSignBody = Boolean.parseBoolean(value);
			}
		}

		// setBody is called only for true; otherwise the new assertion keeps its own default.
		// Attachments below are instead set explicitly either way.
		if (shldSignBody)
		{
			signedEncryptedParts.setBody(true);
		}

		// We retrieve all the headers that we are required to sign in the
		// message which are declared in the policy
		List<PolicyActionParameter> signHeaders = ConvertorHelper
		        .getAllPolicyParametersByID("headerToSecure",
		                signatureChildren);

		// Each headerToSecure entry adds one header, in policy order. No duplicate check is made
		// here.
		signHeaders.stream().forEach(header -> addHeadersToSign(header, signedEncryptedParts));

		boolean shldSignAttachments = false;
		PolicyActionParameter signAttachments = ConvertorHelper.getPolicyParameterByID(
		        "entireAttachments", signatureChildren);

		if (signAttachments != null)
		{
			List<String> values = signAttachments.getValues();
			String value = ConvertorHelper.getValue(values);
			if (value != null)
			{
				shldSignAttachments = Boolean.parseBoolean(value);
			}
		}
		// Always set explicitly, so a missing or non-"true" entireAttachments yields false.
		signedEncryptedParts.setAttachments(shldSignAttachments);

		return signedEncryptedParts;
	}

	/**
	 * This method processes the signedElements field and builds the signed /
	 * encrypted elements assertion from the declared xpath expressions
	 * 
	 * @param signedElements
	 * @param signOrEncrypt
	 *            flag which marks that signing or encrypting
	 * @return the signed / encrypted elements assertion
	 */
	protected PolicyComponent
	        getSignedEncryptedElements(List<PolicyActionParameter> signedElements, boolean signOrEncrypt)
	{
		SignedEncryptedElements signedEncryptedElements = new SignedEncryptedElements(signOrEncrypt, 2);

		// Here we basically generate the policy based on the xpath selection.
		signedElements.stream().forEach(
		        signedElement -> addElements(signedElement, signedEncryptedElements));

		return signedEncryptedElements;
	}

	/**
	 * This method creates the signed / encrypted elements assertions adding the
	 * namespace declarations and the actual xpath expressions
	 * 
	 * @param signedElement
	 * @param signedEncryptedElements
	 */
	private void addElements(PolicyActionParameter signedElement,
	        SignedEncryptedElements signedEncryptedElements)
	{
		List<PolicyActionParameter> parameters = signedElement.getParameters();
		// Only the first xpath value is used
		List<String> xpathExpressionString = ConvertorHelper.getPolicyParameterValue(
		        "xpath", parameters);
		String xpathExpression = ConvertorHelper.getValue(xpathExpressionString);

		signedEncryptedElements.addXPathExpression(xpathExpression);

		List<PolicyActionParameter> namespaces = ConvertorHelper.getAllPolicyParametersByID(
		        "namespace", parameters);

		// Namespaces are optional; an element with none still gets its xpath added above.
		if (namespaces != null)
		{
			namespaces.stream().forEach(policyAction -> {

				Map<String, String> values = new HashMap<String, String>();

				ConvertorHelper.getParameterValues(policyAction, values);

				String prefix = values.get("prefix");
				String uri = values.get("uri");

				// Note the argument order: uri first, then prefix. A missing key passes null.
				signedEncryptedElements.addDeclaredNamespaces(uri, prefix);

			});
		}
	}

	/**
	 * This method processes the headersToSign fields which carries information
	 * needed for rampart policy to sign the headers, namely the headerName and
	 * the headerNamespace.
	 * 
	 * @param headerToSign
	 * @param signedParts
	 */
	private void addHeadersToSign(PolicyActionParameter headerToSign,
	        SignedEncryptedParts signedParts)
	{
		// A fresh map per header keeps values from one header from carrying into the next. Missing
		// keys give a null name or namespace.
		Map<String, String> values = new HashMap<String, String>();

		ConvertorHelper.getParameterValues(headerToSign, values);

		String name = values.get("headerName");
		String namespace = values.get("headerNamespace");
		Header header = new Header();
		header.setName(name);
		header.setNamespace(namespace);

		signedParts.addHeader(header);
	}

}
