/*
 * Reports the current tenant id. The GET handler fetches the tenantInfoProvider bean and puts its
 * tenant id into the pipeline under tenantId. The @Path annotation documents this as a GET on
 * /tenantInformation with Basic authorization, answering 200 or 401. POST and PUT return without
 * action and DELETE returns 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.tenantInformation;

import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import javax.servlet.http.HttpServletResponse;

/**
 * This is the service that can be used to get the Tenant information.
 * 
 */

public class TenantInformationResourceHandler implements IResourceHandler {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			TenantInformationResourceHandler.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	private static final String TENANTINFORMATION_URL = "/tenantInformation";

	/**
	 * Used only as the operation nickname. The pipeline key the handler writes is the literal
	 * "tenantId", which has the same value.
	 */
	private static final String TENANT_INFORMATION_GET_TENANT_ID = "tenantId";

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
	}

	@Override

	@Path(operations = @ApiOperation(authorizations = @Authorization("Basic"), nickname = TENANT_INFORMATION_GET_TENANT_ID, responses = {
			@ApiResponse(code = HttpServletResponse.SC_OK),
			@ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED) }, produces = "application/json", consumes = "application/json"), value = TENANTINFORMATION_URL)
	public void handleGetRequest(IData pipeline) {
		IDataCursor pipelineCursor = pipeline.getCursor();
		// The provider is looked up from the bean registry on each request rather than held in a
		// field.
		TenantInfoProvider tenantInfo = (TenantInfoProvider) BeanConfigUtil
				.getInstance().getBean("tenantInfoProvider");
		IDataUtil.put(pipelineCursor, "tenantId", tenantInfo.getTenantId());
		// Releases the cursor after the single put, and the tenant id stays in the pipeline.
		pipelineCursor.destroy();
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
