/*
 * Deletes the artifacts delivered for the pipeline's deploymentId through PersistenceHelper, with
 * no namespace check and no output.
 */
package com.zallador.apigateway.deployer.task;

import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.PersistenceHelper;
import com.wm.data.IData;

public class DeleteDeliverArtifacts implements DeployerTask {

	@Override
	public void process(IData input) throws ServiceException {
		IDataMap map = new IDataMap(input);
		String deploymentId=map.getAsString("deploymentId");
		validateParam("deploymentId", deploymentId);
		logger.debugString("Checkpoint ID for the delete deliver artifacts"+deploymentId);
		try {
			PersistenceHelper.deleteDeliveredArtifact(deploymentId);
		} catch (PersistenceException pe) {
			// The deployment id is passed as the checkpoint id, so the failure is logged with
			// message 0600.0015 naming it.
			logAndThrowException(pe, deploymentId);
		}

	}

	@Override
	public String getTaskName() {
		return "Delete delivered artifacts";
	}


}
