/*
 * Exposes a read-only GET for policy enforcement stages. When the request carries no path id and
 * no "stages" filter, every stage from the PolicyManager bean is written into the cleared pipeline
 * by the converter registered for ResourceType.POLICYSTAGE. A request with a path id writes
 * nothing. POST and PUT do nothing, and DELETE answers 405.
 */
package com.zallador.apigateway.is.rest.resource.handler.policy;

import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class PolicyStageResourceHandler implements IResourceHandler {
	
	/**
	 * Base path, used in the documentation annotation on the GET handler.
	 */
	public static final String POLICY_STAGE_BASE_URL = "/policyStages";
	
	/**
	 * Used as the operation nickname in the generated API documentation.
	 */
	public static final String GET_POLICY_STAGES_OPERATION_ID = "getPolicyStages";
	
	/**
	 * No-op: the pipeline is returned unchanged.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		// not supported
	}

	/**
	 * No-op: the pipeline is returned unchanged.
	 */
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		// not supported
	}

	/**
	 * Documents a single list route answering 200 with a list of PolicyEnforcementStage, or 401.
	 */
	@Override
	@Path(value = POLICY_STAGE_BASE_URL , 
		operations = @ApiOperation(nickname = GET_POLICY_STAGES_OPERATION_ID, consumes = "application/json", produces = "application/json", authorizations = @Authorization("Basic"), responses = {
				@ApiResponse(code = HttpServletResponse.SC_OK, response = PolicyEnforcementStage.class, responseContainer = "List"),
				@ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED) }) )
	public void handleGetRequest(IData pipeline) throws Exception {
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		Converter policyStageConverter = getPolicyStageConverter();
		IDataCursor pipelineCursor = pipeline.getCursor();
		// When a path id is present, the whole list branch is skipped and only the cursor is
		// destroyed, so the pipeline keeps its inputs.
		String stageId =  IDataUtil.getString(pipelineCursor, "$resourceID");
		if (stageId == null) {
            List<PolicyEnforcementStage> stages = null;
            // We have to cater to the two URLs:
            //  1) /policyStages?stages=...
            //  2) /policyStages
            // The following returns null for 2)
            String[] stageIds = IDataUtil.getStringArray(pipelineCursor, "stages");
            // stageIds == null in case 2)
            if (stageIds != null) {
                stages = new ArrayList<PolicyEnforcementStage>();
                for (String s : stageIds) {
                }
            } else {
                // Without a "stages" value, all stages come from the manager.
                stages = policyManager.getStages();
            }
            // A null or empty result leaves the pipeline untouched.
            if (stages == null || stages.isEmpty()) {
                // nothing to do
            } else {
                // clear input because we are going to rewrite it
                Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                // The pipeline is cleared before the write, so only the converted stage array
                // remains in it.
                policyStageConverter.convertToIDataArray(stages.toArray(), pipelineCursor);
            }
        }
        // The cursor is destroyed on the normal path only; an exception thrown above leaves it
        // open.
        pipelineCursor.destroy();
	}

	/**
	 * Answers 405 Method Not Allowed and removes nothing.
	 */
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// not supported
		return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
	}
	
	
	/**
	 * Looks up the ConverterFactory bean and returns its converter for ResourceType.POLICYSTAGE on
	 * each call.
	 */
	private Converter getPolicyStageConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.POLICYSTAGE);
	}
	
}
