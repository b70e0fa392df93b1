/*
 * Defines a contract for a switchable migration step that handles one asset type, given a status
 * tracker, context and transformer.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.core.migration.transformation.IAssetTransformer;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;

public interface IAssetMigrationHandler {
    boolean isEnabled();

    /**
     * The method declares Exception, so implementations may pass any checked failure up to the
     * caller.
     */
    void migrate(StatusTracker status, MigrationContext context, String type, String entityClassName,
            IAssetTransformer transformer) throws Exception;
}
