/*
 * Migrates API Gateway assets as one step of a migration run. execute first reads the source
 * gateway version from the destination Elasticsearch index. It then builds one asset transformer
 * from the destination package config, the password store and the ES client, and passes both, with
 * the prefixed index name, to each enabled asset handler. An exception from setup or from any
 * handler stops the step and is recorded as a failure in the StatusTracker; otherwise the step is
 * marked successful. The transformer's version utilities and payload converter share one
 * TenantInfoProvider whose tenant id is the unprefixed destination index.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.apigateway.core.migration.transformation.AssetPayloadConverter;
import com.zallador.apigateway.core.migration.transformation.AssetTransformer;
import com.zallador.apigateway.core.migration.transformation.IAssetTransformer;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.core.MigrationPasswordManager;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationDriver;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Runs every enabled IAssetMigrationHandler in list order, all sharing one asset transformer and
 * one source version.
 */
public class APIGatewayAssetsMigrationHandler extends Handler {

    /**
     * Fallback source version, used when the version document or its field is absent or reading it
     * throws an IOException.
     */
    private static final String VERSION_101 = "10.1";
    private static final String ES_INDEX_PREFIX = "gateway_";
    private boolean handlerEnabled;
    /**
     * Injected through setHandlers; execute also accepts a null list here.
     */
    private List<IAssetMigrationHandler> handlers;

    public void setHandlers(List<IAssetMigrationHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public boolean isHandlerEnabled() {
        return handlerEnabled;
    }

    @Override
    public void setHandlerEnabled(boolean handlerEnabled) {
        this.handlerEnabled = handlerEnabled;
    }

    @Override
    public void execute(StatusTracker status, MigrationContext context) throws Exception {
        // A null or empty handler list counts as a successful run.
        if (handlers == null || handlers.isEmpty()) {
            status.setSuccess(true);
            status.addConsoleLog("No asset migration handlers found for migration");
            return;
        }
        try {
            // The index passed to handlers carries the prefix, e.g. destination index "default"
            // gives "gateway_default". Tenant id and version lookup use the unprefixed name.
            String gatewayESIndex = ES_INDEX_PREFIX + context.getDestESIndex();
            String sourceVersion = getSourceVersion(context, status);
            // Built once before the loop. Any setup failure here marks the whole step failed
            // before any handler runs.
            IAssetTransformer assetTransformer = initAssetTransformer(context);
            // The catch sits outside the loop, so an exception from one handler skips every
            // handler after it in the list.
            for (IAssetMigrationHandler handler : handlers) {
                if (handler.isEnabled()) {
                    handler.migrate(status, context, sourceVersion, gatewayESIndex, assetTransformer);
                }
            }
        } catch (Exception e) {
            status.setSuccess(false);
            // The exception message is appended directly after the text, so a message "timeout"
            // gives "...migrating API Gateway assets timeout".
            status.setCauseOfFailure("Exception occurred while migrating API Gateway assets " + e.getMessage());
            return;
        }
        // Reached only when nothing threw. It sets success to true after all handlers have run,
        // whatever they recorded on the status themselves.
        status.setSuccess(true);
    }

    /**
     * Builds a new password manager on each call. The migration driver and the OPM config both
     * read the same directory. For example, IS destination "/opt/IS" and instance "default" give
     * "/opt/IS/instances/default/config".
     */
    public static IPasswordManager getPasswordManager(MigrationContext context) throws PasswordManagerException {
        // Password store config is read from <IS dest>/instances/<dest instance>/config.
        String configDir = context.getIsDestLoc() + File.separator + "instances" + File.separator +
                context.getDestInstanceName() + File.separator +
                "config";
        PassManMigrationDriver driver = new PassManMigrationDriver(new File(configDir));
        PassManConfig config = new OPMConfig(new File(configDir)).asPassManConfig();
        return new MigrationPasswordManager(driver, config);
    }

    /**
     * Builds the objects in a fixed order: version utils and payload converter are each configured
     * and initialised, and then passed to the AssetTransformer before its own init. Any exception
     * here propagates to execute.
     */
    private IAssetTransformer initAssetTransformer(MigrationContext context) throws Exception {
        TenantInfoProvider tenantInfoProvider = new TenantInfoProvider();
        tenantInfoProvider.setTenantId(context.getDestESIndex());

        String packageConfigPath = context.getPkgDestLoc() + File.separator + "config";

        APIGatewayVersionUtils apiGatewayVersionUtils = new APIGatewayVersionUtils();
        apiGatewayVersionUtils.setApiGWPkgLoc(packageConfigPath);
        apiGatewayVersionUtils.setTenantInfoProvider(tenantInfoProvider);
        apiGatewayVersionUtils.setEsClient(context.getEsClient());
        // getCurrentVersion returns null when neither manifest file exists, and that null is what
        // fromString receives.
        apiGatewayVersionUtils.setCurrentVersion(APIGatewayVersionUtils.fromString(getCurrentVersion(context)));
        apiGatewayVersionUtils.init();

        AssetPayloadConverter converter = new AssetPayloadConverter();
        // The template location must be set before init.
        converter.setTemplateStoreLocation(packageConfigPath + "/resources/assetMigrationTemplates");
        converter.init();
        // The client, password manager and tenant provider are set only after converter.init has
        // run.
        converter.setClient(context.getEsClient());
        converter.setPasswordManager(getPasswordManager(context));
        converter.setTenantInfoProvider(tenantInfoProvider);

        AssetTransformer assetTransformer = new AssetTransformer();
        assetTransformer.setApiGatewayVersionUtils(apiGatewayVersionUtils);
        assetTransformer.setAssetPayloadConverter(converter);
        assetTransformer.init();

        return assetTransformer;
    }

    /**
     * Prefers manifest.v3 and falls back to manifest.bak. Returns null when neither exists.
     */
    private String getCurrentVersion(MigrationContext context) throws IOException {
        Manifest manifest = null;
        File pkgDir = new File(context.getPkgDestLoc());
        File manifestFile = new File(pkgDir, "manifest.v3");
        boolean hasManifest = (manifestFile.exists() ? true : false);
        // manifest.bak is checked only when manifest.v3 is absent, so v3 wins when both exist.
        if (!hasManifest) {
            manifestFile = new File(pkgDir, "manifest.bak");
            hasManifest = (manifestFile.exists() ? true : false);
        }
        if (hasManifest) {
            Coder coder = new XMLCoder(true);
            // An IOException from reading the manifest is not caught here; it propagates through
            // initAssetTransformer into execute's catch.
            Values manifestValues = coder.readFromFile(manifestFile);
            manifest = new Manifest(manifestValues);
        }
        if (manifest != null) {
            return manifest.getVersion();
        } else {
            return null;
        }
    }

    /**
     * Reads apiGWSystemVersion from the internalSettings/apiGatewayVersion document. A missing or
     * empty document, a missing field, or an IOException all give "10.1". Only the IOException
     * message goes to the console log.
     */
    private String getSourceVersion(MigrationContext context, StatusTracker status) {
        try {
            // Reads from the unprefixed destination index. Only IOException is caught below, so
            // any other exception propagates to execute's catch.
            Map document = context.getEsClient().getDocument(context.getDestESIndex(),
                    "internalSettings", "apiGatewayVersion",
                    Map.class);
            if (document == null || document.isEmpty() || document.get("apiGWSystemVersion") == null) {
                return VERSION_101;
            } else {
                // Any non-null value is converted with toString, so a stored "10.5" comes back
                // unchanged.
                return document.get("apiGWSystemVersion").toString();
            }
        } catch (IOException e) {
            status.addConsoleLog(e.getLocalizedMessage());
            return VERSION_101;
        }
    }

    @Override
    public List<String> getDependentFiles() {
        // This handler declares no dependent files.
        return null;
    }

    /**
     * Ignores its argument, so getDependentFiles keeps returning null.
     */
    @Override
    public void setDependentFiles(List<String> dependentFiles) {

    }
}
