/*
 * A template method that turns a policy action map back into JSON, creates the transformation
 * class named in its arguments by reflection, and returns what that class makes of the action. The
 * argument sequence holds, in order, the action payload, a gateway model that supplies the parent
 * policy payload, the fully qualified helper class name, and a utility provider. If the class
 * cannot be loaded or built, the action JSON is returned as it is.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;

public class PolicyActionTemplateHelper implements TemplateMethodModelEx {
	private static final PGLoggingResources LOG_RES =
			new PGLoggingResources(PolicyTransformationHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private final PGLogger logger = LOG_RES.logger();

	public Object exec(List arguments) throws TemplateModelException {
		if (CollectionUtils.eitherNullOrEmpty(arguments)) {
			// With no arguments the template gets an empty string, not null.
			return "";
		}

		String policyAction = null;
		IPolicyActionTransformationHelper policyActionTransformationHelper = null;
		SimpleSequence ss = (SimpleSequence) arguments.get(0);
		TemplateModel jsonPayload = ss.get(0);
		// A payload that is not a wrapped map leaves policyAction null, and that null is what the
		// fallbacks below return.
		if (jsonPayload instanceof DefaultMapAdapter) {
			try {
				policyAction = AssetTransformationUtils.getMapper().writeValueAsString(((DefaultMapAdapter) jsonPayload).getWrappedObject());
			} catch (IOException ex) {
				throw new TemplateModelException(ex);
			}
		}
		TemplateModel templateModel = ss.get(1);
		TemplateAPIGatewayModel apiGwModel = null;
		if (templateModel instanceof TemplateAPIGatewayModel) {
			apiGwModel = (TemplateAPIGatewayModel) templateModel;
		}

		TemplateModel className = ss.get(2);
		String clz = className.toString();

		try {
			// The named class needs a public no-argument constructor and must implement
			// IPolicyActionTransformationHelper; a failed cast is caught as well.
			policyActionTransformationHelper = (IPolicyActionTransformationHelper) Class.forName(clz).newInstance();
		} catch (Exception ex) {
			return policyAction;
		}

		if (policyActionTransformationHelper == null) {
			return policyAction;
		}

		TemplateModel utilityTemplateModel = ss.get(3);
		TemplateAPIGatewayModel utilityProvider = null;

		if (utilityTemplateModel instanceof TemplateAPIGatewayModel) {
			utilityProvider = (TemplateAPIGatewayModel) utilityTemplateModel;
		}

		return policyActionTransformationHelper.transformPolicyAction(policyAction, apiGwModel == null? null: apiGwModel.getParentPolicyPayload(), utilityProvider);
	}
}
