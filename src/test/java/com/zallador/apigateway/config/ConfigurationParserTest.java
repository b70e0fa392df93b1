/*
 * Tests how ConfigurationParser builds the gateway configuration from the sources listed in
 * resources/configuration/config-sources.yml under a home folder, which is given as a URI in a
 * system property. Later sources override earlier ones, and apigw_ environment variables override
 * them all. A CC_YAML source is read last wherever it is listed. Writes marked as REST go to the
 * CC source, adding one to the sources file when none is listed, and other writes go to the
 * editable source. Further tests cover a sources file that cannot be parsed and a home path
 * containing a space. The helpers set the home property around a single call and then restore it.
 */
package com.zallador.apigateway.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.Elasticsearch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationParserTest {

  /**
   * The system property naming the home folder as a URI.
   */
  private static final String HOME = "apigateway.home.uri";

  private static Path write(Path dir, String name, String... lines) throws Exception {
    return Files.write(dir.resolve(name), Arrays.asList(lines), StandardCharsets.UTF_8);
  }

  private static Path configDir(Path home) throws Exception {
    return Files.createDirectories(home.resolve("resources/configuration"));
  }

  /** Child JVM: loads the configuration as the package start does and prints what it got. */
  public static void main(String[] args) throws Exception {
    System.setProperty(HOME, args[0]);
    APIGatewayConfig c = ConfigurationLoadingManager.getInstance().loadAPIGatewayConfig();
    System.out.println("RESULT " + c.getElasticsearch().getTenantId() + " " + c.getElasticsearch().getHosts()
        + " " + c.getKibana().getDashboardInstance());
  }

  @Test
  void sourcesAndApigwVariablesAreMergedInOrder(@TempDir Path home) throws Exception {
    Path conf = configDir(home);
    write(conf, "config-sources.yml", "sources:", "  - type: YAML", "    properties:",
        "      location: gateway.yml", "  - type: PROPERTIES", "    properties:",
        "      location: gateway.properties");
    write(conf, "gateway.yml", "apigw:", "  elasticsearch:", "    tenantId: fromYaml", "    hosts: yamlhost:9240",
        "  kibana:", "    dashboardInstance: http://yamlkibana:9405");
    write(conf, "gateway.properties", "apigw_elasticsearch_hosts=prophost:9240");

    // The home is passed as a URI string because that is the form the property takes.
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), ConfigurationParserTest.class.getName(), home.toUri().toString());
    // apigw_elasticsearch_tenantId stands for elasticsearch.tenantId and is given only to the
    // child's environment.
    pb.environment().put("apigw_elasticsearch_tenantId", "fromEnv");
    pb.redirectErrorStream(true);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);
    // tenantId comes from the environment over the YAML's "fromYaml"; hosts comes from the later
    // properties source over "yamlhost:9240"; the kibana instance comes from the YAML because
    // nothing else sets it.
    assertTrue(out.contains("RESULT fromEnv prophost:9240 http://yamlkibana:9405"), out);
  }

  /**
   * A configuration where only the data store hosts are set, used as the content of a write.
   */
  private static APIGatewayConfig hosts(String hosts) {
    APIGatewayConfig config = new APIGatewayConfig();
    config.setElasticsearch(new Elasticsearch());
    config.getElasticsearch().setHosts(hosts);
    return config;
  }

  private static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  /**
   * Points the home property at this folder for a single read, then restores the old value or
   * clears it if there was none.
   */
  private static APIGatewayConfig readAt(Path home, ConfigurationParser parser) throws Exception {
    String old = System.setProperty(HOME, home.toUri().toString());
    try {
      return parser.readConfig();
    } finally {
      if (old == null) System.clearProperty(HOME); else System.setProperty(HOME, old);
    }
  }

  /**
   * The same restore pattern as readAt, around one write; rest selects the write path meant for
   * REST.
   */
  private static void writeAt(Path home, ConfigurationParser parser, APIGatewayConfig config, boolean rest)
      throws Exception {
    String old = System.setProperty(HOME, home.toUri().toString());
    try {
      parser.writeConfig(config, rest);
    } finally {
      if (old == null) System.clearProperty(HOME); else System.setProperty(HOME, old);
    }
  }

  @Test
  void ccYamlIsReadLastAndWritesGoToTheirOwnSources(@TempDir Path home) throws Exception {
    Path conf = configDir(home);
    // CC_YAML is listed first yet is expected to win tenantId, which shows it is read last; hosts
    // comes from gateway.yml because cc.yml sets none.
    write(conf, "config-sources.yml", "sources:", "  - type: CC_YAML", "    properties:", "      location: cc.yml",
        "  - type: YAML", "    allowEdit: true", "    properties:", "      location: gateway.yml");
    write(conf, "cc.yml", "apigw:", "  elasticsearch:", "    tenantId: cc");
    write(conf, "gateway.yml", "apigw:", "  elasticsearch:", "    tenantId: file", "    hosts: filehost");
    ConfigurationParser parser = new ConfigurationParser(new ConfigurationLogger());

    APIGatewayConfig config = readAt(home, parser);
    assertEquals("cc", config.getElasticsearch().getTenantId());
    assertEquals("filehost", config.getElasticsearch().getHosts());

    // A REST write (true) is expected to land in cc.yml, and a non-REST write in gateway.yml, the
    // source marked allowEdit.
    writeAt(home, parser, hosts("resthost"), true);
    writeAt(home, parser, hosts("edithost"), false);
    assertTrue(read(conf.resolve("cc.yml")).contains("resthost"));
    // cc.yml keeps its tenantId after the write, now quoted by the writer.
    assertTrue(read(conf.resolve("cc.yml")).contains("tenantId: \"cc\""));
    assertFalse(read(conf.resolve("cc.yml")).contains("edithost"));
    assertTrue(read(conf.resolve("gateway.yml")).contains("edithost"));
    assertFalse(read(conf.resolve("gateway.yml")).contains("resthost"));
  }

  @Test
  void restWriteWithoutCcSourceAddsCcConfig(@TempDir Path home) throws Exception {
    Path conf = configDir(home);
    write(conf, "config-sources.yml", "sources:", "  - type: YAML", "    properties:", "      location: gateway.yml");
    write(conf, "gateway.yml", "apigw:", "  elasticsearch:", "    hosts: filehost");

    // With no CC source listed, a REST write must go somewhere other than gateway.yml.
    writeAt(home, new ConfigurationParser(new ConfigurationLogger()), hosts("resthost"), true);
    // The sources file gains a cc-config.yml entry, and a new parser then reads resthost back
    // through it.
    assertTrue(read(conf.resolve("config-sources.yml")).contains("cc-config.yml"));
    assertEquals("resthost",
        readAt(home, new ConfigurationParser(new ConfigurationLogger())).getElasticsearch().getHosts());
    assertFalse(read(conf.resolve("gateway.yml")).contains("resthost"));
  }

  @Test
  void restWriteKeepsASourcesFileItCannotRead(@TempDir Path home) throws Exception {
    Path conf = configDir(home);
    // The last entry opens a flow sequence with "[" and never closes it, so the file is not valid
    // YAML.
    Path sources = write(conf, "config-sources.yml", "sources:", "  - type: YAML", "    properties:",
        "      location: gateway.yml", "  - type: [");

    writeAt(home, new ConfigurationParser(new ConfigurationLogger()), hosts("resthost"), true);
    // The unreadable sources file must keep its original entry and not be overwritten.
    assertTrue(read(sources).contains("location: gateway.yml"), read(sources));
  }

  /** A home folder with a space in its path (%20 in the home URI) is read like any other. */
  @Test
  void homeWithASpaceIsRead(@TempDir Path tmp) throws Exception {
    // The folder name contains a space, which becomes %20 in the home URI that readAt sets.
    Path home = Files.createDirectories(tmp.resolve("my gw"));
    Path conf = configDir(home);
    write(conf, "config-sources.yml", "sources:", "  - type: YAML", "    properties:", "      location: gateway.yml");
    write(conf, "gateway.yml", "apigw:", "  elasticsearch:", "    hosts: spacehost");
    assertEquals("spacehost", readAt(home, new ConfigurationParser(new ConfigurationLogger())).getElasticsearch().getHosts());
  }
}
