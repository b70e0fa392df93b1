/*
 * Checks how ReindexIndexTask derives a target index name from a migrated one held in the workflow
 * context. For tenant t, gateway_tmigrated_log_2021migrated becomes gateway_t_log_2021, so both
 * the migrated after the tenant and the one at the end are dropped.
 */
package com.zallador.apigateway.is.migration.task.importdatatask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.pg.init.BeanConfigUtil;

class ReindexIndexTaskTest {

    @Test
    void targetOfALogIndexDropsTheMigratedMarkerOfItsLastPart() throws Exception {
        GatewayStart.behindLicenceCheck();
        // The tenant id comes from the started server's tenantInfoProvider bean, which is why the
        // gateway is started first.
        String tenant = ((TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider")).getTenantId();
        MigrationWorkFlowContext context = new MigrationWorkFlowContext();
        context.addInputConfig(ReindexIndexTask.MIGRATED_INDEX, "gateway_" + tenant + "migrated_log_2021migrated");

        // execute reads MIGRATED_INDEX from the context and leaves the derived name under
        // TARGET_INDEX in the same context.
        new ReindexIndexTask().execute(context);

        assertEquals("gateway_" + tenant + "_log_2021", context.getInputConfig().get(ReindexIndexTask.TARGET_INDEX));
    }
}
