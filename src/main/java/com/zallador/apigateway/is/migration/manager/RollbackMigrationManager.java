/*
 * Starts the rollback workflows for the source or the target side. Both methods create a fresh
 * context and tag it with the matching rollback workflow type. If a workflow is already in
 * progress they return false. Otherwise they initialise the migration log, process the context and
 * return true. Any exception raised along the way is rethrown wrapped in an APIGException.
 */
package com.zallador.apigateway.is.migration.manager;

import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;
import com.zallador.is.apigateway.APIGException;

public class RollbackMigrationManager extends AbstractMigrationManager {

    @Override
    public boolean rollbackSource() throws APIGException {
        try {
            MigrationWorkFlowContext migrationContext = getNewMigrationWorkFlowContext();

            migrationContext.setWorkFlow(MigrationWorkFlowType.ROLLBACK_SOURCE);
            // When a workflow is already running, the method returns before the log is initialised
            // or the context is processed.
            if (isWorkFlowInProgress()) {
                return false;
            }
            initMigrationLogInES();
            processWorkFlow(migrationContext);
            return true;
        } catch (Exception e) {
            throw new APIGException(e);
        }
    }

    @Override
    public boolean rollbackTarget() throws APIGException {
        try {
            MigrationWorkFlowContext migrationContext = getNewMigrationWorkFlowContext();

            migrationContext.setWorkFlow(MigrationWorkFlowType.ROLLBACK_TARGET);
            if (isWorkFlowInProgress()) {
                return false;
            }
            initMigrationLogInES();
            processWorkFlow(migrationContext);
            return true;
        } catch (Exception e) {
            throw new APIGException(e);
        }
    }
}
