package com.zallador.apigateway.is.rest.resource.handler.migrationv2;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.administration.IQuiesceModeManager;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * A core migration of the source side (/migration/core/source: checks, quiesce, snapshot of the core indices, sanity
 * report), its rollback (/migration/rollback/source) and the events and logs migration (source: snapshot of the
 * analytics indices; target: their import), run to their end status in a server of its own (a child JVM with its own
 * install folder, package copy and data store), as the workflow quiesces the gateway. The install's web UI and its
 * dashboards server are a local endpoint.
 */
class MigrationWorkflowTest {

    /** Child JVM, args: the web port, the data store's port. */
    public static void main(String[] args) {
        int status = 1;
        try {
            // The install's web UI (its icon) and its dashboards server (its status).
            HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
            web.createContext("/", x -> {
                byte[] body = (x.getRequestURI().getPath().endsWith("/api/status")
                        ? "{\"status\":{\"overall\":{\"level\":\"available\"}}}" : "icon").getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
                x.close();
            });
            web.start();
            GatewayStart.behindLicenceCheck();
            BeanConfigUtil beans = BeanConfigUtil.getInstance();
            ElasticsearchClientImpl client = beans.getBean("elasticSearchClient");
            String tenant = "gateway_" + ((TenantInfoProvider) beans.getBean(TenantInfoProvider.BEAN_NAME)).getTenantId();
            ((IConfigurationManager) beans.getBean("configManager")).save(new Configuration.Builder().withConfigId(
                    "dashboard").withProperties(Map.of("dashboardInstance", "http://127.0.0.1:" + args[0])).build());
            String apiId = RestCalls.createApi("migV2Api");
            client.createRepository("migV2-repo", "fs", Map.of("location", "migv2"));
            IQuiesceModeManager quiesce = beans.getBean("QuiesceModeManager");
            Supplier<Boolean> quiet = () -> quiesce.getQuiesceMode() != null
                    && Boolean.TRUE.equals(quiesce.getQuiesceMode().getEnable());
            StringBuilder out = new StringBuilder("RESULT");
            // No such repository: the checks fail the workflow before it quiesces the gateway.
            out.append(" norepo=").append(run(ResourceType.MIGRATIONV2_CORE, "json", "{\"repoName\":\"migV2-none\"}"))
                    .append(",").append(quiet.get());
            // The snapshot holds the APIs' index; the sanity report (in the install folder) the API.
            out.append(" core=").append(run(ResourceType.MIGRATIONV2_CORE, "json",
                    "{\"repoName\":\"migV2-repo\",\"snapshotName\":\"migv2\"}")).append(",").append(quiet.get())
                    .append(",").append(client.getSnapShot("migV2-repo", "migv2").getIndices().stream()
                    .anyMatch(i -> i.startsWith(tenant + "_apis"))).append(",").append(new String(Files.readAllBytes(
                    Path.of(System.getProperty("osgi.install.area"), "SanityReport.txt")), StandardCharsets.UTF_8)
                    .contains("\"apiID\":\"" + apiId + "\""));
            // The rollback leaves quiesce mode and drops the core migration's status.
            out.append(" rollback=").append(run(ResourceType.MIGRATIONV2_ROLLBACK)).append(",").append(quiet.get())
                    .append(",").append(call(ResourceType.MIGRATIONV2_CORE, "GET", "$resourceID", "status").status);
            // The events and logs: a snapshot of the analytics indices holding a transaction event (source), restored
            // into the live indices once the event is gone from them (target).
            call(ResourceType.EVENTS, "POST", "json", "{\"eventType\":\"Transactional\",\"apiName\":\"migV2Events\","
                    + "\"apiVersion\":\"1.0\",\"apiId\":\"migV2Events\",\"status\":\"SUCCESS\",\"creationDate\":"
                    + System.currentTimeMillis() + "}");
            String events = "http://127.0.0.1:" + args[1] + "/" + tenant + "_analytics*/_";
            for (int i = 0; i < 100 && !"1".equals(store(events + "count?q=apiName:migV2Events", null)); i++) {
                Thread.sleep(100);
            }
            out.append(" events=").append(run(ResourceType.MIGRATIONV2_EVENTS_AND_LOGS, "json",
                    "{\"repoName\":\"migV2-repo\",\"snapshotName\":\"migv2events\"}"));
            store(events + "delete_by_query?refresh=true&q=apiName:migV2Events", "");
            out.append(",").append(store(events + "count?q=apiName:migV2Events", null));
            out.append(",").append(run(ResourceType.MIGRATIONV2_EVENTS_AND_LOGS, "target", "json",
                    "{\"repoName\":\"migV2-repo\",\"snapshotName\":\"migv2events\"}"));
            store(events + "refresh", "");
            out.append(",").append(store(events + "count?q=apiName:migV2Events", null));
            // With no snapshot name the target imports the repository's latest snapshot.
            store(events + "delete_by_query?refresh=true&q=apiName:migV2Events", "");
            out.append(",").append(run(ResourceType.MIGRATIONV2_EVENTS_AND_LOGS, "target", "json",
                    "{\"repoName\":\"migV2-repo\"}"));
            store(events + "refresh", "");
            out.append(",").append(store(events + "count?q=apiName:migV2Events", null));
            System.out.println(out);
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(status);
    }

    /** Starts the source side's (or the side named first in body) workflow and answers its end status. */
    private static Object run(ResourceType type, Object... body) throws Exception {
        Object[] post = Stream.concat(Stream.of("$resourceID", body.length % 2 == 0 ? "source" : body[0]),
                Arrays.stream(body).skip(body.length % 2)).toArray();
        assertEquals(null, call(type, "POST", post).status);
        Object state = "INPROGRESS";
        for (int i = 0; i < 600 && "INPROGRESS".equals(state); i++) {
            Thread.sleep(100);
            state = call(type, "GET", "$resourceID", "status").get("migrationStatus", "workFlowState");
        }
        return state;
    }

    /** A data store request (POST when a body is given); answers a count, or the status code. */
    private static String store(String url, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
                HttpResponse.BodyHandlers.ofString());
        Matcher count = Pattern.compile("\"count\":(\\d+)").matcher(response.body());
        return count.find() ? count.group(1) : String.valueOf(response.statusCode());
    }

    @Test
    void migrationWorkflowsRunToTheirEnd(@TempDir Path root) throws Exception {
        Path packages = root.resolve("packages");
        Path source = new File(System.getProperty("watt.server.packages.dir", "packages"), "WmAPIGateway").toPath();
        int[] ports = new int[2];
        for (int i = 0; i < 2; i++) {
            try (ServerSocket socket = new ServerSocket(0)) {
                ports[i] = socket.getLocalPort();
            }
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = packages.resolve("WmAPIGateway").resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                    if (file.getParent().endsWith("elasticsearch")) {
                        // The package's data store settings name the child's own data store.
                        text = text.replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + ports[0]);
                    } else if (file.endsWith("MigrationConfig.json")) {
                        // The folder of the sanity report.
                        text = text.replaceFirst("\\}\\s*$", ", \"sanity_fs_path\": \"" + root + "/\"}");
                    }
                    Files.write(copy, text.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        // The install's server settings and the web UI's connector.
        Files.write(Files.createDirectories(root.resolve("config")).resolve("server.cnf"),
                Arrays.asList("watt.server.port=5555"));
        Files.write(Files.createDirectories(root.resolve("configuration/com.zallador.platform.config.propsloader"))
                .resolve("com.zallador.catalina.connector.http.pid-ui.properties"), Arrays.asList("enabled=true",
                "port=" + ports[1]));

        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dwatt.server.packages.dir=" + packages, "-Dosgi.install.area=" + root, "-cp",
                System.getProperty("java.class.path"), MigrationWorkflowTest.class.getName(), String.valueOf(ports[1]),
                String.valueOf(ports[0]));
        pb.redirectErrorStream(true);
        pb.redirectOutput(root.resolve("child.log").toFile());
        Process p = pb.start();
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly().waitFor();
        }
        String out = new String(Files.readAllBytes(root.resolve("child.log")), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("RESULT norepo=FAILURE,false core=SUCCESS,true,true,true rollback=SUCCESS,false,409"
                + " events=SUCCESS,0,SUCCESS,1,SUCCESS,1"), out);
    }
}
