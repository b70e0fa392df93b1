package com.zallador.apigateway.deployer.task;

import com.zallador.apigateway.core.manager.ArchiveManager;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.deployer.PersistenceHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * 
 * This class activates a checkpoint: it deletes the assets that were missing
 * when the checkpoint was taken and imports the checkpointed API Gateway assets
 * 
 * <ul>
 * <li>isArtifactsMissingDuringCheckpoint - This property is set on Persistent
 * store when objects requested for Checkpoint are not present on target server</li>
 * <li>extendedProperty - Property containing type of Missing Artifacts.
 * ex: missing_APIs -> 22,44</li>
 * </ul>
 *
 */
public class ActivateCheckpoint implements DeployerTask {

	@Override
	public String getTaskName() {
		return "Activate checkpoint";
	}

	/**
	 * Rolls back to a checkpoint. For the gateway-assets artifact, it first deletes the assets
	 * recorded as missing when the checkpoint was taken, then imports the stored archive.
	 */
	@Override
	public void process(IData input) throws ServiceException {
		IDataMap map = new IDataMap(input);
		// Extract checkpoint id from the request
		String checkpointId = map.getAsString(CHECKPOINT_ID_PARAM);
		validateParam(CHECKPOINT_ID_PARAM, checkpointId);
		logger.debugString("Checkpoint id to activate:" + checkpointId);

		List<CheckpointedArtifact> checkpointedArtifacts = null;
		InputStream artifactBinary = null;
		try {
			checkpointedArtifacts = PersistenceHelper.getCheckpointedArtifacts(checkpointId);
			for (CheckpointedArtifact artifact : checkpointedArtifacts) {
				if (API_GATEWAY_ASSETS.equals(artifact.getArtifactId())) {
					artifactBinary = artifact.getArtifactBinary();
					
					Properties extendedProperties = artifact.getExtendedProperties();
					if ((extendedProperties != null) && (!extendedProperties.isEmpty())) {
						Enumeration<Object> keys = extendedProperties.keys();
						
						while (keys.hasMoreElements()) {
							// The cast holds for properties written by Checkpoints, whose keys are
							// all Strings.
							String propertyKey = (String) keys.nextElement();
							if (propertyKey.startsWith(MISSING_ARTIFACTS_PREFIX)) {
								String objects = (String)extendedProperties.get(propertyKey);
								// The value has a leading comma, e.g. ",44,55", as written by
								// Checkpoints.
								deleteDuringRollback(propertyKey,objects);
							}
						}
					}
					
					// Call API Gateway service to import
					importFromArchive(artifactBinary);
				}
			}
		} catch (PersistenceException pe) {
			logAndThrowException(pe, checkpointId);
		} catch (Exception e) {
			logAndThrowException(e, checkpointId);
		} finally {
			// Closed whether or not the import succeeded. A close error is only logged, so it does
			// not change the outcome.
			if (artifactBinary != null) {
				try {
					artifactBinary.close();
				} catch (IOException e) {
					logger.debugString(e.getMessage());
				}
			}
		}

		// Success is reported even when no artifact had the gateway-assets id.
		IData[] messageArray = createSuccessdata(input, checkpointId);
		IDataCursor pipelineCursor = input.getCursor();
		IDataUtil.put(pipelineCursor, PARAM_SUCCESSFUL, true);
		IDataUtil.put(pipelineCursor, PARAM_MESSAGES, messageArray);
		pipelineCursor.destroy();
	}
	
	private void deleteDuringRollback(String propertyKey,String objectsToDelete) throws Exception {
		DeleteAsset deleter = new DeleteAsset();
		
		// "missing_APIs" becomes "APIs". Every occurrence of the prefix is removed, not only the
		// leading one.
		String type = propertyKey.replaceAll(MISSING_ARTIFACTS_PREFIX, "");
		
		logger.debugString("Deleting artifacts during activation.Artifact Ids:"+objectsToDelete+" .Type:"+type);
		
		if (objectsToDelete != null) {
			// ",44,55" splits into "", "44" and "55". The empty first piece is skipped below.
			String[] objArrays = objectsToDelete.split(",");
			if ((objArrays != null) && (objArrays.length > 0)) {
				for (String obj : objArrays) {
					if ((obj != null) && (!obj.isEmpty())) {
						deleter.deleteAssetForType(type, obj, true);
					}					
				}
			}
		}
	}

	/**
	 * This method imports API Gateway objects from the given InputStream
	 * 
	 * @param stream
	 * @throws Exception
	 */
	private static void importFromArchive(InputStream stream) throws Exception {
		ArchiveManager archiveManager = (ArchiveManager) BeanConfigUtil.getInstance().getBean("archiveManager");
		// The import is recorded under the name of the user who invoked the service.
		User owner = InvokeState.getCurrentUser();
		archiveManager.importArchive(stream, "*", owner.getName(), false);
	}

}
