/*
 * Checks that APIGConfigurations reads the keep-alive flag from its own external_es_http_keepAlive
 * entry, with the connection timeout entry next to it in the same file.
 */
package com.zallador.apigateway.cloud.metering.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APIGConfigurationsTest {

  @Test
  void keepAliveIsReadFromItsOwnSetting(@TempDir Path dir) throws Exception {
    // The two settings are written as lines of a properties file in a temporary folder.
    Path file = Files.write(dir.resolve("apigcloud.properties"),
        Arrays.asList("external_es_http_connectionTimeout=5000", "external_es_http_keepAlive=true"));
    assertTrue(new APIGConfigurations(file.toString()).getGlobalEnableKeepAlive());
  }
}
