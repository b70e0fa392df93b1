/*
 * Imports the assets of a deployment archive into the gateway in dependency order and records the
 * outcome of each asset in an ArchiveLog. The constructor reads two gateway settings and builds
 * AssetObjects from the zip stream. importAssets then runs the validation handlers to mark assets
 * to skip, backs up existing assets, and imports everything except groups and access profiles,
 * which follow in two later passes. It then updates API-application associations, optionally
 * hot-deploys, and finally restores backed-up assets whose import failed. The recursive import and
 * undo steps share state: the skip set, the imported set, the deployed list, the failed set and
 * the current log.
 */
package com.zallador.apigateway.archiveimport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundTerminateException;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

public class ACDLImporter {
	/**
	 * Holds names of assets whose dependencies processDependency has begun walking; a dependency
	 * whose id is already in this set is not imported again, and importAsset removes the name when
	 * that asset fails.
	 */
	private Set<String> importedAsset = new HashSet<>();
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
	private static final ILogger logger = LOG_RES.logger();

	// names of assets already imported or to be skipped
	private Set<String> skipImportAssetsSet = new LinkedHashSet<>();

	/**
	 * Carries the user, the overwrite and hot-deploy flags, the archive version and the current
	 * log to the deployer and the validation handlers.
	 */
	private ImportOptions importOptions = new ImportOptions();
	/**
	 * The live import log. doImportJsonObject replaces it with whatever the deployer returns, so
	 * it may point at a different object after each deploy.
	 */
	private ArchiveLog importLog = new ArchiveLog();
	private byte[] exportedData;
	private AssetObjects assetObjects;
	/**
	 * Assets deployed successfully, in deploy order; undoImportAsset removes rolled-back entries
	 * so the association update and hot deployment only see assets that stayed deployed.
	 */
	private List<AcdlAsset> deployedAssetList = new ArrayList<>();
	/**
	 * Assets that were rolled back after a failed import; restoreFailedImports uses it to decide
	 * which backups to put back.
	 */
	private Set<AcdlAsset> failedImportAssetSet = new HashSet<>();

	public Map<String, AcdlAsset> getImportAssetMap() {
		return assetObjects.getImportAssetMap();
	}

	/**
	 * The getter returns this map itself, so callers see and change the same instance.
	 */
	private HashMap<String, String> replacedUserIdsMap = new HashMap<>();

	/**
	 * Initializes an ACDLImporter for the given archive input stream.
	 * 
	 * @param inputStream zip input stream of archive
	 * @throws Exception
	 */
	public ACDLImporter(ZipInputStream inputStream) throws Exception {
		this(inputStream, null);
	}

	/**
	 * Initializes an ACDLImporter for the given archive input stream.
	 * 
	 * @param inputStream zip input stream of archive
	 */
	public ACDLImporter(ZipInputStream inputStream, AcdlCompositeAsset compositeAsset) {
		// Both settings are read before the archive is parsed, and each keeps its ImportOptions
		// default when no configManager bean is available.
		readHotDeploySettings();
		readOverwriteUsersWithSameLoginID();
		setAssetObjects(new AssetObjects(new ACDLZipReader(inputStream,compositeAsset)));
	}

	/**
	 * 
	 * @return the version of the export
	 * 
	 */
	public String getImportVersion() {
		return importOptions.getImportVersion();
	}

	/**
	 * 
	 * @param user user name for the import
	 * 
	 */
	public void setUser(String user) {
		importOptions.setUser(user);
	}

	/**
	 * 
	 * @param overwrite used for setting overwrite assets during import.
	 * 
	 */
	public void setOverwrite(String overwrite) {
		importOptions.setOverwriteOptions(overwrite);
	}

	/**
	 * 
	 * @param closeVersionGaps whether version gaps are closed during import
	 * 
	 */
	public void setCloseVersionGaps(boolean closeVersionGaps) {
		importOptions.setCloseVersionGaps(closeVersionGaps);
	}

	/**
	 * @return replaced user ids map
	 */
	public Map<String, String> getReplacedUserIdsMap() {
		return replacedUserIdsMap;
	}

	public void setOverwriteAssetState(boolean overwriteAssetState) {
		importOptions.setOverwriteAssetState(overwriteAssetState);
	}

	public void setIsRollback(boolean rollback) {
		importOptions.setRollback(rollback);
	}

	public void setIsPromotion(boolean promotion) {
		importOptions.setPromotion(promotion);
	}

	public void setExportedData(final byte[] exportedData) {
		// A clone is stored and a clone is returned, so neither the caller's array nor the
		// returned array can change the data kept here.
		this.exportedData = exportedData == null ? null : exportedData.clone();
	}

	/**
	 * Retrieves all export data.
	 * 
	 * @return the byte array that was set before
	 */
	public byte[] getExportedData() {
		return exportedData == null ? null : exportedData.clone();
	}

	/**
	 * Builds the asset list from the reader, then copies the archive version and
	 * reverse-dependency mapping into importOptions; replacing the asset objects therefore also
	 * replaces these options.
	 */
	private void setAssetObjects(AssetObjects assetObjects) {
		this.assetObjects = assetObjects;
		assetObjects.createAcdlAssetList();
		importOptions.setImportVersion(assetObjects.getVersion());
		importOptions.setReverseDependencyMapping(assetObjects.getReversDependencyMapping());
	}

	/**
	 * Imports the asset again and reapplies its application associations, returning true when
	 * either step fails with a not-found exception; the failure is logged but not rethrown.
	 */
	private boolean restoreAsset(AcdlAsset asset ) {
		LOG_RES.logger().traceString(() -> "restoreAsset() " + asset.getName());
		boolean importFailed = false;
		try {
			importAsset(asset);
			updateApiApplicationAssociation(asset);
		} catch (AssetNotFoundException | AssetNotFoundTerminateException e) {
			LOG_RES.logger().errorString(() -> "Restore of asset failed: "+ asset.getName() + e.getMessage());
			importFailed = true;
		}
		return importFailed;
	}
	
	/**
	 * Re-imports saved copies of backed-up asset types whose import failed, doing nothing when
	 * nothing failed or nothing was backed up.
	 */
	private void restoreFailedImports(AssetBackuper backuper) {
		LOG_RES.logger().traceString(() -> "handleFailedImports()");
		if (failedImportAssetSet == null || backuper.isEmpty() || failedImportAssetSet.isEmpty()) {
			return;
		}
		// The user-facing log is kept aside so that the restore pass writes its results and skips
		// into a throwaway log, and only an explanation suffix reaches the original entries.
		ArchiveLog savedImportLog = importLog;
		//Don't want to change or log skips but we want to continue all so create a new log
		importOptions.setLog(new ArchiveLog());
		// Cleared so that assets marked imported or skipped during the main pass can be imported
		// again from their backup.
		skipImportAssetsSet.clear();
				
		//ids of failed assets of a backed-up type, restored one at a time
		List<String> failedApisIdList = failedImportAssetSet.stream()
				.filter(asset -> AssetImportUtils.isBackupType(asset))
				.map(m->AssetImportUtils.getAssetId(m.getName()))
					.collect(Collectors.toList());

		failedApisIdList.stream()
			.map(f -> backuper.getSavedAsset(f))
			.filter(Optional::isPresent)
				.map(m->new AssetObjects(m.get()))
			.forEach(t -> { 
				// Each backup becomes the current asset objects, so lookups by dependency id
				// during the restore resolve against the backup, not the archive.
				setAssetObjects(t); 
				t.getAssets()
					.stream()
					.filter(a->AssetImportUtils.isBackupType(a)) //only backed-up types, not their dependencies
					.forEach(asset -> { 
					restoreAsset(asset);
					// Every saved log entry whose asset name equals the restored asset gets the
					// suffix appended, whether or not the restore succeeded.
					for (Map.Entry<AcdlAsset, ArchiveLog.ArchiveResult> entry : savedImportLog.getArchivResults().entrySet()) {
						if (asset.getName().equals(entry.getKey().getName())) {
							entry.getValue().appendExplanation(". Existing Asset restored");
						}
					} 
				});		
			});
		// Both the options and the field are reset, because deploys during the restore may have
		// replaced importLog with the deployer's result.
		importOptions.setLog(savedImportLog);
		importLog = savedImportLog;
		return;
	}
	
	/**
	 * Imports all the supported assets from the input stream. The assets are imported based on the available dependencies.
	 * 
	 * @return returns the details of the import.
	 * @throws BadRequestException
	 */
	public ArchiveLog importAssets(List<AcdlAsset> acdlAssetList) throws BadRequestException {
		// backs up existing assets before the import
		AssetBackuper assetBackuper = new AssetBackuper();
		// The deployer and handlers write into importOptions' log, so it must point at this
		// importer's log before validation starts.
		importOptions.setLog(importLog);
		// Assets of these types are deferred: the first pass ignores both, the second ignores
		// AccessProfile and so imports groups, and the third imports access profiles, since groups
		// already imported are in the skip set.
		List<String> typesToProcessLast = Arrays.asList("Group", "AccessProfile");
		List<AcdlAsset> assetsToProcessLast = new ArrayList<>();

		// Validation runs first so that assets rejected by a handler, and the assets depending on
		// them, are in the skip set before any import.
		validateAssetsBeforeImport(acdlAssetList, typesToProcessLast, assetsToProcessLast);

		// Existing assets are saved before anything is overwritten, so restoreFailedImports can
		// put them back later.
		assetBackuper.saveExistingAssets(acdlAssetList);
		
		importGatewayAssets(acdlAssetList, typesToProcessLast);

		//process groups first, then the access profiles
		importGatewayAssets(assetsToProcessLast, Arrays.asList("AccessProfile"));
		// An AssetNotFoundTerminateException in any of these passes becomes a BadRequestException
		// and stops the import before association updates, hot deployment and restore.
		importGatewayAssets(assetsToProcessLast, new ArrayList<>());

		// Associations are updated only after all passes, so applications and registered
		// applications referenced by an API are already deployed.
		for (AcdlAsset asset : deployedAssetList) {
			try {
				updateApiApplicationAssociation(asset);
			} catch (AssetNotFoundException e) {
				// do nothing. list is holding only assets successfully deployed
			} catch (AssetNotFoundTerminateException e) {
				throw new BadRequestException(e);
			}
		}
		// Hot deployment handles the deployed list first and then global policies; any failure
		// from enableHotPolicies aborts with BadRequestException before the restore step.
		if (importOptions.isHotDeployEnabled()) {// Handler for performing HOT Deployment of imported assets.
			HotAPIUpdater.doUpdate(deployedAssetList, importOptions);

			try {
				enableHotPolicies(acdlAssetList);
			} catch (Exception e) {
				throw new BadRequestException(e);
			}
		}
		//At this point everything was tried to be imported but we collected those assets that failed, so this APIs and
		//possibly these dependencies need to be restored.
		restoreFailedImports(assetBackuper);
		// Returns the field, which may be the deployer's last returned log rather than the one set
		// at the start.
		return getImportLog();
	}

	/**
	 * Imports all the supported assets from the input stream. The assets are
	 * imported based on the available dependencies.
	 * 
	 * @return returns the details of the import.
	 * @throws BadRequestException
	 */
	public ArchiveLog importAssets() throws BadRequestException {
		// Imports every asset parsed from the archive in its list order.
		return importAssets(assetObjects.getAssets());
	}

	/**
	 * Recursively marks every asset that depends on searchAsset, and in turn their dependents, as
	 * skipped with the given message; an API asset stops the walk.
	 */
	private void skipImportDependentAsset(AcdlAsset searchAsset, String errorMessage) throws AssetNotFoundException {
		LOG_RES.logger().traceString(() -> "skipImportDependentAsset() " + searchAsset.getName());
		String searchAssetType = searchAsset.getImplementation().getType();

		// An API reached as a dependent is not walked further, so skipping does not spread past an
		// API to the assets that depend on it.
		if (SAGAssetType.APIGateway_API.getImplType().equals(searchAssetType)) {
			return;
		}

		List<AcdlAsset> acdlAssetList = assetObjects.getAssets();
		for (AcdlAsset asset : acdlAssetList) {
			for (AcdlAssetDependency assetDep : asset.getDependencies()) {
				AcdlAsset depAsset = getAssetFromAcdlAssetDependency(assetDep);
				if (searchAsset.equals(depAsset)) {
					skipImportForDependencies(asset, errorMessage);
					// Descends into the dependent, so a chain such as A depends on B depends on C
					// with C rejected marks both B and A as skipped.
					skipImportDependentAsset(asset, errorMessage);
				}
			}
		}
	}

	private AcdlAsset getAssetFromAcdlAssetDependency(AcdlAssetDependency assetDep) {
		String dependency = assetDep.getDependency();
		// Dependency strings carry a prefix before the first colon; for "type:abc" the lookup key
		// is "abc", and a string without a colon is used whole because indexOf returns -1.
		final String dependencyId = dependency.substring(dependency.indexOf(':') + 1);
		return getImportAssetMap().get(dependencyId);
	}

	/**
	 * Fills assetsToProcessLast with deferred types and runs every import handler on every asset;
	 * a non-null handler message marks the asset and its dependencies as skipped.
	 */
	private void validateAssetsBeforeImport(List<AcdlAsset> acdlAssetList, List<String> typesToProcessLast,
											List<AcdlAsset> assetsToProcessLast) {
		for (AcdlAsset asset : acdlAssetList) {
			if (typesToProcessLast.contains(asset.getImplementation().getType())) {
				assetsToProcessLast.add(asset);
			}

			try {
				// PolicyAction assets are transformed here, before the handlers see them;
				// processAsset skips the transformation for this type later.
				if ("PolicyAction".equals(asset.getImplementation().getType())) {
					transformAsset(asset);
				}
				IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider()
						.getBean("assetDeployer");

				List<IAssetImportHandler> handlers = importer.getHandlers();
				for (IAssetImportHandler handler : handlers) {
					String errorMessage = handler.handleImport(asset, importOptions,assetObjects.getAssetObjectList());
					// A handler returns null to accept the asset; any other value becomes the skip
					// explanation written to the log.
					if (errorMessage != null) {
						initSkipImportForDependencies(asset, errorMessage);
						// For PolicyAction assets rejected by any handler other than the overwrite
						// validator, assets that depend on them are skipped as well.
						if (!handler.getClass().getSimpleName().equals("AssetImportValidateOverwriteHandler") && "PolicyAction"
								.equals(asset.getImplementation().getType())) {
							// skip dependent assets which should also be skipped that depend on these.
							skipImportDependentAsset(asset, errorMessage);
						}
					}
				}
			} catch (AssetNotFoundException e) {
				// A not-found failure is logged against this asset and the loop continues with the
				// next asset and its handlers.
				importLogExceptionHandling(asset, e);
			}
		}
	}

	/**
	 * Applies the transformation handler to the asset in place before it is deployed; its returned
	 * message is not used.
	 */
	private void transformAsset(AcdlAsset asset) throws AssetNotFoundException {
		IAssetImportHandler handler = (IAssetImportHandler) ConfigProvider.getInstance().getBeanProvider()
				.getBean("importAssetTransformationHandler");
		handler.handleImport(asset, importOptions,assetObjects.getAssetObjectList());
	}

	/**
	 * Activates global policies of type Policy through the deployer, only when asset state
	 * overwriting was requested.
	 */
	private void enableHotPolicies(List<AcdlAsset> acdlAssetList) throws Exception {
		for (AcdlAsset asset : acdlAssetList) {
			if (!"Policy".equals(asset.getImplementation().getType())) {
				continue;
			}
			IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider()
					.getBean("assetDeployer");
			if (importOptions.isOverwriteAssetState()) {
				importer.activateGlobalPolicy(asset,assetObjects.getAssetObjectList());
			}
		}
	}

	/**
	 * Imports each asset unless its type is in ignoreTypes; assets already imported as a
	 * dependency are skipped inside importAsset.
	 */
	private void importGatewayAssets(List<AcdlAsset> acdlAssetList, List<String> ignoreTypes) {
		for (AcdlAsset asset : acdlAssetList) {
			LOG_RES.logger().debugString(() -> "Importing Asset - " + asset.getName());
			if (ignoreTypes.contains(asset.getImplementation().getType())) {
				continue;
			}
			try {
				// An AssetNotFoundException has already been logged and rolled back inside
				// importAsset, so the loop simply moves on.
				importAsset(asset);
			} catch (AssetNotFoundException e) {
				// do nothing as asset not found is handled and do not terminate
			} catch (AssetNotFoundTerminateException e) {
				LOG_RES.logger().error("0600.9999", new Object[] {
						"Error while importing asset - " + asset.getName() + ", Asset not found. Terminating Import. Exception - "
								+ e.getMessage() },
						e);
				// A terminating not-found error aborts the whole pass and the rest of
				// importAssets.
				throw new BadRequestException(e);
			}
		}
	}

	/**
	 * Hot deployment stays at its default unless a configManager bean exists.
	 */
	private void readHotDeploySettings() {
		IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider()
				.getBean("configManager");

		if (configuration == null) {
			return;
		}
		importOptions.setHotDeployEnabled(ExtendedSettingsUtils.isHotDeploymentEnabled());
	}

	private void readOverwriteUsersWithSameLoginID() {
		IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider()
				.getBean("configManager");

		if (configuration == null) {
			return;
		}
		importOptions.setOverWriteUserWithSameLoginId(ExtendedSettingsUtils.isOverwriteUsersSameLoginId());
	}

	/**
	 * Rolls back one asset after a failed import and records it for later restore; failedAsset and
	 * cause are the asset and error that triggered the rollback.
	 */
	private void undoImportAsset(AcdlAsset asset, AcdlAsset failedAsset, Throwable cause) {
		if (asset == null) {
			return;
		}
		// Added to the skip set first, so the asset is not retried later in this import even if no
		// importer exists for its type.
		skipImportAssetsSet.add(asset.getName());
		String assetType = asset.getImplementation().getType();
		AssetImporter assetImporter = getAssetImporter(assetType, asset.getDisplayName(), failedAsset, cause);
		if (assetImporter == null) {
			return;
		}
		// removing list during rollback for any subsequent rollback
		deployedAssetList.remove(asset);

		// The policy named Policy.GlobalLogInvocationPolicy is never undone and is therefore never
		// added to the failed set for restore.
		if (SAGAssetType.APIGateway_Policy.getImplType().equals(asset.getImplementation().getType())) {
			if ("Policy.GlobalLogInvocationPolicy".equals(asset.getName())) {
				return;
			}
		}
		try {
			assetImporter.undoImport(asset);
			// Added to the failed set only when the undo itself succeeded; an undo failure is
			// logged only.
			failedImportAssetSet.add(asset);
		} catch (AssetNotFoundException e) {
			LOG_RES.logger().errorStackTrace(e.getMessage(), e);
		}

	}

	private AssetImporter getAssetImporter(String assetType, String assetName) {
		return getAssetImporter(assetType, assetName, null, null);
	}

	/**
	 * Returns a factory-made importer for the type, configured with the current log, asset
	 * objects, asset map and the failure details, or null with an info log when the type has no
	 * importer.
	 */
	private AssetImporter getAssetImporter(String assetType, String assetName, AcdlAsset failedAsset, Throwable cause) {
		IAssetImporterFactory factory = (IAssetImporterFactory) ConfigProvider.getInstance().getBeanProvider()
				.getBean("assetImporterFactory");
		AssetImporter importer = factory.getAssetImporter(assetType);
		if (importer == null) {
			logger.info("0601.0010", new Object[] { assetName });
			return null;
		}
		// The log is read at call time, so the importer writes into whatever log importLog
		// currently points at.
		importer.setImportLog(getImportLog());
		importer.setAssetList(assetObjects.getAssetObjectList());
		importer.setAssets(getImportAssetMap());
		importer.setCause(cause);
		importer.setFailedAsset(failedAsset);
		return importer;
	}

	private void importLogExceptionHandling(AcdlAsset asset, Exception e) {
		String assetName = asset.getDisplayName();
		if (assetName == null) {
			assetName = asset.getName();
		}
		// The log entry prefers the display name, and the message of the cause when there is one;
		// for a wrapped deployer error the deployer's message is shown.
		LOG_RES.logger().error("0600.9999", "Asset [" + asset.getName() + "]", e.getCause());
		importLog.addArchiveResultFailed(asset, assetName, e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
	}

	public ArchiveLog getImportLog() {
		return importLog;
	}

	private void doUpdateRegisteredApplicationDetails(AcdlAsset asset)
			throws AssetNotFoundException, AssetNotFoundTerminateException {
		try {
			IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider()
					.getBean("assetDeployer");
			importer.updateRegisteredApplicationDetails(asset,assetObjects.getAssetObjectList());
		} catch (AssetNotFoundTerminateException e) {
			throw e;
		} catch (Exception ex) {
			throw new AssetNotFoundException(ex, asset);
		}
	}

	/**
	 * Passes the API, the ids of its application dependencies and the unregister flag to the
	 * deployer; errors other than the terminating kind are wrapped as AssetNotFoundException.
	 */
	private void doUpdateApiApplicationAssociation(AcdlAsset asset, Set<String> dependentApplications,
			boolean unregisterExistingApplications) throws AssetNotFoundException, AssetNotFoundTerminateException {
		try {
			IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider()
					.getBean("assetDeployer");
			importer.updateAPIApplicationAssociation(asset, dependentApplications,assetObjects.getAssetObjectList(),
					unregisterExistingApplications);
		} catch (AssetNotFoundTerminateException e) {
			throw e;
		} catch (Exception ex) {
			throw new AssetNotFoundException(ex, asset);
		}
	}

	/**
	 * Deploys the asset through the deployer bean; only a successful deploy reaches
	 * deployedAssetList.
	 */
	private void doImportJsonObject(AcdlAsset asset) throws AssetNotFoundException, AssetNotFoundTerminateException {
		try {
			IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider()
					.getBean("assetDeployer");
			// The deployer returns the log to use from now on, and it replaces importLog.
			importLog = importer.deploy(asset, assetObjects.getAssetObjectList(), importOptions, this);
			deployedAssetList.add(asset);
		} catch (AssetNotFoundTerminateException e) {
			throw e;
		} catch (Exception ex) {
			// Any other failure is wrapped as AssetNotFoundException for this asset, which
			// importAsset then rolls back.
			throw new AssetNotFoundException(ex, asset);
		}
	}

	/**
	 * Marks the asset and its dependencies as skipped with the explanation, used during
	 * validation.
	 */
	private void initSkipImportForDependencies(AcdlAsset asset, String explanation) throws AssetNotFoundException {
		String assetName = asset.getDisplayName();
		String assetType = asset.getImplementation().getType();
		AssetImporter importer;
		// Package assets get a base AssetImporter configured here instead of one from the factory,
		// so they can be skipped even when the factory returns none for that type.
		if (AcdlConstants.SAGAssetType.APIGateway_Package.getImplType().equalsIgnoreCase(assetType)) {
			importer = new AssetImporter();
			importer.setImportLog(getImportLog());
			importer.setAssetList(assetObjects.getAssetObjectList());
			importer.setAssets(getImportAssetMap());
		} else {
			importer = getAssetImporter(assetType, assetName);
		}

		if (importer == null) {
			return;
		}
		importer.skipAssets(asset, skipImportAssetsSet, explanation);
	}

	/**
	 * Same skip as initSkipImportForDependencies but only through the factory, so types without an
	 * importer are left unmarked.
	 */
	private void skipImportForDependencies(AcdlAsset asset, String explanation) throws AssetNotFoundException {
		String assetName = asset.getDisplayName();
		String assetType = asset.getImplementation().getType();
		AssetImporter importer = getAssetImporter(assetType, assetName);

		if (importer == null) {
			return;
		}
		importer.skipAssets(asset, skipImportAssetsSet, explanation);
	}

	/**
	 * Imports an asset after its dependencies, recursing through processDependency; on failure it
	 * logs, undoes this asset, skips its dependencies and rethrows so each caller in the recursion
	 * undoes its own asset too.
	 */
	private void importAsset(AcdlAsset asset) throws AssetNotFoundException, AssetNotFoundTerminateException {
		String assetName = asset.getName();
		// The skip set holds assets already imported, rejected or rolled back, which also stops
		// dependency cycles from recursing again.
		if (skipImportAssetsSet.contains(assetName)) {
			LOG_RES.logger().traceString(() -> "Asset either already imported or skipped - " + asset.getName());
			return;
		}
		try {
			// A PolicyAction needs its alias, assertion, keystore and truststore dependencies
			// deployed before it, while its other dependencies are imported after it.
			if (AcdlConstants.SAGAssetType.APIGateway_PolicyAction.getImplType()
					.equalsIgnoreCase(asset.getImplementation().getType())) {
				List<AcdlAssetDependency> aliasDependency = new ArrayList<>();
				List<AcdlAssetDependency> keyStoreDependency = new ArrayList<>();
				List<AcdlAssetDependency> trustStoreDependency = new ArrayList<>();
				List<AcdlAssetDependency> assertionDependency = new ArrayList<>();

				if (CollectionUtils.neitherNullNorEmpty(asset.getDependencies())) {
					// A dependency id missing from the asset map also lands in each of these
					// lists, so processDependency raises the not-found error before the
					// PolicyAction itself is deployed.
					aliasDependency = getDependencyAsset(asset, dep -> SAGAssetType.APIGateway_Alias.getImplType()
							.equalsIgnoreCase(dep.getImplementation().getType()));

					assertionDependency = getDependencyAsset(asset,
							dep -> SAGAssetType.APIGateway_Assertion.getImplType()
									.equalsIgnoreCase(dep.getImplementation().getType()));

					keyStoreDependency = getDependencyAsset(asset, dep -> SAGAssetType.APIGateway_Keystore.getImplType()
							.equalsIgnoreCase(dep.getImplementation().getType()));

					trustStoreDependency = getDependencyAsset(asset, dep -> SAGAssetType.APIGateway_Truststore
							.getImplType().equalsIgnoreCase(dep.getImplementation().getType()));

					processDependency(asset, aliasDependency);
					processDependency(asset, assertionDependency);
					processDependency(asset, keyStoreDependency);
					processDependency(asset, trustStoreDependency);
				}
				processAsset(asset);
				if (CollectionUtils.neitherNullNorEmpty(asset.getDependencies())) {
					List<AcdlAssetDependency> otherDependency = asset.getDependencies();
					// The four earlier groups are removed from the list getDependencies() returns,
					// leaving only the dependencies still to import.
					otherDependency.removeAll(aliasDependency);
					otherDependency.removeAll(assertionDependency);
					otherDependency.removeAll(keyStoreDependency);
					otherDependency.removeAll(trustStoreDependency);
					processDependency(asset, otherDependency);
				}

			} else {
				List<AcdlAssetDependency> depAssets = asset.getDependencies();
				processDependency(asset, depAssets);
				processAsset(asset);
			}


		} catch (AssetNotFoundException e) {
			LOG_RES.logger()
					.errorString("Error while importing asset - " + asset.getName() + ", ex - " + e.getMessage());
			// The log entry names the asset carried by the exception, which may be a deeper
			// dependency rather than this asset.
			importLogExceptionHandling(e.getAsset(), e);
			// The cause is passed when present, so the importer sees the original deployer error
			// rather than the wrapper.
			undoImportAsset(asset, e.getAsset(), e.getCause() == null ? e : e.getCause());
			importedAsset.remove(assetName);
			try {
				// Marking dependencies as skipped is best effort: its own not-found error is
				// dropped so the original exception is the one rethrown.
				skipImportForDependencies(asset, e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
			} catch (AssetNotFoundException e1) {
				// ignored, the original exception is rethrown below
			}
			throw e;
		}
	}

	/**
	 * Returns the dependencies whose resolved asset matches the predicate, plus any dependency
	 * that cannot be resolved through the asset map.
	 */
	private List<AcdlAssetDependency> getDependencyAsset(final AcdlAsset asset, Predicate<AcdlAsset> predicate) {
		return asset.getDependencies().stream().filter(depAsset -> {
			final String dependencyId = depAsset.getDependency()
					.substring(depAsset.getDependency().indexOf(':') + 1);
			final AcdlAsset dep = getImportAssetMap().get(dependencyId);
			if (dep == null) {
				return true;
			}
			return predicate.test(dep);
		}).collect(Collectors.toList());
	}

	/**
	 * Deploys the asset itself; its dependencies must already have been handled by importAsset.
	 */
	private void processAsset(AcdlAsset asset) throws AssetNotFoundException, AssetNotFoundTerminateException {
		String assetTypeForTransformation = asset.getImplementation().getType();
		// For jmstrigger assets the first underscore in the name becomes a colon, for example
		// "a_b_c" becomes "a:b_c", before the name is used anywhere below.
		if ("jmstrigger".equalsIgnoreCase(assetTypeForTransformation)) {
			String modifiedName = asset.getName();
			String actualName = modifiedName.replaceFirst("_", ":");
			asset.setName(actualName);
		}
		// The name is marked before deploying, so a dependency cycle back to this asset is skipped
		// instead of re-entering the deploy.
		skipImportAssetsSet.add(asset.getName());
		LOG_RES.logger().traceString("Importing asset:" + asset.getName());
		// PolicyAction assets are already transformed before the import validation
		if (!"PolicyAction".equals(asset.getImplementation().getType())) {
			transformAsset(asset);
		}
		doImportJsonObject(asset);

	}

	/**
	 * Imports each dependency of the asset in list order, failing on the first one that cannot be
	 * resolved.
	 */
	private void processDependency(AcdlAsset asset, List<AcdlAssetDependency> depAssets)
			throws AssetNotFoundException, AssetNotFoundTerminateException {
		for (AcdlAssetDependency assetDep : depAssets) {
			String dependency = assetDep.getDependency();
			String name = asset.getName();
			final String dependencyId = dependency.substring(dependency.indexOf(':') + 1);
			AcdlAsset depAsset = getImportAssetMap().get(dependencyId);
			// An unresolved dependency fails the dependent asset, which importAsset then rolls
			// back.
			if (depAsset == null) {
				throw new AssetNotFoundException("Dependent asset not found - " + dependency, asset);
			}
			// The dependent's name is recorded before any of its dependencies are imported.
			importedAsset.add(name);

			// A package's subscription dependencies are left for later, because subscriptions are
			// not imported before their package.
			if (SAGAssetType.AgileApps_PACKAGE.getImplType()
					.equalsIgnoreCase(asset.getImplementation().getType())
					&& SAGAssetType.APIGateway_Subscription.getImplType()
							.equalsIgnoreCase(depAsset.getImplementation().getType())) {
				LOG_RES.logger().debugString(() -> "Asset Package Id -> " + asset.getDisplayName()
						+ " depends on subscription -> " + depAsset.getDisplayName()
						+ ". Skipping processing subscription before package");
				// subscriptions of a package are not imported before the package
				continue;
			}
			// A dependency whose id is already in the imported set is not imported again;
			// importAsset's own skip check covers dependencies already deployed under their name.
			if (importedAsset.contains(dependencyId)) {
				continue;
			}
			depAsset.addOther("dependenant");
			importAsset(depAsset);
		}
	}

	private void updateApiApplicationAssociation(AcdlAsset asset)
			throws AssetNotFoundException, AssetNotFoundTerminateException {
		String type = asset.getImplementation().getType();
		// For an application, only registered-application dependencies are updated, each through
		// its own deployer call.
		if (SAGAssetType.APIGateway_Application.getImplType().equals(type)) {
			List<AcdlAssetDependency> depAssets = asset.getDependencies();
			for (AcdlAssetDependency assetDep : depAssets) {
				final AcdlAsset depAsset = getAssetFromAcdlAssetDependency(assetDep);
				if (SAGAssetType.APIGateway_RegisteredApplication.getImplType()
						.equals(depAsset.getImplementation().getType())) {
					doUpdateRegisteredApplicationDetails(depAsset);
				}
			}
		} else if (SAGAssetType.APIGateway_API.getImplType().equals(type)) {
			// For an API, the ids of all application and registered-application dependencies go to
			// the deployer in one call; other dependency types are ignored.
			boolean unregisterExistingApplications = false;
			Set<String> dependentApplications = new HashSet<>();
			List<AcdlAssetDependency> depAssets = asset.getDependencies();
			for (AcdlAssetDependency assetDep : depAssets) {
				final AcdlAsset depAsset = getAssetFromAcdlAssetDependency(assetDep);
				final String depType = depAsset.getImplementation().getType();
				if (!SAGAssetType.APIGateway_Application.getImplType().equals(depType)
						&& !SAGAssetType.APIGateway_RegisteredApplication.getImplType().equals(depType)) {
					continue;
				}
				dependentApplications.add(AssetImportUtils.getAssetId(depAsset.getName()));
				// Existing registrations are removed only when the overwrite option is on and at
				// least one dependency is a registered application.
				if (importOptions.isOverWriteRegisteredApplications()
						&& SAGAssetType.APIGateway_RegisteredApplication.getImplType().equals(depType)) {
					unregisterExistingApplications = true;
				}
			}
			doUpdateApiApplicationAssociation(asset, dependentApplications, unregisterExistingApplications);
		}
	}

	public List<AcdlAsset> getAssetList() {
		return assetObjects.getAssets();
	}

	public List<JsonNode> getAssetObjectsList() {
		return assetObjects.getAssetObjectList();
	}

	public AssetObjects getAssetObjects() {
		return assetObjects;
	}
	
}
