/*
 * Answers GET /is/serverinfo by filling the pipeline with license component details and the API
 * Gateway package version, plus system and full package details for privileged users.
 * handleGetRequest works out the caller's privilege once and passes it down to every later step.
 * It invokes the system query into the pipeline, builds and copies the LicenseDetails array, then
 * fetches package info into a separate IData that addProperVersion merges in. The POST, PUT and
 * PATCH handlers are empty, and DELETE returns 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.iswrapper;

import com.zallador.apigateway.api.model.swaggerDoc.is.ServerInfo;
import com.zallador.apigateway.api.model.umc.Privilege;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.license.LicenseUtils;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.UMCUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.lic.ComponentInfo;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class ServerInfoResourceHandler implements IResourceHandler {
	private static final String STR_QUERY_SVC = "wm.server.query";
	private static final String STR_GET_SYS_INOF_SVC = "getSystemInfoAsIData";
	private static final String STR_PACKAGE = "package";
	private static final String STR_GATEWAY_PACKAGE = "WmAPIGateway";
	private static final String STR_ADMINUI_SVC = "wm.server.packages.adminui";
	private static final String STR_PKG_INFO_SVC = "packageInfo";
	private static final String STR_PATCHLIST = "patchlist";
	private static final String STR_VERSION = "version";
	
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

	}

	
	@Path(value = "/is/serverinfo", operations = { @ApiOperation(httpMethod = "GET", 
			nickname = "Server Information", 
			produces = "application/json", 
			responses = {@ApiResponse(code = 200, 
			message = "Returns API Gateway server Information ", response = ServerInfo.class) }) })
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		// Computed once and reused for three decisions: whether system info is added, which
		// license components get content, and whether package details are copied in full.
		boolean isAdmin = isAdmin();
		if(isAdmin)
			//invoke the service
			Service.doInvoke(STR_QUERY_SVC, STR_GET_SYS_INOF_SVC, pipeline);
		List<ComponentInfo> componentsPresent = LicenseUtils.getLicenseComponents();
		
		IData[] data = null;
		
		if (!componentsPresent.isEmpty()) {
			// The array always has one slot per component, so its length matches the component
			// count even when some entries are left empty.
			data = new IData[componentsPresent.size()];
			for (int i = 0; i < componentsPresent.size(); i++) {
				
				String componentName = componentsPresent.get(i).getComponentName();
				
				IData componentInfo = IDataFactory.create();
				IDataCursor componentInfoCursor = componentInfo.getCursor();
				
				// Non-privileged callers only see the three named components, matched ignoring
				// case. For components [APIGateway, Foo], data[0] holds an APIGateway key and
				// data[1] is an empty IData.
				if (isAdmin || "ProductInfo".equalsIgnoreCase(componentName)
						|| "LicenseInfo".equalsIgnoreCase(componentName)
						|| "APIGateway".equalsIgnoreCase(componentName))
					IDataUtil.put(componentInfoCursor, componentName, LicUtil.getComponentInfo(componentName));

				componentInfoCursor.destroy();
				data[i] = componentInfo;
			}
		} else {	
			// An empty component list yields a zero-length array rather than null, so
			// LicenseDetails is still written.
			data = new IData[0];
		}
		IData licenseInfo = IDataFactory.create();
		
		IDataCursor outCursor = licenseInfo.getCursor();
		IDataUtil.put(outCursor, "LicenseDetails", data);
		outCursor.destroy();
		IDataUtil.copy(licenseInfo, pipeline);
		IData serviceInfo = IDataFactory.create();
		// Package info goes into its own IData so its outputs stay out of the pipeline unless
		// addProperVersion copies them.
		IDataUtil.put(serviceInfo.getCursor(), STR_PACKAGE, STR_GATEWAY_PACKAGE);
		Service.doInvoke(STR_ADMINUI_SVC, STR_PKG_INFO_SVC, serviceInfo);
		addProperVersion(serviceInfo, pipeline, isAdmin);
	}
	
	
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

	@Override
	public void handlePatchRequest(IData pipeline) throws Exception {
	}
	
	/**
	 * This function is used to add the version details to the pipeline.
	 * 
	 * @param serviceInfo
	 *            IData object contains the version details of the API Gateway
	 *            instance.
	 * @param pipeline
	 *            IData object contains the complete details
	 * @param isAdmin
	 *            whether the current user has administration privileges
	 */
	private void addProperVersion(IData serviceInfo, IData pipeline, boolean isAdmin) {
		// The reported version is the package version, unless a non-empty patchlist exists. In
		// that case the last patch's version replaces it, so patches [{version A}, {version B}]
		// report B.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String version = IDataUtil.getString(serviceInfo.getCursor(), STR_VERSION);
		IDataUtil.put(pipelineCursor, STR_VERSION, version);
		if(isAdmin)
			IDataUtil.copy(serviceInfo, pipeline);
		IData[] patches = IDataUtil.getIDataArray(serviceInfo.getCursor(), STR_PATCHLIST);
		if (patches != null && patches.length > 0) {
			IData patch = patches[patches.length - 1];
			IDataCursor patchCursor = patch.getCursor();
			IDataUtil.remove(pipelineCursor, STR_VERSION);
			version = IDataUtil.getString(patchCursor, STR_VERSION);
			IDataUtil.put(pipelineCursor, STR_VERSION, version);
			if(!isAdmin)
				IDataUtil.put(pipelineCursor, STR_PATCHLIST, patches);
		}

	}

	/**
	 * Passes the current user and the string indices of five administration privileges to UMCUtil,
	 * and uses its answer as the privilege flag.
	 */
	private boolean isAdmin() {
		List<String> allowedPrivileges = new ArrayList<String>();
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("Manage Destination Administration").toString());
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("Manage General Administration").toString());
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("Manage Security Administration").toString());
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("Manage System Settings").toString());
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("View Administration Configurations").toString());
		return UMCUtil.isAuthorizedUser(InvokeState.getCurrentUser(), allowedPrivileges);
	}

	

}
