/*
 * A template method that turns a policy map into JSON, creates the IPolicyTransformationHelper
 * named by a class-name argument through reflection, and returns that helper's transformation of
 * the policy. Its one sequence argument carries, in order, the policy payload, a gateway model
 * whose dependency list supplies the referenced JSON objects, the helper class name, and a utility
 * provider.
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
import java.util.Collections;
import java.util.List;

public class PolicyTemplateHelper implements TemplateMethodModelEx {
	private static final PGLoggingResources LOG_RES =
			new PGLoggingResources(PolicyTransformationHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private final PGLogger logger = LOG_RES.logger();

	public Object exec(List arguments) throws TemplateModelException {
		if (CollectionUtils.eitherNullOrEmpty(arguments)) {
			return "";
		}

		String policy = null;
		IPolicyTransformationHelper policyTransformationHelper = null;
		SimpleSequence ss = (SimpleSequence) arguments.get(0);
		TemplateModel jsonPayload = ss.get(0);
		// If element 0 is not a wrapped map, policy stays null and is passed on or returned as
		// null.
		if (jsonPayload instanceof DefaultMapAdapter) {
			try {
				policy = AssetTransformationUtils.getMapper().writeValueAsString(((DefaultMapAdapter) jsonPayload).getWrappedObject());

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
			policyTransformationHelper = (IPolicyTransformationHelper) Class.forName(clz).newInstance();
		} catch (Exception ex) {
			// A class name that cannot be loaded, built or cast gives back the policy JSON
			// untransformed instead of failing the template.
			return policy;
		}


		try {
			if (policyTransformationHelper == null) {
				return policy;
			}
			TemplateModel utilityTemplateModel = ss.get(3);
			TemplateAPIGatewayModel utilityProvider = null;

			if (utilityTemplateModel instanceof TemplateAPIGatewayModel) {
				utilityProvider = (TemplateAPIGatewayModel) utilityTemplateModel;
			}

			// With no gateway model the helper gets an empty dependency list; I/O failures inside
			// the helper are rethrown as TemplateModelException.
			return policyTransformationHelper.transformPolicy(policy,
					apiGwModel == null? Collections.emptyList() : apiGwModel.getDependencylist(), utilityProvider);
		} catch (IOException e) {
			throw new TemplateModelException(e);
		}
	}
}
