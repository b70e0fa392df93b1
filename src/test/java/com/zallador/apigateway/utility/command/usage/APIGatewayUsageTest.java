/*
 * Tests the usage report tool in a child JVM. With a running data store, it writes an audit entry
 * and a license metrics entry dated now into tenant default's indices. It then runs the tool for
 * the last day, expects the in-use message with exit 0, and deletes both documents afterwards. A
 * second test checks that an unknown parameter is rejected.
 */
package com.zallador.apigateway.utility.command.usage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.apigateway.utility.ToolInstallation;

class APIGatewayUsageTest {

    @TempDir
    Path dir;

    /** The tool's tenant file is absent here, so it reads the tenant "default" indices. */
    @Test
    void mainReportsUseFromTheLicenseMetricsOfTheLastDays() throws Exception {
        // The installation's own tenant differs from default, whose indices the documents go into.
        ToolInstallation install = new ToolInstallation(dir, "usagetestusage");
        install.startDataStore();
        String audit = "/gateway_default_audit_auditlogs/_doc/usage-test-audit";
        String metrics = "/gateway_default_license_licensemetrics/_doc/usage-test-metrics";
        // Both entries carry the current time, so they fall inside the one-day window that -days 1
        // asks for.
        long now = System.currentTimeMillis();
        install.send("PUT", audit + "?refresh=true", "{\"message\":\"API created\",\"creationDate\":" + now + "}");
        install.send("PUT", metrics + "?refresh=true", "{\"apiName\":\"petstore\",\"totalCount\":5,\"creationDate\":" + now + "}");
        try {
            String out = install.run(APIGatewayUsage.class, "-days", "1");
            assertTrue(out.contains("The APIGateway is being used. No operation will be done.") && out.endsWith("exit=0"), out);
        } finally {
            // refresh=true on delete makes the removal visible to searches straight away.
            install.send("DELETE", audit + "?refresh=true", null);
            install.send("DELETE", metrics + "?refresh=true", null);
        }
    }

    @Test
    void mainRejectsAnUnknownParameter() throws Exception {
        // -weeks is not a parameter the tool accepts, so it must be reported by name.
        String out = new ToolInstallation(dir, "usagetestusage").run(APIGatewayUsage.class, "-weeks", "2");
        assertTrue(out.contains("Invalid parameter -weeks provided"), out);
    }
}
