/*
 * Imports the assets of an ACDL archive into the gateway. The constructor reads the hot-deploy
 * flag and opens the archive. getAcdlAssetList must then run so importAssetMap and assetObjectList
 * are filled; without it every dependency lookup misses and fails. importAssets validates each
 * asset through the registered handlers, imports in three passes with dependencies first, undoes
 * and skips assets along a failed dependency chain, then updates API–application links and may
 * hot-deploy. skipImportAssetsSet, importedAsset, deployedAssetList and importLog are shared by
 * these steps for the whole run.
 */
package com.zallador.apigateway.apiImport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.apiImport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.apiImport.acdl.exception.AssetNotFoundTerminateException;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

public class ACDLImporter {

    /**
     * Keyed by asset name. Dependency ids, the part of a dependency string after its first colon,
     * are looked up here.
     */
    private Map<String, AcdlAsset> importAssetMap = new HashMap<>();
    private List<JsonNode> assetObjectList;
    /**
     * Names of assets whose dependencies are being walked. processDependency adds the depending
     * asset before recursing and does not recurse into an id already here, which ends a loop such
     * as A needing B needing A. importAsset removes the name on failure.
     */
    private Set<String> importedAsset = new HashSet<>();
    /**
     * Keeps the cause of each failed deployment by asset name; the value is the wrapped
     * exception's cause and may be null.
     */
    private Map<String, Throwable> failedImportAssetsMap = new HashMap<>();

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
    private static final ILogger logger = LOG_RES.logger();
    /**
     * Names of assets already handled: added when processing starts, when an import is undone, and
     * through AssetImporter.skipAssets. importAsset returns at once for any name here, so a later
     * pass never repeats an asset.
     */
    private Set<String> skipImportAssetsSet = new LinkedHashSet<>();

    private ACDLZipReader acdlZipReader;

    private ImportOptions importOptions = new ImportOptions();

    private ArchiveLog importLog = new ArchiveLog();
    /**
     * Both the setter and the getter clone the array, so the caller and this importer never share
     * one array.
     */
    private byte[] exportedData;

    /**
     * Filled in deployment order, and only after a deploy succeeds. undoImportAsset takes an asset
     * out again. After all passes the list drives the association updates and hot deployment.
     */
    private List<AcdlAsset> deployedAssetList = new ArrayList<>();

    public Map<String, AcdlAsset> getImportAssetMap() {
        return importAssetMap;
    }

    public ACDLImporter(ZipInputStream inputStream) throws Exception {
        this(inputStream, null);
    }

    /**
     * Hot-deploy settings are read before the archive is opened. The import version is set only
     * when the archive has a composite asset, while the reverse dependency mapping is set either
     * way.
     */
    public ACDLImporter(ZipInputStream inputStream, InputStream compositeAsset) throws Exception {
        readHotDeploySettings();
        acdlZipReader = new ACDLZipReader(inputStream, compositeAsset);
        if (acdlZipReader.getAcdlCompositeAsset() != null) {
            importOptions.setImportVersion(acdlZipReader.getAcdlCompositeAsset().getRuntimeVersion());
        }
        importOptions.setReverseDependencyMapping(acdlZipReader.getReverseDependencyMapping());
    }

    public String getImportVersion() {
        return importOptions.getImportVersion();
    }

    public void setUser(String user, boolean userIsAdministrator) {
        importOptions.setUser(user, userIsAdministrator);
    }

    public void setOverwrite(String overwrite) {
        importOptions.readOverwriteOptions(overwrite);
    }

    public void setCloseVersionGaps(boolean closeVersionGaps) {
        importOptions.setCloseVersionGaps(closeVersionGaps);
    }

    public void setPreserveAssetState(boolean preserveAssetState) {
        importOptions.setPreserveAssetState(preserveAssetState);
    }

    public void setIsRollback(boolean rollback) {
        importOptions.setRollback(rollback);
    }

    public void setIsPromotion(boolean promotion) {
        importOptions.setPromotion(promotion);
    }

    public void setExportedData(byte[] exportedData) {
        this.exportedData = exportedData == null ? null : exportedData.clone();
    }

    public byte[] getExportedData() {
        return exportedData == null ? null : exportedData.clone();
    }

    public List<JsonNode> getAssetObjectList() {
        return assetObjectList;
    }

    public void setAssetObjectList(List<JsonNode> assetObjectList) {
        this.assetObjectList = assetObjectList;
    }

    /**
     * Returns nothing despite its name. Throws a localized BadRequestException when the archive
     * has no composite asset; otherwise it loads the asset objects and maps each asset by name, a
     * later asset replacing an earlier one of the same name.
     */
    public void getAcdlAssetList() throws BadRequestException {
        if (acdlZipReader.getAcdlCompositeAsset() == null) {
            String localizedMessage = LOG_RES.getLocalizedMessage("0601.0019");
            throw new BadRequestException(localizedMessage);
        }

        List<AcdlAsset> acdlAssetList = acdlZipReader.getAcdlCompositeAsset().getAssets();
        this.setAssetObjectList(acdlZipReader.getAssetObjectList());
        for (AcdlAsset asset : acdlAssetList) {
            this.getImportAssetMap().put(asset.getName(), asset);
        }
    }

    /**
     * Assumes a composite asset exists, as getAcdlAssetList checks. The log is attached to the
     * options before any handler or deployer runs.
     */
    public void importAssets() throws BadRequestException {
        List<AcdlAsset> acdlAssetList = acdlZipReader.getAcdlCompositeAsset().getAssets();

        importOptions.setLog(importLog);

        List<String> typesToProcessLast = Arrays.asList("Group", "AccessProfiles");
        List<AcdlAsset> assetsToProcessLast = new ArrayList<>();
        validateAssetsBeforeImport(acdlAssetList, typesToProcessLast, assetsToProcessLast);

        // Pass one skips Group and AccessProfiles. Pass two, over only those two types, ignores
        // AccessProfiles and so imports groups. Pass three ignores nothing, but groups are already
        // in the skip set, so only access profiles import. Groups therefore come before access
        // profiles, and both after everything else.
        importGatewayAssets(acdlAssetList, typesToProcessLast);
        importGatewayAssets(assetsToProcessLast, Arrays.asList("AccessProfiles"));
        importGatewayAssets(assetsToProcessLast, new ArrayList<>());

        // A not-found failure for one asset is logged and the loop goes on; a terminate failure
        // aborts the import.
        for (AcdlAsset asset : deployedAssetList) {
            try {
                updateApiApplicationAssociation(asset);
            } catch (AssetNotFoundException e) {
                importLogExceptionHandling(asset, e);
            } catch (AssetNotFoundTerminateException e) {
                throw new BadRequestException(e);
            }
        }

        // Runs only when enableHotDeploy was true: deployed assets are updated first, then global
        // policies are handled.
        if (importOptions.isHotDeployEnabled()) {
            HotAPIUpdater.doUpdate(deployedAssetList, importOptions);
            try {
                enableHotPolicies(acdlAssetList);
            } catch (Exception e) {
                throw new BadRequestException(e);
            }
        }

    }

    /**
     * Walks the dependency graph backwards. Every asset depending on searchAsset is skipped with
     * the same message, then its own dependents, and so on. A dependency that resolves to no asset
     * never equals searchAsset.
     */
    private void skipImportDependentAsset(AcdlAsset searchAsset, String errorMessage) throws AssetNotFoundException {
        List<AcdlAsset> acdlAssetList = acdlZipReader.getAcdlCompositeAsset().getAssets();
        for (AcdlAsset asset : acdlAssetList) {
            for (AcdlAssetDependency assetDep : asset.getDependencies()) {
                AcdlAsset depAsset = getAssetFromAcdlAssetDependency(assetDep);
                if (searchAsset.equals(depAsset)) {
                    skipImportForDependencies(asset, errorMessage);
                    skipImportDependentAsset(asset, errorMessage);
                }
            }
        }
    }

    private AcdlAsset getAssetFromAcdlAssetDependency(AcdlAssetDependency assetDep) {
        String dependency = assetDep.getDependency();
        // With "type:Name" this yields "Name". With no colon, indexOf returns -1 and the whole
        // string is used. An unknown id gives null.
        String dependencyId = dependency.substring(dependency.indexOf(':') + 1);
        return getImportAssetMap().get(dependencyId);
    }

    /**
     * Sorts Group and AccessProfiles assets into assetsToProcessLast and lets every handler check
     * each asset. A non-null handler message marks the asset skipped, and for a PolicyAction also
     * every asset that depends on it.
     */
    private void validateAssetsBeforeImport(List<AcdlAsset> acdlAssetList, List<String> typesToProcessLast,
                                            List<AcdlAsset> assetsToProcessLast) {
        for (AcdlAsset asset : acdlAssetList) {

            if (typesToProcessLast.contains(asset.getImplementation().getType())) {
                assetsToProcessLast.add(asset);
            }

            try {

                // PolicyAction assets are transformed here, before the handlers see them; other
                // types are transformed later in processAsset.
                if ("PolicyAction".equals(asset.getImplementation().getType())) {
                    transformAsset(asset);
                }

                IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider().getBean("assetDeployer");
                List<IAssetImportHandler> handlers = importer.getHandlers();

                for (IAssetImportHandler handler : handlers) {
                    String errorMessage = handler.handleImport(asset, importOptions, getAssetObjectList());
                    if (errorMessage != null) {
                        skipImportForDependencies(asset, errorMessage);
                        if ("PolicyAction".equals(asset.getImplementation().getType())) {
                            skipImportDependentAsset(asset, errorMessage);
                        }
                    }
                }

            } catch (AssetNotFoundException e) {
                // The failure is written to the import log and validation moves on to the next
                // asset.
                importLogExceptionHandling(asset, e);
            }
        }
    }

    private void transformAsset(AcdlAsset asset) throws AssetNotFoundException {
        IAssetImportHandler handler = (IAssetImportHandler) ConfigProvider.getInstance().getBeanProvider().getBean("importAssetTransformationHandler");
        handler.handleImport(asset, importOptions, assetObjectList);
    }

    /**
     * Does nothing unless asset state is to be preserved; then each Policy asset in the archive is
     * passed to activateGlobalPolicy.
     */
    private void enableHotPolicies(List<AcdlAsset> acdlAssetList) throws Exception {
        for (AcdlAsset asset : acdlAssetList) {
            if (!"Policy".equals(asset.getImplementation().getType())) {
                continue;
            }

            IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider().getBean("assetDeployer");
            if (importOptions.isPreserveAssetState()) {
                importer.activateGlobalPolicy(asset, getAssetObjectList());
            }

        }
    }

    /**
     * A not-found failure has already been logged and undone by importAsset, so it is swallowed
     * and the pass goes on. A terminate failure is logged and ends the import as a
     * BadRequestException.
     */
    private void importGatewayAssets(List<AcdlAsset> acdlAssetList, List<String> ignoreTypes) {
        for (AcdlAsset asset : acdlAssetList) {
            LOG_RES.logger().debugString(() -> "Importing Asset - " + asset.getName());

            if (ignoreTypes.contains(asset.getImplementation().getType())) {
                continue;
            }

            try {
                importAsset(asset);
            } catch (AssetNotFoundException ignore) {
                //errors are handled into the import log method before this exception is thrown
            } catch (AssetNotFoundTerminateException e) {
                LOG_RES.logger().error("0600.9999", new Object[]{"Error while importing asset - " + asset.getName() + ", Asset not found. Terminating Import. Exception - " + e.getMessage()}, e);
                throw new BadRequestException(e);
            }
        }

    }

    /**
     * Leaves the ImportOptions default when there is no config manager, no extended configuration
     * or no enableHotDeploy property. Otherwise only "true", in any case, turns it on.
     */
    private void readHotDeploySettings() {
        IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        if (configuration == null) {
            return;
        }
        Configuration extendedConfigurations = configuration.getConfiguration("extended");
        if (extendedConfigurations != null) {
            Map<String, Object> properties = extendedConfigurations.getProperties();
            String property = (String) properties.get("enableHotDeploy");
            if (property != null) {
                importOptions.setHotDeployEnabled(Boolean.parseBoolean(property));
            }
        }
    }

    /**
     * Marks the asset handled so no later pass retries it, then undoes it through its type's
     * importer with the failed asset and cause. With no importer for the type, it returns and the
     * asset stays in deployedAssetList. The global log invocation policy leaves that list but is
     * not undone.
     */
    private void undoImportAsset(AcdlAsset asset, AcdlAsset failedAsset, Throwable cause) {
        if (asset == null) {
            return;
        }
        skipImportAssetsSet.add(asset.getName());
        String assetType = asset.getImplementation().getType();
        AssetImporter assetImporter = getAssetImporter(assetType, asset.getDisplayName(), failedAsset, cause);
        if (assetImporter == null) {
            return;
        }
        deployedAssetList.remove(asset);

        if (SAGAssetType.APIGateway_Policy.getImplType().equals(asset.getImplementation().getType())
                && "Policy.GlobalLogInvocationPolicy".equals(asset.getName())) {
            return;
        }

        try {
            assetImporter.undoImport(asset);
        } catch (AssetNotFoundException e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
    }


    private AssetImporter getAssetImporter(String assetType, String assetName) {
        return getAssetImporter(assetType, assetName, null, null);
    }

    /**
     * Returns null and logs the name when the factory has no importer for the type. Otherwise the
     * importer gets this run's current log, asset objects, name map, cause and failed asset before
     * it is returned.
     */
    private AssetImporter getAssetImporter(String assetType, String assetName, AcdlAsset failedAsset, Throwable cause) {
        IAssetImporterFactory factory = (IAssetImporterFactory) ConfigProvider.getInstance().getBeanProvider().getBean("assetImporterFactory");
        AssetImporter importer = factory.getAssetImporter(assetType);
        if (importer == null) {
            logger.info("0601.0010", assetName);
            return null;
        } else {
            importer.setImportLog(getImportLog());
            importer.setAssetList(getAssetObjectList());
            importer.setAssets(getImportAssetMap());
            importer.setCause(cause);
            importer.setFailedAsset(failedAsset);
        }
        return importer;
    }

    /**
     * Uses the display name if there is one. It logs the cause's message rather than the
     * wrapper's, since the do* methods wrap the real error.
     */
    private void importLogExceptionHandling(AcdlAsset asset, Exception e) {
        String assetName = asset.getDisplayName();
        if (assetName == null) {
            assetName = asset.getName();
        }
        LOG_RES.logger().error("0600.9999", "Asset [" + asset.getName() + "]", e.getCause());
        importLog.addArchiveResultFailed(asset, assetName, e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
    }

    public ArchiveLog getImportLog() {
        return importLog;
    }

    /**
     * A terminate exception passes through unchanged; any other failure is wrapped in
     * AssetNotFoundException for this asset. The two methods below follow the same rule.
     */
    private void doUpdateRegisteredApplicationDetails(AcdlAsset asset) throws AssetNotFoundException, AssetNotFoundTerminateException {
        try {
            IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider().getBean("assetDeployer");
            importer.updateRegisteredApplicationDetails(asset, getAssetObjectList());
        } catch (AssetNotFoundTerminateException e) {
            throw e;
        } catch (Exception ex) {
            throw new AssetNotFoundException(ex, asset);
        }
    }

    private void doUpdateApiApplicationAssociation(AcdlAsset asset, Set<String> dependentApplications) throws AssetNotFoundException, AssetNotFoundTerminateException {
        try {
            IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider().getBean("assetDeployer");
            importer.updateAPIApplicationAssociation(asset, dependentApplications, getAssetObjectList());

        } catch (AssetNotFoundTerminateException e) {
            throw e;
        } catch (Exception ex) {
            throw new AssetNotFoundException(ex, asset);
        }

    }

    private void doImportJsonObject(AcdlAsset asset) throws AssetNotFoundException, AssetNotFoundTerminateException {
        try {
            IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider().getBean("assetDeployer");
            // importLog is replaced by what deploy returns. getImportLog and importers set up
            // later see the new log, while ImportOptions and importers set up earlier keep the
            // reference they were given.
            importLog = importer.deploy(asset, getAssetObjectList(), importOptions);
            // Reached only when deploy returns normally, so a failed asset never enters
            // deployedAssetList.
            deployedAssetList.add(asset);
        } catch (AssetNotFoundTerminateException e) {
            throw e;
        } catch (Exception ex) {
            throw new AssetNotFoundException(ex, asset);
        }
    }


    /**
     * Does nothing when no importer handles the type; otherwise the importer records the skip
     * using the shared skip set and the explanation.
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
     * Imports dependencies depth-first, before the asset itself. On a not-found failure it logs
     * against the asset that actually failed, undoes this asset, clears its importedAsset mark and
     * records a skip. It then rethrows, so each asset above it on the chain is undone the same
     * way.
     */
    private void importAsset(AcdlAsset asset) throws AssetNotFoundException, AssetNotFoundTerminateException {
        String assetName = asset.getName();
        if (skipImportAssetsSet.contains(assetName)) {
            LOG_RES.logger().traceString(() -> "Asset either already imported or skipped - " + asset.getName());
            return;
        }

        try {

            // Policy actions import alias, keystore and truststore dependencies first, then
            // themselves, then the rest. Every other type imports all dependencies before itself.
            if (SAGAssetType.APIGateway_PolicyAction.getImplType().equalsIgnoreCase(asset.getImplementation().getType())) {

                List<AcdlAssetDependency> aliasDependency = new ArrayList<>();
                List<AcdlAssetDependency> keyStoreDependency = new ArrayList<>();
                List<AcdlAssetDependency> trustStoreDependency = new ArrayList<>();

                if (CollectionUtils.neitherNullNorEmpty(asset.getDependencies())) {
                    // A dependency whose id is not in the map passes all three filters. It lands
                    // in the alias list, so processDependency fails there first.
                    aliasDependency = getDependencyAsset(asset, dep -> SAGAssetType.APIGateway_Alias.getImplType().equalsIgnoreCase(dep.getImplementation().getType()));
                    keyStoreDependency = getDependencyAsset(asset, dep -> SAGAssetType.APIGateway_Keystore.getImplType().equalsIgnoreCase(dep.getImplementation().getType()));
                    trustStoreDependency = getDependencyAsset(asset, dep -> SAGAssetType.APIGateway_Truststore.getImplType().equalsIgnoreCase(dep.getImplementation().getType()));

                    processDependency(asset, aliasDependency);
                    processDependency(asset, keyStoreDependency);
                    processDependency(asset, trustStoreDependency);
                }

                processAsset(asset);

                if (CollectionUtils.neitherNullNorEmpty(asset.getDependencies())) {
                    List<AcdlAssetDependency> otherDependency = asset.getDependencies();

                    // removeAll works on the list returned by getDependencies, dropping the alias,
                    // keystore and truststore entries already handled.
                    otherDependency.removeAll(aliasDependency);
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
            LOG_RES.logger().errorString("Error while importing asset - " + asset.getName() + ", ex - " + e.getMessage());
            importLogExceptionHandling(e.getAsset(), e);
            // The cause is used when present, the same choice made for the log message.
            undoImportAsset(asset, e.getAsset(), e.getCause() == null ? e : e.getCause());

            //throw the exception up to all parents to prevent import of those assets
            importedAsset.remove(assetName);
            try {
                // A failure to record the skip is ignored so the original exception still
                // propagates.
                skipImportForDependencies(asset, e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
            } catch (AssetNotFoundException e1) {
                //unable to create a skip log for dependent assets:
            }

            throw e;
        }

    }

    /**
     * Keeps dependencies that pass the predicate, plus those whose id resolves to no asset.
     */
    private List<AcdlAssetDependency> getDependencyAsset(AcdlAsset asset, Predicate<AcdlAsset> predicate) {
        return asset.getDependencies().stream().filter(depAsset -> {
            String dependencyId = depAsset.getDependency().substring(depAsset.getDependency().indexOf(':') + 1);
            AcdlAsset dep = getImportAssetMap().get(dependencyId);
            if (dep == null) {
                return true;
            }
            return predicate.test(dep);
        }).collect(Collectors.toList());
    }

    private void processAsset(AcdlAsset asset) throws AssetNotFoundException, AssetNotFoundTerminateException {
        String assetTypeForTransformation = asset.getImplementation().getType().toUpperCase();
        // The first underscore becomes a colon, so "a_b_c" becomes "a:b_c". The new name goes into
        // the skip set and logs, while importAssetMap still holds the asset under its old name.
        if ("jmstrigger".equalsIgnoreCase(assetTypeForTransformation)) {
            String modifiedName = asset.getName();
            String actualName = modifiedName.replaceFirst("_", ":");
            asset.setName(actualName);
        }

        // Added before deployment, so a failed asset is not retried in a later pass.
        skipImportAssetsSet.add(asset.getName());
        LOG_RES.logger().traceString("Importing asset:" + asset.getName());
        if (!"PolicyAction".equals(asset.getImplementation().getType())) {
            transformAsset(asset);
        }

        try {
            doImportJsonObject(asset);
        } catch (Exception ex) {
            // Records the cause, which may be null, then rethrows the same exception.
            failedImportAssetsMap.put(asset.getName(), ex.getCause());
            throw ex;
        }
    }

    /**
     * Each dependency is resolved by id. A missing one throws AssetNotFoundException tied to the
     * depending asset, which stops the rest of the list. A dependency already in importedAsset is
     * not visited again from here, and importAsset's skip-set check still stops any that were
     * already handled.
     */
    private void processDependency(AcdlAsset asset, List<AcdlAssetDependency> depAssets) throws AssetNotFoundException, AssetNotFoundTerminateException {
        for (AcdlAssetDependency assetDep : depAssets) {
            String dependency = assetDep.getDependency();
            String name = asset.getName();
            String dependencyId = dependency.substring(dependency.indexOf(':') + 1);

            AcdlAsset depAsset = getImportAssetMap().get(dependencyId);
            if (depAsset == null) {
                throw new AssetNotFoundException("Dependent asset not found - " + dependency, asset);
            }

            importedAsset.add(name);

            //check if the dependent asset is already handled
            if (!importedAsset.contains(dependencyId)) {
                depAsset.addOther("dependenant");
                importAsset(depAsset);
            }
        }
    }

    /*Purpose of below function is to update application details*/
    private void updateApiApplicationAssociation(AcdlAsset asset) throws AssetNotFoundException, AssetNotFoundTerminateException {
        // Registered applications get their details updated. APIs get linked to the ids, from
        // AssetImportUtils.getAssetId, of the Application assets they depend on. Any other type is
        // left alone.
        String type = asset.getImplementation().getType();
        if (SAGAssetType.APIGateway_RegisteredApplication.getImplType().equals(type)) {
            doUpdateRegisteredApplicationDetails(asset);
        } else if (SAGAssetType.APIGateway_API.getImplType().equals(type)) {
            Set<String> dependentApplications = new HashSet<>();
            List<AcdlAssetDependency> depAssets = asset.getDependencies();
            for (AcdlAssetDependency assetDep : depAssets) {
                //right way to get asset from dependency
                AcdlAsset depAsset = getAssetFromAcdlAssetDependency(assetDep);
                if (SAGAssetType.APIGateway_Application.getImplType().equals(depAsset.getImplementation().getType())) {
                    dependentApplications.add(AssetImportUtils.getAssetId(depAsset.getName()));
                }
            }
            doUpdateApiApplicationAssociation(asset, dependentApplications);
        }
    }


}
