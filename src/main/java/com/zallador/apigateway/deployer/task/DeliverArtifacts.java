/*
 * Stores the artifacts delivered for a deployment through PersistenceHelper, keyed by
 * deploymentId, once the product namespace has been checked.
 */
package com.zallador.apigateway.deployer.task;

import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.PersistenceHelper;
import com.wm.data.IData;

import java.io.IOException;

public class DeliverArtifacts implements DeployerTask{

	@Override
	public void process(IData input) throws ServiceException {
		IDataMap map = new IDataMap(input);
		String namespace=map.getAsString("productNamespace");
		if(isValidNamespace(namespace)) {
			String deploymentId=map.getAsString("deploymentId");
			// The namespace is checked before the deployment id, so a bad namespace is reported
			// even when the id is also missing.
			validateParam("deploymentId", deploymentId);
			IData[] artifacts=map.getAsIDataArray("artifacts");
			// A missing artifacts array persists nothing and raises no error.
			if(artifacts != null) {
				try {	
					logger.debugString("Deployment ID for the delivered artifacts:"+deploymentId);
					PersistenceHelper.persistDeliveredArtifacts(deploymentId,artifacts);
				} catch (IOException ioe) {
					logAndThrowException(ioe, deploymentId);
				} catch (PersistenceException pe) {
					logAndThrowException(pe, deploymentId);
				}			
			}
		}
	}

	@Override
	public String getTaskName() {
		return "Deliver artifacts";
	}
}
