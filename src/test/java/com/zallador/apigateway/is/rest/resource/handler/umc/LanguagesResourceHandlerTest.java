/*
 * Builds an install tree in a temporary directory with three bundle directories, points the
 * install-root system property at it, and checks that only the "apigateway-lp-" bundles are
 * reported, each by its language suffix. The property is restored, or cleared if it was unset, so
 * later tests see the old root.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;

class LanguagesResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void installedLanguagesAreTheLanguagePacksOfTheInstall(@TempDir Path install) throws Exception {
        Path bundles = Files.createDirectories(install.resolve("common/runtime/bundles"));
        // "other-lp-fr" is a language pack of another product, so it must not be counted.
        for (String name : new String[] {"apigateway-lp-de", "apigateway-lp-ja", "other-lp-fr"}) {
            Files.createDirectory(bundles.resolve(name));
        }
        String before = System.getProperty(SystemInfo.SAG_INSTALL_ROOT);
        // The value is a file URI string such as "file:/tmp/junit…/", not a plain path.
        System.setProperty(SystemInfo.SAG_INSTALL_ROOT, install.toUri().toString());
        try {
            String[] languages = (String[]) call(ResourceType.INSTALLED_LANGUAGES, "GET").get("installedLanguages");
            // Directory listing order is not fixed, so the result is sorted before comparing.
            Arrays.sort(languages);
            assertArrayEquals(new String[] {"de", "ja"}, languages);
        } finally {
            if (before == null) {
                System.clearProperty(SystemInfo.SAG_INSTALL_ROOT);
            } else {
                System.setProperty(SystemInfo.SAG_INSTALL_ROOT, before);
            }
        }
    }
}
