package com.zallador.apigateway.archiveimport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for storing common properties which is used by IAssetImportHandler implementations. Any common
 * methods which is required by IAssetImportHandler implementation will be added here.
 */
public class AssetImporter {
    /**
     * Shared state for import handlers: the import log, the archive's assets and the failure being
     * rolled back. Getters return the stored references, so handlers built from one instance see
     * the same objects.
     */
    private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ACDLImporter.class,
            ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
    private final ILogger logger = LOG_RES.logger();
    /**
     * This log will be updated by the handlers, when any asset is successfully imported or failed.
     */
    private ArchiveLog importLog;
    /**
     * This asset will be set by the handler on which , while importing the asset some exception has thrown.
     */
    private AcdlAsset failedAsset;
    /**
     * This exception details will be updated by the handler, when the import is failed.
     */
    private Throwable cause;
    /**
     * This list contains all the assets details in the archive, which may be used by the handler for
     * retrieving the dependency assets.
     */
    private List<JsonNode> assetList;
    /**
     * Assets of the archive keyed by asset id.
     */
    private Map<String, AcdlAsset> assets;

    /**
     * This object mapper used for serialize, deserialize all the asset model.
     */
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * This composite asset which is used for ACDL compliance
     */
    private AcdlCompositeAsset compositeAsset;

    /**
     * This zipFile which is used for ACDL compliance
     */
    private ACDLZipFile zipFile;

    public AcdlCompositeAsset getCompositeAsset() {
        return compositeAsset;
    }

    public void setCompositeAsset(AcdlCompositeAsset compositeAsset) {
        this.compositeAsset = compositeAsset;
    }

    public ACDLZipFile getZipFile() {
        return zipFile;
    }

    public void setZipFile(ACDLZipFile zipFile) {
        this.zipFile = zipFile;
    }

    public AssetImporter() {
    }

    /**
     * Copies the log, asset map, asset list, failed asset and cause by reference, so both
     * instances write to the same ArchiveLog. The composite asset and zip file are not copied and
     * stay null, and the mapper is a new instance.
     */
    public AssetImporter(AssetImporter src) {
        setAssetImporterDetails(src);
    }

    private void setAssetImporterDetails(AssetImporter src) {
        this.importLog = src.getImportLog();
        this.assets = src.getAssets();
        this.assetList = src.getAssetList();
        this.failedAsset = src.getFailedAsset();
        this.cause = src.getCause();
    }

    public ILogger getLogger() {
        return logger;
    }

    public ArchiveLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ArchiveLog importLog) {
        this.importLog = importLog;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Revert the asset which is imported successfully
     * @param asset which to be reverted
     */
    public void undoImport(AcdlAsset asset) throws AssetNotFoundException {
        // Undeploys through the deployer bean, then logs the asset as failed. failedAsset and
        // cause must already be set, because addToLog reads both.
        IAssetDeployer importer = (IAssetDeployer)ConfigProvider.getInstance().getBeanProvider().getBean(IAssetDeployer.BEAN_NAME);
        importer.undeploy(asset, assetList);
        addToLog(asset);
    }

    /**
     * Revert the assets which is already exported
     * @param asset which to be skipped
     */
    public void undoExport(AcdlAsset asset) throws AssetNotFoundException {
        // A null asset is a no-op.
        if ((asset == null)) {
            return;
        }
        logger.debugString(() -> "Undo export asset - ["
                +(asset.getDisplayName() == null ? asset.getName() : asset.getDisplayName())+"]");

        // Removal is attempted even if the asset was never added, and a false result is only
        // traced. compositeAsset must be set here, and zipFile must be set whenever the asset has
        // a name.
        Boolean assetRemoved = getCompositeAsset().removeAsset(asset);
        if (!assetRemoved) {
            logger.traceString(() -> "Asset - "+asset.getDisplayName()+" is not already present in ACDL composite asset");
        }
        String assetId = getAssetId(asset);
        if (assetId != null) {
            // remove asset from zip file using asset name reference
            String zipEntryName = getZipFile().getAssetIdEntryPathMap().get(assetId);
            // An asset with no entry in the id-to-path map has nothing in the zip to remove.
            if (zipEntryName != null) {
                getZipFile().removeFromZip(zipEntryName);
            }
        }

        // The undone asset is still logged as failed, using the current cause's message.
        addDependencyToFailedList(asset);
    }

    /**
     * Untyped assets use the full name as id. Typed ones drop everything up to the first '.', so
     * "API.abc" gives "abc". A name with no '.' is returned whole, because indexOf gives -1.
     */
    private String getAssetId(AcdlAsset asset) {
        if (asset == null) {
            return null;
        }
        String assetName = asset.getName();
        if (asset.getType() == null) {
            return assetName;
        }
        return assetName.substring(assetName.indexOf('.') + 1);
    }

    /**
     * Marks the asset as skipped and logs it as failed
     * @param asset  which to be skipped
     * @param skippedAssets which used for skipping dependents assets
     * @param explanation Reason description
     */
    public void skipAssets(AcdlAsset asset, Collection<String> skippedAssets, String explanation) throws AssetNotFoundException {
        // Records the name in skippedAssets and logs the asset as failed with the given
        // explanation.
        skippedAssets.add(asset.getName());
        String assetName = asset.getDisplayName();
        importLog.addArchiveResultFailed(asset, assetName, explanation);
    }

    public List<JsonNode> getAssetList() {
        return assetList;
    }

    public void setAssetList(List<JsonNode> assetList) {
        this.assetList = assetList;
    }

    public Map<String, AcdlAsset> getAssets() {
        return assets;
    }

    public void setAssets(Map<String, AcdlAsset> assets) {
        this.assets = assets;
    }

    /**
     * Returns the associated dependent asset metadata.
     */
    public AcdlAsset getDependentAsset(String dependency) {
        // Keeps only the text after the first ':', so "x:abc" gives "abc". Without a ':' the whole
        // string is the id.
        String dependencyId = dependency.substring(dependency.indexOf(':') + 1);
        if (getAssets() == null) {
            logger.debugString(() -> "Assets not available. Trying to fetch the asset  from composite asset");
            // Used when no asset map is set: a linear search of the composite asset by name,
            // ignoring case, whereas the map lookup below is exact. Returns null if neither source
            // is set or nothing matches.
            if (getCompositeAsset() == null) {
                logger.debugString(() -> "Dependency ["+dependency+"]" + "not available");
                return null;
            }
            return getCompositeAsset().getAssets().stream()
                    .filter(asset -> asset.getName().equalsIgnoreCase(dependencyId))
                    .findFirst()
                    .orElse(null);
        }

        return getAssets().get(dependencyId);
    }

    public AcdlAsset getFailedAsset() {
        return failedAsset;
    }

    public void setFailedAsset(AcdlAsset failedAsset) {
        this.failedAsset = failedAsset;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    protected void addToLog(AcdlAsset asset){
        // The asset counts as failed by dependency whenever it is not the asset whose import
        // threw.
        boolean dependencyFailed = !getFailedAsset().equals(asset);
        getImportLog().addArchiveResultFailed(asset, asset.getDisplayName(), getCause().getMessage(), dependencyFailed);
    }

    protected void deleteAsset(GatewayEntity model, IGetGatewayEntityModel getter, IDeleteGatewayEntityModel remover) {
        try {
            // Deletes only when the getter still finds the entity. Any exception from either call
            // is logged and swallowed, so the caller's rollback continues.
            if(model != null && getter.get(model.getEntityId()) != null) {
                remover.delete(model.getEntityId());
            }
        }
        catch (Exception ex){
            getLogger().errorStackTrace(ex.getMessage(), ex);
        }
    }
    protected void removePolicyDependency(AcdlAsset asset, UndoAsset undoAsset) throws AssetNotFoundException {
        List<AcdlAssetDependency> dependencies = asset.getDependencies();
        // Undoes and logs as failed every dependency whose implementation type is Policy. Other
        // dependencies are left alone.
        if (CollectionUtils.neitherNullNorEmpty(dependencies)) {
            for (AcdlAssetDependency dependency : dependencies) {
                AcdlAsset dependentAsset = getDependentAsset(dependency.getDependency());
                if(dependentAsset != null && "Policy".equalsIgnoreCase(dependentAsset.getImplementation().getType())) {
                    undoAsset.undo(dependentAsset);
                    addDependencyToFailedList(dependentAsset);
                }
            }
        }
    }

    /**
     * Walks the dependency graph and marks assets skipped. The requested type narrows at each
     * level: API or Plan leads to Policy, Policy leads to PolicyAction, and a PolicyAction with
     * dependencies leads to API.
     */
    protected void skipDependentAsset(AcdlAsset asset, String assetType, Collection<String> skippedAssets, String explanation) throws AssetNotFoundException{
        List<AcdlAssetDependency> dependencies = asset.getDependencies();
        if (CollectionUtils.neitherNullNorEmpty(dependencies)) {
            for (AcdlAssetDependency dependency : dependencies) {
                AcdlAsset dependentAsset = getDependentAsset(dependency.getDependency());
                if(dependentAsset == null){
                    LOG_RES.logger().warnString("Dependent asset not found. Dependent Asset Id - "+
                                                 dependency.getDependency()+". Asset Id - "+asset.getName());
                    continue;
                }
                // Stops a PolicyAction from leading back into the API it depends on, which would
                // restart the API, Policy, PolicyAction chain.
                if("PolicyAction".equalsIgnoreCase(asset.getImplementation().getType()) && "API".equalsIgnoreCase(dependentAsset.getImplementation().getType())) {
                    continue;
                }
                else if("Policy".equalsIgnoreCase(assetType) && "Policy".equalsIgnoreCase(dependentAsset.getImplementation().getType())) {
                    // Skip the dependent policy and continue with its PolicyAction dependents
                    skipAssets(dependentAsset, skippedAssets, explanation);
                    skipDependentAsset(dependentAsset, "PolicyAction", skippedAssets, explanation);
                }
                else if("API".equalsIgnoreCase(dependentAsset.getImplementation().getType()) ||
                        "Plan".equalsIgnoreCase(dependentAsset.getImplementation().getType())) {
                    // Skip a dependent API or Plan and continue with its Policy dependents
                    skipAssets(dependentAsset, skippedAssets, explanation);
                    skipDependentAsset(dependentAsset, "Policy", skippedAssets, explanation);
                }
                else if("PolicyAction".equalsIgnoreCase(dependentAsset.getImplementation().getType()) && !dependentAsset.getDependencies().isEmpty()) {
                    // Skip a dependent PolicyAction that has dependencies and continue with its API dependents
                    skipAssets(dependentAsset, skippedAssets, explanation);
                    skipDependentAsset(dependentAsset, "API", skippedAssets, explanation);
                }
                else if(assetType.equalsIgnoreCase(dependentAsset.getImplementation().getType())){
                    skippedAssets.add(dependentAsset.getName());
                    String assetName = dependentAsset.getDisplayName();
                    importLog.addArchiveResultFailed(dependentAsset, assetName, explanation);
                }
            }
        }
    }

    private void addDependencyToFailedList(AcdlAsset asset) {
        // Falls back to the name when the display name is null or empty. cause must be set.
        String name = CollectionUtils.neitherNullNorEmpty(asset.getDisplayName()) ?
                asset.getDisplayName() : asset.getName();
        importLog.addArchiveResultFailed(asset, name, getCause().getLocalizedMessage());
    }

    public static interface IDeleteGatewayEntityModel {
        void delete(String entityId) throws Exception;
    }

    public static interface IGetGatewayEntityModel {
        GatewayEntity get(String entityId) throws Exception;
    }

    public static interface UndoAsset {
        void undo(AcdlAsset asset) throws AssetNotFoundException;
    }
}
