/*
 * Tests the Docker configuration tool end to end. One test builds an install under a temporary SAG
 * home, with the Elasticsearch, Kibana, server, wrapper and internal data store config files. It
 * then runs the tool's main in a child JVM with SAG_HOME and apigw_* environment variables and
 * checks how each file was rewritten. Other tests check the usage message and exit status when no
 * instance name is given, and call the analytics data store, Kibana and ES property modifiers
 * directly with a map of variables. The write helper makes parent folders before writing, and run
 * returns the child's merged output after asserting its exit code.
 */
package com.zallador.apigateway.tools.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

import com.zallador.apigateway.core.init.TenantInfoProvider;

class ModifyExternalPropertiesTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards; it serves as the SAG_HOME
     * that instance and profile paths are resolved against.
     */
    @TempDir
    Path sag;

    @Test
    void mainRewritesTheInstanceConfigFilesFromTheEnvironment() throws Exception {
        // Package resources of instance "default", which matches the "default" argument passed to
        // main below.
        Path pkg = sag.resolve("IntegrationServer/instances/default/packages/WmAPIGateway/config/resources");
        Path profile = sag.resolve("profiles/IS_default");
        Path esConfig = write(pkg.resolve("elasticsearch/config.properties"), "pg.gateway.elasticsearch.autostart=true",
                "pg.gateway.elasticsearch.hosts=localhost:9240");
        Path coreBeans = pkg.resolve("beans/gateway-core.xml");
        Files.createDirectories(coreBeans.getParent());
        // Copies the project's gateway-core.xml by a path relative to the working folder, so the
        // test must run from the project root; the edited copy is later loaded as a Spring
        // context.
        Files.copy(Paths.get("packages/WmAPIGateway/config/resources/beans/gateway-core.xml"), coreBeans);
        // The commented-out apigw.es.url line is expected back uncommented and filled with the
        // Kibana Elasticsearch host.
        Path uiConfig = write(profile.resolve("apigateway/config/uiconfiguration.properties"), "apigw.kibana.autostart = true", "#apigw.es.url =");
        Path kibanaYml = write(profile.resolve("apigateway/dashboard/config/kibana.yml"), "server.port: 9405", "elasticsearch.hosts: [\"http://localhost:9240\"]");
        Path serverCnf = write(sag.resolve("IntegrationServer/instances/default/config/server.cnf"), "watt.server.cluster.aware=false");
        Path wrapper = write(profile.resolve("configuration/custom_wrapper.conf"), "wrapper.java.additional.1=-Xmx1g");
        // Seed hosts are written in block form here; the assertion below expects one inline list,
        // with node.name commented out.
        Path esYml = write(sag.resolve("InternalDataStore/config/elasticsearch.yml"), "cluster.name: SAG_EventDataStore", "node.name: node1",
                "discovery.seed_hosts:", "  - localhost:9340");

        // Map.of takes at most ten key-value pairs and exactly ten are used here, so one more
        // variable would need Map.ofEntries; "default" is the instance name argument.
        String out = run(0, Map.of("SAG_HOME", sag.toString(), "apigw_elasticsearch_hosts", "es1:9200,es2:9200", "apigw_elasticsearch_tenantId", "t1",
                "apigw_kibana_dashboardInstance", "http://kb:5601", "apigw_kibana_elasticsearch_hosts", "http://es1:9200",
                "apigw_cluster_tsaUrls", "tsa:9510", "apigw_cluster_terracottaLicenseFileName", "tc.key",
                "apigw_cluster_discoverySeedHosts", "gw1:9340,gw2:9340", "apigw_cluster_esClusterName", "gwcluster",
                "apigw_cluster_initialMasterNodes", "gw1"), "default");

        // The end marker in the output shows that main ran to its end.
        assertTrue(out.contains("ModifyExternalProperties.main.end"), out);
        // containsAll rather than equals, because lines beyond these four may be present;
        // autostart must now be false and the sniff and https flags must be set.
        assertTrue(Files.readAllLines(esConfig).containsAll(List.of("pg.gateway.elasticsearch.hosts=es1:9200,es2:9200",
                "pg.gateway.elasticsearch.autostart=false", "pg.gateway.elasticsearch.sniff.enable=false", "pg.gateway.elasticsearch.https.enabled=false")));
        assertTrue(Files.readString(coreBeans).contains("<entry key=\"dashboardInstance\" value=\"http://kb:5601\"/>"));
        // Loading the edited XML as a Spring context checks that the file still parses and that
        // the tenant id reached the TenantInfoProvider bean.
        try (GenericXmlApplicationContext beans = new GenericXmlApplicationContext(new FileSystemResource(coreBeans.toFile()))) {
            assertEquals("t1", beans.getBean(TenantInfoProvider.class).getTenantId());
        }
        // Exact match: both lines keep the original " = " spacing and no lines are added.
        assertEquals(List.of("apigw.kibana.autostart = false", "apigw.es.url = http://es1:9200"), Files.readAllLines(uiConfig));
        assertEquals(List.of("server.port: 9405", "elasticsearch.hosts: [\"http://es1:9200\"]"), Files.readAllLines(kibanaYml));
        // The license path is SAG_HOME plus common/conf plus the tc.key file name from
        // apigw_cluster_terracottaLicenseFileName.
        assertTrue(Files.readAllLines(serverCnf).containsAll(List.of("watt.server.cluster.aware=true", "watt.server.cluster.name=APIGatewayTSAcluster",
                "watt.server.cluster.tsaURLs=tsa:9510", "watt.server.terracotta.license.path=" + sag + "/common/conf/tc.key")));
        // The existing option stays first and one Java option is appended after it.
        assertEquals(List.of("wrapper.java.additional.1=-Xmx1g", "wrapper.java.additional.999=-Dtest.cluster.withDerby=true"), Files.readAllLines(wrapper));
        // gw1:9340,gw2:9340 becomes a quoted inline list, and cluster.initial_master_nodes is
        // appended from apigw_cluster_initialMasterNodes.
        assertEquals(List.of("cluster.name: gwcluster", "#node.name: node1", "discovery.seed_hosts: [\"gw1:9340\",\"gw2:9340\"]",
                "cluster.initial_master_nodes: [\"gw1\"]"), Files.readAllLines(esYml));
    }

    @Test
    void mainWithoutTheInstanceNamePrintsUsageAndExits() throws Exception {
        // No program arguments are passed, so main has no instance name and must end with status
        // 1.
        assertTrue(run(1, Map.of("SAG_HOME", sag.toString())).contains("Usage: ModifyExternalProperties instance-name"));
    }

    @Test
    void analyticsDataStorePropertiesAreWrittenFromTheGivenValues() throws IOException {
        Path file = write(sag.resolve("IntegrationServer/instances/default/packages/WmAPIGateway/config/resources/elasticsearch/analyticsds.properties"),
                "apigw.analytics.ds.hosts=localhost:9240", "apigw.analytics.ds.sniff.enable=true");
        // Called in the test's own JVM; the map is passed in place of the environment.
        new ModifyAnalyticsDataStoreProperties(sag.toString(), "default", new ToolsLogger())
                .process(Map.of("apigw_analyticsDataStore_hosts", "ads:9200", "apigw_analyticsDataStore_http_username", "reader"));
        // Here http_username becomes http.username, and the sniff and https lines must be present
        // after the rewrite.
        assertTrue(Files.readAllLines(file).containsAll(List.of("apigw.analytics.ds.hosts=ads:9200", "apigw.analytics.ds.sniff.enable=false",
                "apigw.analytics.ds.http.username=reader", "apigw.analytics.ds.https.enabled=false")));
    }

    @Test
    void aSingleKibanaOrElasticsearchPropertyIsWrittenToKibanaYml() throws IOException {
        Path profile = sag.resolve("profiles/IS_default/apigateway");
        // The commented password line is expected back uncommented with the value from the ES
        // modifier.
        Path kibanaYml = write(profile.resolve("dashboard/config/kibana.yml"), "elasticsearch.hosts: [\"http://localhost:9240\"]", "#elasticsearch.password: x");
        write(profile.resolve("config/uiconfiguration.properties"), "apigw.kibana.autostart = true");
        write(sag.resolve("IntegrationServer/instances/default/packages/WmAPIGateway/config/resources/elasticsearch/config.properties"), "pg.gateway.elasticsearch.autostart=true");
        // Each modifier gets a single variable, so the test shows that one lone setting still
        // reaches kibana.yml.
        new ModifyKibanaProperties(sag.toString(), "default", new ToolsLogger()).process(Map.of("apigw_kibana_elasticsearch_hosts", "http://es1:9200"));
        new ModifyESProperties(sag.toString(), "default", new ToolsLogger()).process(Map.of("apigw_elasticsearch_http_password", "secret"));
        // Exact match: the host is replaced in place and the password line loses its comment sign.
        assertEquals(List.of("elasticsearch.hosts: [\"http://es1:9200\"]", "elasticsearch.password: secret"), Files.readAllLines(kibanaYml));
    }

    /**
     * Makes the parent folders first, then writes the lines; returns the file's path for later
     * reads.
     */
    private static Path write(Path file, String... lines) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, Arrays.asList(lines));
    }

    /** Runs the tool's main in a child JVM with the given environment and checks its exit status. */
    private static String run(int expectedStatus, Map<String, String> env, String... args) throws Exception {
        // Uses the java binary and class path of the test JVM, so the tool's classes and
        // dependencies are found.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ModifyExternalProperties.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read collect everything, and reading it all before
        // waitFor keeps the child from blocking on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Adds to the inherited environment rather than replacing it.
        builder.environment().putAll(env);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes());
        // The output is the assertion message, so a wrong exit code shows what the tool printed.
        assertEquals(expectedStatus, process.waitFor(), out);
        return out;
    }
}
