/*
 * Converts Policy models to and from pipeline IData via JSON, and enriches outgoing policy
 * documents with template keys. Inbound, the "policy" document becomes a Policy. When the
 * "policyManager" bean reports it as an EG policy, its parameters are escaped. Outbound, a
 * FacadePolicy is unescaped under the same EG test before serialization, while a plain Policy is
 * serialized as is. After serialization, addActiveEGPolicyActionTemplateKeys resolves each
 * enforcement to a PolicyAction through the same manager. It writes the template keys of active EG
 * actions into the policy document, so the manager bean must be registered before any conversion
 * runs.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.FacadePolicy;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.validators.BeanValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PolicyConverter extends AbstractConverter {

	public static final String BEAN_NAME = "policyConverter";
	private static final String STR_POLICYACTION_TEMPLATE_NAMES = "policyConverter";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyConverter.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	@Autowired
	BeanValidator validator;

	@Override
	public Object convertToObject(IDataCursor policyCursor) throws BadRequestException {
		String policyPayload = null;
		Policy policy = null;
		// Null when the pipeline has no "policy" document.
		IData policyDocument = IDataUtil.getIData(policyCursor, "policy");

		try {
			// No catch here matches BadRequestException directly, so the exception thrown below is
			// caught by the final catch (Exception), logged again and wrapped in a new
			// BadRequestException.
			if (policyDocument == null) {
				String msg = new LocalizedMessage("0002.0001",
						new Object[] { "", "", "" }, LOG_RES.bundleName(), getClass().getClassLoader()).getMessage();
				LOG_RES.logger().error("0002.9999", msg);
				throw new BadRequestException(msg);
			}

			policyPayload = documentToJsonString(policyDocument);
			LOG_RES.logger().traceString(
					"Processing the policy action create/update request for the payload" + policyPayload);
			// Convert JSON string policy payload to Policy pojo
			ObjectMapper mapper = new ObjectMapper();
			policy = mapper.readValue(policyPayload, Policy.class);

			// The manager is fetched by bean name on every call. Its isEGPolicy result alone
			// decides whether the parameters get escaped.
			PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance()
					.getBean("policyManager");
			if (policyManager.isEGPolicy(policy)) {
				sanitizePolicyAction(policy.getParameters(), "escape");
			}

			return policy;
		} catch (JsonParseException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyPayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (JsonMappingException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyPayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (IOException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyPayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (Exception e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyPayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		}
	}

	/**
	 * Convert input Policy to Idata document
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		if (object == null) {
			return;
		}

		ObjectMapper mapper = new ObjectMapper();
		String policyResponsePayload = null;
		// Looked up once, before the branch, because both the EG test and the template-key step
		// below need it.
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");

		try {
			List<PolicyEnforcements> policyEnforcements = null;

			// FacadePolicy is tested first. Only that branch unescapes, and only when parameters
			// are non-null. Any other object is cast to Policy, which throws ClassCastException
			// for unrelated types.
			if (object instanceof FacadePolicy) {
				FacadePolicy policy = (FacadePolicy) object;

				if (policyManager.isEGPolicy(policy) && policy.getParameters() != null) {
					sanitizePolicyAction(policy.getParameters(), "unescape");
				}

				policyResponsePayload = mapper.writeValueAsString(policy);
				policyEnforcements = policy.getPolicyEnforcements();
			} else {
				Policy policy = (Policy) object;

				// Convert POJO to JSON string
				policyResponsePayload = mapper.writeValueAsString(policy);
				policyEnforcements = policy.getPolicyEnforcements();
			}

			// Add the template keys of the active EG policy actions
			IData policyIData = jsonStringToDocument(policyResponsePayload);
			addActiveEGPolicyActionTemplateKeys(policyEnforcements, policyIData.getCursor());

			// Put after the keys were added, so the stored document already contains them.
			IDataUtil.put(pipelineCursor, "policy", policyIData);
		} catch (JsonGenerationException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (JsonMappingException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (IOException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		}
	}

	/**
	 * Convert input Policy array to Idata document
	 * 
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		// The objects argument must be non-null; an empty array stores an empty IData[] under
		// "policy". Jackson errors escape unwrapped, and the manager bean is fetched once per
		// FacadePolicy element.
		List<IData> policiesIData = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();

		String policyResponsePayload = null;
		for (Object object : objects) {
			if (object instanceof FacadePolicy) {
				FacadePolicy policy = (FacadePolicy) object;
				PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
				if (policyManager.isEGPolicy(policy) && policy.getParameters() != null) {
					sanitizePolicyAction(policy.getParameters(), "unescape");
				}
				// Convert POJO to JSON string
				policyResponsePayload = mapper.writeValueAsString(policy);
				// Add the template keys of the active EG policy actions
				IData policyIData = jsonStringToDocument(policyResponsePayload);
				// Added to the list before the keys are written. This works because the list holds
				// the same IData reference that the later put modifies.
				policiesIData.add(policyIData);
				addActiveEGPolicyActionTemplateKeys(policy.getPolicyEnforcements(), policyIData.getCursor());
			} else {
				Policy policy = (Policy) object;
				// Convert POJO to JSON string
				policyResponsePayload = mapper.writeValueAsString(policy);
				// Add the template keys of the active EG policy actions
				IData policyIData = jsonStringToDocument(policyResponsePayload);
				policiesIData.add(policyIData);
				addActiveEGPolicyActionTemplateKeys(policy.getPolicyEnforcements(), policyIData.getCursor());
			}
		}
		IDataUtil.put(pipelineCursor, "policy", policiesIData.toArray(new IData[policiesIData.size()]));
	}

	/**
	 * Add the template keys of the active EG policy actions to the outgoing payload policy
	 * 
	 * @param policyEnforcements
	 * @param pipelineCursor
	 */
	private static void addActiveEGPolicyActionTemplateKeys(List<PolicyEnforcements> policyEnforcements,
			IDataCursor pipelineCursor) {
		// Example: enforcements pointing to action A (EG, active, key "k1"), B (EG, inactive) and
		// an id with no action give ["k1"].
		List<String> allPolicyActions = new ArrayList<>();

		if (policyEnforcements != null) {
			PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance()
					.getBean("policyManager");

			policyEnforcements.stream().forEach(policyEnforcement -> {
				// getEnforcements() is streamed directly, so each PolicyEnforcements entry must
				// return a non-null list.
				policyEnforcement.getEnforcements().stream().forEach(enforcement -> {
					// Actions are looked up by enforcementObjectId; an id the manager cannot
					// resolve returns null and is skipped.
					PolicyAction policyAction = policyManager.getPolicyAction(enforcement.getEnforcementObjectId());

					if (policyAction != null) {
						String templateKey = policyAction.getTemplateKey();

						// Keys are collected in a list, so two enforcements that reference the
						// same active EG action add its template key twice.
						if (policyManager.isEGPolicyAction(policyAction) && policyAction.isActive()) {
							allPolicyActions.add(templateKey);
						}
					}
				});
			});
		}

		// When no key qualifies, "policyActionTemplateKeys" is left out entirely rather than
		// written as an empty array.
		if (!allPolicyActions.isEmpty()) {
			// The no-argument toArray() stores an Object[], not a String[].
			IDataUtil.put(pipelineCursor, "policyActionTemplateKeys", allPolicyActions.toArray());
		}
	}
}
