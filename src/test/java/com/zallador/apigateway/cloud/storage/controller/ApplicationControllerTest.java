package com.zallador.apigateway.cloud.storage.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.testing.s3mock.S3MockApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.stax2.typed.TypedXMLStreamWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationControllerTest {

  /**
   * Child JVM (the SDK's region table and the mock's Spring Boot stay out of the test JVM): serves S3 on
   * 127.0.0.1 through S3Mock, maps the region named in the configuration file to it, then runs the tool's
   * main for a backup of args[0]/src and a restore into args[0]/out.
   */
  public static void main(String[] args) throws Exception {
    Path dir = Paths.get(args[0]);
    System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
    Map<String, Object> props = new HashMap<>();
    props.put(S3MockApplication.PROP_HTTPS_PORT, S3MockApplication.RANDOM_PORT);
    props.put(S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT);
    props.put("server.address", "127.0.0.1");
    props.put(S3MockApplication.PROP_INITIAL_BUCKETS, "backups");
    props.put(S3MockApplication.PROP_ROOT_DIRECTORY, dir.resolve("store").toString());
    props.put(S3MockApplication.PROP_SILENT, true);
    props.put("spring.autoconfigure.exclude",
        "org.springframework.boot.autoconfigure.elasticsearch.ElasticsearchRestClientAutoConfiguration");
    S3MockApplication s3 = S3MockApplication.start(props);
    try {
      Path regions = Files.writeString(dir.resolve("regions.xml"), "<XML><Regions><Region><Name>us-west-2</Name>"
          + "<Endpoint><ServiceName>s3</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:"
          + s3.getPort() + "</Hostname></Endpoint></Region></Regions></XML>");
      System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.toString());
      System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
      System.setProperty("s3ConfigurationFile", dir.resolve("s3.cnf").toString());
      System.setProperty("operation", "backup");
      System.setProperty("source", dir.resolve("src").toString());
      System.setProperty("type", "config");
      ApplicationController.main(new String[0]);
      System.setProperty("operation", "restore");
      System.clearProperty("source");
      System.setProperty("type", "config");
      System.setProperty("downloadFolder", dir.resolve("out").toString());
      ApplicationController.main(new String[0]);
    } finally {
      s3.stop();
    }
  }

  @Test
  void backupThenRestoreRoundTrip(@TempDir Path dir) throws Exception {
    roundTrip(dir, "");
  }

  /** A setting left without a value ("key=") in the configuration file is read as empty. */
  @Test
  void settingWithoutValue(@TempDir Path dir) throws Exception {
    roundTrip(dir, "\napigw_packages_backup_path=");
  }

  private static void roundTrip(Path dir, String moreSettings) throws Exception {
    Path src = Files.createDirectories(dir.resolve("src"));
    Files.writeString(src.resolve("a.cnf"), "alpha");
    Files.writeString(src.resolve("b.cnf"), "beta");
    Files.writeString(dir.resolve("s3.cnf"), String.join("\n", "bucket=backups", "region=us-west-2",
        "access_key=test", "secret_key=test", "apigw_config_backup_path=/backups/config/") + moreSettings);

    // axiom's wstx-asl carries an old woodstox and stax2 API that the mock's XML writer can't use: stax2-api goes
    // first and the JDK's StAX writer is used.
    String stax2 = new File(TypedXMLStreamWriter.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .getPath();
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djavax.xml.stream.XMLOutputFactory=com.sun.xml.internal.stream.XMLOutputFactoryImpl", "-cp",
        stax2 + File.pathSeparator + System.getProperty("java.class.path"), ApplicationControllerTest.class.getName(),
        dir.toString());
    pb.redirectErrorStream(true);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);

    Path restored = dir.resolve("out/backups/config");
    assertTrue(Files.isDirectory(restored), out);
    assertEquals("alpha", Files.readString(restored.resolve("a.cnf")));
    assertEquals("beta", Files.readString(restored.resolve("b.cnf")));
  }
}
