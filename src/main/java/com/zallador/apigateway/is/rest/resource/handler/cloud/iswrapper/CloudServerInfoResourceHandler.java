/*
 * Answers GET on /is/serverinfo with license details and the gateway package version, shaped by
 * whether the current user holds an administration privilege. The GET handler builds a
 * LicenseDetails array from the licensed components and adds the package name to the pipeline. It
 * then calls the packageInfo admin service on a separate document and lets addProperVersion copy
 * the version back, plus the patch list for admins. POST, PUT and PATCH do nothing, and DELETE
 * returns 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.cloud.iswrapper;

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

public class CloudServerInfoResourceHandler implements IResourceHandler {
	private static final String STR_PACKAGE = "package";
	private static final String STR_GATEWAY_PACKAGE= "WmAPIGateway";
	private static final String STR_ADMINUI_SVC = "wm.server.packages.adminui";
	private static final String STR_PKG_INFO_SVC = "packageInfo";
	private static final String STR_PATCHLIST = "patchlist";
	private static final String STR_VERSION = "version";
	
	@Override
	public void handlePostRequest(IData input) throws Exception {
	}

	@Override
	public void handlePutRequest(IData input) throws Exception {
	}

	@Path(value = "/is/serverinfo", operations = {
			@ApiOperation(httpMethod = "GET", nickname="Server Information", produces = "application/json", responses={@ApiResponse(code=200, message="Returns API Gateway server Information ", response=ServerInfo.class)})})
	@Override
	public void handleGetRequest(IData input) throws Exception {
		IDataCursor inCursor = input.getCursor();
		// Computed once, so the license filtering below and addProperVersion apply the same admin
		// decision.
		boolean isAdmin = isAdmin();
    	List<ComponentInfo> componentsPresent = LicenseUtils.getLicenseComponents();
		IData[] data = null;
		if(!componentsPresent.isEmpty()){
			data = new IData[componentsPresent.size()];
			for (int i = 0; i < componentsPresent.size(); i++) {
				String componentName = componentsPresent.get(i).getComponentName();
				// An IData is created for every component, hidden ones included, so data keeps one
				// slot per component and hidden ones stay empty; for example, a non-admin with
				// components ProductInfo, SalesInfo and Other gets three entries, and only the
				// first is filled.
				IData componentInfo = IDataFactory.create();
				IDataCursor componentInfoCursor = componentInfo.getCursor();
				//hide to non-admin users except license information
				if(!"SalesInfo".equalsIgnoreCase(componentName) && (isAdmin || "ProductInfo".equalsIgnoreCase(componentName) || "LicenseInfo".equalsIgnoreCase(componentName) ||  "APIGateway".equalsIgnoreCase(componentName)))
					IDataUtil.put(componentInfoCursor, componentName, LicUtil.getComponentInfo(componentName));
				componentInfoCursor.destroy();
				data[i] = componentInfo;
			}
		}else{
			// With no licensed components, LicenseDetails is still written, as an empty array
			// rather than null.
			data = new IData[0];
		}
		IData licenseInfo = IDataFactory.create();
		IDataCursor outCursor = licenseInfo.getCursor();
		IDataUtil.put(outCursor, "LicenseDetails", data);
		outCursor.destroy();
		// Merges LicenseDetails into input, the pipeline this handler fills with its result.
		IDataUtil.copy(licenseInfo, input);
		IDataUtil.put(inCursor, STR_PACKAGE, STR_GATEWAY_PACKAGE);
		// packageInfo runs on its own document, not on the response pipeline. Only version, and
		// for admins patchlist, are copied back by addProperVersion.
		IData serviceOutput = IDataFactory.create();
		IDataUtil.put(serviceOutput.getCursor(), STR_PACKAGE, STR_GATEWAY_PACKAGE);
		// addProperVersion reads version and patchlist back out of serviceOutput once this call
		// returns.
		Service.doInvoke(STR_ADMINUI_SVC, STR_PKG_INFO_SVC, serviceOutput);
		addProperVersion(serviceOutput, input, isAdmin);
	}

	@Override
	public int handleDeleteRequest(IData input) throws Exception {
		// DELETE changes nothing and reports 0.
		return 0;
	}

	@Override
	public void handlePatchRequest(IData input) throws Exception {
	}

	// add the latest version to the response
	private void addProperVersion(IData serviceOutput, IData input, boolean isAdmin) {
		IDataCursor inCursor = input.getCursor();
		// The package version is written first, so input carries a version even when packageInfo
		// lists no patches.
		String version = IDataUtil.getString(serviceOutput.getCursor(), STR_VERSION);
		IDataUtil.put(inCursor, STR_VERSION, version);
		IData[] patchlist = IDataUtil.getIDataArray(serviceOutput.getCursor(), STR_PATCHLIST);
		if (patchlist != null && patchlist.length > 0) {
			// The last entry of patchlist supplies the reported version; with three patches, the
			// version comes from patchlist[2].
			IData patch = patchlist[patchlist.length - 1];
			IDataCursor patchCursor = patch.getCursor();
			// Drops the package version set above before the patch version is put in its place.
			IDataUtil.remove(inCursor, STR_VERSION);
			version = IDataUtil.getString(patchCursor, STR_VERSION);
			IDataUtil.put(inCursor, STR_VERSION, version);
			// Only admins receive the full patchlist.
			if (isAdmin) {
				IDataUtil.put(inCursor, STR_PATCHLIST, patchlist);
			}
		}
	}

	/**
	 * Maps the five administration privilege names to their index strings and asks UMCUtil whether
	 * the invoking user is authorized against that list; the answer decides which license
	 * components are filled and whether the patch list is returned.
	 */
	private boolean isAdmin(){
		List<String> allowedPrivileges = new ArrayList<String>();
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("Manage Destination Administration").toString());
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("Manage General Administration").toString());
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("Manage Security Administration").toString());
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("Manage System Settings").toString());
		allowedPrivileges.add(Privilege.getIndexByPrivilegeName("View Administration Configurations").toString());
		return UMCUtil.isAuthorizedUser(InvokeState.getCurrentUser(), allowedPrivileges);
	}
}
