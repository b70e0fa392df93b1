package com.zallador.apigateway.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import stubs.host.DataStoreNode;

/**
 * A made-up installation for the command line tools, laid out as their scripts run them:
 * {@code <root>/IntegrationServer/instances/default/packages/WmAPIGateway} with the package's data store settings
 * (tenant set) and its command line files ({@code cli}: scripts and {@code cli/bin/conf}), and {@code cli/bin} as working
 * folder and CURR_DIR.
 */
public final class ToolInstallation {

    private static final Path PACKAGE = Paths.get("packages/WmAPIGateway");

    public final Path root;
    public final Path packageDir;
    public final Path binDir;
    public final String tenant;
    private final String dataStore;
    private Path repoDir;

    public ToolInstallation(Path root, String tenant) throws IOException {
        this.root = root;
        this.tenant = tenant;
        packageDir = root.resolve("IntegrationServer/instances/default/packages/WmAPIGateway");
        binDir = packageDir.resolve("cli/bin");
        List<Path> files = new ArrayList<>(List.of(PACKAGE.resolve("manifest.v3"), PACKAGE.resolve("config/resources/beans/gateway-es-store.xml"),
                PACKAGE.resolve("config/resources/elasticsearch/config.properties")));
        try (Stream<Path> cli = Files.walk(PACKAGE.resolve("cli"))) {
            cli.filter(Files::isRegularFile).forEach(files::add);
        }
        for (Path file : files) {
            Path copy = packageDir.resolve(PACKAGE.relativize(file).toString());
            Files.createDirectories(copy.getParent());
            Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
        }
        Path config = packageDir.resolve("config/resources/elasticsearch/config.properties");
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(config)) {
            settings.load(in);
        }
        settings.setProperty("pg.gateway.elasticsearch.tenantId", tenant);
        settings.putIfAbsent("pg.gateway.elasticsearch.http.socketTimeout", "30000");
        try (OutputStream out = Files.newOutputStream(config)) {
            settings.store(out, null);
        }
        dataStore = "http://" + settings.getProperty("pg.gateway.elasticsearch.hosts").split(",")[0];
    }

    /**
     * Starts the data store and names its snapshot folder (made if missing) as path.repo in the installation's
     * InternalDataStore/config/elasticsearch.yml.
     */
    public Path startDataStore() throws Exception {
        repoDir = Files.createDirectories(DataStoreNode.start(Integer.parseInt(dataStore.substring(dataStore.lastIndexOf(':') + 1)))
                .getEnvironment().repoFiles()[0]);
        Path yml = Files.createDirectories(root.resolve("InternalDataStore/config")).resolve("elasticsearch.yml");
        Files.writeString(yml, "path.repo: ['" + repoDir + "']\n");
        return repoDir;
    }

    /** Removes the tenant's indices and snapshot repository from the data store. */
    public void dropDataStoreTenant() throws Exception {
        send("DELETE", "/gateway_" + tenant + "_*", null);
        dropSnapshots();
    }

    /** Removes the tenant's snapshot repository and its folder. */
    public void dropSnapshots() throws Exception {
        send("DELETE", "/_snapshot/" + tenant, null);
        if (Files.isDirectory(repoDir.resolve(tenant))) {
            try (Stream<Path> files = Files.walk(repoDir.resolve(tenant))) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    public String send(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(dataStore + path)).header("Content-Type", "application/json");
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Runs a tool's main in a child JVM from the bin folder, as its script does, with CLASSPATH and JAVA_HOME set for the
     * package's scripts that it runs; the exit code ends the output.
     */
    public String run(Class<?> tool, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "-Xmx256m", "-cp", System.getProperty("java.class.path"), tool.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(binDir.toFile()).redirectErrorStream(true);
        builder.environment().put("CURR_DIR", binDir.toString());
        builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes());
        return out + "\nexit=" + process.waitFor();
    }

    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }
}
