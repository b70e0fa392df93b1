/*
 * Builds a real export archive through the REST handlers and cuts it down with
 * APIGatewayPartialComposite. The archive holds an application, an API it uses and an unrelated
 * API. The cut ACDL and binary must keep the selected application and its dependency and drop the
 * other API. Selecting an asset together with its dependency must keep the dependency once,
 * unknown names must keep nothing, and a non-ACDL input must throw AcdlException. Files, deployer
 * folders and the created assets are removed in finally.
 */
package com.zallador.apigateway.deployer;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlException;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.wm.app.b2b.server.Server;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

/** The deployer's partial composite: an exported archive cut down to the selected assets and their dependencies. */
class APIGatewayPartialCompositeTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** An application consuming an API, exported with another API; the application alone is selected. */
    @Test
    void selectedAssetKeepsItsDependenciesOnly() throws Exception {
        // A random suffix keeps asset names from clashing with earlier runs.
        String run = "compositetest-" + UUID.randomUUID();
        String apiId = RestCalls.createApi(run);
        String otherId = RestCalls.createApi(run + "-other");
        String appId = value(RestCalls.call(ResourceType.APPLICATION, "POST", null, null, "name", run), "id");
        // Links the API to the application, which makes the API a dependency of the application in
        // the export.
        RestCalls.call(ResourceType.APPLICATION, "POST", appId, "apis", "apiIDs", new String[] { apiId });
        // Exports the application and the other API in one archive, although only the application
        // will be selected.
        byte[] archive = HandlerCall.call(ResourceType.ARCHIVE, "GET", "applications", appId, "apis", otherId).body;
        Path dir = Files.createTempDirectory(run);
        APIGatewayPartialComposite partial = new APIGatewayPartialComposite();
        try {
            File zip = Files.write(dir.resolve("full.zip"), archive).toFile();
            File acdl = dir.resolve("full.acdl").toFile();
            // Copies the full ACDL out of the archive's APIGatewayAssets.acdl entry, because
            // createPartialComposite takes it as a separate file.
            try (ZipFile full = new ZipFile(zip); InputStream in = full.getInputStream(full.getEntry("APIGatewayAssets.acdl"))) {
                Files.copy(in, acdl.toPath());
            }
            // Selected names take the form <type>.<id>, as asset names do in the ACDL.
            assertTrue(partial.createPartialComposite(acdl, zip, List.of("Application." + appId)));

            AcdlCompositeAsset cut;
            try (InputStream in = new FileInputStream(partial.getPartialAcdl())) {
                cut = new AcdlManager().loadFromInputStream(in);
            }
            Set<String> names = cut.getAssets().stream().map(AcdlAsset::getName).collect(Collectors.toSet());
            assertTrue(names.contains("Application." + appId) && names.contains("API." + apiId), names.toString());
            assertFalse(names.contains("API." + otherId), names.toString());
            for (AcdlAsset asset : cut.getAssets()) {
                // Each dependency, with its APIGateway: prefix removed, must name an asset kept in
                // the cut.
                asset.getDependencies().forEach(d -> assertTrue(names.contains(d.getDependency().replace("APIGateway:", "")), d.getDependency()));
            }
            List<String> entries = new ArrayList<>();
            try (ZipFile binary = new ZipFile(partial.getPartialBinary())) {
                binary.stream().forEach(e -> entries.add(e.getName()));
            }
            assertTrue(entries.contains("APIGatewayAssets.acdl"), entries.toString());
            // Binary entry names end in /API.<id>, and the other API's id must not appear in any
            // of them.
            assertTrue(entries.stream().anyMatch(e -> e.endsWith("/API." + apiId)), entries.toString());
            assertFalse(entries.stream().anyMatch(e -> e.contains(otherId)), entries.toString());

            // The application and the API it uses, both selected: the API is kept once.
            APIGatewayPartialComposite both = new APIGatewayPartialComposite();
            both.createPartialComposite(acdl, zip, List.of("Application." + appId, "API." + apiId));
            try (InputStream in = new FileInputStream(both.getPartialAcdl())) {
                List<String> kept = new AcdlManager().loadFromInputStream(in).getAssets().stream().map(AcdlAsset::getName).collect(Collectors.toList());
                // A set of the names as large as the list means no name repeats.
                assertEquals(Set.copyOf(kept).size(), kept.size(), kept.toString());
            }
            assertTrue(both.cleanup());

            // Names not in the full composite are skipped: nothing is kept.
            APIGatewayPartialComposite none = new APIGatewayPartialComposite();
            // API.<run> uses the run name rather than an id, so it matches no asset name in the
            // full ACDL.
            none.createPartialComposite(acdl, zip, List.of("API." + run));
            try (InputStream in = new FileInputStream(none.getPartialAcdl())) {
                assertEquals(0, new AcdlManager().loadFromInputStream(in).getAssets().size());
            }
            assertTrue(none.cleanup());
            // An ACDL that is not one fails the cut.
            assertThrows(AcdlException.class, () -> new APIGatewayPartialComposite().createPartialComposite(zip, zip, List.of()));
        } finally {
            // Cleans up the first cut's output, since the other cuts cleaned their own above.
            partial.cleanup();
            // Empties the temporary folder so that it can be deleted.
            for (File f : dir.toFile().listFiles()) {
                f.delete();
            }
            Files.delete(dir);
            // File.delete removes a folder only when it is empty, so the out folder, the deployer
            // folder and its parent go only if nothing else is in them.
            File deployer = Server.getResources().getReplicateDeployerDir();
            new File(deployer, "out").delete(); // the folders the cut made, when empty
            deployer.delete();
            deployer.getParentFile().delete();
            // Deletes the application and both APIs created for this run.
            RestCalls.call(ResourceType.APPLICATION, "DELETE", appId, null);
            RestCalls.call(ResourceType.API, "DELETE", apiId, null);
            RestCalls.call(ResourceType.API, "DELETE", otherId, null);
        }
    }
}
