/*
 * Answers a reachability check by replacing the pipeline contents with a productDetails array
 * holding one entry: the installed WmAPIGateway package version and the namespace label "API
 * Gateway".
 */
package com.zallador.apigateway.deployer.task;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class Ping implements DeployerTask {

	@Override
	public void process(IData input) throws ServiceException {

		try {

			IData[] productDetailsArray = new IData[1];
			IData productDetails = IDataFactory.create();
			productDetailsArray[0] = productDetails;
			IDataCursor productDetailsCursor =productDetails.getCursor();
			// clearPipeline empties the caller's pipeline first, so the response carries
			// productDetails instead of the request fields.
			Service.doInvoke("pub.flow", "clearPipeline",input);
			IDataCursor responseCursor=input.getCursor();		
			IDataUtil.put(productDetailsCursor, "version", getManifestVersion());
			IDataUtil.put(productDetailsCursor, "namespace", "API Gateway");
			productDetailsCursor.destroy();

			IDataUtil.put(responseCursor, "productDetails", productDetailsArray);
			responseCursor.destroy();

		} 
		catch (Exception e) {
			// Any failure is wrapped in ServiceException and logged without an id.
			logAndThrowException(e,"");
		}

	}

	private String getManifestVersion(){

		String version = null;
		Manifest wmManifest = PackageManager.getManifest("WmAPIGateway");
		version = wmManifest.getVersion();

		// A manifest without a version reports an empty string.
		return version == null ? "" : version;
	}

	@Override
	public String getTaskName() {
		return "Ping";
	}

}
