/*
 * Template method that takes an approval configuration back to the 10.11 shape by dropping
 * teamApprovers and autoApproval. The first argument's wrapped object is converted to a map, the
 * two keys are removed, and the rest is serialized to JSON with null values kept. A missing
 * payload or a serialization error becomes a TemplateModelException.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Transformation from 10.12 to 10.11 for ApprovalConfigurations
 * Removes teamApprovers and autoApproval fields from Approval configurations 
 */
public class ApprovalConfiguration1012to1011Transformation implements TemplateMethodModelEx {

	private static Logger logger = Logger.getLogger(ApprovalConfiguration1012to1011Transformation.class);

	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List arguments) throws TemplateModelException {

		logger.debug("ApprovalConfiguration1012to1011Transformation migration started");

		try {

			ObjectMapper mapper = AssetTransformationUtils.getMapper();
			//By default null values are not included as part of json serialization. overriding this
			mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);

			// A first argument that is not a map adapter fails this cast with ClassCastException,
			// which is not caught here.
			DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);

			Map approvalConfigurationsMap = null;

			if(jsonPayload == null) {
				throw new TemplateModelException("Error while converting access profile into JSON");
			}

			if(jsonPayload != null) {
				approvalConfigurationsMap = mapper.convertValue(jsonPayload.getWrappedObject(), Map.class);
			}

			if(approvalConfigurationsMap == null) {
				throw new TemplateModelException("Error while converting access profile into JSON");
			}

			// remove does nothing for absent keys, so a configuration already in the older shape
			// passes through only reserialized.
			approvalConfigurationsMap.remove("teamApprovers");
			approvalConfigurationsMap.remove("autoApproval");

			return mapper.writeValueAsString(approvalConfigurationsMap);

		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(),e);
			throw new TemplateModelException("Error while converting access profile into JSON");
		}
	}

}
