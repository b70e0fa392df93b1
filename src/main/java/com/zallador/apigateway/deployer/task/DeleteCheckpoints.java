/*
 * Deletes the checkpointed artifacts stored under the pipeline's checkpointId through
 * PersistenceHelper; unlike the asset tasks it checks no product namespace and writes nothing back
 * to the pipeline.
 */
package com.zallador.apigateway.deployer.task;

import com.zallador.deployer.common.persistence.PersistenceException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.PersistenceHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class DeleteCheckpoints implements DeployerTask{

	@Override
	public void process(IData input) throws ServiceException {
		IDataCursor pipelineCursor = input.getCursor();
		String checkPointId=IDataUtil.getString(pipelineCursor, "checkpointId");
		if (checkPointId != null) {
			checkPointId = checkPointId.trim();
		}
		// After trimming, an all-blank id is empty, so validateParam rejects it before anything is
		// deleted.
		validateParam("checkpointId", checkPointId);
		logger.debugString("Checkpoint ID for the delete checkpoints"+checkPointId);
		try {
			PersistenceHelper.deleteCheckpointedArtifacts(checkPointId);
		} catch (PersistenceException e) {
			logAndThrowException(e, checkPointId);
		}
	}

	@Override
	public String getTaskName() {
		return "Delete checkpoint";
	}
}
