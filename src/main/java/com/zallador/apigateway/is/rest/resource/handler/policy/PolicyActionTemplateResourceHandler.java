/*
 * Serves read-only REST access to policy action templates held by the PolicyManager bean. A GET
 * with a path id looks up one template and fails with NotFoundException when it is unknown. A GET
 * without a path id reads a comma-separated "policyActionTemplates" query value and collects each
 * id that resolves. When there is a result, the pipeline is cleared and the ConverterFactory's
 * converter writes the template or template array back into it. POST and PUT do nothing, and
 * DELETE only returns 405.
 */
package com.zallador.apigateway.is.rest.resource.handler.policy;

import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
* Handler for dealing with requests to retrieve policy action templates.
*/
@SuppressWarnings(value = {"unchecked"}) public class PolicyActionTemplateResourceHandler implements IResourceHandler {
	
	// Supplies the localized text and the info log entry for message code 0300.0010, used when a
	// requested template id is unknown.
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionTemplateResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	
	// Used both as the documented path parameter name and as the placeholder inside
	// POLICY_ACTION_TEMPLATE_ID_URL.
	public static final String POLICY_ACTION_TEMPLATE_ID = "policyActionTemplateId";
	
	public static final String POLICY_ACTION_TEMPLATES_URL = "/policyActionTemplates";
	
	// Resolves to "/policyActionTemplates/{policyActionTemplateId}".
	public static final String POLICY_ACTION_TEMPLATE_ID_URL = POLICY_ACTION_TEMPLATES_URL +	"/{" + POLICY_ACTION_TEMPLATE_ID + "}";
	
	public static final String ENTRY_PROTOCOL_POLICY_TEMPLATE_ID_EXAMPLE = "entryProtocolPolicy";
	
	// Documentation example only; it resolves to
	// "policyActionTemplates=setMediaType,entryProtocolPolicy".
	public static final String POLICY_ACTION_TEMPLATE_QUERY_EXAMPLE = "policyActionTemplates=setMediaType," +  ENTRY_PROTOCOL_POLICY_TEMPLATE_ID_EXAMPLE  ;
	
	
	
	// No-op: the pipeline is returned unchanged.
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		// not supported
	}

	// No-op: the pipeline is returned unchanged.
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		// not supported
	}

	@Override
	@Paths({
		// Documents the single-item route with 401, 404 and a 200 carrying one
		// PolicyActionTemplate; the second path documents the list route with the query parameter.
		@Path(value = POLICY_ACTION_TEMPLATE_ID_URL , operations = @ApiOperation(consumes = "application/json", produces = "application/json", authorizations = @Authorization("Basic"), responses = {
				@ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED),
				@ApiResponse(code = HttpServletResponse.SC_NOT_FOUND),
				@ApiResponse(code = HttpServletResponse.SC_OK, response = PolicyActionTemplate.class) }, params = {
				@Parameter(name = POLICY_ACTION_TEMPLATE_ID, dataType = "string", paramType = "path", example = ENTRY_PROTOCOL_POLICY_TEMPLATE_ID_EXAMPLE) }) ),
				@Path(value = POLICY_ACTION_TEMPLATES_URL , operations = @ApiOperation(consumes = "application/json", produces = "application/json", authorizations = @Authorization("Basic"), responses = {
						@ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED),
						@ApiResponse(code = HttpServletResponse.SC_OK, response = PolicyActionTemplate.class, responseContainer = "List") }, params = {
						@Parameter(name = "policyActionTemplates", dataType = "string", paramType = "query", example = POLICY_ACTION_TEMPLATE_QUERY_EXAMPLE) }) )
		})
	public void handleGetRequest(IData pipeline) throws Exception {
		
		// Beans are looked up on every request rather than cached in fields.
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		Converter policyActionTemplateConverter = getPolicyActionTemplateConverter();
		// The cursor is released in the finally block, so it is destroyed on the not-found path
		// too.
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
		// A non-null "$resourceID" holds the id from the path and selects the single-item branch;
		// null selects the list branch.
		String policyActionTemplateId = IDataUtil.getString(pipelineCursor, "$resourceID");
		
		if (policyActionTemplateId == null) {
			
			List<PolicyActionTemplate> policyActionTemplates = null;
			// We have to cater to the two URLs:
			//  1) /policyActionTemplates?policyActionTemplates=setMediaType,entryProtocolPolicy
			//  2) /policyActionTemplates (nothing is written to the pipeline)
			
			String policyActionTemplateIdsQuery = IDataUtil.getString(pipelineCursor, "policyActionTemplates");
			String[] policyActionTemplateIds = null; 
			
			// A null or empty query value leaves the id array null, so no lookups happen and the
			// pipeline is left as received.
			if (CollectionUtils.neitherNullNorEmpty(policyActionTemplateIdsQuery)) {
				// There is no trimming: "setMediaType, entryProtocolPolicy" yields the second id
				// with a leading space, and that id is passed to the lookup as is.
				policyActionTemplateIds = policyActionTemplateIdsQuery.split(",");
			}
			
			// case 1
			if (policyActionTemplateIds != null) {
			
				policyActionTemplates = new ArrayList<PolicyActionTemplate>();
				
				// Ids that resolve to null are skipped silently. A duplicate such as
				// "setMediaType,setMediaType" adds the same template twice. Result order follows
				// the query order.
				for (String id : policyActionTemplateIds) {
					PolicyActionTemplate policyActionTemplate = policyManager.getPolicyActionTemplate(id);
					if (policyActionTemplate != null) {
						policyActionTemplates.add(policyActionTemplate);
					}
				}
				
			} 
			
			// If no id matched, the pipeline is neither cleared nor rewritten.
			if (policyActionTemplates != null && !policyActionTemplates.isEmpty()) {
				// clear input because we are going to rewrite it
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				// Clearing first ensures that only the converted array remains in the pipeline
				// after the request inputs are gone.
				policyActionTemplateConverter.convertToIDataArray(policyActionTemplates.toArray(), pipelineCursor);
			}
		} else {
			// Single-item lookup; an unknown id reaches the throw below before the pipeline is
			// touched.
			PolicyActionTemplate policyActionTemplate = policyManager.getPolicyActionTemplate(policyActionTemplateId);
			if (policyActionTemplate == null) {
		        // The same code and id are used for the exception text and for the info log line.
		        LocalizedMessage msg = LOG_RES.newMessage("0300.0010", new Object[] { policyActionTemplateId });
		        LOG_RES.logger().info("0300.0010", new Object[] { policyActionTemplateId });
		        throw new NotFoundException(msg.getMessage());
			}
			// clear input because we are going to rewrite it
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			// Writes the single template's fields directly onto the cleared pipeline.
			policyActionTemplateConverter.convertToIData(policyActionTemplate, pipelineCursor);
		}
		} finally {
			pipelineCursor.destroy();
		}
	}


	// Always answers 405 Method Not Allowed; nothing is removed.
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// not supported
		return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
	}
	
	
	// Resolves the converter registered for ResourceType.POLICYACTIONTEMPLATE through the factory
	// bean on each call.
	private Converter getPolicyActionTemplateConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.POLICYACTIONTEMPLATE);
	}

}
