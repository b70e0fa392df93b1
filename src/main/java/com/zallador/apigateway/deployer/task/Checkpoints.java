package com.zallador.apigateway.deployer.task;

import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.core.acdl.ACDLGenerator;
import com.zallador.apigateway.core.deployer.DeployerSearchHelper;
import com.zallador.apigateway.core.manager.ArchiveManager;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.PersistenceHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 
 *
 * This class accepts inputs from Deployer and creates checkpoint artifact based
 * on request i.e.,: Create Checkpoint and binary artifact and also generate
 * deployment descriptor and save as CheckpointArtifact into the persistent
 * store
 * 
 * Note : Save the IDs of the  objects missed in the getCheckpoint API into Checkpoint Properties.
 * Suppose only API '33' exists and EP '44,55' is requested to be checkpointed, 
 * Extended Properties should contain property ->retValue='missing_ENDPOINT' and value=',44,55'
 * Deserialize this property only during rollback script.  
 */
public class Checkpoints implements DeployerTask {

	/**
	 * Per-call state filled by prepareStreamForCheckpoints and read by the later steps. This
	 * relies on DeployerPlugin creating a new instance for each request.
	 */
	private InputStream checkpointedArtifact;
	/**
	 * Maps an asset type to the ids that were requested but not found on this server. It is
	 * replaced for every entry under "artifacts".
	 */
	private Map<String, List<String>> missingAssets = new HashMap<>();

	/**
	 * Each entry under "artifacts" is persisted under the same checkpoint id and artifact id.
	 * Because missingAssets is replaced per entry, the warning built afterwards lists only the
	 * last entry's missing ids.
	 */
	@Override
	public void process(IData input) throws ServiceException {
		IDataMap map = new IDataMap(input);
		IDataCursor pipelineCursor = input.getCursor();
		String checkPointId = IDataUtil.getString(pipelineCursor, CHECKPOINT_ID_PARAM);
		checkPointId = (checkPointId == null) ? null : checkPointId.trim();
		validateParam(CHECKPOINT_ID_PARAM, checkPointId);

		IData[] apigatewayAssets = map.getAsIDataArray(ARTIFACTS_IN_PARAM);
		for (IData data : apigatewayAssets) {
			IDataMap assetMap = new IDataMap(data);
			IData[] assets = assetMap.getAsIDataArray(ASSET_PARAM);
			try {
				prepareStreamForCheckpoints(assets);
				// Id and type are both API_GATEWAY_ASSETS, which is the id ActivateCheckpoint
				// looks for on rollback.
				IData[] arrayInput = new IData[] { getIDataForCheckpointArtifact(API_GATEWAY_ASSETS,
						API_GATEWAY_ASSETS, missingAssets, checkpointedArtifact) };
				// The extended properties must be built after prepareStreamForCheckpoints, because
				// they are derived from the missingAssets it fills.
				persistCheckpointedArtifacts(checkPointId, arrayInput, getExtendedProperties());

			} catch (Exception e) {
				logAndThrowException(e, checkPointId);
			} finally {
				if (checkpointedArtifact != null) {
					try {
						checkpointedArtifact.close();
					} catch (Exception e) {
						logger.debugString(e.getLocalizedMessage());
					}
				}
			}
		}

		/* Create warning message for the checkpoint ignored assets. */

		StringBuffer checkPointIgnoredMessage = new StringBuffer(
				"The following assets are ignored during checkpoint as they are not present in Target server. They will be deleted during rollback");

		// One line per missing id, such as "ENDPOINT->44". The header line is always sent, even
		// when nothing was missing.
		checkPointIgnoredMessage.append('\n');
		Set<Map.Entry<String, List<String>>> entrySet = missingAssets.entrySet();

		for (Map.Entry<String, List<String>> entry : entrySet) {
			List<String> missingAssetsID = entry.getValue();

			missingAssetsID.forEach(x -> {
				checkPointIgnoredMessage.append(entry.getKey()).append("->").append(x).append('\n');
			});
		}

		// Returned as a message of type 3 while the call still reports success.
		IData missingAssetsMessage = createMessage(checkPointIgnoredMessage.toString(), 3);

		List<IData> data = new ArrayList<>();
		data.add(missingAssetsMessage);

		IData[] messageArray = createSuccessdata(input, checkPointId, data);
		IDataUtil.put(pipelineCursor, PARAM_SUCCESSFUL, true);
		IDataUtil.put(pipelineCursor, PARAM_MESSAGES, messageArray);
	}

	/**
	 * Groups the requested ids by type with the "type." prefix removed. For example, {type
	 * "ENDPOINT", id "ENDPOINT.44"} adds "44" under ENDPOINT. The zip is then built in memory from
	 * the objects that were found.
	 */
	private void prepareStreamForCheckpoints(IData[] assets) throws Exception {
		missingAssets = new HashMap<>();

		Map<String, List<String>> artifacts = new HashMap<String, List<String>>();

		for (IData asset : assets) {
			IDataMap valuesAsMap = new IDataMap(asset);
			String type = valuesAsMap.getAsString(PARAM_TYPE);
			String id = valuesAsMap.getAsString(PARAM_ID);
			if (artifacts.get(type) == null) {

				artifacts.put(type, new ArrayList<>());
			}

			// Duplicate ids are kept, so the same id can be looked up twice.
			artifacts.get(type).add(getID(type, id));
		}

		ACDLZipFile acdlZipFile = getACDLZipFile(artifacts);

		byte[] zipFileDataAsByteArray = acdlZipFile.getZipFileDataAsByteArray();
		checkpointedArtifact = new ByteArrayInputStream(zipFileDataAsByteArray);

	}

	/**
	 * Returns null for a null map; an empty map gives an empty archive. Types that
	 * SearchFactory.TYPES does not know are skipped entirely: they are neither archived nor
	 * recorded as missing.
	 */
	private ACDLZipFile getACDLZipFile(Map<String, List<String>> assetMap) throws Exception {

		if (assetMap != null) {

			Collection<ModelAcceptVisitor> apiGwObjects = new ArrayList<>();

			Set<Map.Entry<String, List<String>>> entries = assetMap.entrySet();

			for (Map.Entry<String, List<String>> entry : entries) {
				String type = entry.getKey();
				SearchFactory.TYPES givenType = SearchFactory.TYPES.getType(type);
				if (givenType != null) {
					List<String> keys = entry.getValue();

					for (String key : keys) {

						// An id that is not found does not fail the checkpoint. It is recorded as
						// missing so that activation deletes it later.
						Object gatewayObject = DeployerSearchHelper.getGatewayObject(givenType, key);
						if (gatewayObject == null) {
							List<String> missingAssetsForType = missingAssets.get(type);

							if (missingAssetsForType == null) {
								missingAssetsForType = new ArrayList<>();
								missingAssets.put(type, missingAssetsForType);
							}

							missingAssetsForType = missingAssets.get(type);

							missingAssetsForType.add(key);
							continue;
						}

						// Found objects that are not ModelAcceptVisitor are left out of the
						// archive without any record.
						if (gatewayObject instanceof ModelAcceptVisitor) {
							apiGwObjects.add((ModelAcceptVisitor) gatewayObject);
						}

					}
				}
			}

			ACDLGenerator.IncludeOptions includeOptions = new ACDLGenerator.IncludeOptions();
			includeOptions.setIncludeAll(true);
			ArchiveManager archiveManager = (ArchiveManager) BeanConfigUtil.getInstance().getBean("archiveManager");

			ACDLGenerator acdlGenerator = archiveManager.getACDLZipFile(apiGwObjects, includeOptions);
			return acdlGenerator.getZipFile();

		} else {
			return null;
		}

	}

	/**
	 * Removes every "type." occurrence, e.g. ("ENDPOINT", "ENDPOINT.44") gives "44". An id without
	 * the prefix is returned unchanged.
	 */
	private String getID(String type, String idWithType) {
		return idWithType.replace(type + ".", "");
	}

	/**
	 * This method creates IData for this checkpointed artifact.
	 * 
	 * @param id
	 * @param artifactType
	 * @param missingAssets
	 * @param inStream
	 * @return
	 */
	private IData getIDataForCheckpointArtifact(String id, String artifactType,
			Map<String, List<String>> missingAssets, InputStream inStream) {

		IData artifact = IDataFactory.create();
		IDataCursor cursor = artifact.getCursor();
		IDataUtil.put(cursor, "id", id);
		IDataUtil.put(cursor, "artifactType", artifactType);

		// Stored as the string "true" or "false", true when any requested asset was missing.
		IDataUtil.put(cursor, "isArtifactsMissingDuringCheckpoint", Boolean.valueOf(!missingAssets.isEmpty()).toString());
		if (inStream != null) {
			IDataUtil.put(cursor, "instream", inStream);
		}

		return artifact;

	}

	/**
	 * @return extended properties
	 */
	private Properties getExtendedProperties() {
		// One property per type. The key is "missing_" followed by the type, and the value has
		// each id preceded by a comma, so [44, 55] gives ",44,55". There are no properties when
		// nothing was missing.
		Properties properties = new Properties();

		Set<Map.Entry<String, List<String>>> entrySet = missingAssets.entrySet();

		entrySet.forEach(entry -> {
			String missingAssetsType = entry.getKey();
			List<String> missingAssetsID = entry.getValue();
			StringBuilder missingArtifactsAsString = new StringBuilder();
			missingAssetsID.forEach(x -> missingArtifactsAsString.append(",").append(x));

			properties.put(MISSING_ARTIFACTS_PREFIX + missingAssetsType, missingArtifactsAsString.toString());
		});

		return properties;
	}

	/**
	 * This method persists the checkpointed artifacts into the persistent
	 * store.
	 * 
	 * @param checkpointId
	 *            checkpoint Id of this checkpoint request.
	 * @param artifacts
	 *            List of assets
	 * @param extendedProperties
	 *            Extended Properties
	 * @throws PersistenceException
	 *             If there is any error in persisting the assets.
	 */
	private void persistCheckpointedArtifacts(String checkpointId, IData[] artifacts, Properties extendedProperties)
			throws PersistenceException {

		// Every artifact in one call gets the same extended properties.
		List<CheckpointedArtifact> checkpointedArtifacts = new ArrayList<>();
		for (IData artifact : artifacts) {
			IDataCursor cursor = artifact.getCursor();
			InputStream inStream = (InputStream) IDataUtil.get(cursor, "instream");
			String id = IDataUtil.getString(cursor, "id");
			String artifactType = IDataUtil.getString(cursor, "artifactType");
			boolean isMissingArtifact = IDataUtil.getBoolean(cursor, "isArtifactsMissingDuringCheckpoint");
			CheckpointedArtifact checkpointedArtifact = new CheckpointedArtifact(id, artifactType, isMissingArtifact,
					inStream, extendedProperties);
			checkpointedArtifacts.add(checkpointedArtifact);
		}

		PersistenceHelper.getPersistenceMgr().persistCheckpointedArtifacts(checkpointId, checkpointedArtifacts);
	}

	@Override
	public String getTaskName() {
		return "Checkpoints";
	}

}
