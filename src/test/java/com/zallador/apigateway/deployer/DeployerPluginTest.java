/*
 * Drives the deployer plugin's static services the way the host would call them. Each test builds
 * IData pipelines with doc, calls DeployerPlugin, and reads the answers that the services write
 * back into the same documents, using value and messages. A random run id serves as deployment id,
 * checkpoint id and asset name, and the AfterEach step clears everything stored under it. Tests
 * that deploy, delete or roll back first set a current user with asAdministrator. The last tests
 * call the alias and application deployer beans and the jar extractor directly, without going
 * through the plugin.
 */
package com.zallador.apigateway.deployer;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.PersistenceHelper;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.alias.SOAPOptimizationType;
import com.zallador.apigateway.api.model.deployment.ConsolidatedResponses;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveInput;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateInput;
import com.zallador.apigateway.api.model.deployment.alias.EndpointAliasUpdateRequest;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.is.deployment.JarFilesExtractor;
import com.zallador.apigateway.is.deployment.deployer.ApplicationDeployer;
import com.zallador.apigateway.is.deployment.deployer.alias.AliasDeployer;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.pg.init.BeanConfigUtil;

/** The deployer's services, as the host calls them with a deployment project of API Gateway assets (an exported archive). */
class DeployerPluginTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own run id and
     * nothing stored under one id can collide with another test.
     */
    private final String run = "deployertest-" + UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        // Brings up the gateway once for the whole class, before any REST call or plugin service
        // runs.
        RestCalls.start();
    }

    @AfterEach
    void clean() throws Exception {
        // Deletes what was delivered or checkpointed under this test's id. It runs even when the
        // test stored nothing or failed part way through.
        DeployerPlugin.deleteDeliveredArtifacts(doc("deploymentId", run));
        DeployerPlugin.deleteCheckpoints(doc("checkpointId", run));
        for (String dir : new String[] { "deployer/delivered", "deployer/checkpoints", "deployer" }) {
            // File.delete removes a directory only when it is empty, so folders that still hold
            // other data stay. The children come before "deployer" so the parent can be empty by
            // the time its turn comes.
            new File(Server.getResources().getServerDir(), dir).delete(); // when empty
        }
        // Drops the Administrator state that asAdministrator set, so the next test on this thread
        // does not run as that user.
        InvokeState.setCurrentState(null);
    }

    /** A checkpoint, a project deployed over it, then the rollback: the checkpointed API is back, the deployed one gone. */
    @Test
    void projectIsDeployedThenRolledBack() throws Exception {
        String kept = RestCalls.createApi(run + "-kept");
        String deployed = RestCalls.createApi(run);
        // Exports the deployed API as an archive and then deletes the API, so the later delivery
        // and activation have to recreate it from the archive.
        byte[] archive = HandlerCall.call(ResourceType.ARCHIVE, "GET", "apis", deployed).body;
        RestCalls.call(ResourceType.API, "DELETE", deployed, null);
        asAdministrator();

        // Checkpoint asset ids take the form "API." plus the id, while deleteAssets takes the bare
        // id. The deployed API is already gone when the checkpoint is taken, so the checkpoint
        // records the kept API present and the deployed one absent.
        IData checkpoint = doc("checkpointId", run, "artifacts", new IData[] { doc("assets", new IData[] {
                doc("type", "API", "id", "API." + kept), doc("type", "API", "id", "API." + deployed) }) });
        DeployerPlugin.checkpoints(checkpoint);
        // The first message of the checkpoint answer must name the deployed API in the form
        // "API->" plus its id.
        assertTrue(((String) value(messages(checkpoint)[0], "text")).contains("API->" + deployed));

        // The archive goes in as "instream", and the ACDL descriptor taken from inside it goes in
        // as "acdl". Both are fresh streams over the same bytes.
        DeployerPlugin.deliverArtifacts(doc("productNamespace", "APIGateway", "deploymentId", run, "artifacts",
                new IData[] { doc("id", "APIGatewayAssets", "instream", new ByteArrayInputStream(archive),
                        "acdl", new ByteArrayInputStream(acdlOf(archive))) }));
        IData activated = doc("deploymentId", run);
        DeployerPlugin.activateDeployment(activated);
        assertEquals(Boolean.TRUE, value(activated, "successful"));
        // Activation still succeeds with exactly one message; a failed asset would have added
        // more.
        assertEquals(1, messages(activated).length, "no asset failed");
        assertNotNull(DefaultAPIGatewayEngine.getInstance().getAPI(deployed));

        IData listed = doc("productNamespace", "APIGateway", "assetIdentifiers", new IData[] { doc("type", "API") });
        DeployerPlugin.listAssets(listed);
        // A listed API is named by its name with the version in brackets. For example, an API
        // named "deployertest-x" at version 1.0 is expected as "deployertest-x[1.0]".
        assertTrue(Arrays.stream(IDataUtil.getIDataArray(listed.getCursor(), "assets"))
                .anyMatch(a -> deployed.equals(value(a, "id")) && (run + "[1.0]").equals(value(a, "name"))));

        IData deleted = doc("productNamespace", "APIGateway", "assetIdentifiers", new IData[] { doc("type", "API", "id", kept) });
        // Removes the kept API so the rollback has something to restore.
        DeployerPlugin.deleteAssets(deleted);
        assertEquals(Boolean.TRUE, value(deleted, "successful"));
        assertNull(DefaultAPIGatewayEngine.getInstance().getAPI(kept));
        IData rolledBack = doc("checkpointId", run);
        // The rollback brings back the state from the checkpoint: the kept API exists again, and
        // the deployed API, which was absent then, is removed.
        DeployerPlugin.activateCheckpoint(rolledBack);
        assertEquals(Boolean.TRUE, value(rolledBack, "successful"));
        assertNotNull(DefaultAPIGatewayEngine.getInstance().getAPI(kept));
        assertNull(DefaultAPIGatewayEngine.getInstance().getAPI(deployed));

        // The rollback restored the kept API, so it is deleted again to leave nothing behind. The
        // same request document is reused.
        DeployerPlugin.deleteAssets(deleted);
        IData ping = doc("any", "value");
        // Ping replaces the pipeline contents: it adds productDetails and drops the "any" key the
        // caller put in.
        DeployerPlugin.ping(ping);
        assertEquals("1.0.0.0", value(IDataUtil.getIDataArray(ping.getCursor(), "productDetails")[0], "version"));
        assertNull(value(ping, "any"));
    }

    /**
     * Refused: a foreign namespace, no deployment id, an unknown checkpoint, an unknown asset to delete. A deployment
     * with nothing delivered is activated with a note.
     */
    @Test
    void badRequestsAreRefused() throws Exception {
        // Nothing was delivered under this id, yet activation succeeds and answers with two
        // messages, one more than a normal deployment.
        IData nothing = doc("deploymentId", run);
        DeployerPlugin.activateDeployment(nothing);
        assertEquals(Boolean.TRUE, value(nothing, "successful"));
        assertEquals(2, messages(nothing).length);
        // Only the "APIGateway" namespace is served; any other namespace throws.
        assertThrows(ServiceException.class, () -> DeployerPlugin.listAssets(doc("productNamespace", "Other")));
        // Delivering without a deploymentId throws before any artifact is read.
        assertThrows(ServiceException.class, () -> DeployerPlugin.deliverArtifacts(doc("productNamespace", "APIGateway")));
        // No checkpoint exists under this test's id, so the rollback throws instead of succeeding
        // empty.
        assertThrows(ServiceException.class, () -> DeployerPlugin.activateCheckpoint(doc("checkpointId", run)));
        // The run id names no existing API, so the delete is refused with an exception.
        assertThrows(ServiceException.class, () -> DeployerPlugin.deleteAssets(doc("productNamespace", "APIGateway",
                "assetIdentifiers", new IData[] { doc("type", "API", "id", run) })));
    }

    /** A checkpoint of an API and of one that is not there: the stored artifact is flagged as missing assets. */
    @Test
    void checkpointFlagsMissingAssets() throws Exception {
        String api = RestCalls.createApi(run);
        DeployerPlugin.checkpoints(doc("checkpointId", run, "artifacts", new IData[] { doc("assets", new IData[] {
                doc("type", "API", "id", "API." + api), doc("type", "API", "id", "API." + run + "-gone") }) }));
        // The API is deleted only after the checkpoint has stored it, so the assertion below
        // depends only on what was stored.
        RestCalls.call(ResourceType.API, "DELETE", api, null);
        // Reads back the stored checkpoint for this id from the host's persistence. It holds a
        // single artifact because only one was sent.
        CheckpointedArtifact stored = PersistenceHelper.getCheckpointedArtifacts(run).get(0);
        stored.close();
        assertTrue(stored.isMissingArtifact());
    }

    /** A checkpoint of an artifact with no assets is taken and rolled back. */
    @Test
    void checkpointWithoutAssetsRollsBack() throws Exception {
        asAdministrator();
        // An empty assets array still produces a stored checkpoint; otherwise the rollback below
        // would throw, as an unknown checkpoint does.
        DeployerPlugin.checkpoints(doc("checkpointId", run, "artifacts", new IData[] { doc("assets", new IData[0]) }));
        IData rolledBack = doc("checkpointId", run);
        DeployerPlugin.activateCheckpoint(rolledBack);
        assertEquals(Boolean.TRUE, value(rolledBack, "successful"));
    }

    /** Assets of two requested types: both types' assets are listed. */
    @Test
    void assetsOfEveryRequestedTypeAreListed() throws Exception {
        String api = RestCalls.createApi(run);
        IData listed = doc("productNamespace", "APIGateway", "assetIdentifiers", new IData[] { doc("type", "API"),
                doc("type", "User") });
        DeployerPlugin.listAssets(listed);
        // The API is deleted before the assertions, so a failing assertion does not leave it on
        // the server.
        RestCalls.call(ResourceType.API, "DELETE", api, null);
        IData[] assets = IDataUtil.getIDataArray(listed.getCursor(), "assets");
        assertTrue(Arrays.stream(assets).anyMatch(a -> api.equals(value(a, "id"))));
        // The User type is listed alongside the APIs, so the answer must mix both types in one
        // assets array.
        assertTrue(Arrays.stream(assets).anyMatch(a -> "User".equals(value(a, "type"))));
    }

    /** A consumer application deployed under a "uddi:" key is removed by that same key. */
    @Test
    void consumerAppIsRemovedByItsUddiKey() throws Exception {
        asAdministrator();
        ConsumerApplicationUpdateInput app = new ConsumerApplicationUpdateInput();
        // The key carries the "uddi:" prefix, but the application is looked up below by the bare
        // run id.
        app.setKey("uddi:" + run);
        app.setName(run);
        ApplicationDeployer deployer = (ApplicationDeployer) BeanConfigUtil.getInstance().getBean("applicationDeployer");
        // A new ConsolidatedResponses is passed and then discarded; the test checks the result
        // through the application manager instead.
        deployer.handleConsumerApplicationsRequest(new ConsolidatedResponses(), List.of(app));
        ApplicationManager applications = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
        assertNotNull(applications.getApplication(run));

        ConsumerApplicationRemoveInput remove = new ConsumerApplicationRemoveInput();
        remove.setKey("uddi:" + run);
        remove.setName(run);
        ConsolidatedResponses responses = new ConsolidatedResponses();
        // Removal uses the same prefixed key. Its single response must report "OK", and afterwards
        // the lookup by bare id finds nothing.
        deployer.handleRemoveConsumerApplicationRequest(responses, List.of(remove));
        assertEquals("OK", responses.getConsumerAppRemoveResponses().iterator().next().getStatusCode());
        assertNull(applications.getApplication(run));
    }

    /** An endpoint alias is updated by a request that leaves out the timeouts: the new endpoint is kept, so are the timeouts. */
    @Test
    void endpointAliasIsUpdatedWithoutTimeouts() throws Exception {
        asAdministrator();
        EndpointAliasUpdateRequest request = new EndpointAliasUpdateRequest();
        request.setKey("uddi:" + run);
        request.setName(run);
        request.setEndpointValue("http://127.0.0.1:1/a");
        request.setConnectionTimeout(10);
        request.setReadTimeout(20);
        AliasDeployer deployer = (AliasDeployer) BeanConfigUtil.getInstance().getBean("aliasDeployer");
        AliasManager aliases = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        try {
            // The first update creates the alias with a connection timeout of 10 and a read
            // timeout of 20.
            deployer.updateAliases(List.of(request), new ConsolidatedResponses());
            request.setEndpointValue("http://127.0.0.1:1/b");
            // Setting both timeouts to null stands for a request that leaves them out.
            request.setConnectionTimeout(null);
            request.setReadTimeout(null);
            ConsolidatedResponses responses = new ConsolidatedResponses();
            deployer.updateAliases(List.of(request), responses);
            assertEquals("OK", responses.getAliasUpdateResponses().iterator().next().getStatusCode());
            EndpointAlias alias = (EndpointAlias) aliases.getAliasById(run);
            assertEquals("http://127.0.0.1:1/b", alias.getEndPointURI());
            // The earlier connection timeout of 10 survives the update that left it out.
            assertEquals(10, alias.getConnectionTimeout());
        } finally {
            // Runs even when an assertion fails, so the alias stored under the run id never
            // outlives the test.
            aliases.deleteAlias(run);
        }
    }

    /** The truststore alias and the SOAP optimization of an endpoint alias request are kept. */
    @Test
    void endpointAliasKeepsTruststoreAndSoapOptimization() throws Exception {
        asAdministrator();
        EndpointAliasUpdateRequest request = new EndpointAliasUpdateRequest();
        request.setKey("uddi:" + run);
        request.setName(run);
        request.setEndpointValue("http://127.0.0.1:1/a");
        request.setTrustStoreAlias("trusted");
        // The string "MTOM" must come out as the MTOM enum value on the stored alias.
        request.setSoapOptimzation("MTOM");
        AliasManager aliases = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        try {
            ((AliasDeployer) BeanConfigUtil.getInstance().getBean("aliasDeployer")).updateAliases(List.of(request), new ConsolidatedResponses());
            EndpointAlias alias = (EndpointAlias) aliases.getAliasById(run);
            assertEquals("trusted", alias.getTruststoreAlias());
            assertEquals(SOAPOptimizationType.MTOM, alias.getOptimizationTechnique());
        } finally {
            aliases.deleteAlias(run);
        }
    }

    /** The extra files of a WSDL come as a jar: its folders stay folders and its bytes are written as they are. */
    @Test
    void wsdlJarIsWrittenWhole() throws Exception {
        // 0xFF is never valid UTF-8, so any round trip of these bytes through text would change
        // them.
        byte[] binary = { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, (byte) 0xFF };
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            // A directory entry ends in "/" and carries no data. It comes before the file inside
            // it, as archive tools write it.
            zip.putNextEntry(new ZipEntry("wsdl/"));
            zip.putNextEntry(new ZipEntry("wsdl/logo.bin"));
            zip.write(binary);
        }
        JarFilesExtractor extractor = new JarFilesExtractor();
        // Extraction reads the jar into an in-memory map, and the map is written to disk in a
        // second step.
        extractor.extractFilesMap(jar.toByteArray());
        Path folder = Files.createTempDirectory(run);
        extractor.writeFilesMapToFolder(folder.toString());
        // The file must land at its nested path and hold exactly the five bytes written.
        assertTrue(Arrays.equals(binary, Files.readAllBytes(folder.resolve("wsdl/logo.bin"))));
        FileUtils.deleteDirectory(folder.toFile());
    }

    /** The host runs the deployer's services as the user it authenticated. */
    private static void asAdministrator() {
        // Sets the state on the current thread only; clean() resets it after each test.
        InvokeState state = InvokeState.create();
        state.setUser(UserManager.getUser("Administrator"));
        InvokeState.setCurrentState(state);
    }

    private static IData[] messages(IData answer) {
        // Reads the messages array that a service wrote into the answer document.
        return IDataUtil.getIDataArray(answer.getCursor(), "messages");
    }

    /** The ACDL descriptor the deployer sends beside the archive: the one inside it. */
    private static byte[] acdlOf(byte[] archive) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            // Walks the entries in archive order and takes the first one whose name ends in
            // ".acdl". transferTo copies only the current entry, because ZipInputStream stops
            // reading at the end of each entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.getName().endsWith(".acdl")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    return out.toByteArray();
                }
            }
        }
        // Reached only when no entry matches, which fails the test.
        throw new AssertionError("no ACDL in the archive");
    }
}
