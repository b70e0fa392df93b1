/*
 * Reverts the import of an access control list. It looks up the gateway model that the deployment
 * asset was mapped to, deletes the list stored under that model's asset id, and then lets the base
 * importer finish the undo.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.deployer.common.acdl.AcdlAsset;

/**
 * Importer for Access control List.
 */
public class AccessControlListImporter extends AssetImporter {

    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(AccessControlListImporter.class,
                    ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

    private static final PGLogger logger =
            LOG_RES.logger();

    @Override
    public void undoImport(AcdlAsset asset) throws AssetNotFoundException {
        AccessControlList accessControlList = AssetImportHelper.getAPIGatewayModel(asset, getAssetList(), AccessControlList.class);
        // A missing model means the asset was never deployed to the gateway. The method then logs
        // at debug level and returns, so the base importer's undo is not run either.
        if(accessControlList == null) {
            logger.debugString(() -> "Deleting Access control List " + asset.getDisplayName() + " failed. Asset was not deployed to API Gateway");
            return;
        }

        // The list is deleted before super.undoImport runs, and it is found by the model's own
        // asset id rather than by the deployment asset's name.
        TeamUtils.deleteAccessControlListForAssetId(accessControlList.getAssetId());
        super.undoImport(asset);
    }
}
