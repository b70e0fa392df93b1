/*
 * Imports the artifacts that were delivered for a deployment. It looks them up by deployment ID,
 * parses each ACDL, and when the namespace is API Gateway's, imports the binary through the
 * archive manager bean. It collects one message for each asset whose import failed. Results go
 * back into the input pipeline as the successful flag and a message array. A simulate request
 * returns success at once, without touching the store.
 */
package com.zallador.apigateway.deployer.task;

import com.zallador.apigateway.api.model.stage.AssetObject;
import com.zallador.apigateway.api.model.stage.PrintArchiveResult;
import com.zallador.apigateway.archiveimport.acdl.ArchiveLog;
import com.zallador.apigateway.core.manager.ArchiveManager;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.pg.init.BeanConfigUtil;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.deployer.PersistenceHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 
 * Activate Deployment is part of 'deployment workflow'. This method extracts the
 * binary and ACDL from the persistent store and imports the artifacts through
 * APIGateway's service.
 * 
 *
 */
public class ActivateDeployment implements DeployerTask {

	@Override
	public void process(IData input) throws ServiceException {
		IDataCursor pipelineCursor = input.getCursor();
		String deploymentId = IDataUtil.getString(pipelineCursor, DEPLOYMENT_ID_PARAM);
		// Trimming keeps surrounding whitespace out of the lookup key. A null ID stays null.
		if (deploymentId != null) {
			deploymentId = deploymentId.trim();
		}
		boolean simulate = IDataUtil.getBoolean(pipelineCursor, SIMULATE_PARAM);
		// Simulation is checked before validation, so a simulate request with a missing ID still
		// reports success.
		if (simulate) {
			IDataUtil.put(pipelineCursor, PARAM_SUCCESSFUL, true);
			IData[] messageArray = createSuccessdata(input, deploymentId, new ArrayList<IData>());
			IDataUtil.put(pipelineCursor, PARAM_MESSAGES, messageArray);
			pipelineCursor.destroy();
			logger.traceString("Simulation requested.");
			return;
		}
		validateParam(DEPLOYMENT_ID_PARAM, deploymentId);
		List<IData> messagesLst = new ArrayList<>();

		List<DeliveredArtifact> deliveredArtifacts = null;
		try {
			deliveredArtifacts = PersistenceHelper.getDeliveredArtifacts(deploymentId);

		} catch (PersistenceException pe) {
			logAndThrowException(pe, deploymentId);
		}

		// A null result and an empty list are handled the same way: one message of type 0 built
		// from key 0600.0014 with the deployment ID filled in.
		if ((deliveredArtifacts == null) || (deliveredArtifacts.isEmpty())) {
			String text = getMessage("0600.0014", new Object[] { deploymentId });
			messagesLst.add(IDataFactory.create(new Object[][] { { "timestamp", getCurrentTimestamp() },
					{ "text", text }, { "type", 0 } }));

		} else {
			/* Iterate over list and call import for each item */
			for (DeliveredArtifact artifact : deliveredArtifacts) {
				InputStream artifactBinary = artifact.getArtifactBinary();
				InputStream artifactDeployer = artifact.getACDL();
				// The archive manager is fetched from the bean registry once for each artifact.
				ArchiveManager archiveManager = (ArchiveManager) BeanConfigUtil.getInstance().getBean("archiveManager");
				try {

					AcdlManager mgr = new AcdlManager();
					AcdlCompositeAsset acdlCompositeAsset = mgr.loadFromInputStream(artifactDeployer);
					// An ACDL with any other namespace is skipped without a message, and its
					// streams are still closed in the finally block.
					if (APIGATEWAY_ACDL_NAMESPACE.equalsIgnoreCase(acdlCompositeAsset.getTargetNamespace())) {
						User owner = InvokeState.getCurrentUser();
						// The import is recorded under the name of the user invoking the current
						// service.
						ArchiveLog importArchive = archiveManager.importArchive(artifactBinary, "*", true,
								acdlCompositeAsset, owner.getName(), false);

						Set<PrintArchiveResult> archiveResult = importArchive.getArchiveResult();
						if ((archiveResult != null) && (!archiveResult.isEmpty())) {
							archiveResult.forEach(archiveRes -> {
								AssetObject assetObject = archiveRes.getAssetObject();
								String status = assetObject.getStatus();

								// Only assets whose status is "failed", ignoring case, produce a
								// message. It has type 1 and is filled with the asset type, ID,
								// name and explanation. Assets that import successfully add
								// nothing.
								if ("failed".equalsIgnoreCase(status)) {
									String message = getMessage("0600.0016", new Object[] { archiveRes.getAssetType(),
											assetObject.getId(), assetObject.getName(), assetObject.getExplanation() });
									messagesLst.add(createMessage(message, 1));

								}
							});

						}
					}
				} catch (Exception e) {
					logAndThrowException(e, deploymentId);
				} finally {
					// Both streams are closed after each artifact, whether or not the import
					// threw. An IOException here is only logged at debug level.
					try {
						artifactBinary.close();
						artifactDeployer.close();
					} catch (IOException e) {
						logger.debugString(e.getLocalizedMessage());
					}

				}

			}
		}

		/* Return the messages to the runtime */
		IDataUtil.put(pipelineCursor, PARAM_SUCCESSFUL, true);
		// The successful flag is set to true even when the message list reports failed assets.
		IData[] messageArray = createSuccessdata(input, deploymentId, messagesLst);
		IDataUtil.put(pipelineCursor, PARAM_MESSAGES, messageArray);
		pipelineCursor.destroy();
	}

	@Override
	public String getTaskName() {
		return "Activate deployment";
	}

}
